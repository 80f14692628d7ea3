package com.zenbelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import stubs.StubServer;

/**
 * A download started with "download and play" plays once it is in, even when the service has
 * moved to another list by then: the service loads the track's saved list through the screen's
 * PlaylistManager first. Audio482624's list is the one that is saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class DownloadAndPlayTest
{
    private StubServer server;

    @After
    public void stopServing()
    {
        if (server != null) server.stop();
    }

    @Test
    public void theServiceLoadsTheTracksListThenPlaysTheDownload() throws Exception
    {
        server = AppHost.serve(new File("stubs/www"));
        AppHost host = new AppHost();
        Activity screen = host.launch("Audio482624", null).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(host.await(() -> (list.getChildCount() == 5)
                && new File(screen.getFilesDir(), "Audio482624_playlist.json").exists(), 10000));
        AudioService audio = host.service(AudioService.class);
        audio.setPlaylist(new Playlist.PlaylistExpander("other/list", "Other").expand(new String[] { "audio/track1.mp3" },
                new String[] { "Other" }, new String[] { "" }, new String[] { "asset" }).build());

        host.choose(screen, 1, 11);
        assertTrue(host.await(() -> {
            host.advance(100);
            return audio.isPlaying();
        }, 10000));
        assertEquals("Audio482624/playlist_914456_672437_482624", audio.getPlaylist().id);
        assertEquals("http://localhost:8765/song2.mp3", audio.getCurrentItem().uri);
    }
}
