package com.velnenor.flix.components.util;

import android.graphics.RectF;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

/**
 * This is a utility class for positioning of components relative another
 * component.
 */
public final class Layouter {

    /**
     * Envelop tightly all the descendants to this component. This also
     * centers all the children in this component.
     * <br>Does the same as:
     * <br>component.setSizeToChildren();
     * <br>Layouter.placeChildren(component, 1);
     *
     * @param component Component to center its children of.
     */
    public static void envelopDescendants(Component component) {
        // The size must be set first, because placeChildren centres against the component's
        // midpoint, which depends on the new size.
        component.setSizeToChildren();
        placeChildren(component, 1);
    }

    /**
     * Measures the distance between two components along their y axis.
     *
     * Measures between the center point on the y axis of from component
     * and the y position specified as {@code yFactor} on to-component.
     *
     * @param from From component (first component).
     * @param to To component (second component).
     * @param yFactor Point to measure towards on {@code to} component.
     * @return The distance between component 1 and 2.
     */
    public static float measureBetweenY(
            Component from, Component to, float yFactor) {
        // Both points are in world coordinates, so the result does not depend on the two
        // components sharing a parent. Example: a from world y of 100 with a mid point of 20 gives
        // y1 = 120. A to world y of 200 with a yFactor point of 0 gives 200. The result is 80.
        final float y1 = from.getWorldY()
                + from.getPointY(0.5f, 0);
        final float y2 = to.getWorldY()
                + to.getPointY(yFactor, 0);
        return y2 - y1;
    }

    /**
     * Positions a component relative to another component, using the pivot point
     * of the component to layout as its anchor point.
     *
     * @param component The component to layout.
     * @param target The target component to do anchor point comparison from.
     * @param parentX The x anchor point position to do the comparison from in the target component.
     * @param parentY The y anchor point position to do the comparison from in the target component.
     * @throws IllegalArgumentException If a component is {@code null}.
     */
    public static void place(Component component, Component target, float parentX, float parentY)
                     throws IllegalArgumentException {
        // Uses the component's own pivot point as the anchor and 0 as flags.
        placeAgainst(component, component.getPivotPointX(), component.getPivotPointY(), target,
                parentX, parentY, 0);
    }

    /**
     * Positions a component relative to another component.
     *
     * @param component The component to layout.
     * @param pivotX The x anchor pivot point position to do the comparison from in the component to layout.
     * @param pivotY The y anchor pivot point position to do the comparison from in the component to layout.
     * @param target The target component to do anchor point comparison from.
     * @param parentX The x anchor point position to do the comparison from in the target component.
     * @param parentY The y anchor point position to do the comparison from in the target component.
     * @param flags Value passed on when measuring the points of the target component.
     * @throws IllegalArgumentException If a component is {@code null}.
     */
    public static void place(Component component, float pivotX, float pivotY, Component target,
            float parentX, float parentY, int flags) throws IllegalArgumentException {
        placeAgainst(component, pivotX, pivotY, target, parentX, parentY, flags);
    }

    /**
     * Positions {@code component} against {@code target} by applying the
     * pivot position delta to the component position x, y.
     *
     * @param component The component to layout.
     * @param pivotX The x anchor pivot point position to do the comparison from in the component to layout.
     * @param pivotY The y anchor pivot point position to do the comparison from in the component to layout.
     * @param target The target component to do anchor point comparison from.
     * @param parentX The x anchor point position to do the comparison from in the target component.
     * @param parentY The y anchor point position to do the comparison from in the target component.
     * @throws IllegalArgumentException If a component is {@code null}.
     */
    public static void place(Component component, float pivotX, float pivotY, Component target, float parentX, float parentY)
                     throws IllegalArgumentException {
        placeAgainst(component, pivotX, pivotY, target, parentX, parentY, 0);
    }

    /**
     * Only reports the problem through the usage warnings and does not stop the placement.
     */
    public static void warnPlaceBeforeAddingToParent(Component component) {
        // Verify that component is part of the scene hierarchy (that it has a
        // parent)
        if (component.getParent() == null) {
            FlixUsageWarnings.LayoutWarnings.placeBeforeAddingToParent(component);
        }
    }

    /**
     * Positions {@code child} against {@code parent} by calculating the x, y
     * pivot position delta between the two components and applying that
     * to the child x, y position.
     * <br>
     * If {@code pivotX} or {@code parentX} is {@link Float#MIN_VALUE} the x position
     * is left unchanged, and likewise for {@code pivotY} and {@code parentY}.
     *
     * @param child The component to layout.
     * @param pivotX The x anchor pivot point position to do the comparison from in the component to layout.
     * @param pivotY The y anchor pivot point position to do the comparison from in the component to layout.
     * @param parent The component to place against.
     * @param parentX The x anchor point position to do the comparison from in the target component.
     * @param parentY The y anchor point position to do the comparison from in the target component.
     * @param invalidation Value passed on when measuring the points of the target component.
     * @throws IllegalArgumentException If {@code child} or {@code parent} is {@code null}.
     */
    public static void placeAgainst(Component child, float pivotX, float pivotY, Component parent,
                                   float parentX, float parentY, int invalidation)
                     throws IllegalArgumentException {
        // Both components are checked up front, so no position is changed when either one is null.
        if (child == null) {
            throw new IllegalArgumentException("Component to place must not be null.");
        }
        if (parent == null) {
            throw new IllegalArgumentException("Component to place against must not be null.");
        }

        // The parent-hierarchy warning is checked only when debug is on.
        if (FlixConfiguration.isDebugEnabled()) {
            warnPlaceBeforeAddingToParent(child);
        }

        // Float.MIN_VALUE marks an axis to leave alone. If it is still set when placeAt runs, that
        // axis keeps its current local position.
        float posX = Float.MIN_VALUE;
        float posY = Float.MIN_VALUE;
        // Make sure both pivot point values are set
        if (parentX != Float.MIN_VALUE && pivotX != Float.MIN_VALUE) {
            // Compensate for parent changes in world...
            posX = parent.getWorldX() + parent.getPointX(parentX, invalidation);
        }
        // The target point is taken in world space, so child and parent may sit under different
        // ancestors.
        if (parentY != Float.MIN_VALUE && pivotY != Float.MIN_VALUE) {
            // Compensate for parent changes in world...
            posY = parent.getWorldY() + parent.getPointY(parentY, invalidation);
        }
        // The target world point becomes the absolute position that placeAt converts back into the
        // child's local space.
        placeAt(child, pivotX, pivotY, posX, posY);
    }

