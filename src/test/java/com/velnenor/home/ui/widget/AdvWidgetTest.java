/*
 * Runs HomeAdvWidgetManager against a widget class defined here, which setUp registers with
 * Robolectric's package manager as an activity of PACKAGE carrying advanced widget meta-data.
 * ClockWidget logs each call into the static sCalls and fails on demand through static flags. The
 * tests never construct it and reach it only through these statics. Loading reports to mListener,
 * which collects widgets and failure strings in mResults; tests wait on that list, or on sCalls,
 * with HomeStart.waitFor before asserting.
 */
package com.velnenor.home.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHost;
import com.velnenor.grid.GridSpan;
import com.velnenor.home.HomeStart;
import com.velnenor.home.storage.GridData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/** An app's advanced widget is loaded, configured and shown; its failures reach the desktop. */
@RunWith(RobolectricTestRunner.class)
public class AdvWidgetTest {

    private static final String PACKAGE = "com.example.advclock";

    /** What the widgets of the current test were told, in order. */
    static final List<String> sCalls = new ArrayList<>();
    /** The result that the widgets' configuration gives. */
    static int sConfigureResult;
    /** True if the widgets fail when resumed. */
    static boolean sFailResume;
    /** True if the widgets' views fail when measured. */
    static boolean sFailMeasure;
    /** The host the widget was given, which it tells when its configuration ends. */
    static AdvWidgetHost sHost;

    /** The widget an app ships: the framework calls its methods by name. */
    public static final class ClockWidget extends HashMap<String, Object> {
        /**
         * Set in onCreate and used by getContentView to build the view.
         */
        private Context mContext;

        public void init(AdvWidgetHost host) {
            // Kept so that a test can end configuration itself, as the second test does with
            // sHost.onConfigured(1).
            sHost = host;
            sCalls.add("init");
        }

        public Integer getFrameworkVersion() {
            // Matches the 3.0 frameworkversion meta-data given in setUp.
            return 3;
        }

        public void onCreate(Context context) {
            mContext = context;
            sCalls.add("create");
        }

        public Integer configure(Context context) {
            sCalls.add("configure");
            // The tests use three results. 1 finishes at once and logs configured 1. 0 leaves the
            // widget waiting until the host is told. -1 gets the widget destroyed and removed, and
            // failed silently is reported.
            return sConfigureResult;
        }

        public void onConfigured(int result) {
            sCalls.add("configured " + result);
        }

        public View getContentView() {
            TextView view = new TextView(mContext) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // The second test expects the host view to measure 0 wide when this throws,
                    // instead of the exception escaping.
                    if (sFailMeasure) {
                        throw new IllegalStateException("clock broke");
                    }
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            view.setText("12:00");
            return view;
        }

        public void onStart() {
            sCalls.add("start");
        }

        public void onResume() {
            // The throw comes before the log, so a failed resume leaves no resume entry in sCalls.
            if (sFailResume) {
                throw new IllegalStateException("clock broke");
            }
            sCalls.add("resume");
        }

        public void onFocus() {
            sCalls.add("focus");
        }

        public void onDefocus() {
            sCalls.add("defocus");
        }

        public void onPause() {
            sCalls.add("pause");
        }

        public void onStop() {
            sCalls.add("stop");
        }

        public void onDestroy() {
            sCalls.add("destroy");
        }

