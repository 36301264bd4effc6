package com.velnenor.flix.components.accessibility;

import com.velnenor.flix.components.ButtonListener;

/**
 * A listener for button clicks to be used by {@link AccessibleButton} and
 * {@link AccessibleImageButton}.
 */
public interface AccessibleButtonListener extends ButtonListener {
    // No methods, as this simply is an alias for {@link ButtonListener}.
}