    /**
     * Place a component at a certain position.
     * This works just like setting the x and y position but also takes into
     * account where the component is in world.
     * <br>
     * If {@code x} or {@code pivotX} is {@link Float#MIN_VALUE} the x position
     * is left unchanged, and likewise for {@code y} and {@code pivotY}.
     *
     * @param component The component to place.
     * @param pivotX The x anchor pivot point position in the component to layout.
     * @param pivotY The y anchor pivot point position in the component to layout.
     * @param x The absolute X position to place the <code>component</code> at.
     * @param y The absolute Y position to place the <code>component</code> at.
     *
     * @throws IllegalArgumentException If {@code component} is {@code null}.
     */
    public static void placeAt(Component component, float pivotX, float pivotY, float x, float y) throws IllegalArgumentException {
        // When both axes are skipped, the component is still set to its current position.
        if (component == null) {
            throw new IllegalArgumentException("Component to layout must not be null.");
        }

        // These start as the current local position, so a skipped axis is written back unchanged.
        float mPosX = component.getX();
        float mPosY = component.getY();

        // Make sure both pivot point values are set
        if (x != Float.MIN_VALUE && pivotX != Float.MIN_VALUE) {
            // Compensate for the offset between world and local position
            x -= component.getWorldX() - component.getX();
            // Compensate for pivot point specifications, so the values is not placed using only pivot point
            x -= component.getPointX(pivotX, 0);
            // Apply.
            mPosX = x;
        }
        // Make sure both pivot point values are set
        if (y != Float.MIN_VALUE && pivotY != Float.MIN_VALUE) {
            // Compensate for deviations in world...
            y -= component.getWorldY() - component.getY();
            // Compensate for pivot point specifications, so the values is not placed using only pivot point
            y -= component.getPointY(pivotY, 0);
            // Example: world y 150 with local y 50 gives an offset of 100. A target of 300 with a
            // pivot point of 10 gives a local y of 300 - 100 - 10 = 190.
            mPosY = y;
        }

        // Both axes are applied in one call, so a component is never left with only one axis
        // updated.
        component.setPosition(mPosX, mPosY);
    }

    /**
     * Moves all children of this component so that the bounds of the children
     * are centered in this component.
     * @param component The component whose children to move.
     * @param invalidation Value passed on when measuring the center point of the component.
     */
    public static void placeChildren(Component component, int invalidation) {
        // With no children there are no bounds to centre, so nothing moves.
        if (!component.hasChildren()) {
            return;
        }
        // Example: with bounds from -30 to 10 (width 40) and a midpoint of 50, translateX = 30 -
        // 20 + 50 = 60. The children then span 30 to 70, centred on 50.
        RectF bounds = component.measureBounds();
        final float translateX =
                (-bounds.left + bounds.width() * -0.5f) +
                    component.getPointX(0.5f, invalidation);
        final float translateY =
                (-bounds.top + bounds.height() * -0.5f) +
                    component.getPointY(0.5f, invalidation);
        // Only the children move. The component's own position and size stay as they are.
        component.moveChildren(translateX, translateY);
    }

    /**
     * Snap a component to pixel. The component origin will be moved to the
     * nearest pixel of its world position.
     * @param component The component to snap to pixel.
     */
    public static void snapToPixelByFloor(Component component) {
        // Uses the world position of the component's origin point, not its pivot.
        float x = component.getWorldX() + component.getPointX(0f);
        float y = component.getWorldY() + component.getPointY(0f);
        // This gives the offset to the nearest whole pixel, with halves rounded up. Example: 10.3
        // gives floor(10.8) - 10.3 = -0.3, and -2.5 gives floor(-2.0) + 2.5 = 0.5.
        x  = (float)Math.floor(x + 0.5f) - x;
        y  = (float)Math.floor(y + 0.5f) - y;
        component.move(x, y);
    }

    /**
     * Same snapping as the variant above, but rounds with Math.round, which also rounds halves up,
     * for example 10.5 to 11.
     */
    public static void snapToPixel(Component component) {
        float x = component.getWorldX() + component.getPointX(0f);
        float y = component.getWorldY() + component.getPointY(0f);
        // The component is moved by the difference, so its world origin lands on the rounded
        // pixel.
        x = Math.round(x) - x;
        y = Math.round(y) - y;
        component.move(x, y);
    }

    /**
     * Snap all descendants of a component to pixel. The descendant components
     * origin will be moved to the nearest pixel of its world position.
     * This method traverses the root component and snaps all the descendants.
     * @param root The root component which descendants to snap to pixel.
     */
    public static void snapDescendantsToPixel(Component root) {
        // Each child is snapped before its own children, so their world positions already include
        // the parent's shift when they are rounded.
        int nbrChildren = root.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            Component component = root.getChild(i);
            snapToPixel(component);
            // Recursion goes as deep as the component tree.
            snapDescendantsToPixel(component);
        }
    }
}
