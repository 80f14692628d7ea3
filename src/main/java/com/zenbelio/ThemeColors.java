package com.zenbelio;

import android.content.Context;

/**
 * The app's colour theme. There is one, index 0, and it carries the app's name, which the screens
 * show as what is being listened to when nothing plays.
 */
public final class ThemeColors
{
    private ThemeColors()
    {
    }

    public static int getIndex(Context context)
    {
        return 0;
    }

    public static String getName(Context context, int index)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
