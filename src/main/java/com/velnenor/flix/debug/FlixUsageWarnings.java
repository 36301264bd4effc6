/*
 * Detects misuse of Flix components and scenes and reports it as a log entry, a toast or an
 * exception. Each category holds static WarningType objects; a check method first asks its
 * WarningType whether the warning is suppressed, then builds a message, often ending with the
 * component's ancestry tree, and passes it to usageWarn, usageWarnFromCaller or forceWarn. All
 * three lead to warn, which does nothing while FlixConfiguration debugging is off, works out the
 * calling method from the stack, and applies the log and toast cooldowns and the death penalty.
 * All state is static and shared by every thread, and toasts appear only after setPenaltyToast has
 * stored a context.
 */
package com.velnenor.flix.debug;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.TouchEvent;

import java.lang.ref.WeakReference;

/**
 * This class issues all Flix warnings. These are categorized into the following:
 * - Performance warnings (Performance issues usually). {@link PerformanceWarnings}
 * - Layout warnings (Layout issues usually). {@link LayoutWarnings}
 * - Scene warnings (Issues using Scene, its subclasses, or API related to it). {@link SceneWarnings}
 * - Component warnings (Issues related to a component). {@link ComponentWarnings}
 * - Platform warnings (Issues related to Android, or Java). {@link PlatformWarnings}
 * <p>The following penalties exist:
 * <ul>
 * <li>Log penalty (default enabled).
 * <li>Toast penalty (default disabled). {@link #setPenaltyToast(Context)}
 * <li>Death penalty (default disabled).
 * </ul>
 */
public final class FlixUsageWarnings {

    /**
     * Held weakly so that storing it does not keep the Context alive; once it is collected or left
     * null, toasts are skipped without notice.
     */
    static WeakReference<Context> sWeakContext;

    /** Enabled all warnings as default */
    public static boolean sEnabled = true;

    /**
     * When true, warn throws after logging. The cooldowns do not apply to it, so every warning
     * that reaches warn throws.
     */
    static boolean sPenaltyDeath;
    /**
     * Minimum gap in milliseconds of SystemClock.uptimeMillis between two unforced log entries.
     */
    static int sPenaltyLogInterval = 4000;
    static boolean sPenaltyLog = true;
    /**
     * Starts far in the past so the first warning always passes the cooldown test; adding a 4000
     * ms interval to it cannot overflow.
     */
    static long sPenaltyLogLastTime = -0x4000000000000000L;
    static boolean sPenaltyToast;
    static int sPenaltyToastInterval = 4000;
    static long sPenaltyToastLastTime = -0x4000000000000000L;
    /**
     * When false, getAncestryTree returns only the component line, without the thread or the
     * parent chain.
     */
    static boolean sShowAncestors = true;
    /**
     * Maximum number of stack frames logged per warning; a negative value logs every remaining
     * frame.
     */
    static int sStackTraceLength = 12;

    /**
     * Bypasses the log cooldown only; the toast cooldown still applies. It adds one frame, the
     * same as usageWarn, so the caller name and the trace offset come out the same.
     */
    static void forceWarn(String format, Object... args) {
        String str = String.format(format, args);
        warn(0, str, true);
    }

