package com.velnenor.home.deletearea;

/**
 * Has no members; the drop handling is in DeleteAreaDropTarget.
 */
public final class DeleteAreaPresenter {}
