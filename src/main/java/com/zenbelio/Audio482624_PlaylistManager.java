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
 * A service for playlist management on a worker thread. This class is used to
 * load, expand and save playlists using a worker thread and stores information
 * about the progress of operations, hence making the information available to
 * e.g. activities that starts the service and later resume.
 */
public class Audio482624_PlaylistManager extends IntentService
{
   /**
    * Every action and broadcast name below starts with this prefix, so receivers can match them by
    * prefix.
    */
   static final String ACTION_PREFIX = "com.zenbelio.Audio482624.PlaylistManager.";

   /**
    * Status is kept in shared preferences so activities can read it with readStatus after they
    * resume, even with no broadcast received.
    */
   static final String PREFERENCES_NAME = "com.zenbelio.Audio482624.PlaylistManager";

   static final String STATUS_KEY = "STATUS";

   static final String LOAD_ACTION = "com.zenbelio.Audio482624.PlaylistManager.action.LOAD";

   static final String EXPAND_ACTION = "com.zenbelio.Audio482624.PlaylistManager.action.EXPAND";

   static final String SAVE_ACTION = "com.zenbelio.Audio482624.PlaylistManager.action.SAVE";

   static final String CANCEL_ACTION = "com.zenbelio.Audio482624.PlaylistManager.action.CANCEL";

   /**
    * Broadcasts go through LocalBroadcastManager, so only receivers in this process see them.
    */
   static final String PLAYLIST_LOADED_ACTION = "com.zenbelio.Audio482624.PlaylistManager.broadcast.PLAYLIST_LOADED";

   static final String PLAYLIST_NOT_LOADED_ACTION = "com.zenbelio.Audio482624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   static final String PLAYLIST_EXPANDED_ACTION = "com.zenbelio.Audio482624.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   static final String PLAYLIST_SAVED_ACTION = "com.zenbelio.Audio482624.PlaylistManager.broadcast.PLAYLIST_SAVED";

   static final String ERROR_ACTION = "com.zenbelio.Audio482624.PlaylistManager.broadcast.ERROR";

   /**
    * Extra keys use a different prefix from ACTION_PREFIX. Senders and receivers must use these
    * constants rather than build keys from the prefix.
    */
   static final String PLAYLIST_FILENAME = "com.zenbelio.PlaylistManager.extra.FILENAME";

   static final String MAX_AGE = "com.zenbelio.PlaylistManager.extra.MAX_AGE_MILLISECS";

   static final String STATUS = "com.zenbelio.PlaylistManager.extra.STATUS";

   static final String PLAYLIST_ID = "com.zenbelio.PlaylistManager.extra.PLAYLIST_ID";

   static final String FILES_RES_ID = "com.zenbelio.PlaylistManager.extra.FILES_RES_ID";

   static final String TITLES_RES_ID = "com.zenbelio.PlaylistManager.extra.TITLES_RES_ID";

   static final String DESCRIPTIONS_RES_ID = "com.zenbelio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   static final String TRACK_TYPES_RES_ID = "com.zenbelio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   static final String SAVE_AFTER_EXPANDING = "com.zenbelio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * A broadcast manager for sending messages to activities. We use
    * LocalBroadcastManager in order to receive intents only from this process.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * The current status of this service.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Flag set when the user requests cancellation of an operation.
    */
   private volatile boolean cancelRequested;

   /**
    * The current playlist.
    */
   private static Playlist currentPlaylist;

   /**
    * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
    * hence volatile.
    */
   private volatile Playlist.PlaylistLoader loader;

   private volatile Playlist.PlaylistExpander expander;

   /**
    * Creates an an intent to load a specified playlist file. This method is
    * thread-safe.
    * 
    * @param context
    *           Context for this service
    * 
    * @param playlistFileName
    *           Name of the file to load
    * 
    * @return A new intent
    */
   static Intent createLoadIntent(final Context context, final String playlistFileName)
   {
      final Intent intent = new Intent(LOAD_ACTION, null, context, Audio482624_PlaylistManager.class);
      // MAX_AGE 0 means unlimited age. It overrides the one-day default that onHandleIntent uses
      // when the extra is absent.
      intent.putExtra(PLAYLIST_FILENAME, playlistFileName);
      intent.putExtra(MAX_AGE, 0L);

      return intent;
   }

