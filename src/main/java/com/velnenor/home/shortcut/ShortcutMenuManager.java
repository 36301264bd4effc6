package com.velnenor.home.shortcut;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.R;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.desktop.AddItemListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.util.CompatUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Responsible for keeping track, opening and closing the app shortcut menu.
 */
public final class ShortcutMenuManager {

    private final Context mContext;
    private final Scene mScene;
    private final Component mMenuRootView;
    /**
     * Non-null exactly while an open or close animation is scheduled. onFinish clears it, and the
     * whole class treats it as the busy flag.
     */
    private ShortcutMenuAnimation mAnimation;
    private final PackageHandler mPackageHandler;

    /**
     * Abstract class shared between open and close shortcut menu animations.
     */
    private abstract class ShortcutMenuAnimation extends Animation {
        public final ViewWrapper menuView;

        public ShortcutMenuAnimation(ViewWrapper menuView) {
            super(130);
            this.menuView = menuView;
        }

        @Override
        public void onUpdate(float position, float delta) {
            // Open runs position 0 to 1 and close 1 to 0, so this one update serves both. Scaling
            // the clipped root's size reveals or hides the menu from the pivot.
            float factor = Utils.decelerate(position, 2.0f);
            menuView.setAlpha(factor);
            mMenuRootView.setWidth(menuView.getWidth() * factor);
            mMenuRootView.setHeight(menuView.getHeight() * factor);
            mScene.invalidateComponent(menuView);
        }

        @Override
        public void onFinish() {
            // Clearing this lets a new open or close start.
            mAnimation = null;
        }

        public abstract boolean isOpenAnimation();

    }

    private class OpenShortcutMenuAnimation extends ShortcutMenuAnimation {

        public OpenShortcutMenuAnimation(ViewWrapper menuView) {
            super(menuView);
            setRange(0, 1);
        }

        @Override
        public boolean isOpenAnimation() {
            return true;
        }

        @Override
        public String toString() {
            return "OpenShortcutMenuAnimation of " + menuView;
        }
    }

    private class CloseShortcutMenuAnimation extends ShortcutMenuAnimation {

        public CloseShortcutMenuAnimation(ViewWrapper menuView) {
            super(menuView);
            setRange(1, 0);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // The menu leaves the scene only once the close animation ends. super runs first so
            // mAnimation is already null.
            removeMenuFromSceneIfNeeded();
        }

        @Override
        public boolean isOpenAnimation() {
            return false;
        }

        @Override
        public String toString() {
            return "CloseShortcutMenuAnimation of " + menuView;
        }
    }

    /**
     * Constructor
     * @param context context
     * @param packageHandler used to query the shortcuts of a package
     * @param scene the scene the menu is shown in
     */
    public ShortcutMenuManager(Context context, PackageHandler packageHandler, Scene scene) {
        mScene = scene;
        mContext = context;
        mPackageHandler = packageHandler;
        mMenuRootView = new Component(scene);
        mMenuRootView.setCameraProjection(2);
        // Clipping lets the shrinking root width and height crop the menu while it animates.
        mMenuRootView.setClippingEnabled(true);
        mMenuRootView.setAlpha(0);
    }

