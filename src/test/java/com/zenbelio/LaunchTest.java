package com.zenbelio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class LaunchTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] { { "Audio482620" }, { "Audio482625" }, { "Audio482630" } });
    }

    private final String screenName;

    public LaunchTest(String screenName)
    {
        this.screenName = screenName;
    }

    @Test
    public void launchShowsTitleEveryTrackOfItsArraysAndTheControls() throws Exception
    {
        Activity screen = new AppHost().launch(screenName, null).get();
        Resources res = screen.getResources();

        assertEquals(res.getString(res.getIdentifier(screenName + "_activity_title", "string", "com.zenbelio")),
                screen.getTitle().toString());
        String[] titles = res.getStringArray(res.getIdentifier(screenName + "_track_titles", "array", "com.zenbelio"));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; ++i) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Shuffle Previous Play Next Repeat", StartApp.describe(screen).replaceAll("(?s).*Controls: ", "").trim());
    }
}