    /**
     * Creates a formatted ancestry tree of a component. This is used in warnings to show the ancestry tree
     * in order to provide extra debug information.
     * @param component The component from which to create the ancestry tree
     * @return The formatted ancestry tree.
     */
    public static String getAncestryTree(Component component) {
        // Each getParent call below is preceded by exactly one IllegalAccess.allowOnce credit.
        // With a parent P and grandparent G the first loop calls getParent three times and adds
        // three credits. Credits are only added while sEnabled is true.
        if (sShowAncestors) {
            ComponentWarnings.IllegalAccess.allowOnce();
            Component c = component.getParent();
            int depth = 0;
            // Counts the ancestors above the component: with parent P and grandparent G, depth
            // ends at 2.
            for ( ; c != null; c = c.getParent()) {
                depth++;
                ComponentWarnings.IllegalAccess.allowOnce();
            }
            StringBuilder sb = new StringBuilder(2048);
            sb.append("Thread:     ").append(Thread.currentThread().getName()).append('\n');
            sb.append("Component:  ").append(component).append('\n');
            int indent = 0;
            // Prints depth lines, starting with the component itself, so with depth 2 it prints
            // the component and P but not G; a component with no parent gets no lines after the
            // header. Each line is indented by two spaces plus two more per level.
            for (c = component; indent < depth && c != null; c = c.getParent(), indent++) {
                for (int i = 0; i < indent; i++) {
                    sb.append("  ");
                }
                sb.append("  ").append(c).append('\n');
                ComponentWarnings.IllegalAccess.allowOnce();
            }
            return sb.toString();
        }
        // Short form used when ancestors are hidden. It reads no parent and adds no credits.
        return "Component: " + component + "\n";
    }

    /**
     * Enables the toast penalty with default interval (4000 ms). If enabled, the warnings will
     * be shown in Toast popups.
     */
    public static void setPenaltyToast(Context context) {
        // The flag and interval are set even when debugging is off, but the context is stored only
        // when it is on. warn returns early in that case anyway.
        sPenaltyToast = true;
        sPenaltyToastInterval = 4000;
        if (FlixConfiguration.isDebugEnabled()) {
            sWeakContext = context != null ? new WeakReference<Context>(context) : null;
        }
    }

