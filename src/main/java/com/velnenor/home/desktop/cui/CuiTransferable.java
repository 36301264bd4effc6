/*
 * Describes an item dragged from a customization grid as a Transferable. Its snapshot bitmap, row
 * and column span, world depth and hinting support are all fixed at construction. It returns no
 * Image and a scaling of 1, and it reports no bitmap padding, so the plain bitmap is what
 * represents the item during the transfer.
 */
package com.velnenor.home.desktop.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.home.cui.CuiGridItem;
import com.velnenor.home.cui.ShortcutGridItemView;
import com.velnenor.home.data.Item;
import com.velnenor.home.transfer.Transferable;

public final class CuiTransferable implements Transferable {
  private final float mZ;
  private final boolean mSupportsHinting;
  private final Component mComponent;
  private final Item mItem;
  private final int mRowSpan;
  private final int mColSpan;
  /**
   * Package-private, so code in this package can reach the source grid item directly.
   */
  final CuiGridItem mGridItem;
  private boolean mCancellable = true;
  private final Bitmap mBitmap;
  /**
   * Null until setDropHintBitmap supplies one; getDropHintBitmap returns whatever was last set.
   */
  private Bitmap mDropHintBitmap;

  public CuiTransferable(Component component, Item item, Bitmap bitmap, boolean supportsHinting, int rowSpan, int colSpan, CuiGridItem gridItem, float z) {
    mComponent = component;
    mItem = item;
    mBitmap = bitmap;
    mSupportsHinting = supportsHinting;
    mRowSpan = rowSpan;
    mColSpan = colSpan;
    mGridItem = gridItem;
    mZ = z;
  }

  @Override
  public float getWorldZ() {
    return mZ;
  }

  @Override
  public boolean supportsHinting() {
    return mSupportsHinting;
  }

  @Override
  public boolean bitmapHasPadding() {
    return false;
  }

  @Override
  public boolean bitmapContainsIconOnly() {
    // True only for shortcut grid items, whose snapshot holds just the icon; every other component
    // reports false.
    return mComponent instanceof ShortcutGridItemView;
  }

  @Override
  public Component getComponent() {
    return mComponent;
  }

  @Override
  public Item getItem() {
    return mItem;
  }

  @Override
  public Image getImage() {
    return null;
  }

  @Override
  public float getImageScaling() {
    return 1;
  }

  @Override
  public int getRowSpan() {
    return mRowSpan;
  }

  @Override
  public int getColSpan() {
    return mColSpan;
  }

  @Override
  public void setIsCancellable() {
    mCancellable = true;
  }

  @Override
  public boolean isCancellable() {
    return mCancellable;
  }

  @Override
  public Bitmap getBitmap() {
    return mBitmap;
  }

  @Override
  public void setDropHintBitmap(Bitmap bitmap) {
    mDropHintBitmap = bitmap;
  }

  @Override
  public Bitmap getDropHintBitmap() {
    return mDropHintBitmap;
  }
}
