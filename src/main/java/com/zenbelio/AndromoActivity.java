package com.zenbelio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view, the toolbar with its title and Up
 * navigation, and hands the toolbar colours to the screen once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Up navigation is possible when the screen names parent classes and they all load. */
    public static class ActivityHelper
    {
        public boolean isParentReachable(Activity activity, String style)
        {
            if (!(activity instanceof AndromoActivity)) return false;
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if ((names == null) || (names.length == 0)) return false;
            try {
                for (String name : names) {
                    Class.forName(name);
                }
            }
            catch (ClassNotFoundException e) {
                return false;
            }
            return true;
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The toolbar's background and text colours, -1 for none. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /** Called once the screen is up, when ads may load. */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && (toolbar != null)) {
            setSupportActionBar(toolbar);
            ActionBar bar = getSupportActionBar();
            if ((bar != null) && isParentReachable()) bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleRes)
    {
        setTitle(titleRes);
    }

    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            Intent up = new Intent();
            up.setClassName(this, getParentClassNamesArray()[0]);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return false;
    }
}