    private static void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        // getView can return null, for example for plain text toasts on newer Android versions;
        // the yellow text colour is then skipped and the toast keeps its default look.
        if (toast.getView() != null) {
            TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
            tv.setTextColor(Color.YELLOW);
        }
        toast.show();
    }

    /**
     * Indents every line of the message by four spaces and puts it under the prefix line, so a
     * multi-line warning reads as one indented block in the log.
     */
    private static void usageLog(String prefix, String message) {
        message = "    " + message.replace("\n", "\n    ");
        Logx.Short.w(prefix + '\n' + message);
    }

    public static void usageLog(String prefix, String format, Object... args) {
        usageLog(prefix, String.format(format, args));
    }

    /**
     * Toasts must be shown from a Looper thread, so calls from other threads are posted to the
     * main looper. The Runnable holds the context strongly until it runs. This path does not check
     * sPenaltyToast or any cooldown; it only needs a stored, still-live context.
     */
    private static void usageToast(final String message) {
        final Context context = (sWeakContext != null) ? sWeakContext.get() : null;
        if (context != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                showToast(context, message);
            } else {
                // Looper.myLooper() is null on a thread without a looper, which also differs from
                // the main looper and ends up here.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(context, message);
                    }
                });
            }
        }
    }

    public static void usageToast(String format, Object... args) {
        usageToast(String.format(format, args));
    }

    public static void usageWarn(String str) {
        warn(0, str, false);
    }

    /**
     * The message is formatted here, before warn, so a string with a stray '%' must use the
     * single-argument overload or escape it.
     */
    public static void usageWarn(String format, Object... args) {
        String str = String.format(format, args);
        warn(0, str, false);
    }


    /**
     * Outputs warning log and/or throws an exception.
     *
     * @param stackModifier The number of additional calls that have been done from the real
     *                      caller to this method. Used to print the correct stack trace.
     * @param message       The warning message.
     * @param force         If true, the cooldown timer is ignored and the log entry is always written.
     */
    private static void warn(int stackModifier, String message, boolean force) {
        // Checked before the stack is captured, so with debugging off a warning costs almost
        // nothing and can never throw.
        if (!FlixConfiguration.isDebugEnabled()) {
            return;
        }

        // Frames 0 and 1 are warn and the public entry point, and frame 2 is the check method that
        // called it. Adding 3 makes the printed trace start at the check method's own caller.
        // usageWarnFromCaller passes 2, so its trace starts at frame 5.
        stackModifier += 3;

        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // Frame 2 is read whatever stackModifier is, so the name is always that of the method that
        // called usageWarn, forceWarn or usageWarnFromCaller, not of the frames skipped in the
        // trace.
        String callerClassName = stackTrace[2].getClassName(); // "com.example.app.MyComponent"
        int i = callerClassName.lastIndexOf('.');
        if (i != -1) {
            callerClassName = callerClassName.substring(i+1); // "MyComponent"
        }
        callerClassName = callerClassName.replace('$', '.'); // "MyComponent.InnerClass"
        String callerMethodName = stackTrace[2].getMethodName(); // "myMethod"
        // Keeps only the text after the first '.', so "FlixUsageWarnings.ComponentWarnings" with
        // method drawNull becomes "ComponentWarnings.drawNull()". A name without '.' gives indexOf
        // -1, and the substring then starts at 0 and keeps the whole name.
        String callerFullname = callerClassName.substring(callerClassName.indexOf('.') + 1) // "InnerClass"
                + '.' + callerMethodName + "()"; // "InnerClass.myMethod()"
        long timeNow = SystemClock.uptimeMillis();
        // An unforced warning within 4000 ms of the last logged one is dropped entirely, trace
        // included. Example: last logged at 10000 ms, a new one at 13000 is dropped, but one at
        // 14001 is logged.
        if (sPenaltyLog && (force || timeNow > sPenaltyLogLastTime + sPenaltyLogInterval)) {
            // The message is indented here and again inside usageLog, so the body of a warn entry
            // sits eight spaces deep.
            message = "    " + message.replace("\n", "\n    ");
            usageLog("Flix warning: " + callerFullname, message);
            // With the default 12 and stackModifier 3, frames 3 to 14 are printed, or fewer if the
            // stack is shorter.
            int maxInd = sStackTraceLength < 0 ? stackTrace.length : Math.min(stackModifier + sStackTraceLength, stackTrace.length);
            for (int ind = stackModifier; ind < maxInd; ind++) {
                Logx.Short.w("     at " + stackTrace[ind].toString());
            }
            Logx.Short.w();
            // The timestamp is only updated when an entry was written, so dropped warnings do not
            // extend the quiet period.
            sPenaltyLogLastTime = timeNow;
        }
        // The toast cooldown runs apart from the log cooldown, and force does not bypass it. The
        // toast shows only the caller name, not the message.
        if (sPenaltyToast && timeNow > sPenaltyToastLastTime + sPenaltyToastInterval) {
            usageToast("Flix warning: " + (callerFullname));
            sPenaltyToastLastTime = timeNow;
        }
        if (sPenaltyDeath) {
            throw new RuntimeException("Flix warning: " + (callerFullname));
        }
    }

    /**
     * Outputs warning log and/or throws an exception, skipping two more stack frames
     * when printing the stack trace.
     */
    public static void usageWarnFromCaller(String format, Object... args) {
        // Used by checks that are themselves reached through helper methods. For example,
        // checkLegalValue reached from assertLegalValues has frames warn, usageWarnFromCaller,
        // checkLegalValue and assertLegalValues, plus one more for the component method that
        // called assertLegalValues, and the trace starts above them.
        warn(2, String.format(format, args), false);
    }

    /**
     * General warning.
     */
    public static class WarningType {
        /**
         * Each call lets exactly one later isAllowed check pass silently, and calls add up: two
         * calls suppress the next two checks, and the third warns again. Calls made while sEnabled
         * is false are lost.
         */
        public final void allowOnce() {
            if (sEnabled) {
                allowed++;
            }
        }

        /**
         * Public so application code can turn one warning off for good; it is checked before
         * credits, so credits are left untouched while it is set.
         */
        public boolean disabled;
        /**
         * While true, every check passes and no credit is used, unlike allowOnce, which counts
         * down.
         */
        public boolean allowedNow;
        int allowed;

        /**
         * Returns true when the warning should be suppressed, so every caller returns early on
         * true. It checks in order the global switch, disabled, allowedNow and then one stored
         * credit, and only the credit branch changes state.
         */
        final boolean isAllowed() {
            if (!sEnabled || disabled) {
                return true;
            }
            if (allowedNow) {
                return true;
            }
            if (allowed > 0) {
                allowed--;
                return true;
            }
            return false;
        }
    }

    /**
     * Warnings about some specific components triggering performance issues when drawn.
     */
    public static final class PerformanceWarnings {
        public static final WarningType EvictedFromBitmapCache = new WarningType();

        public static final WarningType ResourceNotClosed = new WarningType();
        /**
         * To turn off, add
         * {@code PerformanceWarnings.PotentialMemoryLeak.disabled = true;} somewhere in your code.
         */
        public static final WarningType PotentialMemoryLeak = new WarningType();
        public static final WarningType RuntimeMemoryLeak = new WarningType();
        /**
         * Same name as its type, so inside this class the simple name refers to this field when
         * used as a value.
         */
        public static final BitmapLoadedMultipleTimes BitmapLoadedMultipleTimes
                = new BitmapLoadedMultipleTimes();

        /**
         * Warns when a bitmap resource is loaded again, unless that resource is allowed.
         * @param allowResourceId The resource ID of the loaded bitmap.
         */
        public static void bitmapLoadedMultipleTimes(Component component, int allowResourceId) {
            // Suppression through the global switch, disabled, allowedNow or a credit skips the
            // bookkeeping below as well, so such a load is not recorded as a first load.
            if (BitmapLoadedMultipleTimes.isAllowed()) {
                return;
            }
            BitmapLoadedMultipleTimes w = BitmapLoadedMultipleTimes;
            boolean isAdded = false;
            // An id in mAllowedBitmapResIds never warns. Otherwise the first load of an id is
            // recorded and returns quietly, and every later load of the same id reaches the
            // warning.
            if (w.mAllowedBitmapResIds.get(allowResourceId) != null) {
                isAdded = true;
            } else if (w.mLoadedBitmapResIds.get(allowResourceId) != null) {
                isAdded = false;
            }else {
                // The value is only a marker; the entry's presence is what counts, so the warning
                // object itself is stored.
                w.mLoadedBitmapResIds.put(allowResourceId, w);
                isAdded = true;
            }
            if (isAdded) return; // returns if the resource is allowed or was loaded for the first time
            String resName;
            // Without a scene there is no Context to resolve the name from, so the message shows
            // "Unknown" next to the hex id.
            if (component.getScene() != null) {
                Resources resources = component.getScene().getContext().getResources();
                resName = resources.getResourceName(allowResourceId);
            } else {
                resName = "Unknown";
            }
            // The ancestry tree is joined into the format string itself, and the resource name and
            // id fill the %s and %08X placeholders. For example id 2131165184 prints as
            // 0x7F080000.
            String message = "An Image loaded the same bitmap twice using its Resource ID. The\n"
                    + "bitmap may be cached and reused by setting up a bitmap cache. Use\n"
                    + "Scene.setBitmapCache() to set it up, and\n"
                    + "Image.cacheBitmapIfAbsent() to cache the bitmap.\n"
                    + "If this bitmap isn't a performance issue, consider allowing it\n"
                    + "to load, using BitmapLoadedMultipleTimes.allowOnce() or\n"
                    + "BitmapLoadedMultipleTimes.allowResource(resourceId).\n"
                    + "Resource ID: %s (0x%08X)\n"
                    + FlixUsageWarnings.getAncestryTree(component);
            // Forced, so repeated loads of the same bitmap are all logged even within the log
            // cooldown.
            FlixUsageWarnings.forceWarn(message,
                    resName, allowResourceId);

        }

        public static void evictedFromBitmapCache() {
            if (EvictedFromBitmapCache.isAllowed()) {
                return;
            }
        }

        public static void potentialMemoryLeak() {
            if (PotentialMemoryLeak.isAllowed()) {
                return;
            }
            String message = "A potential memory leak was detected. Some objects could not\n"
                    + "be removed from memory when closing application. Please take a\n"
                    + "HPROF memory dump, and determine what is keeping them alive.\n"
                    + "(In MAT: In histogram, search for <classname> from leaked objects\n"
                    + "Choose \"Merge Shortest Path to GC Roots\")\n"
                    + "The application process will be kept alive for 60 seconds. Please\n"
                    + "take the memory dump during that time.";
            FlixUsageWarnings.usageWarn(message);
        }

        /**
         * Shares the PotentialMemoryLeak switch with the start warning. It logs and toasts
         * directly instead of going through warn, so it ignores the debug flag, both cooldowns,
         * the toast penalty flag and the death penalty.
         */
        public static void potentialMemoryLeakEnded(int seconds) {
            if (PotentialMemoryLeak.isAllowed()) {
                return;
            }
            String message = "A previous potential memory leak ended after %d seconds. It was\n"
                    + "a temporary memory leak and the memory has been reclaimed.\n";
            FlixUsageWarnings.usageLog("Potential memory leak ended", message, seconds);
            FlixUsageWarnings.usageToast("Potential memory leak ended after %d secs", seconds);
        }
    }

    /**
     * Warnings related to how the {@link Scene} is used.
     */
    public static final class SceneWarnings {
        public static final WarningType TouchEventNotConsumed = new WarningType();

        /**
         * Only the suppression rule decides here; the caller has already judged the event
         * unconsumed. The event's own text fills the single %s.
         */
        public static void touchEventNotConsumed(TouchEvent touchEvent) {
            if (TouchEventNotConsumed.isAllowed()) {
                return;
            }
            String message = "Touch event was not consumed by the scene. No further events\n"
                    + "from this touch gesture will be forwarded to the scene, since\n"
                    + "the view behind will consume them. If this is desired behavior,\n"
                    + "disable this warning. If not, please make sure that one of your\n"
                    + "touchable components consumes the event, or use\n"
                    + "Scene.setConsumeTouchEvents(true).\n"
                    + "Touch event: %s";
            FlixUsageWarnings.usageWarn(message, touchEvent);
        }
    }

    /**
     * Warnings related to {@link Scene} or {@link Component}.
     */
    public static final class ComponentWarnings {

        public static final WarningType IllegalValue = new WarningType();
        public static final WarningType IllegalAccess = new WarningType();
        public static final WarningType IllegalHierarchyModification = new WarningType();
        public static final WarningType NotAnAncestor = new WarningType();
        public static final WarningType UsingFindInBackgroundThread = new WarningType();
        public static final WarningType BackgroundAlphaColorZero = new WarningType();
        public static final WarningType ClippingNotSupportedIn3d = new WarningType();
        public static final WarningType ScalingChildrenNotSupportedIn3d = new WarningType();
        public static final WarningType ProjectionShouldBe3d = new WarningType();
        public static final WarningType DrawNull = new WarningType();
        public static final WarningType NotPreparedForDrawing = new WarningType();
        public static final WarningType IntegerProvidedToResourceId = new WarningType();
        public static final WarningType ViewWrappersRootNotSetup = new WarningType();
        public static final WarningType BitmapCacheNotSetUp = new WarningType();
        public static final WarningType SetSizeToFitInvalid = new WarningType();
        public static final WarningType HasNoScreenBounds = new WarningType();

        /**
         * Checked before IllegalAccess.isAllowed, so while it is set no allowOnce credit is used
         * up.
         */
        static boolean sAllowIllegalAccessInternal;

        public static void assertLegalAccess(Component component) {
            if (sAllowIllegalAccessInternal || IllegalAccess.isAllowed()) {
                return;
            }
            // The check only looks at the thread: a component not added to a scene, or one used on
            // the main looper, passes. The ancestry tree is built only when a warning is actually
            // issued.
            if (component.isAddedToScene()) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    String message = ("Modifying a component on a background thread is not allowed if\n"
                            + "the component is attached to scene. It will likely cause errors\n"
                            + "while rendering and traversing the scene graph.\n")
                            + FlixUsageWarnings.getAncestryTree(component);
                    // Goes through usageWarnFromCaller so the trace skips the helper frames
                    // between the component method and this check.
                    FlixUsageWarnings.usageWarnFromCaller(message);
                }
            }
        }

        public static void assertLegalHierarchyModification(Component component) {
            if (IllegalHierarchyModification.isAllowed()) {
                return;
            }
            if (component.isAddedToScene()) {
                boolean isBackgroundThread = Looper.myLooper() != Looper.getMainLooper();
                boolean isDrawing = component.getScene() != null && component.getScene().isDrawingScene();
                // On a background thread during drawing both messages are sent, but they reach
                // warn within the same millisecond, so while logging is on the second is dropped
                // by the log cooldown. With the death penalty the first one throws and the second
                // is never reached.
                if (isBackgroundThread || isDrawing) {
                    if (isBackgroundThread) {
                        String message = ("Modifying component hierarchy in background threads is not\n"
                                + "allowed, if the component is attached to scene. It will\n"
                                + "likely cause errors while rendering and traversing the scene\n"
                                + "graph.\n")
                                + FlixUsageWarnings.getAncestryTree(component);
                        FlixUsageWarnings.usageWarn(message);
                    }
                    if (isDrawing) {
                        String message = ("Modifying component hierarchy while drawing the scene is\n"
                                + "not allowed, if the component is attached to scene.\n")
                                + FlixUsageWarnings.getAncestryTree(component);
                        FlixUsageWarnings.usageWarn(message);
                    }
                }
            }
        }

        /**
         * Unlike the overloads with several values, this one only checks the value and does not
         * check the thread or scene state.
         */
        public static void assertLegalValue(Component component, float a) {
            checkLegalValue(component, a);
        }

        public static void assertLegalValues(Component component, float a, float b) {
            // The access check only runs while debugging is on; the value checks run either way,
            // though any warning they raise still stops in warn when debugging is off.
            if (FlixConfiguration.isDebugEnabled()) {
                assertLegalAccess(component);
            }
            checkLegalValue(component, a);
            checkLegalValue(component, b);
        }

        public static void assertLegalValues(Component component, float a, float b, float c) {
            if (FlixConfiguration.isDebugEnabled()) {
                assertLegalAccess(component);
            }
            checkLegalValue(component, a);
            checkLegalValue(component, b);
            checkLegalValue(component, c);
        }

        public static void assertLegalValues(Component component, float a, float b, float c, float d) {
            if (FlixConfiguration.isDebugEnabled()) {
                assertLegalAccess(component);
            }
            checkLegalValue(component, a);
            checkLegalValue(component, b);
            checkLegalValue(component, c);
            checkLegalValue(component, d);
        }

        public static void backgroundColorAlphaZero(Component component, int color) {
            if (BackgroundAlphaColorZero.isAllowed()) {
                return;
            }
            // The caller decides that the alpha is zero; this method only reports it. The color
            // fills the %08X placeholder, so a red with no alpha prints as 0x00FF0000.
            String message = "Component background color '0x%08X' was set, with zero alpha.\n"
                    + "It will not be rendered. Don't forget to include the alpha\n"
                    + "component in 0xAARRGGBB when setting a background color.\n"
                    + FlixUsageWarnings.getAncestryTree(component);
            FlixUsageWarnings.usageWarn(message, color);
        }

        public static void bitmapCacheNotSetUp(Component component) {
            if (BitmapCacheNotSetUp.isAllowed()) {
                return;
            }
            String message = "A component tried to cache a bitmap, but the bitmap cache has not\n"
                    + "been set up. Use Scene.setBitmapCache() to set it up.\n"
                    + FlixUsageWarnings.getAncestryTree(component);
            FlixUsageWarnings.usageWarn(message);
        }

        private static void checkLegalValue(Component component, float a) {
            // Values strictly beyond plus or minus ten million and NaN fail, and both infinities
            // fall outside the range. So 1.5e7 warns and 1e7 itself does not.
            if (a > 10000000 || a < -10000000 || Float.isNaN(a)) {
                // IllegalValue is only consulted for a bad value, so allowOnce credits are not
                // spent on legal ones.
                if (!IllegalValue.isAllowed()) {
                    String message = "A component has set an illegal value '%s'.\n"
                            + "Components may be drawn in unexpected places, or drawing could\n"
                            + "stop completely due to Canvas transforms failing, and not being\n"
                            + "able to recover.\n"
                            + FlixUsageWarnings.getAncestryTree(component);
                    FlixUsageWarnings.usageWarnFromCaller(message, a);
                }
            }
        }

        public static void clippingNotSupportedIn3d(Component component) {
            if (ClippingNotSupportedIn3d.isAllowed()) {
                return;
            }
            String message = "Clipping is enabled for this component, and it's currently drawn\n"
                    + "in 3D, either because an ancestor or itself has enabled\n"
                    + "PROJECTION_3D. Clipping in 3D is not supported. But there is a\n"
                    + "workaround if an ancestor has enabled 3D projection. Set the\n"
                    + "projection of this component or its parent to PROJECTION_2D.\n"
                    + "This allows clipping to work correctly, even if we are rotated\n"
                    + "in 3D.\n"
                    + FlixUsageWarnings.getAncestryTree(component);
            FlixUsageWarnings.usageWarn(message);
        }

        public static void drawNull(Component component) {
            if (DrawNull.isAllowed()) {
                return;
            }
            String message = "Component was drawn, but it's invisible because it doesn't have\n"
                    + "any data to draw (i.e. a bitmap or text was null or had no size).\n"
                    + "It is bad practice to have a component which is visible but has\n"
                    + "no data, and it may impact performance.\n"
                    + FlixUsageWarnings.getAncestryTree(component);
            FlixUsageWarnings.usageWarn(message);
        }

        public static void notAnAncestor(Component component) {
            if (NotAnAncestor.isAllowed()) {
                return;
            }
            String message = "The given component needs to be an ancestor of this component,\n"
                    + "but it isn't. Any returned value is likely to be wrong.\n"
                    + "Not an ancestor: %s\n"
                    + FlixUsageWarnings.getAncestryTree(component);
            // The array is passed as the varargs array itself, so its single null element fills
            // the one %s.
            FlixUsageWarnings.usageWarn(message, new Object[]{null});
        }

        public static void notPreparedForDrawing(Component component) {
            if (NotPreparedForDrawing.isAllowed()) {
                return;
            }
            String message = "Component is trying to do an operation that requires it to be\n"
                    + "prepared for drawing, but it's not. The operation may have been\n"
                    + "called on the wrong component, or the component actually needs to\n"
                    + "be prepared, using Component.prepareForDrawing().\n"
                    + FlixUsageWarnings.getAncestryTree(component);
            FlixUsageWarnings.usageWarn(message);
        }

        public static void projectionShouldBe3d(Component component) {
            if (ProjectionShouldBe3d.isAllowed()) {
                return;
            }
            String message = "This component is moved or rotated in 3D (moved in Z or rotated\n"
                    + "around X or Y axes), but it is currently drawn in 2D. Set this\n"
                    + "component's or an ancestor's projection to PROJECTION_3D in order\n"
                    + "to see the effects of 3D transformations on the component.\n"
                    + FlixUsageWarnings.getAncestryTree(component);
            FlixUsageWarnings.usageWarn(message);
        }

        public static void scalingChildrenNotSupportedIn3d(Component component) {
            if (ScalingChildrenNotSupportedIn3d.isAllowed()) {
                return;
            }
            String message = "Scaling is enabled for this component and its children. It's\n"
                    + "currently drawn in 3D, either because an ancestor or itself has\n"
                    + "enabled PROJECTION_3D. Scaling cannot be propagated to children\n"
                    + "when 3D projection is enabled, so this component's children will\n"
                    + "not be automatically scaled with this component.\n"
                    + FlixUsageWarnings.getAncestryTree(component);
            FlixUsageWarnings.usageWarn(message);
        }

        public static void setSizeToFitInvalid(Component component) {
            if (SetSizeToFitInvalid.isAllowed()) {
                return;
            }
            String message = "A component that setSizeToFit() was called on,\n"
                    + "had an invalid size (%s x %s px). Width and height will be equal.\n"
                    + FlixUsageWarnings.getAncestryTree(component);
            // Width and height are boxed and printed with %s, so they keep their full float form
            // in the message.
            FlixUsageWarnings.usageWarn(message, component.getWidth(), component.getHeight());
        }

        public static void usingFindInBackgroundThread(Component component) {
            if (UsingFindInBackgroundThread.isAllowed()) {
                return;
            }
            // Like assertLegalAccess, it warns only for a component added to a scene and used off
            // the main looper.
            if (component.isAddedToScene()) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    String message = "Finding components in background threads may be dangerous.\n"
                            + "If an orientation change is made, the scene will be destroyed\n"
                            + "and no components will be found. Try finding and storing the\n"
                            + "component before entering background thread, either in a\n"
                            + "local final variable, or a member variable. Or ensure that\n"
                            + "the code can handle a null result.\n"
                            + FlixUsageWarnings.getAncestryTree(component);
                    FlixUsageWarnings.usageWarn(message);
                }
            }
        }

        public static void viewWrappersRootNotSetUp(Component component) {
            if (ViewWrappersRootNotSetup.isAllowed()) {
                return;
            }
            String message = "A ViewWrapper was added to scene, but the ViewWrapperRoot has\n"
                    + "not been set up. This means that the View within the ViewWrapper\n"
                    + "will not get any updates or invalidates (because it's not\n"
                    + "connected to the Android view hierarchy).\n"
                    + "For static views, whose content does not change, this normally\n"
                    + "doesn't matter. But if your view needs to get updates, call\n"
                    + "FlixView.setupViewWrappers() before creating any wrappers.\n"
                    + FlixUsageWarnings.getAncestryTree(component);
            FlixUsageWarnings.usageWarn(message);
        }
    }

    /**
     * Warnings about how layout system is used and how different positioning and sizing values affects other components.
     */
    public static final class LayoutWarnings {
        public static final WarningType UnitsNotInitialized = new WarningType();
        public static final WarningType PlaceBeforeAddingToParent = new WarningType();


        /**
         * Only suppression is checked here; the caller has already found that the component has no
         * parent.
         */
        public static void placeBeforeAddingToParent(Component component) {
            if (PlaceBeforeAddingToParent.isAllowed()) {
                return;
            }
            String message = "Layout was performed on a component before adding it to another\n"
                    + "component. This may lead to confusion. When later adding the\n"
                    + "component to another, it will be moved based on its new parent's\n"
                    + "position. (If the component is placed against a future sibling,\n"
                    + "it shouldn't be any problem though.)\n"
                    + "Any unexpected placement of components may be an effect of this.\n"
                    + "If so, simply add the component to its designated parent before\n"
                    + "placing it.\n"
                    + FlixUsageWarnings.getAncestryTree(component);
            FlixUsageWarnings.usageWarn(message);
        }

    }

    /**
     *  Warnings about potential platform issues.
     */
    public static final class PlatformWarnings {
        public static final WarningType ReflectionAccessFailed = new WarningType();
        public static final WarningType ResourceAccessFailed = new WarningType();

        public static void reflectionAccessFailed() {
            if (ReflectionAccessFailed.isAllowed()) {
                return;
            }
            String message = "Access to a field, method or constructor using reflection\n"
                    + "failed. Perhaps the internal structure of the target class has\n"
                    + "been changed. Please investigate if something needs to be done to\n"
                    + "the affected Flix code in order to retain the same functionality\n"
                    + "as before.";
            FlixUsageWarnings.usageWarn(message);
        }
    }

    /**
     * Both arrays are keyed by the int resource id, and presence of a key is all that is read. The
     * loaded set only grows in bitmapLoadedMultipleTimes.
     */
    public static final class BitmapLoadedMultipleTimes extends WarningType {
        public SparseArray<Object> mLoadedBitmapResIds = new SparseArray<Object>();
        SparseArray<Object> mAllowedBitmapResIds = new SparseArray<Object>();
    }
}
