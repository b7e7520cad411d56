/*
 * Resolves the application's display name for share texts: getAppNameResId gives the manifest
 * label resource, and getLabel turns it into a string, falling back to the package manager's label
 * when there is no resource.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.content.Context;

/**
 * The app's name, used in share texts.
 */
public final class ItemLabelHelper {

    private ItemLabelHelper() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string of appNameResId, or the application's label when it is 0. */
    public static String getLabel(Context context, int appNameResId) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource, so the
        // package manager supplies the label instead.
        if (appNameResId != 0) {
            return context.getString(appNameResId);
        }
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
