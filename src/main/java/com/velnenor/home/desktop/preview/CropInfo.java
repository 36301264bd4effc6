/*
 * Maps a fractional crop onto images of any pixel size; equality and hashing compare only the
 * fraction rectangle.
 */
package com.velnenor.home.desktop.preview;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Representation of cropping of an image: stores as fractions (0-1 range).
 */
public final class CropInfo {
  final RectF cropFractionRect = new RectF();

  public CropInfo(float left, float top, float fWidth, float fHeight) {
    // The width and height fractions become right and bottom edges; for example, left 0.25 with
    // width 0.5 gives right 0.75.
    cropFractionRect.set(left, top, left + fWidth, top + fHeight);
  }

  public final Rect getCropRect(int width, int height) {
    int left = Math.round(cropFractionRect.left * width);
    int top = Math.round(cropFractionRect.top * height);
    int right = Math.round(cropFractionRect.right * width);
    int bottom = Math.round(cropFractionRect.bottom * height);

    Rect cropRect = new Rect(left, top, right, bottom);
    // Clips the crop to the image; for example, right 1.2 on a 500 px width rounds to 600 and is
    // cut to 500. A crop lying wholly outside the image becomes empty.
    if (!cropRect.intersect(0, 0, width, height)) {
      cropRect.setEmpty();
    }

    return cropRect;
  }

  @Override
  public final String toString() {
    return "CropInfo fraction rect: "+cropFractionRect;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CropInfo cropInfo = (CropInfo) o;

    return cropFractionRect.equals(cropInfo.cropFractionRect);
  }

  @Override
  public final int hashCode() {
    return cropFractionRect.hashCode();
  }
}
