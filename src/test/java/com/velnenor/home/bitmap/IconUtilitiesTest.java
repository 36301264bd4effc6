package com.velnenor.home.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Icon bitmaps: fitted to the icon size with their shape kept, badged in the lower right corner,
 * cropped around their middle, and loaded at a density that gives enough pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconUtilitiesTest {

    private static Bitmap filled(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /** Red on the left half, blue on the right half. */
    private static Bitmap halves(int width, int height) {
        Bitmap bitmap = filled(width, height, Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(bitmap).drawRect(width / 2f, 0, width, height, blue);
        return bitmap;
    }

    @Test
    public void iconBitmapFitsTheIconSizeKeepingItsShape() {
        Context context = RuntimeEnvironment.getApplication();
        // Too wide: scaled to the width, padded on every side.
        Bitmap wide = IconUtilities.createIconBitmap(filled(200, 100, Color.RED), context, 96, 96,
                2, false);
        assertEquals(100, wide.getWidth());
        assertEquals(52, wide.getHeight());
        assertEquals(0, Color.alpha(wide.getPixel(0, 0)));
        assertEquals(Color.RED, wide.getPixel(50, 26));

        // Small: kept as it is, unless it is to be scaled up to the icon size.
        Bitmap small = IconUtilities.createIconBitmap(filled(40, 30, Color.RED), context, 96, 96,
                0, false);
        assertEquals(40, small.getWidth());
        assertEquals(30, small.getHeight());
        Bitmap enlarged = IconUtilities.createIconBitmap(filled(40, 30, Color.RED), context, 96,
                96, 0, true);
        assertEquals(96, enlarged.getWidth());
        assertEquals(72, enlarged.getHeight());

        // Only ever made smaller, keeping the shape.
        Bitmap smaller = IconUtilities.createSmallerBitmap(filled(100, 200, Color.RED), 50, 50);
        assertEquals(25, smaller.getWidth());
        assertEquals(50, smaller.getHeight());
        Bitmap fits = filled(20, 10, Color.RED);
        assertSame(fits, IconUtilities.createSmallerBitmap(fits, 50, 50));
    }

    @Test
    public void badgeGoesInTheLowerRightCornerOfASquare() {
        Bitmap badged = IconUtilities.addBadgeToIcon(filled(100, 80, Color.RED),
                new ColorDrawable(Color.BLUE));
        assertEquals(100, badged.getWidth());
        assertEquals(100, badged.getHeight());
        // The icon is centred in the square, the badge fills its lower right 45 %.
        assertEquals(0, Color.alpha(badged.getPixel(50, 5)));
        assertEquals(Color.RED, badged.getPixel(50, 50));
        assertEquals(Color.RED, badged.getPixel(54, 54));
        assertEquals(Color.BLUE, badged.getPixel(55, 55));
        assertEquals(Color.BLUE, badged.getPixel(99, 99));
    }

    @Test
    public void croppedBitmapKeepsTheMiddle() {
        Bitmap cropped = IconUtilities.createScaledAndCroppedBitmap(halves(200, 100), 50, 50);
        assertEquals(50, cropped.getWidth());
        assertEquals(50, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(10, 25));
        assertEquals(Color.BLUE, cropped.getPixel(40, 25));
        Bitmap same = halves(50, 50);
        assertSame(same, IconUtilities.createScaledAndCroppedBitmap(same, 50, 50));
    }

    @Test
    public void iconDensityIsTheSmallestThatGivesEnoughPixels() {
        // A 48 dp app icon has 96 px at 320 dpi and 144 px at 480 dpi.
        assertEquals(320, IconUtilities.getAppIconDpi(96));
        assertEquals(480, IconUtilities.getAppIconDpi(97));
        assertEquals(640, IconUtilities.getAppIconDpi(1000));
        assertEquals(120, IconUtilities.getAppIconDpi(10));
        // A 24 dp badge has 24 px at 160 dpi.
        assertEquals(160, IconUtilities.getBadgeIconDpi(24));
    }
}
