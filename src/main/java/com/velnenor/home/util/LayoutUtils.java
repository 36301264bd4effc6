package com.velnenor.home.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.R;

/**
 * Utility methods for doing layout and measurement calculations.
 */
public final class LayoutUtils {

    /**
     * Read once from resources and kept for the process, with null meaning not read yet. Later
     * configuration changes do not refresh it.
     */
    private static volatile Boolean sPortraitLayoutInLandscape;

    /**
     * Rounds pixels to dp using specified density.
     *
     * @param res The resources to get density from
     * @param px Pixel value
     * @return Rounded dp value
     */
    public static int pxToDp(Resources res, float px) {
        // Rounds half up: 15 px at density 2.0 is 7.5 dp, returned as 8.
        return Math.round(px / res.getDisplayMetrics().density);
    }

    /**
     * Rounds dp to pixels using specified density.
     *
     * @param res The resources to get density from
     * @param dp Dp value
     * @return Rounded pixel value
     */
    public static int dpToPx(Resources res, float dp) {
        return Math.round(dp * res.getDisplayMetrics().density);
    }

    /**
     * Rounds pixel value by floor-rounding the corresponding dp value.
     *
     * @param res The resources to get density from
     * @param px Pixel value
     * @return Rounded pixel value
     */
    public static int roundToDpPx(Resources res, float px) {
        float density = res.getDisplayMetrics().density;
        // Snaps down to a whole-dp boundary. 10 px at density 1.5 is 6.67 dp, floored to 6 and
        // returned as 9 px.
        return (int) Math.round(Math.floor(px / density) * density);
    }

    /**
     * Checks if a landscape layout is used.
     *
     * @param scene The scene to check against
     * @return If a landscape layout is being used
     */
    public static boolean useLandscapeLayout(Scene scene) {
        boolean landscapeScene = isLandscapeScene(scene);
        // The lazy read is shared with usePortraitLayoutInLandscapeOrientation. Concurrent first
        // calls may both read the resource, but they store the same value.
        if (sPortraitLayoutInLandscape == null) {
            Context context = scene.getContext();
            sPortraitLayoutInLandscape
                    = context.getResources().getBoolean(R.bool.portrait_layout_in_landscape);
        }
        // A landscape scene uses the landscape layout only when the resource does not force the
        // portrait layout.
        return landscapeScene && !sPortraitLayoutInLandscape;
    }

    /**
     * Checks if a portrait layout should be used even in landscape orientation.
     *
     * @param context The context to check against.
     * @return True if the portrait layout is used in landscape orientation, otherwise false.
     */
    public static boolean usePortraitLayoutInLandscapeOrientation(Context context) {
        if (sPortraitLayoutInLandscape == null) {
            sPortraitLayoutInLandscape =
                    context.getResources().getBoolean(R.bool.portrait_layout_in_landscape);
        }
        return sPortraitLayoutInLandscape;
    }

    /**
     * Checks if the device is in landscape orientation.
     *
     * @param context The context to get orientation from
     * @return If the orientation is landscape
     */
    public static boolean isLandscapeOrientation(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Checks if the scene is wider than taller.
     *
     * @param scene The scene to check against
     * @return If the scene is wider than taller
     */
    public static boolean isLandscapeScene(Scene scene) {
        // A square scene counts as portrait.
        return scene.getWidth() > scene.getHeight();
    }

    /**
     * Checks if RTL layout direction should be used.
     *
     * @param scene The current scene
     * @return True if RTL layout direction should be used
     */
    public static boolean useRtlLayoutDirection(Scene scene) {
        Context context = scene.getContext();
        Configuration config = context.getResources().getConfiguration();
        // Follows the configuration's layout direction, not anything on the scene itself.
        return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Sets up a specified component for 3d drawing.
     *
     * @param component The Component to enable 3d drawing on
     */
    public static void enable3dDrawing(Component component) {
        component.setCameraProjection(3);
        component.setCameraPerspective(getPerspectiveValue(component.getScene().getContext()));
    }

    /**
     * Gets the perspective value used by components in Home.
     *
     * @param context The context used to lookup the perspective value
     * @return The perspective factor divided by the screen density
     */
    private static float getPerspectiveValue(Context context) {
        TypedValue outValue = new TypedValue();
        Resources res = context.getResources();
        // The dimension is read as its raw float rather than converted to pixels, then divided by
        // density.
        res.getValue(R.dimen.camera_perspective_factor, outValue, true);
        return outValue.getFloat() / res.getDisplayMetrics().density;
    }

    /**
     * Gets the matrix scaling factor from a specified z coordinate.
     *
     * @param context The application context
     * @param z The z coordinate to get the scaling factor from
     * @return The current matrix scaling factor
     */
    public static float getScalingFromZ(Context context, float z) {
        float perspective = getPerspectiveValue(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // density is densityDpi / 160, so this ratio is 1/160 and cameraPosition is about 38.75 at
        // every density.
        float cameraPosition = (metrics.density / metrics.densityDpi) * 6200.0f;
        // Clamps a zero or negative perspective so the division below stays finite and keeps its
        // sign.
        if (perspective < 1e-5f) {
            perspective = 1e-5f;
        }
        Camera camera = new Camera();
        // A larger perspective moves the camera closer, which strengthens the depth effect.
        camera.setLocation(0.0f, 0.0f, cameraPosition / perspective);
        camera.translate(0.0f, 0.0f, z);

        Matrix matrix = new Matrix();
        camera.getMatrix(matrix);
        float[] values = new float[9];
        matrix.getValues(values);
        // MSCALE_X of the projected matrix is the size factor at depth z.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Gets the screen density of the device.
     *
     * @param context The context used for lookup
     * @return The density value
     */
    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Calculate the Z needed to achieve the specified matrix scaling.
     *
     * @param context The application context on which the scaling will be applied.
     * @param scaling The scaling of the matrix.
     * @return The Z required to achieve the specified scaling aspect.
     */
    public static float getZFromScaling(Context context, float scaling) {
        final float distance = 1000.0f;
        // Samples the scale at a known depth to recover the camera distance D; the formula below
        // treats scale as D / (D + z).
        float scaleAtDistance = getScalingFromZ(context, distance);

        float diff = 1.0f - scaleAtDistance;

        // Solves for z, with D = 1000 * s / (1 - s) and z = D * (1 - scaling) / scaling. If the
        // scale at 1000 is 0.5, D is 1000 and a scaling of 0.8 needs z = 250. A scaling of 1 gives
        // 0, and scaling must not be 0.
        return distance * scaleAtDistance / diff * (1.0f - scaling) / scaling;
    }
}
