/*
 * Launches screens under Robolectric against a copy of stubs/www and follows Audio482624's list
 * through its manager. The list is reported not found and then expanded and saved on first launch,
 * loaded from the saved file on later launches, fetched again on refresh, and expanded again when
 * the file is gone or the status says EXPANDED. launch registers a receiver that records each of
 * that manager's broadcasts as its last action segment plus ":STATUS". awaitSaved polls both that
 * record and the titles in the RecyclerView's adapter. changeSource rewrites list.m3u in the copy,
 * so that a fresh fetch shows different titles from the saved file.
 */
package com.zenbelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio482624's list holds a playlist file, which its manager loads, expands and saves. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaylistTest
{
    /**
     * Both are shared with PlaylistManagerTest; the one-entry list.m3u written by changeSource
     * turns First Song and Second Song into Third Song.
     */
    static final List<String> LISTED = Arrays.asList("Sunset", "Second Remote Song", "First Song", "Second Song", "Live Radio");
    static final List<String> CHANGED = Arrays.asList("Sunset", "Second Remote Song", "Third Song", "Live Radio");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File www;
    private stubs.StubServer server;
    private AppHost host;
    private ActivityController<Activity> controller;
    private Activity screen;
    private final List<String> broadcasts = new ArrayList<>();

    /** The server serves a copy of stubs/www, whose list.m3u a test may change. */
    @Before
    public void serve() throws Exception
    {
        www = folder.newFolder("www");
        for (File file : new File("stubs/www").listFiles()) Files.copy(file.toPath(), new File(www, file.getName()).toPath());
        server = AppHost.serve(www);
    }

    @After
    public void stopServing()
    {
        if (server != null) server.stop();
    }

    private void launch(String screenName) throws Exception
    {
        host = new AppHost();
        // Registered before the screen starts so that the manager's first broadcasts are recorded.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra("com.zenbelio.PlaylistManager.extra.STATUS");
                broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + ((status != null) ? ":" + status : ""));
            }
        }, filter("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"));
        controller = host.launch(screenName, null);
        screen = controller.get();
    }

    private static IntentFilter filter(String... names)
    {
        IntentFilter filter = new IntentFilter();
        // Only Audio482624's manager broadcasts match, even when another screen is launched.
        for (String name : names) filter.addAction("com.zenbelio.Audio482624.PlaylistManager.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Launches Audio482624 and waits until its first list is expanded, shown and saved. */
    private void launchExpanded() throws Exception
    {
        launch("Audio482624");
        awaitSaved(LISTED);
    }

    /** Waits until the screen shows these titles and the manager's last word is that it saved them. */
    private void awaitSaved(List<String> titles) throws Exception
    {
        // The newest broadcast must be PLAYLIST_SAVED, so a save from an earlier stage does not
        // satisfy the wait once later broadcasts follow it.
        assertTrue(host.await(() -> titles.equals(titles()) && broadcasts.size() > 0
                && broadcasts.get(broadcasts.size() - 1).equals("PLAYLIST_SAVED"), 10000));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    private List<String> titles()
    {
        List<String> titles = new ArrayList<>();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Before the adapter is set this returns an empty list rather than failing.
        for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); ++i) titles.add(adapter.getItem(i).title);
        return titles;
    }

    private PlaylistStatus status()
    {
        return Audio482624_PlaylistManager.readStatus(screen);
    }

    private File saved()
    {
        return new File(screen.getFilesDir(), "Audio482624_playlist.json");
    }

    private void changeSource() throws Exception
    {
        Files.write(new File(www, "list.m3u").toPath(), "#EXTM3U\n#EXTINF:3,Third Song\nsong.mp3\n".getBytes("UTF-8"));
    }

    /** The refresh item of the toolbar's options menu. */
    private MenuItem refreshItem()
    {
        // findItem returns null when the toolbar menu has no refresh item, which the last test
        // relies on.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private void assertLoadedOnly()
    {
        // Loaded with no expansion means the titles came from the saved file rather than a fetch.
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_LOADED") && !broadcasts.contains("PLAYLIST_EXPANDED"));
    }

    /** Stops the screen, which saves its list, and clears the broadcasts seen so far. */
    private void stop() throws Exception
    {
        broadcasts.clear();
        controller.pause().stop();
        assertTrue(host.await(() -> broadcasts.contains("PLAYLIST_SAVED"), 10000));
        // Cleared again so that this save is not taken for one made after the restart.
        broadcasts.clear();
    }

    @Test
    public void firstLaunchExpandsTheListShowsItsTracksAndSavesThem() throws Exception
    {
        launchExpanded();
        assertTrue(broadcasts.contains("PLAYLIST_NOT_LOADED:NOT_FOUND"));
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertTrue(saved().exists());
    }

    @Test
    public void nextLaunchLoadsTheSavedListWithoutFetching() throws Exception
    {
        launchExpanded();
        changeSource();
        broadcasts.clear();
        launch("Audio482624");

        // The source was changed, yet LISTED is shown, so the saved file was used.
        awaitSaved(LISTED);
        assertLoadedOnly();
    }

    @Test
    public void refreshFetchesTheChangedSourceWithTheProgressViewMeanwhile() throws Exception
    {
        launchExpanded();
        changeSource();
        assertNull(MenuItemCompat.getActionView(refreshItem()));
        screen.onOptionsItemSelected(refreshItem());
        // While the refresh runs, the item carries an action view as its progress view, and it is
        // removed after the save.
        assertNotNull(MenuItemCompat.getActionView(refreshItem()));

        awaitSaved(CHANGED);
        assertNull(MenuItemCompat.getActionView(refreshItem()));
    }

    @Test
    public void anUnreachableSourceGivesErrorExpandingAndStopsTheProgressView() throws Exception
    {
        launchExpanded();
        // With list.m3u gone, the fetch fails.
        new File(www, "list.m3u").delete();
        screen.onOptionsItemSelected(refreshItem());
        assertNotNull(MenuItemCompat.getActionView(refreshItem()));

        assertTrue(host.await(() -> status() == PlaylistStatus.ERROR_EXPANDING, 10000));
        assertTrue(broadcasts.contains("ERROR:ERROR_EXPANDING"));
        assertNull(MenuItemCompat.getActionView(refreshItem()));
        // The failed refresh leaves the titles already shown in place.
        assertEquals(LISTED, titles());
    }

    @Test
    public void aMissingFileOnRestartIsNotFoundAndTheListIsExpandedAgain() throws Exception
    {
        launchExpanded();
        stop();
        assertTrue(saved().delete());
        changeSource();
        controller.restart();

        awaitSaved(CHANGED);
        assertTrue(broadcasts.contains("PLAYLIST_NOT_LOADED:NOT_FOUND"));
        assertTrue(saved().exists());
    }

    @Test
    public void restartLoadsASavedListAndExpandsAnExpandedOne() throws Exception
    {
        launchExpanded();
        changeSource();
        stop();
        controller.restart();
        // Waits for the load first, so that the following save is known to come after it.
        assertTrue(host.await(() -> broadcasts.contains("PLAYLIST_LOADED"), 10000));
        awaitSaved(LISTED);
        assertLoadedOnly();

        stop();
        // Writing EXPANDED as the manager's status makes the next restart expand again and fetch
        // the changed source.
        screen.getSharedPreferences("com.zenbelio.Audio482624.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        controller.restart();
        awaitSaved(CHANGED);
    }

    @Test
    public void theRefreshItemShowsOnlyForAnExpandableList() throws Exception
    {
        for (String screenName : Arrays.asList("Audio482620", "Audio482624", "Audio482625", "Audio482630")) {
            launch(screenName);
            // The message names the screen; only Audio482624 has the refresh item.
            assertEquals(screenName, screenName.equals("Audio482624"), refreshItem() != null);
        }
    }
}
