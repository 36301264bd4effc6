package com.velnenor.flix.components.accessibility;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SoundEffectConstants;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

/**
 * Accessible button
 */
public class AccessibleButton extends Button implements KeyboardFocusManager.Focusable {

    /**
     * Content description for when the button's action is available.
     * Set to {@code null} if no description is available.
     */
    protected String mDescription;

    /** Indicator if accessibility focus is on this button */
    protected boolean mFocusedInAccessibility;

    /** Allow accessibility highlight rectangle? */
    protected boolean mAllowAccessibilityRect = true;

    /** The rectangle and Paint used to draw the highlight around the button */
    private RectF mAccessibilityRect;
    /**
     * Created together with the paint in hoverEnter. mFocusedInAccessibility only becomes true
     * after that, which onDraw relies on.
     */
    private float mAccessibilityRectCornerRadius;
    protected Paint mAccessibilityPaint;
    /**
     * Bit mask of keyboard focus event types to ignore. Bits set here are removed from eventType
     * before it is matched.
     */
    protected int mDisabledKeyboardEvents;

    public AccessibleButton(Scene scene) {
        super(scene);
    }

    public AccessibleButton(Scene scene, float x, float y) {
        super(scene, x, y);
    }

    /**
     * Allow or disallow a highlight rectangle when button has accessibility focus.
     *
     * @param allow Allow Accessibility Rectangle to be drawn
     */
    public final void allowAccessibilityHighlightRect(boolean allow) {
        mAllowAccessibilityRect = allow;
    }

    /**
     * Clears the accessibility focus (and accessibility highlight) if it is focused in
     * accessibility mode.
     */
    public final void clearAccessibilityFocus() {
        mFocusedInAccessibility = false;
        // The scene property names at most one focused button per scene. With it cleared, the next
        // hoverEnter treats focus as coming from nothing.
        getScene().setProperty("AccessibleButton.CurrentlyFocusedInAccessibility",
                null);
        getScene().invalidate();
    }

    /**
     * {@inheritDoc}
     *
     * Overridden to allow {@link AccessibleButton} to make sound and forward the method call.
     */
    @Override
    public final void click(float x, float y) {
        // The sound plays before the listeners run in super.click. Accessibility must be set up,
        // or getAccessibility throws.
        makeClickSound();
        super.click(x, y);
    }

    /**
     * Throws instead of returning null, so clicking, hovering, drawing and keyboard events all
     * need SceneView.setupAccessibility() first.
     */
    protected final Accessibility getAccessibility() {
        Accessibility accessibility = mScene.getAccessibility();
        if (accessibility == null) {
            throw new IllegalStateException("Accessibility not set up."
                    + " Use SceneView.setupAccessibility()");
        }
        return accessibility;
    }

    /**
     * Retrieves the content description, i.e., a string describing the action that this button
     * produces.
     *
     * @return the content description, or {@code null} if no description has been specified
     */
    public final String getDescription() {
        return mDescription;
    }

    /**
     * Overridden method to hook accessibility focus receiving
     *
     * @see Button#hoverEnter()
     */
    @Override
    public void hoverEnter() {
        Accessibility accessibility = getAccessibility();
        // With accessibility off there is no announcement, highlight or focus tracking, only the
        // ordinary hover.
        if (!accessibility.isEnabled()) {
            super.hoverEnter();
            return;
        }

        String description = mDescription;
        if (accessibility.isEnabled()) {
            if (Accessibility.needsToSpeakThroughTextToSpeech()) {
                accessibility.speakThroughTextToSpeech(
                        accessibility.mAccessibilityView.getContext(), description);
            } else {
                final Accessibility.AccessibilityRunnable r = Accessibility.AccessibilityRunnable.obtain(
                        Accessibility.AccessibilityRunnable.ANNOUNCE, accessibility.mAccessibilityView, 0,
                        description);
                if (!accessibility.mAccessibilityView.post(r)) {
                    r.run();
                }
            }
        }

        // Allow the accessibility rect?
        if (mAllowAccessibilityRect) {
            // Created once, on the first hover that allows the highlight. Sizes are in dp: at
            // density 1.5 the 2 dp radius becomes 3 px and the 4 dp stroke 6 px.
            if (mAccessibilityPaint == null) {
                mAccessibilityRect = new RectF();
                mAccessibilityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Resources res = mScene.getContext().getResources();
                DisplayMetrics metrics = res.getDisplayMetrics();
                mAccessibilityRectCornerRadius = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 2f, metrics);
                // Uses the platform's focus highlight color when that resource exists, and the
                // fixed fallback otherwise.
                int colorRes = res.getIdentifier("accessibility_focus_highlight", "color",
                        "android");
                int color = colorRes != 0 ? res.getColor(colorRes) : 0xBF39B500;
                mAccessibilityPaint.setColor(color);
                mAccessibilityPaint.setStrokeWidth(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 4f, metrics));
                mAccessibilityPaint.setStyle(Paint.Style.STROKE);
                mAccessibilityPaint.setStrokeJoin(Paint.Join.ROUND);
            }

