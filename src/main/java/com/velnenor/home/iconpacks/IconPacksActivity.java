/*
 * Lets the user pick an icon pack by hosting one of two preference fragments in the content area:
 * a list of installed packs found through an intent query, or a preview of one pack's icons with
 * an Apply button. onCreate opens the preview directly when the launching intent carries a package
 * name extra, and otherwise opens the list. Clicking a list entry replaces the list with a preview
 * of that pack. Both fragments build their Preference items in an AsyncTask and add them to the
 * "icon_packs_screen" screen in onPostExecute. Choosing a pack writes CURRENT_ICON_PACK to
 * UserSettings, sets RESULT_OK and finishes.
 */
package com.velnenor.home.iconpacks;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeWallpaperManager;
import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.GaTracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An activity used for selecting an icon pack.
 * It lists the available icon packs; selecting one shows a preview of its icons
 * from which the user can apply it.
 */
@SuppressWarnings("deprecation")
public class IconPacksActivity extends PreferenceActivity {

    /**
     * Preference item key for the list of selectable icon packages.
     * This key should be same as the one defined in the preference xml file of the fragments.
     */
    static final String ICON_PACKS_SCREEN = "icon_packs_screen";

    /**
     * Bundle key for the icon pack package name.
     */
    private static final String ICON_PACK_PACKAGE_NAME = "icon_pack_package_name";

    /**
     * Fragment to display previews of what icons will look like.
     */
    public static final class IconPacksPreviewFragment extends PreferenceFragment {

        private static final String TAG = "IconPacksPreviewFragm";

        /**
         * Bundle key to hold the package name of the selected icon pack.
         * This package name is used to identify which icon pack that shall be used when
         * applying.
         */
        private static final String PACKAGE_NAME = "package_name";

        /** The current package name of the selected icon pack. */
        String mPackageName;

        /** The package handler. */
        PackageHandler mPackageHandler;

        /** The progress bar shown while the preview items are loading. */
        ProgressBar mProgressBar;

        /**
         * Kept in a field so that onDestroy can remove the same listener instance that onCreate
         * registered.
         */
        private PackageHandler.OnPackagesLoadedListener mOnPackagesLoadedListener;

        /**
         * Creates the default icon for preview.
         *
         * @param iconPack the current icon pack
         * @param resources The resources for the icon pack
         * @param iconBitmapSize The size of the icon
         * @return A drawable with a generated icon or {@code null} if no icon was generated
         */
        static BitmapDrawable generateDefaultPreviewIconDrawable(IconPack iconPack,
                Resources resources, int iconBitmapSize) {
            // Only packs that support custom icons get a default preview. generateIcon receives a
            // blank square ARGB_8888 bitmap of iconBitmapSize, for example 144 by 144 when the
            // size is 144, and a last argument of 0. Packs without that support return null, and
            // the caller then adds no default item.
            if (iconPack.mSupportsCustomIcons) {
                final Bitmap icon = iconPack.generateIcon(
                        Bitmap.createBitmap(iconBitmapSize, iconBitmapSize, Bitmap.Config.ARGB_8888),
                        iconBitmapSize, 0);
                return new BitmapDrawable(resources, icon);
            }
            return null;
        }

        @Override
        public final void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The inflated XML must hold a PreferenceScreen with key ICON_PACKS_SCREEN, because
            // the loaded listener looks it up and adds the preview items to it.
            addPreferencesFromResource(R.xml.icon_packs);

