package com.elsadex.suarapikatburungtrucukan.offline;

import android.content.Context;

/**
 * The app's name, for the share text when no track is playing.
 */
public class AppNameHelper {

    /**
     * The string resource of the application label, or 0 when the label is a literal.
     */
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Never null: without a label resource the package manager's label is used.
     */
    public static String getAppName(Context context, int labelResId) {
        if (labelResId > 0) {
            return context.getString(labelResId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
