/*
 * Loads bitmaps per key on one background thread and reports each result to a listener on the UI
 * thread through AsyncTask. mTasks tracks loads still pending, so a repeated load for the same key
 * reuses the queued task and only replaces its listener. Tasks remove themselves on completion or
 * cancellation. close cancels them all and shuts the executor, after which load does nothing.
 * Subclasses supply the loading work in loadBitmaps.
 */
package com.velnenor.home.cui;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.velnenor.home.util.NamingThreadFactory;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncBitmapLoader<T> {

    /**
     * A single thread means loads run one at a time in submission order.
     */
    private final ExecutorService mThreadPool = Executors.newSingleThreadExecutor(
            new NamingThreadFactory(getClass().getSimpleName()));
    final HashMap<T, LoadBitmapTask> mTasks = new HashMap<T, LoadBitmapTask>();

    public interface BitmapLoadListener<E> {

        void onBitmapLoaded(E key, BitmapLoaderItem result);

    }

    /**
     * Removes all bitmap loading tasks, cancels any ongoing loading and prevents putting more on
     * queue.
     */
    public final void close() {
        for (LoadBitmapTask task : mTasks.values()) {
            task.cancel(true);
        }
        mTasks.clear();
        mThreadPool.shutdown();
    }

    /**
     * Load bitmaps for a certain object. The loader keeps keys until they are loaded.
     * @param key the object to load bitmaps for.
     * @param listener listener to receive the result on completion.
     */
    public final void load(T key, BitmapLoadListener<T> listener) {
        if (mThreadPool.isShutdown()) {
            return;
        }
        LoadBitmapTask task;
        task = mTasks.get(key);
        if (task != null) {
            // Replacing the listener on a pending task means only the latest caller for a key
            // receives the result.
            task.mListener = listener;
        } else {
            task = new LoadBitmapTask(key, listener);
            mTasks.put(key, task);
            task.executeOnExecutor(mThreadPool);
        }
    }

    protected abstract BitmapLoaderItem loadBitmaps(T key);

    @SuppressLint("StaticFieldLeak")
    private final class LoadBitmapTask extends AsyncTask<Void, Void, BitmapLoaderItem> {

        private final T mKey;
        BitmapLoadListener<T> mListener;

        public LoadBitmapTask(T key, BitmapLoadListener<T> listener) {
            mKey = key;
            mListener = listener;
        }

        @Override
        protected final BitmapLoaderItem doInBackground(Void... params) {
            // A task cancelled before it starts returns null at once; AsyncTask then calls
            // onCancelled instead of onPostExecute.
            if (isCancelled()) {
                return null;
            }
            return loadBitmaps(mKey);
        }

        @Override
        protected final void onCancelled(BitmapLoaderItem bitmaps) {
            mTasks.remove(mKey);
        }

        @Override
        protected final void onPostExecute(BitmapLoaderItem bitmaps) {
            // Removing the key before notifying lets the listener call load for the same key again
            // and start a fresh task.
            mTasks.remove(mKey);
            mListener.onBitmapLoaded(mKey, bitmaps);
        }
    }
}
