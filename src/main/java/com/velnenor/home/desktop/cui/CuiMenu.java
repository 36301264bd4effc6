/*
 * Holds one customization menu's grid view and model as fixed references, plus a reassignable
 * focused component.
 */
package com.velnenor.home.desktop.cui;

import com.velnenor.flix.components.Component;
import com.velnenor.home.cui.CuiGridModel;
import com.velnenor.home.cui.CuiGridView;

public final class CuiMenu {
  public final CuiGridView view;
  public final CuiGridModel model;
  public Component mFocusedItem;

  public CuiMenu(CuiGridView gridView, CuiGridModel gridModel) {
    view = gridView;
    model = gridModel;
  }
}
