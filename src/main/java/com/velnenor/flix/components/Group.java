package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A component for holding other components to embrace them with a common
 * transformation.
 * <p>
 * This means that:
 * <ul>
 * <li>All children will move accordingly when {@link #move}, etc. is called.</li>
 * <li>Methods such as {@link #setRotation} and {@link #setScaling} are not
 * supported.</li>
 * </ul>
 * The main use of this class is to simplify the moving around of cascades of
 * components. Each group may of course be individually offset from its siblings
 * with {@link #setPosition(float, float)}.
 */
public class Group extends Component {

    // -----------------------------------------------------------------------
    // METHODS
    // -----------------------------------------------------------------------

    /**
     * Creates a new {@link Group} for the specified {@link Scene}.
     *
     * @param scene
     *            the {@link Scene} that the group belongs to.
     */
    public Group(Scene scene) {
        // The paint is cleared after super() so the base class cannot leave one set. setPaint()
        // throws, so it stays null.
        super(scene);
        // Set the paint to null, since this component is invisible
        mPaint = null;
    }

    /**
     * Draws {@link Group}'s children to a {@link Canvas}. If the component has
     * not been set as <em>visible</em>, this is a no-op.
     *
     * @param canvas
     *            The canvas to draw this component on.
     * @param parentX
     *            The component's parent's absolute horizontal screen position.
     * @param parentY
     *            The component's parent's absolute vertical screen position.
     * @param parentDrawingState
     *            The drawing state that applies to all components by default.
     */
    @Override
    public final void draw(Canvas canvas, float parentX, float parentY,
            DrawingState parentDrawingState) {
        // If not visible, return and don't visit the children
        if (!mSetToVisible) {
            // An invisible group hides all its children whatever their own visibility is.
            return;
        }

        // This is null while the group has no children.
        if (mChildren != null) {
            drawChildren(canvas, parentX, parentY, parentDrawingState);
        }
    }

    @Override
    public final void prepareForDrawing() {
        // Nothing to prepare, a group only draws its children
    }

    @Override
    public final void setPosition(float x, float y) {
        // Hijack the parent processing of the group to move the children according to the group
        // move delta
        float deltaX = mX;
        float deltaY = mY;
        super.setPosition(x, y);
        deltaX = mX - deltaX;
        deltaY = mY - deltaY;
        moveChildren(deltaX, deltaY);
    }

    @Override
    public final void setPosition(float x, float y, float width, float height) {
        // Hijack the parent processing of the group to move the children according to the group
        // move delta
        float deltaX = mX;
        float deltaY = mY;
        // Width and height go to the group only; children are shifted but never resized.
        super.setPosition(x, y, width, height);
        deltaX = mX - deltaX;
        deltaY = mY - deltaY;
        moveChildren(deltaX, deltaY);
    }

    @Override
    public final void setX(float x) {
        // Hijack the parent processing of the group to move the children according to the group
        // move delta
        float deltaX = mX;
        // Only the X axis changes, so children are moved with a zero Y delta.
        super.setX(x);
        deltaX = mX - deltaX;
        moveChildren(deltaX, 0);
    }

    @Override
    public final void setY(float y) {
        // Hijack the parent processing of the group to move the children according to the group
        // move delta
        float deltaY = mY;
        super.setY(y);
        deltaY = mY - deltaY;
        moveChildren(0, deltaY);
    }

    @Override
    public final void setBackgroundColor(int backgroundColor) {
        // A group draws nothing itself, so appearance setters are rejected rather than silently
        // ignored.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setClippingEnabled(boolean clippingEnabled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setAlpha(float alpha) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setScaling(float factor) {
        // Scaling and rotation would not be passed on to the children, so they are refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setScaling(float factorX, float factorY) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setRotation(float angle, float offsetX, float offsetY) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setPaint(Paint paint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setZ(float z) {
        // Hijack the parent processing of the group to move the children according to the group
        // move delta
        float deltaZ = mZ;
        // Z works the same way: children are shifted by the applied change in mZ.
        super.setZ(z);
        deltaZ = mZ - deltaZ;
        moveChildrenZ(deltaZ);
    }

    @Override
    public final void moveZ(float deltaZ) {
        // Hijack the parent processing of the group to move the children according to the group
        // move delta
        float originalZ = mZ;
        super.moveZ(deltaZ);
        moveChildrenZ(mZ - originalZ);
    }

    @Override
    public final void move(float deltaX, float deltaY) {
        // Hijack the parent processing of the group to move the children according to the group
        // move delta
        float originalX = mX;
        float originalY = mY;
        // The children follow the group's real displacement, not the requested delta.
        super.move(deltaX, deltaY);
        moveChildren(mX - originalX, mY - originalY);
    }

    @Override
    public final void setCullingEnabled(boolean cullingEnabled) {
        // Culling and camera settings are refused like the other per-component rendering options.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setCullDescendants() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setCameraProjection(int cameraProjection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setCameraPerspective(float a) {
        throw new UnsupportedOperationException();
    }
}
