package com.obtenor.androidcommons.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Utility class for converting between pixels and DPs.  Render sizes must be in DP in order to
 * account for device Density.
 *
 * This class uses the android Resources.getSystem() method to gather metrics, which gives a global
 * view of the (possibly multiple) displays, and does not account for the current view's resources
 * and configuration which is used by {@link Resources#getDisplayMetrics()}
 *
 * @see Resources#getSystem()
 * @see Resources#getDisplayMetrics()
 */

public class Metrics {

    public static double pxToDp (double px) {
        // dp = px / density. For example, 300 px at density 2.0 is 150 dp.
        return px / displayMetrics.density;
    }
    public static double dpToPx (double dp) {
        return dp * displayMetrics.density;
    }

    public static float pxToDp (float px) {
        return px / displayMetrics.density;
    }
    public static float dpToPx(float dp) {
        return dp * displayMetrics.density;
    }

    public static int dpToPxRounded(double dp) {
        // Math.round rounds half up. For example, 7 dp at density 1.5 is 10.5 px, which becomes
        // 11.
        return (int) Math.round(dpToPx(dp));
    }

    public static int dpToPxRounded(float dp) {
        // Density is widened to double before multiplying, so the float overload rounds like the
        // double one.
        return (int) Math.round((double) displayMetrics.density * dp);
    }

    /**
     * These overloads use the caller's density instead of the system display's.
     */
    public static float pxToDp(final float px, final float density) {
        return px / density;
    }

    public static double dpToPx(final double dp, final float density) {
        return dp * density;
    }

    public static float density() {
        return displayMetrics.density;
    }

    // Screen height / width in pixels.
    public static int getDisplayWidth() {
        return displayMetrics.widthPixels;
    }
    public static int getDisplayHeight() {
        return displayMetrics.heightPixels;
    }

    /**
     * True only when the shorter side exceeds 720 dp. For example, 1600×2560 px at density 2.0
     * gives 800 dp, so this is true; exactly 720 is false.
     */
    public static boolean is10InchTablet() {
        float screenWidth = getDisplayWidth();
        float screenHeight = getDisplayHeight();
        float minDimension = Math.min(pxToDp(screenWidth),pxToDp(screenHeight));

        return minDimension > 720;
    }

    /**
     * Read once at class load from Resources.getSystem(); every method here uses this single
     * object rather than a view's own resources.
     */
    private static final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
}
