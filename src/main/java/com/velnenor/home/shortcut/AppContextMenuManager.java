package com.velnenor.home.shortcut;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.R;
import com.velnenor.home.badge.NotificationData;
import com.velnenor.home.badge.NotificationListener;
import com.velnenor.home.badge.dot.NotificationKeyData;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.desktop.AddItemListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.resource.IconNormalizer;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.ui.pageview.PageItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Opens and closes the app menu of a long pressed item: the item's actions, the app's shortcuts
 * and the app's notifications. One menu is open at a time. While it is open, the notifications it
 * shows follow the notifications of the app.
 */
public final class AppContextMenuManager implements NotificationListener.NotificationsChangedListener {

    private static final String TAG = "AppContextMenuManager";

    /** Duration of the open and close animations. */
    private static final long MENU_ANIMATION_DURATION = 130L;

    /** Duration of the animation that removes the notifications from an open menu. */
    private static final long REMOVE_NOTIFICATIONS_DURATION = 200L;

    /**
     * Told about the life of a menu it opened.
     */
    public interface AppContextMenuModelListener {
        /**
         * Called when the menu has been shown.
         */
        default void onMenuShown() {
        }
    }

    /** Runs the menu's work on the main thread. */
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Context mContext;
    private final PackageHandler mPackageHandler;
    private final Scene mScene;

    /** Parent of the open menu; it is added to the component the menu was opened in. */
    private final Component mMenuRootView;

    /** Width of the menu in pixels. */
    private final int mMenuWidth;

    private IconNormalizer mIconNormalizer;

    private AppContextMenuModel mModel;
    private AppContextMenuView mMenuView;
    private ViewWrapper mMenuViewWrapper;
    private ComponentAnimation mAnimation;
    private boolean mIsClosing;

    /** Reports clicks and swipes on the menu's notification entry. */
    private final NotificationItemContainerView.NotificationItemViewListener
            mNotificationItemViewListener =
            new NotificationItemContainerView.NotificationItemViewListener() {
                @Override
                public void onNotificationSwipeDismissGesture(NotificationData notificationData) {
                    if (mModel != null && mModel.removeNotification(notificationData.key)) {
                        updateNotificationMenu();
                    }
                }

                @Override
                public void onNotificationClicked(NotificationData notificationData) {
                    if (notificationData.intent != null) {
                        try {
                            notificationData.intent.send();
                        } catch (PendingIntent.CanceledException e) {
                            Log.w(TAG, "Notification intent was cancelled", e);
                        }
                    }
                    closeMenuIfNeeded(true);
                }
            };

