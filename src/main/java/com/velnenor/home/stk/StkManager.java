package com.velnenor.home.stk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.telephony.TelephonyManager;

import com.velnenor.home.ApplicationPreferenceManager;
import com.velnenor.home.R;
import com.velnenor.home.customization.CustomizationBase;
import com.velnenor.home.model.PackageHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A class for holding STK related data.
 */
public final class StkManager {

    /**
     * The known component names of the legacy STK activity.
     */
    public static final String[] STK_LEGACY_ACTIVITIES = {
            "com.android.stk.StkLauncherActivity",
            "com.android.stk.StkLauncherActivity2",
    };

    /**
     * The known component names of the STK activity.
     */
    public static final String[] STK_ACTIVITIES = {
            "com.android.stk.StkMain",
            "com.android.stk.StkMainLauncher",
    };

    /**
     * Class to hold the customization fields controlling the STK application.
     */
    private static final class StkCustomization extends CustomizationBase {

        /**
         * Customization value for STK-usim-name-display-enabled.
         */
        boolean mStkEnabled = true;

        /**
         * Creates a new {@link StkCustomization}.
         *
         * @param context A context for resolving resources.
         */
        public StkCustomization(Context context) {
            super(context);
        }

        @Override
        protected XmlResourceParser getDefaultResource() {
            // There is no default resource; only the global custom settings are read. Without the
            // setting, mStkEnabled stays true.
            return null;
        }

        @Override
        protected XmlResourceParser getCustomSettingsResource() {
            return getXmlResource(R.xml.custom_settings_global);
        }

        @Override
        protected boolean supportsGroup(String group) {
            return true;
        }

        @Override
        protected boolean supportsGooglePlayContainer(String identifier) {
            return true;
        }

        @Override
        protected boolean handleSetting(String name, String value) {
            if ("stk-usim-name-display-enabled".equals(name)) {
                // parseBoolean yields false for anything except "true" in any letter case,
                // including null.
                mStkEnabled = Boolean.parseBoolean(value);
                return true;
            }
            // Returning false leaves the setting unhandled by this class.
            return false;
        }

        @Override
        public int getCustomizationIdentifier() {
            return 0;
        }

        @Override
        public void clearData() {
            // Nothing to clear
        }

        @Override
        public void storeData() {
            // Nothing to store
        }
    }

    /**
     * The customizable set up menu titles.
     */
    final ApplicationPreferenceManager mPrefManager;

    final PackageHandler mPackageHandler;

    private final Context mContext;

    /**
     * Starts at 1 and is replaced by the reflected phone count when that lookup succeeds. Titles
     * are kept for two slots regardless of this value.
     */
    public int mPhoneCount;

    /**
     * Creates a new {@link StkManager}.
     *
     * @param context The current context.
     * @param packageHandler The home application's package handler
     * @param telephonyManager The phone's telephony manager
     */
    public StkManager(Context context, PackageHandler packageHandler,
            TelephonyManager telephonyManager) {
        mPackageHandler = packageHandler;
        mContext = context;
        mPrefManager = new ApplicationPreferenceManager(context);
        mPhoneCount = 1;

        // With a null manager, or if the method cannot be found or invoked, the count stays at
        // one.
        if (telephonyManager != null) {
            // Look up the phone count through reflection
            try {
                Method m = TelephonyManager.class.getMethod("getPhoneCount");
                mPhoneCount = (Integer) m.invoke(telephonyManager);
            } catch (NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException e) {
                // Keep the default of one phone
            }
        }
    }

    /**
     * The possible states of a {@link StkManager}.
     */
    private interface State {

        /**
         * Used when the {@link StkManager} object has not been initialized.
         */
        int UNINITIALIZED = 1;

        /**
         * Used when the {@link StkManager} object has been initialized.
         */
        int INITIALIZED = 2;
    }

    /**
     * Used for synchronizing changes to the state of this object.
     */
    private final Object mStateLock = new Object();
    private int mState = State.UNINITIALIZED;
    /**
     * Volatile so that callers on other threads see the value set by loadPreferences.
     */
    private volatile boolean mStkEnabled = true;

    /**
     * Gets if this {@link StkManager} has been initialized or not.
     *
     * @return {@code true} if this {@link StkManager} has been initialized, {@code false} otherwise.
     */
    private boolean isInitialized() {
        synchronized (mStateLock) {
            return mState == State.INITIALIZED;
        }
    }

    /**
     * Get the set up menu's title
     *
     * @param index the slot index to query
     * @return The set up menu's title string. Null if specified slot index is invalid or
     * if there is no available title defined for that slot
     */
    public String getSetUpMenuTitle(int index) {

        // Loads lazily on first use. It can run on the calling thread, so it may read
        // customization and preferences there.
        loadPreferences();
        if (!mStkEnabled) {
            return null;
        }

        synchronized (mPrefManager) {
            // Only indices 0 and 1 are valid, the same bound the receiver uses when storing
            // titles.
            if (index >= 0 && index < 2) {
                return mPrefManager.mSetUpMenuTitles[index];
            }
            return null;
        }
    }

    /**
     * Loads preferences of the StkManager and initializes it.
     */
    /* package */ void loadPreferences() {
        // The check and the final state change take the lock separately. Concurrent first calls
        // may each run the load; both read the same stored values.
        if (!isInitialized()) {
            // Apply the customization
            StkCustomization customization = new StkCustomization(mContext);
            customization.applyCustomization();

            // Set before the state becomes INITIALIZED, so an initialized manager always has the
            // customized flag.
            mStkEnabled = customization.mStkEnabled;

            synchronized (mPrefManager) {
                SharedPreferences sharedPreferences = mPrefManager.mContext
                        .getSharedPreferences("home_application_preferences",
                                Context.MODE_PRIVATE);
                // Absent keys read as null, which getSetUpMenuTitle returns as "no title".
                for (int i = 0; i < 2; i++) {
                    mPrefManager.mSetUpMenuTitles[i] = sharedPreferences.getString(
                            "stk_preference_set_up_menu_title" + i, null);
                }
            }

            synchronized (mStateLock) {
                // Set only after the titles are loaded, so a load that does not complete is
                // attempted again on the next call.
                mState = State.INITIALIZED;
            }
        }
    }
}
