package com.velnenor.flix.components.util;

import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;

import java.util.ArrayList;
import java.util.List;

/**
 * An animation designed for {@link Component}s, targeting the components properties
 * like position, rotation etc.
 */
public class ComponentAnimation extends AnimationSet {
    /**
     * Listener that could be used for type safe callbacks from
     * the {@link com.velnenor.flix.components.util.ComponentAnimation}.
     */
    public interface Listener extends Animation.Listener {
        /**
         * Empty adapter that all components animations can inherit and only
         * override the callbacks it's interested in.
         */
        class Adapter implements ComponentAnimation.Listener {
            /**
             * Called when the animation on the target component has finished.
             * @param anim The component animation that has finished.
             */
            public void onFinish(ComponentAnimation anim) {
            }

            @Override
            public final void onFinish(Animation anim) {
                onFinish((ComponentAnimation) anim);
            }

            @Override
            public final void onStart() {
            }
        }
    }

    /**
     * Not read anywhere in this class.
     */
    public static final String DEFAULT = null;

    /**
     * All of the lists below are created lazily on first registration and stay null until then;
     * onStart and onFinish skip null lists.
     */
    protected List<Component> mSetOthersVisibleOnStart;
    protected List<Component> mSetOthersInvisibleOnEnd;
    protected boolean mRemoveOnEnd;
    protected boolean mRemoveOnEndClearAll;
    protected List<Component> mRemoveOthersOnEnd;
    protected List<Component> mRemoveOthersOnEndClearAll;
    /**
     * Each of these holds the index returned by addAnimation for that property's child animation,
     * or -1 while none exists. The index is reused, so setting the same property twice updates its
     * range instead of adding a second child.
     */
    protected int mAnimX = -1, mAnimY = -1, mAnimZ = -1, mAnimRotX = -1, mAnimRotY = -1,
        mAnimRotZ = -1;
    protected int mAnimScaleX = -1, mAnimScaleY = -1;
    protected int mAnimSize = -1, mAnimAlpha = -1, mAnimDescAlpha = -1;
    protected boolean mSetVisibleOnStart;
    protected boolean mSetInvisibleOnEnd;
    protected Component mComponent;

    /**
     * Create animation, which later can be attached to a component. You can
     * configure how the animation functions before attaching it, like what to animate,
     * how quickly, and how curved.
     */
    public ComponentAnimation(Component componentToAnimate) {
        // The child animations read mComponent at every update, so this field must be set before
        // the animation runs.
        mComponent = componentToAnimate;
    }

    /**
     * Create animation, which later can be attached to a component. You can
     * configure how the animation functions before attaching it, like what to animate,
     * how quickly, and how curved.
     * The duration of the animation is set by {@code duration}.
     */
    public ComponentAnimation(Component componentToAnimate, long duration) {
        super(duration);
        mComponent = componentToAnimate;
    }

    /**
     * Create animation, which later can be attached to a component. You can
     * configure how the animation functions before attaching it, like what to animate,
     * how quickly, and how curved.
     * The duration of the animation is set by {@code duration} and its delay is set by
     * {@code delay}.
     */
    public ComponentAnimation(Component componentToAnimate, long duration, long delay) {
        super(duration, delay);
        mComponent = componentToAnimate;
    }

    /**
     * Returns the given list unchanged when it already exists, so repeated registrations append to
     * one list.
     */
    private static List<Component> createListLazy(List<Component> list) {
        return list != null ? list : new ArrayList<Component>();
    }

