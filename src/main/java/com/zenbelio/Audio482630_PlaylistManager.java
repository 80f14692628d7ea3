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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Loads, expands and saves the playlist. Expanding is done as a separate
 * request after loading. When the playlist is available, this is forwarded
 * to the AudioService.
 */
public class Audio482630_PlaylistManager extends IntentService {

	/** Last loaded playlist - either loaded, or expanded after loading. */
	private static Playlist loadedPlaylist;
    /**
     * Reference to the current file loader - allows it to be cancelled if the
     * playlist manager is destroyed while file i/o is busy.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Reference to the current playlist expander - allows it to be cancelled
     * if the playlist manager is destroyed while expansion is busy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Whether the service has been cancelled.
     */
    private volatile boolean cancelled;
    /** Local broadcast manager. */
	private LocalBroadcastManager broadcastManager;
    /** Status of the playlist that is loaded in the playlist manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructor.
	 */
	public Audio482630_PlaylistManager() {
		// The name is used for the worker thread.
		super("Audio482630_PlaylistManager");
	}

    /**
     * Build an intent that loads a playlist without an age limit.
     * @param context Working context.
     * @param fileName Playlist filename.
     * @return Load intent.
     */
    static Intent buildLoadIntent(Context context, final String fileName) {
        Intent intent = new Intent("com.zenbelio.Audio482630.PlaylistManager.action.LOAD",
                null, context, Audio482630_PlaylistManager.class);
        intent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", fileName);
        // An explicit 0 means no age limit. Without it, onHandleIntent falls back to one day.
        intent.putExtra("com.zenbelio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Read a playlist.
     * @param filename Playlist filename.
     * @param maxMillisecs milliseconds after which the playlist is no longer
     *                     valid - 0 = no limit.
     * @return Loaded playlist. May return null.
     */
    private Playlist loadPlaylist(final String filename, final long maxMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Age is measured from the time of the request, before the file is opened.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the open is cancelled or fails, the result stays null; a cancel leaves the
                // status as the caller set it, a failure records ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.savedTimeMillis;
                    if (maxMillisecs > 0) {
                        // A timestamp in the future (age < 0) also counts as stale. Example: with
                        // a limit of 86400000 and a file written 25 hours ago, age is 90000000, so
                        // STALE is returned and nothing is read.
                        if (age < 0 || age > maxMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before the PLAYLIST_LOADED broadcast is sent.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ef) {
                // This catch has to stay before the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ei) {
                ei.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Get the status of the playlist manager from shared preferences.
     * @return Status code.
     * @param context Application or activity reference.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Initially the status is unknown.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get shared preferences for the current playlist manager.
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.zenbelio.Audio482630.PlaylistManager", Context.MODE_PRIVATE);
        // When the key is absent, the status is UNKNOWN.
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Read from shared preferences.
                String statusName = prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

	/**
	 * Return the prefix for all action and category Strings.
	 * @return prefix string
	 */
	public static String getActionPrefix() {
		// This prefix matches the actions and broadcasts only. The extras use the shorter
		// "com.zenbelio.PlaylistManager." prefix.
		return "com.zenbelio.Audio482630.PlaylistManager.";
	}

	/**
     * Set the static playlist.
     * @param playlist Static playlist. May be null.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

	/**
     * Save a playlist to file.
     * @param playlist Playlist to save
     * @param filename Filename to save to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean ok = false;
        // A null or empty filename skips writing and falls through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the writer is created so that onDestroy does not cancel the
            // handler mid-write.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Now broadcast the result.
                ok = true;
                Intent intent = new Intent();
                intent.setAction("com.zenbelio.Audio482630.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException ignore) {
                ignore.printStackTrace();
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Here filename may be null or empty.
            broadcastError(filename, null);
        }
    }

    /**
     * Set and save the status of the playlist manager.
     * @param newstatus  Status value to save
     */
    private void setStatus(final PlaylistStatus newstatus) {
        status = newstatus;
        // Save into the shared prefences.
        SharedPreferences prefs = getSharedPreferences("com.zenbelio.Audio482630.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsedit = prefs.edit();
            if (prefsedit != null) {
                prefsedit.putString("STATUS", newstatus.name());
                // commit() writes synchronously, so readStatus in other components sees the new
                // value as soon as this returns. It runs on the worker thread.
                prefsedit.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     * @param filename   Filename (if known, may be null)
     * @param playlistid Playlist ID (if known, may be null)
     */
    private void broadcastError(final String filename, final String playlistid) {
        Intent intent = new Intent();
        intent.setAction("com.zenbelio.Audio482630.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbelio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", filename);
        if (playlistid != null) intent.putExtra("com.zenbelio.PlaylistManager.extra.PLAYLIST_ID", playlistid);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the static playlist.
     * @return Static playlist. May be null.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Check whether the app is currently expanding a playlist.
     * @param context Application or activity reference.
     * @return true if expanding, false in every other case.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Is the playlist manager in the middle of expanding the playlist?
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether the app is currently loading or expanding a playlist.
     * @param context Application or activity reference.
     * @return true if loading or expanding, false in every other case.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // Is the playlist manager in the middle of loading or expanding the playlist?
        PlaylistStatus status = readStatus(context);
        // The status is read from shared preferences, so callers can check it without an instance
        // of this service.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether the app is currently saving or expanding a playlist.
     * @param context Application or activity reference.
     * @return true if saving or expanding, false in every other case.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        // Is the playlist manager in the middle of saving or expanding the playlist?
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate() {
		super.onCreate();
        // Get the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // While saving, the handler in loader is a writer and is left alone, so a write in
        // progress is not interrupted.
        if (status != PlaylistStatus.SAVING) {
            // Cancel file loaders (never the file savers).
            if (loader != null) {
                // Attempt to close the playlist loader.
                if (loader.isPending() || loader.isRunning()) {
                    // Setting the state is enough for loadPlaylist and onHandleIntent to treat the
                    // load as cancelled through isCancelled().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Cancel any background expansion process.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Status is set to LOADING before the filename is checked, so a request with a missing
			// filename still moves on to ERROR_LOADING and is never left unknown.
			if ("com.zenbelio.Audio482630.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zenbelio.PlaylistManager.extra.FILENAME");
                // Read the remaining parameters from the Intent (default: one day).
                final long maxage =
                        intent.getLongExtra("com.zenbelio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist.
                    Playlist playlist = loadPlaylist(filename, maxage);
                    // If the playlist was loaded, broadcast this.
                    // Do not broadcast if the transfer has been cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancel, do not broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast for each new playlist.
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.zenbelio.Audio482630.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only by an uncancelled load that
                            // returned a playlist.
                            loadedPlaylist = playlist;
                            intent2.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra("com.zenbelio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                    else {
                        // Broadcast that the playlist was not loaded.
                        Intent intent2 = new Intent();
                        intent2.setAction("com.zenbelio.Audio482630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why the load produced nothing, for
                        // example STALE, NOT_FOUND or ERROR_LOADING.
                        intent2.putExtra("com.zenbelio.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } return;
            }
            if ("com.zenbelio.Audio482630.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist.
                Playlist plist = loadedPlaylist;
                if (plist != null) {
                    String playlistid = plist.id;
                    // This selects one of the sample playlists in the
                    // resource file.
                    int filesresid = intent.getIntExtra("com.zenbelio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesresid = intent.getIntExtra("com.zenbelio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrresid = intent.getIntExtra("com.zenbelio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesresid = intent.getIntExtra("com.zenbelio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Filename for saving expanded playlist.
                    String filename = intent.getStringExtra("com.zenbelio.PlaylistManager.extra.FILENAME");
                    // A null filename counts as "save", because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveafterexpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra("com.zenbelio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Expanded playlist.
                    Playlist playlist = null;

                    // A cancel that arrives before expansion starts skips building the expander
                    // entirely.
                    if (cancelled) {
                        // Cancel, do not broadcast.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plist.id);
                        return;
                    }
                    else if (plist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Expand the playlist with the tracks from the
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander(plist.id, plist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesresid);
                                String[] titles = resources.getStringArray(titlesresid);
                                String[] descriptions = resources.getStringArray(descrresid);
                                String[] types = resources.getStringArray(typesresid);
                                // Transfer existing tracks to the playlist
                                // expander.
                                Playlist.PlaylistExpander current = expander;
                                // The expander starts from the loaded playlist's track fields.
                                // They are assigned by reference, not copied.
                                current.trackFiles = plist.trackFiles;
                                current.trackTitles = plist.trackTitles;
                                current.trackDescriptions = plist.trackDescriptions;
                                current.trackTypes = plist.trackTypes;
                                playlist = current.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancelled while expanding: do not broadcast the playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistid);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                // Broadcast for each new playlist.
                                Intent intent2 = new Intent();
                                intent2.setAction("com.zenbelio.Audio482630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the static one before saving, so
                                // a later SAVE action writes the expanded version.
                                loadedPlaylist = playlist;
                                intent2.putExtra("com.zenbelio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }

                            // Save the playlist if asked by the caller.
                            if (saveafterexpanding) {
                                // Saving runs on the same worker thread. If it fails, ERROR_SAVING
                                // overwrites the EXPANDED status.
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistid);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } return;
            }
            if ("com.zenbelio.Audio482630.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. Setting it here marks the request before
                // the filename is read.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.zenbelio.PlaylistManager.extra.FILENAME");
                // Save the playlist.
                savePlaylist(loadedPlaylist, filename);
                return;
            }
            // CANCEL also arrives here after onStartCommand has already acted on it.
            if ("com.zenbelio.Audio482630.PlaylistManager.action.CANCEL".equals(action)) {
                // This action is handled inside onStartCommand().

            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zenbelio.Audio482630.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread while onHandleIntent runs on the worker thread,
                // which is why cancelled, loader, expander and status are volatile. The current
                // request sees the cancel without waiting in the queue.
                this.cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
		// The CANCEL intent is still queued to the worker, where onHandleIntent takes no action on
		// it.
		return super.onStartCommand(intent, flags, startId);
    }

}
