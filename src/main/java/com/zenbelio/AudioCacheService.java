/*
 * Runs as an Android service that keeps a map of cached audio items for one named cache file at a
 * time and drives four helper services (file downloader, loader, saver and updater), reacting to
 * their results through local broadcasts. Client calls and start actions change cacheMap and start
 * helper services; the nested receivers then update item status, the pending-download set and the
 * activeDownloads count, and rebroadcast AudioCache events to clients. Maps are held in a static
 * table keyed by cache filename, and currentFile selects which one cacheMap is. Saves and loads
 * are tracked through savingFile, loadingFile and pendingFile, and the saver receiver loads
 * pendingFile once a save reports back. The foreground notification is held while activeDownloads
 * is above zero, and reaching zero saves the map if it changed.
 */
package com.zenbelio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the client interface; most interface methods delegate to cacheMap and return a
 * neutral value (empty item, false or empty string) when cacheMap is null, which in this class
 * happens only after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheInterface
{
    //Specialized BroadcastReceiver that handles events from FileDownloader service
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * A broadcast counts when it names currentFile as its cache file or when cacheMap tracks
         * its URI, and is ignored otherwise. The one exception is DOWNLOADED for another cache
         * file, which is also forwarded to the updater. The action checks are separate ifs, but an
         * intent has one action, so at most one branch does work.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The cache filename the download was requested under, which startDownload fills from
            // currentFile at that time.
            String filename = intent.getStringExtra("com.zenbelio.extra.AUDIO_CACHE_FILENAME");
            boolean activeFile = false;

            // A download started before a switchTo carries the old filename, so it is not the
            // active file afterwards and is only accepted if the new map still tracks its URI.
            if (filename != null && filename.equals(currentFile)) //The broadcast belongs to the cache file we are currently working with
            {
                activeFile = true;
            }

            if ("com.zenbelio.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fileId = intent.getStringExtra("com.zenbelio.extra.FROM_URI");
                // The key may already be pending from startDownload; adding it again leaves the
                // set unchanged.
                if (fileId != null && fileId.length() > 0 && (activeFile || cacheMap.isTracked(fileId)))
                {
                    String tempPath = intent.getStringExtra("com.zenbelio.extra.TO_PATH");
                    cacheMap.setStatus(fileId, CacheItem.CacheState.DOWNLOADING);
                    addPending(fileId);
                    broadcastDownloading(fileId, tempPath);
                }
            }

            if ("com.zenbelio.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fileId = intent.getStringExtra("com.zenbelio.extra.FROM_URI");

                if (fileId != null && fileId.length() > 0)
                {
                    // The item is pinned and marked DOWNLOADED before clients get the DOWNLOADED
                    // broadcast, so a client reacting to it sees the new status.
                    if (activeFile || cacheMap.isTracked(fileId))
                    {
                        String cachedPath = intent.getStringExtra("com.zenbelio.extra.TO_PATH");
                        cacheMap.setPinned(fileId, true);
                        cacheMap.setStatus(fileId, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.zenbelio.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenbelio.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                // A cancelled PendingIntent is ignored; the download is still
                                // treated as finished.
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ex) { }

                            }
                        }
                        // decrement must be computed before the key leaves pendingDownloads on the
                        // next line; in the other order isPending would be false and a non-current
                        // download would never lower the count.
                        boolean decrement = activeFile||isPending(fileId);
                        // The set is dropped to null once empty, which is why addPending and
                        // isPending both handle null.
                        if (pendingDownloads != null) { pendingDownloads.remove(fileId); if (pendingDownloads.isEmpty()) pendingDownloads = null; }
                        broadcastDownloaded(fileId, cachedPath);

                        // Example: two downloads running gives activeDownloads 2; the first
                        // DOWNLOADED lowers it to 1 and the notification stays, the second lowers
                        // it to 0, saves if changed and removes the notification.
                        if (decrement)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Both blocks can run for one broadcast: a tracked key from another cache file
                    // is marked here and also forwarded, and since it is no longer pending, the
                    // updater's SAVED later only rebroadcasts DOWNLOADED without lowering the
                    // count again.
                    if (!activeFile) //The download belongs to a different cache file, let the updater store it there
                    {
                        String cachedPath = intent.getStringExtra("com.zenbelio.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fileId != null && !fileId.isEmpty() && cachedPath != null && !cachedPath.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.zenbelio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied first, and the three puts after it
                            // then set the cache filename, KEY and PATH for the updater.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.zenbelio.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.zenbelio.extra.KEY", fileId);
                            updaterIntent.putExtra("com.zenbelio.extra.PATH", cachedPath);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.zenbelio.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileId = intent.getStringExtra("com.zenbelio.extra.FROM_URI");

                if (fileId != null && fileId.length() > 0 && (activeFile || cacheMap.isTracked(fileId)))
                {
                    // Both sizes default to 0 when the downloader leaves them out.
                    long progressBytes = intent.getLongExtra("com.zenbelio.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.zenbelio.extra.TOTAL_BYTES", 0L);
                    String tmpPath = intent.getStringExtra("com.zenbelio.extra.TO_PATH");

                    //Only the file name part of the path is shown
                    if (tmpPath == null) tmpPath = "";
                    else
                    {
                        // Example: "/x/cache/abc.mp3" gives pos 8 and the text "abc.mp3"; the
                        // backslash is only searched for when the path has no slash.
                        int pos = tmpPath.lastIndexOf('/');
                        if (pos < 0) pos = tmpPath.lastIndexOf('\\');
                        if (pos >= 0) tmpPath = tmpPath.substring(pos+1);
                    }

                    // The shared builder is reused, so the text and progress set here stay on it
                    // until the next build changes them.
                    Notification progress = getNotificationBuilder().setContentText(tmpPath).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Same id as the startForeground call, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, progress);
                }
            }

            if ("com.zenbelio.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileId = intent.getStringExtra("com.zenbelio.extra.FROM_URI");

                if (fileId != null && fileId.length() > 0 && (activeFile || cacheMap.isTracked(fileId)))
                {
                    // The status changes for any accepted key, but the count and pending set
                    // change only for the current file or a key this instance still has pending.
                    cacheMap.setStatus(fileId, CacheItem.CacheState.CANCELLED);
                    if (activeFile||isPending(fileId))
                    {
                        if (pendingDownloads != null) { pendingDownloads.remove(fileId); if (pendingDownloads.isEmpty()) pendingDownloads = null; }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.zenbelio.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileId = intent.getStringExtra("com.zenbelio.extra.FROM_URI");

                if (fileId != null && fileId.length() > 0 && (activeFile || cacheMap.isTracked(fileId)))
                {
                    cacheMap.setStatus(fileId, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.zenbelio.extra.ERROR_MESSAGE");
                    // A downloader message is passed on as the FILE extra of the ERROR broadcast;
                    // without one, ERROR goes out with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zenbelio.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.zenbelio.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else broadcastError();
                    if (activeFile||isPending(fileId))
                    {
                        if (pendingDownloads != null) { pendingDownloads.remove(fileId); if (pendingDownloads.isEmpty()) pendingDownloads = null; }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //Specialized BroadcastReceiver that handles events from AudioCacheSaver service
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Only results for savingFile count, so results for any other name are ignored. Every
         * accepted result clears savingFile and then starts the load waiting in pendingFile, if
         * any.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenbelio.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.zenbelio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Only a successful save moves lastSaveTime, and it takes the time the save
                    // started; CANCELLED and ERROR leave it, so hasChanges stays true and the next
                    // saveIfChanged tries again.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    // startSaver skips a name equal to savingFile, so clearing it lets this file
                    // be saved again.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        // loadFile itself clears pendingFile when the names match; the clear after
                        // it matters when loadFile skipped the call because that name was already
                        // loading.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.zenbelio.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.zenbelio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.zenbelio.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.zenbelio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    //Specialized BroadcastReceiver that handles events from AudioCacheLoader service
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Two kinds of load share these actions and are told apart by MERGE_AND_DELETE: merges
         * started by loadAndMerge and plain loads started by loadFile.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenbelio.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.zenbelio.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.zenbelio.extra.MERGE_AND_DELETE", false))
                    {
                        // mergeFile succeeds only if the static table holds a map under that name
                        // and it is not currentFile; on false no LOADED is sent.
                        if (mergeFile(filename))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A plain load for a name that is no longer currentFile is dropped without
                        // any broadcast.
                        if (filename.equals(currentFile))
                        {
                            // If the table holds a map for the name, the in-memory map is merged
                            // into it and it becomes current; if not, a new empty map is made and
                            // its loadFile call is skipped, because loadingFile still equals this
                            // name until the line below.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFile)) pendingFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }

            if ("com.zenbelio.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.zenbelio.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            if ("com.zenbelio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.zenbelio.extra.FILENAME");
                // For a merge, the name is recorded in preferences so loadAndMerge will not
                // request it again; for a plain load, only the file being loaded reports an error.
                if (intent.getBooleanExtra("com.zenbelio.extra.MERGE_AND_DELETE", false)) markNotFound(AudioCacheService.this, filename); //Remember that there is no file for this so we won't try to merge it again
                else
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.zenbelio.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.zenbelio.extra.FILENAME");
                // Errors from merge loads produce no broadcast.
                if (!intent.getBooleanExtra("com.zenbelio.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    //Specialized BroadcastReceiver that handles events from AudioCacheUpdater service
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Updater results are counted only for keys this instance still has pending, so one
         * download cannot lower activeDownloads twice.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenbelio.AudioCacheUpdater.broadcast.SAVED".equals(action)) //Cache map has been updated
            {
                String key = intent.getStringExtra("com.zenbelio.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    String cachedPath = intent.getStringExtra("com.zenbelio.extra.PATH");
                    if (intent.getBooleanExtra("com.zenbelio.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenbelio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ex) { }
                        }
                    }
                    // A key still pending here was skipped by the downloader receiver because
                    // neither the current file nor the current map matched it, so its count is
                    // settled now; otherwise it was already settled and only the DOWNLOADED
                    // broadcast is repeated.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null) { pendingDownloads.remove(key); if (pendingDownloads.isEmpty()) pendingDownloads = null; }
                        broadcastDownloaded(key, cachedPath);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(key, cachedPath);
                }
            }

            if ("com.zenbelio.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.zenbelio.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.zenbelio.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.zenbelio.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new binder wrapping this service; onUnbind returns true, so returning
     * clients get onRebind.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // CacheSettings is initialised before anything here touches the cache directory.
        CacheSettings.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the builder uses the id "audio_cache",
        // which must match this channel's id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already made a map, so a new one is made only if the field is null
        // or holds the static empty map.
        if (cacheMap == null || cacheMap == AudioCacheMap.empty) cacheMap = new AudioCacheMap(deleteListener);
        // Field initializers run in textual order and cacheMap is built before statusListener, so
        // the status listener is attached here and not at construction.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null)
        {
            // Each receiver is registered once with its own filter; CATEGORY_DEFAULT matches the
            // category every broadcast in this app adds.
            IntentFilter dlFilter = new IntentFilter("com.zenbelio.FileDownloader.broadcast.DOWNLOADED");
            dlFilter.addAction("com.zenbelio.FileDownloader.broadcast.DOWNLOADING");
            dlFilter.addAction("com.zenbelio.FileDownloader.broadcast.PROGRESS");
            dlFilter.addAction("com.zenbelio.FileDownloader.broadcast.CANCELLED");
            dlFilter.addAction("com.zenbelio.FileDownloader.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, dlFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter savFilter = new IntentFilter("com.zenbelio.AudioCacheSaver.broadcast.SAVED");
            savFilter.addAction("com.zenbelio.AudioCacheSaver.broadcast.CANCELLED");
            savFilter.addAction("com.zenbelio.AudioCacheSaver.broadcast.ERROR");
            savFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, savFilter);
                // savingFile and loadingFile start as null and become empty once their receivers
                // are registered.
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loadFilter = new IntentFilter("com.zenbelio.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.zenbelio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.zenbelio.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.zenbelio.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loadFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter upFilter = new IntentFilter("com.zenbelio.AudioCacheUpdater.broadcast.SAVED");
            upFilter.addAction("com.zenbelio.AudioCacheUpdater.broadcast.CANCELLED");
            upFilter.addAction("com.zenbelio.AudioCacheUpdater.broadcast.ERROR");
            upFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, upFilter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so the result of that save is not received
     * by this instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save must run while cacheMap is still set, because startSaver returns without saving
        // for a null map.
        saveIfChanged();
        if (cacheMap != null)
        {
            // The map may still be held in the static table, so its listeners are detached to keep
            // it from calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * The START action and SET_ITEM only make sure the service is running. START_NOT_STICKY means
     * the system does not recreate the service after killing it unless it is started again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (!action.equals("com.zenbelio.AudioCache.action.START"))
        {
            if (action.equals("com.zenbelio.AudioCache.action.SAVE_CACHE"))
            {
                String filename = intent.getStringExtra("com.zenbelio.extra.FILENAME");
                // A missing or empty filename falls back to currentFile; if both are empty,
                // startSaver receives the empty name and does not save.
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
                // With ONLY_IF_CHANGED set, the save is skipped unless hasChanges is true; without
                // it the map is always saved.
                if (!intent.getBooleanExtra("com.zenbelio.extra.ONLY_IF_CHANGED", false) || hasChanges()) saveFile(filename);
            }
            else if (action.equals("com.zenbelio.AudioCache.action.LOAD_CACHE"))
            {
                String filename = intent.getStringExtra("com.zenbelio.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
                // loadFile ignores empty names and a name that is already loading.
                loadFile(filename);
            }
            else if (action.equals("com.zenbelio.AudioCache.action.SET_ITEM"))
            {
            }
            else if (action.equals("com.zenbelio.AudioCache.action.DOWNLOAD"))
            {
                String fromUri = intent.getStringExtra("com.zenbelio.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.zenbelio.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.zenbelio.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenbelio.extra.AUTOPLAY_INTENT");
                startDownload(fromUri, overwrite, autoplay, autoplayIntent);
            }
            else if (action.equals("com.zenbelio.AudioCache.action.DELETE"))
            {
                String fromUri = intent.getStringExtra("com.zenbelio.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true; //Return true so that onRebind is called if a client rebinds
    }

    /**
     * filename must be non-null; an empty name does nothing. Example: with currentFile "a",
     * switchTo("b") stores and saves a's map, then makes b's map current, taking it from the table
     * or creating it and loading it. With no currentFile, the existing map is merged into b's
     * instead.
     */
    @Override
    public final void switchTo(String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                // Returns before any save, so switching to the current file does not store or save
                // its map.
                if (filename.equals(currentFile)) return; //If the new filename is the same as the current filename we haven't got any work to do

                if (currentFile != null && currentFile.length() > 0)  //If we have a current filename and the current cache map is valid we need to save it
                {
                    putCacheMap(currentFile, cacheMap);
                    saveFile(currentFile);
                }
                else //Else if we do not have a current file make sure we keep the current cache map so we merge it into the new one
                {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            // Also reached when cacheMap is null, in which case no merge takes place.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Finds the map for filename in the static table or creates and loads one, makes it cacheMap,
     * and sets currentFile last. With merge true, the previous cacheMap's entries are merged into
     * the found map.
     */
    private void setCurrentFile(String filename, boolean merge)
    {
        AudioCacheMap tempMap = getCacheMap(filename);
        if (tempMap == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            // The new empty map is stored before the load starts; when LOADED arrives for this
            // name, setCurrentFile runs again with merge true.
            loadFile(filename);
        }
        else
        {
            tempMap.deleteListener = deleteListener;
            tempMap.statusListener = statusListener;
            // Entries flow from the old cacheMap into tempMap, and tempMap becomes current; the
            // check skips merging a map into itself.
            if (merge && cacheMap != null && tempMap != cacheMap) tempMap.merge(cacheMap);
            cacheMap = tempMap;
        }
        currentFile = filename;
    }

    @Override
    public final boolean download(String key)
    {
        // Same as startDownload with no overwrite and no autoplay.
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with an existing file, or
     * handed to the downloader. Returns false when cacheMap is null, the key is empty or the cache
     * directory cannot be ensured.
     */
    @Override
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(key)) return true; //This download is already active, return true anyway to make the client aware that we are on it

        // Built before the count is raised because startForeground needs a notification; the empty
        // text clears a file name left on the shared builder by an earlier PROGRESS.
        Notification progress = getNotificationBuilder().setContentText("").build();
        // The count is raised and the service put in the foreground before any check below, on
        // every path past the pending test; the returns that start no download lower it again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, progress);

        if (cacheMap != null && key != null && key.length() > 0)
        {
            // overwrite only skips this cached check; the file is also downloaded again when the
            // map lists it but the file is gone.
            if (!overwrite && cacheMap.isCached(key))
            {
                String destPath = cacheMap.getCachedPath(key);
                File testFile = new File(destPath);
                //Make sure the file actually exists otherwise download it anyway
                if (testFile.exists())
                {
                    cacheMap.setStatus(key, CacheItem.CacheState.READY); //This file is already in the cache, make sure the status is correct and return success
                    broadcastAlreadyInCache(key, destPath);
                    if (autoplay && autoplayIntent != null) { try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ex) { } }
                    // Example: with one other download running, the count goes from 2 back to 1
                    // and the notification stays; with none it reaches 0 and the foreground is
                    // left, without a save.
                    if (--activeDownloads <= 0) { activeDownloads = 0; stopForeground(true); }
                    return true;
                }
            }
            if (CacheSettings.ensureCacheExists()) //Make sure the cache directory actually exists
            {
                // QUEUED is set before the downloader starts, so cancelDownload can act on the key
                // before DOWNLOADING arrives.
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                new File(cacheMap.getCachePath()).mkdirs(); //The result is ignored
                // generateFileName and addTracking run before the intent is built, and isTracked
                // is what lets the receivers accept results for this key.
                String destFileName = cacheMap.generateFileName(key);
                cacheMap.addTracking(key, destFileName);

                Intent service = new Intent(this, FileDownloader.class); //Create a new intent to the downloader service
                service.putExtra("com.zenbelio.extra.FROM_URI", key);
                service.putExtra("com.zenbelio.extra.TO_PATH", cacheMap.getCachedPath(key));
                service.putExtra("com.zenbelio.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.zenbelio.extra.AUTOPLAY", autoplay);
                // Results come back with this cache filename, which is how the receivers decide
                // whether the download belongs to the active file.
                service.putExtra("com.zenbelio.extra.AUDIO_CACHE_FILENAME", currentFile);
                service.putExtra("com.zenbelio.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) service.putExtra("com.zenbelio.extra.AUTOPLAY_INTENT", autoplayIntent);
                service.putExtra("com.zenbelio.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>(); //HTML responses are rejected
                unacceptableMimeTypes.add("text/html");
                service.putStringArrayListExtra("com.zenbelio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(service); //Start the FileDownloader service for this file
                // From here the key stays pending until a DOWNLOADED, CANCELLED or ERROR result,
                // or the updater's answer, removes it.
                addPending(key); //Remember that the downloader has now got work to do
                return true;
            }
        }
        if (--activeDownloads <= 0) { activeDownloads = 0; stopForeground(true); }
        return false;
    }

    /**
     * The set is created on first use and dropped to null whenever the receivers empty it.
     */
    private void addPending(String key)
    {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The count and pending set change later, when
     * the downloader's CANCELLED result arrives.
     */
    @Override
    public final void cancelDownload(String key)
    {
        if (cacheMap != null && key != null && key.length() > 0)
        {
            CacheItem.CacheState status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
            {
                Intent service = new Intent("com.zenbelio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                service.putExtra("com.zenbelio.extra.FROM_URI", key);
                service.putExtra("com.zenbelio.extra.TIMESTAMP", System.currentTimeMillis());
                service.putExtra("com.zenbelio.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(service);
            }
        }
    }

    /**
     * Returns false when there is no map, the key is empty, the cache directory cannot be ensured
     * or the key is not cached. Otherwise it returns true, even if an asynchronous delete later
     * fails; that failure is reported by broadcast.
     */
    @Override
    public final boolean deleteCachedFile(String key)
    {
        if (cacheMap == null || key == null || key.length() == 0 || CacheSettings.ensureCacheExists() == false || cacheMap.isCached(key) == false) return false;
        final String fromUri = key;
        final String toPath = cacheMap.getCachedPath(fromUri);
        if (toPath == null || toPath.length() == 0) return true; //Nothing to delete

        File file = new File(toPath);
        if (file.exists())
        {
            // The callback reads the cacheMap field when the result arrives, which after a
            // switchTo may be a different map than the one checked above.
            FileDeleter fd = new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public void onDeleteResult(boolean successful)
                {
                    if (successful)
                    {
                        cacheMap.setPinned(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fromUri, toPath);
                    }
                    else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            });
            fd.execute(toPath);
            return true;
        }
        // When the file is already gone, the item is unpinned and reset to READY without a DELETED
        // broadcast.
        cacheMap.setPinned(fromUri, false);
        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
        return true;
    }

    @Override
    public final CacheItem getItem(String key)
    {
        // Delegates to the current map; when it is null after onDestroy, an empty item is
        // returned.
        if (cacheMap != null) return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String key)
    {
        if (cacheMap != null) return cacheMap.isTracked(key);
        return false;
    }

    @Override
    public final boolean isCached(String key)
    {
        if (cacheMap != null) return cacheMap.isCached(key);
        return false;
    }

    @Override
    public final String getCachedPath(String key)
    {
        if (cacheMap != null) return cacheMap.getCachedPath(key);
        return "";
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status)
    {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    @Override
    public final void setPinned(String key, boolean pinned)
    {
        if (cacheMap != null) cacheMap.setPinned(key, pinned);
    }

    @Override
    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    /**
     * Asks the loader to read another cache file flagged MERGE_AND_DELETE, unless preferences mark
     * it as not found or it is the current file. The LOADED result then runs mergeFile.
     */
    public final void loadAndMerge(String filename)
    {
        if (filename.length() > 0)
        {
            boolean notfound = false;
            if (filename.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                // Reads the flag that markNotFound writes, under "notfound_" plus the filename in
                // the "AudioCacheService" preferences.
                if (prefs != null) notfound = prefs.getBoolean("notfound_"+filename, false);
            }
            if (!notfound && !filename.equals(currentFile))
            {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("com.zenbelio.extra.FILENAME", filename);
                service.putExtra("com.zenbelio.extra.MERGE_AND_DELETE", true);
                startService(service);
            }
        }
    }

    /**
     * Starts a plain load unless the name is empty or already loading. A different name replaces
     * loadingFile, so the CANCELLED and ERROR handlers then ignore results of the earlier load.
     */
    final void loadFile(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
        {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.zenbelio.extra.FILENAME", filename);
            loadingFile = filename; //We must remember what we are loading so we can determine whether the loader receiver has got something to do
            startService(service);
            if (filename.equals(pendingFile)) pendingFile = "";
        }

    }

    /**
     * Shared by every instance; a null map removes the entry. ConcurrentHashMap rejects null keys
     * and values, which the checks here avoid.
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0) return; //No point in storing a cache map without a filename
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null)
        {
            if (map != null) cacheMaps.put(filename, map);
            else cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty or null name, or when the table has not been created yet.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null) return cacheMaps.get(filename);
        return null;
    }

    /**
     * Saves under currentFile; when that is empty, startSaver returns without saving and
     * hasChanges stays true.
     */
    private void saveIfChanged()
    {
        if (hasChanges())
        {
            System.currentTimeMillis();
            saveFile(currentFile);
        }
    }

    /**
     * Saves the current cacheMap under whatever name is given, so a SAVE_CACHE for another name
     * stores this map under that name in the table.
     */
    private void saveFile(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Both times start at 0, so nothing counts as changed until a status change stamps
     * lastChangeTime. Example: a change at 5000 and a save started at 6000 give false once its
     * SAVED arrives; another change at 7000 gives true. lastSaveTime is the time the save started,
     * so a change stamped while that save was still running still reads as unsaved.
     */
    private boolean hasChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Example: with current "a", merging "old" merges a's entries into the old map, makes it
     * cacheMap and stores it under "a". The "old" file is then deleted, marked not found and
     * removed from the table. Returns false for the current name or when the table has no map for
     * the name.
     */
    private boolean mergeFile(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
        {
            AudioCacheMap otherMap = getCacheMap(filename);
            if (otherMap != null)
            {
                otherMap.deleteListener = deleteListener;
                otherMap.statusListener = statusListener;
                if (otherMap != cacheMap && cacheMap != null) otherMap.merge(cacheMap); //Merge the current map into the loaded one
                cacheMap = otherMap;
                // If currentFile is empty, putCacheMap returns and the merged map is not stored.
                putCacheMap(currentFile, cacheMap); //Store the merged cache map under the current filename
                // getFileStreamPath resolves the name inside the app's private files directory.
                File toDelete = getFileStreamPath(filename);
                final String deletePath = toDelete.getAbsolutePath();
                if (toDelete.exists())
                {
                    // The deletion result is not used; markNotFound runs either way, so no second
                    // merge is requested for this name.
                    FileDeleter fd = new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public void onDeleteResult(boolean successful)
                        {
                        }
                    });
                    fd.execute(deletePath);
                }
                markNotFound(this, filename);
                if (cacheMaps != null) cacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Static so it can be called with any Context; apply writes the preference in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap map)
    {
        // A second save for a name that is already saving is dropped; changes made since then keep
        // hasChanges true, because lastChangeTime ends up above the start time that SAVED copies.
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFile)) return; //Do not proceed with bad parameters, and if the saver is already saving this file no need to do it again

        Intent service = new Intent(this, AudioCacheSaver.class);
        // The saver receives only the filename in its intent, and the map itself goes into the
        // static table under that name.
        putCacheMap(filename, map);
        service.putExtra("com.zenbelio.extra.FILENAME", filename);
        savingFile = filename; //Keep track of what file we are saving
        // The start time is kept so that SAVED can copy it into lastSaveTime.
        savingTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, service);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Created once and reused for every build; setOnlyAlertOnce keeps progress updates from
        // alerting again, and setOngoing stops the user from dismissing the notification.
        if (notificationBuilder == null) notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Client broadcasts go through the local broadcast manager, so only receivers in this app's
     * process get them, and they carry CATEGORY_DEFAULT like the helper broadcasts.
     */
    final void broadcastDownloading(String fileId, String tempPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbelio.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenbelio.extra.FROM_URI", fileId);
        broadcast.putExtra("com.zenbelio.extra.TO_PATH", tempPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fileId, String cachedPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbelio.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenbelio.extra.FROM_URI", fileId);
        broadcast.putExtra("com.zenbelio.extra.TO_PATH", cachedPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastAlreadyInCache(String fileId, String cachedPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbelio.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenbelio.extra.FROM_URI", fileId);
        broadcast.putExtra("com.zenbelio.extra.TO_PATH", cachedPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fileId, String cachedPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbelio.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenbelio.extra.FROM_URI", fileId);
        broadcast.putExtra("com.zenbelio.extra.TO_PATH", cachedPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with an empty FILE and no message, so a client cannot tell which item failed.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbelio.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenbelio.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * This form puts the key in FILE and the text in ERROR_MESSAGE, while the downloader's error
     * path puts the message text itself in FILE.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbelio.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenbelio.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.zenbelio.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbelio.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenbelio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbelio.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenbelio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbelio.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenbelio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Static so maps outlive a single service instance and can be reached through the static
     * putCacheMap and getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps; //Cache maps shared by filename
    private String currentFile = ""; //The file in the cache folder that we are currently working with, when we switch we save the cache map for this file, load the new file and work with that information instead
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private Set<String> pendingDownloads; //This set contains all files the cacheservice has asked the downloader service to work on but it has not yet received either a success or failure for
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Downloads holding the foreground notification. Raised in startDownload, lowered when a
     * result settles a pending or current-file key, clamped at 0; reaching 0 saves and leaves the
     * foreground. startDownload lowers it again when it starts no download.
     */
    private int activeDownloads;
    private AudioCacheInterface.StatusListener listener;
    private long lastChangeTime; //When the cache map was last modified, compared to lastSaveTime to determine whether we need to save
    private long lastSaveTime; //When the last save that succeeded was started, updated when a SAVED broadcast comes from the AudioCacheSaver service
    private long savingTime; //When the save of savingFile was started
    private String pendingFile = ""; //Filename waiting to be loaded once the saver has finished, empty when there is none
    private String loadingFile; //The filename currently being loaded, empty or null when not loading
    private String savingFile; //The filename currently being saved, empty or null when not saving
    /**
     * Attached to every map that becomes current; a true flag sends DELETED, and a false one sends
     * an error naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(String fileId, String toPath, boolean respondToIntent)
        {
            if (respondToIntent)
            {
                broadcastDeleted(fileId, toPath);
            }
            else
            {
                broadcastErrorMessage(fileId, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Built with deleteListener, which is initialised earlier in textual order and so is already
     * set; statusListener is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Each status change stamps lastChangeTime, which hasChanges compares with lastSaveTime, and
     * then notifies clients.
     */
    private AudioCacheInterface.StatusListener statusListener = new AudioCacheInterface.StatusListener()
    {
        @Override
        public void onStatusChanged(String fileId, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            //Notify any clients that the cache has changed
            Intent broadcast = new Intent();
            broadcast.setAction("com.zenbelio.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name, so receivers compare it with names
            // such as "DOWNLOADED".
            broadcast.putExtra("com.zenbelio.extra.STATUS", status.name());
            broadcast.putExtra("com.zenbelio.extra.FILE", fileId);
            broadcastManager.sendBroadcast(broadcast);

            if (listener != null)
            {
                listener.onStatusChanged(fileId, status);
            }
        }
    };
}
