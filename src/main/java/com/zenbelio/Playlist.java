/*
 * Holds a playlist's tracks and where playback is in them, and builds or stores such a list
 * through two nested helpers. PlaylistExpander turns the parallel resource arrays into AudioItems,
 * fetching and parsing .m3u entries over HTTP, and build() stamps the result with the current
 * time. PlaylistLoader writes that playlist to a private JSON file and reads it back with the same
 * fields and time stamp. Navigation goes through orderPosition and indexAt, which map currentIndex
 * to and from a position in either the item order or the shuffle order, so advance and previous
 * work the same way in both play orders.
 */
package com.zenbelio;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with its play order, repeat mode and current index. The items never
 * move: shuffling builds a separate random order, so row positions and the service's indices
 * stay the same.
 */
public class Playlist
{
    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's next or previous; TRACK_ENDED is the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistSource { AUTOMATIC, SAVED }

    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String version;
    public String folder;
    public String activityClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; advance from -1 starts at the first track of the play order,
     * since orderPosition returns -1 and the next position becomes 0.
     */
    public int currentIndex = -1;
    public int currentPosition;
    /** When the tracks were expanded from their sources. */
    public long savedTimeMillis;
    /** The resource entries the tracks were expanded from. */
    public String[] trackFiles;
    /**
     * Parallel to trackFiles: entry i of each array describes the same source entry, and shorter
     * or null arrays read as null through entry().
     */
    public String[] trackTitles;
    public String[] trackDescriptions;
    public String[] trackTypes;

