/*
 * Runs the home activity under Robolectric and checks the app tray's search page by reading its
 * adapter entries as strings. openSearch starts the home screen, taps the stage's internal
 * function items to open the app tray, and fetches its search view through reflection. type sets
 * the query and waits for the results to settle; rows turns each entry into its type plus label,
 * and click, assertRows, localRows and onlineRows build on it. idle advances the main looper so
 * that posted and delayed work runs. setUp resets process-wide singletons so that each test's
 * objects bind to that test's application.
 */
package com.velnenor.home.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LauncherApps;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.inputmethod.EditorInfo;

import com.velnenor.globalsearch.PhoneData;
import com.velnenor.globalsearch.contacts.TopContactsManager;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.HomeStart;
import com.velnenor.home.MainView;
import com.velnenor.home.R;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.Desktop;
import com.velnenor.home.model.DeviceApps;
import com.velnenor.home.permissions.PersonalizeSearchActivity;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.search.suggest.ItemSwipeHandler;
import com.velnenor.home.search.suggest.PrivacyConsentActivity;
import com.velnenor.home.search.suggest.SuggestionCache;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.stage.Stage;
import com.velnenor.home.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search page of the app tray, as the running home screen shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTraySearchTest {

    private Context mContext;
    /**
     * Set by openSearch; tests use it to drive the activity lifecycle and, through mActivity, to
     * read the activities started from it.
     */
    private ActivityController<HomeActivity> mController;
    private HomeActivity mActivity;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Process singletons: each test starts with ones made for its own application.
        ReflectionHelpers.setStaticField(PrivacyPreferenceManager.class, "sSharedInstance", null);
        ReflectionHelpers.setStaticField(LauncherAppsCompat.class, "sInstance", null);
        // TopContactsManager is not just cleared but given a new instance, built by reflection
        // with this test's context.
        ReflectionHelpers.setField(TopContactsManager.Companion, "instance",
                ReflectionHelpers.callConstructor(TopContactsManager.class,
                        ClassParameter.from(Context.class, mContext)));
    }

    @Test
    public void findsAppsByNameAndEnterLaunchesTheFirst() {
        AppTraySearchView search = openSearch();

        type(search, "ca");

        // Three apps match "ca" and are listed before the two buttons that close the list.
        assertEquals(Arrays.asList("LOCAL_APP_SEARCH_RESULT Calculator",
                "LOCAL_APP_SEARCH_RESULT Calendar", "LOCAL_APP_SEARCH_RESULT Camera",
                "SEARCH_ON_GOOGLE_PLAY_BUTTON", "SEARCH_ON_WEB_BUTTON"), rows(search));

        // The keyboard search action launches the first app row, Calculator, whose package the
        // started intent names.
        search.getMSearchEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.android.calculator2", started.getComponent().getPackageName());

        // Back on the home screen, the launched app is suggested on the empty search page.
        mController.pause().stop().restart().start().resume();
        HomeStart.waitFor(() -> rows(search).contains("LOCAL_HEADING Suggested apps"));
        idle();
        List<String> suggestions = rows(search);
        assertEquals(suggestions.toString(), "LOCAL_APP_SEARCH_RESULT Calculator",
                suggestions.get(suggestions.indexOf("LOCAL_HEADING Suggested apps") + 1));
        // The card above them opens the personalize search screen (blurred or plain).
        click(search, "PERSONALIZE_CARD_SMALL");
        String screen = shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName();
        // startsWith accepts any activity class whose name begins with PersonalizeSearchActivity's
        // name.
        assertTrue(screen, screen.startsWith(PersonalizeSearchActivity.class.getName()));
    }

    @Test
    public void buttonsSearchTheStoreAndTheWebForTheQuery() {
        AppTraySearchView search = openSearch();
        type(search, "Ca");

        click(search, "SEARCH_ON_GOOGLE_PLAY_BUTTON");
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        // "Ca" was typed but the store query carries "ca", so the query reaches the store intent
        // in lower case.
        assertEquals("market://search?q=ca&c=apps", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        click(search, "SEARCH_ON_WEB_BUTTON");
        // The web search intent is looked up on the application's shadow, not the activity's.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("ca", web.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void appsOrderedByHowTheirNameMatches() {
        UserHandle user = Process.myUserHandle();
        // The names cover each rank: two start with "Café", one starts with "Cafe" without the
        // accent, and one has "café" inside a word.
        DeviceApps.install("com.example.cafezone", "com.example.cafezone.Main", "Café Zone", user);
        DeviceApps.install("com.example.cafebar", "com.example.cafebar.Main", "Café Bar", user);
        DeviceApps.install("com.example.cafeart", "com.example.cafeart.Main", "Cafe Art", user);
        DeviceApps.install("com.example.bestcafe", "com.example.bestcafe.Main", "Bestcafé", user);
        AppTraySearchView search = openSearch();

        // The start of the name, then the same without accents, then any place in the name.
        type(search, "café");
        // Café Bar and Café Zone match at the start, Cafe Art matches only without accents, and
        // Bestcafé matches in the middle of the name, so that is the order.
        assertEquals(Arrays.asList("LOCAL_APP_SEARCH_RESULT Café Bar",
                "LOCAL_APP_SEARCH_RESULT Café Zone", "LOCAL_APP_SEARCH_RESULT Cafe Art",
                "LOCAL_APP_SEARCH_RESULT Bestcafé"), localRows(search));
        // The start of a later word comes before any place in the name.
        type(search, "sto");
        // "sto" begins the second word of Play Store and matches no other app name.
        assertEquals(Arrays.asList("LOCAL_APP_SEARCH_RESULT Play Store"), localRows(search));
        // One row of apps at most.
        type(search, "c");
        // A single letter matches many apps, yet the app rows number exactly the adapter's column
        // count, which is one row.
        assertEquals(search.getCurrentSearchAdapter().getNumberOfColumns(),
                localRows(search).size());
    }

    @Test
    public void contactsAndMessagesFollowTheApps() {
        PhoneData phone = new PhoneData();
        // Only Anna Berg has a number and a message thread; "Bo Anders" does not contain "ann", so
        // it gives no row.
        long anna = phone.addContact("Anna Berg", false, "+4670111");
        phone.addContact("Bo Anders", false);
        long thread = phone.addThread("+4670111");
        phone.addSms(thread, "+4670111", Telephony.Sms.MESSAGE_TYPE_INBOX,
                System.currentTimeMillis(), "Annual meeting");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        // Both module states and both permissions are set before the search page opens, so it
        // starts with them in place.
        PrivacyPreferenceManager.getInstance(mContext).setSearchModuleState(0, "enabled");
        PrivacyPreferenceManager.getInstance(mContext).setSearchModuleState(1, "enabled");
        AppTraySearchView search = openSearch();

        type(search, "ann");

        // No app matches "ann", so no app rows appear: the buttons frame the contact and message
        // sections, each under its heading, and the message row carries the sender's name.
        assertEquals(Arrays.asList("SEARCH_ON_GOOGLE_PLAY_BUTTON", "CONTACTS_HEADING Contacts",
                "CONTACTS Anna Berg", "SMS_HEADING Messages", "SMS Anna Berg",
                "SEARCH_ON_WEB_BUTTON"), rows(search));

        // A tap opens the conversation, or the contact with the app that shows contacts.
        click(search, "SMS Anna Berg");
        Intent conversation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, conversation.getAction());
        assertEquals(ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, thread),
                conversation.getData());
        // Registers an activity that takes ACTION_VIEW on content URIs, the kind of app the
        // contact tap opens with.
        IntentFilter viewContacts = new IntentFilter(Intent.ACTION_VIEW);
        viewContacts.addCategory(Intent.CATEGORY_DEFAULT);
        viewContacts.addDataScheme("content");
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(new ComponentName(
                "com.android.contacts", "com.android.contacts.activities.PeopleActivity"),
                viewContacts);
        click(search, "CONTACTS Anna Berg");
        Intent contact = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, anna),
                contact.getData());
    }

    @Test
    public void installedAndRemovedAppsJoinAndLeaveTheShownResults() {
        AppTraySearchView search = openSearch();
        type(search, "ca");

        DeviceApps.install("com.example.cards", "com.example.cards.Main", "Cards",
                Process.myUserHandle());
        shadowOf(mContext.getSystemService(LauncherApps.class))
                .notifyPackageAdded("com.example.cards");
        assertRows(search, Arrays.asList("LOCAL_APP_SEARCH_RESULT Calculator",
                "LOCAL_APP_SEARCH_RESULT Calendar", "LOCAL_APP_SEARCH_RESULT Camera",
                "LOCAL_APP_SEARCH_RESULT Cards", "SEARCH_ON_GOOGLE_PLAY_BUTTON",
                "SEARCH_ON_WEB_BUTTON"));

        // Camera is taken out of the package manager and its removal is announced, after which its
        // row must leave the results.
        shadowOf(mContext.getPackageManager()).removePackage("com.android.camera2");
        shadowOf(mContext.getSystemService(LauncherApps.class))
                .notifyPackageRemoved("com.android.camera2");
        assertRows(search, Arrays.asList("LOCAL_APP_SEARCH_RESULT Calculator",
                "LOCAL_APP_SEARCH_RESULT Calendar", "LOCAL_APP_SEARCH_RESULT Cards",
                "SEARCH_ON_GOOGLE_PLAY_BUTTON", "SEARCH_ON_WEB_BUTTON"));
    }

    @Test
    public void cachedRecommendationsShownOfflineAndDismissedOrInstalledOnesLeave() {
        // The cache singleton is cleared so that getInstance builds one for this test's context
        // before the three suggestions are stored.
        ReflectionHelpers.setStaticField(SuggestionCache.class, "sInstance", null);
        SuggestionCache cache = SuggestionCache.getInstance(mContext);
        cache.store(Arrays.asList(new SuggestionEntry("com.example.chess", "Chess", "Games", 4f,
                        null), new SuggestionEntry("com.example.maps", "Maps", "Travel", 4f, null),
                new SuggestionEntry("com.example.cards", "Cards", "Games", 3f, null)));
        assertTrue(StorageManager.waitForStorage());
        UserSettings.writeValue(mContext, UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                UserSettings.Source.WELCOME_SCREEN, true);
        // No server can be reached.
        shadowOf(mContext.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        AppTraySearchView search = openSearch();
        // With no network, the three rows shown are the cached ones, in stored order, under the
        // recommended-apps heading.
        HomeStart.waitFor(() -> rows(search).contains("ONLINE_SEARCH_RESULT Cards"));
        assertEquals(Arrays.asList("ONLINE_HEADING Recommended apps", "ONLINE_SEARCH_RESULT Chess",
                "ONLINE_SEARCH_RESULT Maps", "ONLINE_SEARCH_RESULT Cards"),
                onlineRows(search));

        // The user swipes Maps away and lets the snack bar go.
        int position = rows(search).indexOf("ONLINE_SEARCH_RESULT Maps");
        // onSwiped is called directly with the Maps row's view holder and RIGHT, as a completed
        // drag would; both the handler and the snack bar are private fields reached by reflection.
        ItemSwipeHandler swipeHandler = ReflectionHelpers.getField(search, "mTouchHelperCallback");
        swipeHandler.onSwiped(search.mSearchGridView.findViewHolderForAdapterPosition(position),
                ItemTouchHelper.RIGHT);
        Snackbar snackbar = ReflectionHelpers.getField(search, "mDismissSnackBar");
        snackbar.dismiss();
        idle();
        // The storage is waited on twice after the dismissal; the later checks read what was
        // written then.
        assertTrue(StorageManager.waitForStorage());
        assertTrue(StorageManager.waitForStorage());
        // Cards gets installed.
        DeviceApps.install("com.example.cards", "com.example.cards.Main", "Cards",
                Process.myUserHandle());
        shadowOf(mContext.getSystemService(LauncherApps.class))
                .notifyPackageAdded("com.example.cards");
        HomeStart.waitFor(() -> !rows(search).contains("ONLINE_SEARCH_RESULT Cards"));

        // Maps was swiped away and Cards got installed, so only Chess remains of the three, and
        // Maps is kept in the dismissed list.
        assertEquals(Arrays.asList("ONLINE_HEADING Recommended apps",
                "ONLINE_SEARCH_RESULT Chess"), onlineRows(search));
        assertTrue(StorageManager.getDismissedAppManager(mContext).mStorage
                .getDismissedRecommendations().contains("com.example.maps"));
        List<String> cached = new ArrayList<>();
        // load answers through a callback; the storage wait and idle let it deliver before cached
        // is compared, showing Maps and Cards are gone from the stored cache too.
        cache.load(mContext, suggestions -> {
            for (SuggestionEntry entry : suggestions) {
                cached.add(entry.mPackageName);
            }
        });
        StorageManager.waitForStorage();
        idle();
        assertEquals(Arrays.asList("com.example.chess"), cached);
    }

    @Test
    public void acceptedConsentTurnsRecommendationsOn() {
        shadowOf(mContext.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        AppTraySearchView search = openSearch();
        assertFalse(UserSettings.isOnlineSuggestionsEnabled());

        // The consent screen is built from the intent the home activity started, and its result is
        // handed back with receiveResult, because Robolectric does not deliver results between
        // activities itself.
        PrivacyConsentActivity.showPrivacyConsentActivity(mActivity);
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        PrivacyConsentActivity consent =
                Robolectric.buildActivity(PrivacyConsentActivity.class, started).setup().get();
        consent.findViewById(R.id.i_agree_button).performClick();
        assertTrue(consent.isFinishing());
        shadowOf(mActivity).receiveResult(started, shadowOf(consent).getResultCode(), null);
        idle();
        HomeStart.waitFor(() -> !onlineRows(search).isEmpty());

        assertTrue(UserSettings.isOnlineSuggestionsEnabled());
        SharedPreferences preferences = PrivacyPreferenceManager.getInstance(mContext)
                .getPreferences();
        // Accepting also marks the welcome screen as seen and stores the accept version the test
        // expects.
        assertTrue(preferences.getBoolean("has_seen_welcome_screen", false));
        assertEquals(20, preferences.getInt("home_privacy_accept_version", 0));
        // The setting is now on but offline, so only the heading appears, with no recommendation
        // rows under it.
        assertEquals(Arrays.asList("ONLINE_HEADING Recommended apps"), onlineRows(search));
    }

    /** Starts the home screen, opens the app tray from the stage and returns its search page. */
    private AppTraySearchView openSearch() {
        mController = HomeStart.startHome();
        mActivity = mController.get();
        HomeFragment fragment = ReflectionHelpers.getField(mActivity, "mHomeFragment");
        MainView mainView = fragment.mMainView;
        Desktop desktop = ReflectionHelpers.getField(mainView, "mDesktop");
        Stage stage = desktop.mStage;
        // Every InternalFunctionItem on the stage is tapped through the presenter, as a real tap
        // would be; this is what opens the app tray.
        for (Item item : stage.mStageModel.getItems()) {
            if (item instanceof InternalFunctionItem) {
                stage.mStagePresenter.onClicked(stage.mStageView.getPageItem(item.mUniqueId));
            }
        }
        idle();
        // The search view is reached through two private fields: mAppTray on the main view, then
        // mAppTraySearchView on the tray.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(mainView, "mAppTray"),
                "mAppTraySearchView");
    }

    /** Types the text into the search field and waits until every search module is done. */
    private static void type(AppTraySearchView search, String text) {
        search.getMSearchEditText().setText(text);
        // An empty query ends the wait at once; any other waits until the entries hold
        // SEARCH_ON_WEB_BUTTON, which the result lists in these tests end with.
        HomeStart.waitFor(() -> text.isEmpty() || search.getCurrentSearchAdapter().mSearchEntries
                .contains(SearchEntry.Type.SEARCH_ON_WEB_BUTTON));
        idle();
    }

    private static void idle() {
        // Five steps of 100 ms advance the main looper by 500 ms in all, so posts delayed up to
        // that long run as well as those due now.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits for the search page to show the rows, as the models settle. */
    private static void assertRows(AppTraySearchView search, List<String> expected) {
        // Polls until the rows match and then asserts, so if the wait times out the failure still
        // shows both lists.
        HomeStart.waitFor(() -> expected.equals(rows(search)));
        assertEquals(expected, rows(search));
    }

    private static void click(AppTraySearchView search, String row) {
        // The row must be in the list and bound to a view: indexOf gives -1 for a missing row, and
        // an unbound position has no view holder.
        search.mSearchGridView.findViewHolderForAdapterPosition(rows(search).indexOf(row))
                .itemView.performClick();
        idle();
    }

    private static List<String> rows(AppTraySearchView search) {
        List<String> rows = new ArrayList<>();
        for (SearchEntry entry : search.getCurrentSearchAdapter().mSearchEntries.mEntries) {
            String label = entry.getLabel();
            // An entry whose label is null or empty becomes just its type, such as
            // SEARCH_ON_WEB_BUTTON; other entries become the type, a space and the label.
            rows.add(entry.mType + (label == null || label.isEmpty() ? "" : " " + label));
        }
        return rows;
    }

    private static List<String> localRows(AppTraySearchView search) {
        List<String> rows = new ArrayList<>();
        // Keeps only app rows, so the assertions ignore buttons, headings, contacts and messages.
        for (String row : rows(search)) {
            if (row.startsWith("LOCAL_APP_SEARCH_RESULT")) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<String> onlineRows(AppTraySearchView search) {
        List<String> rows = new ArrayList<>();
        // The ONLINE_ prefix keeps both the recommended-apps heading and the recommendation rows.
        for (String row : rows(search)) {
            if (row.startsWith("ONLINE_")) {
                rows.add(row);
            }
        }
        return rows;
    }
}