        public void remove() {
            sCalls.add("remove");
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Bound to the main looper, so work posted through it runs when the tests idle the looper or
     * wait.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private HomeAdvWidgetManager mManager;
    /**
     * Filled by mListener with a HomeAdvWidget on success, or with the string failed or failed
     * silently.
     */
    private final List<Object> mResults = new ArrayList<>();

    private final HomeAdvWidgetManager.OnLoadListener mListener =
            new HomeAdvWidgetManager.OnLoadListener() {
                @Override
                public void onAdvWidgetLoadingFailed() {
                    mResults.add("failed");
                }

                @Override
                public void onAdvWidgetLoaded(HomeAdvWidget widget) {
                    mResults.add(widget);
                }

                @Override
                public void onAdvWidgetLoadingFailedSilent() {
                    mResults.add("failed silently");
                }
            };

    @Before
    public void setUp() {
        // The statics outlive each test instance. setUp clears only sCalls and sFailMeasure; tests
        // set sConfigureResult and sFailResume themselves when they rely on them.
        sCalls.clear();
        sFailMeasure = false;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PACKAGE;
        // The widget class name doubles as the activity name, and loadWidgetAsync is given that
        // same name.
        activity.name = ClockWidget.class.getName();
        activity.nonLocalizedLabel = "Adv clock";
        activity.metaData = new Bundle();
        activity.metaData.putFloat("com.sonyericsson.advwidget.frameworkversion", 3.0f);
        // The default span of 2 by 1 is what the first test expects the host view to cover.
        activity.metaData.putInt("com.sonyericsson.advwidget.defaultspanx", 2);
        activity.metaData.putInt("com.sonyericsson.advwidget.defaultspany", 1);
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = PACKAGE;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.applicationInfo = activity.applicationInfo;
        packageInfo.activities = new ActivityInfo[] {activity};
        // Both the package and its activity are registered with the shadow package manager before
        // the manager is built.
        shadowOf(mContext.getPackageManager()).installPackage(packageInfo);
        shadowOf(mContext.getPackageManager()).addOrUpdateActivity(activity);

        mManager = new HomeAdvWidgetManager(mContext, new AdvWidgetProviderHelper(),
                new AdvWidgetExceptionHandler(mHandler));
        // With this grid data, the first test expects two columns to be 200 wide and one row to be
        // 120 high.
        mManager.updateCellDimensions(new GridData(4, 5, 100, 120, 150, 90));
    }

    @Test
    public void configuredWidgetIsShownAndItsFailureReported() {
        sConfigureResult = 1;
        // Loading and configuration go normally; the failure waits until the test calls onResume
        // below.
        sFailResume = true;
        UUID id = UUID.randomUUID();
        // The result arrives through mListener on mHandler, so the test polls mResults.
        mManager.loadWidgetAsync(PACKAGE, ClockWidget.class.getName(), id, mListener, mHandler);
        HomeStart.waitFor(() -> !mResults.isEmpty());

        HomeAdvWidget widget = (HomeAdvWidget) mResults.get(0);
        // Configuration result 1 finishes loading with no further step: init, create, configure,
        // then configured 1.
        assertEquals("[init, create, configure, configured 1]", sCalls.toString());
        // Loaded widgets are registered under the UUID passed to loadWidgetAsync.
        assertSame(widget, mManager.mRegisteredWidgets.get(id));
        assertEquals("Adv clock", widget.mAdvWidgetProviderInfo.label);
        // The view spans the widget's default 2 x 1 portrait cells.
        assertNotNull(widget.mHostView);
        assertEquals(200, widget.mHostView.getLayoutParams().width);
        assertEquals(120, widget.mHostView.getLayoutParams().height);
        assertEquals("12:00", ((TextView) widget.mHostView.getChildAt(0)).getText().toString());

        // A call into the widget throws: the widget is stopped and the desktop is told.
        final List<Object> caught = new ArrayList<>();
        // An observer is added straight to the exception handler's list to capture what it
        // reports.
        mManager.mAdvWidgetExceptionHandler.mAdvWidgetExceptionObservers.add(
                new AdvWidgetExceptionObserver() {
                    @Override
                    public void onCaughtException(Throwable exception, UUID widgetUuid) {
                        caught.add(exception.getMessage());
                        caught.add(widgetUuid);
                    }

                    @Override
                    public void onUncaughtException(Throwable exception) {
                    }
                });
        widget.onResume();
        // Runs whatever the exception handler posted to the main looper before the results are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // After the failed resume, the test expects state 6 and a hidden host view, and the
        // observer receives the exception's message and the widget's UUID.
        assertEquals(6, widget.mLifeCycleState);
        assertEquals(View.GONE, widget.mHostView.getVisibility());
        assertEquals(2, caught.size());
        assertEquals("clock broke", caught.get(0));
        assertEquals(id, caught.get(1));
    }

    @Test
    public void widgetConfiguredLaterIsShownAndItsViewFailureContained() {
        // Result 0 leaves configuration open: nothing reaches mResults until the host hears that
        // it has ended.
        sConfigureResult = 0;
        UUID id = UUID.randomUUID();
        mManager.loadWidgetAsync(PACKAGE, ClockWidget.class.getName(), id, mListener, mHandler);
        // configure follows init in the call order, so once it is logged, sHost is set.
        HomeStart.waitFor(() -> sCalls.contains("configure"));
        // The widget's own configuration screen ends later.
        sHost.onConfigured(1);
        HomeStart.waitFor(() -> !mResults.isEmpty());
        HomeAdvWidget widget = (HomeAdvWidget) mResults.get(0);
        assertSame(widget, mManager.mRegisteredWidgets.get(id));

        // A view that throws while measured takes no room, and the desktop lays out on.
        sFailMeasure = true;
        int spec = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        // An exact 200 spec is given, yet the test expects a measured width of 0 because onMeasure
        // throws.
        widget.mHostView.measure(spec, spec);
        assertEquals(0, widget.mHostView.getMeasuredWidth());
    }

    @Test
    public void lifecycleRunsTheMissingStepsInOrder() {
        sFailResume = false;
        UUID id = UUID.randomUUID();
        // As the desktop loads a stored widget: made at once, set up when shown.
        HomeAdvWidget widget = mManager.loadWidgetSync(PACKAGE, ClockWidget.class.getName(), id);
        // A second synchronous load with the same UUID returns the instance already registered.
        assertSame(widget, mManager.loadWidgetSync(PACKAGE, ClockWidget.class.getName(), id));
        // Builds the host view and returns true; the calls it makes are then cleared, so the next
        // check sees only what focus causes.
        assertTrue(mManager.initializeWidget(widget));
        assertNotNull(widget.mHostView);
        sCalls.clear();

        assertTrue(widget.onFocus());
        // From an initialized widget, focus first runs start and then resume.
        assertEquals("[start, resume, focus]", sCalls.toString());
        assertEquals(5, widget.mLifeCycleState);
        sCalls.clear();
        mManager.removeWidget(id);
        // Removal steps back down in the opposite order and ends with remove, after which the
        // registry is empty.
        assertEquals("[defocus, pause, stop, destroy, remove]", sCalls.toString());
        assertEquals(0, widget.mLifeCycleState);
        assertTrue(mManager.mRegisteredWidgets.isEmpty());
    }

    @Test
    public void spanIsClampedToTheGridIfTheWidgetMayShrink() {
        AdvWidgetSizeCalculator calculator = new AdvWidgetSizeCalculator(mContext,
                new GridData(3, 3, 100, 120, 150, 90));
        // The grid here has 3 columns and 3 rows. In turn: 2 by 1 fits and comes back as is; 4 by
        // 2 with minimum width 2 is cut to 3 columns with its height kept; 4 by 2 with minimum
        // width 4 cannot fit and gives null.
        assertEquals(new GridSpan(2, 1), calculator.getResizedWidgetSpan(
                spans(2, 1, 0, 0)));
        // Too wide, but it may shrink to two columns: only the width is clamped.
        assertEquals(new GridSpan(3, 2), calculator.getResizedWidgetSpan(
                spans(4, 2, 2, 1)));
        // Too wide even at its smallest.
        assertNull(calculator.getResizedWidgetSpan(spans(4, 2, 4, 1)));
    }

    /** The provider of a widget of the given default and minimum resize spans. */
    private static ActivityInfo spans(int spanX, int spanY, int minX, int minY) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = PACKAGE;
        info.name = ClockWidget.class.getName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.metaData = new Bundle();
        info.metaData.putFloat("com.sonyericsson.advwidget.frameworkversion", 3.0f);
        info.metaData.putInt("com.sonyericsson.advwidget.defaultspanx", spanX);
        info.metaData.putInt("com.sonyericsson.advwidget.defaultspany", spanY);
        // The minimum width decides whether a too-wide default may be cut down to the grid's
        // column count.
        info.metaData.putInt("com.sonyericsson.advwidget.minresizewidth", minX);
        info.metaData.putInt("com.sonyericsson.advwidget.minresizeheight", minY);
        return info;
    }

    @Test
    public void widgetWhoseConfigurationFailsIsDropped() {
        // -1 makes the widget's configuration fail.
        sConfigureResult = -1;
        UUID id = UUID.randomUUID();
        mManager.loadWidgetAsync(PACKAGE, ClockWidget.class.getName(), id, mListener, mHandler);
        HomeStart.waitFor(() -> !mResults.isEmpty());
        assertEquals("[failed silently]", mResults.toString());
        // After configured -1, the widget is destroyed and removed, and nothing stays registered.
        assertEquals("[init, create, configure, configured -1, destroy, remove]", sCalls.toString());
        assertTrue(mManager.mRegisteredWidgets.isEmpty());

        // A provider without the framework's meta-data is no advanced widget.
        mResults.clear();
        // This package was never installed in setUp, so the load reports failed, not failed
        // silently.
        mManager.loadWidgetAsync("com.example.nothing", "Nothing", UUID.randomUUID(), mListener,
                mHandler);
        HomeStart.waitFor(() -> !mResults.isEmpty());
        assertEquals("[failed]", mResults.toString());
    }
}
