/*
 * Drives each listed audio screen through its player controls under Robolectric and checks what
 * follows: the AudioService state, the on-screen controls, saved preferences, toasts and started
 * intents. Each test first calls launch, which starts the stub server on stubs/www, launches the
 * screen through AppHost, fetches the service and waits for at least three rows. The helpers row,
 * text, click and menu then act on that one screen. click and menu also move the host on by 200
 * ms, so the screen and service react before the test asserts. stopServing reads the server field
 * that launch sets and stops it after every test.
 */
package com.zenbelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/** The player jobs of every screen, run from the launched screen on tracks of its own list. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaybackTest
{
    /**
     * The runner builds one instance per array returned here and passes its single string to the
     * constructor; "{0}" names each run after that screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // Four screens, so every test below runs four times, once against each screen's own list.
        return Arrays.asList(new Object[][] { { "Audio482620" }, { "Audio482624" }, { "Audio482625" }, { "Audio482630" } });
    }

    /**
     * Class-name stem of the screen that AppHost.launch starts.
     */
    private final String screenName;
    /**
     * Set by launch; a test that fails before launch leaves these null, which is why stopServing
     * checks server first.
     */
    private AppHost host;
    private Activity screen;
    private AudioService service;
    private stubs.StubServer server;

    public PlaybackTest(String screenName)
    {
        this.screenName = screenName;
    }

    @After
    public void stopServing()
    {
        if (server != null) server.stop();
    }

    /** Launches the screen and waits for its rows; one screen's list is expanded from the server. */
    private void launch(Intent extras) throws Exception
    {
        // Started before the screen so that the list the screen fetches can be served from the
        // stubs/www folder.
        server = AppHost.serve(new java.io.File("stubs/www"));
        host = new AppHost();
        screen = host.launch(screenName, extras).get();
        service = host.service(AudioService.class);
        // Fails the test unless three rows are attached within the await limit; the tests below
        // touch rows 0 and 1 and the last row.
        assertTrue(host.await(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount() >= 3, 10000));
    }

    private View row(int index)
    {
        // getChildAt counts attached child views, so an index matches the list position only while
        // the list is unscrolled and its rows are laid out.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        // Gives the screen and service 200 ms of host time to answer the click before the test
        // reads their state.
        host.advance(200);
    }

    private void menu(int id)
    {
        // Feeds the screen's options handler a fake item that carries only the id, so no menu has
        // to be inflated.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.advance(200);
    }

    private String rowTitle(int index)
    {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception
    {
        launch(null);
        row(1).performClick();
        host.advance(200);

        assertTrue(service.isPlaying());
        assertEquals(rowTitle(1), service.getCurrentItem().title);
        assertEquals(rowTitle(1), text(R.id.track_title));
        // The two values agree: 180000 ms is 180 s, which shows as 3:00, so the seek bar's range
        // is the track length in milliseconds.
        assertEquals("3:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(180000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // After 200 ms plus 3000 ms of playback, 3200 ms in all, the elapsed time shows as 0:03.
        host.advance(3000);
        assertEquals("0:03", text(R.id.time_current));
        // The activated state marks the row of the track being played.
        assertTrue(row(1).isActivated());
        android.app.Notification playing = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's content intent is checked to open this same screen class
        // again.
        assertEquals(screen.getClass().getName(),
                shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aLiveStreamPlaysWithoutADuration() throws Exception
    {
        launch(null);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // The last adapter position holds the live stream in every screen's list, as the next
        // assertion requires.
        int live = adapter.getItemCount() - 1;
        assertTrue(adapter.getItem(live).type.isLiveStream());
        row(live).performClick();
        host.advance(200);

        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // A stream with no length reports a duration of -1, which the total-time view shows as
        // 0:00.
        assertEquals(-1, service.getDuration());
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void pauseBlinksTheElapsedTimeThenPlayResumesAndStopStops() throws Exception
    {
        launch(null);
        row(0).performClick();
        host.advance(200);
        // Five seconds of playback, so the paused position lies past the start.
        host.advance(5000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        View elapsed = screen.findViewById(R.id.time_current);
        int before = elapsed.getVisibility();
        host.advance(500);
        // While paused, the elapsed-time view switches its visibility; within 500 ms it must have
        // changed at least once.
        assertNotEquals(before, elapsed.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming must not rewind, so the position can only be at or after where it paused.
        assertTrue(service.getPosition() >= pausedAt);
        // Playing again leaves the elapsed view shown, whichever phase the blinking was in.
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousStepThroughTheList() throws Exception
    {
        launch(null);
        row(0).performClick();
        host.advance(200);
        click(R.id.next);
        assertEquals(rowTitle(1), service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(rowTitle(0), service.getCurrentItem().title);
    }

    @Test
    public void nextAndPreviousMoveTheHighlightWhenTheServiceHoldsAnotherList() throws Exception
    {
        launch(null);
        // Puts a one-track list with a different id into the service, so the service no longer
        // holds the list this screen shows.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("other/list", "Other");
        service.setPlaylist(other.expand(new String[] { "audio/track1.mp3" }, new String[] { "Other" },
                new String[] { "" }, new String[] { "asset" }).build());

        // With the service on another list, next and prev only move the highlighted row: the first
        // next marks row 0, the second marks row 1, and prev goes back to row 0 while the service
        // stays stopped.
        click(R.id.next);
        assertTrue(row(0).isActivated());
        click(R.id.next);
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertTrue(service.isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception
    {
        launch(null);
        row(1).performClick();
        host.advance(200);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 60000 would, with fromUser true, so the screen
        // treats it as a seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.advance(10);

        // The position is allowed to be up to 50 ms away from the requested 60000.
        assertEquals(60000, service.getPosition(), 50);
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesWithToastsIconsAndPreferences() throws Exception
    {
        launch(null);
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // The color filter before any toggle is the inactive look that both indicators return to.
        android.graphics.ColorFilter inactive = shuffle.getColorFilter();

        // Shuffle toggles: each click shows a toast and writes PLAYLIST_MODE, SHUFFLE on the first
        // click and SEQUENTIAL on the second.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertNotEquals(inactive, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(inactive, shuffle.getColorFilter());

        // Repeat cycles over three clicks from off: one track, then all tracks, then off again,
        // with a toast each time and REPEAT_MODE saved as OFF at the end.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // getCreatedFromResId gives the drawable resource the indicator's icon was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        assertEquals(inactive, repeat.getColorFilter());
    }

    @Test
    public void theOptionsMenuSetsAndShowsShuffleAndRepeat() throws Exception
    {
        launch(null);
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);

        // A PopupMenu supplies an empty Menu; create and then prepare it so the checked state
        // comes from the modes set just above.
        Menu options = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception
    {
        launch(null);
        row(0).performClick();
        host.advance(200);
        menu(R.id.share);

        // getNextStartedActivity returns the next intent the screen started, here the share
        // chooser's send intent.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, rowTitle(0)), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRowsShareSendsItsTextAndGoToCurrentTrackSaysThereIsNone() throws Exception
    {
        launch(null);
        host.choose(screen, 1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The row's share text only has to start with the listening_to text, so it may carry more
        // after the title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, rowTitle(1))));

        menu(R.id.goto_current_track);
        // Nothing has been played in this test, so going to the current track reports that there
        // is none.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchingWithAutoPlayTrackPlaysThatRow() throws Exception
    {
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        // launch waits only for the rows; the extra 200 ms lets the auto-played track start.
        host.advance(200);

        assertTrue(service.isPlaying());
        assertEquals(rowTitle(1), service.getCurrentItem().title);
    }

    private android.content.SharedPreferences prefs()
    {
        // The file name does not depend on screenName, so all four screens keep shuffle and repeat
        // in the same preferences.
        return screen.getSharedPreferences("com.zenbelio.AudioActivity", Context.MODE_PRIVATE);
    }
}