    /** Asks for the current notifications when one of the menu's app changed. */
    private final Runnable mNotificationRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationListener.doNotificationFullRefresh();
            }
        }
    };

    public AppContextMenuManager(Context context, PackageHandler packageHandler, Scene scene) {
        mContext = context;
        mPackageHandler = packageHandler;
        mScene = scene;
        mMenuRootView = new Component(scene);
        mMenuRootView.setName("AppContextMenuRoot");
        mMenuRootView.setCameraProjection(2);
        mMenuWidth = context.getResources().getDimensionPixelSize(R.dimen.app_context_menu_width);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationListener.addNotificationsChangedListener(this);
        }
    }

    /**
     * Opens the app menu of an item. An open menu is closed first.
     *
     * @param pageItemView        The long pressed item.
     * @param grid                The grid of the item.
     * @param listener            Told about the menu; a {@link AppContextMenuView.MenuViewListener}
     *                            also gets the actions picked in it.
     * @param parent              The component to show the menu in.
     * @param addItemListener     Takes shortcuts that are pinned from the menu, or null.
     * @param isInMultiWindowMode True while the home screen shares the display; shortcuts can not
     *                            be pinned then.
     * @param minYPos             The menu is not placed above this screen position.
     * @return True if the menu was opened.
     */
    public boolean openMenu(PageItemView pageItemView, Grid grid,
            AppContextMenuModelListener listener, Component parent,
            AddItemListener addItemListener, boolean isInMultiWindowMode, int minYPos) {
        if (pageItemView == null || pageItemView.mItem == null || parent == null
                || mAnimation != null) {
            return false;
        }
        closeMenuIfNeeded(false);

        Item item = pageItemView.mItem;
        AppContextMenuModel model = new AppContextMenuModel(item, loadShortcuts(item));
        mModel = model;
        // The listener fills in the notifications of the app when one is connected.
        mNotificationRefreshRunnable.run();

        AppContextMenuView menuView = ViewWrapper.inflate(mContext, R.layout.app_context_menu);
        menuView.setAppContextMenuModel(model);
        if (listener instanceof AppContextMenuView.MenuViewListener) {
            menuView.mListener = (AppContextMenuView.MenuViewListener) listener;
        }
        ShortcutMenuActionBarView actionBar =
                (ShortcutMenuActionBarView) menuView.findViewById(R.id.app_shortcut_action_bar);
        menuView.mShortcutMenuActionBarView = actionBar;
        actionBar.setOnShortcutActionClickListener(menuView);
        actionBar.initAndShowShortcutActionBar(menuView.getShortcutActionBarStyle(), pageItemView,
                mPackageHandler);
        if (!actionBar.hasActions()) {
            actionBar.setVisibility(View.GONE);
        }
        if (!actionBar.hasActions() && !model.hasShortcuts() && !model.hasNotifications()) {
            // Nothing to show for this item.
            mModel = null;
            return false;
        }

        if (model.hasShortcuts()) {
            // Pinning needs a place to add the shortcut to and the launcher apps service; without
            // it the whole entry starts the shortcut.
            boolean hidePin = isInMultiWindowMode || addItemListener == null
                    || !mPackageHandler.hasShortcutHostPermission();
            menuView.createShortcutItems(mPackageHandler, addItemListener, hidePin,
                    getIconNormalizer());
        } else {
            menuView.findViewById(R.id.app_shortcut_container).setVisibility(View.GONE);
        }
        if (model.hasNotifications()) {
            menuView.refreshNotificationMenu(0, 0, mNotificationItemViewListener, false);
        } else {
            menuView.findViewById(R.id.app_notification_menu).setVisibility(View.GONE);
        }

        ViewWrapper menuViewWrapper = new ViewWrapper(mScene, menuView) {
            @Override
            public boolean onTouch(int type, boolean inside, float x, float y, TouchEvent event) {
                // A touch outside closes the menu; a touch inside reaches the menu unless it is
                // still animating. Every touch is consumed.
                if (inside && mAnimation != null) {
                    return true;
                } else if (inside) {
                    return super.onTouch(type, true, x, y, event);
                } else {
                    closeMenuIfNeeded(true);
                }
                return true;
            }
        };
        menuViewWrapper.setTrackTouchFromOutside(true);
        menuViewWrapper.setAutoUpdateViewBounds(true);
        menuViewWrapper.setId(R.id.app_context_menu_view_wrapper);
        menuViewWrapper.setName(AppContextMenuView.class.getSimpleName());
        mMenuView = menuView;
        mMenuViewWrapper = menuViewWrapper;
        mIsClosing = false;

        parent.addChild(mMenuRootView);
        mMenuRootView.addChild(menuViewWrapper);
        menuViewWrapper.setSize(mMenuWidth, -1);

        // Above the item if the whole menu fits there or there is more room above than below,
        // else below it; keepInsideScene then keeps it on screen.
        float menuHeight = menuViewWrapper.getHeight() + menuView.calculatePointerBaseToApexLength();
        float itemTop = pageItemView.getWorldY() + pageItemView.getPointY(0.0f);
        float itemBottom = pageItemView.getWorldY() + pageItemView.getPointY(1.0f);
        boolean placeAbove = itemTop - minYPos >= menuHeight
                || itemTop - minYPos >= mScene.getHeight() - DisplayData.getBottomInset() - itemBottom;
        addPointerArrow(menuView, placeAbove, model, actionBar.hasActions());
        menuViewWrapper.setSize(mMenuWidth, -1);

        if (placeAbove) {
            Layouter.place(menuViewWrapper, 0.5f, 1.0f, pageItemView, 0.5f, 0.0f);
        } else {
            Layouter.place(menuViewWrapper, 0.5f, 0.0f, pageItemView, 0.5f, 1.0f);
        }
        keepInsideScene(menuViewWrapper);
        pointArrowAt(menuView, menuViewWrapper, pageItemView);
        menuViewWrapper.setSize(mMenuWidth, -1);
        Layouter.snapToPixel(menuViewWrapper);

        mAnimation = new ComponentAnimation(menuViewWrapper, MENU_ANIMATION_DURATION);
        mAnimation.setAlpha(0.0f, 1.0f);
        mAnimation.setScaling(0.8f, 1.0f);
        mAnimation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
        mAnimation.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                mAnimation = null;
            }
        });
        mScene.addTask(mAnimation);

        if (listener != null) {
            listener.onMenuShown();
        }
        return true;
    }

    /**
     * Closes the open menu.
     *
     * @param animate True to fade the menu out, false to remove it at once.
     * @return True if a menu was open.
     */
    public boolean closeMenuIfNeeded(boolean animate) {
        if (mMenuViewWrapper == null) {
            return false;
        }
        if (mIsClosing && animate) {
            // Already fading out.
            return true;
        }
        final ViewWrapper menuViewWrapper = mMenuViewWrapper;
        if (!mIsClosing) {
            mIsClosing = true;
            mMenuView.tearDownView();
        }
        if (mAnimation != null) {
            mScene.removeTask(mAnimation);
            mAnimation = null;
        }
        if (animate) {
            mAnimation = new ComponentAnimation(menuViewWrapper, MENU_ANIMATION_DURATION);
            mAnimation.setAlpha(menuViewWrapper.getAlpha(), 0.0f);
            mAnimation.setInterpolator(HomeAnimationUtils.getAccelerateInterpolator());
            mAnimation.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    mAnimation = null;
                    removeMenu(menuViewWrapper);
                }
            });
            mScene.addTask(mAnimation);
        } else {
            removeMenu(menuViewWrapper);
        }
        return true;
    }

    /**
     * @return True while a menu is shown and not closing.
     */
    public boolean isMenuOpen() {
        return mMenuViewWrapper != null && !mIsClosing;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public void onNotificationFullRefresh(List<StatusBarNotification> notifications) {
        AppContextMenuModel model = mModel;
        if (model == null || model.mItem.getPackageName() == null) {
            return;
        }
        List<StatusBarNotification> appNotifications = new ArrayList<>();
        for (StatusBarNotification sbn : notifications) {
            if (model.mItem.getPackageName().equals(sbn.getPackageName())
                    && (model.mItem.getUser() == null || model.mItem.getUser().equals(sbn.getUser()))) {
                appNotifications.add(sbn);
            }
        }
        // Newest first.
        Collections.sort(appNotifications,
                (first, second) -> Long.compare(second.getPostTime(), first.getPostTime()));

        Resources res = mContext.getResources();
        int maxTextWidth = (int) (res.getDimension(R.dimen.app_shortcut_menu_text_width)
                - res.getDimension(R.dimen.app_shortcut_menu_text_start_padding)
                - res.getDimension(R.dimen.app_shortcut_menu_text_end_padding));
        TextPaint titlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        titlePaint.setTypeface(AppContextMenuView.getMenuItemFont(res));
        titlePaint.setTextSize(res.getDimension(R.dimen.app_shortcut_menu_text_size));
        TextPaint labelPaint = new TextPaint(titlePaint);
        labelPaint.setTextSize(res.getDimension(R.dimen.app_notification_text_size));
        List<NotificationData> data = new ArrayList<>();
        for (int rank = 0; rank < appNotifications.size(); rank++) {
            data.add(new NotificationData(appNotifications.get(rank), rank, maxTextWidth,
                    titlePaint, labelPaint, mContext));
        }
        boolean hadNotifications = model.hasNotifications();
        model.setNotifications(data);
        if (mMenuView != null && !mIsClosing && (hadNotifications || model.hasNotifications())) {
            updateNotificationMenu();
        }
    }

    @Override
    public void onNotificationPosted(UserPackage userPackage, NotificationKeyData data,
            boolean updated) {
        if (isMenuOfPackage(userPackage)) {
            mHandler.removeCallbacks(mNotificationRefreshRunnable);
            mHandler.post(mNotificationRefreshRunnable);
        }
    }

    @Override
    public void onNotificationRemoved(UserPackage userPackage, NotificationKeyData data) {
        if (isMenuOfPackage(userPackage) && mModel.removeNotification(data.notificationKey)) {
            updateNotificationMenu();
        }
    }

    private boolean isMenuOfPackage(UserPackage userPackage) {
        return mModel != null && mMenuView != null && !mIsClosing
                && userPackage.equals(mModel.mItem.getPackageName(), mModel.mItem.getUser());
    }

    /**
     * Gets the shortcuts the app of an item offers: static ones before dynamic ones, each group
     * in rank order. Only apps started from their launcher activity have them in the menu.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private List<ShortcutInfo> loadShortcuts(Item item) {
        boolean hasShortcuts = item instanceof ActivityItem
                || (item instanceof ShortcutItem && ((ShortcutItem) item).isLauncherShortcut());
        if (!hasShortcuts || !CompatUtils.hasNougatMR1OrHigher()
                || item.getPackageName() == null || item.getUser() == null) {
            return Collections.emptyList();
        }
        List<ShortcutInfo> shortcuts = new ArrayList<>(
                mPackageHandler.getShortcuts(item.getPackageName(), item.getUser()));
        Collections.sort(shortcuts, (lhs, rhs) -> lhs.isDynamic() != rhs.isDynamic()
                ? (lhs.isDynamic() ? 1 : -1)
                : Integer.compare(lhs.getRank(), rhs.getRank()));
        return shortcuts;
    }

    private IconNormalizer getIconNormalizer() {
        if (mIconNormalizer == null) {
            mIconNormalizer = new IconNormalizer(mContext,
                    mContext.getResources().getDimensionPixelSize(R.dimen.icon_image_size));
        }
        return mIconNormalizer;
    }

    /**
     * Adds the arrow that points at the item: at the bottom of a menu above the item, at the top,
     * turned upside down, of a menu below it.
     */
    private void addPointerArrow(AppContextMenuView menuView, boolean placeAbove,
            AppContextMenuModel model, boolean hasActions) {
        ImageView arrow = new ImageView(mContext);
        arrow.setImageResource(R.drawable.shortcutmenu_pointer);
        arrow.setId(R.id.app_shortcut_menu_arrow_image_view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        menuView.mPointerArrow = arrow;
        if (placeAbove) {
            menuView.mContextMenuPlacement = 1;
            menuView.addView(arrow, params);
            // The last part of the menu is the action bar only when nothing else is shown.
            menuView.mPointerAttachedToActionBar = !model.hasShortcuts()
                    && !model.hasNotifications();
        } else {
            menuView.mContextMenuPlacement = 0;
            arrow.setScaleY(-1.0f);
            menuView.addView(arrow, 0, params);
            menuView.mPointerAttachedToActionBar = hasActions;
        }
        menuView.updatePointerColor();
    }

    /**
     * Moves the arrow sideways so that it points at the centre of the item.
     */
    private static void pointArrowAt(AppContextMenuView menuView, ViewWrapper menuViewWrapper,
            PageItemView pageItemView) {
        float menuLeft = menuViewWrapper.getWorldX() + menuViewWrapper.getPointX(0.0f);
        float itemCentre = pageItemView.getWorldX() + pageItemView.getPointX(0.5f);
        int arrowWidth = menuView.calculatePointerBaseLength();
        int maxMargin = Math.max(0, Math.round(menuViewWrapper.getWidth()) - arrowWidth);
        int margin = Math.round(itemCentre - menuLeft - arrowWidth / 2.0f);
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) menuView.mPointerArrow.getLayoutParams();
        params.leftMargin = Math.max(0, Math.min(maxMargin, margin));
        menuView.mPointerArrow.setLayoutParams(params);
    }

    /**
     * Moves the menu sideways and up or down so that it stays within the scene; a menu taller
     * than the scene keeps its top on screen.
     */
    private void keepInsideScene(ViewWrapper menuViewWrapper) {
        float left = menuViewWrapper.getWorldX() + menuViewWrapper.getPointX(0.0f);
        float right = left + menuViewWrapper.getWidth();
        float minLeft = DisplayData.getLeftInset();
        float maxRight = mScene.getWidth() - DisplayData.getRightInset();
        if (right > maxRight) {
            menuViewWrapper.move(maxRight - right, 0);
        } else if (left < minLeft) {
            menuViewWrapper.move(minLeft - left, 0);
        }
        float top = menuViewWrapper.getWorldY() + menuViewWrapper.getPointY(0.0f);
        float bottom = top + menuViewWrapper.getHeight();
        float minTop = DisplayData.getTopInset();
        float maxBottom = mScene.getHeight() - DisplayData.getBottomInset();
        if (top < minTop) {
            menuViewWrapper.move(0, minTop - top);
        } else if (bottom > maxBottom) {
            menuViewWrapper.move(0, Math.max(minTop - top, maxBottom - bottom));
        }
    }

    /**
     * Shows the current notifications of the model in the open menu, or takes the notification
     * part away when there are none left.
     */
    final void updateNotificationMenu() {
        AppContextMenuView menuView = mMenuView;
        if (menuView == null || mModel == null) {
            return;
        }
        View notificationMenu = menuView.findViewById(R.id.app_notification_menu);
        if (mModel.hasNotifications()) {
            boolean wasHidden = notificationMenu.getVisibility() != View.VISIBLE;
            notificationMenu.setVisibility(View.VISIBLE);
            menuView.refreshNotificationMenu(0, 0, mNotificationItemViewListener, true);
            if (wasHidden) {
                mMenuViewWrapper.setSize(mMenuWidth, -1);
            }
        } else if (notificationMenu.getVisibility() == View.VISIBLE
                && menuView.mRemoveNotificationMenuAnimation == null) {
            removeNotificationMenu(menuView, notificationMenu);
        }
    }

    /**
     * Collapses the notification part of the menu while the part next to it slides over it, then
     * shrinks the menu. The menu keeps the edge that is next to the item in place.
     */
    private void removeNotificationMenu(AppContextMenuView menuView, View notificationMenu) {
        int height = notificationMenu.getMeasuredHeight();
        boolean menuAbove = menuView.mContextMenuPlacement == 1;
        // A menu above the item keeps its bottom edge: the part above slides down. A menu below
        // keeps its top edge: the part below slides up.
        View slidingView = menuAbove ? menuView.mShortcutMenuActionBarView
                : menuView.findViewById(R.id.app_shortcut_container);
        menuView.mNotificationMenuAlignment = menuAbove ? 1 : 2;
        AppContextMenuOutlineProvider outlineProvider = new AppContextMenuOutlineProvider(
                new Rect(0, 0, notificationMenu.getMeasuredWidth(), height));
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(REMOVE_NOTIFICATIONS_DURATION);
        animator.setInterpolator(HomeAnimationUtils.getAccelerateDecelerateInterpolator());
        if (menuAbove) {
            animator.addUpdateListener(
                    new AppContextMenuView.RemoveBottomAlignedNotificationMenuListener(
                            notificationMenu, slidingView, 0.0f, height, outlineProvider));
        } else {
            animator.addUpdateListener(
                    new AppContextMenuView.RemoveTopAlignedNotificationMenuListener(
                            notificationMenu, slidingView, 0.0f, -height, outlineProvider));
        }
        AnimatorSet animation = new AnimatorSet();
        animation.play(animator);
        animation.addListener(new RemoveNotificationMenuAnimationListener(menuView, notificationMenu, outlineProvider,
                slidingView, mMenuViewWrapper, mMenuViewWrapper.getHeight() - height,
                height / 2.0f));
        menuView.mRemoveNotificationMenuAnimation = animation;
        animation.start();
    }

    private void removeMenu(ViewWrapper menuViewWrapper) {
        menuViewWrapper.removeFromScene();
        mMenuRootView.removeFromScene();
        if (menuViewWrapper == mMenuViewWrapper) {
            mMenuViewWrapper = null;
            mMenuView = null;
            mModel = null;
            mIsClosing = false;
        }
    }
}
