/*
 * Base class for a grid model that fills mGridItems, then tells registered listeners when it is
 * loaded and when single items change. A subclass's load() builds items and calls setLoaded();
 * bitmaps that arrive later come through onBitmapLoaded, which swaps in the item's resource and
 * reports the item's index. Package events from the PackageHandler call reload(), which cancels
 * worker tasks, empties the list, clears the loaded flag and calls load() again. onDestroy() drops
 * items and listeners and unregisters the package listener.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;

import com.velnenor.flix.util.Utils;
import com.velnenor.flix.util.Worker;
import com.velnenor.grid.Grid;
import com.velnenor.home.R;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.textview.TextViewUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CuiGridModel
        implements AsyncBitmapLoader.BitmapLoadListener {

    /**
     * Listener for item loaded callback to the drawing layer.
     */
    public interface CuiGridModelListener {

        void onModelItemChanged(int index);

        void onModelLoaded();

        void onModelItemsAppended(List<? extends CuiGridItem> items);
    }

    /**
     * Shared by every model instance and created by the first constructor that finds it null.
     */
    private static volatile Typeface sFont;
    protected final List<CuiGridItem> mGridItems = new ArrayList<>();
    /**
     * Set by setLoaded() and cleared by reload() and onDestroy(); addModelListener reads it to
     * replay the loaded event.
     */
    protected final AtomicBoolean mIsLoaded = new AtomicBoolean(false);
    /**
     * Runs the task that each subclass's load() posts; cancelAll() here drops pending work on
     * reload and destroy.
     */
    protected final Worker mWorker = new Worker("CuiGridModelWorker", 0);
    protected final List<CuiGridModelListener> mGridModelListeners = new ArrayList<>();
    protected final Context mContext;
    protected final Grid mGrid;
    private final int mTextColor;
    private final int mTextShadowColor;
    private final float mTextSize;
    protected final PackageHandler mPackageHandler;
    private final OnPackageChangeListener mOnPackageChangeListener;

    protected CuiGridModel(Context context, Grid grid, PackageHandler packageHandler) {
        mContext = context;
        mGrid = grid;
        if (sFont == null) {
            // The font family name comes from a string resource and uses the normal style.
            sFont = Typeface.create(context.getResources().getString(R.string.icon_font_name),
                    Typeface.NORMAL);
        }
        Resources res = context.getResources();
        mTextColor = ContextCompat.getColor(context, R.color.desktop_text_color);
        mTextShadowColor = ContextCompat.getColor(context, R.color.desktop_text_shadow_color);
        // Uses the smaller of the two dimensions, so the max size caps the normal size: 40 px and
        // 32 px give 32 px.
        mTextSize = Math.min(res.getDimensionPixelSize(R.dimen.cui_menu_item_text_size),
                res.getDimensionPixelSize(R.dimen.cui_menu_item_max_text_size));

        mPackageHandler = packageHandler;

        // Any change that can add, remove or hide an entry triggers a full reload; widget and
        // plain package-change events are ignored.
        mOnPackageChangeListener = new OnPackageChangeListener() {
            @Override
            public void onPackagesAvailable(String[] packages, UserHandle user) {
                reload();
            }

            @Override
            public void onPackagesUnavailable(String[] packages, UserHandle user) {
                reload();
            }

            @Override
            public void onPackageAdded(String packageName, UserHandle user) {
                reload();
            }

            @Override
            public void onWidgetsAdded(String packageName, UserHandle user) {
                // Does not matter here, just ignore
            }

            @Override
            public void onPackageRemoved(String packageName, UserHandle user) {
                reload();
            }

            @Override
            public void onShortcutsDeleted(ArrayList<ShortcutKey> shortcuts) {
                reload();
            }

            @Override
            public void onPackageChanged(String packageName, UserHandle user) {
                // Does not matter here, just ignore
            }

            @Override
            public void onPackagesSuspended(String[] packages, UserHandle user) {
                reload();
            }

            @Override
            public void onPackagesUnsuspended(String[] packages, UserHandle user) {
                reload();
            }
        };
        // Passes a main-looper Handler with the listener, and onDestroy() removes this same
        // listener instance.
        mPackageHandler.addOnPackageChangeListener(mOnPackageChangeListener,
                new Handler(Looper.getMainLooper()));
    }

    public abstract int getType();

    public abstract boolean shouldGridItemIndexFollowRowPosition(boolean isInverted);

    /**
     * A listener added after loading is told at once, so it does not wait for a loaded event that
     * has already fired.
     */
    public final void addModelListener(CuiGridModelListener listener) {
        if (mIsLoaded.get()) {
            listener.onModelLoaded();
        }
        mGridModelListeners.add(listener);
    }

    /**
     * Draws the label into a TextView with the shared font, desktop text color and capped size,
     * then renders that view to an ARGB_4444 bitmap.
     */
    protected final Bitmap createBitmapFromLabel(String label, int style) {
        // The bitmap is 90% of a cell wide, so a 200 px cell gives a 180 px wide label.
        int width = (int) (getCellWidth() * 0.9f);
        int height = -1;

        int color = mTextColor;
        int sColor = mTextShadowColor;
        float textSize = mTextSize;

        TextView textView = TextViewUtilities.createTextView(mContext, textSize, style);
        textView.setTypeface(sFont);
        textView.setText(label);
        textView.setTextColor(color);
        // A shadow color of 0 is fully transparent, so the shadow layer is set only for a visible
        // color.
        if (sColor != 0) {
            textView.setShadowLayer(2, 1, 1, sColor);
        }
        return Utils.createBitmapFromView(textView, width, height, Bitmap.Config.ARGB_4444);
    }

    public final int getCellHeight() {
        return mGrid.mCellHeight;
    }

    public final int getCellWidth() {
        return mGrid.mCellWidth;
    }

    public final CuiGridItem getGridItem(int index) {
        return mGridItems.get(index);
    }

    public final int getGridItemCount() {
        return mGridItems.size();
    }

    /**
     * The read-only view still shows later changes made to mGridItems.
     */
    public final List<CuiGridItem> getGridItems() {
        return Collections.unmodifiableList(mGridItems);
    }

    /**
     * Subclasses that carry highlight ids override this; Integer.MAX_VALUE is the value for items
     * without one.
     */
    public int getHighlightId(@SuppressWarnings("unused") int index) {
        return Integer.MAX_VALUE;
    }

    public final int getNumberOfColumns() {
        return mGrid.mCols;
    }

    public final int getNumberOfRows() {
        return mGrid.mRows;
    }

    public final boolean isLoaded() {
        return mIsLoaded.get();
    }

    public abstract void load();

    protected final void notifyItemsAppended(List<? extends CuiGridItem> gridItems) {
        for (CuiGridModelListener listener : mGridModelListeners) {
            listener.onModelItemsAppended(gridItems);
        }
    }

    @Override
    public final void onBitmapLoaded(Object key, BitmapLoaderItem result) {
        CuiGridItem item = (CuiGridItem) key;
        int index = mGridItems.indexOf(item);
        // An item that is no longer in the list gives index -1, so a late result is logged and
        // dropped.
        if (index < 0 || result == null || item == null) {
            Log.e(CuiGridModel.class.getSimpleName(), "Loading bitmaps " + result
                    + " for gridItem " + item + " with index " + index + " failed");
            return;
        }
        CuiGridResource resource = item.mResource;
        Bitmap icon = result.mIconBitmap;
        Bitmap label = result.mLabelBitmap;
        // Keeps the item's label text and second bitmap, and takes the label and icon bitmaps from
        // the load result.
        item.mResource = new CuiGridLabelAndIconResource(label, resource.getLabel(), icon,
                resource.getBitmap2());

        // Notify listener that the bitmap has changed
        for (CuiGridModelListener listener : mGridModelListeners) {
            listener.onModelItemChanged(index);
        }
    }

    public void onDestroy() {
        mWorker.cancelAll();
        mGridItems.clear();
        mIsLoaded.set(false);
        mGridModelListeners.clear();
        mPackageHandler.removeOnPackageChangeListener(mOnPackageChangeListener);
    }

    /**
     * Package changes call this, and any listener is told again through setLoaded() once the new
     * load() finishes.
     */
    final void reload() {
        mWorker.cancelAll();
        mGridItems.clear();
        mIsLoaded.set(false);
        load();
    }

    /**
     * Sets the flag before notifying, so a listener that calls isLoaded() from its callback sees
     * true.
     */
    protected final void setLoaded() {
        mIsLoaded.set(true);
        for (CuiGridModelListener listener : mGridModelListeners) {
            listener.onModelLoaded();
        }
    }
}
