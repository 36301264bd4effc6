package com.velnenor.home.search;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velnenor.globalsearch.GlobalSearchModule;
import com.velnenor.globalsearch.contacts.ContactsModule;
import com.velnenor.globalsearch.sms.SmsModule;
import com.velnenor.home.permissions.PersonalizeSearchModule;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper class for storing the search modules in various categories, registers
 * all modules and keep track the enabled state
 */
public final class SearchModuleManager {

    /**
     * These lists are synchronized, but iterating them needs an explicit lock on the list, as the
     * getters and update() take.
     */
    private final List<GlobalSearchModule> mActiveModules =
            Collections.synchronizedList(new ArrayList<GlobalSearchModule>());
    private final List<GlobalSearchModule> mDisabledModules =
            Collections.synchronizedList(new ArrayList<GlobalSearchModule>());
    private final List<GlobalSearchModule> mMissingRequiredPermissionModules =
            Collections.synchronizedList(new ArrayList<GlobalSearchModule>());
    private final List<GlobalSearchModule> mNewModules =
            Collections.synchronizedList(new ArrayList<GlobalSearchModule>());
    /**
     * Not synchronized; it is only filled in the constructor before init() reads it.
     */
    private final ArrayList<GlobalSearchModule> mRegisteredModules = new ArrayList<>();
    public AtomicBoolean mShowRecommendationsCard = new AtomicBoolean(false);
    private final Context mContext;
    private AtomicBoolean mShowPersonalizeCard = new AtomicBoolean(false);

    /**
     * Constructor and sets baseline module states.
     */
    public SearchModuleManager(Context context) {
        mContext = context;
        mRegisteredModules.add(new ContactsModule(context));
        mRegisteredModules.add(new SmsModule(context));
        init();
    }

