/*
 * Coordinator layout that clears the coordinator behavior from a Snackbar layout before it is
 * added through the single-argument addView, so the coordinator attaches no behavior to that
 * Snackbar. Only that overload is intercepted, and other children pass through unchanged. If the
 * Snackbar's layout params are not coordinator params, nothing is changed.
 */
package com.velnenor.home.util;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SnackbarCoordinatorLayout extends CoordinatorLayout {

    public SnackbarCoordinatorLayout(Context context) {
        super(context);
    }

    public SnackbarCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnackbarCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child) {
        if (child instanceof Snackbar.SnackbarLayout) {
            // Remove the behavior of the SnackbarLayout
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) layoutParams;
                params.setBehavior(null);
            }
        }
        super.addView(child);
    }
}
