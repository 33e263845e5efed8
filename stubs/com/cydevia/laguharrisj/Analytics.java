// Stand-in for the analytics service, which is not rebuilt here: it only logs each event.
package com.cydevia.laguharrisj;

import android.util.Log;

public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
