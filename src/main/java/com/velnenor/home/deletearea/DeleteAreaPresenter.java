package com.velnenor.home.deletearea;

/**
 * Has no members; the drop handling is in DeleteAreaPresenter$1.
 */
public final class DeleteAreaPresenter {}
