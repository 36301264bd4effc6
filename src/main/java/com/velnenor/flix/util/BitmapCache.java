package com.velnenor.flix.util;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

/**
 * A simple class for storing bitmap-data with object-keys.
 * Classes can make use of this cache by implementing the {@link com.velnenor.flix.util.BitmapCache.BitmapData} interface.
 * The class takes care of removing old items in the cache (least recently used) for when
 * the cache is getting full, which is good for for controlling memory consumption.
 */
public final class BitmapCache {

    /**
     * Keys may be any object. Entries are weighed in bytes by sizeOf, so the limit is a byte
     * budget, not an entry count.
     */
    protected LruCache<Object, BitmapData> mCache;

    /**
     * Interface to implement on objects that should be stored in the cache.
     */
    public interface BitmapData {

        /**
         * @return The underlying bitmap.
         */
        Bitmap getBitmap();

        /**
         * This method will be called if the data-object is stored in the cache with specified size.
         * @return The size of the bitmap data in bytes.
         */
        int onCalculateByteSize();
    }

    public static class DefaultBitmapData implements BitmapData {
        private Bitmap mBitmap;
        public DefaultBitmapData (Bitmap b) {
            mBitmap = b;
        }
        @Override
        public final Bitmap getBitmap() {
            return mBitmap;
        }

        @Override
        public final int onCalculateByteSize() {
            final Bitmap bmp = mBitmap;
            // From KITKAT the allocation size is used, which can exceed the pixels shown when a
            // larger buffer is reused. Earlier, a 100x50 ARGB_8888 bitmap gives 400 * 50 = 20000
            // bytes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return bmp.getAllocationByteCount();
            }
            return bmp.getRowBytes() * bmp.getHeight();
        }
    }

    /**
     * Creates a new cache using recommended default size
     * for the cache (2% of the application's max memory)
     * @see android.util.LruCache #LruCache
     */
    public BitmapCache() {
        // For example, a 256 MB heap gives (int)(268435456 * 0.02) = 5368709 bytes.
        this((int)(Runtime.getRuntime().maxMemory() * 0.02f));
    }

    /**
     * Creates a new cache using the specified size.
     * @param size the size in bytes.
     * @see android.util.LruCache #LruCache
     */
    private BitmapCache(int size) {
        mCache = new LruCache<Object, BitmapData>(size) {

            @Override
            protected final int sizeOf(Object key, BitmapData value) {
                // Measured when the entry is put. A bitmap whose size changes while cached leaves
                // the cache's running total wrong.
                return value.onCalculateByteSize();
            }

            @Override
            protected final void entryRemoved(boolean evicted, Object key, BitmapData oldValue, BitmapData newValue) {
                if (FlixConfiguration.isDebugEnabled()) {
                    // evictAll also reports evicted as true, so mClearing keeps an explicit clear
                    // from raising the warning.
                    if (evicted && !mClearing) {
                        FlixUsageWarnings.PerformanceWarnings.evictedFromBitmapCache();
                    }
                }
            }
        };
    }

    /**
     * Evict all info from the cache.
     */
    public final void clear() {
        mClearing = true;
        mCache.evictAll();
        mClearing = false;
    }

    /**
     * Read by the cache's entryRemoved callback. It is true only while clear() is running.
     */
    boolean mClearing;

    /**
     * Retrieves data from the cache stored with specified key.
     * @param key The key used for storing the data.
     * @return The data-object, or null if no data exists for the key.
     */
    public final BitmapData getData(Object key) {
        return mCache.get(key);
    }

    /**
     * Stores the BitmapData with the specified key.
     * Only put data if no such data with key exists.
     * @param key The key to store the BitmapData with.
     * @param data The data to store.
     * @return true if the data was put, false otherwise.
     */
    public final boolean putDataIfAbsent(Object key, BitmapData data) {
        // LruCache rejects a null key or value with a NullPointerException. This lookup also marks
        // an existing entry as most recently used.
        boolean notExists = mCache.get(key) == null;
        if (notExists) {
            mCache.put(key, data);
        }
        return notExists;
    }
}
