package com.velnenor.home;

import android.view.KeyEvent;
import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.home.presenter.view.HasViewWrapper;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.util.LayoutUtils;

/**
 * The Xperia Home keyboard focus manager.
 * This class is responsible of handling keyboard input and focus.
 */
public final class HomeKeyboardFocusManager extends KeyboardFocusManager implements
        View.OnFocusChangeListener, View.OnKeyListener {
    /**
     * While true, onKey consumes every key event and reports it as handled, without moving focus
     * or recording the event source.
     */
    public boolean mIsBlockingKeyEvents = false;
    final Scene mScene;
    final NinePatchImage mFocusHighlight;

    /**
     * True only while focus is being handed to a ViewWrapper. Any onFocusChange raised during that
     * call then leaves keyboard focus in place.
     */
    protected boolean mIsFocusingViewWrapper;

    private final ViewInteractionConnector mViewInteractionConnector;
    /**
     * Static, so all instances share one count of handled key events for sampling.
     */
    private static long sKeyboardEventCount;
    /**
     * Cache for onChangeDistance: the last source component and its KeyboardFocusGroup. It is
     * reset only when a different component is seen, so a changed group property on the same
     * component is not picked up.
     */
    private Component mPrevFrom;
    private String mPrevGroup = "";

    public interface ViewInteractionConnector {
        Component getSpecialCaseFocusComponent(int focusDirection);

        boolean focusView();

        void setLastEventSource(int source);

        boolean isInPointerNavigationMode();
    }

    public HomeKeyboardFocusManager(Scene scene, ViewInteractionConnector viewInteractionConnector) {
        mScene = scene;
        mViewInteractionConnector = viewInteractionConnector;
        mFocusHighlight = new NinePatchImage(scene, R.drawable.focus_highlight);
        // Keyboard focus stays disabled until the root view gains focus outside pointer navigation
        // mode.
        mFocusAllowed = false;

        setDefaultFocusHandler(new KeyboardFocusManager.FocusHandler() {
            @Override
            public void onKeyboardFocusEvent(int event, Component component, int focusDirection) {
                // Event 2 means the component got focus, event 1 that it lost focus.
                if (event == 2) {
                    // Tell the nearest ComponentFocusListener ancestor that the component
                    // has received focus.
                    Component c = component.getParent();
                    while (c != null && !(c instanceof ComponentFocusListener)) {
                        c = c.getParent();
                    }
                    if (c != null) {
                        ((ComponentFocusListener) c).onComponentFocused(component);
                    }
                }

                if (event == 2) {
                    // Size tracking is attached on focus and detached on blur, so the highlight
                    // follows only the focused component.
                    component.getListeners().addListener(mBoundsChangeListener);
                    if (component instanceof HasViewWrapper) {
                        // Only ViewWrapper holders need to learn of children added later, since a
                        // late ViewWrapper must take over the focus.
                        component.getListeners().addListener(mHierarchyChangeListener);
                    }
                } else if (event == 1) {
                    component.getListeners().removeListener(mBoundsChangeListener);
                    if (component instanceof HasViewWrapper) {
                        component.getListeners().removeListener(mHierarchyChangeListener);
                    }
                }

                if (component instanceof HasViewWrapper) {
                    // The component has a ViewWrapper, so the highlight
                    // will be a part of the view hierarchy
                    HasViewWrapper iconFrame = (HasViewWrapper) component;
                    ViewWrapper viewWrapper = iconFrame.getViewWrapper();
                    if (viewWrapper != null) {
                        switch (event) {
                            case 2:
                                // The flag is set around the call because moving focus into the
                                // wrapped view can trigger onFocusChange on the root.
                                mIsFocusingViewWrapper = true;
                                mScene.getViewWrappersRoot().focus(viewWrapper, focusDirection);
                                mIsFocusingViewWrapper = false;
                                break;

                            case 1:
                                viewWrapper.getView().clearFocus();
                                break;

                            default:
                                // Do nothing
                                break;
                        }
                    }
                } else {
                    // Components without a ViewWrapper get the focus highlight as a child.
                    switch (event) {
                        case 2:
                            // Add the focus-highlight to the component when it gets focused.
                            mFocusHighlight.removeFromScene(); // Removing it here will prevent it
                                                               // from highlighting nothing.
                            component.addChild(mFocusHighlight);
                            // The highlight is a child of the component and is sized to cover it.
                            mFocusHighlight.setSizeToParent();
                            Layouter.place(mFocusHighlight, component, 0.5f, 0.5f);
                            break;

                        case 1:
                            component.removeChild(mFocusHighlight);
                            break;

                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        });
    }

    /**
     * Returning POSITIVE_INFINITY rules a candidate out; otherwise the distance passes unchanged.
     * Only moves between different KeyboardFocusGroup values are restricted, and a missing
     * property counts as the empty group.
     */
    @Override
    protected float onChangeDistance(int focusDirection, Component fromComp, Component toComp,
            float distance) {
        // Movement is only limited when changing keyboard-focus-group.

        if (fromComp == null) {
            // Everything is allowed when there is nothing to check against.
            return distance;
        }

        // Find what group we are coming from
        String fromGroup;
        // Identity comparison, not equals, decides whether the cached group can be reused.
        if (fromComp == mPrevFrom) {
            // An optimization for the common case
            fromGroup = mPrevGroup;
        } else {
            // The slow case, something new!
            fromGroup = fromComp.getProperty("KeyboardFocusGroup", "");
            mPrevFrom = fromComp;
            mPrevGroup = fromGroup;
        }

        // Find what group we are going to
        String toGroup = toComp.getProperty("KeyboardFocusGroup", "");
        if (!fromGroup.equals(toGroup)) {
            // We are changing group!

            if (fromGroup.equals("OpenFolderViewGroup")) {
                // When focus is in a folder, limit focus to the folder.
                return Float.POSITIVE_INFINITY;
            }

            if (fromGroup.equals("ApplyCuiGridViewGroup")) {
                // When focus is in a chooser, limit focus to the chooser.
                return Float.POSITIVE_INFINITY;
            }

            // Example: in portrait, FOCUS_LEFT from the CUI grid into another group is ruled out,
            // while FOCUS_UP is allowed.
            if (fromGroup.equals("CuiGridViewGroup") || toGroup.equals("CuiGridViewGroup")) {
                // Between CUI grid and outside the CUI grid, movement is only allowed
                // along one axis depending on the layout.
                if (LayoutUtils.useLandscapeLayout(mScene)) {
                    if (focusDirection == View.FOCUS_UP
                            || focusDirection == View.FOCUS_DOWN) {
                        // In landscape, only horizontal movement is allowed
                        return Float.POSITIVE_INFINITY;
                    }
                }
                else {
                    if (focusDirection == View.FOCUS_LEFT
                            || focusDirection == View.FOCUS_RIGHT) {
                        // In portrait, only vertical movement is allowed
                        return Float.POSITIVE_INFINITY;
                    }
                }
            }
        }
        return distance;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Keyboard focus is enabled only when focus is gained outside pointer mode. The last
        // focused component is restored, or else the connector picks a view.
        if (hasFocus && !mViewInteractionConnector.isInPointerNavigationMode()) {
            mFocusAllowed = true;
            if (getFocused() == null) {
                Component component = getLastFocused();
                if (component != null) {
                    focus(component);
                } else {
                    mViewInteractionConnector.focusView();
                }
            }
        } else {
            // Loss of focus, or gain in pointer mode, clears and disables keyboard focus, except
            // while a ViewWrapper is being focused.
            if (!mIsFocusingViewWrapper) {
                clearFocus();
                mFocusAllowed = false;
            }
        }

        mScene.invalidate();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (mIsBlockingKeyEvents) {
            return true;
        }

        // Remember which input device the user is currently using.
        mViewInteractionConnector.setLastEventSource(event.getSource());

        boolean handled = false;
        // Center and Enter select on key down and activate on key up. Key-up events always return
        // false, even after activate().
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    select();
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    handled = focusNextComponent(View.FOCUS_UP);
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    handled = focusNextComponent(View.FOCUS_DOWN);
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    handled = focusNextComponent(View.FOCUS_LEFT);
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    handled = focusNextComponent(View.FOCUS_RIGHT);
                    break;
                default:
                    break;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                activate();
            }
        }
        if (handled) {
            mScene.invalidate();
            // Only a sample of the users navigations is reported.
            sKeyboardEventCount++;
            long sampling = GaTracking.getSampleRateKeyboardNavigation();
            // Example with sampling 10: events 1, 11, 21 are sent. The first reports a count of 1,
            // and later ones report 10, standing for the events since the last send. A rate of -1
            // (not configured) sends nothing.
            if (sampling > 0 && ((sKeyboardEventCount - 1) % sampling) == 0) {
                long eventCount = sKeyboardEventCount <= 1 ? 1 : sampling;
                GaTracking.sendEvent("General", "HighlightNavigation", "", eventCount);
            }
        }

        return handled;
    }

    /**
     * With nothing focused, the connector focuses a view. If a move fails, the connector's
     * special-case component is tried, unless focus is confined to a folder or chooser.
     */
    private boolean focusNextComponent(int direction) {
        boolean handled = false;
        if (getFocused() != null) {
            handled = focusNext(direction);
            // If keyboard focus could not be moved to the next component
            if (!handled) {
                boolean hasSpecialCase = true;
                Component focus = getFocused();
                if (focus != null) {
                    String group = focus.getProperty("KeyboardFocusGroup", "");
                    // These are the same groups that onChangeDistance confines focus to.
                    if (group.equals("OpenFolderViewGroup") || group.equals("ApplyCuiGridViewGroup")) {
                        // Focus is restricted to these groups, so no special case
                        // focus component is used.
                        hasSpecialCase = false;
                    }
                }

                if (hasSpecialCase) {
                    Component component = mViewInteractionConnector
                            .getSpecialCaseFocusComponent(direction);
                    if (component != null) {
                        handled = focus(component, direction);
                    }
                }
            }
        } else {
            handled = mViewInteractionConnector.focusView();
        }
        return handled;
    }

    final ComponentListeners.HierarchyChangeListener mHierarchyChangeListener =
            new ComponentListeners.HierarchyChangeListener.Recursive() {
        @Override
        public void onComponentAdded(Component component) {
            // The listener is recursive, so this fires for ViewWrappers added anywhere below the
            // focused component.
            if (component instanceof ViewWrapper) {
                // A ViewWrapper was added, so the highlight is removed
                // and the ViewWrapper gets the focus instead.
                mFocusHighlight.removeFromScene();

                mIsFocusingViewWrapper = true;
                ViewWrappersRoot root = mScene.getViewWrappersRoot();
                if (root != null) {
                    root.focus((ViewWrapper) component, 0);
                }
                mIsFocusingViewWrapper = false;
            }
        }

        @Override
        public void onComponentRemoved(Component component) {
            // Ignored
        }
    };

    final ComponentListeners.BoundsChangeListener mBoundsChangeListener =
            new ComponentListeners.BoundsChangeListener() {
        @Override
        public void onSizeChanged(float newWidth, float newHeight) {
            // The listener is attached to every focused component, including ViewWrapper holders,
            // and resizes the shared highlight.
            mFocusHighlight.setSize(newWidth, newHeight);
        }
    };

}
