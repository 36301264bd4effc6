package com.velnenor.home.presenter.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Icons of different shapes are scaled to look equally big, and get a back plate if not round. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconNormalizerTest {

    private static final int SIZE = 100;

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void scaleEvensOutTheCoveredArea() {
        IconNormalizer normalizer = new IconNormalizer(mContext, SIZE);
        Path mask = new Path();
        mask.addCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        boolean[] shape = new boolean[1];

        // A full square is made smaller, down to the area of the target circle.
        assertEquals(Math.sqrt(Math.PI / 4 * 0.92 * 0.92),
                normalizer.getScale(square(Color.RED, SIZE), mask, shape), 0.01);
        assertFalse(shape[0]);

        // A circle of 92 % keeps its size and has the shape of a round mask.
        assertEquals(1.0, normalizer.getScale(circle(92), mask, shape), 0.03);
        assertTrue(shape[0]);

        // A small centred circle is made larger.
        assertEquals(2.0, normalizer.getScale(circle(46), null, null), 0.06);

        // A small square in a corner would leave the square if made larger.
        Bitmap corner = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        corner.eraseColor(Color.TRANSPARENT);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 30; x++) {
                corner.setPixel(x, y, Color.BLUE);
            }
        }
        assertEquals(1.0, normalizer.getScale(
                new BitmapDrawable(mContext.getResources(), corner), null, null), 0.01);

        // Nothing to measure.
        assertEquals(1.0, normalizer.getScale(null, mask, shape), 0.0);
        assertEquals(1.0, normalizer.getScale(new ColorDrawable(Color.TRANSPARENT), mask, shape),
                0.0);
        assertFalse(shape[0]);
    }

    @Test
    public void appIconGetsABackPlateUnlessItHasTheIconShape() {
        // The device's icon shape is a square with rounded corners.
        ActivityResourceLoader loader = new ActivityResourceLoader(mContext, null, null, null);
        loader.mIconInfo = new IconResourceLoader.IconInfo(SIZE,
                new IconNormalizer(mContext, SIZE));

        Bitmap squareIcon = loader.getAdaptiveStyleIcon(square(Color.RED, SIZE), true);
        assertEquals(SIZE, squareIcon.getWidth());
        assertEquals(Color.RED, squareIcon.getPixel(SIZE / 2, SIZE / 2));
        // Made smaller, with no back plate around it.
        assertEquals(0, Color.alpha(squareIcon.getPixel(3, SIZE / 2)));
        assertEquals(Color.RED, squareIcon.getPixel(12, SIZE / 2));

        Bitmap round = loader.getAdaptiveStyleIcon(circle(92), true);
        assertEquals(SIZE, round.getHeight());
        assertEquals(Color.GREEN, round.getPixel(SIZE / 2, SIZE / 2));
        // The back plate shows around the round icon, which is made smaller on it.
        int plate = round.getPixel(3, SIZE / 2);
        assertEquals(255, Color.alpha(plate));
        assertTrue(plate != Color.GREEN);

        // Without the setting the round icon stays alone.
        Bitmap plain = loader.getAdaptiveStyleIcon(circle(92), false);
        assertEquals(0, Color.alpha(plain.getPixel(3, SIZE / 2)));
        assertEquals(Color.GREEN, plain.getPixel(SIZE / 2, SIZE / 2));
    }

    private static Drawable square(int color, int size) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.getPaint().setColor(color);
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        return drawable;
    }

    /** A green circle of the given diameter, centred in a square of SIZE. */
    private static Drawable circle(final int diameter) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape()) {
            @Override
            protected void onBoundsChange(android.graphics.Rect bounds) {
                int inset = bounds.width() * (SIZE - diameter) / SIZE / 2;
                getShape().resize(bounds.width() - 2 * inset, bounds.height() - 2 * inset);
            }

            @Override
            public void draw(android.graphics.Canvas canvas) {
                android.graphics.Rect bounds = getBounds();
                int inset = bounds.width() * (SIZE - diameter) / SIZE / 2;
                canvas.save();
                canvas.translate(bounds.left + inset, bounds.top + inset);
                getShape().draw(canvas, getPaint());
                canvas.restore();
            }
        };
        drawable.getPaint().setColor(Color.GREEN);
        drawable.getPaint().setAntiAlias(true);
        drawable.setIntrinsicWidth(SIZE);
        drawable.setIntrinsicHeight(SIZE);
        return drawable;
    }
}
