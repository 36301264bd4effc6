package com.velnenor.home.shortcut;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.R;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.desktop.AddItemListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourceLoaderFactory;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.presenter.resource.IconLabelResourceLoader;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.util.HapticUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * ShortcutMenuView.
 */
public class ShortcutMenuView extends LinearLayout
        implements ShortcutMenuActionBarView.OnShortcutActionClickListener {

    private ShortcutMenuActionBarView mShortcutMenuActionBarView;

    /**
     * Null until initAndShowShortcutMenu runs. Every forward below checks it, so early or late
     * clicks are ignored.
     */
    private ShortcutMenuViewListener mListener;

    private LinearLayout mPointerArrow;

    /**
     * ShortcutMenuViewListener.
     */
    public interface ShortcutMenuViewListener {
        /**
         * Add app icon action
         */
        void addAppShortcut();

        /**
         * Remove app icon action
         */
        void removeAppShortcut();

        /**
         * User clicked uninstall.
         */
        void uninstallApp();

        /**
         * User clicked show app info.
         */
        void showAppInfo();

        /**
         * Need to close the menu.
         */
        void closeMenu();

        /**
         * Need to notify that the menu has just been closed.
         */
        void onMenuClosed();

        /**
         * Adapter
         */
        class Adapter implements ShortcutMenuViewListener {

            @Override
            public void addAppShortcut() {
            }

            @Override
            public void removeAppShortcut() {
            }

            @Override
            public void uninstallApp() {
            }

            @Override
            public void showAppInfo() {
            }

            @Override
            public void closeMenu() {
            }

            @Override
            public void onMenuClosed() {
            }
        }
    }

    /**
     * ShortcutMenuView
     * @param context context
     */
    public ShortcutMenuView(Context context) {
        super(context);
    }

    /**
     * ShortcutMenuView
     * @param context context
     * @param attributeSet attrs
     */
    public ShortcutMenuView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * ShortcutMenuView
     * @param context context
     * @param attributeSet attrs
     * @param defStyle style
     */
    public ShortcutMenuView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Returning true consumes every touch that reaches this view, so none falls through to
     * whatever lies beneath the menu.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Overridden to not send events through to the pages below (e.g. APP PAGE).
        // Since the window is focus able we still need to let the touch events pass through to
        // its child views.
        return true;
    }

    /**
     * Method for initializing and showing ShortcutMenuView
     *
     * @param shortcutInfoList List<ShortcutInfo>
     * @param item {@link PageItemView}
     * @param launcherApps {@link LauncherAppsCompat}
     * @param packageHandler {@link PackageHandler}
     * @param shortcutMenuViewListener {@link ShortcutMenuViewListener}
     * @param maxHeight maxlimit
     * @param addAppIconListener {@link AddItemListener}
     * @param pinRequestSupport pinShortcut support or not
     * @param shortcutStyle style
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void initAndShowShortcutMenu(List<ShortcutInfo> shortcutInfoList, PageItemView item,
            LauncherAppsCompat launcherApps, PackageHandler packageHandler,
            ShortcutMenuViewListener shortcutMenuViewListener, int maxHeight,
            AddItemListener addAppIconListener, boolean pinRequestSupport,
            int shortcutStyle) {

        Context context = getContext();
        // Set before the action bar is initialised, so its callbacks already have a target.
        mListener = shortcutMenuViewListener;

        // add ActionBar
        mShortcutMenuActionBarView = (ShortcutMenuActionBarView)
                findViewById(R.id.app_shortcut_action_bar);
        // Action bar clicks come back through the listener methods below and are forwarded to
        // mListener. tearDownView removes this registration.
        mShortcutMenuActionBarView.registerOnShortcutActionClickListener(this);
        mShortcutMenuActionBarView.initAndShowShortcutActionBar(shortcutStyle, item,
                packageHandler);

        // Style 2 shows only the action bar, without shortcut items.
        if (shortcutStyle != 2) {
            // add scrollabel shortcut items
            ScrollView scrollView = createShortcutItems(context, shortcutInfoList, launcherApps,
                    packageHandler, addAppIconListener, pinRequestSupport, shortcutStyle);

            Resources res = getResources();
            int oneRowHeight = res.getDimensionPixelSize(R.dimen.app_shortcut_icon_size)
                + res.getDimensionPixelSize(R.dimen.app_shortcut_padding) * 2;
            int menuHeaderHeight = res.getDimensionPixelSize(R.dimen.app_shortcut_action_bar_height);

            // Space left for the shortcut items once the action bar and the pointer are placed.
            maxHeight -= menuHeaderHeight + res.getDimensionPixelSize(R.dimen.app_shortcut_menu_pointer_height);
            // Example: a 48 px icon with 8 px padding on each side gives 64 px per row, so 5
            // shortcuts need 320 px. If only 250 px remain, the scroll view is capped at 250 px.
            // Otherwise it keeps the size it was inflated with.
            final int shortcutItemContainerHeight = shortcutInfoList.size() * oneRowHeight;


            //make scrollable
            if (maxHeight < shortcutItemContainerHeight) {
                scrollView.setVerticalScrollBarEnabled(true);
                scrollView.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                maxHeight,
                                1f)
                );
            }

            // Style 0 puts the items after the first existing child; any other style puts them at
            // the top. This matches the bottom or top body background chosen in
            // createShortcutItems.
            int index = 0;
            if (shortcutStyle == 0) {
                index = 1;
            }
            addView(scrollView, index);
        }

        // add arrow
        initializePointerArrow(context);
    }

    /**
     * Method for creating scrolableItems
     * @param context context
     * @param shortcutInfoList List<ShortcutInfo>
     * @param launcherApps {@link LauncherAppsCompat}
     * @param packageHandler {@link PackageHandler}
     * @param addItemListener {@link AddItemListener}
     * @param pinEnabled pinRequest supported or not
     * @param shortcutStyle style
     * @return ScrollView
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private ScrollView createShortcutItems(final Context context,
            List<ShortcutInfo> shortcutInfoList, final LauncherAppsCompat launcherApps,
            final PackageHandler packageHandler, final AddItemListener addItemListener,
            boolean pinEnabled, int shortcutStyle) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ScrollView scrollView = (ScrollView) inflater
                .inflate(R.layout.app_shortcut_container, ShortcutMenuView.this, false);
        final LinearLayout shortcutItemsContainer = (LinearLayout) scrollView
                .findViewById(R.id.app_shortcut_container);
        // Style 0 uses the bottom body background; every other style uses the top one.
        int drawableId = R.drawable.shortcutmenu_bg_body_top;
        if (shortcutStyle == 0) {
            drawableId = R.drawable.shortcutmenu_bg_body_bottom;
        }
        shortcutItemsContainer.setBackgroundResource(drawableId);
        // Looked up once for the whole list, because the density is the same for every icon.
        final int shortcutIconDensity = getShortcutIconDensity();
        for (final ShortcutInfo shortcutInfo : shortcutInfoList) {
            Drawable iconDrawable = launcherApps.getShortcutIconDrawable(shortcutInfo, shortcutIconDensity);

            View shortcutItem = ViewWrapper.inflate(context, R.layout.app_shortcut);

            TextView labelTextView = (TextView) shortcutItem
                    .findViewById(R.id.app_shortcut_label);
            Resources res = context.getResources();
            CharSequence label = shortcutInfo.getLongLabel();
            // Do not exceed the available space.
            int labelWidth = (int) (res.getDimension(R.dimen.app_shortcut_menu_text_width) -
                            res.getDimension(R.dimen.app_shortcut_padding));

            // The long label is used only when it is non-empty and its measured width fits.
            // Otherwise the short label is shown as is, even if it is empty too.
            boolean isLongLabelMeasured = !TextUtils.isEmpty(label) && labelTextView
                    .getPaint().measureText(label.toString()) <= labelWidth;

            // Use long label if fits, otherwise use short label.
            label = isLongLabelMeasured ? label : shortcutInfo.getShortLabel();

            labelTextView.setText(label);

            View iconAndLabelView = shortcutItem.findViewById(R.id.app_shortcut_icon_and_label);
            // contentDescription for accessibility
            iconAndLabelView.setContentDescription(String
                    .format(context.getString(R.string.home_accessibility_launch_app_shortcut),
                            label));
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    packageHandler.startShortcut(shortcutInfo, null, null);
                }
            };
            // With pinning, only the icon-and-label area launches the shortcut, so the pin
            // container in the same row can take its own clicks. Without pinning, the whole row
            // launches.
            if (pinEnabled) {
                iconAndLabelView.setOnClickListener(listener);
            } else {
                shortcutItem.setOnClickListener(listener);
            }
            ImageView icon = (ImageView) shortcutItem.findViewById(R.id.app_shortcut_icon);
            icon.setImageDrawable(iconDrawable);
            initPinView(shortcutItem, pinEnabled, packageHandler, shortcutInfo, launcherApps, addItemListener);
            shortcutItemsContainer.addView(shortcutItem);
        }
        return scrollView;
    }

    /**
     * Method for pin view init
     * @param shortcutItem shortcutItem
     * @param pinEnabled need to show pin or not
     * @param packageHandler {@link PackageHandler}
     * @param shortcutInfo shortcutInfo
     * @param launcherApps {@link LauncherAppsCompat}
     * @param addItemListener {@link AddItemListener}
     */
    private void initPinView(View shortcutItem, boolean pinEnabled,
            final PackageHandler packageHandler, final ShortcutInfo shortcutInfo,
            final LauncherAppsCompat launcherApps, final AddItemListener addItemListener) {
        View pinView = shortcutItem.findViewById(R.id.app_shortcut_pin_container);
        if (pinEnabled) {
            pinView.setOnClickListener(new OnClickListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.N_MR1)
                public void onClick(View view) {
                    HapticUtil.vibrate();
                    String shortcutPackage = shortcutInfo.getPackage();
                    // The vibration fires before this check, so a tap on the pin of an uninstalled
                    // package still gives feedback but does nothing else.
                    if (!packageHandler.isPackageInstalled(shortcutPackage)) {
                        return;
                    }
                    String shortcutId = shortcutInfo.getId();
                    UserHandle shortcutUser = shortcutInfo.getUserHandle();
                    // Launcher pinShortcut
                    List<String> newShortPinnedIds = new ArrayList<>();
                    newShortPinnedIds.add(shortcutId);
                    Map<ShortcutKey, ShortcutInfo> currentPinnedShortcuts
                            = packageHandler.getPinnedShortcuts(shortcutPackage, shortcutUser);
                    // A null map is treated as no existing pins, so only the new id is sent.
                    if (currentPinnedShortcuts != null) {
                        Collection<ShortcutInfo> pinnedShortInfo =
                                currentPinnedShortcuts.values();
                        for (ShortcutInfo info : pinnedShortInfo) {
                            // Add shortcut in current pinned shortcut
                            if (info != null && !info.getId().equals(shortcutId)) {
                                newShortPinnedIds.add(info.getId());
                            }
                        }
                    }
                    // The list holds the whole pinned set the package should end up with: the new
                    // id first, then every id already pinned, skipping a repeat of the new one.
                    // That way a call that replaces the set still keeps the earlier pins.
                    launcherApps.pinShortcuts(shortcutPackage, newShortPinnedIds, shortcutUser);
                    // Add for Home
                    boolean result = packageHandler.addPinnedShortcut(shortcutId,
                            shortcutPackage, shortcutUser);
                    // The platform pin above runs even when this returns false. The Home item is
                    // added and the menu closed only on success.
                    if (result) {
                        ShortcutItem shortcutItem = new ShortcutItem(shortcutPackage,
                                shortcutId, shortcutUser);
                        addItemListener.onAddItem(shortcutItem);
                        if (mListener != null) {
                            mListener.closeMenu();
                        }
                    }
                }
            });
        } else {
            // Without pin support the pin control is removed from the layout, not just made
            // invisible.
            pinView.setVisibility(GONE);
        }
    }

    private void initializePointerArrow(Context context) {
        mPointerArrow = new LinearLayout(context);
        ImageView arrowImageView = new ImageView(context);
        arrowImageView.setImageResource(R.drawable.shortcutmenu_pointer);
        final int padding = getResources()
                .getDimensionPixelSize(R.dimen.app_shortcut_menu_pointer_horizontal_padding);
        arrowImageView.setPadding(padding, 0, padding, 0);
        arrowImageView.setId(R.id.app_shortcut_menu_arrow_image_view);
        mPointerArrow.addView(arrowImageView);
        addView(mPointerArrow);
    }

    /**
     * Sets the pointer arrow's position.
     * @param showUp If true, the arrow will be placed above the shortcut menu content.
     * @param positionRight If true, the arrow will be centered to the right of the
     *                      shortcut menu. This is used for centering it above the overflow menu
     *                      button in the action bar.
     * @param positionAtActionBar If true the pointer arrow will be attached to the action bar
     *                            instead of the shortcuts.
     */
    public void setPointerArrowPosition(boolean showUp,
            boolean positionRight, boolean positionAtActionBar) {
        if (positionRight) {
            mPointerArrow.setGravity(Gravity.RIGHT);
        } else {
            mPointerArrow.setGravity(Gravity.LEFT);
        }

        // Pointing up always uses the action-bar arrow image. The arrow is flipped vertically and
        // moved from the end of the children to index 0.
        if (showUp) {
            // Will point up towards the action bar
            positionAtActionBar = true;
            mPointerArrow.setRotationX(180);
            // Re-add pointer above the top
            removeView(mPointerArrow);
            addView(mPointerArrow, 0);
        }

        if (positionAtActionBar) {
            // Apply different image for pointer when attached to actionbar.
            ImageView arrowImageView = (ImageView) mPointerArrow
                    .findViewById(R.id.app_shortcut_menu_arrow_image_view);
            // Guards against the arrow child not being found.
            if (arrowImageView != null) {
                arrowImageView.setImageResource(R.drawable.shortcutmenu_pointer_sys);
            }
        }
    }

    /**
     * Get the pointer arrow image view.
     * @return The image view for the pointer arrow or null if not found.
     */
    public ImageView getPointerArrowImageView() {
        // Null until initAndShowShortcutMenu has added the arrow.
        return mPointerArrow != null ? (ImageView) mPointerArrow
                .findViewById(R.id.app_shortcut_menu_arrow_image_view) : null;
    }

    /**
     * Depending on the screen density needs the shortcut icon that most fits that density. Using
     * the icon resource loader that can fit the given density is bringing the best icon scaling.
     * @return The dpi level required to load the appropriate icon resource to fit the density.
     */
    private int getShortcutIconDensity() {
        ResourceLoader resourceLoader = ResourceLoaderFactory.getFactory().getResourceLoader(
                ShortcutItem.class);
        // Used whenever the loader for ShortcutItem is not an IconLabelResourceLoader.
        int shortcutIconDensity = 480; // force extra high dpi as default.
        if (resourceLoader instanceof IconLabelResourceLoader) {
            IconLabelResourceLoader iconResourceLoader = (IconLabelResourceLoader) resourceLoader;
            shortcutIconDensity = iconResourceLoader.getIconInfo().dpi;
        }
        return shortcutIconDensity;
    }

    /**
     * Method for cleaning view
     */
    public void tearDownView() {
        // Both checks let this run before the menu was ever initialised. The click listener is
        // unregistered before onMenuClosed is reported.
        if (mShortcutMenuActionBarView != null) {
            mShortcutMenuActionBarView.unregisterOnShortcutActionClickListener();
        }
        if (mListener != null) {
            mListener.onMenuClosed();
        }
    }

    /**
     * These forward action bar clicks to the menu listener and do nothing when there is none.
     */
    @Override
    public void addAppShortcut() {
        if (mListener != null) {
            mListener.addAppShortcut();
        }
    }

    @Override
    public void removeAppShortcut() {
        if (mListener != null) {
            mListener.removeAppShortcut();
        }
    }

    @Override
    public void uninstallApp() {
        if (mListener != null) {
            mListener.uninstallApp();
        }
    }

    @Override
    public void showAppInfo() {
        if (mListener != null) {
            mListener.showAppInfo();
        }
    }
}
