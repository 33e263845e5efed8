/*
 * Small static helpers for the app's display name and its theme index, which is fixed.
 */
package com.cydevia.laguharrisj;

import android.content.Context;

final class ResourceUtils {
    private ResourceUtils() {
    }

    static String getAppName(Context context, int themeIndex) {
        // Returns the label of the application as the package manager loads it, which is the same
        // for every themeIndex.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The app has one theme.
     */
    static int getThemeIndex(Context context) {
        return 0;
    }
}