    /**
     * Opens the shortcut menu anchored to the supplied pageItemView.
     * @param pageItemView that the menu is anchored to
     * @param shortcutMenuCallbacks callback to be able to interact with the launcher.
     * @param parent component that parents the shortcut menu
     * @param grid current grid
     * @param addItemListener for drop on pin interaction
     * @param pinEnabled whether a pin will be enabled (when support for pinning is enabled for the
     *            current user)
     * @param minYPos the minimum y position where the menu is allowed to place itself
     * @return true if the menu was opened, else false.
     */
    @TargetApi(25)
    public boolean openMenu(PageItemView pageItemView,
            ShortcutMenuView.ShortcutMenuViewListener shortcutMenuCallbacks,
            Component parent, Grid grid, AddItemListener addItemListener, boolean pinEnabled,
            int minYPos) {
        boolean opened = false;
        // Opening is refused while either animation runs or without a parent.
        if (!isAnimationRunning() && parent != null) {
            Item item = pageItemView.getItem();
            if (item instanceof ActivityItem
                    || item instanceof ShortcutItem) {

                // Removes any leftover menu so the root holds a single wrapper, since
                // getMenuViewWrapper looks it up by id.
                removeMenuFromSceneIfNeeded();

                LinearLayout container = new LinearLayout(mContext);
                View inflatedShortcutLayout = LayoutInflater.from(mContext)
                        .inflate(R.layout.app_shortcut_menu, container);
                ShortcutMenuView shortcutMenuView = (ShortcutMenuView) inflatedShortcutLayout
                        .findViewById(R.id.app_shortcut_menu_view);
                ViewWrapper menuViewWrapper = new ViewWrapper(mScene, inflatedShortcutLayout) {
                    @Override
                    public boolean onTouch(int type, boolean inside, float x, float y,
                            TouchEvent event) {
                        // A touch inside during an animation closes at once without animating. A
                        // touch outside starts an animated close. Only an inside touch while idle
                        // reaches the menu. Every touch is reported as consumed.
                        if (inside && isAnimationRunning()) {
                            closeMenuIfNeeded(false);
                        } else if (inside) {
                            return super.onTouch(type, true, x, y, event);
                        } else {
                            closeMenuIfNeeded(true);
                        }
                        return true;
                    }
                };
                // Needed so taps outside the menu reach onTouch and close it.
                menuViewWrapper.setTrackTouchFromOutside(true);
                menuViewWrapper.setAutoUpdateViewBounds(true);
                menuViewWrapper.setId(R.id.app_shortcut_menu_view_wrapper);
                menuViewWrapper.setName(ShortcutMenuView.class.getSimpleName());
                menuViewWrapper.setVisible(true);

                // A ShortcutItem that is not an activity shortcut gets no app shortcuts.
                List<ShortcutInfo> shortcuts = item instanceof ShortcutItem
                        && !((ShortcutItem) item).isLauncherShortcut()
                        ? Collections.emptyList()
                        : mPackageHandler.getShortcuts(item.getPackageName(), item.getUser());
                LauncherAppsCompat launcherAppsCompat =
                        LauncherAppsCompat.getInstance(mContext);

                sortShortcuts(shortcuts);

                // Space between the item's top edge and minYPos. For example, worldY 500, height
                // 100 and minYPos 150 give 300.
                int freeSpaceAbove = (int) (pageItemView.getWorldY() -
                        pageItemView.getHeight() / 2.0f - minYPos);
                // Space between the item's bottom edge and the scene bottom, less the bottom
                // inset.
                int freeSpaceBelow = (int) (mScene.getHeight() - DisplayData.getBottomInset()
                        - pageItemView.getWorldY() - pageItemView.getHeight() / 2.0f);

                int freeSpace = freeSpaceAbove > freeSpaceBelow ? freeSpaceAbove : freeSpaceBelow;

                shortcutMenuView.initAndShowShortcutMenu(shortcuts,
                        pageItemView, launcherAppsCompat, mPackageHandler, shortcutMenuCallbacks,
                        freeSpace, addItemListener, pinEnabled, shortcuts.isEmpty()
                        ? 2
                        : 0);
                parent.addChild(mMenuRootView);
                mMenuRootView.addChild(menuViewWrapper);
                // Size is read only after the menu is initialised and added, so it reflects the
                // shortcut content.
                float menuWidth = menuViewWrapper.getWidth();
                float menuHeight = menuViewWrapper.getHeight();

                // The menu goes above only if it fits there entirely. Otherwise it goes below,
                // even when that side is smaller.
                boolean placeAbove = freeSpaceAbove >= menuHeight;
                // An item in the right-most column always opens its menu to the left.
                boolean isOnRightMostColumn = pageItemView.getItem().mLocation.grid.col + 1
                        == grid.getNumCols();
                boolean placeToRightSide = !isOnRightMostColumn
                        && (mScene.getWidth() - DisplayData.getRightInset()
                        - pageItemView.getWorldX() >= menuWidth);

                // The item's centre lines up with 15% or 85% of the menu width.
                float horizontalPosition = placeToRightSide ? 0.15f : 0.85f;
                float horizontalPivotPadding = 0;
                ImageView pointerArrow = shortcutMenuView.getPointerArrowImageView();
                if (pointerArrow != null && shortcutMenuView.getWidth() > 0) {
                    // Half the arrow width as a fraction of the menu width, so the menu grows from
                    // the arrow. For example, arrow 40 and menu 400 give 0.05, so the pivot sits
                    // at 0.05 or 0.95. The width check avoids dividing by zero.
                    horizontalPivotPadding = pointerArrow.getWidth()
                            / (2.0f * shortcutMenuView.getWidth());
                }
                float horizontalPivotPoint = placeToRightSide
                        ? 0 + horizontalPivotPadding
                        : 1.0f - horizontalPivotPadding;
                // When above, the menu grows upward from its bottom edge.
                float verticalPivotPoint = placeAbove ? 1 : 0;
                mMenuRootView.setPivotPoint(horizontalPivotPoint, verticalPivotPoint);

                if (placeAbove) {
                    // Root and wrapper share one anchor so the wrapper stays inside the root's
                    // clip.
                    Layouter.place(mMenuRootView, horizontalPosition,
                            1.0f, pageItemView, 0.5f, 0.0f);
                    Layouter.place(menuViewWrapper, horizontalPosition,
                            1.0f, pageItemView, 0.5f, 0.0f);
                } else {
                    Layouter.place(mMenuRootView, horizontalPosition,
                            0.0f, pageItemView, 0.5f, 1.0f);
                    Layouter.place(menuViewWrapper, horizontalPosition,
                            0.0f, pageItemView, 0.5f, 1.0f);
                }
                shortcutMenuView.setPointerArrowPosition(!placeAbove, !placeToRightSide,
                        shortcuts.isEmpty());

                mAnimation = new OpenShortcutMenuAnimation(menuViewWrapper);
                mScene.addTask(mAnimation);
                opened = true;
            }
        }

        return opened;
    }

