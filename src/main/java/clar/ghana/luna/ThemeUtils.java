/*
 * Thin helpers over the current theme. Each one reads a single attribute through
 * obtainStyledAttributes and recycles the TypedArray in finally, even when the read throws.
 */
package clar.ghana.luna;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Returns the color the theme gives the attribute, or 0 when the theme has none. */
    public static int resolveColor(Context context, int attribute) {
        return resolveColor(context, attribute, 0);
    }

    /** Returns the resource the theme gives the attribute, or 0 when the theme has none. */
    public static int resolveResourceId(Context context, int attribute) {
        // The attribute array has one element, so the value sits at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attribute});

        try {
            return values.getResourceId(0, 0);
        } finally {
            // Recycling hands the array back for reuse; it must not be read afterwards, which is
            // why the value is taken before finally runs.
            values.recycle();
        }
    }

    /** Returns a context with the given theme laid over the context's own. */
    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * Returns the given fallback wherever the one-argument form would return 0.
     */
    public static int getSecondaryTextColor(Context context, int fallbackColor) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int resolveColor(Context context, int attribute, int fallbackColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attribute});

        try {
            // getColor also resolves a color state list attribute, taking its default color.
            return values.getColor(0, fallbackColor);
        } finally {
            values.recycle();
        }
    }
}
