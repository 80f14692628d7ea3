/*
 * Reads colours and resource ids from the theme of a given context. The three public colour
 * methods differ only in the attribute they read and the fallback they pass to getColor. getColor
 * asks the context for a one-entry styled-attribute array, reads the colour or the fallback from
 * it, and recycles the array before returning.
 */
package com.zenbelio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads attributes and colours of the current theme. */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource an attribute of the theme points to, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference chain is followed to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context resolveStyle(Context context, int style)
    {
        // The wrapper applies the style over the context's theme and leaves the context itself
        // unchanged.
        return new ContextThemeWrapper(context, style);
    }

    public static int getTextColor(Context context)
    {
        return getColor(context, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    public static int getSecondaryColor(Context context, int fallback)
    {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    public static int resolveColor(Context context, int attr)
    {
        // Returns 0 when the theme sets no colour for attr.
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        }
        finally {
            // Recycled in finally, so the array goes back even when getColor throws.
            a.recycle();
        }
    }
}
