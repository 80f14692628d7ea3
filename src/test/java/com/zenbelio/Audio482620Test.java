package com.zenbelio;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio482620Test
{
    @Test
    public void launchShowsTitleAndEveryTrackOfItsArrays() throws Exception
    {
        AppHost host = new AppHost();
        Audio482620 screen = host.<Audio482620>launch("Audio482620", null).get();

        assertEquals("Morning Mix", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio482620_track_titles);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; ++i) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
