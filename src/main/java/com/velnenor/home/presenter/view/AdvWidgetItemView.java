/*
 * Hosts an advanced widget inside a page item by wrapping its host view in an AdvWidgetComponent.
 * When the widget can't be shown, it shows a labelled placeholder instead. setAdvancedWidget is
 * the entry point: it keeps an already attached host view; otherwise it detaches the old component
 * and either initializes and attaches the new widget or falls back to the placeholder and tracks a
 * non-fatal error. Size, touch enablement and lifecycle callbacks are forwarded to whichever
 * children exist, and onRelease removes both. For hardware-layer widgets, cached drawing is turned
 * off while focused and back on when defocused.
 */
package com.velnenor.home.presenter.view;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.TouchBlockingPageItemView;
import com.velnenor.home.ui.widget.AdvWidgetException;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.AdvWidgetHostView;
import com.velnenor.home.ui.widget.AdvWidgetProviderInfo;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

/**
 * View representing an {@link AdvWidgetItem}.
 */
public final class AdvWidgetItemView extends TouchBlockingPageItemView implements HasViewWrapper {

    /**
     * Null whenever no widget is attached; each forwarder below checks it before use.
     */
    public AdvWidgetComponent mAdvWidgetComponent;
    /**
     * Created lazily on first show, then only toggled visible or hidden until onRelease drops it.
     */
    private WidgetPlaceholderView mWidgetPlaceholderView;
    /**
     * Copied from the provider info's useHardwareLayer when a widget is attached; it drives the
     * cached-drawing switches in onFocus and onDefocus.
     */
    private boolean mHardwareLayer;

    /**
     * Construct an AdvWidgetItemView.
     * @param scene The {@link Scene} the AdvWidgetItemView is added to.
     * @param item The {@link AdvWidgetItem} to be represented by the AdvWidgetItemView.
     * @param listener The PageItemViewListener.
     */
    public AdvWidgetItemView(final Scene scene, final Item item,
            final PageItemViewListener listener) {
        super(scene, item, listener);
        // Turns off the click-animation flag inherited from the base view.
        mAnimateClick = false;
        // The package name is the name at first; setAdvancedWidget later replaces it with the
        // provider label or clears it.
        setName(item.getPackageName());
    }

    /**
     * Gets the widget's default padding.
     * @return the default widget padding.
     */
    @Override
    public Rect getDefaultPadding() {
        return WidgetSizeCalculator.getWidgetDefaultPaddingFromResources(getScene().getContext());
    }

    /**
     * Returns the resize info of the wrapped widget.
     * @return A {@link PageItemView.ResizeInfo} instance, or null if the widget
     * is missing or not resizable.
     */
    @Override
    public PageItemView.ResizeInfo getResizeInfo() {
        AdvWidgetProviderInfo advWidgetProviderInfo = null;
        // The provider info is reached through the component's widget, so without a component
        // there is no resize info.
        if (mAdvWidgetComponent != null) {
            advWidgetProviderInfo = mAdvWidgetComponent.mHomeAdvWidget.mAdvWidgetProviderInfo;
        }
        if (advWidgetProviderInfo == null
                || advWidgetProviderInfo.resizeMode == 0) {
            return null;
        }

        PageItemView.ResizeInfo widgetResizeInfo = new PageItemView.ResizeInfo();
        widgetResizeInfo.mode = advWidgetProviderInfo.resizeMode;
        // The smaller of the resize minimum and the plain minimum is used; for example,
        // minResizeSpanX 1 and minSpanX 2 give minSpanX 1.
        widgetResizeInfo.minSpanX = Math.min(
                advWidgetProviderInfo.minResizeSpanX, advWidgetProviderInfo.minSpanX);
        widgetResizeInfo.minSpanY = Math.min(
                advWidgetProviderInfo.minResizeSpanY, advWidgetProviderInfo.minSpanY);
        return widgetResizeInfo;
    }

    @Override
    protected void doLongPress(final float x, final float y) {
        super.doLongPress(x, y);
    }

    @Override
    public void setTouchEnabled(final boolean enabled) {
        super.setTouchEnabled(enabled);
        if (mAdvWidgetComponent != null) {
            // The wrapped widget follows the same touch setting as this item.
            mAdvWidgetComponent.setTouchEnabled(enabled);
        }
    }

    @Override
    public ViewWrapper getViewWrapper() {
        return mAdvWidgetComponent;
    }

    /**
     * Builds the localized loading-error string, followed on a new line by the widget's class name
     * when a widget is given.
     */
    private String createErrorLabel(final HomeAdvWidget advWidget) {
        String errorLabel;
        Resources resources = getScene().getContext().getResources();
        StringBuilder labelBuilder = new StringBuilder(
                resources.getString(R.string.home_error_loading_widget));
        if (advWidget != null) {
            labelBuilder.append('\n').append(advWidget.getClassName());
        }
        errorLabel = labelBuilder.toString();
        return errorLabel;
    }

