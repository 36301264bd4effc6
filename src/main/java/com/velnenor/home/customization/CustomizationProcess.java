/*
 * Finds out which customizations still need to run, runs them once the package handler reports
 * that packages are loaded, and records each finished one as a bit in the "cust_completed"
 * preference. CheckCustomizationDone builds the pending list in the shared mCustomizations field,
 * announces the start and registers a CustomizationRunner. The runner then applies the pending
 * customizations and ends by notifying listeners through notifyListenersComplete. The completed
 * mask is cached in mCustomizationCompleted, and getCustomizationsCompleted and
 * setCustomizationComplete keep the cache and the preference in step.
 */
package com.velnenor.home.customization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.home.R;
import com.velnenor.home.desktop.ManualDesktopCustomization;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.stage.StageFixedCustomization;
import com.velnenor.home.util.ObserverList;
import com.velnenor.home.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public final class CustomizationProcess {

    /**
     * Listeners get onCustomizationStarted only when there is work to run; completion is reported
     * in every case, including when nothing was pending.
     */
    public interface CustomizeListener {
        void onCustomizationStarted();

        void onCustomizationCompleted(boolean success, boolean customizationPerformed);
    }

    public final ObserverList<CustomizeListener> mCustomizationListeners =
            new ObserverList<>();

    public Handler mBackgroundHandler;

    public HandlerThread mBackgroundThread;

    // -1 means the completed mask has not been read from the preferences yet
    private int mCustomizationCompleted = -1;

    /**
     * Filled by CheckCustomizationDone and handed by reference to CustomizationRunner, so
     * finalizeCustomization walks the same list that was run.
     */
    public final ArrayList<Customization> mCustomizations = new ArrayList<Customization>();

    /**
     * Attempt customization now if customization is not already done.
     */
    public final class CheckCustomizationDone implements Runnable {

        private final Context mContext;

        private final PackageHandler mPackageHandler;

        private final ArrayList<Customization> mCheckCustomizations;

        /**
         * Attempt customization now if customization is not already done.
         *
         * @param context The application context.
         * @param packageHandler The package handler.
         * @param customizations The list of customizations to be completed.
         */
        public CheckCustomizationDone(Context context, PackageHandler packageHandler,
                List<Customization> customizations) {
            mContext = context;
            mPackageHandler = packageHandler;
            // The caller's list is copied, so changes the caller makes after construction do not
            // affect this check.
            mCheckCustomizations = new ArrayList<Customization>(customizations.size());
            mCheckCustomizations.addAll(customizations);
        }

        @Override
        public void run() {
            // A value of 0 means no customization bit has ever been recorded.
            int customizationsCompleted = getCustomizationsCompleted(mContext);

            // All three must hold: the resource flag is set, the system property is non-empty, and
            // the dynamic run has not been recorded yet. The runner sets "cust_dynamic_triggered"
            // afterwards, so this forced full run happens only once.
            boolean dynamicCustomizationApplied = (mContext.getResources().getBoolean(
                    R.bool.support_dynamic_customization)
                    && !TextUtils.isEmpty(
                            SystemUtils.getSystemProperty("ro.semc.version.cust.active", ""))
                    && !mContext.getSharedPreferences("cust_shared_prefs", Context.MODE_PRIVATE)
                            .getBoolean("cust_dynamic_triggered", false));
            if (dynamicCustomizationApplied) {
                // In a dynamic run every customization is run again, whatever its completed bit
                // says.
                mCustomizations.addAll(mCheckCustomizations);
            } else {
                if (customizationsCompleted == 0) {
                    // Customization never done before
                    mCustomizations.addAll(mCheckCustomizations);
                } else {
                    Customization stageFixedCustomization = null;
                    boolean wasManualDesktopCustomizationDone = false;
                    boolean wasStageFixedCustomizationDone = false;

                    // A customization counts as done when its identifier bit is set in the mask;
                    // with mask 0b101, identifier 0b100 gives 4 (done) and 0b010 gives 0
                    // (pending).
                    for (Customization customization : mCheckCustomizations) {
                        // First check which customizations was done before
                        boolean customizationWasCompleted =
                                (getCustomizationsCompleted(mContext) &
                                customization.getCustomizationIdentifier()) > 0;
                        if (customization instanceof ManualDesktopCustomization) {
                            wasManualDesktopCustomizationDone = customizationWasCompleted;
                        } else if (customization instanceof StageFixedCustomization) {
                            wasStageFixedCustomizationDone = customizationWasCompleted;
                            stageFixedCustomization = customization;
                        }
                        if (!customizationWasCompleted) {
                            // Add it if it has not been done
                            mCustomizations.add(customization);
                        }
                    }

                    // When the manual desktop customization already ran, the stage customization
                    // was not run, and the resource flag is set, the stage one is marked complete
                    // without ever being run.
                    if (wasManualDesktopCustomizationDone && !wasStageFixedCustomizationDone
                            && mContext.getResources().getBoolean(
                                    R.bool.move_items_from_desktop_to_stage)) {
                        // The ManualDesktopCustomization was done before but the
                        // StageFixedCustomization was not. The stage customization is then
                        // skipped and marked as completed.
                        if (stageFixedCustomization != null) {
                            mCustomizations.remove(stageFixedCustomization);
                            setCustomizationComplete(mContext, stageFixedCustomization);
                        }
                    }
                }
            }

            // Nothing pending: completion is reported as successful but not performed, and no
            // start event is sent.
            if (mCustomizations.isEmpty()) {
                notifyListenersComplete(true, false);
                return;
            }

            PackageHandler.OnPackagesLoadedListener onPackagesLoadedListener =
                    new CustomizationRunner(mContext, mCustomizations, dynamicCustomizationApplied);

            // Start is announced before the runner is registered, so listeners hear of the start
            // before any completion.
            mCustomizationListeners.notifyObservers(
                    new ObserverList.DispatchRunnable<CustomizeListener>() {
                        @Override
                        public void run(CustomizeListener observer) {
                            observer.onCustomizationStarted();
                        }
                    });

            // The runner does no work until the package handler calls onPackagesLoaded;
            // mBackgroundHandler is passed along with the listener.
            mPackageHandler.addOnPackagesLoadedListener(onPackagesLoadedListener,
                    mBackgroundHandler);
        }
    }

    /**
     * A customization process runner. Customizations are run in a background handler thread.
     */
    public final class CustomizationRunner implements PackageHandler.OnPackagesLoadedListener {

        private final Context mContext;

        private final ArrayList<Customization> mCustomizations;

        /**
         * Captured when the runner is built, before this run sets any bits, so preCustomization
         * sees the state from earlier runs.
         */
        private final int mCustomizationsCompletedMask;

        private final boolean mDynamicCustomizationApplied;

        public CustomizationRunner(Context context, ArrayList<Customization> customizations, boolean dynamicCusApplied) {
            mContext = context;
            mCustomizations = customizations;
            mCustomizationsCompletedMask = getCustomizationsCompleted(mContext);
            mDynamicCustomizationApplied = dynamicCusApplied;
        }

        @Override
        public void onPackagesLoaded() {
            // customizationPerformed stays true unless an exception escapes; success becomes true
            // only when every step is reached.
            boolean customizationPerformed = true;
            boolean success = false;
            try {
                // Run pre-customization operations before any data is cleared.
                for (Customization customization : mCustomizations) {
                    // Every pre step runs before the first clearData, so no customization sees
                    // data already cleared by another.
                    customization.preCustomization(mCustomizationsCompletedMask);
                }

                // Commit customizations.
                for (Customization customization : mCustomizations) {
                    customization.clearData();
                    // A failed apply is only logged: its data is still stored and its bit is still
                    // set, so it is not retried on a later check.
                    if (!customization.applyCustomization()) {
                        Log.e("CustomizationProcess", "Couldn't customize " + customization.getName());
                    }

                    customization.storeData();
                    // Each bit is committed right after its customization, so if a later
                    // customization throws, the earlier ones stay recorded as done.
                    setCustomizationComplete(mContext, customization);
                }

                // Run post-customization operations
                for (Customization customization : mCustomizations) {
                    customization.postCustomization();
                }

                // The dynamic flag is written only after all customizations and post steps have
                // finished without throwing.
                if (mDynamicCustomizationApplied) {
                    SharedPreferences prefs = mContext.getSharedPreferences("cust_shared_prefs",
                            Context.MODE_PRIVATE);
                    if (!prefs.edit().putBoolean("cust_dynamic_triggered", true).commit()) {
                        Log.e("CustomizationProcess", "setDynamicCustomizationTriggered: Couldn't write preferences");
                    }
                }

                success = true;
            } catch (Throwable t) {
                // Any throwable counts as not performed, so listeners can tell a crash apart from
                // a finished run.
                customizationPerformed = false;
                Log.e("CustomizationProcess", "Couldn't execute customization", t);
            } finally {
                // Listeners are always notified, whether the run succeeded or threw.
                notifyListenersComplete(success, customizationPerformed);
            }
        }
    }

    public final void finalizeCustomization() {
        for (Customization customization : mCustomizations) {
            customization.finalizeCustomization();
        }
    }

    /**
     * -1 marks the cache as unread; the preference is read once, with 0 as the default, and later
     * calls return the cached mask.
     */
    final int getCustomizationsCompleted(Context context) {
        if (mCustomizationCompleted == -1) {
            mCustomizationCompleted = context.getSharedPreferences(
                    "cust_shared_prefs", Context.MODE_PRIVATE)
                            .getInt("cust_completed", 0);
        }
        return mCustomizationCompleted;
    }

    final void notifyListenersComplete(final boolean success, final boolean customizationPerformed) {
        ObserverList.DispatchRunnable<CustomizeListener> dispatchRunnable =
            new ObserverList.DispatchRunnable<CustomizeListener>() {
                @Override
                public void run(CustomizeListener listener) {
                    listener.onCustomizationCompleted(success, customizationPerformed);
                }
            };
        mCustomizationListeners.notifyObservers(dispatchRunnable);
    }

    final void setCustomizationComplete(Context context, Customization customization) {
        int identifier = customization.getCustomizationIdentifier();
        SharedPreferences prefs = context.getSharedPreferences(
                "cust_shared_prefs", Context.MODE_PRIVATE);
        // The cache is loaded first, so OR-ing in the new bit keeps the bits already stored.
        if (mCustomizationCompleted == -1) {
            mCustomizationCompleted = prefs.getInt(
                    "cust_completed", 0);
        }
        // With stored mask 0b001 and identifier 0b100 the committed value is 0b101.
        mCustomizationCompleted |= identifier;
        if (!prefs.edit().putInt("cust_completed", mCustomizationCompleted).commit()){
            Log.e("CustomizationProcess", "Couldn't write preferences");
        }
    }

}
