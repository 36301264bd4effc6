package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * View representing a {@link com.velnenor.home.data.FolderItem}. A click opens the folder; the
 * presenters do that when they see this view type.
 */
public final class FolderItemView extends IconLabelView {

    /**
     * Constructs a FolderItemView.
     * @param scene The {@link Scene} the view is added to.
     * @param item The folder item.
     * @param includeLabel True if the folder name is shown.
     * @param listener The {@link PageItemViewListener}.
     */
    public FolderItemView(final Scene scene, final Item item, final boolean includeLabel,
            final PageItemViewListener listener) {
        super(scene, item, includeLabel, listener);
    }
}
