/*
 * Runs playlist jobs as an IntentService. LOAD reads a saved playlist file. EXPAND builds a larger
 * playlist from the current one and four string-array resources. SAVE writes the current playlist
 * to a file. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so the static query methods can read progress from any context. LOAD and EXPAND
 * store their result in the static currentPlaylist, which EXPAND and SAVE read. Results go out as
 * local broadcasts. A CANCEL intent is caught in onStartCommand, which reaches the loader and
 * expander of a job already running.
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

public class Audio482620_PlaylistManager extends IntentService
{	

    /**
     * Last status passed to setStatus. broadcastError and the not-loaded broadcast read it, so it
     * must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current LOAD or SAVE job. It is volatile because onStartCommand and onDestroy
     * mark it cancelled from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander; 
	/**
	 * Set by a CANCEL intent in onStartCommand. LOAD and EXPAND check it after the point where
	 * they would otherwise have done their work.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it on success, and
     * other classes set or read it through the static accessors.
     */
    private static Playlist currentPlaylist;
	
	public Audio482620_PlaylistManager()
	{
		super("Audio482620_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist. Without that extra, onHandleIntent would use a one-day default.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.zenbelio.Audio482620.PlaylistManager.action.LOAD", null, context, Audio482620_PlaylistManager.class);
        intent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.zenbelio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
	 * or failed. Cancel leaves the status unchanged; the other cases record NOT_FOUND,
	 * ERROR_LOADING or STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{		
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				final long loadStartMillisecs = System.currentTimeMillis();
				playlistLoader.open(this, fileName);
				if (!playlistLoader.isCancelled() &&
					!playlistLoader.isFailed()
					) {
					// Example: with a max age of 86,400,000 ms and a file saved 90,000,000 ms
					// before the load started, the age exceeds the limit and the result is STALE.
					// A saved time later than the start gives a negative age, which is also STALE.
					final long playlistAgeMilliSecs = loadStartMillisecs - playlistLoader.savedTimeMillis;
					// A max age of 0 or less skips this check, so the file is read whatever its
					// age.
					if (maxAgeMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
					    setStatus(PlaylistStatus.STALE);
					    playlist = null;
						return playlist;
					}
					// The file is read only after the age check passes. AudioService is told about
					// the playlist here, before onHandleIntent checks for a cancel.
					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist; // Might be null
	}
	
	/**
	 * Reads the status that setStatus saved, so it works from any context without the service
	 * instance. Returns UNKNOWN when nothing is stored. valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences("com.zenbelio.Audio482620.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
	        if (settings.contains("STATUS")) {
	        	status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
	}
	
	public static String getActionPrefix()
	{
		return "com.zenbelio.Audio482620.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Any of these ends in ERROR_SAVING and an error broadcast carrying the file name: a null
        // playlist, a null or empty file name, or an IOException from write. Success sends
        // PLAYLIST_SAVED instead.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a CANCEL arriving during the write acts on this
            // loader. onDestroy leaves the loader alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, fileName);
                // Success!
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.zenbelio.Audio482620.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // ERROR
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously on the calling thread, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
		final SharedPreferences settings = getSharedPreferences("com.zenbelio.Audio482620.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the failing status first. The file
     * name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenbelio.Audio482620.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zenbelio.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.zenbelio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

	static Playlist getCurrentPlaylist()
	{
        return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
        super.onCreate();
        // Every broadcast goes through this manager, and IntentService calls onCreate before any
        // intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
        // While saving, the loader is not marked cancelled, so a write already underway is left
        // alone. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
		}
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on its worker thread one intent at a time, so LOAD, EXPAND and
		// SAVE never overlap within one instance.
		if (intent != null) {
			final String action = intent.getAction();	
			if ("com.zenbelio.Audio482620.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zenbelio.PlaylistManager.extra.FILENAME");
                // Defaults to one day (24*60*60*1000 = 86,400,000 ms) when the extra is absent.
                // createLoadIntent always sends 0.
                final long maxAge = intent.getLongExtra("com.zenbelio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                final Playlist playlist;
                // A null or empty name fails at once with ERROR_LOADING and never creates a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);                	
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                    broadcastError(filename, null);
                	return;
                }

                // Checked after loading, so a CANCEL that arrived mid-load wins over any playlist
                // that was read. The expander check reads whatever expander an earlier EXPAND left
                // in the field.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                	return;
               	}
                else {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zenbelio.Audio482620.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.zenbelio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached when no playlist came back without a cancel. STATUS tells the
                        // cases apart: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zenbelio.Audio482620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.zenbelio.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                	return;
                }
            }
            else if ("com.zenbelio.Audio482620.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the static playlist, so a setCurrentPlaylist call during expansion
                // does not change what is expanded.
                final Playlist currentPlaylist = Audio482620_PlaylistManager.currentPlaylist;
                Playlist newPlaylist = null;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String basePlaylistId = currentPlaylist.id;
                // The four array ids are needed for expansion. A missing extra leaves 0, and
                // getStringArray throws Resources.NotFoundException for an id with no array.
                final int filesResId = intent.getIntExtra("com.zenbelio.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.zenbelio.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsResId = intent.getIntExtra("com.zenbelio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent.getIntExtra("com.zenbelio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filenameToSave = intent.getStringExtra("com.zenbelio.PlaylistManager.extra.FILENAME");
                // An empty file name forces no save. A null name with the flag set still goes to
                // savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filenameToSave) ? false : intent.getBooleanExtra("com.zenbelio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else {
                    if (currentPlaylist != null) {
                        final Resources localRes = getResources();
                        if (localRes != null) {
                            // The expander starts from the current playlist's id and name. The
                            // lines below copy its description, author, category and version onto
                            // the expander before expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] filenames = localRes.getStringArray(filesResId);
                                final String[] titles = localRes.getStringArray(titlesResId);
                                final String[] descriptions = localRes.getStringArray(descsResId);
                                final String[] types = localRes.getStringArray(typesResId);
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.version = currentPlaylist.version;
                                // newPlaylist stays null if the resources or the expander were
                                // missing, which leads to ERROR_EXPANDING below.
                                newPlaylist = playlistExpander.expand(filenames, titles, descriptions, types).build();
                            }
                        }
                    }
                }
                // A cancel during expand discards the new playlist. The error reports the id of
                // the playlist that was being expanded.
                if (playlistExpander != null && playlistExpander.isCancelled()) { // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }

                // Success or failure?
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the playlist before currentPlaylist is replaced and
                    // before the broadcast goes out.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zenbelio.Audio482620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio482620_PlaylistManager.currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.zenbelio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs in the same job after the EXPANDED broadcast, so the status
                    // moves on to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filenameToSave);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
                return;
            }
            else if ("com.zenbelio.Audio482620.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever the static playlist holds. If it is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist currentPlaylist = Audio482620_PlaylistManager.currentPlaylist;
                final String fileName = intent.getStringExtra("com.zenbelio.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
                return;
            }
            else if ("com.zenbelio.Audio482620.PlaylistManager.action.CANCEL".equals(action)) {
                // The cancel work is done in onStartCommand. The queued CANCEL intent reaches here
                // afterwards and does nothing.
                return;
            }
		}
	}

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets a CANCEL
     * reach the loader and expander of a job still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zenbelio.Audio482620.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
