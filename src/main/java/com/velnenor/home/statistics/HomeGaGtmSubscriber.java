package com.velnenor.home.statistics;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.gagtmhelper.GaGtmSystemSetting;

/**
 * Follows the system-wide analytics consent and turns Google Analytics tracking on or off when it
 * changes.
 */
public final class HomeGaGtmSubscriber extends ContentObserver {

    private final Context mContext;

    /**
     * Starts observing the consent setting.
     *
     * @param context the application context.
     */
    public HomeGaGtmSubscriber(Context context) {
        super(new Handler(Looper.getMainLooper()));
        mContext = context;
        mContext.getContentResolver().registerContentObserver(
                GaGtmSystemSetting.getSettingUri(), false, this);
    }

    @Override
    public void onChange(boolean selfChange) {
        GaTracking.setTrackingEnabled(GaGtmSystemSetting.readSomcGaSetting(mContext) == 1);
    }
}
