/*
 * For each of four screens, launches it with the stub server running and checks its title, its
 * rows and its controls. The expected row titles are built from the screen's resource arrays: an
 * entry whose type is "playlist" stands for the titles in listed, and any other entry gives the
 * title at the same index. The rows are then compared one by one with those titles. Finally the
 * test checks the empty track title and the order of the control buttons.
 */
package com.zenbelio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class LaunchTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // The second value of each row is passed as listed; it is null for the screens whose rows
        // are not expected to include the list.
        return Arrays.asList(new Object[][] { { "Audio482620", null },
                { "Audio482624", new String[] { "First Song", "Second Song" } }, { "Audio482625", null }, { "Audio482630", null } });
    }

    private final String screenName;
    /** The #EXTINF titles of stubs/www/list.m3u, which stand for the screen's playlist entry. */
    private final String[] listed;
    private stubs.StubServer server;

    public LaunchTest(String screenName, String[] listed)
    {
        this.screenName = screenName;
        this.listed = listed;
    }

    @Before
    public void serve() throws Exception
    {
        server = AppHost.serve(new java.io.File("stubs/www"));
    }

    @After
    public void stopServing()
    {
        if (server != null) server.stop();
    }

    @Test
    public void launchShowsTitleEveryTrackOfItsArraysAndTheControls() throws Exception
    {
        AppHost host = new AppHost();
        Activity screen = host.launch(screenName, null).get();
        Resources res = screen.getResources();

        // Resource names are built from the screen name, e.g. "Audio482624_activity_title".
        assertEquals(res.getString(res.getIdentifier(screenName + "_activity_title", "string", "com.zenbelio")),
                screen.getTitle().toString());
        String[] types = res.getStringArray(res.getIdentifier(screenName + "_track_types", "array", "com.zenbelio"));
        String[] arrayTitles = res.getStringArray(res.getIdentifier(screenName + "_track_titles", "array", "com.zenbelio"));
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < types.length; ++i) {
            // One array entry can give several rows, so a row's index may differ from its entry's
            // index.
            if (types[i].equals("playlist")) titles.addAll(Arrays.asList(listed));
            else titles.add(arrayTitles[i]);
        }
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The await's result is ignored; the count check that follows reports a mismatch with both
        // numbers.
        host.await(() -> list.getChildCount() == titles.size(), 10000);
        assertEquals(titles.size(), list.getChildCount());
        for (int i = 0; i < titles.size(); ++i) {
            assertEquals(titles.get(i), ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // (?s) lets ".*" span line breaks, so everything up to the last "Controls: " is dropped
        // and only the control labels in order are compared.
        assertEquals("Shuffle Previous Play Next Repeat", StartApp.describe(screen).replaceAll("(?s).*Controls: ", "").trim());
    }
}