    /**
     * POSITIVE_INFINITY is resolved to the current scaling here, when the range is set, not when
     * the animation starts. A scale change made between this call and the start is not picked up.
     */
    private ComponentAnimation setScalingX(float fromX, float toX) {
        if (fromX == Float.POSITIVE_INFINITY) {
            fromX = mComponent.getScalingX();
        }
        if (toX == Float.POSITIVE_INFINITY) {
            toX = mComponent.getScalingX();
        }

        if (mAnimScaleX == -1) {
            mAnimScaleX = addAnimation(new Animation() {
                @Override
                public void onUpdate(float val, float invFrac) {
                    // Reads back the current y scaling so that this child and the y child each
                    // change only their own axis when both run in the same set.
                    mComponent.setScaling(val, mComponent.getScalingY());
                }
            });
        }
        getAnimation(mAnimScaleX).setRange(fromX, toX);

        return this;
    }

    private ComponentAnimation setScalingY(float fromY, float toY) {
        if (fromY == Float.POSITIVE_INFINITY) {
            fromY = mComponent.getScalingY();
        }
        if (toY == Float.POSITIVE_INFINITY) {
            toY = mComponent.getScalingY();
        }

        if (mAnimScaleY == -1) {
            mAnimScaleY = addAnimation(new Animation() {
                @Override
                public void onUpdate(float val, float invFrac) {
                    // Reads back the current x scaling so the x child's value in the same frame is
                    // not overwritten.
                    mComponent.setScaling(mComponent.getScalingX(), val);
                }
            });
        }
        getAnimation(mAnimScaleY).setRange(fromY, toY);

        return this;
    }

    /**
     * The superclass clears the child animations, so every stored index would then point at a
     * missing or wrong child. Resetting them to -1 makes the next setter create a fresh child.
     */
    @Override
    public final void clearAnimations() {
        super.clearAnimations();

        mAnimX = -1;
        mAnimY = -1;
        mAnimZ = -1;
        mAnimRotX = -1;
        mAnimRotY = -1;
        mAnimRotZ = -1;
        mAnimScaleX = -1;
        mAnimScaleY = -1;
        mAnimSize = -1;
        mAnimAlpha = -1;
        mAnimDescAlpha = -1;
    }

    /**
     * @return The component that this animation operates on.
     */
    public final Component getComponent() {
        return mComponent;
    }

    /**
     * Gets the descendant alpha animation of this component animation.
     * @return The {@link Animation} for the descendant alpha.
     */
    public final Animation getDescendantAlpha() {
        return getAnimation(mAnimDescAlpha);
    }

    /**
     * Visibility changes run before removals, and each component's own removal runs before its
     * descendants are cleared. A component registered twice for removal has removeFromScene called
     * once per registration.
     */
    @Override
    public void onFinish() {
        if (mSetInvisibleOnEnd) {
            mComponent.setVisible(false);
        }

        if (mSetOthersInvisibleOnEnd != null) {
            for (int i = 0; i < mSetOthersInvisibleOnEnd.size(); i++) {
                mSetOthersInvisibleOnEnd.get(i).setVisible(false);
            }
        }

        if (mRemoveOnEnd) {
            mComponent.removeFromScene();
        }
        if (mRemoveOnEndClearAll) {
            mComponent.clearAllDescendants();
        }

        if (mRemoveOthersOnEnd != null) {
            for (int i = 0; i < mRemoveOthersOnEnd.size(); i++) {
                mRemoveOthersOnEnd.get(i).removeFromScene();
            }
        }
        if (mRemoveOthersOnEndClearAll != null) {
            for (int i = 0; i < mRemoveOthersOnEndClearAll.size(); i++) {
                mRemoveOthersOnEndClearAll.get(i).clearAllDescendants();
            }
        }
    }

    /**
     * Only makes components visible; the x, y, alpha and other ranges are applied by the child
     * animations as they update.
     */
    @Override
    public void onStart() {
        if (mSetVisibleOnStart) {
            mComponent.setVisible(true);
        }

        if (mSetOthersVisibleOnStart != null) {
            for (int i = 0; i < mSetOthersVisibleOnStart.size(); i++) {
                mSetOthersVisibleOnStart.get(i).setVisible(true);
            }
        }
    }

