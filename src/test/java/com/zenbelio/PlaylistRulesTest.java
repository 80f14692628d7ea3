/*
 * Checks Playlist's navigation rules on small in-memory lists, with no Android runtime: how
 * advance, previous and shuffle move the current index under each repeat mode and play order, and
 * how two separately built lists compare.
 */
package com.zenbelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The play order and repeat rules that next, previous and the end of a track follow. */
public class PlaylistRulesTest
{
    private static Playlist list(int size)
    {
        String[] files = new String[size];
        for (int i = 0; i < size; ++i) files[i] = "audio/" + i + ".mp3";
        // The file names also serve as titles and descriptions, and every track type is null;
        // list(3) gives audio/0.mp3, audio/1.mp3 and audio/2.mp3.
        return new Playlist.PlaylistExpander("test/list", "Test").expand(files, files, files, new String[size]).build();
    }

    @Test
    public void sequentialOrderStopsAtTheEndUnlessAllTracksRepeat()
    {
        Playlist p = list(3);
        p.setCurrentIndex(2);
        // At the last track with the list's starting repeat mode, a track end returns false and
        // the index stays at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        // Under ALL_TRACKS, previous from index 0 wraps to the last index.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void repeatingOneTrackReplaysItAtItsEndButNextStillMoves()
    {
        Playlist p = list(3);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
        // MANUAL ignores ONE_TRACK repeat and moves from 1 to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceWithoutMovingTheItems()
    {
        Playlist p = list(6);
        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        p.setCurrentIndex(3);
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceReason.TRACK_ENDED)) seen.add(p.getCurrentIndex());
        // The loop ends when advance returns false; six distinct indexes means every track was
        // reached.
        assertEquals(6, seen.size());
        // Shuffling changes only the play order, so position 3 still holds its own file.
        assertEquals("audio/3.mp3", p.getUri(3));
    }

    @Test
    public void aReloadedCopyIsTheSameListButNotTheSameObject()
    {
        Playlist a = list(2);
        Playlist b = list(2);
        assertTrue(a.isSamePlaylist(b));
        assertTrue(a.hasSameTracks(b));
        assertFalse(a.isSamePlaylistObject(b));
        assertFalse(a.isSamePlaylist(null));
        assertEquals(null, a.getItem(2));
    }
}
