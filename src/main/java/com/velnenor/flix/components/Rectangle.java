package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

/**
 * A two dimensional rectangle component that is drawn with a single color or can be rounded.
 */
public final class Rectangle extends Component {

    /**
     * The X radius of the round rectangle mode when drawing.
     */
    protected float mRoundedRadiusX;
    /**
     * The Y radius of the round rectangle mode when drawing.
     */
    protected float mRoundedRadiusY;
    /**
     * The drawing rectangle for round rectangles.
     */
    protected RectF mRoundedRect;

    /**
     * Creates an empty rectangle.
     *
     * @param scene the scene this component is added to
     */
    public Rectangle(Scene scene) {
        super(scene);
        prepareForDrawing();
        // Starts at zero size, so nothing is visible until a size is set; white is the default
        // color.
        setSize(0, 0);
        setColor(Color.WHITE);
    }

    /**
     * Draws the component using the specified canvas.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        // Rounded drawing needs the rect allocated and both radii positive; otherwise a plain
        // rectangle is drawn.
        if (mRoundedRect != null && mRoundedRadiusX > 0 && mRoundedRadiusY > 0) {
            mRoundedRect.set(0, 0, mWidth, mHeight);
            canvas.drawRoundRect(mRoundedRect, mRoundedRadiusX, mRoundedRadiusY, mPaint);
        } else {
            canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
        }
    }

    /**
     * Sets the color of the rectangle.
     *
     * @param argb the color to set, in the format <tt>0xAARRGGBB</tt>, see {@link
     *      Color}
     */
    public final void setColor(int argb) {
        // The alpha byte of argb replaces the paint's alpha as well.
        mPaint.setColor(argb);
    }

}
