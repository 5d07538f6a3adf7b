package com.elsadex.suarapikatburungtrucukan.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the current theme.
 */
public class ThemeUtils {
    /** The screens' own default tint, used when a theme gives no text colour. */
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    /**
     * The colour a theme attribute holds, or 0 when it does not resolve.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id a theme attribute refers to, or 0 when it is not set.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context themedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the (themed) context.
     */
    public static int getForegroundColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, DEFAULT_COLOR);
        a.recycle();
        return color;
    }

    /**
     * The secondary text colour of the (themed) context, or fallback when it has none.
     */
    public static int getInactiveColor(Context themed, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
