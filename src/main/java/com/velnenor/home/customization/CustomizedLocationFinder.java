/*
 * Finds, off the main thread, which customized item places a given package and returns it through
 * a callback. findLocation starts a LookupTask on the application's single-thread executor. The
 * task re-applies the customization with its install check switched on and scans the resulting
 * items. It reports the first match, or null, back through the callback.
 */
package com.velnenor.home.customization;

import android.os.AsyncTask;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;

public final class CustomizedLocationFinder {

    public interface FindLocationCallback {
        void onLocationFound(Item item);
    }

    public static void findLocation(String packageName,
            PageViewCustomization customizationManager,
            FindLocationCallback callback) {

        new LookupTask(packageName, customizationManager, callback)
                .executeOnExecutor(HomeApplication.getSingleThreadExecutor());
    }

    private static final class LookupTask extends AsyncTask<Void, Void, Item> {

        private final String mPackageName;

        private final PageViewCustomization mCustomization;

        private final FindLocationCallback mCallback;

        public LookupTask(String packageName, PageViewCustomization customization,
                FindLocationCallback callback) {
            mPackageName = packageName;
            mCustomization = customization;
            mCallback = callback;
        }

        @Override
        protected Item doInBackground(Void... params) {
            // The check flag is set before applyCustomization, so it takes effect in the parse
            // that produces the items scanned below.
            mCustomization.setCheckIfInstalled();
            mCustomization.applyCustomization();
            for (Item item : mCustomization.getItems()) {
                // When the package is inside a folder, the folder item itself is returned rather
                // than the entry inside it.
                if (item instanceof FolderItem) {
                    for (Item folderItem : mCustomization.getFolderItems((FolderItem) item)) {
                        if (mPackageName.equals(folderItem.getPackageName())) {
                            return item;
                        }
                    }
                } else {
                    if (mPackageName.equals(item.getPackageName())) {
                        return item;
                    }
                }
            }
            // No item or folder entry matches the package; the callback then receives null.
            return null;
        }

        @Override
        protected void onPostExecute(Item result) {
            // AsyncTask runs this on the main thread, so the callback may touch UI.
            mCallback.onLocationFound(result);
        }
    }

}
