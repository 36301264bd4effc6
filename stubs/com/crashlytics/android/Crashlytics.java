/*
 * Stand-in for the Crashlytics crash-report kit (com.crashlytics.android.Crashlytics). It reports
 * nothing and sends nothing; it only keeps the calls of the project's code working.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {

    private static volatile Crashlytics sInstance;

    /** The core kit of this instance. */
    public final CrashlyticsCore core;

    private final Map<String, String> mValues = new HashMap<>();

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /**
     * @return the instance that was built last, or a disabled one if none was built.
     */
    public static Crashlytics getInstance() {
        Crashlytics instance = sInstance;
        if (instance == null) {
            instance = new Builder().core(new CrashlyticsCore.Builder().disabled(true).build())
                    .build();
        }
        return instance;
    }

    /**
     * Keeps a key and value in memory only; nothing is sent.
     */
    public static void setString(String key, String value) {
        Crashlytics instance = getInstance();
        synchronized (instance.mValues) {
            instance.mValues.put(key, value);
        }
    }

    public static class Builder {
        private CrashlyticsCore mCore;

        public Builder core(CrashlyticsCore core) {
            mCore = core;
            return this;
        }

        public Crashlytics build() {
            if (mCore == null) {
                mCore = new CrashlyticsCore.Builder().build();
            }
            Crashlytics crashlytics = new Crashlytics(mCore);
            sInstance = crashlytics;
            return crashlytics;
        }
    }
}
