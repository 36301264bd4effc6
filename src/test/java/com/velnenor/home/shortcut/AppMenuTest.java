/*
 * Drives a started home screen under Robolectric and checks the menu that a long press opens on
 * desktop items. Each test starts a HomeScreen and seeds state: shortcuts go through
 * ShadowShortcutHost, notifications through a NotificationListener service. It then long-presses
 * with a drag that starts and ends on one point, and reaches the menu's manager and view through
 * reflection to read and click their child views. ShadowShortcutHost keeps static lists of the
 * shortcuts it holds, the ones it started and the app info screens it opened. tearDown clears
 * those lists and ends the HomeScreen process, so one test cannot see another's state.
 */
package com.velnenor.home.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.RectF;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.home.R;
import com.velnenor.home.ShadowPerspectiveCamera;
import com.velnenor.home.badge.NotificationListener;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.transfer.HomeScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A long press on an app opens its menu with the app's shortcuts, the ones it declares before the
 * ones it made, each kind in rank order, and its newest notification while it has any. An entry
 * starts its shortcut; a shortcut pinned from the menu goes on the desktop. The actions above
 * them fit the item: app info and uninstall for an app, rename for a folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPerspectiveCamera.class, ShadowShortcutHost.class})
public class AppMenuTest {

    // Runs after every test, pass or fail; without the reset, the static lists in
    // ShadowShortcutHost would carry this test's shortcuts and starts into the next one.
    @After
    public void tearDown() {
        HomeScreen.endProcess();
        ShadowShortcutHost.reset();
    }

    // Builds a shortcut owned by appContext's package, with an ACTION_VIEW intent for that
    // package, sets its rank and registers it with ShadowShortcutHost under the given kind flag,
    // so the host's getShortcuts can return it when the menu queries that package.
    private static ShortcutInfo shortcut(Context appContext, String id, String label, int rank,
            int kind) {
        ShortcutInfo shortcut = new ShortcutInfo.Builder(appContext, id)
                .setShortLabel(label)
                .setIntent(new Intent(Intent.ACTION_VIEW).setPackage(appContext.getPackageName()))
                .build();
        shortcut.setRank(rank);
        ShadowShortcutHost.addShortcut(shortcut, kind);
        return shortcut;
    }

    // The shortcuts are added out of order: a dynamic one first, then manifest ones with ranks 1,
    // 0 and 2. The expected labels are New tab (manifest 0), Incognito tab (manifest 1), Bookmarks
    // (manifest 2) and Recent tab (dynamic 0), which is manifest before dynamic and rank order
    // within each kind, whatever the insertion order.
    @Test
    public void longPressShowsTheAppsShortcutsAndPinsOne() throws Exception {
        HomeScreen home = HomeScreen.start();
        // Makes LauncherApps report that the home screen has the shortcut host permission before
        // the menu is opened.
        shadowOf(home.application.getSystemService(LauncherApps.class))
                .setHasShortcutHostPermission(true);
        // A context for the package whose desktop icon is pressed below, so the built shortcuts
        // and their intents belong to that app.
        Context chrome = home.application.createPackageContext("com.android.chrome", 0);
        shortcut(chrome, "recent", "Recent tab", 0, ShortcutInfo.FLAG_DYNAMIC);
        shortcut(chrome, "incognito", "Incognito tab", 1, ShortcutInfo.FLAG_MANIFEST);
        ShortcutInfo newTab = shortcut(chrome, "new_tab", "New tab", 0,
                ShortcutInfo.FLAG_MANIFEST);
        shortcut(chrome, "bookmarks", "Bookmarks", 2, ShortcutInfo.FLAG_MANIFEST);

        // Finds the rendered component of that app's desktop icon by the item's unique id; its
        // screen bounds are used for the press and for the placement checks.
        Component chromeView = home.desktop.mDesktopView.getPageItem(
                home.desktopApp("com.android.chrome").mUniqueId);
        float[] chromeCentre = HomeScreen.centreOf(chromeView);
        // A drag that starts and ends on the same point acts as the long press that opens the
        // menu.
        home.drag(chromeCentre, chromeCentre);
        // The manager and its views sit in private fields and are read by reflection, so renaming
        // those fields breaks this test.
        AppContextMenuManager manager =
                ReflectionHelpers.getField(home.mainView, "mAppContextMenuManager");
        assertTrue(manager.isMenuOpen());
        AppContextMenuView menu = ReflectionHelpers.getField(manager, "mMenuView");
        // Taller than the room above the icon, the menu still lies wholly on the screen.
        RectF menuRect = ComponentTransform.calculateComponentBoundingRectOnScreen(
                ReflectionHelpers.getField(manager, "mMenuViewWrapper"));
        // The menu is taller than the icon's top edge, which is the room above the icon, so it
        // cannot fit wholly above it; the next assertion checks that it still lies between 0 and
        // the main view's height.
        assertTrue(menuRect.toString(), menuRect.height() > ComponentTransform
                .calculateComponentBoundingRectOnScreen(chromeView).top);
        assertTrue(menuRect.toString(), menuRect.top >= 0
                && menuRect.bottom <= home.mainView.getHeight());
        // Collects each entry row's label in display order, so the comparison below checks order
        // as well as content.
        ViewGroup entries = (ViewGroup) menu.findViewById(R.id.app_shortcut_container);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < entries.getChildCount(); i++) {
            labels.add(((TextView) entries.getChildAt(i).findViewById(R.id.app_shortcut_label))
                    .getText().toString());
        }
        assertEquals(List.of("New tab", "Incognito tab", "Bookmarks", "Recent tab"), labels);
        // The app stays where it was.
        assertNotNull(home.desktopApp("com.android.chrome"));

