/*
 * Answers two screen questions from the context's resources: tablet or not by smallest width in
 * dp, and current width in pixels.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.content.Context;

/**
 * Screen size helpers.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** True on screens whose smallest width is at least 600 dp. */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp is the same in portrait and landscape, so a device keeps its class
        // when rotated.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        // Follows the current orientation, so the value changes on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
