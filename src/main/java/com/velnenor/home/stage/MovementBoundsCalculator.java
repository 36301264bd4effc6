package com.velnenor.home.stage;

/**
 * The bounds of the stage item under a dragged item, used to tell when the drag has gone far
 * enough into the item to shift it aside. StageDropTarget fills in the values on every move.
 */
final class MovementBoundsCalculator {

    /** Positions past this bound, measured along the stage, lie in the far band of the item. */
    float mFarBound = -1.0f;

    /** Positions before this bound, measured along the stage, lie in the close band. */
    float mCloseBound = -1.0f;

    /** 0 to measure along x (horizontal stage), 1 to measure along y (vertical stage). */
    int mOrientationAwarePointerIndex;

    /** The drag position in the item's own coordinates. */
    final float[] mCoordsOverComponent = new float[2];
}