            Bundle args;
            // Saved state is read before the arguments, so a recreated fragment keeps the pack
            // that onSaveInstanceState stored. Every preview fragment created in this file is
            // given arguments holding PACKAGE_NAME.
            if (savedInstanceState != null) {
                args = savedInstanceState;
            } else {
                args = getArguments();
            }
            mPackageName = args.getString(PACKAGE_NAME);
            mPackageHandler = HomeApplication.getPackageHandler(getActivity().getApplicationContext());
            // Runs once the package handler has loaded the app list. It is delivered through a
            // Handler made here, so it runs on the thread that called onCreate, which is where the
            // preference screen is touched.
            mOnPackagesLoadedListener = () -> {
                // The package name is captured at the time the listener fires, and the background
                // task reads this local copy.
                final String packageName = mPackageName;
                final PreferenceScreen iconPacksScreen =
                        (PreferenceScreen) findPreference(ICON_PACKS_SCREEN);
                // Shows the nested screen as the root, so preview items added later appear
                // directly in the list.
                setPreferenceScreen(iconPacksScreen);
                final AsyncTask task = new AsyncTask() {
                    private List<Preference> loadPreviewItems() {
                        List<Preference> previewItems = new ArrayList<>();

                        // The fragment may already be detached when the task runs. An empty list
                        // then makes onPostExecute only hide the progress bar.
                        Context context = getActivity();

                        // Load the icon pack.
                        if (context == null) {
                            return previewItems;
                        }
                        UserSettings userSettings = ((HomeApplication) context.getApplicationContext())
                                .mUserSettings;
                        final int iconSize = userSettings.mIconBitmapSize;
                        // The pack is loaded at the user's icon bitmap size. A missing pack, or
                        // one without an icon map, yields an empty preview.
                        IconPack iconPack = IconPack.load(context, packageName, iconSize);
                        final Map<ComponentName, String> iconMap;
                        if (iconPack == null) {
                            iconMap = null;
                        } else {
                            iconMap = Collections.unmodifiableMap(iconPack.mIconMap);
                        }
                        if (iconMap == null) {
                            return previewItems;
                        }
                        PackageManager packageManager = context.getPackageManager();
                        Resources resources;
                        try {
                            // The icon pack's own Resources are needed to resolve the resource
                            // names stored in its icon map.
                            resources = packageManager.getResourcesForApplication(packageName);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.w(TAG, "Error loading icon pack: " + packageName);
                            resources = null;
                        }
                        if (resources == null) {
                            return previewItems;
                        }
                        // The density is derived from the icon size, so each drawable is decoded
                        // for that size rather than for the screen density.
                        final int iconDpi = IconUtilities.getAppIconDpi(iconSize);

                        // Generate previews for all apps of the main user.
                        for (PackageHandler.AppInfo appInfo : mPackageHandler.getVisibleActivityResolveInfos()) {
                            // Only apps of the main user are previewed.
                            if (!appInfo.getUser().equals(mPackageHandler.mMainUser)) {
                                // Managed apps are skipped.
                                continue;
                            }
                            ComponentName componentName = appInfo.getComponentName();
                            // Activities of the icon pack itself are not listed.
                            if (!packageName.equals(componentName.getPackageName())) {
                                // The map value must be a fully qualified resource name, because
                                // getIdentifier gets no default type or package here. A component
                                // with no entry, or with a name that does not resolve, gets id 0
                                // and no preview item.
                                String iconRes = iconMap.get(componentName);
                                int iconResId = iconRes != null
                                        ? resources.getIdentifier(iconRes, null, null) : 0;
                                if (iconResId != 0) {
                                    try {
                                        CharSequence label = appInfo.getLabel();
                                        Preference previewItem = new Preference(context);
                                        Drawable drawable = ResourcesCompat.getDrawableForDensity(
                                                resources, iconResId, iconDpi, null);
                                        previewItem.setIcon(drawable);
                                        previewItem.setTitle(label);
                                        previewItems.add(previewItem);
                                    } catch (Resources.NotFoundException e) {
                                        // A missing drawable skips only this app; the loop carries
                                        // on with the rest.
                                        Log.w(TAG, "Error loading icon pack drawable: "
                                                + packageName);
                                    }
                                }
                            }
                        }

                        // Sort items in alphabetical order.
                        Collections.sort(previewItems);

                        // The default style item is inserted at index 0 after the sort, so it
                        // always comes first no matter what the app labels are.
                        BitmapDrawable defaultIconDrawable = generateDefaultPreviewIconDrawable(
                                iconPack, resources, iconSize);
                        if (defaultIconDrawable != null) {
                            // Add a default preview item in addition to the generated items
                            // above. This will be the first item.
                            Preference previewItem = new Preference(context);
                            previewItem.setIcon(defaultIconDrawable);
                            previewItem.setTitle(R.string.home_settings_icon_pack_default_icon_style_title);
                            previewItems.add(0, previewItem);
                        }

                        return previewItems;
                    }

                    @Override
                    protected final Object doInBackground(Object[] params) {
                        return loadPreviewItems();
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    protected final void onPostExecute(Object result) {
                        // Runs on the main thread. The progress bar is null if onCreateView has
                        // not run yet. Items go to the screen captured when the listener fired.
                        List<Preference> previewItems = (List<Preference>) result;
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                        for (Preference previewItem : previewItems) {
                            iconPacksScreen.addPreference(previewItem);
                        }
                    }
                };
                task.execute();
            };
            // A Handler with no arguments binds to the calling thread's Looper, here the main
            // thread in onCreate.
            mPackageHandler.addOnPackagesLoadedListener(mOnPackagesLoadedListener,
                    new Handler());
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The list layout from the superclass is reused. The button is appended below it, and
            // both are then wrapped in a FrameLayout so the progress bar can overlay them.
            LinearLayout layout = (LinearLayout) super.onCreateView(inflater, container,
                    savedInstanceState);
            // The object returned from the super call above is a LinearLayout with only
            // one child which is the ListView.

            if (layout == null) {
                return null;
            }
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            // Add the "Apply" button below the ListView.
            Button applyButton = new Button(activity);
            applyButton.setText(R.string.home_settings_icon_pack_button_apply);
            applyButton.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            // Only horizontal padding is set; the vertical size comes from WRAP_CONTENT.
            int buttonPadding = getResources().getDimensionPixelOffset(
                    R.dimen.button_padding_normal);
            applyButton.setPadding(buttonPadding, 0, buttonPadding, 0);
            // Apply stores this fragment's package name as a user choice, reports RESULT_OK to the
            // caller and closes the activity.
            applyButton.setOnClickListener(view -> {
                Context context = activity.getApplicationContext();
                UserSettings.writeValue(context, UserSettings.Setting.CURRENT_ICON_PACK,
                        UserSettings.Source.USER, mPackageName);
                activity.setResult(RESULT_OK);
                activity.finish();
            });
            // Adds the button to the layout.
            layout.addView(applyButton);
            // Centers the button.
            layout.setGravity(Gravity.CENTER_HORIZONTAL);

            // The FrameLayout stacks the centered progress bar on top of the list and button. The
            // bar stays visible until onPostExecute sets it to GONE.
            FrameLayout frameLayout = new FrameLayout(activity);
            // Add the list and the button.
            frameLayout.addView(layout);

            // Center the progress bar.
            mProgressBar = new ProgressBar(activity);
            mProgressBar.setIndeterminate(true);
            mProgressBar.setLayoutParams(
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER));
            frameLayout.addView(mProgressBar);
            return frameLayout;
        }

