/*
 * Resolves theme attributes into resource ids or colors and wraps a context in a given theme. The
 * icon color helpers resolve the theme's primary and secondary text colors through getAttrColor.
 */
package com.cydevia.laguharrisj;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, data holds the referenced resource id when the attribute points
        // at a resource; 0 means the attribute is not in the theme.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A color defined by a resource is loaded through Resources, and a literal color value
        // comes straight from data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getIconColor(Context themedContext) {
        return getAttrColor(themedContext, android.R.attr.textColorPrimary);
    }

    static int getSecondaryIconColor(Context themedContext, int fallback) {
        int color = getAttrColor(themedContext, android.R.attr.textColorSecondary);
        // A color that resolves to 0, which is fully transparent, also falls back, just as an
        // unresolved attribute does.
        return color != 0 ? color : fallback;
    }
}
