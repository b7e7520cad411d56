/*
 * Looks up attributes of a context's theme: colours through obtainStyledAttributes, references
 * through Theme.resolveAttribute. getThemedContext wraps a context in another theme, and the
 * result is meant for the text colour getters.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and references from the current theme.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** A colour attribute of the context's theme; 0 if unset. */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        // The TypedArray must be recycled after use; the finally block does so even though the
        // colour is returned first.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }

    /** A reference attribute of the context's theme; 0 if unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value, so resourceId names the target
        // resource; an attribute missing from the theme gives 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        // The wrapper starts from the context's own theme and applies themeRes on top, leaving the
        // original context unchanged.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context. */
    public static int getTextColor(Context themed) {
        // textColorPrimary is often a colour state list; getColor then returns that list's default
        // colour.
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, or fallback. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
    }
}
