/*
 * Runs each track-info test once per screen, opening group 6 of a row's context menu and reading
 * the dialogs that follow. launch serves stubs/www and keeps the activity controller so tests can
 * recreate the screen. Tests give the shadow MediaMetadataRetriever tags for the asset or remote
 * track, and serveWithoutStatusPage swaps the stub server for a bare HTTP host on the same port.
 * dialog, infoDialog and field find the shown info or progress dialog and read its fields, with
 * hidden fields read as null.
 */
package com.zenbelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import stubs.StubServer;

/** The track-info job of a row's context menu (group 6), on every screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class TrackInfoTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] { { "Audio482620" }, { "Audio482624" }, { "Audio482625" }, { "Audio482630" } });
    }

    private final String screenName;
    private AppHost host;
    /**
     * Kept so recreate can rebuild the screen as a rotation would; screen must be reassigned
     * afterwards.
     */
    private ActivityController<Activity> controller;
    private Activity screen;
    private StubServer server;
    /**
     * Set only by serveWithoutStatusPage, and stopped after the test with no delay.
     */
    private HttpServer otherHost;

    public TrackInfoTest(String screenName)
    {
        this.screenName = screenName;
    }

    @After
    public void stopServers()
    {
        if (server != null) server.stop();
        if (otherHost != null) otherHost.stop(0);
    }

    /** Launches the screen with the local server up, and waits for its live row. */
    private void launch() throws Exception
    {
        server = AppHost.serve(new File("stubs/www"));
        host = new AppHost();
        controller = host.launch(screenName, null);
        screen = controller.get();
        // Waits until the adapter exists and holds a live-stream row; row returns -1 instead of
        // failing so it can be polled.
        assertTrue(host.await(() -> adapter() != null && row(item -> item.type.isLiveStream()) >= 0, 10000));
    }

    /** From here on the app's port is held by a host without a status page, whose /7.html asks are counted. */
    private AtomicInteger serveWithoutStatusPage(CountDownLatch answer) throws Exception
    {
        // The stub server gives up DEFAULT_PORT first, and is nulled so stopServers does not stop
        // it twice.
        server.stop();
        server = null;
        AtomicInteger asked = new AtomicInteger();
        otherHost = AppHost.onAppPort(() -> HttpServer.create(new InetSocketAddress(StubServer.DEFAULT_PORT), 0));
        // Every path answers 404 with no body, but only after the latch opens or 10 seconds pass;
        // only /7.html requests are counted.
        otherHost.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/7.html")) asked.incrementAndGet();
            try {
                answer.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag and still sends the 404.
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // A cached pool, so a request held on the latch does not block other requests.
        otherHost.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        otherHost.start();
        return asked;
    }

    private PlaylistAdapter adapter()
    {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private int row(Predicate<AudioItem> kind)
    {
        for (int i = 0; i < adapter().getItemCount(); ++i) {
            if (kind.test(adapter().getItem(i))) return i;
        }
        return -1;
    }

    /** The showing dialog of the kind: the info dialog (id 2) or the progress dialog (id 3). */
    private static Dialog dialog(int id)
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only showing dialogs match, and any id other than 3 selects the first dialog that is
            // not a ProgressDialog.
            if (dialog.isShowing() && (dialog instanceof ProgressDialog) == (id == 3)) return dialog;
        }
        return null;
    }

    /** Waits for the info dialog, with the progress dialog gone. */
    private Dialog infoDialog() throws InterruptedException
    {
        // Fails if the info dialog is not up within 10000 ms, or if the progress dialog still
        // shows once it is.
        assertTrue(host.await(() -> dialog(2) != null, 10000));
        assertNull(dialog(3));
        return dialog(2);
    }

    /** The text of the dialog's field, or null where the field is hidden. */
    private static String field(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        // Invisible and gone both count as hidden.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    private static void close(Dialog dialog)
    {
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    private void assertTags(Dialog dialog, String artist, String album, String year)
    {
        assertEquals(artist, field(dialog, R.id.artist_text));
        assertEquals(album, field(dialog, R.id.album_text));
        assertEquals(year, field(dialog, R.id.year_text));
        // Track dialogs must keep the stream-status field hidden.
        assertNull(field(dialog, R.id.shoutcast_text));
    }

    /** Gives the asset track the tags that its info shows. */
    private void tagTheAsset() throws Exception
    {
        // The shadow retriever keys a descriptor's data source by the descriptor, new at each openFd,
        // and its offset; here by the offset alone, the asset's place in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The descriptor is opened only to read its descriptor, offset and length, and is closed
        // once they are captured in the data source.
        AssetFileDescriptor afd = screen.getAssets().openFd("audio/track1.mp3");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2003");
    }

    @Test
    public void anAssetTrackShowsItsTags() throws Exception
    {
        launch();
        tagTheAsset();
        int row = row(AudioItem::isAsset);
        host.choose(screen, row, 6);
        Dialog dialog = infoDialog();
        assertTags(dialog, "Asset Artist", "Asset Album", "2003");
        // The description field shows the row's own description next to the tags.
        assertEquals(adapter().getItem(row).description, field(dialog, R.id.description_text));
    }

    @Test
    public void aRemoteFileShowsItsTags() throws Exception
    {
        launch();
        int row = row(AudioItem::isDownloadable);
        // Metadata is keyed by the remote URI string, so the tags apply when the app reads that
        // URL.
        String uri = adapter().getItem(row).uri;
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        host.choose(screen, row, 6);
        assertTags(infoDialog(), "Stub Artist", "Stub Album", "2001");
    }

    @Test
    public void aLiveStreamShowsTheServersCurrentFigures() throws Exception
    {
        launch();
        int row = row(item -> item.type.isLiveStream());
        host.choose(screen, row, 6);
        Dialog dialog = infoDialog();
        // The title gains the stream's SONGTITLE after a blank line; the server's default title is
        // Stub Radio - Silent Hour.
        assertEquals(adapter().getItem(row).title + "\n\nStub Radio - Silent Hour", field(dialog, R.id.title_text));
        // Built from the server's status line: current 0, status 1 shown as online, peak 0,
        // maximum 32, unique 0, bitrate 128.
        assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 128 kbps",
                field(dialog, R.id.shoutcast_text));
        close(dialog);

        // Opening /live makes the server count this process's address as a listener until the
        // stream closes.
        try (InputStream listener = new URL("http://localhost:" + StubServer.DEFAULT_PORT + "/live").openStream()) {
            // Reading any of the first 417-byte frame shows the stream, and so the listener count,
            // has started.
            assertTrue(listener.read(new byte[417]) > 0);
            host.choose(screen, row, 6);
            // The second opening must fetch the figures again: current, unique and peak listeners
            // all become 1.
            assertTrue(host.await(() -> dialog(2) != null && field(dialog(2), R.id.shoutcast_text).startsWith("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1"), 10000));
        }
    }

    @Test
    public void aStreamWithoutStatusPageShowsTheItemAloneThenOpensAtOnce() throws Exception
    {
        launch();
        // A latch already at zero lets the host answer 404 at once.
        AtomicInteger asked = serveWithoutStatusPage(new CountDownLatch(0));
        int row = row(item -> item.type.isLiveStream());
        host.choose(screen, row, 6);
        Dialog dialog = infoDialog();
        // Without a status page the title stays the item's own and the stream field is hidden.
        assertEquals(adapter().getItem(row).title, field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals(adapter().getItem(row).description, field(dialog, R.id.description_text));
        close(dialog);

        // The second opening shows the dialog without waiting, and the counter shows the status
        // page was asked only once over both openings.
        host.choose(screen, row, 6);
        assertTrue(dialog(2) != null);
        assertEquals(1, asked.get());
    }

    @Test
    public void cancellingTheProgressDialogLeavesNoDialog() throws Exception
    {
        launch();
        // A latch of one holds the host's answer until the progress dialog has been cancelled.
        CountDownLatch answer = new CountDownLatch(1);
        AtomicInteger asked = serveWithoutStatusPage(answer);
        host.choose(screen, row(item -> item.type.isLiveStream()), 6);
        // Waiting for the request makes sure the cancel lands while the status is still being
        // fetched.
        assertTrue(host.await(() -> asked.get() == 1, 10000));
        dialog(3).cancel();
        answer.countDown();

        // For a full second after the held 404 is released, no info dialog may appear.
        assertFalse(host.await(() -> dialog(2) != null, 1000));
        assertNull(dialog(3));
    }

    @Test
    public void aRotationWhileAnAssetsTagsLoadShowsThemAfter() throws Exception
    {
        launch();
        tagTheAsset();
        List<Runnable> held = new ArrayList<>();
        // Tasks handed to the AsyncTask executor are collected in held instead of running, so the
        // load is still pending at the rotation.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        host.choose(screen, row(AudioItem::isAsset), 6);
        assertTrue(dialog(3) != null);

        // recreate destroys and rebuilds the screen as a rotation does.
        screen = controller.recreate().get();
        // The executor is restored before the held loads run, each on its own thread, after the
        // rotation.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held) new Thread(task).start();
        // The tags must appear in the new screen's dialog.
        assertTags(infoDialog(), "Asset Artist", "Asset Album", "2003");
    }

    @Test
    public void aRotationKeepsTheDialogAndItsFields() throws Exception
    {
        launch();
        int row = row(AudioItem::isDownloadable);
        AudioItem item = adapter().getItem(row);
        // Only the artist is tagged, the one tag checked after the rotation.
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        host.choose(screen, row, 6);
        infoDialog();

        screen = controller.recreate().get();
        // settle lets the recreated screen restore its dialog before the fields are read.
        host.settle();
        assertEquals("Stub Artist", field(dialog(2), R.id.artist_text));
        assertEquals(item.description, field(dialog(2), R.id.description_text));
    }
}