    /**
     * Filled only by PlaylistLoader.read and PlaylistExpander.build; this order is what row
     * positions and indices refer to.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indices, rebuilt by orderPosition when it is missing or its length no
     * longer matches size().
     */
    private int[] shuffleOrder;

    Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /** True when an entry of the arrays is a playlist file that must be fetched and expanded. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; ++i) {
            // types drives the loop, so a files array shorter than it hands parse a null file; the
            // first PLAYLIST entry ends the scan.
            if (AudioItem.Type.parse(types[i], entry(files, i)) == AudioItem.Type.PLAYLIST) return true;
        }
        return false;
    }

    /** Playlists need no preparation before they are compared. */
    public static void prepareComparison()
    {
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        // Out-of-range indices, including -1, give null rather than throwing, so callers can pass
        // currentIndex directly.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index)
    {
        return index == currentIndex;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); ++i) {
            // isSameAs decides the match, and the first one wins, so duplicates report the lowest
            // index.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** Compares ids, so a reloaded copy of a list counts as the same list. */
    public boolean isSamePlaylist(Playlist other)
    {
        // A null id never matches, not even another list whose id is null.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    public boolean isSamePlaylistObject(Object other)
    {
        return this == other;
    }

    public boolean hasSameTracks(Playlist other)
    {
        if (this == other) return true;
        if ((other == null) || (other.size() != size())) return false;
        for (int i = 0; i < size(); ++i) {
            // Order matters: the same uris in another order count as different tracks.
            if (!getUri(i).equals(other.getUri(i))) return false;
        }
        return true;
    }

    /** Builds a new random play order that starts at the current track. */
    public void shuffle()
    {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); ++i) {
            // The current track is left out before shuffling and put back in front, so the new
            // order begins where playback is. For example, 4 items with current 2 may give [2, 0,
            // 3, 1]. With no valid current index, all items are shuffled and none is put first.
            if (i != currentIndex) order.add(i);
        }
        Collections.shuffle(order, new Random());
        if (isValidIndex(currentIndex)) order.add(0, currentIndex);
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; ++i) shuffleOrder[i] = order.get(i);
    }

    private int orderPosition()
    {
        if (playOrder != PlayOrder.SHUFFLE) return currentIndex;
        // Rebuilding here covers a playlist switched to SHUFFLE or resized since the last shuffle;
        // it must happen before indexAt reads shuffleOrder.
        if ((shuffleOrder == null) || (shuffleOrder.length != size())) shuffle();
        for (int i = 0; i < shuffleOrder.length; ++i) {
            if (shuffleOrder[i] == currentIndex) return i;
        }
        // A currentIndex missing from the order, such as -1, gives -1, so advance moves to
        // position 0.
        return -1;
    }

    private int indexAt(int position)
    {
        // In SHUFFLE this depends on orderPosition having run first, which makes sure shuffleOrder
        // exists with size() entries.
        return (playOrder == PlayOrder.SHUFFLE) ? shuffleOrder[position] : position;
    }

    /**
     * Moves to the next track of the play order. At the end of a track ONE_TRACK stays on it; past
     * the last track ALL_TRACKS wraps to the first, OFF stays. Returns whether a track follows.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (size() == 0) return false;
        // ONE_TRACK repeats only on TRACK_ENDED and only with a valid current track; a manual next
        // still moves on.
        if ((reason != AdvanceReason.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int next = orderPosition() + 1;
        // Example: with 3 items in sequence and current 2, next is 3, so OFF returns false and
        // keeps currentIndex at 2, while ALL_TRACKS moves to index 0. In SHUFFLE the same holds
        // for the last position of the shuffle order.
        if (next >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    /** Moves to the previous track of the play order; before the first, ALL_TRACKS wraps to the last. */
    public boolean previous()
    {
        if (size() == 0) return false;
        // With no current track, prev is -2, which takes the same branch as being on the first
        // track.
        int prev = orderPosition() - 1;
        if (prev < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // Without wrapping, a list that had no current track still gets the first of the
                // play order, even though false is returned.
                if (!isValidIndex(currentIndex)) currentIndex = indexAt(0);
                return false;
            }
            prev = size() - 1;
        }
        currentIndex = indexAt(prev);
        return true;
    }

    private static String entry(String[] array, int index)
    {
        // Null arrays and indices past the end give null, so the parallel arrays may be shorter
        // than the files array.
        return ((array != null) && (index < array.length)) ? array[index] : null;
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. The constructor without a
     * playlist is for loading, the one with a playlist for saving.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that another thread can read or set it; setState never overwrites CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Set by open from the file, so a caller can judge the saved list's age before calling
         * read.
         */
        public long savedTimeMillis;
        private final Playlist playlist;
        /**
         * The parsed file between open and read; null until an open succeeds, and again after a
         * parse failure.
         */
        private JSONObject json;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        private void setState(LoaderState newState)
        {
            if (state != LoaderState.CANCELLED) state = newState;
        }

        /** A missing file throws FileNotFoundException; a file that does not parse sets the failed state. */
        public void open(Context context, String file) throws FileNotFoundException, IOException
        {
            setState(LoaderState.RUNNING);
            InputStream in = context.openFileInput(file);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder text = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) text.append(line).append('\n');
                json = new JSONObject(text.toString());
                // A missing savedTimeMillis key throws JSONException, so such a file counts as
                // failed, just like one that does not parse.
                savedTimeMillis = json.getLong("savedTimeMillis");
                setState(LoaderState.DONE);
            }
            catch (JSONException e) {
                json = null;
                setState(LoaderState.FAILED);
            }
            finally {
                // The stream is closed on every path; an IOException from reading passes to the
                // caller.
                in.close();
            }
        }

        public Playlist read(Context context) throws IOException
        {
            // read needs an earlier successful open.
            if (json == null) throw new IOException("No playlist was opened");
            try {
                // id, source, playOrder, repeatMode, currentIndex, currentPosition and tracks are
                // required, and so are each track's uri and type. A missing one throws
                // JSONException and an unknown enum name throws IllegalArgumentException; both are
                // rethrown as IOException. The other fields default to null.
                Playlist p = new Playlist(json.getString("id"), json.optString("name", null));
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.version = json.optString("version", null);
                p.folder = json.optString("folder", null);
                p.activityClassName = json.optString("activityClassName", null);
                p.source = PlaylistSource.valueOf(json.getString("source"));
                p.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.currentIndex = json.getInt("currentIndex");
                p.currentPosition = json.getInt("currentPosition");
                p.savedTimeMillis = savedTimeMillis;
                // optJSONArray gives null for an absent key and strings() passes it on, so an
                // array written as null reads back as null.
                p.trackFiles = strings(json.optJSONArray("trackFiles"));
                p.trackTitles = strings(json.optJSONArray("trackTitles"));
                p.trackDescriptions = strings(json.optJSONArray("trackDescriptions"));
                p.trackTypes = strings(json.optJSONArray("trackTypes"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); ++i) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                return p;
            }
            catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Keeps the playlist's own time stamp, so a saved list ages from when it was expanded. */
        public void write(Context context, String file) throws IOException
        {
            setState(LoaderState.RUNNING);
            try {
                JSONObject o = new JSONObject();
                // On Android, put with a null value stores no key, so null fields are left out and
                // come back as null through optString and optJSONArray.
                o.put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("version", playlist.version).put("folder", playlist.folder)
                        .put("activityClassName", playlist.activityClassName)
                        .put("source", playlist.source.name()).put("playOrder", playlist.playOrder.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("currentPosition", playlist.currentPosition)
                        .put("savedTimeMillis", playlist.savedTimeMillis)
                        .put("trackFiles", array(playlist.trackFiles)).put("trackTitles", array(playlist.trackTitles))
                        .put("trackDescriptions", array(playlist.trackDescriptions))
                        .put("trackTypes", array(playlist.trackTypes));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                o.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                // Reached only after the stream is closed; an IOException from opening or writing
                // skips it and reaches the caller.
                setState(LoaderState.DONE);
            }
            catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        private static JSONArray array(String[] values)
        {
            return (values != null) ? new JSONArray(java.util.Arrays.asList(values)) : null;
        }

        private static String[] strings(JSONArray values) throws JSONException
        {
            if (values == null) return null;
            String[] result = new String[values.length()];
            for (int i = 0; i < result.length; ++i) result[i] = values.getString(i);
            return result;
        }
    }

    /**
     * Builds a playlist from the four parallel resource arrays. withTracks takes each entry as one
     * track on the calling thread; expand, on a worker thread, also fetches playlist entries
     * (.m3u files) and adds the tracks they list.
     */
    public static class PlaylistExpander
    {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String description;
        public String author;
        public String category;
        public String version;
        public String folder;
        public String activityClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int currentPosition;
        public String[] trackFiles;
        public String[] trackTitles;
        public String[] trackDescriptions;
        public String[] trackTypes;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that cancel() from another thread is seen by the loops in expand and
         * readM3u, which check it between entries and between m3u lines.
         */
        private volatile State state = State.PENDING;
        /**
         * Set when any playlist entry fails; the remaining entries are still expanded, but build()
         * then returns null.
         */
        private boolean failed;

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        public PlaylistExpander withTracks(Context context, int files, int titles, int descriptions, int types)
        {
            Resources res = context.getResources();
            setTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
            // files drives the loop, and shorter titles, descriptions or types arrays give null
            // entries. Items are appended, so a second call adds the tracks again.
            for (int i = 0; i < trackFiles.length; ++i) {
                items.add(new AudioItem(trackFiles[i], entry(trackTitles, i), entry(trackDescriptions, i),
                        AudioItem.Type.parse(entry(trackTypes, i), trackFiles[i])));
            }
            return this;
        }

        private void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            trackFiles = files;
            trackTitles = titles;
            trackDescriptions = descriptions;
            trackTypes = types;
        }

        /** A playlist entry that cannot be fetched makes build() return null. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // A cancel before expansion starts leaves everything as it is and the state CANCELLED.
            if (isCancelled()) return this;
            state = State.RUNNING;
            setTracks(files, titles, descriptions, types);
            // Each entry becomes either one track or, when it is a PLAYLIST, the tracks its m3u
            // lists, added in place so the order follows the arrays.
            for (int i = 0; (i < files.length) && !isCancelled(); ++i) {
                AudioItem.Type type = AudioItem.Type.parse(entry(types, i), files[i]);
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    continue;
                }
                try {
                    readM3u(files[i], entry(descriptions, i));
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // The stack trace is the only record of the cause; later entries still run.
                    failed = true;
                }
            }
            // A cancel during expansion keeps CANCELLED, and the items gathered so far stay in
            // place.
            if (!isCancelled()) state = State.DONE;
            return this;
        }

        /** "#EXTINF:seconds,title" names the next entry; other lines starting with '#' are skipped. */
        private void readM3u(String url, String description) throws IOException
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are in milliseconds, so connecting and each read may take up to 10
            // seconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 fails the entry.
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String title = null;
                for (String line; ((line = reader.readLine()) != null) && !isCancelled(); ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Everything after the first comma is the title; for example,
                        // "#EXTINF:215,Morning Talk" gives "Morning Talk".
                        title = line.substring(line.indexOf(',') + 1).trim();
                    }
                    else if ((line.length() > 0) && !line.startsWith("#")) {
                        String uri = new URL(new URL(url), line).toString();
                        // Without a preceding #EXTINF, the line itself becomes the title; every
                        // track gets the description of its playlist entry.
                        items.add(new AudioItem(uri, (title != null) ? title : line, description,
                                AudioItem.Type.parse(null, uri)));
                        // Reset so that a title applies only to the next track.
                        title = null;
                    }
                }
            }
            finally {
                // disconnect runs even when the response or a line read fails.
                conn.disconnect();
            }
        }

        /** Null when an entry failed to expand. */
        public Playlist build()
        {
            if (failed) return null;
            Playlist p = new Playlist(id, name);
            p.description = description;
            p.author = author;
            p.category = category;
            p.version = version;
            p.folder = folder;
            p.activityClassName = activityClassName;
            p.source = source;
            p.playOrder = playOrder;
            p.repeatMode = repeatMode;
            p.currentIndex = currentIndex;
            p.currentPosition = currentPosition;
            p.trackFiles = trackFiles;
            p.trackTitles = trackTitles;
            p.trackDescriptions = trackDescriptions;
            p.trackTypes = trackTypes;
            // The items are copied into the new playlist's own list, but the track arrays are
            // shared, not copied.
            p.items.addAll(items);
            // The expansion time becomes the stamp that PlaylistLoader.write stores and open
            // reports back.
            p.savedTimeMillis = System.currentTimeMillis();
            return p;
        }
    }
}