    /**
     * Invalidates the scene on every frame of the set so the property changes made by the child
     * animations get redrawn.
     */
    @Override
    public final void onUpdate(float val, float invFrac) {
        // Requires the component to be attached to a scene while the animation runs.
        mComponent.getScene().invalidate();
    }

    /**
     * Sets the transparency range of the animation.
     * {@link Float#POSITIVE_INFINITY} uses the component's current alpha.
     * @param fromAlpha Alpha value to start the animation from.
     * @param toAlpha Alpha value to end the animation at.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setAlpha(float fromAlpha, float toAlpha) {
        // A current-value argument is read from the component at this call, so for example
        // setAlpha(POSITIVE_INFINITY, 0) fades from whatever alpha the component has now.
        if (fromAlpha == Float.POSITIVE_INFINITY) {
            fromAlpha = mComponent.getAlpha();
        }
        if (toAlpha == Float.POSITIVE_INFINITY) {
            toAlpha = mComponent.getAlpha();
        }

        if (mAnimAlpha == -1) {
            mAnimAlpha = addAnimation(new Animation() {
                @Override
                public void onUpdate(float val, float invFrac) {
                    mComponent.setAlpha(val);
                }
            });
        }
        getAnimation(mAnimAlpha).setRange(fromAlpha, toAlpha);
        return this;
    }

    /**
     * Set a new component to animate.
     * If you plan to use ComponentAnimation with several components you can
     * use this method to change the component to operate on, so you don't
     * need to create separate animations for the different components.
     * @param component The new component to animate.
     */
    public final void setComponentToAnimate(Component component) {
        // Existing ranges are kept as they are. Values resolved from POSITIVE_INFINITY still come
        // from the previous component, while the children now write to the new one.
        mComponent = component;
    }

    @Override
    public final ComponentAnimation setDelay(long delay) {
        // The cast only narrows the return type for fluent calls; the superclass returns this same
        // object.
        return (ComponentAnimation) super.setDelay(delay);
    }