    /**
     * Check permissions for given {@code module}.
     *
     * @param module The module to check.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasRequiredPermissions(GlobalSearchModule module) {
        return hasRequiredPermissions(module.getRequiredPermissions());
    }

    /**
     * Initialize module manager, sets up various module lists and default states.
     */
    private void init() {
        PrivacyPreferenceManager prefManager = PrivacyPreferenceManager.getInstance(mContext);

        for (GlobalSearchModule module : mRegisteredModules) {
            // The preference key uses the lowercased enum name of the module, so renaming that
            // enum constant loses the stored state.
            String moduleId = PersonalizeSearchModule.getFromId(
                    module.getModuleId()).name().toLowerCase(Locale.ROOT);
            String moduleState = prefManager.getPreferences().getString("module_state_" + moduleId,
                    "default");

            // "default" marks a module as new, "enabled" and "enabled_no_permission" are rechecked
            // against permissions, and any other value disables it.
            switch (moduleState) {
                case "default": {
                    mNewModules.add(module);

                    // Trigger module personalization screen display.
                    prefManager.getPreferences().edit()
                            .putBoolean("has_seen_personalization_screen", false).apply();
                } break;
                case "enabled": {
                    // Below API 23 there are no runtime permissions, so an enabled module is
                    // always active there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && !hasRequiredPermissions(module)) {
                        mMissingRequiredPermissionModules.add(module);
                        prefManager.setSearchModuleState(module.getModuleId(),
                                "enabled_no_permission");
                    } else {
                        mActiveModules.add(module);
                    }
                } break;
                case "enabled_no_permission":
                    // Below API 23 a module stored as "enabled_no_permission" stays in the
                    // missing-permission list.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && hasRequiredPermissions(module)) {
                        mActiveModules.add(module);
                        prefManager.setSearchModuleState(module.getModuleId(),
                                "enabled");
                    } else {
                        mMissingRequiredPermissionModules.add(module);
                    }
                break;
                default:
                    mDisabledModules.add(module);
                break;
            }
        }

        // The recommendations card is kept hidden.
        prefManager.getPreferences();
        OnlineSuggestionsModel.isFeatureEnabled();
        mShowRecommendationsCard.set(false);

        // Show the personalize card until the personalization screen has been seen.
        mShowPersonalizeCard.set(!prefManager.getPreferences()
                .getBoolean("has_seen_personalization_screen", false));
    }

    /**
     * Retrieve all search modules that should be visible 'above the fold'.
     *
     * @return A List of all active modules.
     */
    public final List<GlobalSearchModule> getActiveModules() {
        List<GlobalSearchModule> list;
        synchronized (mActiveModules) {
            // Callers get a copy, or an immutable empty list, so changing the result never changes
            // the manager; adding to an empty result throws UnsupportedOperationException.
            list = mActiveModules.isEmpty() ? Collections.<GlobalSearchModule>emptyList()
                    : new ArrayList<>(mActiveModules);
        }
        return list;
    }

    /**
     * Retrieve all disabled search modules.
     *
     * @return A List of disabled modules.
     */
    public final List<GlobalSearchModule> getDisabledModules() {
        List<GlobalSearchModule> list;
        synchronized (mDisabledModules) {
            list = mDisabledModules.isEmpty() ? Collections.<GlobalSearchModule>emptyList()
                    : new ArrayList<>(mDisabledModules);
        }
        return list;
    }

    /**
     * Retrieve list of modules where required permissions are missing.
     *
     * @return A List of modules with missing permissions.
     */
    public final List<GlobalSearchModule> getMissingPermissionModules() {
        List<GlobalSearchModule> list;
        synchronized (mMissingRequiredPermissionModules) {
            list =  mMissingRequiredPermissionModules.isEmpty()
                    ? Collections.<GlobalSearchModule>emptyList()
                    : new ArrayList<>(mMissingRequiredPermissionModules);
        }
        return list;
    }

    /**
     * Retrieve list of modules that are still in their default state.
     *
     * @return A List of new modules.
     */
    public final List<GlobalSearchModule> getNewModules() {
        List<GlobalSearchModule> list;
        synchronized (mNewModules) {
            list = mNewModules.isEmpty() ? Collections.<GlobalSearchModule>emptyList()
                    : new ArrayList<>(mNewModules);
        }
        return list;
    }

    /**
     * Check if the context has the permissions.
     *
     * @param permissions A list of needed permissions.
     * @return True if all given permissions are granted, false otherwise.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final boolean hasRequiredPermissions(String[] permissions) {
        // An empty permission array counts as all granted.
        for (String permission : permissions) {
            // checkSelfPermission exists only from API 23, so callers must check the SDK level
            // first, as init() and update() do.
            if (mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check whether or not to show the personalize card.
     *
     * @return True if showing the card is needed, false otherwise.
     */
    public final boolean shouldShowPersonalizeCard() {
        return mShowPersonalizeCard.get();
    }

    /**
     * Indicates if the recommendations card should be shown.
     *
     * @return True if it should be shown, false otherwise.
     */
    public final boolean shouldShowRecommendationsCard() {
        return mShowRecommendationsCard.get();
    }

    /**
     * Loops through all enabled modules and checks for revoked or granted permissions.
     *
     * @return True if any changes where made, false otherwise.
     */
    @SuppressLint("StaticFieldLeak")
    public final boolean update() {
        // Despite its name, this also becomes true when a module gains its permissions.
        boolean hasRevokedPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<GlobalSearchModule> revoked = new ArrayList<>();
            ArrayList<GlobalSearchModule> gained = new ArrayList<>();
            // Changes are collected first and moved after both passes, so a module revoked here is
            // not rechecked as gained in the same call.
            synchronized (mActiveModules) {
                Iterator<GlobalSearchModule> iter = mActiveModules.iterator();
                while (iter.hasNext()) {
                    GlobalSearchModule module = iter.next();
                    if (!hasRequiredPermissions(module)) {
                        iter.remove();
                        revoked.add(module);
                        hasRevokedPermission = true;
                    }
                }
            }

            synchronized (mMissingRequiredPermissionModules) {
                Iterator<GlobalSearchModule> iter = mMissingRequiredPermissionModules.iterator();
                while (iter.hasNext()) {
                    GlobalSearchModule module = iter.next();
                    if (hasRequiredPermissions(module)) {
                        iter.remove();
                        gained.add(module);
                        hasRevokedPermission = true;
                    }
                }
            }
            if (hasRevokedPermission) {
                // Between the removals above and these additions, a reader can briefly see a moved
                // module in neither list.
                mMissingRequiredPermissionModules.addAll(revoked);
                mActiveModules.addAll(gained);
                PrivacyPreferenceManager pref = PrivacyPreferenceManager.getInstance(mContext);
                // The stored states use the same strings init() reads, so the next start places
                // each module the same way.
                for (GlobalSearchModule module : revoked) {
                    pref.setSearchModuleState(module.getModuleId(),
                            "enabled_no_permission");
                }
                for (GlobalSearchModule module : gained) {
                    pref.setSearchModuleState(module.getModuleId(),
                            "enabled");
                }
            }
        }
        return hasRevokedPermission;
    }

}
