package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetProviderInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Advanceable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles automatic advance for AppWidgets.
 * <p/>
 * AppWidgets that needs to have their content advanced by the host should implement the {@link Advanceable} interface. These can be views in the AppWidget
 * or the AppWidgetHostView itself. Advancing is active while {@link #mIsEnabled} is set and there are widgets to advance, see {@link #updateRunning}.
 *
 * @see Advanceable
 * @see AppWidgetProviderInfo#autoAdvanceViewId
 */

public final class WidgetAutoAdvanceManager {

    /** Delay in milliseconds between auto advances of the (stacked) widgets */
    private static final long AUTO_ADVANCE_DELAY_MILLIS = 20000;
    /** Delay in milliseconds between starting to advance the different widgets */
    private static final long ADVANCE_PER_WIDGET_DELAY_MILLIS = 250;
    /** Widget host views to advance, with their provider info */
    final Map<View, AppWidgetProviderInfo> mWidgetsToAdvance = new HashMap<>();
    /**
     * Tracks whether an advance message is scheduled; updateRunning acts only when this changes.
     */
    private boolean mIsRunning = false;
    private long mTimeAdvanceMsgSent;
    /** Boolean set from outside, for example because ui is not shown */
    public boolean mIsEnabled = false;
    /**
     * -1 means no saved remainder; otherwise the ms left in the cycle when advancing was paused.
     */
    private long mAdvanceDelayLeft = -1;
    private final AutoAdvanceHandler mAutoAdvanceHandler;

    public WidgetAutoAdvanceManager() {
        mAutoAdvanceHandler = new AutoAdvanceHandler(this);
    }

    /**
     * Resets the timing state, so the next start waits the full delay.
     */
    public final void removeAllWidgets() {
        mWidgetsToAdvance.clear();
        mAutoAdvanceHandler.removeCallbacksAndMessages(null);
        mIsRunning = false;
        mAdvanceDelayLeft = -1;
        mTimeAdvanceMsgSent = 0;
    }

    /**
     * Any queued advance message is removed first so only one cycle is pending; the send time is
     * used to compute the remainder on pause.
     */
    final void sendAdvanceMessage(long delay) {
        mAutoAdvanceHandler.removeMessages(1);
        Message msg = mAutoAdvanceHandler.obtainMessage(1);
        mAutoAdvanceHandler.sendMessageDelayed(msg, delay);
        mTimeAdvanceMsgSent = System.currentTimeMillis();
    }

    /**
     * Starts or stops the auto advance depending on whether it is enabled and there are widgets to advance.
     */
    public final void updateRunning() {
        boolean shouldRun = mIsEnabled && !mWidgetsToAdvance.isEmpty();
        if (shouldRun != mIsRunning) {
            mIsRunning = shouldRun;
            if (mIsRunning) {
                long delay = AUTO_ADVANCE_DELAY_MILLIS;
                // Resuming uses the saved remainder: paused 15000 ms after a send, the next
                // advance comes 5000 ms after resuming.
                if (mAdvanceDelayLeft != -1) {
                    delay = mAdvanceDelayLeft;
                    mAdvanceDelayLeft = -1;
                }
                sendAdvanceMessage(delay);
            } else {
                // The remainder is saved only while widgets remain; if the set became empty, the
                // next start waits the full 20000 ms.
                if (!mWidgetsToAdvance.isEmpty()) {
                    // Clamped to 0 when more than the full delay has passed since the last send.
                    mAdvanceDelayLeft = Math.max(0, AUTO_ADVANCE_DELAY_MILLIS - (System.currentTimeMillis() - mTimeAdvanceMsgSent));
                }
                mAutoAdvanceHandler.removeMessages(1);
                mAutoAdvanceHandler.removeMessages(0);
            }
        }
    }

    private static final class AutoAdvanceHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep the manager alive.
         */
        private final WeakReference<WidgetAutoAdvanceManager> mManager;

        public AutoAdvanceHandler(WidgetAutoAdvanceManager manager) {
            mManager = new WeakReference<>(manager);
        }

        @Override
        public final void handleMessage(Message msg) {
            WidgetAutoAdvanceManager manager = mManager.get();
            if (manager == null) {
                return;
            }
            if (msg.what == 1) {
                int index = 0;
                for (View view : manager.mWidgetsToAdvance.keySet()) {
                    View advanceeView = view.findViewById(manager.mWidgetsToAdvance.get(view).autoAdvanceViewId);
                    // Advances are staggered: the widget at index 2 advances 500 ms after the
                    // tick. Views without an Advanceable still use up an index.
                    long delay = index * ADVANCE_PER_WIDGET_DELAY_MILLIS;
                    if (advanceeView instanceof Advanceable) {
                        postDelayed(((Advanceable) advanceeView)::advance, delay);
                    }
                    ++index;
                }
                // Each tick schedules the next one 20000 ms later, so advancing repeats until
                // updateRunning stops it.
                manager.sendAdvanceMessage(AUTO_ADVANCE_DELAY_MILLIS);
            } else {
                super.handleMessage(msg);
            }
        }
    }
}
