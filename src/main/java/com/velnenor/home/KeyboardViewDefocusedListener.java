package com.velnenor.home;

import android.view.View;

/**
 * Implemented by view wrappers that want to know when their view loses the keyboard focus.
 */
public interface KeyboardViewDefocusedListener {

    /**
     * Called when the view lost the keyboard focus.
     *
     * @param view the view that lost the focus.
     * @return false to keep the focus on the view, true to let it go.
     */
    boolean onDefocused(View view);
}