    /**
     * Sets the descendant alpha range of the animation.
     * {@link Float#POSITIVE_INFINITY} uses the component's current descendant alpha.
     * @param fromAlpha Descendant alpha value to start the animation from.
     * @param toAlpha Descendant alpha value to end the animation at.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setDescendantAlpha(float fromAlpha, float toAlpha) {
        if (fromAlpha == Float.POSITIVE_INFINITY) {
            fromAlpha = mComponent.getDescendantAlpha();
        }
        if (toAlpha == Float.POSITIVE_INFINITY) {
            toAlpha = mComponent.getDescendantAlpha();
        }

        if (mAnimDescAlpha == -1) {
            mAnimDescAlpha = addAnimation(new Animation() {
                @Override
                public void onUpdate(float val, float invFrac) {
                    mComponent.setDescendantAlpha(val);
                }
            });
        }
        // Goes through getDescendantAlpha, which looks up mAnimDescAlpha, so it must come after
        // the index is assigned above.
        getDescendantAlpha().setRange(fromAlpha, toAlpha);
        return this;
    }

    @Override
    public final ComponentAnimation setDuration(long duration) {
        return (ComponentAnimation) super.setDuration(duration);
    }

    @Override
    public final ComponentAnimation setInterpolator(Interpolator interpolator) {
        return (ComponentAnimation) super.setInterpolator(interpolator);
    }

    /**
     * Register if the component to animate should be set invisible when the animation has ended.
     * @param setInvisibleOnEnd {@code true} to set the component to be invisible when
     *        the animation has finished, {@code false} to not change the visibility
     *        when the animation has finished.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setInvisibleOnEnd(boolean setInvisibleOnEnd) {
        mSetInvisibleOnEnd = setInvisibleOnEnd;
        return this;
    }

    /**
     * Sets the x and y position range of the animation.
     * @param fromX Value of the x position to start the animation from.
     * @param fromY Value of the y position to start the animation from.
     * @param toX Value of the x position to end the animation at.
     * @param toY Value of the y position to end the animation at.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setPosition(float fromX, float fromY, float toX, float toY) {
        // x and y are separate child animations, and a POSITIVE_INFINITY in either axis resolves
        // on its own.
        setX(fromX, toX);
        setY(fromY, toY);
        return this;
    }

    /**
     * Register another component that should be removed from the scene when this animation has
     * finished.
     * If you need to remove several components, then call this method for each component
     * separately.
     * @param component Component that should be removed from the scene when the animation has
     *        finished.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setRemoveOnEnd(Component component) {
        return setRemoveOnEnd(component, false);
    }

    /**
     * Register another component that should be removed from the scene when this animation has
     * finished.
     * If you need to remove several components, then call this method for each component
     * separately.
     * @param component Component that should be removed from the scene when the animation has
     *        finished.
     * @param clearAll {@code true} to also clear all descendants of the removed component,
     *        {@code false} to only remove the component itself.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setRemoveOnEnd(Component component, boolean clearAll) {
        // Duplicates are not filtered out, so registering the same component twice removes it
        // twice on finish.
        mRemoveOthersOnEnd = createListLazy(mRemoveOthersOnEnd);
        mRemoveOthersOnEnd.add(component);

        // The last call for a component decides whether its descendants are cleared. Passing false
        // drops one earlier clear-all registration of that component.
        if (clearAll) {
            mRemoveOthersOnEndClearAll = createListLazy(mRemoveOthersOnEndClearAll);
            mRemoveOthersOnEndClearAll.add(component);
        } else if (mRemoveOthersOnEndClearAll != null) {
            mRemoveOthersOnEndClearAll.remove(component);
        }
        return this;
    }

    /**
     * Register that the component to animate should be removed from the scene when this
     * animation has finished.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setRemoveOnEnd() {
        // Also turns off clearing of this component's descendants, so onFinish only removes the
        // component itself.
        mRemoveOnEnd = true;
        mRemoveOnEndClearAll = false;
        return this;
    }

    /**
     * Sets a rotation animation from 0 to -360 degrees.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setRotation() {
        if (mAnimRotZ == -1) {
            mAnimRotZ = addAnimation(new Animation() {
                @Override
                public void onUpdate(float val, float invFrac) {
                    // The value runs from 0 to -360 over the animation and is set as the z
                    // rotation on every update.
                    mComponent.setRotation(mComponent.getRotationX(), mComponent.getRotationY(), val);
                }
            });
        }
        // Calling this again only resets the same range, because the existing child is reused.
        getAnimation(mAnimRotZ).setRange(0, -360);
        return this;
    }

    /**
     * Sets the z rotation range of the animation, in degrees.
     * {@link Float#POSITIVE_INFINITY} uses the component's current z rotation.
     * @param fromZ Value of the z rotation to start the animation from.
     * @param toZ Value of the z rotation to end the animation at.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setRotationZ(float fromZ, float toZ) {
        if (fromZ == Float.POSITIVE_INFINITY) {
            fromZ = mComponent.getRotationZ();
        }
        if (toZ == Float.POSITIVE_INFINITY) {
            toZ = mComponent.getRotationZ();
        }

        if (mAnimRotZ == -1) {
            mAnimRotZ = addAnimation(new Animation() {
                @Override
                public void onUpdate(float val, float invFrac) {
                    mComponent.setRotation(mComponent.getRotationX(), mComponent.getRotationY(),
                            val);
                }
            });
        }
        getAnimation(mAnimRotZ).setRange(fromZ, toZ);
        return this;
    }

    /**
     * Sets the scale range of the animation, using the same range for both axes.
     * {@link Float#POSITIVE_INFINITY} uses the component's current scaling.
     * @param from Value of the scale factor to start the animation from.
     * @param to Value of the scale factor to end the animation at.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setScaling(float from, float to) {
        // The same from and to values go to both axes. POSITIVE_INFINITY resolves separately per
        // axis, so an x scale of 2 and a y scale of 1 each stay at their own current value.
        setScalingX(from, to);
        setScalingY(from, to);
        return this;
    }

    /**
     * Sets the scale range of the animation, animating from the given x and y scale
     * factors to the given ones.
     * @param fromX Value of the x scale factor to start the animation from.
     * @param fromY Value of the y scale factor to start the animation from.
     * @param toX Value of the x scale factor to end the animation at.
     * @param toY Value of the y scale factor to end the animation at.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setScaling(
            float fromX, float fromY, float toX, float toY) {
        // For example animating from (0.5, 2) to (1, 1).
        setScalingX(fromX, toX);
        setScalingY(fromY, toY);
        return this;
    }

    /**
     * Register that the component to animate should be set visible when the animation starts.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setVisibleOnStart() {
        mSetVisibleOnStart = true;
        return this;
    }

    /**
     * Register another component that should be made visible when this animation starts.
     * If you need to set several components visible, then call this method for each
     * component separately.
     * @param component Component that should be made visible.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setVisibleOnStart(Component component) {
        // The same component can be added more than once. onStart then calls setVisible(true) on
        // it more than once.
        mSetOthersVisibleOnStart = createListLazy(mSetOthersVisibleOnStart);
        mSetOthersVisibleOnStart.add(component);
        return this;
    }

    /**
     * Sets the x position range of the animation.
     * {@link Float#POSITIVE_INFINITY} uses the component's current x position.
     * @param fromX Value of the x position to start the animation from.
     * @param toX Value of the x position to end the animation at.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setX(float fromX, float toX) {
        if (fromX == Float.POSITIVE_INFINITY) {
            fromX = mComponent.getX();
        }
        if (toX == Float.POSITIVE_INFINITY) {
            toX = mComponent.getX();
        }

        if (mAnimX == -1) {
            mAnimX = addAnimation(new Animation() {
                @Override
                public void onUpdate(float val, float invFrac) {
                    mComponent.setX(val);
                }
            });
        }
        getAnimation(mAnimX).setRange(fromX, toX);
        return this;
    }

    /**
     * Sets the y position range of the animation.
     * {@link Float#POSITIVE_INFINITY} uses the component's current y position.
     * @param fromY Value of the y position to start the animation from.
     * @param toY Value of the y position to end the animation at.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setY(float fromY, float toY) {
        if (fromY == Float.POSITIVE_INFINITY) {
            fromY = mComponent.getY();
        }
        if (toY == Float.POSITIVE_INFINITY) {
            toY = mComponent.getY();
        }

        if (mAnimY == -1) {
            mAnimY = addAnimation(new Animation() {
                @Override
                public void onUpdate(float val, float invFrac) {
                    mComponent.setY(val);
                }
            });
        }
        getAnimation(mAnimY).setRange(fromY, toY);
        return this;
    }

    /**
     * Sets the z position range of the animation.
     * {@link Float#POSITIVE_INFINITY} uses the component's current z position.
     * @param fromZ Value of the z position to start the animation from.
     * @param toZ Value of the z position to end the animation at.
     * @return {@code this}, to support fluent calling of methods.
     */
    public final ComponentAnimation setZ(float fromZ, float toZ) {
        if (fromZ == Float.POSITIVE_INFINITY) {
            fromZ = mComponent.getZ();
        }
        if (toZ == Float.POSITIVE_INFINITY) {
            toZ = mComponent.getZ();
        }

        if (mAnimZ == -1) {
            mAnimZ = addAnimation(new Animation() {
                @Override
                public void onUpdate(float val, float invFrac) {
                    mComponent.setZ(val);
                }
            });
        }
        getAnimation(mAnimZ).setRange(fromZ, toZ);
        return this;
    }
}
