package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Group;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.ComponentFocusListener;
import com.velnenor.home.DisplayData;
import com.velnenor.home.R;
import com.velnenor.home.resources.ResourceUtils;

import java.util.List;

/**
 * The CuiGridView displays several grid items and the way they are
 * displayed depends on the definitions of the CuiGridAdapter used.
 */
public class CuiGridView extends Component implements ComponentFocusListener {

    /**
     * One observer instance, so unregistering in setAdapter matches the earlier registration.
     */
    private final CuiGridViewDataObserver mDataObserver = new CuiGridViewDataObserver();

    /**
     * Adapter for the grid.
     */
    protected CuiGridAdapter mAdapter;

    /**
     * Vertical space taken by the header and the top inset.
     */
    protected float mHeaderOffset = 0;

    /**
     * Vertical space reserved for a footer.
     */
    protected float mFooterOffset = 0;

    /**
     * Whether the touch area forwards touch events to the gesture detector.
     */
    public boolean mTouchAreaEnabled = true;

    /** Manager for the focusables. */
    protected final KeyboardFocusManager mKeyboardFocusManager;

    /** Background object. */
    private final NinePatchImage mBackground;

    /** Container of all grid item views. */
    private final Group mGridItemViews;

    /** Dimension for width or height depending of orientation. Of the divider */
    private final int mDividerSize;

    /** Color for dividers. */
    private final int mDividerColor;

    /** Clipping container for mContainer. */
    private final Component mClipContainer;

    /** Container for the grid item views and the dividers. */
    protected final Component mContainer;

    /** Help class for translating touch into gestures. */
    GestureDetector mGestureDetector;

    /** Touch listener for gestures. */
    private ListTouchHelper mTouchController;

    /** Listener for scroll movements. */
    private ListTouchHelper.Listener mTouchListener;

    /** Grid head item view. May be null. */
    private final Component mHeader;

    /** Set to true if the menu is horizontal, otherwise false. */
    protected final boolean mIsMenuHorizontal;

    /** Set to true if the menu should draw dividers, otherwise false. */
    private final boolean mShowItemDividers;

    /** Set to true if the background is visible, otherwise false. */
    private final boolean mHasBackground;

    /** Scrollbar indicator. */
    Rectangle mScrollbar;

    /** The dynamics used to fade out the scroll bar. */
    SpringDynamics mFadeScrollbarDynamics;

    /** Task that does the actual fading of the scroll bar. */
    FadeTask mFadeScrollbarTask;

    /**
     * Start position of the scroll bar along the scroll direction.
     */
    private float mScrollbarStartPosition;

    /**
     * Offset of the scroll bar from the bottom edge of the view.
     */
    private final float mScrollbarOffset;

    /**
     * Thickness of the scroll bar.
     */
    private final int mScrollbarThickness;

    /**
     * Area to consume touch events when the grid item container view is visible.
     */
    private final TouchArea mConsumer;

    /**
     * Touch area that feeds the gesture detector.
     */
    private final TouchArea mTouchArea;

    /**
     * Size of the head item view. */
    private int mHeaderSize;

    /** Index of the current highlighted item. */
    private int mHighlightedIndex;