    /**
     * Shows or hides the placeholder and returns true only when it goes from absent or hidden to
     * visible. Callers track an error only on that return, so a placeholder that is already
     * showing is not reported again.
     */
    private boolean showWidgetPlaceHolderView(final boolean show, final HomeAdvWidget advWidget) {
        boolean isNewView = false;
        if (show) {
            if (mWidgetPlaceholderView == null) {
                Scene scene = getScene();
                String label = null;
                if (advWidget != null) {
                    AdvWidgetProviderInfo info = advWidget.mAdvWidgetProviderInfo;
                    // The provider's label is used when provider info exists; without info, the
                    // error label names the widget's class.
                    if (info != null) {
                        label = advWidget.mAdvWidgetProviderInfo.label;
                    } else {
                        label = createErrorLabel(advWidget);
                    }
                }
                // Covers both a null widget and a provider whose label is null.
                if (label == null) {
                    label = createErrorLabel(null);
                }
                mWidgetPlaceholderView = new WidgetPlaceholderView(scene, label);
                // Placed right after the blocking area in child order, the same slot the widget
                // component takes.
                addChildAfter(mBlockingArea, mWidgetPlaceholderView);
                isNewView = true;
            } else {
                if (!mWidgetPlaceholderView.isSetToVisible()) {
                    isNewView = true;
                }
            }
            mWidgetPlaceholderView.setVisible(true);
        } else if (mWidgetPlaceholderView != null) {
            mWidgetPlaceholderView.setVisible(false);
        }
        return isNewView;
    }

    @Override
    public void onLayout(final int width, final int height, final int colSpan, final int rowSpan) {
        // Only width and height are used; the column and row spans are ignored.
        setSize(width, height);
    }

