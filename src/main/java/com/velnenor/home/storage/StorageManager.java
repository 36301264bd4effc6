/*
 * Holds process-wide singletons for the item storage and the managers built on it, each created on
 * first request and reused afterwards. getStorage registers a serializer for each item type and
 * wraps a HomeSQLiteOpenHelper in one HomeDatabaseWrapper, which every storage-backed manager
 * shares. Storage work goes to one single-thread executor that runs tasks in submission order, and
 * waitForStorage depends on that order. Only the context and PackageHandler of the first call to
 * each getter are used; later arguments are ignored.
 */
package com.velnenor.home.storage;

import android.annotation.SuppressLint;
import android.content.Context;

import com.velnenor.home.R;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.search.suggest.DismissedAppManager;
import com.velnenor.home.search.suggest.PopularGenreManager;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.util.NamingThreadFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Provides the item storage, the storage executor and the managers that are built on top of
 * the storage.
 */
@SuppressLint("StaticFieldLeak")
public final class StorageManager {
    /**
     * Created once by getStorage and shared by every manager below that takes storage.
     */
    private static HomeDatabaseWrapper sWrapper;

    /* Managers */
    private static BadgeManager sBadgeManager;
    private static DismissedAppManager sDismissedAppManager;
    /**
     * Created once by getShortcutManager and then returned to every caller.
     */
    private static volatile ShortcutManager sShortcutManager;
    private static PopularGenreManager sGenreManager;
    private static StatisticsManager sStatisticsManager;
    private static FolderManager sFolderManager;

    /**
     * A single thread runs tasks one at a time in the order they were queued, which lets
     * waitForStorage use one marker task to wait for all earlier work.
     */
    private static final ExecutorService sStorageExecutor =
            Executors.newSingleThreadExecutor(new NamingThreadFactory("Storage"));

    /**
     * Returns the badge manager
     */
    public static synchronized BadgeManager getBadgeManager(Context context) {
        if (sBadgeManager == null) {
            // The application context is stored so the static field does not keep the caller's
            // context alive. Calling getStorage inside this synchronized method is allowed because
            // the class lock is reentrant.
            sBadgeManager = new BadgeManager(context.getApplicationContext(), getStorage(context));
        }
        return sBadgeManager;
    }

    /**
     * Returns the dismissed app manager
     */
    public static synchronized DismissedAppManager getDismissedAppManager(Context context) {
        if (sDismissedAppManager == null) {
            sDismissedAppManager = new DismissedAppManager(getStorage(context));
        }
        return sDismissedAppManager;
    }

    /**
     * Returns the folder manager
     */
    public static synchronized FolderManager getFolderManager(Context context, PackageHandler packageHandler) {
        if (sFolderManager == null) {
            // The folder miniature limit is read from resources only when the manager is first
            // created. The badge manager passed in is the same shared instance that
            // getBadgeManager returns.
            final int maxItemsOnFolder = context.getResources().getInteger(R.integer.max_folder_miniatures);
            sFolderManager = new FolderManager(context, getStorage(context), packageHandler, getBadgeManager(context),
                    maxItemsOnFolder);
        }
        return sFolderManager;
    }

    /**
     * @return the genre manager
     */
    public static synchronized PopularGenreManager getGenreManager(Context context) {
        if (sGenreManager == null) {
            sGenreManager = new PopularGenreManager(getStorage(context));
        }
        return sGenreManager;
    }

    /**
     * Returns the shortcut manager
     */
    public static synchronized ShortcutManager getShortcutManager(Context context, PackageHandler packageHandler) {
        if (sShortcutManager == null) {
            // This manager is not given the shared storage; it receives only the application
            // context and the package handler.
            sShortcutManager = new ShortcutManager(context.getApplicationContext(), packageHandler);
        }
        return sShortcutManager;
    }

    /**
     * Returns the statistics manager
     */
    public static synchronized StatisticsManager getStatistics(Context context, PackageHandler packageHandler) {
        if (sStatisticsManager == null) {
            sStatisticsManager = new StatisticsManager(getStorage(context), packageHandler);
        }
        return sStatisticsManager;
    }

    /**
     * Every serializer is registered before the wrapper is created, so the wrapper never sees a
     * partly filled factory.
     */
    public static synchronized Storage getStorage(Context context) {
        if (sWrapper == null) {
            Context appContext = context.getApplicationContext();
            ItemSerializerFactory itemSerializerFactory = new ItemSerializerFactory();
            // Keys are simple class names, which matches the lookup in
            // ItemSerializerFactory.createContentValueFromItem.
            itemSerializerFactory.registerSerializer(ActivityItem.class.getSimpleName(), new ActivitySerializer(appContext));
            itemSerializerFactory.registerSerializer(AdvWidgetItem.class.getSimpleName(), new AdvWidgetSerializer());
            itemSerializerFactory.registerSerializer(WidgetItem.class.getSimpleName(), new WidgetSerializer(appContext));
            itemSerializerFactory.registerSerializer(FolderItem.class.getSimpleName(), new FolderSerializer());
            itemSerializerFactory.registerSerializer(ShortcutItem.class.getSimpleName(), new ShortcutSerializer(appContext));
            itemSerializerFactory.registerSerializer(InternalFunctionItem.class.getSimpleName(), new InternalFunctionSerializer(appContext));
            itemSerializerFactory.registerSerializer(TipItem.class.getSimpleName(), new TipSerializer());
            // One PromiseSerializer instance handles both PromiseItem and PromiseWidgetItem.
            PromiseSerializer promiseSerializer = new PromiseSerializer();
            itemSerializerFactory.registerSerializer(PromiseItem.class.getSimpleName(), promiseSerializer);
            itemSerializerFactory.registerSerializer(PromiseWidgetItem.class.getSimpleName(), promiseSerializer);
            sWrapper = new HomeDatabaseWrapper(appContext, new HomeSQLiteOpenHelper(appContext), itemSerializerFactory);
        }
        return sWrapper;
    }

    /**
     * Returns an Executor that should be used for all heavy storage operations.
     */
    public static ExecutorService getStorageExecutor() {
        return sStorageExecutor;
    }

    /**
     * Waits until all tasks queued on the storage executor before this call have been run.
     *
     * @return true if the wait did not time out and false otherwise.
     */
    public static boolean waitForStorage() {
        // The countdown task is queued behind all earlier work, so the latch opens only after
        // those tasks have run. When called from a task on the storage thread, the countdown
        // cannot start until that task ends, so the wait runs the full 20 seconds and returns
        // false.
        final CountDownLatch latch = new CountDownLatch(1);
        sStorageExecutor.execute(latch::countDown);
        boolean completed = false;
        try {
            // Returns false on timeout or interruption; the queued tasks keep running either way.
            completed = latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }
        return completed;
    }
}
