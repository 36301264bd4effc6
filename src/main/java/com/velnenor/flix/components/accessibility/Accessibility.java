/*
 * Routes accessibility output from the app through an invisible delegate view. It sends events,
 * announcements, accessibility actions, sound effects and haptic feedback by packing each request
 * into a pooled runnable. The runnable is posted to that view, or run at once when posting fails.
 * On API 26 and above, announcements are spoken by a lazily created TextToSpeech engine instead,
 * and only while touch exploration is on. isEnabled is true only while the system manager reports
 * accessibility on and the delegate view has a parent, so callers must attach it first.
 */
package com.velnenor.flix.components.accessibility;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.velnenor.flix.debug.Logx;

import java.util.ArrayList;

/**
 * Helper for sending accessibility events through a delegate view.
 *
 * The delegate view only counts as shown, and accessibility only as enabled, while the view
 * has a parent.
 */
public class Accessibility {

    private static final String TAG = "Accessibility";

    /**
     * One request to the delegate view; mType picks the View call in run. mAction holds the event
     * type for EVENT, the action id for ACTION and the sound constant for SOUND_EFFECT, and is
     * unused by ANNOUNCE and HAPTIC_FEEDBACK.
     */
    protected static final class AccessibilityRunnable implements Runnable {
        protected static final int EVENT = 1;
        protected static final int ANNOUNCE = 2;
        protected static final int ACTION = 3;
        protected static final int SOUND_EFFECT = 4;
        protected static final int HAPTIC_FEEDBACK = 5;

        protected int mType;
        protected View mAccessibilityView;

        // used for accessibility event type or accessibility action
        protected int mAction;
        // used for accessibility action
        protected Bundle mArguments;
        // used for announcement and description
        protected String mDescription;

        /**
         * Recycled runnables; both obtain and run lock on this list. Instances are taken from the
         * end, so the most recently returned one is reused first.
         */
        private static final ArrayList<AccessibilityRunnable> sPool = new
                ArrayList<AccessibilityRunnable>();

        public static AccessibilityRunnable obtain(int type, View view, int action,
                                                   String description) {
            AccessibilityRunnable r;
            synchronized (sPool) {
                if (sPool.isEmpty()) {
                    r = new AccessibilityRunnable();
                } else {
                    r = sPool.remove(sPool.size() - 1);
                }
            }
            // Filling in fields outside the lock works because the instance now belongs only to
            // the caller. set also clears mArguments, so ACTION always passes null arguments.
            r.set(type, view, action, description);
            return r;
        }

        private AccessibilityRunnable() {}

        private void set(int type, View view, int action, String description) {
            mType = type;
            mAccessibilityView = view;
            mAction = action;
            mArguments = null;
            mDescription = description;
        }

        @Override
        public final void run() {
            switch (mType) {
                case EVENT:
                    mAccessibilityView.setContentDescription(mDescription);
                    mAccessibilityView.sendAccessibilityEvent(mAction);
                    break;
                case ANNOUNCE:
                    mAccessibilityView.setContentDescription("");
                    mAccessibilityView.announceForAccessibility(mDescription);
                    break;
                case ACTION:
                    mAccessibilityView.performAccessibilityAction(mAction, mArguments);
                    break;
                case SOUND_EFFECT:
                    mAccessibilityView.playSoundEffect(mAction);
                    break;
                case HAPTIC_FEEDBACK:
                    mAccessibilityView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    break;
                default:
                    break;
            }
            // Reset and return this runnable to the pool
            set(0, null, 0, null);
            // Once pooled, the instance can be handed out again by obtain, so each obtained
            // runnable must run only once and must not be touched afterwards.
            synchronized (sPool) {
                sPool.add(this);
            }
        }
    }

    public TextToSpeech mTextToSpeech = null;

