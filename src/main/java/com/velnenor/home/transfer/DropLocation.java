package com.velnenor.home.transfer;

/**
 * Where a dropped transfer image should end up: a position in screen (world) coordinates and the
 * scaling the image should have there. The drop animation moves the image to it.
 */
public final class DropLocation {

    /** World x of the image's top left corner. */
    public final float positionX;

    /** World y of the image's top left corner. */
    public final float positionY;

    /** World z (depth) of the image. */
    public final float positionZ;

    /** Scaling of the image at the location. */
    public final float scaling;

    public DropLocation(float positionX, float positionY, float positionZ, float scaling) {
        this.positionX = positionX;
        this.positionY = positionY;
        this.positionZ = positionZ;
        this.scaling = scaling;
    }

    @Override
    public String toString() {
        return "DropLocation(" + positionX + ", " + positionY + ", " + positionZ + ", scaling "
                + scaling + ")";
    }
}
