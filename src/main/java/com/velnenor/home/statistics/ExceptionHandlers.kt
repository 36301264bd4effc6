package com.velnenor.home.statistics

/**
 * Handler that reports exceptions as non-fatal to tracking
 */
val trackingExceptionHandler: (Throwable) -> Unit by lazy {
    { throwable -> TrackingUtil.trackNonFatalException(throwable) }
}