    /**
     * Marked not important for accessibility, so it adds no node of its own. It always reports
     * focus, counts as shown only with a parent, draws nothing and refuses every touch and generic
     * motion event.
     */
    protected static final class AccessibilityDelegateView extends View {
        public AccessibilityDelegateView(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override
        public final boolean isFocused() {
            return true;
        }
        @Override
        public final boolean isShown() {
            return (getParent() != null);
        }
        @Override
        protected final void dispatchDraw(Canvas canvas) {
        }
        @Override
        public final boolean dispatchTouchEvent(MotionEvent event) {
            return false;
        }
        @Override
        public final boolean dispatchGenericMotionEvent(MotionEvent event) {
            return false;
        }
        @Override
        public final void draw(Canvas canvas) {
        }
    }

    private final AccessibilityManager mAccessibilityManager;

    public final View mAccessibilityView;

    /**
     * Constructor
     *
     * @param context Context to get the system {@link AccessibilityManager} from and to create
     *        the delegate view with
     */
    public Accessibility(Context context) {
        mAccessibilityManager = (AccessibilityManager)context.getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        mAccessibilityView = new AccessibilityDelegateView(context);
        // Setting a listener makes the view clickable, so an ACTION_CLICK from performAction
        // reaches performClick, which plays the click sound. The listener itself does nothing.
        mAccessibilityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // do nothing
            }
        });
    }

    /** Checks if speech has to be spoken through TextToSpeech */
    public static boolean needsToSpeakThroughTextToSpeech() {
        // API 26 and above announce through TextToSpeech instead of announceForAccessibility.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Returns if accessibility is enabled and the delegate view is attached */
    public final boolean isEnabled() {
        return (mAccessibilityManager.isEnabled() && mAccessibilityView.getParent() != null);
    }

    /** Performs an action on the accessibility delegate view */
    public final void performAction(int action) {
        final AccessibilityRunnable r = AccessibilityRunnable.obtain(
                AccessibilityRunnable.ACTION, mAccessibilityView, action, null);
        // View.post returns false when the message cannot be queued; the request then runs
        // synchronously on the calling thread.
        if (!mAccessibilityView.post(r)) {
            r.run();
        }
    }

    /**
     * Dispatches an event from the application if accessibility is enabled.
     */
    public final void sendEvent(int type, String description) {
        if (!isEnabled()) {
            return;
        }

        // For example, TYPE_ANNOUNCEMENT on API 26 goes to TextToSpeech. The same type on API 25,
        // or TYPE_VIEW_FOCUSED on any level, becomes an EVENT runnable that sets the description
        // and sends the event.
        if (type == AccessibilityEvent.TYPE_ANNOUNCEMENT && needsToSpeakThroughTextToSpeech()) {
            speakThroughTextToSpeech(mAccessibilityView.getContext(), description);
        } else {
            final AccessibilityRunnable r = AccessibilityRunnable.obtain(
                    AccessibilityRunnable.EVENT, mAccessibilityView, type, description);
            if (!mAccessibilityView.post(r)) {
                r.run();
            }
        }
    }

    @TargetApi(21)
    final void speakThroughTextToSpeech(Context context, final String errorDescription) {
        // Speech is produced only while touch exploration is on; otherwise the text is dropped.
        if (!mAccessibilityManager.isTouchExplorationEnabled()) {
            // TTS not allowed to speak. Skip the speak action.
            return;
        }

        // The first call creates the engine and speaks its text from onInit once the engine is
        // ready. Later calls speak directly, including calls made before init finishes, because
        // the field is already set.
        if (mTextToSpeech == null) {
            mTextToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        final AudioAttributes attributes =
                            new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY).build();
                        // Tags the audio as accessibility assistance. QUEUE_FLUSH makes each new
                        // text replace any utterance still pending.
                        mTextToSpeech.setAudioAttributes(attributes);
                        mTextToSpeech.speak(errorDescription, TextToSpeech.QUEUE_FLUSH, null, null);
                    } else {
                        Logx.w(TAG, "TTS initialization failed!");
                        // On failure the engine is shut down and the field cleared, so the next
                        // call tries to create a new one.
                        if (mTextToSpeech != null) {
                            mTextToSpeech.shutdown();
                        }
                        mTextToSpeech = null;
                    }
                }
            });
        } else {
            // already initialized mTextToSpeech
            mTextToSpeech.speak(errorDescription, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }
}
