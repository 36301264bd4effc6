package com.velnenor.home.desktop;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.util.Pools;
import android.util.Log;

/**
 * Talks to the {@link WallpaperManager} on a background thread, so the offsets that follow every
 * scroll step never wait on the wallpaper service on the main thread. Work is sent as messages to
 * the handler from {@link #lazilyInitializeHandler()}:
 * <ul>
 * <li>1: set the offsets, obj is an {@link OffsetAsyncParams} taken from the pool,</li>
 * <li>2: set the offset steps, obj is an {@link OffsetStepsAsyncParams},</li>
 * <li>3: send a command such as a tap, obj is a {@link CommandAsyncParams},</li>
 * <li>4: suggest the desired dimensions, arg1 is the width and arg2 the height.</li>
 * </ul>
 */
public final class WallpaperWorker {

    private static final String TAG = "WallpaperWorker";

    private static final int MSG_SET_OFFSETS = 1;
    private static final int MSG_SET_OFFSET_STEPS = 2;
    private static final int MSG_SEND_COMMAND = 3;
    private static final int MSG_SUGGEST_DIMENSIONS = 4;

    private static WallpaperWorker sInstance;

    /**
     * Holds the offset parameters that are handed back after use, so a scroll does not allocate
     * one per step.
     */
    public static final class OffsetAsyncParamsPool {
        public final Pools.SynchronizedPool<OffsetAsyncParams> mOffsetAsyncParamsPool =
                new Pools.SynchronizedPool<>(8);
    }

    /**
     * The offsets to set for a window.
     */
    public static final class OffsetAsyncParams {
        public IBinder winToken;
        public float xOffset;
        public float yOffset;
    }

    /**
     * The horizontal offset step, the part of the offset range one page takes.
     */
    public static final class OffsetStepsAsyncParams {
        final float mXStep;

        public OffsetStepsAsyncParams(float xStep) {
            mXStep = xStep;
        }
    }

    /**
     * A command to send to the wallpaper, e.g. {@link WallpaperManager#COMMAND_TAP}.
     */
    public static final class CommandAsyncParams {
        final IBinder mWindowToken;
        final String mAction;
        final int mX;
        final int mY;
        final Bundle mExtras;

        public CommandAsyncParams(IBinder windowToken, String action, int x, int y,
                Bundle extras) {
            mWindowToken = windowToken;
            mAction = action;
            mX = x;
            mY = y;
            mExtras = extras;
        }
    }

    public final OffsetAsyncParamsPool mOffsetAsyncParamsPool = new OffsetAsyncParamsPool();

    private final WallpaperManager mWallpaperManager;

    private Handler mHandler;

    private WallpaperWorker(Context context) {
        mWallpaperManager = WallpaperManager.getInstance(context);
    }

    /**
     * @param context Any context; the application context is kept.
     * @return The one worker of the process.
     */
    public static synchronized WallpaperWorker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WallpaperWorker(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Starts the worker thread on first use.
     *
     * @return The handler that runs the work on the worker thread.
     */
    public synchronized Handler lazilyInitializeHandler() {
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            mHandler = new WorkerHandler(thread.getLooper());
        }
        return mHandler;
    }

    private final class WorkerHandler extends Handler {

        WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The wallpaper service can go away, e.g. while it restarts; a failed call is logged
            // and the next one tries again.
            try {
                switch (msg.what) {
                    case MSG_SET_OFFSETS: {
                        OffsetAsyncParams params = (OffsetAsyncParams) msg.obj;
                        mWallpaperManager.setWallpaperOffsets(params.winToken, params.xOffset,
                                params.yOffset);
                        params.winToken = null;
                        mOffsetAsyncParamsPool.mOffsetAsyncParamsPool.release(params);
                        break;
                    }
                    case MSG_SET_OFFSET_STEPS: {
                        OffsetStepsAsyncParams params = (OffsetStepsAsyncParams) msg.obj;
                        // The wallpaper does not scroll vertically, so there is one y step.
                        mWallpaperManager.setWallpaperOffsetSteps(params.mXStep, 1.0f);
                        break;
                    }
                    case MSG_SEND_COMMAND: {
                        CommandAsyncParams params = (CommandAsyncParams) msg.obj;
                        mWallpaperManager.sendWallpaperCommand(params.mWindowToken,
                                params.mAction, params.mX, params.mY, 0, params.mExtras);
                        break;
                    }
                    case MSG_SUGGEST_DIMENSIONS:
                        mWallpaperManager.suggestDesiredDimensions(msg.arg1, msg.arg2);
                        break;
                    default:
                        break;
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                Log.w(TAG, "Wallpaper call " + msg.what + " failed", e);
            }
        }
    }
}
