/*
 * Stand-in for the Crashlytics core kit (com.crashlytics.android.core.CrashlyticsCore). Exceptions
 * handed to it are only logged locally; nothing is sent.
 */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private final boolean mDisabled;

    CrashlyticsCore(boolean disabled) {
        mDisabled = disabled;
    }

    /**
     * Logs the exception locally when the kit is enabled. Nothing leaves the device.
     */
    public void logException(Throwable throwable) {
        if (!mDisabled) {
            Log.w("CrashlyticsCore", "Non-fatal exception (not sent)", throwable);
        }
    }

    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(boolean isDisabled) {
            mDisabled = isDisabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
