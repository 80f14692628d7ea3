/*
 * Runs the same download tests once for each of four screens. Each test launches the screen
 * through a fresh AppHost, with the stub server serving stubs/www on the app's port, and records
 * cache broadcasts by their short action name. It then picks context-menu groups on the first
 * downloadable row and checks AudioCacheService's records, the files on disk and the broadcasts.
 * In these tests, group 12 leads to a downloaded file, 11 to playback of it, 13 to a cancelled
 * state, 19 to the file being removed and 18 to a zero position. serveWith swaps the stub server
 * for a JDK HttpServer when a test needs a stalled or failing reply. stopServers stops whichever
 * of the two is running.
 */
package com.zenbelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

/** Downloads for offline play, from the row's context menu of every screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class CacheTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // Each row holds one screen name for the constructor, and "{0}" labels each run with it.
        return Arrays.asList(new Object[][] { { "Audio482620" }, { "Audio482624" }, { "Audio482625" }, { "Audio482630" } });
    }

    /**
     * A relative path, so it is resolved from the working directory; the expected bytes are read
     * from the same directory the server serves.
     */
    private static final File WWW = new File("stubs/www");
    private final String screenName;
    private AppHost host;
    private Activity screen;
    private StubServer server;
    private HttpServer slowServer;
    private final List<String> cacheBroadcasts = new ArrayList<>();

    public CacheTest(String screenName)
    {
        this.screenName = screenName;
    }

    @After
    public void stopServers()
    {
        if (server != null) server.stop();
        if (slowServer != null) slowServer.stop(0);
    }

    /** Launches the screen with the local server up, and waits for its rows. */
    private void launch() throws Exception
    {
        // A second launch in one test reuses the running server, while the new AppHost drops the
        // in-memory lists and cache maps.
        if (server == null) server = AppHost.serve(WWW);
        host = new AppHost();
        screen = host.launch(screenName, null).get();
        assertTrue(host.await(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount() >= 3, 10000));
        // Registered after new AppHost(), which clears LocalBroadcastManager's instance; a
        // receiver registered earlier would sit on the dropped instance.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps only the suffix, so tests can check for names such as "ERROR".
                cacheBroadcasts.add(intent.getAction().replace("com.zenbelio.AudioCache.broadcast.", ""));
            }
        }, filter("ALREADY_IN_CACHE", "ERROR", "DOWNLOADING"));
    }

    private static IntentFilter filter(String... names)
    {
        IntentFilter filter = new IntentFilter();
        for (String name : names) filter.addAction("com.zenbelio.AudioCache.broadcast." + name);
        // Every category an intent carries must be in the filter, so broadcasts sent with the
        // default category need it here to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** From here on the remote tracks come from a server of the test's own. */
    private void serveWith(com.sun.net.httpserver.HttpHandler handler) throws Exception
    {
        // The stub server is stopped first to free the port; onAppPort retries on BindException
        // until the port is free.
        server.stop();
        server = null;
        slowServer = AppHost.onAppPort(() -> HttpServer.create(new InetSocketAddress(StubServer.DEFAULT_PORT), 0));
        slowServer.createContext("/", handler);
        // A cached pool runs each exchange on its own thread, so a handler blocked on the latch
        // holds up no other request.
        slowServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slowServer.start();
    }

    private AudioCacheService cache()
    {
        return host.service(AudioCacheService.class);
    }

    /** The first row whose track can be downloaded. */
    private int remoteRow()
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); ++i) {
            // Rows that are not downloadable are skipped; the test fails when no row qualifies.
            if (adapter.getItem(i).isDownloadable()) return i;
        }
        throw new AssertionError("no remote row");
    }

    private String uri(int row)
    {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row).uri;
    }

    private boolean downloaded(String uri)
    {
        // Requires both the service's record and the file on disk.
        return cache().isCached(uri) && new File(cache().getCachedPath(uri)).exists();
    }

    private void download(int row) throws Exception
    {
        host.choose(screen, row, 12);
        // The download runs off the main thread, so this polls for up to 10 s, settling the main
        // thread between checks.
        assertTrue(host.await(() -> downloaded(uri(row)), 10000));
    }

    @Test
    public void downloadFetchesTheFileAndTheRowThenOffersDelete() throws Exception
    {
        launch();
        int row = remoteRow();
        download(row);

        String name = fileName(uri(row));
        assertArrayEquals(Files.readAllBytes(new File(WWW, name).toPath()),
                Files.readAllBytes(new File(cache().getCachedPath(uri(row))).toPath()));
        // Lets the row refresh, so the rebuilt menu offers group 19 and no longer group 12.
        host.advance(100);
        assertTrue(AppHost.contextEntry(screen, row, 19) != null);
        assertNull(AppHost.contextEntry(screen, row, 12));
    }

    /** Whether the saved cache file has a record for the key. */
    private static boolean holds(File file, String key)
    {
        try {
            // A missing, partly written or non-JSON file yields false, so an await on this keeps
            // polling until the save is complete.
            return file.exists() && new org.json.JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).has(key);
        }
        catch (java.io.IOException | org.json.JSONException e) {
            return false;
        }
    }

    private static String fileName(String uri)
    {
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception
    {
        launch();
        int row = remoteRow();
        host.choose(screen, row, 11);
        AudioService audio = host.service(AudioService.class);
        assertTrue(host.await(() -> {
            // Advancing inside the condition runs the main-thread steps that start playback
            // between polls.
            host.advance(100);
            return audio.isPlaying();
        }, 10000));
        assertTrue(downloaded(uri(row)));
        assertEquals(uri(row), audio.getCurrentItem().uri);
        // False here shows the service plays the local file, not the remote stream.
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelDuringADownloadLeavesNoFile() throws Exception
    {
        final CountDownLatch release = new CountDownLatch(1);
        launch();
        serveWith(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 100000 bytes but sends 1000 and then blocks on the latch, so the download
            // is still in progress when cancel is chosen; 1000 + 99000 make up the declared
            // length.
            exchange.sendResponseHeaders(200, 100000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[99000]);
            }
            catch (Exception e) {
                // the client went away
            }
        });
        int row = remoteRow();
        host.choose(screen, row, 12);
        // Waiting for DOWNLOADING makes sure the cancel reaches a running download, not a queued
        // one.
        assertTrue(host.await(() -> cacheBroadcasts.contains("DOWNLOADING"), 10000));
        host.advance(100);
        host.choose(screen, row, 13);
        // Released after the cancel, so the handler finishes or fails on the closed connection;
        // its catch swallows either outcome.
        release.countDown();

        assertTrue(host.await(() -> cache().getItem(uri(row)).state == CacheItem.CacheState.CANCELLED, 10000));
        File[] left = CacheSettings.getCacheDir().listFiles();
        // listFiles returns null when the cache directory does not exist, which counts as no
        // files.
        assertEquals(0, (left != null) ? left.length : 0);
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception
    {
        launch();
        int row = remoteRow();
        download(row);
        File file = new File(cache().getCachedPath(uri(row)));
        host.advance(100);
        host.choose(screen, row, 19);

        assertTrue(host.await(() -> !file.exists() && !cache().isCached(uri(row)), 10000));
    }

    @Test
    public void startOverResetsTheStoredPosition() throws Exception
    {
        launch();
        int row = remoteRow();
        download(row);
        AudioService audio = host.service(AudioService.class);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.advance(5000);
        screen.findViewById(R.id.pause).performClick();
        host.advance(100);
        assertTrue(cache().getItem(uri(row)).progress > 0);

        host.choose(screen, row, 18);
        assertEquals(0, cache().getItem(uri(row)).progress);
        assertEquals(0, audio.getPosition());
    }

    @Test
    public void aTrackAlreadyDownloadedAnswersAlreadyInCache() throws Exception
    {
        launch();
        int row = remoteRow();
        download(row);
        // Called directly, not through the menu, to ask for a track that is already cached.
        cache().download(uri(row));
        host.settle();

        assertTrue(cacheBroadcasts.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void aServerErrorLeavesTheTrackNotDownloaded() throws Exception
    {
        launch();
        serveWith(exchange -> {
            // A length of -1 sends the 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        int row = remoteRow();
        host.choose(screen, row, 12);

        assertTrue(host.await(() -> cache().getItem(uri(row)).state == CacheItem.CacheState.ERROR, 10000));
        assertTrue(cacheBroadcasts.contains("ERROR"));
        assertFalse(downloaded(uri(row)));
        // After the error the row offers the download entry again.
        assertTrue(AppHost.contextEntry(screen, row, 12) != null);
    }

    @Test
    public void theRecordSurvivesARestart() throws Exception
    {
        launch();
        int row = remoteRow();
        download(row);
        String uri = uri(row);
        File saved = new File(screen.getFilesDir(), "audio_cache.dat");
        // The saved file must hold the key before the relaunch, or the second launch could find
        // nothing to load.
        assertTrue(host.await(() -> holds(saved, uri), 10000));

        // The new AppHost clears the in-memory cache map, so the record can only come back from
        // audio_cache.dat.
        launch();
        assertTrue(host.await(() -> downloaded(uri), 10000));
    }
}
