package com.welneto.bhagavatam.hindi;

import android.content.Context;

/**
 * The app's display name, as used in the "listening to" share text.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    public static int getNameResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int id)
    {
        return id > 0 ? context.getString(id) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
