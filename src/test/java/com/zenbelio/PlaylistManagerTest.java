/*
 * Runs each screen's playlist manager service directly, sending it LOAD, EXPAND, SAVE and CANCEL
 * as explicit intents. The tests then check the local broadcasts the manager sends, the status it
 * keeps in preferences and the list it holds. The constructor registers a receiver that records
 * each broadcast as its last action segment, followed by ":STATUS" when a status extra is present.
 * awaitBroadcast polls that record. setPlaylist and playlist reach the manager's static held
 * playlist, so a test can clear or inspect it between actions. Every manager is fed Audio482624's
 * resource arrays, and both stub servers are stopped after each test.
 */
package com.zenbelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The rules every screen's PlaylistManager keeps, run on Audio482624's arrays with intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers()
    {
        // Each row holds the screen name, then the setter and getter of its manager's held list;
        // Audio482630's manager names them loaded instead of current.
        return Arrays.asList(new Object[][] {
                { "Audio482620", (Consumer<Playlist>) Audio482620_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio482620_PlaylistManager::getCurrentPlaylist },
                { "Audio482624", (Consumer<Playlist>) Audio482624_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio482624_PlaylistManager::getCurrentPlaylist },
                { "Audio482625", (Consumer<Playlist>) Audio482625_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio482625_PlaylistManager::getCurrentPlaylist },
                { "Audio482630", (Consumer<Playlist>) Audio482630_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audio482630_PlaylistManager::getLoadedPlaylist } });
    }

    /**
     * Stored under the app's files directory, where the cancelled-expansion test checks that
     * nothing was written.
     */
    private static final String FILE = "rules_playlist.json";
    /**
     * Extra keys share this one prefix for every screen, unlike the action and broadcast names,
     * which carry the screen.
     */
    private static final String EXTRA = "com.zenbelio.PlaylistManager.extra.";
    private final String screen;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> playlist;
    private final AppHost host = new AppHost();
    private final List<String> broadcasts = new ArrayList<>();
    private stubs.StubServer server;
    private HttpServer slowServer;

    public PlaylistManagerTest(String screen, Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist)
    {
        this.screen = screen;
        this.setPlaylist = setPlaylist;
        this.playlist = playlist;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            // For Audio482620 this gives, for example,
            // com.zenbelio.Audio482620.PlaylistManager.broadcast.ERROR.
            filter.addAction(prefix() + "broadcast." + name);
        }
        // The filter must list every category the sent intent carries, so DEFAULT is added to
        // match intents that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The greedy pattern drops everything up to the last dot, so a not-loaded
                // broadcast with status NOT_FOUND is recorded as PLAYLIST_NOT_LOADED:NOT_FOUND.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + ((status != null) ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void stopServing()
    {
        if (server != null) server.stop();
        // A delay of 0 stops the HTTP server without waiting for open exchanges.
        if (slowServer != null) slowServer.stop(0);
    }

    private String prefix()
    {
        return "com.zenbelio." + screen + ".PlaylistManager.";
    }

    private String status()
    {
        // The preferences name is the prefix without its trailing dot, for example
        // com.zenbelio.Audio482624.PlaylistManager.
        return host.app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private void start(String action, Intent extras) throws ClassNotFoundException
    {
        // The service class is found by name, for example
        // com.zenbelio.Audio482624_PlaylistManager, and the action is built from the screen's
        // prefix.
        host.app.startService(new Intent(prefix() + "action." + action, null, host.app,
                Class.forName("com.zenbelio." + screen + "_PlaylistManager")).putExtras(extras));
        host.settle();
    }

    private void load(long maxAge) throws Exception
    {
        start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /** Expands the shell list that a screen hands over with Audio482624's four arrays, saving after. */
    private void expand() throws Exception
    {
        // Hands the manager a list built from only the path, with no tracks expanded, as a screen
        // hands over its list.
        setPlaylist.accept(new Playlist.PlaylistExpander("Audio482624/playlist_914456_672437_482624", null).build());
        start("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio482624_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio482624_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio482624_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio482624_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private List<String> titles(Playlist list)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.size(); ++i) titles.add(list.getItem(i).title);
        return titles;
    }

    private void awaitBroadcast(String broadcast) throws InterruptedException
    {
        // The failure message lists every broadcast recorded so far.
        boolean seen = host.await(() -> broadcasts.contains(broadcast), 10000);
        assertTrue(broadcasts.toString(), seen);
    }

    @Test
    public void anExpandedListIsSavedAndLoadsBackFreshUntilItIsOlderThanTheMaxAgeFromItsExpansion() throws Exception
    {
        // Expansion fetches from the stub server, so it must run before expand.
        server = AppHost.serve(new File("stubs/www"));
        load(0);
        // No file has been written yet, so the first load reports NOT_FOUND.
        awaitBroadcast("PLAYLIST_NOT_LOADED:NOT_FOUND");

        expand();
        awaitBroadcast("PLAYLIST_SAVED");
        Playlist expanded = playlist.get();
        assertEquals(PlaylistTest.LISTED, titles(expanded));
        // Ages the expansion by at least a second, more than the 500 ms max age used below, while
        // load(0) still reports FRESH after the wait.
        Thread.sleep(1000);

        // Clearing the held list makes the load read the file, which yields a new object.
        setPlaylist.accept(null);
        load(0);
        awaitBroadcast("PLAYLIST_LOADED");
        assertEquals("FRESH", status());
        assertNotSame(expanded, playlist.get());
        assertTrue(expanded.hasSameTracks(playlist.get()));
        assertEquals(titles(expanded), titles(playlist.get()));
        assertEquals(expanded.id, playlist.get().id);

        // Saved back as a screen does after each load, the list keeps the time it was expanded.
        broadcasts.clear();
        start("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        awaitBroadcast("PLAYLIST_SAVED");
        load(500);
        // More than 1000 ms have passed since expansion, above the 500 ms limit, so the load gives
        // STALE.
        awaitBroadcast("PLAYLIST_NOT_LOADED:STALE");
        assertEquals("STALE", status());
    }

    @Test
    public void aFileThatDoesNotParseEndsTheLoadInAnError() throws Exception
    {
        // Writes text that does not parse as a playlist into the file that LOAD reads.
        try (OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        load(0);
        awaitBroadcast("PLAYLIST_NOT_LOADED:ERROR_LOADING");
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void aFailedOrCancelledExpansionGivesNoListAndSavesNothing() throws Exception
    {
        // asked counts two requests; release holds back the answer to the second.
        CountDownLatch asked = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        slowServer = AppHost.onAppPort(() -> HttpServer.create(new InetSocketAddress(stubs.StubServer.DEFAULT_PORT), 0));
        slowServer.createContext("/", exchange -> {
            asked.countDown();
            try {
                // The first request leaves the count at 1 and is answered at once with 500; the
                // second brings it to 0, waits up to 10 s for release, then answers 200.
                if (asked.getCount() == 0) release.await(10, TimeUnit.SECONDS);
                byte[] list = "#EXTINF:3,First Song\nsong.mp3\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(asked.getCount() == 0 ? 200 : 500, list.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(list);
                }
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        // A cached pool keeps a held handler from blocking other exchanges.
        slowServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slowServer.start();

        expand();
        awaitBroadcast("ERROR:ERROR_EXPANDING");
        assertEquals("ERROR_EXPANDING", status());

        expand();
        // Once both requests have arrived, the second expansion is waiting on its answer, so
        // CANCEL reaches it while the fetch is in flight.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        start("CANCEL", new Intent());
        // Released only after the cancel, so the good response comes back to a cancelled
        // expansion.
        release.countDown();
        awaitBroadcast("ERROR:CANCELLED_EXPANDING");
        assertEquals("CANCELLED_EXPANDING", status());
        assertFalse(broadcasts.toString(), broadcasts.contains("PLAYLIST_EXPANDED"));
        // Neither expansion succeeded, so the save requested after expanding never wrote the file.
        assertFalse(new File(host.app.getFilesDir(), FILE).exists());
    }
}
