package com.velnenor.home.ui.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Rect;

import com.velnenor.grid.GridSpan;
import com.velnenor.home.R;
import com.velnenor.home.storage.GridData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The cells a widget takes from its size, and the size a widget is told from its cells. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class WidgetSizeTest {

    /** Portrait cells 200 x 240 px, landscape cells 300 x 180 px. */
    private static final GridData GRID = new GridData(4, 5, 200, 240, 300, 180);

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void cellSpanCoversTheSizeInBothOrientations() {
        WidgetSizeCalculator calculator = new WidgetSizeCalculator(mContext, GRID);
        // The narrower portrait column and the lower landscape row decide; a partial cell counts.
        assertEquals(new GridSpan(2, 1), calculator.getCellSpan(400, 180));
        assertEquals(new GridSpan(3, 2), calculator.getCellSpan(401, 181));

        Rect padding = new Rect(10, 5, 10, 5);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.minWidth = 380;
        info.minHeight = 350;
        // The padding comes on top of the minimum size: 400 x 360 px.
        assertEquals(new GridSpan(2, 2), calculator.getDefaultWidgetSpan(info, padding));
        info.minWidth = 381;
        assertEquals(new GridSpan(3, 2), calculator.getDefaultWidgetSpan(info, padding));

        // The resize minimum only lowers the span, and only on the axis where it is set.
        info.minResizeWidth = 150;
        info.minResizeHeight = 0;
        assertEquals(new GridSpan(1, 2), calculator.getMinimumSpan(info, padding));
        info.minResizeWidth = 900;
        info.minResizeHeight = 100;
        assertEquals(new GridSpan(3, 1), calculator.getMinimumSpan(info, padding));
    }

    @Test
    public void widgetIsToldTheSizeOfItsCellsInDp() {
        HomeAppWidgetManager manager = new HomeAppWidgetManager(mContext);
        assertArrayEquals(new int[4],
                manager.getWidgetMinAndMaxSize(2, 1, DeviceWidgets.CLOCK));
        manager.updateCellDimensions(GRID);

        Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(mContext, DeviceWidgets.CLOCK,
                null);
        int cellPadding = mContext.getResources().getDimensionPixelSize(
                R.dimen.widget_cell_padding);
        int extraWidth = padding.left + padding.right - 2 * cellPadding;
        int extraHeight = padding.top + padding.bottom - 2 * cellPadding;
        float density = mContext.getResources().getDisplayMetrics().density;
        assertEquals(2.0f, density, 0.0f);

        int width = Math.round((2 * 200 + extraWidth) / density);
        int height = Math.round((240 + extraHeight) / density);
        assertArrayEquals(new int[] {width, height, width, height},
                manager.getWidgetMinAndMaxSize(2, 1, DeviceWidgets.CLOCK));

        RuntimeEnvironment.setQualifiers("+land");
        width = Math.round((2 * 300 + extraWidth) / density);
        height = Math.round((180 + extraHeight) / density);
        assertArrayEquals(new int[] {width, height, width, height},
                manager.getWidgetMinAndMaxSize(2, 1, DeviceWidgets.CLOCK));
    }
}
