package com.velnenor.home.folder;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.DisplayData;
import com.velnenor.home.R;
import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * Component group for the open folder.
 * This is the item view that consists of two parts: the header view and the grid view.
 */
public final class OpenFolderView extends Component implements Scene.LifeCycleListener,
        OpenFolderAdapter.FolderDataObserver {
    private OpenFolderAdapter mAdapter;
    private final FolderView mFolderView;
    public final GridView mGridView;

    private final OpenFolderHeaderView mHeaderView;
    private final FolderOpenAnimation mOpenAnim;
    private final FolderCloseAnimation mCloseAnim;
    /**
     * Reused by open and close for the icon position in the FolderView's parent space.
     */
    private final Position mPos = new Position();
    private boolean mIsClosed = true;
    private Component mClosedFolderView;
    private String mLabel;
    private final KeyboardFocusManager mKeyboardFocusManager;
    public OpenFolderViewListener mListener;

    /**
     * Creates a new OpenFolderView.
     *
     * @param scene The scene for the OpenFolderView.
     * @param keyboardFocusManager The keyboard focus manager for the OpenFolderView.
     */
    public OpenFolderView(final Scene scene,
            final KeyboardFocusManager keyboardFocusManager) {
        super(scene);
        setCameraProjection(2);

        mKeyboardFocusManager = keyboardFocusManager;
        // Focusable components get the folder's keyboard focus group while they are inside this
        // view and lose it on removal.
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component component) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    component.setProperty("KeyboardFocusGroup",
                            "OpenFolderViewGroup");
                }
            }

            @Override
            public void onComponentRemoved(Component component) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    component.removeProperty(
                            "KeyboardFocusGroup");
                }
            }
        });

        setVisible(false);

        mFolderView = new FolderView(scene);
        mFolderView.setClippingEnabled(true);

        mGridView = new GridView(scene, keyboardFocusManager);
        mGridView.mListener = new GridView.GridViewListener() {
            @Override
            public void onScrollPositionChanged() {
                if (mListener != null) {
                    mListener.onScrollPositionChanged();
                }
            }
        };
        mGridView.mScrollDirection = 0;
        mGridView.setClippingEnabled(true);

        mHeaderView = new OpenFolderHeaderView(scene);
        mHeaderView.mClickListener = new OpenFolderHeaderView.OpenFolderHeaderListener() {
            @Override
            public void onLabelClicked() {
                if (mListener != null) {
                    mListener.onLabelClicked();
                }
            }
        };

        mFolderView.addChild(mHeaderView);
        mFolderView.addChild(mGridView);

        addChild(mFolderView);

        // Scaling pivots on the top centre, so open and close grow and shrink from the top edge.
        mFolderView.setPivotPoint(0.5f, 0.0f);
        setCameraProjection(2);

        mOpenAnim = new FolderOpenAnimation(mFolderView);
        mCloseAnim = new FolderCloseAnimation(mFolderView);
    }

    /**
     * Computes the position, in the coordinate space of the component's parent, that
     * corresponds to the given world coordinates.
     * @param parent The component whose parent coordinate space is used.
     * @param worldX The world X coordinate.
     * @param worldY The world Y coordinate.
     * @param outPos In this instance, the relative position will be set.
     */
    private static void getRelativePosition(
            Component parent, float worldX, float worldY, Position outPos) {
        // Shifts the parent's local position by the world offset. E.g. parent x 10 at world x 110,
        // target world x 150: 10 + 150 - 110 = 50.
        outPos.x = parent.getX() + worldX - parent.getWorldX();
        outPos.y = parent.getY() + worldY - parent.getWorldY();
    }

    private void setLabel(String label) {
        // A null or unchanged label is ignored. After a change the header is placed against the
        // grid again.
        if (label != null && !label.equals(mLabel)) {
            mLabel = label;
            mHeaderView.setLabel(mLabel);
            Layouter.place(mHeaderView, 0.5f, 1.0f, mGridView, 0.5f, 0.0f);
        }
    }

    /**
     * Cancels a touch event that an item in the open folder view belongs to.
     */
    public void cancelItemPressed() {
        mScene.cancelTouch(this);
    }

    /**
     * Closes this open folder view.
     *
     * @param animate If the folder should close using an animation.
     */
    public void close(final boolean animate) {
        // A second close is ignored, so onClose fires once per open. This needs mClosedFolderView
        // from open(), which is read below.
        if (mIsClosed == true) {
            // folder is already closed
            return;
        }
        mIsClosed = true;
        // If focus cannot move back to the component the folder opened from, the last-focused
        // entry is cleared.
        if (!mKeyboardFocusManager
                .focus(mClosedFolderView)) {
            mKeyboardFocusManager.setLastFocused(null);
        }
        // The open animation must stop before the close starts, or both would drive the same
        // FolderView at once.
        mScene.removeTask(mOpenAnim);
        getRelativePosition(
                mFolderView, mClosedFolderView.getWorldX(),
                mClosedFolderView.getWorldY(), mPos);
        if (animate) {
            // if we are in the middle of an open animation we need to adjust the
            // remaining time of the close animation (The close animation will be
            // shorter)
            float alpha = mFolderView.getDescendantAlpha();
            // Scaling by the current alpha shortens a close that interrupts an open, so the fade
            // runs at the normal speed; e.g. alpha 0.5 gives a 100 ms close instead of 200 ms. The
            // close also starts from the current scale and alpha, so nothing jumps.
            long duration = Math.round(200.0f * alpha);
            mCloseAnim.reset();
            mCloseAnim.setPosition(mFolderView.getX(), mFolderView.getY(), mPos.x, mPos.y);
            mCloseAnim.setScaling(mFolderView.getScalingX(), 0.0f);
            mCloseAnim.setDescendantAlpha(alpha, 0.0f);
            mCloseAnim.setDuration(duration);
            mScene.addTask(mCloseAnim);
        } else {
            // Without animation this runs at once, so mClosedFolderView is null from here on.
            closeAnimationCallback();
        }

        mScene.invalidateComponent(this);
    }

    /* package */ void closeAnimationCallback() {
        setVisible(false);
        mClosedFolderView = null;
        if (mListener != null) {
            mListener.onClose();
        }
    }

    /**
     * Enables or disables item animations.
     *
     * @param enabled Whether item animations is enabled or not.
     */
    public void enableItemAnimations(boolean enabled) {
        mGridView.mIsItemAnimationsEnabled = enabled;
    }

    /**
     * Get the index of the item located at a screen location
     *
     * @param touchPosition An array of the coordinates in view space
     * @return The corresponding index of the item
     */
    public int getItemIndexAtScreenLocation(float[] touchPosition) {
        // Unlike getItemViewFraction, a wrong-sized array throws here instead of returning -1.
        if (touchPosition.length != 2) {
            throw new IllegalArgumentException("Coordinates must be of size == 2");
        }
        int col = mGridView.getCol(touchPosition[0]);
        int row = mGridView.getRow(touchPosition[1]);

        int index;
        if (col >= 0 && row >= 0) {
            // Row-major index. E.g. 4 columns, row 2, col 1 gives 9. Any index past the last item
            // gives -1.
            index = mGridView.mNumberOfColumns * row + col;
        } else {
            index = -1;
        }
        if (index <= mGridView.mNumberOfItems - 1) {
            return index;
        }
        return -1;
    }

    /**
     * Get the column fraction of the item located at a screen location.
     *
     * @param touchPosition The touch position in screen resolution.
     * @return fraction of view.
     */
    public float getItemViewFraction(float[] touchPosition) {
        if (touchPosition.length != 2) {
            return -1f;
        }

        return mGridView.getColumnFraction(touchPosition[0]);
    }

    @Override
    public void onBelowMinimumNumberOfFolderItems() {
        // Too few items close the folder at once, without an animation.
        close(false);
    }

    @Override
    public void onFolderNameChanged() {
        setLabel(mAdapter.getFolderName());
    }

    @Override
    public void onSceneCreated() {
    }

    /**
     * Scrolls the content of the grid view in a given direction.
     *
     * @param direction The direction to scroll to.
     */
    public void scrollContent(int direction) {
        // Only -1 (up) and 1 (down) are accepted; any other value is logged and ignored.
        if (direction == -1) {
            mGridView.scrollContent(GridView.ScrollDirection.SCROLL_DIRECTION_UP);
        } else if (direction == 1) {
            mGridView.scrollContent(GridView.ScrollDirection.SCROLL_DIRECTION_DOWN);
        } else {
            Log.w("OpenFolderView", "Invalid scroll direction. Ignoring request.");
        }
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight, int newWidth,
            int newHeight) {
        // Item animations are off during the resize so items jump straight to the new layout.
        enableItemAnimations(false);
        setSize(newWidth, newHeight);
        enableItemAnimations(true);
    }

    /**
     * Opens the folder.
     *
     * @param closedFolderView The component that the folder is being opened from.
     */
    public void open(Component closedFolderView) {
        mIsClosed = false;
        // This must be set before setSize below, because updateOpenFolderSizeAndPosition returns
        // early while mClosedFolderView is null.
        mClosedFolderView = closedFolderView;
        mHeaderView.resetState();

        // Undo the scale 0 and alpha 0 that a finished close leaves behind.
        mFolderView.setScaling(1.0f);
        mFolderView.setDescendantAlpha(1.0f);
        // resize so that the folder layout matches the scene
        enableItemAnimations(false);
        setSize(mScene.getWidth(), mScene.getHeight());
        enableItemAnimations(true);

        // Hidden until the open animation starts, which makes it visible on start.
        mFolderView.setVisible(false);
        setVisible(true);
        // A pending close animation would otherwise finish later and call closeAnimationCallback,
        // hiding the view and clearing mClosedFolderView after the reopen.
        mScene.removeTask(mCloseAnim);
        getRelativePosition(
                mFolderView, mClosedFolderView.getWorldX(),
                mClosedFolderView.getWorldY(), mPos);
        mOpenAnim.reset();
        // The target is read after setSize, since the layout pass is what sets the FolderView's
        // resting x and y.
        mOpenAnim.setPosition(mPos.x, mPos.y, mFolderView.getX(), mFolderView.getY());
        mScene.addTask(mOpenAnim);
        mScene.invalidateComponent(this);
    }

    /**
     * Sets the {@link OpenFolderAdapter} to obtain item information from.
     *
     * @param adapter The adapter to obtain item information from.
     */
    public void setAdapter(OpenFolderAdapter adapter) {
        // Both observers are removed from the old adapter before the swap. A null adapter is
        // accepted and leaves the grid empty.
        if (mAdapter != null) {
            mAdapter.unregisterFolderDataObserver(this);
        }
        mAdapter = adapter;
        if (mGridView.mAdapter != null) {
            mGridView.mAdapter.unregisterObserver(mGridView);
        }
        mGridView.mAdapter = adapter;
        if (mGridView.mAdapter != null) {
            mGridView.mAdapter.registerObserver(mGridView);
        }
        // The grid is emptied and rebuilt from the new adapter's content.
        mGridView.mItemContainer.clear();
        mGridView.handleContentChanged();

        if (mAdapter != null) {
            setLabel(adapter.getFolderName());
            mAdapter.registerFolderDataObserver(this);
        }
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        updateOpenFolderSizeAndPosition();
        // Repainting is requested only while the view is visible.
        if (isVisible()) {
            mScene.invalidate();
        }
    }

    /**
     * Update all components inside OpenFolderView by re-measure the size and change
     * position of these components.
     */
    public void updateOpenFolderSizeAndPosition() {
        if (mClosedFolderView == null) {
            return;
        }
        // Sizes come from the scene, not this component, so only the scene's own size matters.
        float width = mScene.getWidth();
        float height = mScene.getHeight();
        float headerHeight = mHeaderView.getHeight();
        boolean isPortrait = height > width;
        Context context = mScene.getContext();
        Resources res = context.getResources();
        float gridMargin = res
                .getDimensionPixelSize(R.dimen.open_folder_screen_margin);
        // Set the grid view size to the size of part of the screen so some of the home screen
        // below still is visible.
        float heightRatio = isPortrait ? 0.7f : 0.85f;

        // Calculate size of the grid view
        float folderHeight = height - DisplayData.getBottomInset()
                - DisplayData.getTopInset()
                - headerHeight;
        float folderWidth = width - DisplayData.getHorizontalInset()
                - gridMargin;

        // E.g. height 1920, insets 100 in total, header 200: grid height is (1920 - 100 - 200) *
        // 0.7 = 1134.
        mGridView.setSize(folderWidth, folderHeight * heightRatio);
        mFolderView.setSize(mGridView.getWidth(), mGridView.getHeight() + headerHeight);

        // Set the position of the container.
        float ax = (DisplayData.getLeftInset() - DisplayData.getRightInset()) / 2.0f;
        float ay = -mFolderView.getHeight() / 2.0f;

        // Let the header width match the folder view's width.
        mHeaderView.setWidth(mFolderView.getWidth());

        mFolderView.setX(ax);
        mFolderView.setY(ay);

        // The header goes to the top of the folder, then the grid just under the header; the
        // grid's spot depends on the header, so this order holds.
        Layouter.place(mHeaderView, 0.5f, 0.0f, mFolderView, 0.5f, 0.0f);
        Layouter.place(mGridView, 0.5f, 0.0f, mHeaderView, 0.5f, 1.0f);
        Layouter.snapToPixel(mHeaderView);
        Layouter.snapToPixel(mGridView);
        // Reset the gridview scroll position.
        mGridView.mTouchScrollController.abort();
        mGridView.mTouchScrollController.moveTo(0.0f);
    }

    private static final class Position {
        public float x;
        public float y;
    }

    private final class FolderCloseAnimation extends ComponentAnimation {

        public FolderCloseAnimation(Component component) {
            super(component, 200L);
            setInterpolator(HomeAnimationUtils.getAccelerateInterpolator());
            setScaling(1.0f, 0.0f);
            setDescendantAlpha(1.0f, 0.0f);
            // On finish the callback also hides this whole view and notifies onClose.
            setInvisibleOnEnd(true);

            addListener(new Animation.Listener() {
                @Override
                public void onStart() {
                }
                @Override
                public void onFinish(Animation animation) {
                    closeAnimationCallback();
                }
            });
        }
    }

    /**
     * A view of the entire open folder.
     */
    private final class FolderView extends TouchArea {
        /**
         * Makes the outside-folder announcement fire once, until action 11 resets it.
         */
        private boolean mIgnoreHoverEvent = false;

        public FolderView(Scene scene) {
            super(scene);
        }

        @Override
        public void setPosition(float x, float y) {
            super.setPosition(x, y);
            // The grid's culling area depends on the container's position, so every move updates
            // it.
            mGridView.updateCullingArea();
        }

        @Override
        public void setX(float x) {
            super.setX(x);
            mGridView.updateCullingArea();
        }

        @Override
        public void setY(float y) {
            super.setY(y);
            mGridView.updateCullingArea();
        }

        @Override
        public boolean onHover(int action, boolean inside, float sx, float sy, TouchEvent event) {
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                // Check if entering this area, set flag to dismiss hover event when outside of
                // folder.
                if (action == 11) {
                    mIgnoreHoverEvent = false;
                }

                // If outside the folder, post an event asking user to tap it to close.
                if (!inside && !mIgnoreHoverEvent) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            mScene.getContext()
                            .getString(R.string.home_accessibility_folder_tapped_to_be_closed));
                    mIgnoreHoverEvent = true;
                }
            }
            // Pass event.
            return false;
        }

        @Override
        public boolean onTouch(int action, boolean inside, float sx, float sy, TouchEvent event) {
            // Touches are never consumed here and pass through to children or the scene.
            return false;
        }
    }

    private final class FolderOpenAnimation extends ComponentAnimation {

        public FolderOpenAnimation(Component component) {
            super(component, 200L);
            setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            setScaling(0.0f, 1.0f);
            setDescendantAlpha(0.0f, 1.0f);
            setVisibleOnStart();
            addListener(new Animation.Listener() {
                @Override
                public void onStart() {
                }
                @Override
                public void onFinish(Animation animation) {
                }
            });
        }
    }

    /**
     * A listener for events occurring in the open folder view.
     */
    public interface OpenFolderViewListener {
        /**
         * Called when the folder has been closed.
         */
        void onClose();
        /**
         * Called when the folder label is clicked.
         */
        void onLabelClicked();
        /**
         * Called when the scroll position of the grid view is changed.
         */
        void onScrollPositionChanged();
    }
}
