package com.velnenor.flix.components;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.velnenor.flix.SceneView;

import org.robolectric.Robolectric;

import java.time.Duration;

/** Shows a SceneView in an activity, as the home screen shows its MainView, and drives it. */
public final class SceneHost {

    public final SceneView mView;
    public final Scene mScene;
    private long mDownTime;

    /** A scene of the given size with the content component added once its size is known. */
    public SceneHost(int width, int height, Component content) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new SceneView(activity);
        mScene = mView.getScene();
        mView.setSceneViewWidth(width);
        mView.setSceneViewHeight(height);
        if (content != null) {
            mView.setContentComponent(content);
        }
        activity.setContentView(mView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        idle(0);
    }

    /** Draws one frame, as the view system does. */
    public Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(),
                Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Sends a touch event to the view at view coordinates. */
    public boolean touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = now;
        }
        MotionEvent event = MotionEvent.obtain(mDownTime, now, action, x, y, 0);
        boolean consumed = mView.dispatchTouchEvent(event);
        event.recycle();
        return consumed;
    }

    /** A tap: down and up at the same point. */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Lets the main thread run for the given time, frames included. */
    public static void idle(long millis) {
        if (millis <= 0) {
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
    }
}
