/*
 * onStartCommand turns each action into play, pause, stop or a move along the current Playlist.
 * play builds a fresh MediaPlayer for every new track, choosing an asset, the cached file or the
 * network url, and prepares it asynchronously. onPrepared then seeks to the position stored in the
 * "audio_cache.dat" map and starts. Every state change goes through setState, which copies the
 * state into the playlist, broadcasts it and moves the service in or out of the foreground. A PLAY
 * for a list that is not loaded yet is parked in the pending fields until onPlaylistLoaded,
 * reached through the static instance, delivers that list.
 */
package com.zenbelio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, on MediaPlayer. Screens bind to it, send it
 * the actions below with startService, and follow it through local broadcasts. It keeps playing
 * after they unbind, in the foreground with a notification that reopens the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from prepareAsync until onPrepared, and Stopped follows stop, a failure or
     * the end of the list.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * Action strings are built from this prefix, for example "com.zenbelio.audio.action.PLAY".
     */
    private static final String ACTION = "com.zenbelio.audio.action.";
    /**
     * Each broadcast is named from this prefix, for example
     * "com.zenbelio.broadcast.STATE_CHANGED".
     */
    private static final String BROADCAST = "com.zenbelio.broadcast.";
    private static final String EXTRA = "com.zenbelio.extra.";
    /**
     * Every non-Stopped state posts under this one id, so the notification is replaced rather than
     * added.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the PlaylistManagers' hooks. */
    private static volatile AudioService instance;

    /** Errors in a row; each user command sets it back to 0. */
    public int retryCount;

    /**
     * onPlaylistLoaded posts through this handler, so a worker's result changes playlist and
     * starts playback on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * True only between onPrepared and the next releasePlayer. Position, duration, seek and the
     * stop-time save all check it, because MediaPlayer cannot report these before preparation.
     */
    private boolean prepared;
    private boolean streaming;
    /** Whether a download's PLAY still waits for its list to load; a user's command turns it off. */
    private boolean autoPlay;
    /** The list and track that PLAY waits for. */
    private String pendingPlaylistId;
    /**
     * -1 means the current track when play runs.
     */
    private int pendingTrack = -1;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Only its own reference is cleared.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int track = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A PLAY that names a list other than the current one, and carries a load intent, only
            // records the request and fires the load. For example, on list "a", PLAY with "b" and
            // track 3 stores "b" and 3, and onPlaylistLoaded plays track 3 of "b" later.
            if ((playlistId != null) && (load != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrack = track;
                autoPlay = true;
                try {
                    load.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // A cancelled load clears the pending id, so a later load of that list will
                    // not start playback. The requested track is not played.
                    pendingPlaylistId = null;
                }
            }
            else {
                // A missing TRACK_INDEX gives -1, which play treats as the current track.
                play(track);
            }
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getNextAction().equals(action)) {
            // Playback moves only when advance returns true. Otherwise the current track keeps
            // going.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex());
        }
        else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY the system does not restart a killed service on its own. The null
        // check on the intent above still covers any null start.
        return START_NOT_STICKY;
    }

    /** Called by a PlaylistManager's worker when it has loaded a saved playlist. */
    static void onPlaylistLoaded(Playlist loaded)
    {
        final AudioService service = instance;
        if ((service == null) || (loaded == null)) return;
        final Playlist list = loaded;
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A load of some other list, or one arriving after the pending id was cleared or
                // autoPlay was turned off, is dropped.
                if (service.autoPlay && (list.id != null) && list.id.equals(service.pendingPlaylistId)) {
                    // The pending id is cleared first, so a second delivery of the same list
                    // cannot restart the track.
                    service.pendingPlaylistId = null;
                    service.playlist = list;
                    service.play(service.pendingTrack);
                }
            }
        });
    }

    /**
     * Called by a PlaylistManager's worker with the expanded list; the screens hand it on with
     * setPlaylist.
     */
    static void onPlaylistExpanded(Playlist expanded)
    {
    }

    /**
     * Takes the list a screen shows. A copy of the list the service is on gets the current index
     * of the track that plays; a null list is ignored.
     */
    public void setPlaylist(Playlist list)
    {
        if ((list == null) || (list == playlist)) return;
        // For example, if the playing uri sits at index 5 of the new copy, that copy's current
        // index becomes 5. If indexOf returns -1, the copy's index stays as it came.
        if ((currentItem != null) && list.isSamePlaylist(playlist)) {
            int index = list.indexOf(currentItem);
            if (index != -1) list.setCurrentIndex(index);
        }
        // The incoming list reports the service's current state at once, before the next setState
        // updates it.
        list.playbackState = state;
        playlist = list;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlayOrder getPlayOrder()
    {
        return (playlist != null) ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing()
    {
        return state == PlaybackState.Preparing;
    }

    /** True while the track comes over the network rather than from an asset or the cache. */
    public boolean isStreaming()
    {
        return streaming;
    }

    public boolean hasTrack()
    {
        // Also true while preparing or paused; only releasePlayer makes it false.
        return player != null;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** In ms, -1 when unknown. */
    public int getPosition()
    {
        return ((player != null) && prepared) ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when unknown, as for a live stream. */
    public int getDuration()
    {
        // currentItem is never null here, because play assigns it before creating the player that
        // onPrepared marks prepared.
        if ((player == null) || !prepared || currentItem.type.isLiveStream()) return -1;
        return player.getDuration();
    }

    public void seekTo(int ms)
    {
        if ((player != null) && prepared) {
            player.seekTo(ms);
            Intent position = broadcast("POSITION_CHANGED");
            // The broadcast carries the requested position, not one read back from the player.
            position.putExtra(EXTRA + "SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(position);
        }
    }

    /** A paused track resumes when it is asked for again; -1 asks for the current track. */
    private void play(int track)
    {
        if (playlist == null) return;
        // A playlist without a current index (below 0) starts at track 0.
        if (track == -1) track = Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist.getItem(track);
        // Resuming keeps the paused player and its position, with no new prepare. Only the same
        // uri counts, so another track while paused falls through to a fresh start.
        if (isPaused() && (player != null) && (item != null) && item.isSameAs(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (item == null) return;
        // The old player is released before the new item is set. nowPlayingText must be ready
        // before setState, which puts it into the notification title.
        playlist.setCurrentIndex(track);
        releasePlayer();
        currentItem = item;
        nowPlayingText = describe(item);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(text);
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // An asset is always opened from the assets, even when the cache holds an entry for
            // its uri.
            String cached = cachedPath(item);
            streaming = false;
            if (item.isAsset()) {
                // With folder "music" and uri "a1.mp3" the asset path is "music/a1.mp3".
                String path = ((playlist.folder != null) && (playlist.folder.length() > 0))
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else if (cached != null) {
                player.setDataSource(cached);
            }
            else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // State stays Preparing until onPrepared starts the player.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // Any setup failure leaves a released player and the Stopped state, and sends an ERROR
            // broadcast with the message.
            fail(e.toString());
        }
    }

    /** The downloaded file of a track, when the audio cache holds one. */
    private static String cachedPath(AudioItem item)
    {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // Null is returned when the map is not loaded, for a live stream, or when the entry is not
        // pinned with a file name.
        if ((map == null) || item.type.isLiveStream() || !map.isCached(item.uri)) return null;
        String path = map.getCachedPath(item.uri);
        // isCached does not look at the disk, so a deleted file falls back to streaming here.
        return new File(path).exists() ? path : null;
    }

    private String describe(AudioItem item)
    {
        return ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Callbacks from a player that was already released and replaced are ignored.
        if (mp != player) return;
        prepared = true;
        retryCount = 0;
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // A stored progress of 90000 seeks to 90 s before starting. Live streams always start at
        // 0.
        int resumeAt = ((map != null) && !currentItem.type.isLiveStream()) ? map.getItem(currentItem.uri).progress : 0;
        if (resumeAt > 0) mp.seekTo(resumeAt);
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player) return;
        // A finished track's saved position goes back to 0, so it next starts from the beginning.
        storePosition(0);
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player) fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void fail(String message)
    {
        // This counts failures; the only reset to 0 in this class is in onPrepared.
        ++retryCount;
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = broadcast("ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(error);
    }

    private void pause()
    {
        if ((player != null) && isPlaying()) {
            player.pause();
            // The saved position lets a later fresh play of this track resume there through
            // onPrepared.
            storePosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        // Before preparation the position is unknown, so nothing is saved.
        if ((player != null) && prepared) storePosition(player.getCurrentPosition());
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Remembers where a downloadable track was left, in the audio cache. */
    private void storePosition(int ms)
    {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // setProgress would create an entry for an unknown key. This check keeps tracks that are
        // not in the cache out of the map.
        if ((map != null) && (currentItem != null) && map.isTracked(currentItem.uri)) {
            map.setProgress(currentItem.uri, ms);
        }
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when no player existed, so prepared never outlives a player.
        prepared = false;
    }

    private Intent broadcast(String name)
    {
        Intent intent = new Intent(BROADCAST + name);
        // A receiver's filter must list CATEGORY_DEFAULT for it to match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) playlist.playbackState = newState;
        Intent changed = broadcast("STATE_CHANGED");
        changed.putExtra(EXTRA + "STATE", newState.name());
        broadcastManager.sendBroadcast(changed);
        // Stopped removes the notification; every other state reposts it with the current title.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** The notification reopens the screen that shows the playlist. */
    private Notification buildNotification()
    {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. Creating the same id again on each
        // call still leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("audio_playback",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(nowPlayingText)
                .setOnlyAlertOnce(true).setShowWhen(false);
        if ((playlist != null) && (playlist.activityClassName != null)) {
            // SINGLE_TOP reuses the screen if it is already on top, and the launch is marked with
            // the fromNotification extra.
            Intent open = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
