/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * driven by intents whose actions share the prefix from getActionPrefix. Each step records its
 * progress through setStatus, which keeps the status in a field and also persists it to shared
 * preferences, so the static isLoading, isExpanding and isSavingOrExpanding checks can read it
 * from any context. Results go out as local broadcasts: loaded, not loaded, expanded, saved or
 * error. A successful load or expand replaces the static currentPlaylist, which a later expand or
 * save then works on. A cancel intent is acted on in onStartCommand as soon as it arrives, rather
 * than waiting its turn in the queue, and marks the active loader or expander cancelled so the
 * running handler reports a cancelled status.
 */
package com.zenbelio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio482625_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark it cancelled while
     * onHandleIntent may be using it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance and is shared through getCurrentPlaylist;
     * it is replaced after a successful load or expand and is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL intent and never cleared here; checked after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Last value given to setStatus; broadcastError and the not-loaded broadcast send its name as
     * the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio482625_PlaylistManager()
    {
        super("Audio482625_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return "com.zenbelio.Audio482625.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String file)
    {
        // Builds a LOAD request whose zero age limit turns off the staleness check in
        // loadPlaylist, because that check only runs when the limit is above zero.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
            Audio482625_PlaylistManager.class);

        intent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", file);
        intent.putExtra("com.zenbelio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // to always load it

        return intent;
    }

    /**
     * Returns null when the loader is cancelled or errs, when the file is stale or missing, or on
     * an IO error; a cancel leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long milliSecsToAvoidReloading)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // Read before open, so the time spent opening is not counted in the file's age.
                long now = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                // A failed open sets ERROR_LOADING, but a cancelled one leaves the status as it
                // was; both return null and leave the broadcast to onHandleIntent.
                if (playlistLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                    return playlist;

                // Example: data saved two hours ago under the default one-day limit gives
                // 7,200,000 ms, below 86,400,000, so it is read; a negative age, meaning a save
                // time ahead of now, counts as stale too.
                long ageMilliSecs = now - playlistLoader.savedTimeMillis;

                if (milliSecsToAvoidReloading > 0 &&
                    (ageMilliSecs < 0 || ageMilliSecs > milliSecsToAvoidReloading))
                {
                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                playlist = playlistLoader.read(this); // OK, we're done loading it!
                // FRESH is set and AudioService is told before onHandleIntent makes this the
                // current playlist and sends the loaded broadcast.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ex)
            {
                // A missing file gets its own NOT_FOUND status, apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Writes the playlist, sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null
     * playlist, a null or empty filename, or an IO error instead falls through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null)
                return;

            try
            {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast);

                // Returning here skips the shared error path below, which serves both rejected
                // arguments and failed writes.
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the status in the field for this instance's broadcasts and writes it under STATUS in
     * private shared preferences, which the static getStatus reads; commit writes synchronously,
     * so a reader after this call sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.zenbelio.Audio482625.PlaylistManager",
            Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is the reason; filename and playlist id are added only when not
     * null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenbelio.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcast.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            broadcast.putExtra("com.zenbelio.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Returns UNKNOWN until a status has been stored; the stored text comes from name() in
     * setStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.zenbelio.Audio482625.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Reads the persisted value rather than the instance field, so it answers from any
     * ContextWrapper even when no service instance is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well, so isLoading stays true while a playlist is being expanded.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast below goes through this, so it must be set before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader is left alone so the write is not marked cancelled; otherwise a
        // pending or running load is marked cancelled, which loadPlaylist and onHandleIntent see
        // through isCancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Status goes to LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, or leaves it on cancel; the checks below turn that into one
            // broadcast.
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zenbelio.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86,400,000 ms, while createLoadIntent sends 0 to
                // skip the check.
                long maxAgeMilliSecs = intent.getLongExtra("com.zenbelio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    1000L * 60 * 60 * 24); // 1 day

                // A missing or empty filename is rejected before any loader is created.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Cancellation is checked before the result, so a playlist read just before a
                // cancel is discarded and reported as CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null)
                {          
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the one EXPAND and SAVE work on.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.zenbelio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    return;
                }

                // Reached when loadPlaylist returned null without a cancel.
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra("com.zenbelio.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast);

                return;
            }

            // Builds a new playlist from the current one and four string-array resources whose ids
            // come in the extras.
            if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null)
                {
                    String originalPlaylistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.zenbelio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zenbelio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zenbelio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zenbelio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zenbelio.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test and is then rejected inside savePlaylist,
                    // ending as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra("com.zenbelio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Kept in the field so a cancel from onStartCommand or onDestroy can
                            // reach it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copied before expand so the built playlist starts from the same
                                // playback state.
                                playlistExpander.currentIndex = playlist.currentIndex;
                                playlistExpander.playOrder = playlist.playOrder;
                                playlistExpander.currentPosition = playlist.currentPosition;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand wins over any result, and the error names the
                    // original id since no expanded playlist is kept.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);

                        return;
                    }

                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.zenbelio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion before SAVED or a save error.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);

                        return;
                    }

                    // Reached when resources were unavailable or expand gave no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);

                    return;
                }

                // With no current playlist the error carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }

            if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // Saves whatever currentPlaylist holds; a null playlist or filename ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                    intent.getStringExtra("com.zenbelio.PlaylistManager.extra.FILENAME"));

                return;
            }

            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(
            intent.getAction()))
        {
            cancelled = true;

            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
