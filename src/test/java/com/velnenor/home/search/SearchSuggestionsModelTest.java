/*
 * Checks that the model of recently launched apps keeps them most recent first and drops the
 * oldest once it holds its maximum. It also checks that the model stores the list, so a fresh
 * model loads the same order. The test installs one extra app and starts home so the app tray
 * holds more apps than the model's limit, then launches each app in turn. Afterwards it clears the
 * application's cached model and loads a new one. Loading passes through the storage thread and
 * the main looper, so the helper pumps both until the model reports itself loaded.
 */
package com.velnenor.home.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.DeviceApps;
import com.velnenor.home.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The recently launched apps that the empty search page suggests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchSuggestionsModelTest {

    @Test
    public void mostRecentFirstKeptToTheLimitAndAfterARestart() {
        DeviceApps.install("com.example.cards", "com.example.cards.Main", "Cards",
                Process.myUserHandle());
        HomeStart.startHome();
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        SearchSuggestionsModel model = loadedModel(application);
        List<Item> apps = new ArrayList<>(application.mAppTrayModel.getItems());
        int max = model.getMaxNumberOfItems();
        // The drop checked below only happens when there are more apps than the limit, so the test
        // first requires that.
        assertTrue(apps.size() > max);

        // Every app is launched in turn, then the first one again.
        for (Item app : apps) {
            model.notifyAppLaunched(app);
        }
        // Launching the first app again moves it to the front, which leaves the second app as the
        // least recently launched.
        model.notifyAppLaunched(apps.get(0));

        // Expected top three: the relaunched first app, then the last two apps of the loop in
        // reverse launch order.
        List<String> expected = Arrays.asList(name(apps.get(0)), name(apps.get(apps.size() - 1)),
                name(apps.get(apps.size() - 2)));
        assertEquals(expected, names(model.getAvailableItems(3)));
        // The least recently launched app was dropped to stay within the limit.
        List<String> kept = names(model.getAvailableItems(apps.size()));
        assertEquals(max, kept.size());
        // The second app is the one missing, because the relaunch made it the oldest entry.
        assertTrue(!kept.contains(name(apps.get(1))));

        // After a restart the model loads the same order from storage.
        assertTrue(StorageManager.waitForStorage());
        // With the cached field cleared, getSearchSuggestionsModel builds a new model that has to
        // read the order from storage.
        ReflectionHelpers.setField(application, "mSearchSuggestionsModel", null);
        SearchSuggestionsModel reloaded = loadedModel(application);
        assertEquals(kept, names(reloaded.getAvailableItems(apps.size())));
    }

    private static SearchSuggestionsModel loadedModel(HomeApplication application) {
        SearchSuggestionsModel model = HomeApplication.getSearchSuggestionsModel(application);
        // Up to 100 rounds of letting storage finish and advancing the main looper by 50 ms, so a
        // load that never completes fails the assertion below instead of hanging.
        for (int i = 0; i < 100 && !model.isLoaded(); i++) {
            StorageManager.waitForStorage();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(model.isLoaded());
        return model;
    }

    private static String name(Item item) {
        return item.getPackageName();
    }

    private static List<String> names(List<Item> items) {
        List<String> names = new ArrayList<>();
        for (Item item : items) {
            names.add(name(item));
        }
        return names;
    }
}
