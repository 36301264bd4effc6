package com.velnenor.home.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.globalsearch.GlobalSearchModule;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.search.SearchModuleManager;
import com.velnenor.home.search.suggest.PrivacyConsentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * This fragment's purpose is to provide a list of modules that the user has the ability to disable.
 *
 * @see PersonalizeSearchActivity
 * @see GlobalSearchPermissionManager
 */
public class PersonalizeSearchFragment extends Fragment {

    /** List of modules to display a preference for. */
    final ArrayList<PersonalizeSearchModule> mModules = new ArrayList<>();

    /**
     * Built in initializeList over mModules. It is notified once the background load has filled
     * that list.
     */
    PersonalizeSearchModuleAdapter mPersonalizeSearchModuleAdapter;

    /** Context taken from the inflater in onCreateView. */
    Context mContext;

    /**
     * Set in onDestroy. The background load checks it before touching any field or the adapter.
     */
    boolean mIsDestroyed = false;

    /**
     * Null until the background load finishes. mModules is filled only after this is set, so the
     * per-module loop in showWelcomeScreenOrExit never sees it null.
     */
    SearchModuleManager mSearchModuleManager;

    /**
     * Set by PersonalizeSearchActivity before the fragment is added. When it is null, Continue
     * skips the permission request.
     */
    GlobalSearchPermissionManager mGlobalSearchPermissionManager;

    /** @return a fragment instance. */
    public static PersonalizeSearchFragment newInstance() {
        return new PersonalizeSearchFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Kept for the PrivacyPreferenceManager lookups made later in click handlers and the
        // background load.
        mContext = inflater.getContext();

        View rootView =
                inflater.inflate(R.layout.search_personalize_screen, container, false);
        initializeList(rootView, inflater);
        initializeContinue(rootView);

        return rootView;
    }

