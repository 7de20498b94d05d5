/*
 * Static helpers that read theme attributes through a Context and cannot be instantiated. Colours
 * come from a one-entry TypedArray that is recycled after the read. Resource ids come from
 * Theme.resolveAttribute. wrapTheme lays a theme over a context with ContextThemeWrapper.
 */
package com.valtavel.khaled.elrrashed;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // Index 0 is the only attribute requested. An unset colour gives 0, which is transparent
        // black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id the attribute points to, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the final resource id is returned.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        // Unlike resolveColor, an unset attribute gives the caller's fallback rather than 0.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