    @Override
    public void setSize(final float width, final float height) {
        // Whichever children exist are kept at the item's own size.
        super.setSize(width, height);
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.setSize(width, height);
        }
        if (mWidgetPlaceholderView != null) {
            mWidgetPlaceholderView.setSize(width, height);
        }
    }

    @Override
    public boolean supportsScaleAnimation() {
        return true;
    }

    /**
     * Sets an advanced widget to be displayed. Provide null if the
     * widget is not found or a widget wasn't bound successfully.
     * @param homeAdvWidget the HomeAdvWidget to display.
     * @param advWidgetManager the adv widget manager in use in home
     * @param isDefaultItem True if this item is part of default setup.
     * @param isSafeMode Is true when safe mode is enabled.
     */
    public void setAdvancedWidget(final HomeAdvWidget homeAdvWidget,
            final HomeAdvWidgetManager advWidgetManager,
            final boolean isDefaultItem, final boolean isSafeMode) {
        // An attached component is kept only when the new widget has the very same host view; in
        // every other case it is torn down first.
        if (mAdvWidgetComponent != null) {
            if (homeAdvWidget == null
                    || mAdvWidgetComponent.mHomeAdvWidget == null
                    || homeAdvWidget.mHostView == null
                    || homeAdvWidget.mHostView != mAdvWidgetComponent.mHomeAdvWidget.mHostView) {
                // The not-focusable property is removed before detaching, and the name and
                // description are cleared until a new widget supplies them.
                mAdvWidgetComponent.removeProperty("KeyboardFocusManager.NotFocusable");
                removeChild(mAdvWidgetComponent);

                mAdvWidgetComponent = null;

                setName("");
                getButton().setDescription("");
            } else {
                // The widget is already attached so no need to update anything
                return;
            }
        }

        // Hide any previous placeholder view
        showWidgetPlaceHolderView(false, homeAdvWidget);
        if (homeAdvWidget != null) {
            // In safe mode the widget is never initialized: non-default items show the
            // placeholder, default items show nothing, and no error is tracked.
            if (isSafeMode) {
                showWidgetPlaceHolderView(!isDefaultItem, homeAdvWidget);
                return;
            }
            // A widget is attached only if initialization succeeds and the host view is non-null.
            boolean initialized = advWidgetManager.initializeWidget(homeAdvWidget);
            if (initialized
                    && homeAdvWidget.mHostView != null) {
                AdvWidgetHostView hostView = homeAdvWidget.mHostView;
                // A host view still inside another wrapper container is detached first, since an
                // Android view can have only one parent.
                if (hostView.getParent() instanceof ViewWrapper.ViewWrapperContainer) {
                    ViewGroup parent = (ViewGroup) hostView.getParent();
                    parent.removeView(hostView);
                }
                // A fresh container is created for each attachment.
                ViewWrapper.ViewWrapperContainer container =
                        new WidgetItemViewCreator.FindBlockingContainer(getScene().getContext());
                mAdvWidgetComponent = new AdvWidgetComponent(getScene(), homeAdvWidget,
                        container);

                // Marks the component not focusable for the keyboard focus manager; the teardown
                // path above removes this mark again.
                mAdvWidgetComponent.setProperty(
                        "KeyboardFocusManager.NotFocusable");
                addChildAfter(mBlockingArea, mAdvWidgetComponent);
                // The provider label becomes both the item name and the button's description.
                setName(homeAdvWidget.mAdvWidgetProviderInfo.label);
                getButton().setDescription(homeAdvWidget.mAdvWidgetProviderInfo.label);

                // The lifecycle state is refreshed before it is read below.
                updateLifecycleState();
                mHardwareLayer = homeAdvWidget.mAdvWidgetProviderInfo.useHardwareLayer;
                // Hardware-layer widgets start with cached drawing on unless the lifecycle state
                // is 4; onFocus turns it off.
                if (mHardwareLayer && mLifeCycleState != 4) {
                    mAdvWidgetComponent.setCachedDrawingEnabled(true);
                }
            } else {
                // Default items never show the placeholder, so their failures are not tracked. For
                // other items, the error is tracked only when the placeholder newly appears.
                boolean itemShown = showWidgetPlaceHolderView(!isDefaultItem, homeAdvWidget);
                if (itemShown) {
                    StringBuilder messageBuilder = new StringBuilder();
                    if (!initialized) {
                        messageBuilder.append("initialization failed, ");
                    }
                    if (homeAdvWidget.mHostView == null) {
                        messageBuilder.append("host view is null, ");
                    }
                    // The message lists the checks that failed, then a description of the widget's
                    // package and class. For example, a failed init with a null host view yields
                    // "initialization failed, host view is null, " followed by the description.
                    messageBuilder.append(
                            AdvWidgetExceptionHandler.buildWidgetDescription(
                                    getScene().getContext(), homeAdvWidget.getPackageName(),
                                    homeAdvWidget.getClassName()));
                    trackErrorLoadingWidget(messageBuilder.toString());
                }
            }
        } else {
            // A null widget still gets a placeholder for non-default items, and the error is
            // tracked only outside safe mode.
            boolean itemShown = showWidgetPlaceHolderView(!isDefaultItem, null);
            if (itemShown && !isSafeMode) {
                trackErrorLoadingWidget("HomeAdvWidget is null");
            }
        }

    }

    @Override
    public boolean supportResizing() {
        return true;
    }

    @Override
    public void onRelease() {
        // Releasing both children lets a later setAdvancedWidget start from nothing.
        if (mAdvWidgetComponent != null) {
            removeChild(mAdvWidgetComponent);
            mAdvWidgetComponent = null;
        }

        if (mWidgetPlaceholderView != null) {
            removeChild(mWidgetPlaceholderView);
            mWidgetPlaceholderView = null;
        }
    }

    /**
     * This and the following lifecycle callbacks reach the wrapped widget only while a component
     * is attached; otherwise they are dropped.
     */
    @Override
    public void onCreate() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.mHomeAdvWidget.onCreate();
        }
    }

    @Override
    public void onStart() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.mHomeAdvWidget.onStart();
        }
    }

    @Override
    public void onResume() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.mHomeAdvWidget.onResume();
        }
    }

    @Override
    public void onFocus() {
        if (mAdvWidgetComponent != null) {
            // Hardware-layer widgets drop cached drawing while focused; onDefocus turns it back
            // on.
            if (mHardwareLayer) {
                mAdvWidgetComponent.setCachedDrawingEnabled(false);
            }
            mAdvWidgetComponent.mHomeAdvWidget.onFocus();
            // The component's view bounds keep updating while focused.
            mAdvWidgetComponent.setAutoUpdateViewBounds(true);
        }
    }

    @Override
    public void onDefocus() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.mHomeAdvWidget.onDefocus();
            // With accessibility enabled, bounds keep updating even after defocus.
            if (!mScene.getAccessibility().isEnabled()) {
                mAdvWidgetComponent.setAutoUpdateViewBounds(false);
            }
            if (mHardwareLayer) {
                mAdvWidgetComponent.setCachedDrawingEnabled(true);
            }
        }
    }

    @Override
    public void onPause() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.mHomeAdvWidget.onPause();
        }
    }

    @Override
    public void onStop() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.mHomeAdvWidget.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.mHomeAdvWidget.onDestroy();
        }
    }

    /**
     * Wraps the info in an AdvWidgetException whose message reads "ErrorLoadingWidget:" followed
     * by the info. It logs the exception and reports it as non-fatal for the current thread.
     */
    private static void trackErrorLoadingWidget(final String info) {
        Exception e;
        String message = "ErrorLoadingWidget" + ":" + info;
        e = new AdvWidgetException(message);
        Log.e("AdvWidgetItemView", "ErrorLoadingWidget", e);
        TrackingUtil.trackNonFatalException(Thread.currentThread(),
                e);
    }
}
