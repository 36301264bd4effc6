package com.velnenor.home.replacements;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velnenor.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.util.NamingThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for managing replacement of {@link Item}s.
 * <p/>
 * Implementing classes provide the logic to find and handle replacing items, based on data provided
 * from a {@link ReplacementsXmlParser}.
 */
public abstract class ReplacementManager {

    protected final Context mContext;

    protected final PackageHandler mPackageHandler;

    final ReplacementsXmlParser mParser;

    final Object mLock = new Object();

    final Handler mMainHandler;

    /**
     * Created lazily on the first asynchronous search. Being single-threaded, queued searches run
     * one after another in submission order.
     */
    public ExecutorService mThreadExecutor;

    public interface ReplacementListener {
        void onReplacingItemsSearchComplete(List<Item> replacingItems);
    }

    public ReplacementManager(Context ctx, PackageHandler ph, ReplacementsXmlParser parser) {
        mMainHandler = new Handler(Looper.getMainLooper());
        mContext = ctx;
        mPackageHandler = ph;
        mParser = parser;
    }

    /**
     * Checks if the specified {@link Item} can be replaced.
     *
     * @param item The Item to check if it can be replaced
     * @return true if it can be replaced, otherwise false
     */
    public abstract boolean isItemReplaceable(Item item);

    /**
     * Unregisters deleted items from validation.
     *
     * @param installedItems A list of deleted items
     */
    public abstract void unregisterItems(List<Item> installedItems);

    /**
     * Validates the provided replacing items.
     *
     * @param items the replacing items to validate
     * @return a list of valid replacing items
     */
    protected abstract List<Item> validateItems(List<Item> items);

    /**
     * Finds replacing items for the provided components.
     *
     * @param components components to find replacements for
     * @param listener   the listener to notify after the finding is complete
     * @param async      true if searching should be done in background, false otherwise
     */
    public final void findReplacingItems(List<Item> components,
            ReplacementListener listener, boolean async) {
        // With no components the listener is notified at once on the calling thread, even when
        // async is true.
        if (!components.isEmpty()) {
            List<Item> suppItems = new ArrayList<>();
            for (Item comp : components) {
                // Only items accepted by the subclass are handed to the parser; if none qualify,
                // parsing still runs with an empty list and finds nothing.
                if (isItemReplaceable(comp)) {
                    suppItems.add(comp);
                }
            }

            if (async) {
                if (mThreadExecutor == null) {
                    mThreadExecutor =
                            Executors.newSingleThreadExecutor(
                                    new NamingThreadFactory("ReplacementManager"));
                }
                mThreadExecutor.execute(
                        new ReplacementTask(suppItems, listener));
            } else {
                // In the synchronous path, parsing, validation and the listener call all run on
                // the calling thread.
                listener.onReplacingItemsSearchComplete(
                        validateItems(getReplacementItems(suppItems,
                                R.xml.default_replacements)));
            }
        } else {
            listener.onReplacingItemsSearchComplete(Collections.<Item>emptyList());
        }
    }

    final List<Item> getReplacementItems(List<Item> oldItems, int resId) {
        // Find replacements:
        List<Item> replacements = null;
        Map<Item, Item> exchange = null;
        try {
            // Asynchronous tasks and synchronous callers can parse at the same time, so parser use
            // is serialized on this lock.
            synchronized (mLock) {
                exchange = mParser.parseReplacementsFromXML(oldItems, resId);
            }
        } catch (XmlPullParserException ex) {
            // A parse failure is only logged; the method then returns an empty list instead of
            // propagating the error.
            Log.e("ReplacementManager", "Failed to parse replacement XML file ", ex);
        }
        if (exchange != null && !exchange.isEmpty()) {
            List<Item> foundReplacements = new ArrayList<>();
            Set<Item> keys = exchange.keySet();
            // A chain can hop at most once per key, so a cycle such as A->B, B->A ends after
            // keys.size() tries instead of looping forever.
            int maxChecks = keys.size();
            for (Item key : keys) {
                // Go through exchange map for old and new components
                Item oldItem = key;
                // The location is copied once from the starting key, and every hop reuses it. With
                // A->B and B->C, if B is not installed, C is tried with A's location.
                ItemLocation newLoc = ItemLocation.copy(oldItem.mLocation);

                // prevent infinite loop
                for (int tries = 0; oldItem != null && tries < maxChecks; tries++) {
                    // Try to find new component in map:
                    Item newItem = getNewItemFromReplacementMap(exchange, oldItem, newLoc);
                    if (newItem != null) {
                        foundReplacements.add(newItem);
                        oldItem = null;
                    } else {
                        // Could not find new item in map, see if the new item
                        // is also an old item by looking for it in the exchange
                        // list of 'old' items.
                        Item newOldComp = exchange.get(oldItem);
                        String newPackageName = newOldComp != null ? newOldComp.getPackageName() : null;
                        String newClassName = getClassNameFromItem(newOldComp);
                        oldItem = findItem(newPackageName, newClassName, keys);
                    }
                }
            }
            // The found items are wrapped in a synchronized list because the result is validated
            // on the main thread after being built on the worker thread.
            replacements = Collections.synchronizedList(foundReplacements);
        } else {
            replacements = Collections.emptyList();
        }
        return replacements;
    }

    /**
     * Try to get new item from specified defining item.
     *
     * @param replacementItems replacing items map, with old-to-new item mapping.
     * @param oldItem the item to find replacement for.
     * @param location the designated location for the new item.
     * @return new item with valid package and specified location.
     */
    protected abstract Item getNewItemFromReplacementMap(Map<Item, Item> replacementItems,
            Item oldItem, ItemLocation location);

    /**
     * Tries to find an item in a specified set that matches with
     * specified package and class names respectively.
     *
     * @param packgName name of the package.
     * @param className name of the class.
     * @param set items to look in.
     * @return matching item, null if nothing found.
     */
    private static Item findItem(String packgName, String className, Set<Item> set) {
        // A null package or class name never matches, so chains through items without names stop
        // here.
        if (packgName != null && className != null) {
            for (Item item : set) {
                final String clsName = getClassNameFromItem(item);
                final String pkgName = item.getPackageName();

                if (clsName != null
                        && pkgName != null
                        && clsName.equals(className)
                        && pkgName.equals(packgName)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Item types other than these three have no class name, so they never match a replacement
     * rule.
     */
    protected static String getClassNameFromItem(Item item) {
        if (item instanceof AdvWidgetItem) {
            return ((AdvWidgetItem) item).mClassName;
        } else if (item instanceof WidgetItem) {
            return ((WidgetItem) item).mClassName;
        } else if (item instanceof ActivityItem) {
            return ((ActivityItem) item).mClassName;
        } else {
            return null;
        }
    }

    /**
     * Task in charge of finding the replacement items.
     */
    private final class ReplacementTask implements Runnable {
        private final List<Item> mOldItems;
        private final int mResId;
        final ReplacementListener mListener;

        public ReplacementTask(List<Item> oldItems, ReplacementListener listener) {
            mOldItems = oldItems;
            mResId = R.xml.default_replacements;
            mListener = listener;
        }

        @Override
        public final void run() {
            // Parsing runs on the executor thread; validation and the listener callback are posted
            // to the main thread. A null listener is skipped there.
            final List<Item> replacementItems = getReplacementItems(mOldItems, mResId);
            mMainHandler.post(() -> {
                List<Item> validReplacements = validateItems(replacementItems);
                if (mListener != null) {
                    mListener.onReplacingItemsSearchComplete(validReplacements);
                }
            });
        }
    }
}
