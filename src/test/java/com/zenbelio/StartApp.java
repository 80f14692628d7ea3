/*
 * Launches one screen under Robolectric, chosen by the screen system property. It waits for the
 * list to lay out rows and then prints a text dump built by describe: title, visible rows with
 * their status, the now-playing title, the time and the controls on show.
 */
package com.zenbelio;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start command: launches the screen named by -Dscreen (Audio482620 by default) from
 * the manifest's launcher entry under Robolectric, and prints what it shows once its rows are up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        AppHost host = new AppHost();
        Activity screen = host.launch(System.getProperty("screen", "Audio482620"), null).get();
        // A list with a playlist entry shows once its manager has expanded it in the background.
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The await result is ignored: after 10 seconds the dump is printed whatever is shown,
        // even an empty list.
        host.await(() -> list.getChildCount() > 0, 10000);
        System.out.println(describe(screen));
    }

    static String describe(Activity screen)
    {
        StringBuilder out = new StringBuilder();
        out.append("Screen: ").append(screen.getClass().getSimpleName()).append('\n');
        out.append("Title: ").append(screen.getTitle()).append('\n');
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        out.append("Rows:\n");
        // Only laid-out children are listed, so rows outside the 800dp-high window are left out.
        for (int i = 0; i < list.getChildCount(); ++i) {
            View row = list.getChildAt(i);
            out.append("  ").append(i + 1).append(". ").append(text(row, R.id.row_title));
            String status = text(row, R.id.row_status);
            // A row with an empty or missing status gets no brackets.
            if (status.length() > 0) out.append("  [").append(status).append(']');
            out.append('\n');
        }
        out.append("Now playing: ").append(text(screen.getWindow().getDecorView(), R.id.track_title)).append('\n');
        out.append("Time: ").append(text(screen.getWindow().getDecorView(), R.id.time_current)).append(" / ")
                .append(text(screen.getWindow().getDecorView(), R.id.time_total)).append('\n');
        out.append("Controls:");
        int[] ids = { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat };
        for (int id : ids) {
            View v = screen.findViewById(id);
            // Absent or hidden controls are skipped; each shown one prints its content
            // description.
            if ((v != null) && (v.getVisibility() == View.VISIBLE)) out.append(' ').append(v.getContentDescription());
        }
        return out.append('\n').toString();
    }

    private static String text(View parent, int id)
    {
        TextView v = (TextView) parent.findViewById(id);
        // A missing view reads as an empty string, so describe does not fail on a screen without
        // that field.
        return (v != null) ? v.getText().toString() : "";
    }
}
