package com.welneto.bhagavatam.hindi;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme and from the toolbar's theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource an attribute points to, e.g. the style of R.attr.toolbar_theme; 0 when unset.
     */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, used as the tint of active controls.
     */
    public static int getPrimaryTextColor(Context themed)
    {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour with the alpha of a muted control, or activeColor at half
     * its alpha when the theme has none.
     */
    public static int getSecondaryTextColor(Context themed, int activeColor)
    {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        if (color == 0) {
            color = activeColor;
        }
        return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The colour value of an attribute, following a reference to a colour or colour list; 0 when
     * unset.
     */
    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return 0;
    }
}
