package com.zenbelio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: no ad is loaded, and the ad
 * container stays hidden.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    public static void loadAd(Activity activity, LinearLayout container)
    {
        if (container != null) container.setVisibility(View.GONE);
    }

    public static void refresh()
    {
    }
}