    /**
     * Create a grid view.
     *
     * @param scene The scene
     * @param keyboardFocusManager the keyboard focus manager
     * @param isMainMenu if true, the grid view is the main menu
     * @param isMenuHorizontal Horizontal or vertical menu, which is used later on when presenting grid items based on the layout,
     *            menu type, and more
     * @param scrollable True if the grid is scrollable, otherwise false.
     * @param showGridItemContainer True if the grid should be visible, otherwise false.
     * @param header A optional head item view.
     * @param scrollbarOffset The scrollbar offset.
     * @param type The grid type; types 4, 5 and 6 put their items in the apply focus group.
     */
    public CuiGridView(Scene scene, final KeyboardFocusManager keyboardFocusManager,
            boolean isMainMenu, final boolean isMenuHorizontal, boolean scrollable,
            boolean showGridItemContainer, Component header, float scrollbarOffset, final int type) {
        super(scene);

        mKeyboardFocusManager = keyboardFocusManager;
        setCameraProjection(2);
        mShowItemDividers = false;
        mHeader = header;
        Resources res = scene.getContext().getResources();
        mIsMenuHorizontal = isMenuHorizontal || isMainMenu;
        mDividerSize = res.getDimensionPixelSize(R.dimen.cui_grid_divider_size);
        mDividerColor = ContextCompat.getColor(scene.getContext(), R.color.cui_grid_divider_color);
        if (mHeader != null) {
            mHeaderSize = res.getDimensionPixelSize(R.dimen.cui_grid_header_size);
        }
        mScrollbarThickness = res.getDimensionPixelSize(R.dimen.cui_scrollbar_height);
        mScrollbarOffset = scrollbarOffset;

        final boolean isWysiwygGrid = type == 4 || type == 5 || type == 6;

        // Recursive, so focusables nested at any depth are tagged with a keyboard focus group when
        // added. The tag is removed again when they leave, so a moved component does not keep this
        // grid's group.
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component component) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    // Only grid item views and components with this exact name join the apply
                    // group of types 4 to 6. Every other focusable, and everything in other grid
                    // types, joins the plain grid group.
                    boolean addToApply =
                            isWysiwygGrid
                                    && (component instanceof CuiGridItemView || "CuiWysiwygGridAccessibleButton"
                                            .equals(component.getName()));
                    if (addToApply) {
                        component.setProperty("KeyboardFocusGroup", "ApplyCuiGridViewGroup");
                    } else {
                        component.setProperty("KeyboardFocusGroup", "CuiGridViewGroup");
                    }
                }
            }

            @Override
            public void onComponentRemoved(Component component) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    component.removeProperty("KeyboardFocusGroup");
                }
            }
        });

        /* Consume touch events which should not be forwarded when the grid view is visible. */
        mConsumer = new TouchArea(scene) {

            // Blocks touches from passing through the grid only while it is shown. Once hidden,
            // touches fall through.
            @Override
            public boolean onTouch(int pointerId, boolean active, float localX, float localY,
                    TouchEvent event) {
                // Only consume touch events when the Grid view is visible.
                return isGridItemContainerSetToVisible();
            }

            @Override
            public boolean onHover(int pointerId, boolean active, float localX, float localY,
                    TouchEvent event) {
                // Do not consume hover events.
                return false;
            }
        };
        addChild(mConsumer);

        mTouchArea = new TouchArea(scene) {

            @Override
            public boolean onTouch(int pointerId, boolean active, float x, float y,
                    TouchEvent event) {
                // When disabled, the touch is consumed here: it reaches neither the gesture
                // detector nor the components below.
                if (!mTouchAreaEnabled) {
                    return true;
                }

                // Only active pointers on a visible grid feed the detector. Returning false lets
                // item views below still receive the same touch.
                if (active && isGridItemContainerSetToVisible()) {
                    mGestureDetector.onTouchEvent(event);
                }
                // Do not consume events. The GestureDetector should process
                // all events but it should also propagate to below.
                return false;
            }

            @Override
            public boolean onHover(int pointerId, boolean active, float localX, float localY,
                    TouchEvent event) {
                // Do not consume hover events.
                return false;
            }
        };

        boolean hasBackground;
        // Non-main horizontal menus prefer the landscape bar background. If that resource is null,
        // they decode the portrait cust_bar_bg through a context whose configuration is forced to
        // portrait, because res resolves against the current orientation.
        if (!isMainMenu && isMenuHorizontal) {
            hasBackground =
                    !ResourceUtils.isNullResource(res, R.drawable.cust_bar_landscape_bottom_bg);
            if (hasBackground) {
                mBackground = new NinePatchImage(scene, R.drawable.cust_bar_landscape_bottom_bg);
            } else {
                // Fall back to the portrait version of the bar background
                Rect padding = new Rect();
                Context context = scene.getContext();
                // A copy is changed so the context's own configuration keeps its orientation.
                Configuration configuration = new Configuration(context.getResources().getConfiguration());
                configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
                Resources portraitRes = context.createConfigurationContext(configuration).getResources();
                // decodeNinePatch fills padding, which becomes the nine-patch insets below.
                // hasBackground turns true only if a bitmap was decoded.
                Bitmap nineBmp = !ResourceUtils.isNullResource(portraitRes, R.drawable.cust_bar_bg)
                        ? NinePatchImage.decodeNinePatch(portraitRes, R.drawable.cust_bar_bg, padding)
                        : null;
                mBackground = new NinePatchImage(scene);
                if (nineBmp != null) {
                    mBackground.setBitmapToNinePatch(nineBmp, padding.left, padding.top,
                            padding.right, padding.bottom);
                    hasBackground = true;
                }
            }
        } else {
            hasBackground = !ResourceUtils.isNullResource(res, R.drawable.cust_bar_bg);
            if (hasBackground) {
                mBackground = new NinePatchImage(scene, R.drawable.cust_bar_bg);
            } else {
                mBackground = new NinePatchImage(scene);
            }
        }
        // mHasBackground is final, so show and hide never make a background without a resource
        // visible.
        if (!hasBackground) {
            mBackground.setVisible(false);
        }
        mHasBackground = hasBackground;
        addChild(mBackground);

        mClipContainer = new Component(scene);

        addChild(mClipContainer);

        mContainer = new Component(scene);
        mClipContainer.addChild(mContainer);

        if (mHeader != null) {
            addChild(mHeader);
        }
        addChild(mTouchArea);

        mGridItemViews = new Group(scene);

        mGestureDetector = new GestureDetector(scene.getContext());
        // Without scrolling, mTouchController and mScrollbar stay null. animateOpen,
        // setScrollPosition and updateFromTouch then must not be called.
        if (scrollable) {
            if (mTouchController == null) {
                Context context = getScene().getContext();
                mTouchController = new ListTouchHelper(context, getScene().getScheduler());
                if (mIsMenuHorizontal) {
                    mTouchController.setDirection(1, true);
                } else {
                    mTouchController.setDirection(0, true);
                }
                mTouchController.setPixelPreciseParams();
                mTouchController.adjustScrolling(1.2f, 1f, 1f, 1f);
                mTouchController.setFlingFriction();
                // Bounds stay 0..0 until onContentChanged knows the content size.
                mTouchController.setBounds(0f, 0f);
                mTouchListener = new SwipeListener();
                mTouchController.addListener(mTouchListener);
                mGestureDetector.addGestureListener(mTouchController);

                mScrollbar = new Rectangle(mScene);
                mScrollbar.setColor(0x80808080);
                // The bar starts invisible. SwipeListener fades it to 0.5 while moving and back to
                // 0 on stop.
                mScrollbar.setAlpha(0.0f);
                addChild(mScrollbar);

                mFadeScrollbarDynamics = new SpringDynamics();
                mFadeScrollbarDynamics.setSpring(100f, 1.0f);
                mFadeScrollbarDynamics.setTarget(0.0f);
                // Rest threshold is half of one 8-bit alpha step (1/256), so the fade stops once
                // further change cannot be seen.
                mFadeScrollbarDynamics.setAtRestDistance(0.5f / 256.0f);
                mFadeScrollbarTask = new FadeTask();
            }
        } else {
            removeTouchController();
            removeScrollbar();
        }

        setId(R.id.cui_menu);

        // Done last because it toggles the scrollbar, background and header created above.
        if (showGridItemContainer) {
            showGridItemContainer();
        } else {
            hideGridItemContainer();
        }
    }

    private void addDivider(float x, float y, float width, float height) {
        Rectangle rect = new Rectangle(mScene);
        rect.setSize(width, height);
        rect.setColor(mDividerColor);
        rect.setPosition(x, y);
        mContainer.addChild(rect);
    }

    /**
     * Get the X coordinate depend on which grid and row it belongs to.
     *
     * @param gridItemIndex The index of the grid item.
     * @return The x coordinate of the grid item.
     */
    private float calculateXPosition(int gridItemIndex) {
        // Coordinates are relative to the container's center. With rows-following order, part is
        // the column (index / rows); otherwise it is index % columns. For example, 2 rows, index
        // 5, cell width 100 and container width 600 give part 2 and x = 200 - 300 + 50 = -50. Rows
        // and columns must be non-zero.
        float x = 0.0f;
        if (mAdapter != null) {
            int part;
            if (mAdapter.shouldGridItemIndexFollowRowPosition(mIsMenuHorizontal)) {
                part = gridItemIndex / mAdapter.mModel.getNumberOfRows();
            } else {
                part = gridItemIndex % mAdapter.mModel.getNumberOfColumns();
            }
            x = part * mAdapter.mModel.getCellWidth() - mContainer.getWidth()
                    / 2.0f + mAdapter.mModel.getCellWidth() / 2.0f;
        }
        return x;
    }

    /**
     * Calculate the Y coordinate for a grid item depending on which row and column it belongs to.
     *
     * @param gridItemIndex The index of the grid item.
     * @return The y coordinate of the grid item.
     */
    private float calculateYPosition(int gridItemIndex) {
        // Counterpart of calculateXPosition. For example, 2 rows, index 5, cell height 80 and
        // container height 400 give part 1 and y = 80 - 200 + 40 = -80.
        float y = 0.0f;
        if (mAdapter != null) {
            int part;
            if (mAdapter.shouldGridItemIndexFollowRowPosition(mIsMenuHorizontal)) {
                part = gridItemIndex % mAdapter.mModel.getNumberOfRows();
            } else {
                part = gridItemIndex / mAdapter.mModel.getNumberOfColumns();
            }
            y = part * mAdapter.mModel.getCellHeight() - mContainer.getHeight()
                    / 2.0f + mAdapter.mModel.getCellHeight() / 2.0f;
        }
        return y;
    }

    /**
     * Return the width of the grid regardless of the menu type is horizontal or vertical.
     *
     * @return The width.
     */
    private float getLandscapeHorizontalDividerWidth() {
        if (mAdapter != null) {
            return mAdapter.mModel.getCellWidth() * mAdapter.mModel.getNumberOfColumns();
        }
        return mContainer.getWidth() - DisplayData.getRightInset();
    }

    /**
     * Get the X coordinate where the first divider of the grid should be placed.
     *
     * @return the x coordinate of the divider
     */
    private float getLandscapeHorizontalDividerXpos() {
        float width = getLandscapeHorizontalDividerWidth();
        // Left edge of a grid centered in the container. For example, container 600 and grid 400
        // give -100.
        return -(mContainer.getWidth() - width) / 2;
    }

    /**
     * Get the height of the vertical grid dividers.
     *
     * @return the height of the grid dividers
     */
    private float getPortraitVerticalDividerHeight() {
        if (mAdapter != null) {
            return mAdapter.mModel.getCellHeight() * mAdapter.mModel.getNumberOfRows();
        }
        return mContainer.getHeight() - DisplayData.getBottomInset();
    }

    /**
     * Get the y position of the vertical grid dividers.
     *
     * @return y position of the grid dividers
     */
    private float getPortraitVerticalDividerYpos() {
        float height = getPortraitVerticalDividerHeight();
        return -(mContainer.getHeight() - height) / 2;
    }

    /**
     * Get the width of the scroll bar Depending on how many cells that are added on the one
     * row.
     *
     * @return The width of the scroll bar
     */
    private float getScrollbarHorizontalLength() {
        int maxDisplayWidth = DisplayData.getDisplaySizeIncludingBars().x;
        if (mAdapter != null) {
            float displayWidth = maxDisplayWidth;
            float scrollbarLength;

            // Length is the display width scaled by the visible share and capped at the full
            // width. For example, 1080 over a total of 2700 gives 432. A total of 0 divides to
            // infinity and so yields the full width.
            float ratio = displayWidth / mAdapter.getTotalWidth();
            if (ratio > 1) {
                scrollbarLength = displayWidth;
            } else {
                scrollbarLength = displayWidth * ratio;
            }
            return scrollbarLength;
        }
        return maxDisplayWidth / 3.0f;
    }

    private float getScrollbarVerticalLength() {
        int displayHeight = DisplayData.getDisplaySizeIncludingBars().y;
        if (mAdapter != null) {
            float scrollbarLength = displayHeight;
            float ratio = scrollbarLength / mAdapter.getTotalHeight();
            return ratio > 1 ? scrollbarLength : scrollbarLength * ratio;
        }
        return displayHeight / 3.0f;
    }

    /**
     * The fade task is removed too, so it stops updating a bar that left the view.
     */
    private void removeScrollbar() {
        if (mScrollbar != null) {
            getScene().removeTask(mFadeScrollbarTask);
            removeChild(mScrollbar);
        }
    }

    /**
     * Unhooked from the detector and its listener before being dropped, so no further moves reach
     * this view.
     */
    private void removeTouchController() {
        if (mTouchController != null) {
            mGestureDetector.removeGestureListener(mTouchController);
            mTouchController.removeListener(mTouchListener);
            mTouchController = null;
        }
    }

    /**
     * Open the menu.
     *
     * @param animateFromStart Scroll to the first item if true, otherwise to the highlighted item.
     */
    public final void animateOpen(boolean animateFromStart) {
        // Jumps one view width back before snapping, so the snap has a distance to animate across.
        // Requires a scrollable grid.
        mTouchController.moveTo(-getWidth());
        if (animateFromStart) {
            setScrollPosition(0);
        } else {
            setScrollPosition(mHighlightedIndex);
        }
    }

    final void animateScrollbarAlphaTo(float alpha) {
        mFadeScrollbarDynamics.setTarget(alpha);
    }

    /**
     * Get the adapter for this view.
     *
     * @return The attached <code>CuiGridAdapter</code>.
     */
    public final CuiGridAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Get the grid item view located at index position i.
     *
     * @param i This is the index location of this view in the attached adapter.
     * @return The grid item view at the specified position.
     */
    public final CuiGridItemView getItem(int i) {
        // Index into the created item views, which matches the adapter position only while every
        // item produced a view.
        return (CuiGridItemView)mGridItemViews.getChild(i);
    }

    /**
     * Get the Cui grid view type.
     *
     * @return The cui grid view type set by the adapter, or 0 without an adapter.
     */
    public final int getType() {
        return mAdapter == null ? 0 : mAdapter.mModel.getType();
    }

    /**
     * Check whether this view has any items to display.
     *
     * @return true if there are items. false otherwise.
     */
    public final boolean hasItems() {
        return mGridItemViews.getNbrChildren() != 0;
    }

    /**
     * Hide all the grid items and their containers in the active grid view.
     */
    public final void hideGridItemContainer() {
        mContainer.setVisible(false);
        if (mScrollbar != null) {
            mScrollbar.setVisible(false);
        }
        if (mHasBackground) {
            mBackground.setVisible(false);
        }
        if (mHeader != null) {
            mHeader.setVisible(false);
        }
    }

    /**
     * Request a redraw of the current grid view when something has changed.
     */
    final void invalidate() {
        getScene().invalidateComponent(this);
    }

    /**
     * Is this grid item container visible or not.
     *
     * @return true if the grid view is set to visible.
     */
    public final boolean isGridItemContainerSetToVisible() {
        return mContainer.isSetToVisible();
    }

    /**
     * Check if this is a horizontal or vertical menu.
     *
     * @return True if this is a horizontal menu, otherwise false.
     */
    public final boolean isMenuHorizontal() {
        return mIsMenuHorizontal;
    }

    @Override
    public final void onComponentFocused(Component component) {
        snapToView(component);
    }

    protected void onContentChanged() {
        // Old views are released before they are dropped. Clearing mContainer also removes any
        // dividers.
        final int numOfChildren = mGridItemViews.getNbrChildren();
        for (int i = 0; i < numOfChildren; i++) {
            CuiGridItemView item = (CuiGridItemView)mGridItemViews.getChild(i);
            if (item != null) {
                item.release();
            }
        }
        mGridItemViews.clear();

        mContainer.clear();

        // mGridItemViews is a container which separates mContainer from its
        // children. The entire container is moved instead of moving each cell.
        mContainer.addChild(mGridItemViews);

        if (mAdapter == null) {
            if (mTouchController != null) {
                mTouchController.setBounds(0f, 0f);
            }
        } else {

            final int size = mAdapter.mModel.getGridItemCount();
            final int numOfRows = mAdapter.mModel.getNumberOfRows();
            final int numOfColumns = mAdapter.mModel.getNumberOfColumns();

            // Maximum scroll is the content length minus the visible length. For example, total
            // height 1200, view 800, header 100 and footer 0 give 500. An empty grid gets 0.
            if (mTouchController != null) {
                float maxBounds = size > 0 ? mIsMenuHorizontal ?
                        mAdapter.getTotalWidth() - getWidth() :
                        mAdapter.getTotalHeight() -
                        (getHeight() - mHeaderOffset - mFooterOffset)
                        : 0.0f;
                mTouchController.setBounds(0f, maxBounds);
            }

            if (mShowItemDividers && size > 0) {
                // draw a divider before the first element
                if (mIsMenuHorizontal) {
                    addDivider(calculateXPosition(0) - mAdapter.mModel.getCellWidth() / 2.0f,
                            getPortraitVerticalDividerYpos(), mDividerSize,
                            getPortraitVerticalDividerHeight());
                } else {
                    addDivider(getLandscapeHorizontalDividerXpos(),
                            calculateYPosition(0) - mAdapter.mModel.getCellHeight() / 2.0f,
                            getLandscapeHorizontalDividerWidth(), mDividerSize);
                }
            }

            // Only horizontal menus are centered. For example, a scene width of 1080 and a total
            // width of 800 leave 280 free, giving a gap of 140.
            float extraGap = 0;
            if (mIsMenuHorizontal) {
                float free = getScene().getWidth() - mAdapter.getTotalWidth();
                if (free > 0) {
                    // extraGap centers the items horizontally in the scene
                    extraGap = free / 2;
                }
            }

            // Item types map to view kinds. Unknown types, kind 0 and unlisted kind-4 types create
            // no view, and later views then shift to lower indexes in mGridItemViews.
            for (int i = 0; i < size; i++) {
                CuiGridItemView entry = null;

                if (mAdapter.mModel.isLoaded() && i >= 0 && i < mAdapter.mModel.getGridItemCount()) {
                    CuiGridItem gridItem = mAdapter.mModel.getGridItem(i);
                    // Map the grid item type to the kind of view that shows it
                    int viewKind;
                    switch (gridItem.mGridItemType) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 18:
                            viewKind = 1;
                            break;
                        case 7:
                        case 8:
                        case 9:
                            viewKind = 2;
                            break;
                        case 10:
                            viewKind = 3;
                            break;
                        case 11:
                            viewKind = 5;
                            break;
                        case 12:
                            viewKind = 6;
                            break;
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            viewKind = 4;
                            break;
                        default:
                            viewKind = 0;
                            break;
                    }
                    if (viewKind != 0) {
                        Scene scene = mAdapter.mScene;
                        CuiGridItemView.CuiGridItemEventListener listener =
                                mAdapter.mCuiGridItemEventListener;
                        CuiGridResource resource = gridItem.mResource;
                        if (gridItem != null) {
                            String label;
                            Bitmap labelBitmap;
                            Bitmap icon;
                            if (resource != null) {
                                icon = resource.getBitmap1();
                                labelBitmap = resource.getLabelBitmap();
                                label = resource.getLabel();
                            } else {
                                icon = null;
                                label = null;
                                labelBitmap = null;
                            }
                            switch (viewKind) {
                                case 1:
                                    entry = new MainMenuGridItemView(scene, listener, gridItem,
                                            icon, label, labelBitmap);
                                    break;
                                case 2:
                                    // Type 9 shares kind 2 with the widget types but is shown as a
                                    // "more" item.
                                    entry = gridItem.mGridItemType == 9
                                            ? new MoreGridItemView(scene, listener, gridItem, icon,
                                                    label, labelBitmap)
                                            : new WidgetGridItemView(scene, listener, gridItem,
                                                    icon, label, labelBitmap);
                                    break;
                                case 3:
                                    entry = new ShortcutGridItemView(scene, listener, gridItem,
                                            icon, label, labelBitmap);
                                    break;
                                case 4:
                                    switch (gridItem.mGridItemType) {
                                        case 13:
                                            entry = new MoreGridItemView(scene, listener, gridItem,
                                                    icon, label, labelBitmap);
                                            break;
                                        case 14:
                                            entry = new WallpaperGridItemView(scene, listener,
                                                    gridItem, icon, label, labelBitmap);
                                            break;
                                        case 15:
                                            entry = new LiveWallpaperGridItemView(scene, listener,
                                                    gridItem, icon, label, labelBitmap);
                                            break;
                                        case 16:
                                            entry = new MoreGridItemView(scene, listener, gridItem,
                                                    icon, label, labelBitmap);
                                            break;
                                        case 17:
                                            entry = new PhotosGridItemView(scene, listener, gridItem,
                                                    icon, label, labelBitmap);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 5:
                                    entry = new GridSizeGridItemView(scene, listener, gridItem,
                                            icon, label, labelBitmap);
                                    break;
                                case 6:
                                    entry = new TransitionGridItemView(scene, listener, gridItem,
                                            icon, label, labelBitmap);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                if (entry != null) {
                    // Subclass hook, called before the entry is positioned and laid out.
                    refreshItemOnPosition(entry, i);

                    float x = calculateXPosition(i);
                    float y = calculateYPosition(i);
                    entry.setPosition(x + extraGap, y);
                    entry.layout(mAdapter.mModel.getCellWidth(), mAdapter.mModel.getCellHeight());
                    mGridItemViews.addChild(entry);

                    if (mShowItemDividers) {
                        if (mIsMenuHorizontal) {
                            if (numOfRows == 1) {
                                addDivider(x + extraGap + entry.getWidth() / 2,
                                        getPortraitVerticalDividerYpos(), mDividerSize,
                                        getPortraitVerticalDividerHeight());
                            } else if (numOfRows == 2) {
                                if (i % 2 == 0) {
                                    addDivider(x + extraGap + entry.getWidth() / 2,
                                            getPortraitVerticalDividerYpos(), mDividerSize,
                                            getPortraitVerticalDividerHeight());
                                    addDivider(x + extraGap,
                                            y + entry.getHeight() / 2, entry.getWidth(),
                                            mDividerSize);
                                }
                            }
                        } else {
                            if (numOfColumns == 1) {
                                addDivider(getLandscapeHorizontalDividerXpos(),
                                        y + entry.getHeight() / 2,
                                        getLandscapeHorizontalDividerWidth(),
                                        mDividerSize);
                            } else if (numOfColumns == 2) {
                                if (i % 2 == 0) {
                                    addDivider(getLandscapeHorizontalDividerXpos(),
                                            y + entry.getHeight() / 2,
                                            getLandscapeHorizontalDividerWidth(),
                                            mDividerSize);
                                    addDivider(x + entry.getWidth() / 2, y, mDividerSize,
                                            entry.getHeight());
                                }
                            }
                        }
                    }
                }
            }
        }
        mScene.invalidate();
    }

    public void onDestroy() {
        // Going first unregisters and destroys the adapter. Its onContentChanged also releases the
        // current item views.
        setAdapter(null);
        final int numOfChildren = mGridItemViews.getNbrChildren();
        for (int i = 0; i < numOfChildren; i++) {
            CuiGridItemView item = (CuiGridItemView)mGridItemViews.getChild(i);
            if (item != null) {
                item.release();
            }
        }
        mGridItemViews.clear();

        mContainer.clear();
        removeTouchController();
        removeScrollbar();
    }

    final void onItemChanged(int position) {
        CuiGridItemView child = getItem(position);
        if (mAdapter != null && child != null) {
            if (position >= 0 && position < mAdapter.mModel.getGridItemCount()) {
                CuiGridModel model = mAdapter.mModel;
                CuiGridResource resource;
                if (model.isLoaded()) {
                    resource = model.getGridItem(position).mResource;
                } else {
                    resource = null;
                }
                if (resource != null) {
                    child.setIcon(resource.getBitmap1());
                    child.setLabelBitmap(resource.getLabelBitmap());
                    child.refreshLabelView(resource.getLabel());
                }
            }
            mScene.invalidateComponent(child);
        }
    }

    protected void refreshItemOnPosition(CuiGridItemView view, int position) {
    }

    /**
     * Connect the specified cui grid view adapter to this view.
     *
     * @param adapter Cui grid view adapter that is attached to this view.
     */
    public final void setAdapter(CuiGridAdapter adapter) {
        // The view owns its adapter: the old one is unregistered before its onDestroy, so it
        // cannot call back into this view while being torn down.
        if (mAdapter != null) {
            mAdapter.mObservable.unregisterObserver(mDataObserver);
            mAdapter.onDestroy();
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.mObservable.registerObserver(mDataObserver);

            // Horizontal bars sit at the bottom-left, raised by mScrollbarOffset. Vertical bars
            // sit at the top-right, moved in by the right inset and down by mHeaderOffset, which
            // is only known after setSize. The recorded start is the origin of the bar's travel in
            // updateFromTouch.
            if (mScrollbar != null) {
                if (mIsMenuHorizontal) {
                    mScrollbar.setSize(getScrollbarHorizontalLength(), mScrollbarThickness);
                    Layouter.place(mScrollbar, 0f, 0f, this, 0f, 1f);

                    mScrollbar.move(0f, -mScrollbarOffset);
                    mScrollbarStartPosition = mScrollbar.getX();
                } else {
                    int displayHeight = DisplayData.getDisplaySizeIncludingBars().y;
                    float scrollbarLength;
                    if (mAdapter != null) {
                        scrollbarLength = displayHeight;
                        // For example, a display height of 1920 over a total height of 3840 gives
                        // a bar of 960. Content shorter than the display gets the full height.
                        float ratio = scrollbarLength / mAdapter.getTotalHeight();
                        if (!(ratio > 1)) {
                            scrollbarLength *= ratio;
                        }
                    } else {
                        scrollbarLength = displayHeight / 3.0f;
                    }
                    mScrollbar.setSize(mScrollbarThickness, scrollbarLength);
                    Layouter.place(mScrollbar, 1f, 0f, this, 1f, 0f);
                    mScrollbar.move(-DisplayData.getRightInset(), mHeaderOffset);
                    mScrollbarStartPosition = mScrollbar.getY();
                }
            }
        }
        // Runs after the swap so scroll bounds and item views reflect the new adapter, or are
        // cleared for null.
        onContentChanged();
    }

    /**
     * Set the x position for the first grid item.
     *
     * @param x the x position
     */
    public final void setGridItemViewsContainerPositionX(float x) {
        mContainer.setX(x);
    }

    /**
     * Set the y position for the first grid item.
     *
     * @param y the y position
     */
    public final void setGridItemViewsContainerPositionY(float y) {
        mContainer.setY(y);
    }

    /**
     * Remember the given index as highlighted and snap the scroll position towards the grid item
     * at that index.
     *
     * @param index The index of the grid item view to select
     */
    public final void setScrollPosition(int index) {
        // The index is stored even without an adapter, so animateOpen can reuse it.
        mHighlightedIndex = index;
        if (mAdapter == null) {
            return;
        }
        if (mIsMenuHorizontal) {
            // Target is the item's offset minus half the bar length, clamped to 0..total minus bar
            // length. For example, index 3, cell width 200, bar 400 and total 1000 give 603 - 200
            // = 403, which is then clamped to 600.
            float position = index * (mAdapter.mModel.getCellWidth() + 1) -
                    mScrollbar.getWidth() / 2;
            if (position < 0) {
                position = 0;
            }
            float maxScrollPosition = mAdapter.getTotalWidth();

            if (position + mScrollbar.getWidth() > maxScrollPosition) {
                position = maxScrollPosition - mScrollbar.getWidth();
            }

            mTouchController.snapTo(position);
        } else {
            float position = index * (mAdapter.mModel.getCellHeight() + 1) -
                    mScrollbar.getHeight() / 2;
            if (position < 0) {
                position = 0;
            }
            float maxScrollPosition = mAdapter.getTotalHeight();

            if (position + mScrollbar.getHeight() > maxScrollPosition) {
                position = maxScrollPosition - mScrollbar.getHeight();
            }

            mTouchController.snapTo(position);
        }
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mBackground.setContentSize(width, height);
        mConsumer.setSize(width, height);
        // Horizontal menus fill the whole view without clipping, and mHeaderOffset keeps its
        // current value.
        if (mIsMenuHorizontal) {
            Layouter.place(mBackground, .5f, 1f, this, .5f, 1f);
            mTouchArea.setSize(width, height);
            mClipContainer.setSize(width, height);
            mContainer.setSizeTo(mClipContainer);
        } else {
            Layouter.place(mBackground, 1f, .5f, this, 1f, .5f);
            if (mHeader != null) {
                mHeader.setSize(width, mHeaderSize);
                Layouter.place(mHeader, .5f, 0f, this, .5f, 0f);
                mHeader.move(0, DisplayData.getTopInset());
                // Includes the top inset. For example, a header of 120 and an inset of 60 give
                // 180, leaving a clip area of 820 in a 1000-high view.
                mHeaderOffset = mHeader.getHeight() + DisplayData.getTopInset();
                mTouchArea.setSize(width, height - mHeaderOffset);
                Layouter.place(mTouchArea, 0.5f, 0f, mHeader, 0.5f, 1f);
                mClipContainer.setSize(width, height - mHeaderOffset);
                mContainer.setSizeTo(mClipContainer);
                Layouter.place(mClipContainer, .5f, 0f, mHeader, .5f, 1f);
                // Clipping keeps scrolled items from drawing over the header and inset.
                mClipContainer.setClippingEnabled(true);

                if (mScrollbar != null) {
                    mScrollbar.setSize(mScrollbarThickness, getScrollbarVerticalLength());
                    Layouter.place(mScrollbar, 1f, 0f, mHeader, 1f, 1f);
                    mScrollbarStartPosition = mScrollbar.getY();
                }
            } else {
                // Without a header, only the top inset is reserved; the content areas are anchored
                // to the bottom-right.
                mHeaderOffset = DisplayData.getTopInset();
                mTouchArea.setSize(width, height - mHeaderOffset);
                Layouter.place(mTouchArea, 1.0f, 1.0f, this, 1.0f, 1.0f);
                mClipContainer.setSize(width, height - mHeaderOffset);
                mContainer.setSizeTo(mClipContainer);
                Layouter.place(mClipContainer, 1f, 1f, this, 1f, 1f);
                mClipContainer.setClippingEnabled(true);
            }
        }
    }

    /**
     * Show all the grid items and their containers in the active grid view.
     */
    public final void showGridItemContainer() {
        mContainer.setVisible(true);
        if (mScrollbar != null) {
            mScrollbar.setVisible(true);
        }
        if (mHasBackground) {
            mBackground.setVisible(true);
        }
        if (mHeader != null) {
            mHeader.setVisible(true);
        }
    }

    final void snapToView(Component view) {
        // A null view is ignored, as getItem may return one.
        if (mTouchController != null && view != null) {
            if (mIsMenuHorizontal) {
                mTouchController.snapTo(view.getX());
            } else {
                mTouchController.snapTo(view.getY());
            }
        }
    }

    /**
     * Called on every move of the touch controller. The scroll ratio is position over the maximum
     * bound, or 1 when that bound is 0 or less (content fits), so the bar then sits at the end of
     * its travel. For example, a bound of 500 and a position of 250 give 0.5; with a view width of
     * 1080 and a bar of 400, the bar travels 680 and sits at start + 340. Horizontal menus always
     * reset the container's Y to 0, while vertical menus keep its current X. Requires an adapter
     * and a scrollable grid.
     */
    final void updateFromTouch() {
        float scrollX = mContainer.getX();
        float scrollY = 0;

        if (mAdapter == null) {
            return;
        } else {
            float scrollRatio = mTouchController.getBoundsMax() > 0f ? mTouchController.getPosition()
                    / mTouchController.getBoundsMax()
                    : 1f;
            if (mIsMenuHorizontal) {
                scrollX = -mTouchController.getPosition();
                float scrollY2 = mScrollbar.getY();
                float scrollbarScrollRangeX = getWidth() -
                        mScrollbar.getWidth();
                float scrollX2 = mScrollbarStartPosition + scrollbarScrollRangeX * scrollRatio;
                mScrollbar.setPosition(scrollX2, scrollY2);
            } else {
                scrollY = -mTouchController.getPosition();
                float scrollX2 = mScrollbar.getX();
                float scrollbarScrollRangeY = getHeight() -
                        mHeaderOffset - mScrollbar.getHeight();
                float scrollY2 = mScrollbarStartPosition + scrollbarScrollRangeY * scrollRatio;
                mScrollbar.setPosition(scrollX2, scrollY2);
            }
        }

        mContainer.setPosition(scrollX, scrollY);
        invalidate();
    }

    private final class CuiGridViewDataObserver implements CuiGridViewObserver {
        CuiGridViewDataObserver() {
        }

        @Override
        public void onChanged() {
            onContentChanged();
        }

        /**
         * Rebuilds every item view first, so getItem() below sees the new views. Model indexes are
         * used as view indexes, which holds only while every model item produced a view.
         */
        @Override
        public void onItemsAppended(List<? extends CuiGridItem> items) {
            onContentChanged();
            if (mAdapter != null && mAdapter.mModel.getGridItemCount() != 0 && items.size() != 0) {

                int visibleItemsCount = 0;
                float currentLength = 0.0f;
                // Sums the lengths of the appended items in list order until one overflows the
                // visible length. For a vertical menu that length excludes the header offset.
                // Items no longer in the model are skipped.
                for (CuiGridItem item : items) {
                    int index = mAdapter.mModel.getGridItems().indexOf(item);
                    if (index == -1) {
                        // The grid item doesn't exists in the list
                        continue;
                    }

                    CuiGridItemView view = getItem(index);
                    boolean fitIn;
                    if (mIsMenuHorizontal) {
                        currentLength += view.getWidth();
                        fitIn = currentLength <= getWidth();
                    } else {
                        currentLength += view.getHeight();
                        fitIn = currentLength <= getHeight() - mHeaderOffset;
                    }
                    if (!fitIn) {
                        break;
                    }
                    visibleItemsCount++;
                }
                int lastPosition = mAdapter.mModel.getGridItemCount() - 1;

                // all appended items fit: snap to the last one
                int snapIndex;
                // If all appended items fit, the last item is shown. Otherwise, say 5 items are
                // appended to reach 20 and 4 fit: snapIndex = 19 - 5 + 2 = 16, clamped to 0..19.
                if (items.size() <= visibleItemsCount) {
                    snapIndex = lastPosition;
                } else {
                    // otherwise snap to the middle of the appended items that fit
                    snapIndex = lastPosition - items.size() + visibleItemsCount / 2;
                    snapIndex = Utils.clamp(snapIndex, 0, lastPosition);
                }
                snapToView(getItem(snapIndex));

                // focus first appended
                int focusIndex = Utils.clamp(lastPosition - items.size() + 1, 0, lastPosition);
                CuiGridItemView focusItem = getItem(focusIndex);
                if (focusItem != null) {
                    mKeyboardFocusManager.focus(focusItem);
                }
            }
        }

        @Override
        public void onViewChanged(int position) {
            onItemChanged(position);
        }
    }

    private final class FadeTask implements Scheduler.Task {
        FadeTask() {
        }

        @Override
        public boolean onUpdate(long dt) {
            // Keeps requesting redraws only while the spring is still moving, and returns false
            // once it is at rest.
            mFadeScrollbarDynamics.update(dt);
            mScrollbar.setAlpha(mFadeScrollbarDynamics.getValue());
            if (!mFadeScrollbarDynamics.isAtRest()) {
                invalidate();
                return true;
            }
            return false;
        }
    }

    private final class SwipeListener extends ListTouchHelper.Listener.Adapter {
        SwipeListener() {
        }

        @Override
        public void onMove(float acceleration) {
            animateScrollbarAlphaTo(0.5f);
            updateFromTouch();
        }

        @Override
        public void onMoveStarted() {
            // The fade task is added only if it is absent, so a running fade is never scheduled
            // twice.
            if (!getScene().hasTask(mFadeScrollbarTask)) {
                getScene().addTask(mFadeScrollbarTask);
            }
            // Cancels touches on the items, so a drag is not also taken as a tap.
            mScene.cancelTouch(mContainer);
        }

        @Override
        public void onStop() {
            if (!getScene().hasTask(mFadeScrollbarTask)) {
                getScene().addTask(mFadeScrollbarTask);
            }
            animateScrollbarAlphaTo(0f);
            invalidate();
        }
    }
}