    /**
     * Closes the shortcut menu if it is not close already.
     * @param animate true if the menu should animate closed, and false if the menu
     *     should be removed without an animation.
     * @return true if a menu was closed, else false.
     */
    public boolean closeMenuIfNeeded(boolean animate) {
        boolean closed = false;

        if (CompatUtils.isAppShortcutFunctionalitySupported()) {
            // A non-animated close, or a close during opening, cancels the animation and removes
            // the menu at once. Otherwise a close animation starts unless one is already running.
            if (!animate || isOpenAnimationRunning()) {
                removeAnimationIfNeeded();

                closed = removeMenuFromSceneIfNeeded();

            } else if (!isCloseAnimationRunning()) {
                // The view is torn down before animating out. removeMenuFromSceneIfNeeded tears it
                // down again when the animation finishes.
                tearDownShortcutMenuView();
                ViewWrapper menuViewWrapper = getMenuViewWrapper();
                if (menuViewWrapper != null) {
                    mAnimation = new CloseShortcutMenuAnimation(menuViewWrapper);
                    mScene.addTask(mAnimation);
                    closed = true;
                }
            }
        }
        return closed;
    }

    /**
     * Sorts the supplied shortcut info list in the order that the shortcuts should be
     * displayed in the menu.
     * @param shortcutInfos to sort
     */
    @TargetApi(25)
    private static void sortShortcuts(List<ShortcutInfo> shortcutInfos) {
        // ShortcutInfo exists only from API 25.
        if (CompatUtils.hasNougatMR1OrHigher()) {
            if (shortcutInfos != null) {
                //Non-dynamic shortcuts come before dynamic ones,
                //within each group the shortcuts are ordered by rank
                shortcutInfos.sort(new Comparator<ShortcutInfo>() {
                    @Override
                    public int compare(ShortcutInfo lhs, ShortcutInfo rhs) {
                        // Non-dynamic shortcuts come first, then each group is ordered by rank.
                        // For example, dynamic rank 0 sorts after static rank 3.
                        return !(lhs.isDynamic() == rhs.isDynamic())
                                ? (lhs.isDynamic() ? 1 : -1)
                                : Integer.compare(lhs.getRank(), rhs.getRank());
                    }
                });
            }
        }
    }

    /**
     * Removes the menu from the scene if necessary. So if menu already
     * is closed no call will be made unnecessarily to the scene graph.
     * @return true if something was removed from the scene graph.
     */
    private boolean removeMenuFromSceneIfNeeded() {
        //Clean up before closing the menu
        tearDownShortcutMenuView();

        ViewWrapper menuViewWrapper = getMenuViewWrapper();
        if (menuViewWrapper != null) {
            menuViewWrapper.removeFromScene();
        }
        // Resetting the size makes the next open start collapsed.
        mMenuRootView.setWidth(0);
        mMenuRootView.setHeight(0);
        // True only if the root was still attached.
        return mMenuRootView.removeFromScene();
    }

    /**
     * Performs cleanup of the menu view container.
     */
    private void tearDownShortcutMenuView() {
        ViewWrapper menuViewWrapper = getMenuViewWrapper();
        if (menuViewWrapper != null) {
            ShortcutMenuView shortcutMenuView = (ShortcutMenuView) menuViewWrapper.getView()
                    .findViewById(R.id.app_shortcut_menu_view);
            // The cast relies on the wrapper holding the inflated app_shortcut_menu layout.
            shortcutMenuView.tearDownView();
        }
    }

    private ViewWrapper getMenuViewWrapper() {
        ViewWrapper menuViewWrapper = (ViewWrapper) mMenuRootView.findById(
                R.id.app_shortcut_menu_view_wrapper);
        return menuViewWrapper;
    }

    private void removeAnimationIfNeeded() {
        if (isAnimationRunning()) {
            mScene.removeTask(mAnimation);
            mAnimation = null;
        }
    }

    private boolean isAnimationRunning() {
        return mAnimation != null;
    }

    private boolean isOpenAnimationRunning() {
        return mAnimation != null && mAnimation.isOpenAnimation();
    }

    private boolean isCloseAnimationRunning() {
        return mAnimation != null && !mAnimation.isOpenAnimation();
    }
}
