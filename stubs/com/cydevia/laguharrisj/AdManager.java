// Stand-in for the ad service, which is not rebuilt here: it serves no ad, so the ad slot stays
// empty and hidden.
package com.cydevia.laguharrisj;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