    private void initializeList(View rootView, LayoutInflater inflater) {
        // Initialize the list that is populated by the personalize search modules.
        ListView personalizeSearchList = rootView.findViewById(R.id.search_personalize_items);

        // Add header to list and disable selection to avoid background being selected.
        personalizeSearchList.addHeaderView(
                inflater.inflate(R.layout.search_personalize_screen_header, null),
                null,
                false
        );

        // Initialize the adapter.
        mPersonalizeSearchModuleAdapter =
                new PersonalizeSearchModuleAdapter(inflater.getContext(), mModules);

        // Set the adapter to the listview.
        personalizeSearchList.setAdapter(mPersonalizeSearchModuleAdapter);

        // Fill the modules async since a SearchModuleManager instance is needed to get this data.
        new AsyncTask() {

            // Runs on the application's single-thread executor, off the main thread.
            @Override
            protected final Object doInBackground(Object[] params) {
                return new SearchModuleManager(mContext);
            }

            @Override
            protected final void onPostExecute(Object result) {
                // Don't continue if we're no longer in scope.
                if (mIsDestroyed) {
                    return;
                }
                SearchModuleManager searchModuleManager = (SearchModuleManager)result;
                mSearchModuleManager = searchModuleManager;

                // Add all new modules.
                List<GlobalSearchModule> globalSearchModules =
                        searchModuleManager.getNewModules();
                // getFromId returns the shared enum constant, so earlier values are overwritten.
                // An unknown module id throws IllegalArgumentException on the main thread. A
                // module listed in two groups is added twice, and both rows show the state set by
                // the last group.
                for (GlobalSearchModule globalSearchModule : globalSearchModules) {
                    PersonalizeSearchModule personalizeSearchModule =
                            PersonalizeSearchModule.getFromId(globalSearchModule.getModuleId());
                    personalizeSearchModule.mEnabled = true;
                    String[] permissions = globalSearchModule.getAllPermissions();
                    // Cleared first because the enum constant keeps the permissions from any
                    // earlier load.
                    personalizeSearchModule.mPermissions.clear();
                    personalizeSearchModule.mPermissions.addAll(Arrays.asList(permissions));
                    String[] requiredPermissions = globalSearchModule.getRequiredPermissions();
                    personalizeSearchModule.mRequiredPermissions =
                            Arrays.copyOf(requiredPermissions, requiredPermissions.length);
                    mModules.add(personalizeSearchModule);
                }

                // Add all modules with missing permission.
                List<GlobalSearchModule> missingPermissionModules =
                        searchModuleManager.getMissingPermissionModules();
                // Modules missing permissions start enabled, so Continue asks for their
                // permissions again.
                for (GlobalSearchModule globalSearchModule : missingPermissionModules) {
                    PersonalizeSearchModule personalizeSearchModule =
                            PersonalizeSearchModule.getFromId(globalSearchModule.getModuleId());
                    personalizeSearchModule.mEnabled = true;
                    String[] permissions = globalSearchModule.getAllPermissions();
                    personalizeSearchModule.mPermissions.clear();
                    personalizeSearchModule.mPermissions.addAll(Arrays.asList(permissions));
                    String[] requiredPermissions = globalSearchModule.getRequiredPermissions();
                    personalizeSearchModule.mRequiredPermissions =
                            Arrays.copyOf(requiredPermissions, requiredPermissions.length);
                    mModules.add(personalizeSearchModule);
                }

                // Add all disabled modules.
                List<GlobalSearchModule> disabledModules =
                        searchModuleManager.getDisabledModules();
                for (GlobalSearchModule globalSearchModule : disabledModules) {
                    PersonalizeSearchModule personalizeSearchModule =
                            PersonalizeSearchModule.getFromId(globalSearchModule.getModuleId());
                    // Only disabled modules start with the switch off. List order is new, missing
                    // permission, disabled, then active.
                    personalizeSearchModule.mEnabled = false;
                    String[] permissions = globalSearchModule.getAllPermissions();
                    personalizeSearchModule.mPermissions.clear();
                    personalizeSearchModule.mPermissions.addAll(Arrays.asList(permissions));
                    String[] requiredPermissions = globalSearchModule.getRequiredPermissions();
                    personalizeSearchModule.mRequiredPermissions =
                            Arrays.copyOf(requiredPermissions, requiredPermissions.length);
                    mModules.add(personalizeSearchModule);
                }

                // Add all active modules.
                List<GlobalSearchModule> activeModules = searchModuleManager.getActiveModules();
                for (GlobalSearchModule globalSearchModule : activeModules) {
                    PersonalizeSearchModule personalizeSearchModule =
                            PersonalizeSearchModule.getFromId(globalSearchModule.getModuleId());
                    personalizeSearchModule.mEnabled = true;
                    String[] permissions = globalSearchModule.getAllPermissions();
                    personalizeSearchModule.mPermissions.clear();
                    personalizeSearchModule.mPermissions.addAll(Arrays.asList(permissions));
                    String[] requiredPermissions = globalSearchModule.getRequiredPermissions();
                    personalizeSearchModule.mRequiredPermissions =
                            Arrays.copyOf(requiredPermissions, requiredPermissions.length);
                    mModules.add(personalizeSearchModule);
                }

                // Notify the adapter that data has changed.
                mPersonalizeSearchModuleAdapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(HomeApplication.getSingleThreadExecutor());
    }

    private void initializeContinue(View rootView) {
        // Set up a button for continuing. This should start the flow for the permission screen.
        TextView continueTextView = rootView.findViewById(R.id.search_personalize_card_continue);

        // The text view container should be a button that the user can click on.
        continueTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // A set, so a permission shared by several enabled modules is requested once.
                HashSet<String> permissionSet = new HashSet<>();
                // Store the state of all modules, and populate the permission set.
                PrivacyPreferenceManager privacyPreferenceManager =
                        PrivacyPreferenceManager.getInstance(mContext);
                // Every module's state is stored, disabled ones included, before any permission
                // request is made.
                for (PersonalizeSearchModule module : mModules) {
                    if (module.mEnabled) {
                        permissionSet.addAll(module.mPermissions.isEmpty()
                                ? Collections.<String>emptyList()
                                : new ArrayList<>(module.mPermissions));
                        privacyPreferenceManager.setSearchModuleState(module.mId, "enabled");
                    } else {
                        privacyPreferenceManager.setSearchModuleState(module.mId, "disabled");
                    }
                }
                String[] permissions = permissionSet.toArray(new String[permissionSet.size()]);
                // Runtime permission requests exist only from Android M. A missing manager or an
                // empty permission set continues directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && mGlobalSearchPermissionManager != null
                        && permissions.length > 0) {
                    GlobalSearchPermissionManager globalSearchPermissionManager =
                            mGlobalSearchPermissionManager;
                    Activity activity = getActivity();
                    // Set before the request so PersonalizeSearchActivity can call it from
                    // onRequestPermissionsResult. Request code 225883 must match the code that
                    // activity checks.
                    globalSearchPermissionManager.mPermissionsRequestListener =
                            new GlobalSearchPermissionManager.PermissionsRequestListener() {

                        @Override
                        public final void
                                onRequestCompleted() {
                            // The permission request is done, continue the flow.
                            showWelcomeScreenOrExit();
                        }

                        @Override
                        public final void onPermanentlyDeniedPermissionsDialogClosed() {
                            // The permanently denied dialog was closed, continue the flow.
                            showWelcomeScreenOrExit();
                        }
                    };
                    // Request the permissions of the enabled modules; the result is handled
                    // by PersonalizeSearchActivity.
                    ActivityCompat.requestPermissions(activity, permissions, 225883);
                } else {
                    // Nothing to request, continue directly.
                    showWelcomeScreenOrExit();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending module load from filling the list after the fragment is gone.
        mIsDestroyed = true;
    }

    /**
     * Displays the welcome screen if the recommendations card should be shown, otherwise
     * this will exit the PersonalizeSearchActivity.
     */
    final void showWelcomeScreenOrExit() {
        // Stays true below Android M, where no required permissions are checked.
        boolean isReadyToExit = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PrivacyPreferenceManager privacyPreferenceManager =
                    PrivacyPreferenceManager.getInstance(mContext);
            for (PersonalizeSearchModule module : mModules) {
                // An enabled module that lacks its required permissions is disabled.
                if (module.mEnabled && !mSearchModuleManager.hasRequiredPermissions(
                        Arrays.copyOf(
                                module.mRequiredPermissions,
                                module.mRequiredPermissions.length
                        ))) {
                    // Only the stored state is changed; mEnabled stays true for this session.
                    privacyPreferenceManager.setSearchModuleState(
                            module.mId,
                            "disabled"
                    );
                    // Don't mark the screen as seen yet.
                    isReadyToExit = false;
                }
            }
        }

        // If any enabled module was disabled for lacking required permissions, the seen flag is
        // not written, so the screen still counts as unseen.
        if (isReadyToExit) {
            // Persist that the user has seen the personalize search screen.
            PrivacyPreferenceManager.getInstance(mContext)
                    .getPreferences()
                    .edit()
                    .putBoolean("has_seen_personalization_screen", true)
                    .apply();
        }

        // A manager that has not finished loading counts as no recommendations, so the activity is
        // left.
        if (mSearchModuleManager != null && mSearchModuleManager.mShowRecommendationsCard.get()) {
            // Show the privacy consent screen when recommendations should be offered.
            PrivacyConsentActivity.showPrivacyConsentActivity(getActivity());
        } else {
            // Otherwise leave the activity.
            getActivity().onBackPressed();
        }
    }
}