            final Object cp = getScene().getProperty(
                "AccessibleButton.CurrentlyFocusedInAccessibility");
            // instanceof also rejects null, so the first hover in a scene skips this.
            if (cp instanceof AccessibleButton) {
              // Remove the accessibility focus highlight from the previously focused button.
              ((AccessibleButton)cp).mFocusedInAccessibility = false;
            }

            mFocusedInAccessibility = true;
            getScene().setProperty("AccessibleButton.CurrentlyFocusedInAccessibility", this);

            if (Accessibility.needsToSpeakThroughTextToSpeech()) {
              // A null cp means no button held the focus before, as on the first hover or after
              // clearAccessibilityFocus. Both actions are posted, so they run in this order.
              if (cp == null) {
                  // Force a10y scroll from item to item
                  accessibility.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
                  accessibility.performAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
              }

              // A missing setting counts as off. Only the exact value 1 enables the haptic pulse.
              boolean isTouchpadFeedbackOn = (Settings.System.getInt(accessibility.mAccessibilityView.getContext().getContentResolver(),
                                                     Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1);
              if (isTouchpadFeedbackOn) {
                final Accessibility.AccessibilityRunnable action
                  = Accessibility.AccessibilityRunnable.obtain(Accessibility.AccessibilityRunnable.HAPTIC_FEEDBACK,
                                                 accessibility.mAccessibilityView, 0, null);
                if (!accessibility.mAccessibilityView.post(action)) {
                  action.run();
                }
              }
            }

            // Redraws so the old highlight disappears and the new one appears.
            getScene().invalidate();
        }

        // Reached on every path, after the focus state has been updated.
        super.hoverEnter();
    }

    /**
     * Makes the button click sound by performing a click action on the accessibility view.
     *
     * This is externally available to make it possible to make the button click sound from
     * subclasses which acts as listeners or observers.
     */
    public void makeClickSound() {
        // The sound comes from the delegate's own click handling and depends on the listener set
        // in the Accessibility constructor.
        getAccessibility().performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The flag alone is not enough: after the delegate detaches, isEnabled is false and no
        // highlight is drawn.
        if (mFocusedInAccessibility && getAccessibility().isEnabled()) {
            mAccessibilityRect.set(0, 0, getWidth(), getHeight());
            canvas.drawRoundRect(mAccessibilityRect,
                    mAccessibilityRectCornerRadius, mAccessibilityRectCornerRadius,
                    mAccessibilityPaint);
        }
    }

    @Override
    public final boolean onKeyboardFocusEvent(KeyboardFocusManager manager,
                                              int eventType,
                                              Component sourceComponent,
                                              int direction) {
        final int N = mButtonListeners != null ? mButtonListeners.size() : 0;
        for (int i=0; i<N; i++) {
            mButtonListeners.get(i);
        }

        // Local emulation of key events if they are not disabled.
        switch (eventType & ~mDisabledKeyboardEvents) {
            // Matched after removing disabled bits: with a mask of 8, an event of 8 becomes 0 and
            // falls to default. Combined values such as 3 match nothing.
            case 8: // click
                makeClickSound();
                // Calls Button.click directly rather than this class's click, so the sound is not
                // played twice.
                super.click(0, 0);
                break;

            case 1: // focus
                // Direction 0 produces no focus sound.
                if (direction != 0) {
                    Accessibility accessibility = getAccessibility();
                    int focusSoundEffect = SoundEffectConstants.
                        getContantForFocusDirection(direction);
                    final Accessibility.AccessibilityRunnable action
                        = Accessibility.AccessibilityRunnable.obtain(Accessibility.AccessibilityRunnable.SOUND_EFFECT,
                                                       accessibility.mAccessibilityView,
                                                       focusSoundEffect, null);
                    if (!accessibility.mAccessibilityView.post(action)) {
                        action.run();
                    }
                }

                break;

            case 2: // hover
                // Goes to the delegate as an accessibility event, even on versions that speak
                // announcements through TextToSpeech.
                getAccessibility().sendEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED, mDescription);
                break;

            default: break;
        }

        // True basically means "consume focus" i.e. this ends all digesting of keyboard focus
        // events.
        return false;

    }

    /**
     * Sets the content description, i.e., a string describing the action that this button
     * produces.
     *
     * @param resId a string resource ID for the description
     */
    public final void setDescription(int resId) {
        // Without a scene or context the call is ignored and the previous description stays.
        if (mScene == null || mScene.getContext() == null) {
            return;
        }
        mDescription = mScene.getContext().getResources().getText(resId).toString();
    }

    /**
     * Sets the content description, i.e., a string describing the action that this button
     * produces.
     *
     * @param description the content description
     */
    public final void setDescription(String description) {
        mDescription = description;
    }

}
