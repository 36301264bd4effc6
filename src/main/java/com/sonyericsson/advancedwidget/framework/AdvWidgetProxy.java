package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Map;
import java.util.UUID;

/**
 * Public interface to communicate with a user supplied class through
 * reflection.
 */
public final class AdvWidgetProxy extends Proxy {

    private boolean mCreated;

    private boolean mFocused;

    private UUID mId;

    private boolean mResumed;

    private boolean mStarted;

    private AdvWidgetProxy(Map<String, Object> map) {
        super(map);
    }

    /**
     * Creates the AdvWidgetProxy for the given model.
     * @param model The model.
     * @return A AdvWidgetProxy to use for the model and null if no proxy can be created.
     */
    @SuppressWarnings("unchecked")
    public static AdvWidgetProxy createAdvWidgetProxy(Class<?> model) {
        // Returns null for a null model or when instantiation fails. The model needs an accessible
        // no-argument constructor, and its instances must implement Map, because the cast is
        // checked at runtime only against Map.
        if (model != null) {
            try {
                return new AdvWidgetProxy((Map<String, Object>) model.newInstance());
            } catch (InstantiationException e) {
                Log.w("AdvWidgetProxy", "Failed to instantiate adv widget", e);
            } catch (IllegalAccessException e) {
                Log.w("AdvWidgetProxy", "Failed to access adv widget", e);
            }
        }
        return null;
    }

    /**
     * Calls the configure method on the widget.
     * @param activity An activity context.
     * @return The result of the configure call.
     * @see #onConfigured(int)
     */
    public final int configure(Context activity) {
        // The widget must return an Integer here, as it must for getFrameworkVersion and getType.
        // A null result throws NullPointerException when it is unboxed.
        return (Integer) call("configure", activity);
    }

    /**
     * Calls the customize method on the widget.
     * @param extras Customization data.
     * @return True if a change in customization
     *         data has occurred which requires a recreation of existing views.
     */
    public final boolean customize(Bundle extras) {
        // Unlike the int getters, a null result is accepted and read as no change.
        Boolean ret = (Boolean) call("customize", extras);
        if (ret != null) {
            return ret.booleanValue();
        }
        return false;
    }

    /**
     * Returns the view of the widget.
     * @return The View.
     */
    public final View getContentView() {
        return (View) call("getContentView", null);
    }

    /**
     * Returns the framework version of this widget, for use on the Advanced Widget framework.
     * This is not the version of the available widget.
     * @return The framework version.
     */
    public final int getFrameworkVersion() {
        return (Integer) call("getFrameworkVersion", null);
    }

    /**
     * Returns the widget snapshot.
     * @return A Bitmap with the widget's snapshot
     */
    public final Bitmap getSnapshot() {
        return (Bitmap) call("getSnapshot", null);
    }

    /**
     * Returns the type of widget this is.
     * @return The widget type.
     */
    public final int getType() {
        return (Integer) call("getType", null);
    }

    /**
     * Initializes the Proxy
     *
     * @param host The host implementation.
     */
    public final void init(AdvWidgetHost host) {
        host.mId = mId;
        call("init", host);
    }

    /**
     * Called by the Advanced Framework after a call to configure has been finished.
     * @param result The outcome of the call to configure.
     * @see #configure(Context)
     */
    public final void onConfigured(int result) {
        call("onConfigured", result);
    }

    /**
     * Called by the Advanced Framework when the widget is created and initialized from the host.
     * @param activity An activity context.
     */
    public final void onCreate(Context activity) {
        // The state flags make each lifecycle call idempotent. A repeated onCreate reaches the
        // widget only once until onDestroy clears mCreated.
        if (!mCreated) {
            mCreated = true;
            call("onCreate", activity);
        }
    }

    /**
     * This is called by the Advanced Framework when this instance is no longer in focus.
     * @see #onFocus()
     */
    public final void onDefocus() {
        // Focus changes that arrive while the widget is not resumed are dropped, not deferred.
        if (mFocused && mResumed) {
            mFocused = false;
            call("onDefocus", null);
        }
    }

    /**
     * Called by the Advanced Framework when this widget is no longer active or visible.
     */
    public final void onDestroy() {
        if (mCreated) {
            // Teardown cascades downward: onDestroy stops, onStop pauses and onPause defocuses.
            // The widget therefore sees onDefocus, onPause, onStop and onDestroy in that order,
            // each only if its state is set.
            if (mStarted) {
                onStop();
            }
            mCreated = false;
            call("onDestroy", null);
        }
    }

    /**
     * This is called by the Advanced Framework when this instance is in focus.
     * @see #onDefocus()
     */
    public final void onFocus() {
        if (!mFocused && mResumed) {
            mFocused = true;
            call("onFocus", null);
        }
    }

    /**
     * Pauses the widget, defocusing it first if it is focused.
     */
    public final void onPause() {
        if (mResumed) {
            if (mFocused) {
                onDefocus();
            }
            mResumed = false;
            call("onPause", null);
        }
    }

    /**
     * Called by the Advanced Framework when this widget is visible and active.
     */
    public final void onResume() {
        if (!mResumed) {
            mResumed = true;
            call("onResume", null);
        }
    }

    /**
     * Called when the widget becomes visible.
     */
    public final void onStart() {
        if (!mStarted) {
            mStarted = true;
            call("onStart", null);
        }
    }

    /**
     * Stops the widget, pausing it first if it is resumed.
     */
    public final void onStop() {
        if (mStarted) {
            if (mResumed) {
                onPause();
            }
            mStarted = false;
            call("onStop", null);
        }
    }

    /**
     * Called to hint the widget to free unnecessary memory.
     * @param level The context of the trim, giving a hint of the amount of trimming the
     *              application may like to perform.
     */
    public final void onTrimMemory(int level) {
        call("onTrimMemory", level);
    }

    /**
     * Removes the widget. Calls onDestroy first if the widget is still created.
     */
    public final void remove() {
        // Removing an active widget therefore sends the whole teardown sequence before remove
        // itself.
        if (mCreated) {
            onDestroy();
        }
        call("remove", null);
    }

    /**
     * This is called when the widget is hosted in an activity.
     * @param activity An activity context.
     * @see #onCreate(Context)
     * @see #onDestroy()
     */
    public final void setActivity(Activity activity) {
        call("setActivity", activity);
    }

    /**
     * Sets the id for this proxy.
     * @param id proxy id.
     */
    public final void setId(UUID id) {
        // mId is set before the call is forwarded to the widget.
        mId = id;
        call("setId", id);
    }

}