   /**
    * Creates a new playlist manager service.
    */
   public Audio482624_PlaylistManager()
   {
      // The name is given to the IntentService worker thread.
      super("Audio482624_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Get local version of the LocalBroadcastManager
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Loads a given playlist from disk.
    * 
    * @param filename
    *           Name of the file to load
    * @param maxAgeMs
    *           Maximum age in milliseconds of the saved playlist. If this value
    *           is greater than zero, the creation time of the playlist is
    *           computed in terms of milliseconds elapsed form the current time.
    *           Hence if the playlist is older than the number of milliseconds
    *           specified the operation fails.
    * 
    *           NOTE A value of 0 indicates an unlimited age.
    * @return The playlist loaded from disk.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMs)
   {
      Playlist result = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // Taken before loading, so the load time does not count toward the playlist's age.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.isFailed())
            {
               long age = now - loader.savedTimeMillis;
               // Example: saved two hours ago gives age 7,200,000 ms, within a one-day limit of
               // 86,400,000 ms, so FRESH. A negative age, a save time later than now, counts as
               // STALE unless maxAgeMs is 0 or less.
               if (maxAgeMs <= 0L || (age >= 0L && age <= maxAgeMs))
               {
                  result = loader.read(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(result);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (loader.isFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException ex)
         {
            // Reported as NOT_FOUND rather than a load error. This catch has to precede
            // IOException, which is its superclass.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ex)
         {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return result;
   }

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      // The intent can be null when the system restarts the service; nothing is done then.
      if (intent != null)
      {
         final String action = intent.getAction();
         if (LOAD_ACTION.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            final String playlistFileName = intent.getStringExtra(PLAYLIST_FILENAME);
            // one day by default
            final long maxPlaylistAgeMs = intent.getLongExtra(
                  MAX_AGE,
                  86400000L);

            // A missing or empty file name fails at once without touching storage.
            if (playlistFileName == null || "".equals(playlistFileName))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(playlistFileName, null);
            }
            else
            {
               final Playlist playlist = loadPlaylist(playlistFileName, maxPlaylistAgeMs);

               // Cancellation is checked after the load returns. A cancelled run never replaces
               // currentPlaylist, even if the load finished, and FRESH is overwritten by
               // CANCELLED_LOADING.
               if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(playlistFileName, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     final Intent broadcast = new Intent();
                     broadcast.setAction(PLAYLIST_LOADED_ACTION);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                     // store the current playlist
                     currentPlaylist = playlist;
                     broadcast.putExtra(PLAYLIST_FILENAME, playlistFileName);
                     broadcast.putExtra(PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }
               }
               else
               {
                  final Intent broadcast = new Intent();
                  broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // STATUS lets receivers tell STALE from NOT_FOUND or ERROR_LOADING as set by
                  // loadPlaylist.
                  broadcast.putExtra(STATUS, status.name());
                  broadcast.putExtra(PLAYLIST_FILENAME, playlistFileName);
                  broadcastManager.sendBroadcast(broadcast);
               }
            }
         }
         else if (EXPAND_ACTION.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            // Read the static field once, so a concurrent setCurrentPlaylist cannot swap the
            // playlist mid-expansion.
            final Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
               final String playlistId = playlist.id;
               Playlist expanded = null;

               // Retrieve the information from the intent
               final int filesId = intent.getIntExtra(FILES_RES_ID, 0);
               // Callers must supply all four array ids; the 0 default names no resource.
               final int titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
               final int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
               final int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

               final String playlistFileName = intent.getStringExtra(PLAYLIST_FILENAME);
               // A null file name passes this check. savePlaylist then rejects it with
               // ERROR_SAVING.
               final boolean saveAfterExpanding = (!"".equals(playlistFileName) && intent
                     .getBooleanExtra(Audio482624_PlaylistManager.SAVE_AFTER_EXPANDING, false));

               // A cancel that arrived before expansion started skips the resource reads entirely.
               if (cancelRequested)
               {
                  // job cancelled
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {
                  final Resources resources = getResources();
                  if (resources != null)
                  {
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                     if (expander != null)
                     {
                        final String[] files = resources.getStringArray(filesId);
                        final String[] titles = resources.getStringArray(titlesId);
                        final String[] descriptions = resources.getStringArray(descriptionsId);
                        final String[] trackTypes = resources.getStringArray(trackTypesId);
                        // Type, order, position, mode and the screen's class are copied from the
                        // current playlist onto the expander.
                        expander.source = playlist.source;
                        expander.playOrder = playlist.playOrder;
                        expander.currentIndex = playlist.currentIndex;
                        expander.repeatMode = playlist.repeatMode;
                        expander.activityClassName = playlist.activityClassName;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A cancel during expand() takes precedence over any result it returned.
               if (expander != null && expander.isCancelled())
               {
                  // the user asked to cancel expansion
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expanded != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expanded);

                  if (expanded != null)
                  {
                     final Intent broadcast = new Intent();
                     broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                     // store the current playlist
                     currentPlaylist = expanded;
                     broadcast.putExtra(PLAYLIST_ID, expanded.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }

                  if (saveAfterExpanding)
                  {
                     // The save runs after the EXPANDED broadcast, so receivers learn of the
                     // expansion even if saving then fails.
                     savePlaylist(expanded, playlistFileName);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (SAVE_ACTION.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME));
         }
         else if (CANCEL_ACTION.equals(action))
         {
            // handled by onStartCommand
         }
      }
   }

   /**
    * CANCEL is acted on here, on the main thread. IntentService queues intents and would reach the
    * CANCEL intent in onHandleIntent only after the running job ends.
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      // Check for cancellation
      if (intent != null && CANCEL_ACTION.equals(intent.getAction()))
      {
         cancelRequested = true;
         if (loader != null)
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null)
         {
            expander.cancel();
         }
         stopSelf();
      }
      // The CANCEL intent is still queued; onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy()
   {
      // A save in progress is not cancelled when the service is destroyed; loads and expansions
      // are.
      if (status != PlaylistStatus.SAVING)
      {
         if (loader != null)
         {
            if (loader.isRunning() || loader.isPending())
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }
      if (expander != null)
      {
         if (expander.isRunning() || expander.isPending())
         {
            expander.cancel();
         }
      }
      super.onDestroy();
   }

   /**
    * Saves the given playlist to the specified filename.
    * 
    * @param playlist
    *           Playlist to save
    * 
    * @param filename
    *           Name of the file where to save the playlist.
    */
   private void savePlaylist(final Playlist playlist, final String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         // The save storage replaces loader, so onDestroy and onStartCommand act on the save
         // rather than a former load.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
         {
            return;
         }
         try
         {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PLAYLIST_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            return;
         }
         catch (IOException ex)
         {
            ex.printStackTrace();
         }
         // Reached only after an IOException, since success returns early.
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

   }

   /**
    * Updates the status of this service storing the current status in shared
    * preferences (if available) and assigning a new value to the status field;
    * never notifies status change by broadcast events.
    * 
    * @param newStatus
    *           A new status to assign to this service.
    */
   private void setStatus(final PlaylistStatus newStatus)
   {
      status = newStatus;
      // Private mode keeps the stored status to this app.
      final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (preferences != null)
      {
         final SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString(STATUS_KEY, newStatus.name());
            // commit() writes synchronously, so readStatus on another thread sees the new value
            // once this returns.
            editor.commit();
         }
      }
   }

   /**
    * Static method to read the status from the shared preferences.
    * 
    * @param context
    *           Context to use for retrieving the shared preferences.
    * @return The stored status, or UNKNOWN if none has been stored.
    */
   static PlaylistStatus readStatus(final ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (preferences != null)
      {
         // With no stored status, UNKNOWN is used.
         final String statusString = preferences.contains(STATUS_KEY) ? preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())
               : PlaylistStatus.UNKNOWN.name();

         // The stored string must be a PlaylistStatus constant name; valueOf throws
         // otherwise.
         status = PlaylistStatus.valueOf(statusString);
      }
      return status;
   }

   /**
    * Static method to get the action prefix.
    * 
    * @return The action prefix.
    */
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /**
    * Sets the current playlist.
    * 
    * @param newCurrentPlaylist
    *           Playlist to set as current playlist
    */
   static void setCurrentPlaylist(final Playlist newCurrentPlaylist)
   {
      currentPlaylist = newCurrentPlaylist;
   }

   /**
    * Gets the current playlist
    * 
    * @return The current playlist, i.e. the playlist last stored in this
    *         process or <tt>null</tt> if none has been stored yet.
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(final ContextWrapper context)
   {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }

   /**
    * EXPANDING also counts as loading here.
    */
   static boolean isLoading(final ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSaving(final ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      // EXPANDING also counts as saving here; an expand request can end with a save.
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * Broadcasts an error intent with the current status, the specified file
    * name, and a given playlist Id, if provided.
    * 
    * @param fileName
    *           File name related to the operation. MAY be <tt>null</tt>.
    * @param playlistId
    *           Playlist Id for the operation in progress. Assign <tt>null</tt>
    *           if no playlist has been produced.
    */
   private void broadcastError(final String fileName, final String playlistId)
   {
      final Intent broadcast = new Intent();
      broadcast.setAction(ERROR_ACTION);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The status sent is the one at broadcast time, so callers set the error status before
      // calling this.
      broadcast.putExtra(Audio482624_PlaylistManager.STATUS, status.name());
      if (fileName != null)
      {
         broadcast.putExtra(Audio482624_PlaylistManager.PLAYLIST_FILENAME, fileName);
      }
      if (playlistId != null)
      {
         broadcast.putExtra(Audio482624_PlaylistManager.PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcast);
   }

}
