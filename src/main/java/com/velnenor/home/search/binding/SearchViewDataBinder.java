package com.velnenor.home.search.binding;

import android.view.View;

/**
 * Base of the binders made by {@link ViewDataBinderFactory}; binds like any
 * {@link SearchEntryBinder}.
 */
public abstract class SearchViewDataBinder extends SearchEntryBinder {

    public SearchViewDataBinder(View itemView) {
        super(itemView);
    }
}
