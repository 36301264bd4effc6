package com.velnenor.home.badge;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.home.R;
import com.velnenor.home.badge.dot.DotBadgeManager;
import com.velnenor.home.badge.sony.SonyBadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.resourceprovider.BadgeProviderContract;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.ObserverList;

import java.util.Locale;

/**
 * Manages the dot badges and the Sony badges.
 */
public final class BadgeManager implements DotBadgeManager.Listener, SonyBadgeManager.Listener {

    /**
     * Listener interface for listening to changes of the Badge data.
     */
    public interface OnBadgeChangeListener {
        /**
         * Triggered when the dot badge data is changed.
         *
         * @param key The user package that the dot badge has been changed for.
         */
        void onDotBadgeChanged(@Nullable UserPackage key);

        /**
         * Triggered when the sony badge data changes.
         *
         * @param key The item that the sony badge has been changed for.
         */
        public void onSonyBadgeChanged(@Nullable Item key);
    }

    /**
     * Each listener is called through the handler it was registered with, not on the thread that
     * reports the change.
     */
    public final ObserverList<OnBadgeChangeListener> mOnBadgeChangeListeners = new ObserverList<>();

    /**
     * Context used for notifying badge content changes.
     */
    private final Context mContext;

    /**
     * Object used for getting the dot badge and its current data.
     */
    public final DotBadgeManager mDotBadgeManager;

    /**
     * Object used for getting the sony badge and its current data.
     */
    public final SonyBadgeManager mSonyBadgeManager;

    /**
     * Constructor used to initialize.
     *
     * @param context A context.
     * @param storage A storage where data will be stored.
     */
    public BadgeManager(Context context, Storage storage) {
        // Assigned before the managers are created, because both receive this object as their
        // listener and onSonyBadgeChanged reads mContext.
        mContext = context;
        mDotBadgeManager = new DotBadgeManager(this);
        mSonyBadgeManager = new SonyBadgeManager(storage, this);
    }

    /**
     * Checks whether a badge can be presented on the given item.
     *
     * @param item Item This item is checked for if it is able to have a badge.
     * @return true if it is possible to have a badge on an item of this type, false otherwise.
     */
    public static boolean canHaveBadge(Item item) {
        // Activity items always qualify. Shortcuts qualify only when their intent is an activity
        // intent. Every other item type, and null, gets false.
        if (item instanceof ActivityItem) {
            return true;
        }

        if (item instanceof ShortcutItem) {
            return HomeUtils.isActivityIntent(((ShortcutItem) item).mIntent);
        }

        return false;
    }

    /**
     * @param context The current context
     * @param count The count that the result string should contain.
     * @return An appropriate string representation of the badge count. Counts above 999
     * are shown using the max count format.
     */
    public static String getBadgeTextFromCountLocalized(Context context, int count) {

        // Counts above 999 are capped, so 1500 is shown with the max count format filled with 999.
        // All other values, including zero and negatives, are printed as digits in the default
        // locale.
        if (count > 999) {
            return String.format(context.getString(R.string.badge_max_count_format), 999);
        } else {
            return String.format(Locale.getDefault(), "%d", count);
        }
    }

    /**
     * @param badge The count as text, for example "5".
     * @param context The current context
     * @return The count in the form of {@link #getBadgeTextFromCountLocalized(Context, int)}.
     * @throws NumberFormatException if the text is no number.
     */
    public static String getBadgeStringWithCurrentLocale(String badge, Context context) {
        return getBadgeTextFromCountLocalized(context, Integer.parseInt(badge));
    }

    /**
     * Adds an Object that wants to know about changes to the badges.
     *
     * @param r Listener that will be updated when the badge changes.
     * @param handler The handler that will be used for posting the updates.
     */
    public void addOnBadgeChangeListener(OnBadgeChangeListener r, Handler handler) {
        mOnBadgeChangeListeners.registerObserver(r, handler);
    }

    /**
     * Gets the badgeData for a given item.
     *
     * @param item The item to get the badge for.
     * @return a BadgeData that represents a Badge for item passed as parameter.
     */
    public BadgeData getBadgeData(Item item) {
        // A Sony badge takes precedence. The dot badge is looked up only when there is no Sony
        // badge for the item.
        BadgeData badgeData = mSonyBadgeManager.getBadgeData(item);
        if (badgeData != null) {
            return badgeData;
        }
        return mDotBadgeManager.getBadgeData(item);
    }

    /**
     * Adds the sony badge.
     *
     * @param badgeData The badge data to notify.
     */
    public boolean addSonyBadge(BadgeData badgeData) {
        // Returns whatever addOrRemoveBadge reports for this data.
        return mSonyBadgeManager.addOrRemoveBadge(badgeData);
    }

    @Override
    public void onDotBadgeChanged(@NonNull final UserPackage userPackage) {
        // Dot badge changes go only to the listeners. The badge content URI is not notified here.
        mOnBadgeChangeListeners.notifyObservers(new ObserverList.DispatchRunnable() {
            @Override
            public void run(Object observer) {
                ((OnBadgeChangeListener) observer).onDotBadgeChanged(userPackage);
            }
        });
    }

    @Override
    public void onSonyBadgeChanged(final Item item) {
        mOnBadgeChangeListeners.notifyObservers(new ObserverList.DispatchRunnable() {
            @Override
            public void run(Object observer) {
                ((OnBadgeChangeListener) observer).onSonyBadgeChanged(item);
            }
        });
        // Observers of the badge content URI are notified as well, after the listener callbacks
        // have been queued.
        mContext.getContentResolver().notifyChange(BadgeProviderContract.CONTENT_URI, null);
    }

}