        @Override
        public final void onDestroy() {
            super.onDestroy();
            // Without removal, a later package load would call into a destroyed fragment and start
            // another preview task.
            mPackageHandler.removeOnPackagesLoadedListener(mOnPackagesLoadedListener);
        }

        @Override
        public final void onResume() {
            super.onResume();
            // Reports this screen name to the analytics tracker each time the preview becomes
            // visible.
            GaTracking.setScreen("SettingsIconPackPreview");
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Read back in onCreate, so the fragment shows the same pack after recreation.
            outState.putString(PACKAGE_NAME, mPackageName);
        }
    }

    /**
     * Fragment used to display all icon packages that can be used by a launcher.
     */
    public static class IconPacksFragment extends PreferenceFragment {

        // @formatter:off // Using formatter:off to be able to have a readable table of content.
        // The first column below is the text to display on the preference.
        // The next two columns contain the intent action and category to use in the query for
        //   icon packs.
        static final String[][] LAUNCHER_INTENT_DATA = {
            // Text to display,     Action,                           Category
            { "Xperia Home",        "com.velnenor.home.ICON_PACK",  "android.intent.category.DEFAULT" },
            { "Apex",               "android.intent.action.MAIN",     "com.anddoes.launcher.THEME" },
            { "Adw",                "org.adw.launcher.THEMES",        "android.intent.category.DEFAULT" }
        };
        // @formatter:on

        int mCurrentLauncherIndex = 0;

        /**
         * Shared by every listed pack except the theme's. It reads the package name from the
         * preference key and replaces the list with a preview. Nothing is added to the back stack,
         * so back navigation is handled by the activity's onBackPressed.
         */
        Preference.OnPreferenceClickListener mPreferenceClickListener;

        /**
         * Holds the most recently opened preview fragment. Each click replaces it.
         */
        IconPacksPreviewFragment mCurrentPreviewFragment;

        /**
         * The key is set to the package name, which the click listener relies on to know which
         * pack to preview. Active packs get the "active" summary.
         */
        static Preference createIconPackPreference(Activity activity, PackageItemInfo info, boolean active) {
            Preference preference = new Preference(activity);
            PackageManager pm = activity.getPackageManager();
            preference.setTitle(info.loadLabel(pm));
            preference.setIcon(info.loadIcon(pm));
            preference.setKey(info.packageName);
            if (active) {
                preference.setSummary(R.string.home_settings_icon_pack_active);
            }
            return preference;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.icon_packs);

            // The listener always returns true, so the click counts as consumed even when the key
            // is null and nothing happens.
            mPreferenceClickListener = preference -> {
                String packageName = preference.getKey();
                if (packageName != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(IconPacksPreviewFragment.PACKAGE_NAME, packageName);
                    mCurrentPreviewFragment = new IconPacksPreviewFragment();
                    mCurrentPreviewFragment.setArguments(bundle);
                    getFragmentManager()
                            .beginTransaction()
                            .replace(android.R.id.content, mCurrentPreviewFragment)
                            .commit();
                }
                return true;
            };

            // With no activity attached, the screen stays empty, because the loading task is never
            // started.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            PreferenceScreen defaultScreen = (PreferenceScreen) findPreference(ICON_PACKS_SCREEN);
            setPreferenceScreen(defaultScreen);
            AsyncTask task = new AsyncTask() {
                private List<Preference> loadIconPacks() {
                    // The action is read from column 1 and the category from column 2 of row
                    // mCurrentLauncherIndex. The display text in column 0 is not used here.
                    Intent launcherIntent = new Intent(LAUNCHER_INTENT_DATA[mCurrentLauncherIndex][1]);
                    launcherIntent.addCategory(LAUNCHER_INTENT_DATA[mCurrentLauncherIndex][2]);
                    Context context = activity.getApplicationContext();
                    PackageManager pm = context.getPackageManager();
                    List<ResolveInfo> infos = pm.queryIntentActivities(launcherIntent, 0);

                    // The stored pack name marks which entry shows the "active" summary. A null
                    // value marks none.
                    String currentPackageName =
                            UserSettings.readString(context, UserSettings.Setting.CURRENT_ICON_PACK);

                    List<Preference> items = new ArrayList<>();
                    String currentThemePackageName = ThemeUtils.getCurrentThemePackageName(context);
                    // When the current theme has an icon pack, that pack gets its own entry.
                    // Clicking it applies the pack at once with source THEME, skipping the
                    // preview.
                    if (!TextUtils.isEmpty(currentThemePackageName)
                            && IconPack.themeHasIconPack(context, currentThemePackageName)) {
                        try {
                            ApplicationInfo defaultAppInfo =
                                    pm.getApplicationInfo(currentThemePackageName, 0);
                            boolean active = currentThemePackageName.equals(currentPackageName);
                            Preference defaultPreference =
                                    createIconPackPreference(activity, defaultAppInfo, active);
                            defaultPreference.setOnPreferenceClickListener(preference1 -> {
                                Context context1 = activity.getApplicationContext();
                                UserSettings.writeValue(context1,
                                        UserSettings.Setting.CURRENT_ICON_PACK,
                                        UserSettings.Source.THEME, currentThemePackageName);
                                activity.setResult(RESULT_OK);
                                activity.finish();
                                return true;
                            });
                            items.add(0, defaultPreference);
                        } catch (PackageManager.NameNotFoundException e) {
                            // The theme's icon pack is then not listed.
                        }
                    }

                    for (ResolveInfo info : infos) {
                        // Activities from the theme package are skipped so the theme's pack is not
                        // listed twice.
                        if (!info.activityInfo.packageName.equals(currentThemePackageName)) {
                            boolean active = info.activityInfo.packageName.equals(currentPackageName);
                            Preference preference =
                                    createIconPackPreference(activity, info.activityInfo, active);
                            preference.setOnPreferenceClickListener(mPreferenceClickListener);
                            items.add(preference);
                        }
                    }
                    // All pack entries are sorted, the theme entry included, by Preference
                    // ordering (order, then title). The built-in default entry is added only after
                    // this, so it alone is guaranteed to stay at index 0.
                    Collections.sort(items);

                    // The built-in default entry clears the choice by writing null as the user's
                    // icon pack, then finishes with RESULT_OK.
                    Preference defaultPreference = new Preference(activity);
                    defaultPreference.setTitle(R.string.home_settings_icon_pack_default_title);
                    defaultPreference.setSummary(R.string.home_settings_icon_pack_default_summary);
                    defaultPreference.setIcon(R.drawable.icon_pack_default_icon);
                    defaultPreference.setOnPreferenceClickListener(preference -> {
                        UserSettings.writeValue(context, UserSettings.Setting.CURRENT_ICON_PACK,
                                UserSettings.Source.USER, null);
                        activity.setResult(RESULT_OK);
                        activity.finish();
                        return true;
                    });
                    items.add(0, defaultPreference);
                    return items;
                }

                @Override
                protected final Object doInBackground(Object[] params) {
                    return loadIconPacks();
                }

                @SuppressWarnings("unchecked")
                @Override
                protected final void onPostExecute(Object result) {
                    // Items are attached on the main thread to the screen that was set before the
                    // task started.
                    List<Preference> items = (List<Preference>) result;
                    for (Preference item : items) {
                        defaultScreen.addPreference(item);
                    }
                }
            };
            task.execute();
        }

        @Override
        public void onResume() {
            super.onResume();
            GaTracking.setScreen("SettingsIconPackSelect");
        }
    }

    /**
     * Replaces whatever fragment is in the content area with a new list fragment, without a back
     * stack entry.
     */
    private void showIconPackScreen() {
        IconPacksFragment iconPacksFragment = new IconPacksFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, iconPacksFragment)
                .commit();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the list fragment may be instantiated from a fragment name that arrives through an
        // intent; all other names are rejected.
        return IconPacksFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBackPressed() {
        // When the list is shown, back leaves the activity. When a preview is shown, back returns
        // to the list, unless the activity was opened straight into a preview by an extra; in that
        // case it leaves.
        Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof IconPacksFragment) {
            super.onBackPressed();
            return;
        }
        Bundle bundle = getIntent().getExtras();
        boolean launchedWithIconBundle = (bundle != null
                ? bundle.getString(ICON_PACK_PACKAGE_NAME) : null) != null;
        if (launchedWithIconBundle) {
            super.onBackPressed();
        } else {
            showIconPackScreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragments are added only on first creation. After recreation, the fragment manager
        // restores the fragment that was shown before.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            Bundle bundle = getIntent().getExtras();
            String packageName = bundle != null ? bundle.getString(ICON_PACK_PACKAGE_NAME) : null;
            // A missing or empty package name extra opens the list instead of a preview.
            if (!TextUtils.isEmpty(packageName)) {
                IconPacksPreviewFragment iconPacksPreviewFragment = new IconPacksPreviewFragment();
                Bundle args = new Bundle();
                args.putString(IconPacksPreviewFragment.PACKAGE_NAME, packageName);
                iconPacksPreviewFragment.setArguments(args);
                getFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, iconPacksPreviewFragment)
                        .commit();
            } else {
                showIconPackScreen();
            }
        }
        // The up arrow is routed by onOptionsItemSelected to onBackPressed, so it follows the same
        // list-or-exit rules.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Show the activity for icon pack selection.
     *
     * @param activity The calling activity.
     */
    public static void showIconPacksActivity(Activity activity) {
        // Nothing is started for a null, finishing or destroyed caller.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        HomeWallpaperManager homeWallpaperManager =
                HomeApplication.getHomeWallpaperManager(activity);
        final Class activityClass;
        // The blurred subclass is chosen whenever blurred wallpaper is enabled. The intent carries
        // no extras, so both variants open on the list.
        if (homeWallpaperManager.isBlurredWallpaperEnabled()) {
            activityClass = IconPacksActivityBlurred.class;
        } else {
            activityClass = IconPacksActivity.class;
        }
        Intent intent = new Intent(activity, activityClass);
        // Request code 1. The result is RESULT_OK only when an icon pack choice was written.
        activity.startActivityForResult(intent, 1);
    }
}