        // An entry starts its shortcut.
        entries.getChildAt(3).findViewById(R.id.app_shortcut_icon_and_label).performClick();
        // Lets the work posted by the click run before the recorded starts are read.
        home.idle(200);
        // Row 3 is Recent tab, the dynamic shortcut, so exactly one start with its id is expected.
        assertEquals(1, ShadowShortcutHost.sStarted.size());
        assertEquals("recent", ShadowShortcutHost.sStarted.get(0).getId());

        // Pinning the first one puts it on the desktop and closes the menu.
        View pin = entries.getChildAt(0).findViewById(R.id.app_shortcut_pin_container);
        // Row 0 is New tab, the shortcut the pin should add.
        assertEquals(View.VISIBLE, pin.getVisibility());
        pin.performClick();
        home.idle(1000);
        assertFalse(manager.isMenuOpen());
        // New tab was registered with only the manifest flag, so this holds once the pin reaches
        // the launcher apps service, which here is ShadowShortcutHost.pinShortcuts setting
        // FLAG_PINNED.
        assertTrue(newTab.isPinned());
        // Keeps the last ShortcutItem in the desktop model; null means the pin added none.
        ShortcutItem pinned = null;
        for (Item item : home.desktopModel().getItems()) {
            if (item instanceof ShortcutItem) {
                pinned = (ShortcutItem) item;
            }
        }
        assertNotNull(pinned);
        // Equal keys built from the ShortcutInfo and from the desktop item tie the new item back
        // to New tab.
        assertEquals(new ShortcutKey(newTab), new ShortcutKey(pinned));
    }

    // Two notifications for the pressed app, posted at 1000 and 2000, and one for another package
    // at 3000. The menu must show the newer of its own app's two, Tab shared, with a count of 2,
    // and leave out the other package's notification even though that one is newest.
    @Test
    public void menuShowsTheAppsNewestNotificationUntilItIsGone() {
        HomeScreen home = HomeScreen.start();
        // setupService creates the listener service, so its shadow can hold the active
        // notifications added next.
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        StatusBarNotification older = notification("com.android.chrome", 1, "Download done",
                1000L);
        StatusBarNotification newer = notification("com.android.chrome", 2, "Tab shared",
                2000L);
        shadowOf(listener).addActiveNotification(older);
        shadowOf(listener).addActiveNotification(newer);
        shadowOf(listener).addActiveNotification(notification("com.android.settings", 3,
                "Update", 3000L));
        // The notifications are added before the listener is told it is connected, so they are
        // already active at that point.
        listener.onListenerConnected();
        // The finally block makes the disconnect run even when an assertion fails.
        try {
            float[] chromeCentre = home.centreOfItem(home.desktopApp("com.android.chrome"));
            home.drag(chromeCentre, chromeCentre);
            AppContextMenuManager manager =
                    ReflectionHelpers.getField(home.mainView, "mAppContextMenuManager");
            assertTrue(manager.isMenuOpen());
            AppContextMenuView menu = ReflectionHelpers.getField(manager, "mMenuView");
            View notifications = menu.findViewById(R.id.app_notification_menu);
            assertEquals(View.VISIBLE, notifications.getVisibility());
            assertEquals("Tab shared", ((TextView) menu.findViewById(R.id.app_notification_title))
                    .getText().toString());
            assertEquals("2", ((TextView) menu.findViewById(R.id.app_notification_header_count))
                    .getText().toString());

            // Both gone, the menu lets its notification part go.
            listener.onNotificationRemoved(newer);
            listener.onNotificationRemoved(older);
            home.idle(1000);
            assertTrue(manager.isMenuOpen());
            assertEquals(View.GONE, notifications.getVisibility());
        } finally {
            listener.onListenerDisconnected();
        }
    }

    // Builds a notification for the current user with the title in its extras, and uses postTime
    // both as the notification's when and as the post time, so the ordering checked above follows
    // these times.
    private static StatusBarNotification notification(String packageName, int id, String title,
            long postTime) {
        Notification notification = new Notification();
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notification.when = postTime;
        return new StatusBarNotification(packageName, packageName, id, null, 10001, 0,
                notification, Process.myUserHandle(), null, postTime);
    }

    /** The texts of the actions in the open menu's action bar. */
    private static List<String> actions(AppContextMenuView menu) {
        // Each action bar child is read as a TextView; a child of any other type would throw
        // ClassCastException here.
        ViewGroup bar = (ViewGroup) menu.findViewById(R.id.app_shortcut_action_bar);
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            actions.add(((TextView) bar.getChildAt(i)).getText().toString());
        }
        return actions;
    }

    // Clicks the first action bar child whose text equals action. If none matches, it fails with
    // the list of actions present, so a menu built for the wrong item shows in the message.
    private static void clickAction(AppContextMenuView menu, String action) {
        ViewGroup bar = (ViewGroup) menu.findViewById(R.id.app_shortcut_action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (action.equals(((TextView) bar.getChildAt(i)).getText().toString())) {
                bar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(action + " not in " + actions(menu));
    }

    // Opens the menu first on an app and then on a folder through the same manager, and checks
    // that the actions change with the item.
    @Test
    public void menuActionsFitTheItem() {
        HomeScreen home = HomeScreen.start();
        AppContextMenuManager manager =
                ReflectionHelpers.getField(home.mainView, "mAppContextMenuManager");

        // An app the user installed: it can be uninstalled, and its app info opened.
        float[] chromeCentre = home.centreOfItem(home.desktopApp("com.android.chrome"));
        home.drag(chromeCentre, chromeCentre);
        AppContextMenuView menu = ReflectionHelpers.getField(manager, "mMenuView");
        // The order, Uninstall then App info, is checked as well as the set.
        assertEquals(List.of("Uninstall", "App info"), actions(menu));
        clickAction(menu, "App info");
        home.idle(200);
        // The shadow records the component passed to startAppDetailsActivity; its class name is
        // empty, so only the package identifies the app.
        assertEquals(List.of(new ComponentName("com.android.chrome", "")),
                ShadowShortcutHost.sAppDetails);
        // Closes the app's menu before the folder is pressed.
        manager.closeMenuIfNeeded(false);

        // A folder: it can be renamed.
        FolderItem folder = home.desktopFolder();
        float[] folderCentre = home.centreOfItem(folder);
        home.drag(folderCentre, folderCentre);
        // The menu view is read again, not reused from the first press.
        menu = ReflectionHelpers.getField(manager, "mMenuView");
        assertEquals(List.of("Rename"), actions(menu));
        clickAction(menu, "Rename");
        home.idle(200);
        // Choosing Rename closes the menu and leaves a dialog showing.
        assertFalse(manager.isMenuOpen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's edit field is found by walking its decor view; it must start with the
        // folder's current name, Tools.
        EditText name = (EditText) findView(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("Tools", name.getText().toString());
        name.setText("Work");
        // The positive button applies the typed name to the FolderItem itself, which is why
        // folder.mName is checked after idling.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        home.idle(500);
        assertEquals("Work", folder.mName);
    }

    // Depth-first, pre-order search: returns view itself when it matches, otherwise the first
    // match among its children in index order, or null when the tree holds none.
    private static View findView(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
