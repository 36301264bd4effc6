/*
 * Drives PersonalizeSearchActivity under Robolectric. openScreen builds the activity, waits for
 * the fragment's module list to fill and lays out the ListView rows so they can be clicked. The
 * tests check what the continue button writes to the privacy preferences and which permissions it
 * requests with code 225883. They also check how granted and denied results, and the denial
 * dialog, end the activity. A fresh SearchModuleManager then sorts modules into active, disabled
 * and missing-permission lists from the stored states and current grants; the asserts pair module
 * id 0 with contacts and 1 with SMS.
 */
package com.velnenor.home.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.velnenor.globalsearch.GlobalSearchModule;
import com.velnenor.home.HomeStart;
import com.velnenor.home.R;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.search.SearchModuleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The personalize search screen: the user picks the search modules, the screen asks for their
 * permissions, and the search uses the modules that got them.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalizeSearchActivityTest {

    /**
     * The set expected in the request when only the contacts module stays on.
     */
    private static final String[] CONTACTS_PERMISSIONS = {Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS};

    private Context mContext;
    private ActivityController<PersonalizeSearchActivity> mController;
    private PersonalizeSearchFragment mFragment;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // A process singleton: each test starts with one made for its own application.
        ReflectionHelpers.setStaticField(PrivacyPreferenceManager.class, "sSharedInstance", null);
    }

    @Test
    public void continueStoresTheChoiceAndUsesTheGrantedModules() {
        openScreen();
        ListView list = mController.get().findViewById(R.id.search_personalize_items);
        // Both modules are new and start switched on; the user switches messages off.
        assertEquals(Arrays.asList("CONTACTS true", "SMS true"), modules());
        // Child 2 is the SMS row here, as the next assert confirms; any change to the rows above
        // it shifts this index.
        list.getChildAt(2).performClick();
        assertEquals(Arrays.asList("CONTACTS true", "SMS false"), modules());

        mController.get().findViewById(R.id.search_personalize_card_continue).performClick();

        // States are stored as strings under module_state_ plus the lower-case module name.
        assertEquals("enabled", preferences().getString("module_state_contacts", null));
        assertEquals("disabled", preferences().getString("module_state_sms", null));
        ShadowActivity.PermissionsRequest request =
                shadowOf(mController.get()).getLastRequestedPermission();
        assertEquals(225883, request.requestCode);
        // Both sides are sorted, so the order in which permissions were requested does not matter.
        assertEquals(new ArrayList<>(Arrays.asList(CONTACTS_PERMISSIONS)).stream().sorted()
                .toList(), Arrays.stream(request.requestedPermissions).sorted().toList());

        // Granting in the shadow as well keeps later permission checks in line with the result
        // array.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONTACTS_PERMISSIONS);
        mController.get().onRequestPermissionsResult(225883, CONTACTS_PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED});
        // Lets the work posted after the result run before the activity state is checked.
        idle();

        assertTrue(mController.get().isFinishing());
        assertTrue(preferences().getBoolean("has_seen_personalization_screen", false));
        SearchModuleManager manager = new SearchModuleManager(mContext);
        // A new manager reads the stored states, so contacts (0) is active and the switched-off
        // SMS (1) is disabled.
        assertEquals(Arrays.asList(0), ids(manager.getActiveModules()));
        assertEquals(Arrays.asList(1), ids(manager.getDisabledModules()));
        assertFalse(manager.shouldShowPersonalizeCard());
    }

    @Test
    public void permanentlyDeniedPermissionExplainedAndItsModuleDisabled() {
        openScreen();
        mController.get().findViewById(R.id.search_personalize_card_continue).performClick();
        String[] requested = shadowOf(mController.get()).getLastRequestedPermission()
                .requestedPermissions;

        // Messages are allowed, contacts are denied for good.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_SMS);
        // The results follow the order of the requested array, granting READ_SMS only and denying
        // every other entry.
        int[] results = new int[requested.length];
        for (int i = 0; i < requested.length; i++) {
            results[i] = Manifest.permission.READ_SMS.equals(requested[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        mController.get().onRequestPermissionsResult(225883, requested, results);
        idle();
        DialogFragment dialog = (DialogFragment) mController.get().getFragmentManager()
                .findFragmentByTag("SingleInstanceDialog");
        assertNotNull(dialog);
        // The activity stays open while the dialog is showing.
        assertFalse(mController.get().isFinishing());

        dialog.getDialog().cancel();
        idle();

        assertTrue(mController.get().isFinishing());
        // Cancelling the dialog disables the denied module and finishes the activity. The seen
        // flag stays false, so the personalize card is offered again.
        assertEquals("disabled", preferences().getString("module_state_contacts", null));
        assertFalse(preferences().getBoolean("has_seen_personalization_screen", false));
        SearchModuleManager manager = new SearchModuleManager(mContext);
        assertEquals(Arrays.asList(1), ids(manager.getActiveModules()));
        assertEquals(Arrays.asList(0), ids(manager.getDisabledModules()));
        assertTrue(manager.shouldShowPersonalizeCard());
    }

    /**
     * No screen here: both states are set to enabled directly, and only READ_SMS is granted.
     */
    @Test
    public void moduleFollowsItsPermissionWhenRevokedOrGranted() {
        PrivacyPreferenceManager.getInstance(mContext).setSearchModuleState(0, "enabled");
        PrivacyPreferenceManager.getInstance(mContext).setSearchModuleState(1, "enabled");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_SMS);

        SearchModuleManager manager = new SearchModuleManager(mContext);
        assertEquals(Arrays.asList(1), ids(manager.getActiveModules()));
        // Building the manager moves contacts to the missing-permission list and rewrites its
        // stored state to enabled_no_permission.
        assertEquals(Arrays.asList(0), ids(manager.getMissingPermissionModules()));
        assertEquals("enabled_no_permission",
                preferences().getString("module_state_contacts", null));
        // false: nothing changed since the manager was built.
        assertFalse(manager.update());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_SMS);
        // true once the grants flip, with contacts granted and SMS denied.
        assertTrue(manager.update());

        assertEquals(Arrays.asList(0), ids(manager.getActiveModules()));
        assertEquals(Arrays.asList(1), ids(manager.getMissingPermissionModules()));
        assertEquals("enabled", preferences().getString("module_state_contacts", null));
        assertEquals("enabled_no_permission", preferences().getString("module_state_sms", null));
        // The next start places them the same way.
        assertEquals(Arrays.asList(0), ids(new SearchModuleManager(mContext).getActiveModules()));
    }

    private void openScreen() {
        // setup() takes the activity through create, start and resume.
        mController = Robolectric.buildActivity(PersonalizeSearchActivity.class).setup();
        mFragment = (PersonalizeSearchFragment) mController.get().getFragmentManager()
                .findFragmentByTag(PersonalizeSearchFragment.class.getName());
        // Waits until the fragment's module list is non-empty.
        HomeStart.waitFor(() -> !mFragment.mModules.isEmpty());
        ListView list = mController.get().findViewById(R.id.search_personalize_items);
        // Lays out the rows so getChildAt and performClick reach them.
        shadowOf(list).populateItems();
    }

    /**
     * Builds one "NAME enabled" string per module, for a compact comparison.
     */
    private List<String> modules() {
        List<String> modules = new ArrayList<>();
        for (PersonalizeSearchModule module : mFragment.mModules) {
            modules.add(module.name() + " " + module.mEnabled);
        }
        return modules;
    }

    private SharedPreferences preferences() {
        return PrivacyPreferenceManager.getInstance(mContext).getPreferences();
    }

    /**
     * Reduces modules to their ids, keeping list order.
     */
    private static List<Integer> ids(List<GlobalSearchModule> modules) {
        List<Integer> ids = new ArrayList<>();
        for (GlobalSearchModule module : modules) {
            ids.add(module.getModuleId());
        }
        return ids;
    }

    /**
     * Runs tasks due within the next 100 ms, then any tasks that became due while they ran.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
