/*
 * Shows a playlist of audio tracks with a player bar (play, pause, previous, next, shuffle,
 * repeat, seek bar) and drives a bound AudioService, a bound AudioCacheService and a playlist
 * manager service that loads, expands and saves the list. onCreate either asks the manager for the
 * saved list or builds one straight from resource arrays. The manager answers with local
 * broadcasts that PlaylistManagerReceiver turns into the activity's playlist, which is then synced
 * to the player service and shown in the RecyclerView. Player broadcasts, a one-second polling
 * runnable and CacheSyncTask keep the controls, timers and row states current. Shuffle and repeat
 * modes are kept in a named preferences file, and the list scroll position in the activity's own
 * preferences. Binding and receiver registration happen in onStart and are undone in onStop, so
 * service-driven updates only arrive between those two calls.
 */
package com.zenbelio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio482625 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
				   PlaylistAdapter.PlaylistContextMenuListener {
	/**
	 * Dialog ids for showDialog and onCreateDialog: the track info dialog shows fetched details,
	 * and the other is the progress spinner shown while those details are being fetched.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int NEW_TRACK_INFO_DIALOG = 3;

	/**
	 * Each receiver is created and registered in onStart only when its field is null, and onStop
	 * unregisters it and sets the field back to null, so a receiver is never registered twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The CacheSyncTask in flight, if any; syncCache cancels it before starting a replacement, and
	 * onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager localBroadcaster;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the resource track list needs the manager to expand it. It selects the load path
	 * in onCreate, a reload in onRestart and a save in onStop, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean needRefresh;
	private static boolean enabled = true;
	/**
	 * True while the track info dialog is open. It is saved in the bundle, and when restored it
	 * makes onCreate load the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	private boolean autoPlayPending;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private PlayerType playerType = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheInterface pendingDownload;
	/**
	 * Set when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * shows the spinner then and clears the flag through showRefreshSpinner.
	 */
	private boolean progressPending;
	/**
	 * Copy of the last text given to setTrackTitle. Several handlers compare it with the no_track
	 * string to decide whether the title may be overwritten or blanked.
	 */
	private String statusText;
	/**
	 * The refresh menu item, or null before the menu is created or when refresh is removed; the
	 * spinner methods work on it.
	 */
	private MenuItem refreshItem;
	/**
	 * The activity's playlist. onServiceConnected may swap it for the service's own instance when
	 * both describe the same list.
	 */
	private Playlist playlist;
	/**
	 * The track info texts are filled by fillTrackInfo, shown by onPrepareDialog and written to
	 * the bundle so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the description, read from the dialog in onSaveInstanceState and restored
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Uri of the live stream whose last metadata fetch returned no info; isNewBadHtml uses it to
	 * skip a second fetch. Being volatile, a write from one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * The track whose info is being fetched. It goes into the bundle so that recreation can show
	 * the progress dialog again and restart the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; the callbacks' isLoading reports true while it is non-null. The
	 * progress dialog's cancel and onDestroy cancel it.
	 */
	LoadTask currentTask;
	/**
	 * One Toast is made lazily and reused, so each new message is set on the same toast before it
	 * is shown.
	 */
	private Toast toast = null;
	private boolean retaining;
	private boolean shareActionEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean alarmEnabled = true;
	/**
	 * Track position from the launching intent's AutoPlayTrack extra, -1 for none. refreshList or
	 * onServiceConnected consumes it once, whichever runs with the service available.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The pair carries the ringtone kind (1 ringtone, 2 notification, 3 alarm) and the track
	 * position across permission prompts and the settings screen; -1 in either means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Tints for the player icons and text; applyTheme replaces both, and the mode icons use
	 * primary for an active mode and secondary for an inactive one.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop. audioService itself is
	 * not cleared on disconnect.
	 */
	private boolean serviceBound = false;
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private int barColor;
	/**
	 * True once bindService has been called for the player and until onStop unbinds. It stops
	 * onStart binding a second time after playTrack has already bound, and onStop only unbinds
	 * when it is set.
	 */
	private boolean bindRequested = false;
	private boolean blinkVisible = false;
	/**
	 * A Handler built without a looper uses the constructing thread's looper, which for an
	 * activity is the UI thread, so the posted runnables touch views safely.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Theme colour index, read once in onCreate while still -1; the share fallback text uses its
	 * name.
	 */
	int defaultColor = -1;
	private View trackInfoView;

	/*
	 * Toggles the current time view while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					// The time view is looked up lazily, so ticks before the first lookup do
					// nothing.
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible
								? View.VISIBLE : View.INVISIBLE);
						// The view is set from the flag and then the flag is flipped, so
						// successive ticks alternate between shown and hidden; stopBlinking later
						// forces it back to visible.
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Builds the share text for one item as the title plus a bracket of only the non-empty album,
	 * artist and year, joined by ", ". For example, title "Song", empty album, artist "Ann" and
	 * year "1999" give "Song (Ann, 1999)". With all three empty there is no bracket. A null item
	 * leaves the text empty before formatting.
	 */
	private String getListeningText(AudioItem currentItem) {
		String nowListeningText = "";
		if (currentItem != null) {
			String songTitle = currentItem.title;
			if (songTitle != null && songTitle.length() > 0) {
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;
				boolean albumSet = album != null && album.length() > 0;
				boolean artistSet = artist != null && artist.length() > 0;
				boolean yearSet = year != null && year.length() > 0;
				nowListeningText = songTitle;
				if (albumSet || artistSet || yearSet) {
					nowListeningText += " (";
					if (albumSet) {
						nowListeningText += album;
						if (artistSet) {
							nowListeningText += ", " + artist;
						}
						if (yearSet) {
							nowListeningText += ", " + year;
						}
					} else {
						if (artistSet) {
							nowListeningText += artist;
							if (yearSet) {
								nowListeningText += ", " + year;
							}
						} else {
							if (yearSet) {
								nowListeningText += year;
							}
						}
					}
					nowListeningText += ")";
				}
				// Remote items also get their uri appended after a space, so the shared text
				// carries a link to the stream or file.
				if (currentItem.isRemote()) {
					if (nowListeningText.length() > 0) {
						nowListeningText += " ";
					}
					nowListeningText += currentItem.uri;
				}
			} else {
				String uri = currentItem.uri;
				if (uri != null && uri.length() > 0) {
					nowListeningText = currentItem.uri;
				}
			}
		}

		// The text is always passed through the listening_to format string, including when it is
		// empty.
		return getString(R.string.listening_to, nowListeningText);
	}

	/**
	 * Last step of the ringtone flow: the type code and track position are stored first because
	 * the storage permission answer arrives later, in the dialog listener or in
	 * onRequestPermissionsResult. If permission is already granted the sound is set at once and
	 * the pending pair is cleared.
	 */
	private void setRingtoneWithPermission(final int requestCode,
										   final int menuItem) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = menuItem;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform wants a rationale, a confirm dialog explains it first, and only
			// its OK button goes on to the system permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored type code doubles as the permission request code, so
								// onRequestPermissionsResult can map the answer back to ringtone,
								// notification or alarm.
								ActivityCompat
										.requestPermissions(Audio482625.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
								break;
							// Cancel falls through to default, so declining and any other button
							// both clear the pending pair.
							case DialogInterface.BUTTON_NEGATIVE:

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// Without a rationale the permission is requested directly, and the pending pair
				// stays set for the result callback.
				ActivityCompat
						.requestPermissions(Audio482625.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
		} else {
			// The codes 1, 2 and 3 match the context menu group ids and map to the RingtoneManager
			// ringtone, notification and alarm types; any other code sets nothing.
			switch (requestCode) {
				case 1: {
					setRingtoneOfType(menuItem, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneOfType(menuItem,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneOfType(menuItem, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, passing the maximum age
	 * as an extra. onCreate passes 86,400,000 ms (24 × 60 × 60 × 1000) on a fresh start and 0 when
	 * recreated with track info pending; the answer comes back as a LOADED or NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.zenbelio.Audio482625.PlaylistManager.action.LOAD", null, this,
				Audio482625_PlaylistManager.class);
		intent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", "Audio482625_playlist.json");
		intent.putExtra("com.zenbelio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Receives the manager's broadcasts. The playlist itself is taken from the manager's static
	 * current-playlist getter rather than from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This must be worked out before the field is replaced: the service is given the new
			// object when it has no playlist or holds the same list as the old one.
			boolean needServiceSync = false;
			String action = intent.getAction();
			if ("com.zenbelio.Audio482625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					if (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist)) {
						needServiceSync = true;
					}
				}
				// The modes are read from preferences, not from the loaded file, so the user's
				// current shuffle and repeat choice overrides whatever was stored with the list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist receivedPlaylist = Audio482625_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is saved straight back, so the modes applied above are
					// written to the file.
					savePlaylist();
					if (needServiceSync) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					// A service paused on this playlist restarts the blinking time display.
					if (audioService != null && isServicePlayingPlaylist()) {
						AudioService.PlaybackState state =
								audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.zenbelio.Audio482625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.zenbelio.Audio482625.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like a load, but without saving, because expandPlaylist asked the
				// manager to save after expanding, and the refresh spinner is hidden.
				if (audioService != null) {
					if (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist)) {
						needServiceSync = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist receivedPlaylist = Audio482625_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (needServiceSync) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshSpinner();
			} else if ("com.zenbelio.Audio482625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zenbelio.Audio482625.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra(
						"com.zenbelio.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// contain.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING: {
							break;
						}

						case ERROR_LOADING: {
							break;
						}

						// Of the error kinds, only an expansion error hides the spinner, since
						// only expansion shows it.
						case ERROR_EXPANDING: {
							hideRefreshSpinner();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this activity's playlist, so playback of
	 * another list does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				return;
			}
			if ("com.zenbelio.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra(
						"com.zenbelio.extra.STATE");
				intent.getIntExtra("com.zenbelio.extra.PLAYER_TYPE", 0);
				// valueOf throws on a null or unknown state name, so the service must always send
				// a state with this action.
				AudioService.PlaybackState whatState =
						AudioService.PlaybackState.valueOf(value);
				switch (whatState) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// While a track is preparing, the service's title is shown, the pause button
					// is visible and the position resets to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					case Stopped: {
						// onStop clears the seekBar field, so it is looked up again here.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked on stop unless it already reads no_track, which
						// keeps that placeholder visible.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					default:
						break;
				}

				// Rows are redrawn so their playing or paused state follows the service.
				// recyclerView is set in onCreate and used here without a check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zenbelio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Positions use the same units as the seek bar maximum, which updatePlayerUi
					// takes from getDuration.
					int currentPos = intent.getIntExtra(
							"com.zenbelio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormatter.format(currentPos));
				}
			} else if ("com.zenbelio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String value = intent.getStringExtra(
						"com.zenbelio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Otherwise, with the service stopped and a title
				// other than no_track on screen, the text is blanked.
				if (value == null || value.length() == 0) {
					value = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlaybackState() ==
							AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText.equals(
								getString(R.string.no_track))) {
							value = "";
						}
					}
				}
				setTrackTitle(value);
			} else if ("com.zenbelio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zenbelio.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
						"com.zenbelio.extra.ERROR_MESSAGE");
				if (message != null) {
					// Error text from the service replaces the track title; a missing message
					// leaves it unchanged.
					setTrackTitle(message);
				}
			}
		}
	}

	private AudioCacheServiceReceiver cacheReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every cache broadcast action registered in onStart leads to the same full resync.
			syncCache();
		}
	}

	/**
	 * Any change in the cache starts a new sync, which redraws the rows that changed.
	 */
	private void syncCache() {
		if (cacheTask != null) {
			// cancel(true) may interrupt the running task, which also checks isCancelled in its
			// loops and after finishing, so a stale run does not redraw.
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The task reads activity fields directly from its background thread instead of receiving
		// copies.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zenbelio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zenbelio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private final ServiceConnection playerConnection =
			new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
										 IBinder service) {
			// The binder only holds a reference to the service, so audioService can be null here,
			// and the code below checks for that.
			audioService = (AudioService) ((ServiceBinder) service)
					.serviceReference.get();
			serviceBound = true;
			// updatePlayerUi runs first, so the controls reflect the service before the playlists
			// are reconciled.
			updatePlayerUi();
			if (audioService != null) {
				if (isServicePlayingPlaylist()) {
					AudioService.PlaybackState whatState = audioService
							.getPlaybackState();
					if (whatState == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist asPlaylist = audioService.getPlaylist();
				// A service with no tracks simply takes this playlist, with its retry count
				// reset.
				if (asPlaylist == null || asPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else {
					/*
					 * Take over the service's playlist if it is the same one.
					 */
					if (playlist.isSamePlaylist(asPlaylist)) {
						// The service's instance is adopted so that the activity and the service
						// share one current index and state, and the adapter is pointed at it.
						playlist = asPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(asPlaylist);
						}
					}
				}

				// A pending auto-play request is served once and then cleared, so the next
				// reconnect does not replay it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Shuffle on only changes the tint to primary and keeps the current drawable, while sequential
	 * and any other value reset the drawable and tint it secondary.
	 */
	private void updateShuffleIcon(Playlist.PlayOrder mode) {
		ImageButton shuffleIconView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIconView != null) {
			switch (mode) {
				case SEQUENTIAL: {
					shuffleIconView
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					shuffleIconView.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIconView.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIconView
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					shuffleIconView.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies a play order to both the activity's and the service's playlist, shuffling when
	 * asked. The service's list is shuffled only when the activity has no playlist or
	 * hasSameTracks reports a difference, so a list matching the one just shuffled is not shuffled
	 * again. The mode is then stored for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.PlayOrder mode,
								String toastMessage) {
		if (playlist != null) {
			playlist.playOrder = mode;
		}
		if (mode == Playlist.PlayOrder.SHUFFLE) {
			if (playlist != null) {
				playlist.shuffle();
			}
		}

		Playlist asPlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		if (asPlaylist != null) {
			asPlaylist.playOrder = mode;
			if (mode == Playlist.PlayOrder.SHUFFLE) {
				if (playlist == null) {
					asPlaylist.shuffle();
				} else if (!asPlaylist.hasSameTracks(playlist)) {
					asPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor =
					prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE in the getPrefs file. commit writes synchronously, so
				// the next getShuffleMode call already sees the new value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// A null or empty message shows no toast; the options menu passes null and the shuffle
		// button passes text.
		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				showToast(toastMessage);
			}
		}
	}

	/**
	 * Repeat all and repeat one are tinted primary and off is tinted secondary; only repeat one
	 * swaps in its own drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIconView != null) {
			switch (mode) {
				case ALL_TRACKS: {
					repeatIconView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIconView.setColorFilter(
							ThemeUtils.resolveColor(this,
									R.attr.colorPrimary));
					repeatIconView.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}

				case OFF: {
					repeatIconView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIconView.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					repeatIconView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatIconView.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					repeatIconView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIconView.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the repeat mode on the service, then on the activity playlist, then on the icon, and
	 * stores it under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
							   String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor =
					prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				showToast(toastMessage);
			}
		}
	}

	/**
	 * Exactly one of play and pause is left visible. Pause shows only when playing is true and the
	 * service holds this playlist, so playback of another list shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				// Returns early so the pause button is not hidden again right after being shown.
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and a file at the service's cached
	 * path for it. CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFileExisting(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	/*
	 * Hands the given playlist to the service, keeping the service's current
	 * track selected when it plays the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist asPlaylist = audioService.getPlaylist();
			if (asPlaylist != null) {
				Playlist.prepareComparison();
				// When the service already holds this activity's playlist object, its index is
				// left alone and only the state and handover below happen.
				if (!asPlaylist.isSamePlaylistObject(playlist)) {
					if (!asPlaylist.isSamePlaylist(newPlaylist)) {
						// A different list in the service is left playing, and the new playlist is
						// not handed over at all.
						return;
					}
					// The service's track is located in the new list. If the service playlist has
					// no current index, or its current entry is not the service's current item,
					// the item is searched for in the new list first as an item and then by uri.
					// For example, an item whose uri matches position 4 sets index 4.
					int currentTrackIndex = asPlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(
							asPlaylist.getItem(currentTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem serviceTrackItem = audioService.getCurrentItem();
						if (serviceTrackItem != null) {
							currentTrackIndex = newPlaylist.indexOf(
									serviceTrackItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(
										serviceTrackItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new list's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service with no playlist at all also reaches this point and receives the new one
			// directly.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, for refreshList to restore. The
	 * activity-private preferences from getPreferences are a different file from getPrefs.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (currentIndex == -1) {
			currentIndex = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", currentIndex);
				// name() is called on playbackState, so a non-null playlist must always carry a
				// non-null playback state here.
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The intent only carries the file name; the playlist object is handed over through the
	 * manager's static setter, which must happen before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zenbelio.Audio482625.PlaylistManager.action.SAVE", null, this,
				Audio482625_PlaylistManager.class);
		intent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", "Audio482625_playlist.json");
		Audio482625_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True when the service holds a playlist equal to this one by isSamePlaylist, whether or not
	 * audio is actually playing.
	 */
	private boolean isServicePlayingPlaylist() {
		boolean response = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				response = true;
			}
		}
		return response;
	}

	/**
	 * Refreshes the whole player bar from the service. The seek bar is looked up again on each
	 * call because onStop clears the field.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			/*
			 * If there's an audioService and it is playing this playlist,
			 * show the status.
			 */
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when there is no cached title view or no real
					// title yet, so an error message on screen is not overwritten on every
					// refresh.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String currentTime;
					int currentPos = audioService.getPosition();
					// A position of -1 means the service has no position yet, which is shown as 0
					// and 0:00.
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						currentTime = TimeFormatter.format(currentPos);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					String durationTime;
					int duration = audioService.getDuration();
					if (duration != -1) {
						durationTime = TimeFormatter.format(duration);
					} else {
						durationTime = "0:00";
					}
					setTotalTime(durationTime);

					// The polling runnable is only scheduled while audio plays, and it reposts
					// itself for as long as that lasts.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set again on each refresh. Only user drags seek, and only while
				// the service still holds this playlist, but the time label follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				/*
				 * If there's no audioService or it's not playing this
				 * playlist, mark the UI.
				 */
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Rows are redrawn so no row keeps a playing mark from a service that has moved on
				// to another list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Makes the given position current and asks the service to play it. It returns quietly when
	 * the adapter has no item there or the service is not bound yet, but the playlist's current
	 * index has already been changed.
	 */
	private void playTrack(int whichTrack) {
		if (playlist != null) {
			playlist.setCurrentIndex(whichTrack);
		}
		PlaylistAdapter playlistAdapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (playlistAdapter != null) {
			item = playlistAdapter.getItem(whichTrack);
		}
		if (item == null) {
			return;
		}
		if (audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		intent.putExtra("com.zenbelio.extra.TRACK_INDEX", whichTrack);
		startService(intent);
		// Clearing the cached title view makes the next updatePlayerUi take the title from the
		// service again.
		trackTitleView = null;
		// If not bound yet, the play intent is also used to bind. bindRequested is set so onStart
		// does not bind again and onStop unbinds this connection.
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerUi();
		}
	}

	/**
	 * The manager fills the placeholder list registered here from the resource arrays and saves it
	 * afterwards. The id string matches the one used in onCreate.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.zenbelio.Audio482625.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio482625_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		// The id matches the one onCreate gives the list built from resources.
		expander.id = "Audio482625/playlist_914456_672437_482625";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playOrder = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		// The placeholder is registered before the service starts, because the manager fills the
		// list it finds there.
		Audio482625_PlaylistManager.setCurrentPlaylist(expander.build());

		managerIntent.putExtra("com.zenbelio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio482625_track_files);
		managerIntent.putExtra("com.zenbelio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio482625_track_titles);
		managerIntent.putExtra(
				"com.zenbelio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio482625_track_descriptions);
		managerIntent.putExtra(
				"com.zenbelio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio482625_track_types);
		managerIntent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME",
				"Audio482625_playlist.json");
		// The manager saves after expanding, so the EXPANDED handler does not save again.
		managerIntent.putExtra("com.zenbelio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);

		/*
		 * Show the refresh progress, if we're showing the action.
		 */
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter the first time, with this activity as both of its listeners, and later
	 * only swaps its playlist. It then restores the scroll position stored by savePlaybackState
	 * and serves a pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this, this, this, playlist,
							R.layout.audio_list_row_audio482625));
		} else {
			PlaylistAdapter playlistAdapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				/*
				 * Start a pending auto-play if the service is stopped, or
				 * paused on another playlist.
				 */
				if (autoPlayTrack >= 0) {
					// The requested track plays only when the service is stopped, or paused on a
					// different list. For example, a service paused on this same list does not
					// play, yet the request is still cleared below.
					boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && playlistChanged)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else {
					if (!autoPlayPending) {
						// This returns without clearing anything, which leaves the flag as it was
						// for onServiceConnected.
						return;
					}
					boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && playlistChanged)) {
						playTrack(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}

	private void setCurrentTime(String text) {
		// Lazy lookup, so the first call after layout finds the view and later calls reuse it.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Each run copies the service position to the seek bar and time label and reposts itself one
	 * second later while audio plays, so the polling stops by itself once playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						// A position of -1 is still passed to the seek bar, with the label showing
						// 0:00.
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The stored REPEAT_MODE value wins, with OFF when the key is missing. valueOf throws for an
	 * unknown stored name. The playlist, the service and finally OFF are consulted only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * The same lookup for PLAYLIST_MODE, with SEQUENTIAL as the default when the key is missing.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE",
					Playlist.PlayOrder.SEQUENTIAL.name());
			mode = Playlist.PlayOrder.valueOf(value);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playOrder;
			} else {
				if (audioService != null) {
					mode = audioService.getPlayOrder();
				} else {
					mode = Playlist.PlayOrder.SEQUENTIAL;
				}
			}
		}
		return mode;
	}


	private void setTrackTitle(String title) {
		// The text is recorded even when the view is missing, so the no_track comparisons
		// elsewhere still work before layout.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Without a menu item yet, the request is only remembered in progressPending, and
	 * onCreateOptionsMenu turns it into a spinner later.
	 */
	private void showRefreshSpinner() {
		boolean pendingSpinner = true;
		if (refreshItem != null) {
			pendingSpinner = false;
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
		progressPending = pendingSpinner;
	}

	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * A named preferences file, separate from the one getPreferences returns.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zenbelio.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private static String getAnalyticsEventName() {
		// Lowercases the type name and appends a suffix: "Audio" gives "audio_event".
		String lowerClass = "Audio".toLowerCase();
		return lowerClass + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio482625_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Possible parent activities come from a string array resource, and reachability is
		// decided by the shared helper with the "material" key.
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Before Android M there is no runtime check on writing system settings, so the answer is
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores the pending pair and asks the user to open the system screen that grants writing
	 * settings to this app. The screen is started with request code 50, which onActivityResult
	 * uses to resume the flow.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
												final int menuItem) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = menuItem;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:"
								+ "com.zenbelio");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;

					// Cancel falls through to default, clearing the pending pair just as a
					// back-press cancel does.
					case DialogInterface.BUTTON_NEGATIVE:

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE, as on a device
	 * without a radio, returns false.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephony = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null) {
			return true;
		}
		int phoneType = telephony.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Checks in order that external storage is mounted, that there is a playlist, that the
	 * position is valid, that the item is not a live stream and, for ringtones, that the device
	 * has a phone, and shows a toast at the first check that fails. Otherwise SetRingtoneService
	 * gets the item, the playlist folder and the type.
	 */
	private void setRingtoneOfType(int menuItem, int type) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(menuItem)) {
					item = playlist.getItem(menuItem);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
										Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneAvailable()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra("com.zenbelio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra(
							"com.zenbelio.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.zenbelio.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display strings and throws
	 * IllegalArgumentException for any other value; the shown callers only pass those three.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				stringId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				stringId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(stringId);
	}

	/**
	 * OK and Cancel share one listener that tells them apart by the which argument, while back or
	 * an outside tap go to the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener resultListener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertBuilder =
				new AlertDialog.Builder(this);
		alertBuilder.setMessage(message)
				.setPositiveButton(android.R.string.ok, resultListener)
				.setNegativeButton(android.R.string.cancel, resultListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent resultIntent) {
		switch (requestCode) {
			case 50: {
				// The result code is not trusted: the setting itself is checked again, and the
				// flow resumes only when both pending values are still set.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1
							&& pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingRequestCode,
								pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}

			default: {
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
									   IBinder service) {
			// The binder only holds a reference, so a cleared reference would make the calls below
			// fail.
			cacheService = (AudioCacheService) ((ServiceBinder) service)
					.serviceReference.get();
			cacheBound = true;
			// The service first switches to the shared cache file and only then merges this
			// activity's own file into it, followed by a full row resync.
			cacheService.switchTo("audio_cache.dat");
			cacheService.loadAndMerge("Audio482625_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A disconnection also forgets any pending download.
			pendingDownload = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcaster = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio482625_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// All player buttons route to onClick; any that the layout lacks are skipped.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(
				R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The list view is assumed to exist, since later code uses recyclerView without null
		// checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = ThemeColors.getIndex(this);
		}

		boolean isRotating;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// isRotating is true when the info dialog was open or an info fetch was pending, which
			// makes the playlist load below accept any age.
			isRotating = showingTrackInfo;
			// The bundle keys must match those written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isRotating = true;
			}
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			isRotating = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack =
					intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is not busy: an expandable list is loaded from the saved file, otherwise
		// the list is built here from the four resource arrays and shown straight away. If the
		// manager is busy, its broadcast will deliver the list later.
		if (!Audio482625_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio482625_track_types,
					R.array.Audio482625_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(
						(!showingTrackInfo && !isRotating) ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.id = "Audio482625/playlist_914456_672437_482625";
				expander = expander.withTracks(this,
						R.array.Audio482625_track_files,
						R.array.Audio482625_track_titles,
						R.array.Audio482625_track_descriptions,
						R.array.Audio482625_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.playOrder = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// On recreation the flags were already restored from the bundle, so only a fresh start
			// computes them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio482625_track_types,
						R.array.Audio482625_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio482625_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Set hardware volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adParent = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdHelper.loadAd(this, adParent);

		WindowManager window = (WindowManager) getSystemService(
				Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyTheme to derive the colours from the toolbar theme.
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case NEW_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling aborts the fetch and removes the dialog, so the next
						// showDialog builds a fresh one and onPrepareDialog starts a new fetch.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(NEW_TRACK_INFO_DIALOG);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(dialogId);
		}
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled so its callback does not touch a destroyed activity; the state
		// bundle has already been written by the time onDestroy runs.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		// Unbinding happened in onStop; here only the reference is dropped.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Works out the primary and secondary tints and applies them to the player bar. The secondary
	 * tint comes from the toolbar theme and otherwise equals the primary. updateShuffleIcon and
	 * updateRepeatIcon later re-tint the mode icons by their state.
	 */
	private void applyTheme(int themeColor) {
		/*
		 * Without a given color, derive the text color from the toolbar
		 * theme's background.
		 */
		if (themeColor == -1) {
			// When the theme attribute is missing, primaryColor keeps its previous value.
			int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (currentTheme != 0) {
				themeColor = ThemeUtils.getTextColor(
						ThemeUtils.resolveStyle(this, currentTheme));
				primaryColor = themeColor;
			}
		} else {
			primaryColor = themeColor;
		}
		secondaryColor = primaryColor;
		int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (currentTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.resolveStyle(this, currentTheme), primaryColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView view = (TextView) findViewById(R.id.track_title);
		if (view != null) {
			view.setTextColor(primaryColor);
		}
		view = (TextView) findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(primaryColor);
		}

		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(
				R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		view = (TextView) findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(primaryColor);
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the player's state,
	 * on a background thread that reads the activity's fields directly. It returns whether any row
	 * needs redrawing. Without a bound player only the pinned and downloaded states are fixed up.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio482625 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] arg) {
			boolean needRefresh = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCached =
						CacheSettings.isAutoCacheEnabled();
				boolean offlineQueue =
						CacheSettings.isAutoQueueEnabled();
				if (activity.audioService != null) {
					boolean playlistIsLoaded =
							activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// current only matters while playlistIsLoaded holds, since every test below
					// pairs the two, so the empty item is a placeholder for the other case.
					AudioItem currentTrack = playlistIsLoaded
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int total = activity.playlist.size();
					for (int i = 0; i < total; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem trackItem =
								activity.playlist.getItem(i);
						if (trackItem != null) {
							String key = trackItem.uri;
							boolean current = trackItem.isSameAs(
									currentTrack);
							if (activity.cacheService.isTracked(key)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(key);
								// A pinned entry whose file is gone, or whose automatic caching is
								// off, is unpinned. A downloaded but unpinned entry is pinned when
								// its file exists and otherwise reset to NONE, and both outcomes
								// redraw.
								if (cacheItem.pinned) {
									boolean exists = keepCached
											&& activity.isCachedFileExisting(key);
									if (!exists) {
										activity.cacheService.setPinned(key,
												false);
										needRefresh = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									boolean exists = keepCached
											&& activity.isCachedFileExisting(key);
									if (exists) {
										activity.cacheService.setPinned(key, true);
									} else {
										activity.cacheService.setStatus(key,
												CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}

								CacheItem.CacheState whatState =
										cacheItem.state;
								// Queued entries resume downloading only with the automatic queue
								// enabled, and only for downloadable items that are not live
								// streams.
								if (offlineQueue
										&& whatState ==
										CacheItem.CacheState.QUEUED) {
									/*
									 * Resume downloading queued items.
									 */
									if (trackItem.isDownloadable() &&
											!trackItem.type
													.isLiveStream()) {
										activity.cacheService.download(
												trackItem.uri);
									}
								} else if (whatState ==
										CacheItem.CacheState.PLAYING ||
										whatState ==
												CacheItem.CacheState.STREAMING) {
									/*
									 * Items marked as playing that aren't the
									 * service's current track are stopped.
									 */
									if (!playlistIsLoaded || !current) {
										activity.cacheService.setStatus(
												key,
												CacheItem.CacheState.STOPPED);
										needRefresh = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while audio plays, PAUSED while paused; a stopped service leaves it
							// unchanged.
							if (playlistIsLoaded && current) {
								if (activity.audioService
										.isPlaying()) {
									if (activity.audioService
											.isStreaming()) {
										activity.cacheService
												.setStatus(
														key,
														CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService
												.setStatus(
														key,
														CacheItem.CacheState.PLAYING);
									}
									needRefresh = true;
								} else if (activity.audioService
										.isPaused()) {
									activity.cacheService
											.setStatus(
													key,
													CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				} else {
					int total = activity.playlist.size();
					for (int i = 0; i < total; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem trackItem =
								activity.playlist.getItem(i);
						if (trackItem != null) {
							String key = trackItem.uri;
							if (activity.cacheService.isTracked(key)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(key);
								if (cacheItem.pinned) {
									boolean exists = keepCached
											&& activity.isCachedFileExisting(key);
									if (!exists) {
										activity.cacheService.setPinned(key,
												false);
										needRefresh = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									boolean exists = keepCached
											&& activity.isCachedFileExisting(key);
									if (exists) {
										activity.cacheService.setPinned(key, true);
									} else {
										activity.cacheService.setStatus(key,
												CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(needRefresh);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean refresh = (Boolean) result;
			// A cancelled run's result is dropped, so only the latest sync redraws the rows.
			if (!isCancelled()) {
				if (refresh) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced into the action bar with its own icon when enabled, and removed from the
		// menu otherwise.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists; a spinner requested earlier is shown
		// now that the item exists.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The shuffle items leave handled false, so after the mode changes the item is also
			// passed to the superclass.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				break;
			}

			// Repeat items only act, and only count as handled, when a playlist exists.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.share: {
				String nowListeningText = "";
				// Share text comes from the service's now-playing text unless it reads no_track,
				// with a remote item's uri appended. Without a service track it is built from the
				// playlist's current item, and with nothing at all it falls back to the theme
				// colour's name.
				if (audioService != null && audioService.hasTrack()) {
					String songTitle = audioService.getNowPlayingText();
					if (songTitle != null
							&& songTitle.length() > 0) {
						if (!songTitle.equals(
								getString(R.string.no_track))) {
							nowListeningText = getString(
									R.string.listening_to, songTitle);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (nowListeningText.length() > 0) {
								nowListeningText += " ";
							}
							nowListeningText += currentItem.uri;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						nowListeningText = getListeningText(
								playlist.getCurrentItem());
					}
				}

				if (nowListeningText.length() == 0) {
					nowListeningText =
							getString(
									R.string.listening_to,
									ThemeColors.getName(this,
											defaultColor));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT,
						nowListeningText);
				startActivity(share);
				handled = true;
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the expanded list arrives.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				// This item only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			default:
				break;
		}

		if (!handled) {
			// Anything not handled here, including the shuffle items, goes to the superclass.
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * The item id is the track position and the group id selects the action, matching how
	 * onCreateItemContextMenu adds entries. Every handled group returns true even when
	 * nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItem = item.getItemId();
		if (menuItem != -1) {
			int menuGroup = item.getGroupId();

			switch (menuGroup) {
				// Download then play: a play intent carrying the track index, playlist id, manager
				// action prefix, title and a pending load intent is wrapped in a PendingIntent
				// that the cache service fires when the download finishes. The bound service is
				// used when available, otherwise a DOWNLOAD intent with AUTOPLAY set.
				case 11: {
					/*
					 * Download the track and play it once it is cached.
					 */
					if (playlist != null) {
						AudioItem trackItem = playlist
								.getItem(menuItem);
						if (trackItem != null) {
							if (trackItem.isDownloadable() &&
									!trackItem.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from RequestCodes,
								// because PendingIntents with the same intent and request code
								// would be merged into one.
								int requestId =
										RequestCodes.next();

								Playlist currentPlaylist =
										playlist;
								String trackTitle = trackItem.title;
								Intent intent = new Intent(
										"com.zenbelio.audio.action.PLAY",
										null, this, AudioService.class);
								intent.putExtra(
										"com.zenbelio.extra.TRACK_INDEX",
										menuItem);
								intent.putExtra(
										"com.zenbelio.extra.PLAYER_TYPE",
										0);
								if (currentPlaylist != null) {
									intent.putExtra(
											"com.zenbelio.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								intent.putExtra(
										"com.zenbelio.extra.PLAYLIST_MANAGER_PREFIX",
										Audio482625_PlaylistManager.getActionPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									intent.putExtra(
											"com.zenbelio.extra.TITLE",
											trackTitle);
								}

								/*
								 * The service uses this intent to load the
								 * playlist.
								 */
								Intent loadIntent = Audio482625_PlaylistManager
										.createLoadIntent(this,
												"Audio482625_playlist.json");
								intent.putExtra("com.zenbelio.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(
												this,
												RequestCodes.next(),
												loadIntent, 0));

								/*
								 * The cache service sends this intent to start
								 * playing the track.
								 */
								PendingIntent trackIntent
										= PendingIntent.getService(
										this, requestId, intent, 0);
								if (trackIntent != null) {
									if (cacheService != null) {
										cacheService
												.startDownload(trackItem.uri,
														false, true,
														trackIntent);
									} else {
										intent = new Intent(
												"com.zenbelio.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra(
												"com.zenbelio.extra.FROM_URI",
												trackItem.uri);
										intent.putExtra(
												"com.zenbelio.extra.AUTOPLAY",
												true);
										intent.putExtra(
												"com.zenbelio.extra.AUTOPLAY_INTENT",
												trackIntent);
										startService(intent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					return true;
				}

				// Download only: the bound cache service downloads directly, otherwise a DOWNLOAD
				// intent with AUTOPLAY false is sent. Live streams and items that cannot be
				// downloaded are skipped.
				case 12: {
					/*
					 * Download for offline play.
					 */
					if (playlist != null) {
						AudioItem trackItem = playlist
								.getItem(menuItem);
						if (trackItem != null) {
							if (trackItem.isDownloadable() &&
									!trackItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(
											trackItem.uri);
									return true;
								}

								Intent intent = new Intent(
										"com.zenbelio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.zenbelio.extra.FROM_URI",
										trackItem.uri);
								intent.putExtra(
										"com.zenbelio.extra.AUTOPLAY",
										false);
								startService(intent);
								return true;
							}
						}
					}
					return true;
				}

				// Cancelling needs a bound cache service; without one the item does nothing.
				case 13: {
					/*
					 * Cancel the download.
					 */
					if (playlist != null && cacheService != null) {
						AudioItem trackItem =
								playlist.getItem(menuItem);
						if (trackItem != null) {
							cacheService
									.cancelDownload(trackItem.uri);
							return true;
						}
					}
					return true;
				}

				case 14:

				case 15: {
					/*
					 * Play
					 */
					playTrack(menuItem);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}

				// Pause only acts when the service holds this playlist and the row is its current
				// track, so pausing any other row does nothing.
				case 16: {
					/*
					 * Pause
					 */
					boolean pauseCurrent = false;
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(
									audioService.getPlaylist())) {
								if (playlist.isCurrent(menuItem)) {
									pauseCurrent = true;
								}
							}
						}
					}

					if (pauseCurrent) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					return true;
				}

				// Stop follows the same rule as pause: only the current row of this playlist stops
				// the service.
				case 17: {
					/*
					 * Stop
					 */
					boolean stopCurrent = false;
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(
									audioService.getPlaylist())) {
								if (playlist.isCurrent(menuItem)) {
									stopCurrent = true;
								}
							}
						}
					}

					if (stopCurrent) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					return true;
				}

				// Resets the row to its start: for the track being played the service seeks to 0,
				// and the cache's stored progress for the row's uri is set to 0 when the cache
				// service is bound. Rows are then redrawn.
				case 18: {
					/*
					 * Reset the playback position.
					 */
					if (audioService == null || playlist == null) {
						return true;
					}

					boolean serviceIsPlaying = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrent(menuItem)) {
							serviceIsPlaying = true;
						}
					}

					boolean needRefresh = false;
					if (serviceIsPlaying) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(
									playlist.getUri(
											menuItem),
									0);
						}
						needRefresh = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(
									playlist.getUri(
											menuItem),
									0);
							needRefresh = true;
						}
					}

					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}

					return true;
				}

				// Deletes the cached file through the bound service, or through a DELETE intent
				// when not bound.
				case 19: {
					/*
					 * Delete the cached file.
					 */
					if (playlist != null) {
						AudioItem trackItem =
								playlist.getItem(menuItem);
						if (trackItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(
										trackItem.uri);
								return true;
							}

							Intent intent = new Intent(
									"com.zenbelio.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.zenbelio.extra.FROM_URI",
									trackItem.uri);
							startService(intent);
							return true;
						}
					}
					return true;
				}

				// Shares a single row using the same text format as getListeningText.
				case 4: {
					if (shareContextEnabled) {
						Intent share = null;
						if (playlist != null) {
							AudioItem currentItem = playlist
									.getItem(menuItem);
							if (currentItem != null) {
								String nowListeningText = getListeningText(
										currentItem);
								if (nowListeningText.length() == 0) {
									nowListeningText =
											getString(
													R.string.listening_to,
													ThemeColors.getName(this,
															defaultColor));
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType(
										"text/plain");
								share.putExtra(Intent.EXTRA_TEXT,
										nowListeningText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
						}
					}
					return true;
				}

				// Ringtone flow: the system setting permission comes first, through
				// requestWriteSettingsPermission and onActivityResult, then storage permission and
				// setting the sound in setRingtoneWithPermission. Groups 2 and 3 do the same for
				// notification and alarm.
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, menuItem);
						} else {
							requestWriteSettingsPermission(1, menuItem);
						}
					}
					return true;
				}

				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, menuItem);
						} else {
							requestWriteSettingsPermission(2, menuItem);
						}
					}
					return true;
				}

				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, menuItem);
						} else {
							requestWriteSettingsPermission(3, menuItem);
						}
					}
					return true;
				}

				case 6: {
					if (playlist != null) {
						AudioItem trackItem = playlist
								.getItem(menuItem);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							/*
							 * The info is fetched when the progress dialog
							 * is prepared.
							 */
							pendingItem = trackItem;
							showDialog(NEW_TRACK_INFO_DIALOG);
						}
					}
					return true;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}
		}

		// A menu item id of -1 carries no track position, so it goes to the superclass.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch(dialogId) {
			case TRACK_INFO_DIALOG:
				// Preparation is skipped unless the dialog is meant to be showing and its view was
				// inflated by onCreateDialog.
				if (!showingTrackInfo) {
					return;
				}
				if (trackInfoView == null) {
					return;
				}

				TextView textView = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = trackInfoTitle;
					// An empty title is replaced by the track_has_no_title text.
					if (text == null || text.length() == 0) {
						text = getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows its heading, divider line and text only when its
				// value is non-empty, and hides all three otherwise; the album, year, stream and
				// description sections repeat this pattern.
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						/*
						 * Restore the saved scroll position once laid out.
						 */
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out;
							// scrolling earlier would be clamped to the old, smaller content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;

			case NEW_TRACK_INFO_DIALOG: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams fetch stream statistics unless this uri failed last time. An
					// empty or missing result marks the uri as failed, and the dialog shows
					// whatever info is available.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							OnFetchResult shoutcastCallback =
									new OnFetchResult() {
								@Override
								public void onFetchResult(LoadTask task,
														  Object result) {
									ShoutcastInfo info = null;
									if (result instanceof ShoutcastInfo) {
										info = (ShoutcastInfo) result;
									}
									if (info == null || info == ShoutcastInfo.empty()) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, info);
								}

								@Override
								public boolean isLoading() {
									return currentTask != null;
								}
							};
							MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastCallback);
							currentTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
							return;
						}
						/*
						 * This stream has already failed, so show what we
						 * have right away.
						 */
						showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}
					pendingItem = item;
					OnFetchResult metadataCallback = new OnFetchResult() {
						@Override
						public void onFetchResult(LoadTask task,
												  Object result) {
							// Tag data goes on only when the result is TrackTags; any other result
							// passes null.
							new Audio482625$17(Audio482625.this, item).onInfoLoaded(result instanceof TrackTags
									? (TrackTags) result : null);
						}

						@Override
						public boolean isLoading() {
							return currentTask != null;
						}
					};
					// Bundled assets are opened from the playlist folder when one is set: folder
					// "sounds" and uri "a.mp3" give "sounds/a.mp3". Other items are fetched from
					// their uri.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
						currentTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							String path = folder != null && !"".equals(folder)
									? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								// On an open failure the dialog still switches to showing the
								// item's own details, posted so the change happens after this
								// preparation.
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
							return;
						}
					}
					StreamInfoTask streamTask = new StreamInfoTask(metadataCallback);
					currentTask = streamTask;
					streamTask.execute(new String[]{item.uri});
					return;
				}
				if (handler != null) {
					// With no item to fetch, the progress dialog is removed on a later message
					// rather than during its own preparation.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(NEW_TRACK_INFO_DIALOG);
						}
					});
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null) {
				// Sequential checks the off item and any other order checks the on item.
				Playlist.PlayOrder shuffle = getShuffleMode();
				int checkedId = shuffle ==
						Playlist.PlayOrder.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem submenuItem = shuffleSubmenu.findItem(
						checkedId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				// Off is the default check; only ONE_TRACK and ALL_TRACKS pick another item.
				int checkedId = R.id.repeat_mode_off;
				switch (repeat) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem submenuItem = repeatSubmenu.findItem(
						checkedId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			// Request codes 1 to 3 are the ringtone type codes set by setRingtoneWithPermission,
			// and a grant sets the sound for the stored track.
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared after every result, granted or not, and also after codes
		// handled by the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with the START action creates the service if needed. bindRequested guards
		// against binding again when playTrack has already bound.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.zenbelio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.zenbelio.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zenbelio.broadcast.STATE_CHANGED");
			filter.addAction("com.zenbelio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenbelio.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenbelio.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenbelio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcaster.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zenbelio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenbelio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcaster.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zenbelio.Audio482625.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenbelio.Audio482625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenbelio.Audio482625.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenbelio.Audio482625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenbelio.Audio482625.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcaster.registerReceiver(playlistReceiver, filter);
			}
		}

		// The cache service is bound on every start because onStop always unbinds it;
		// cacheConnection then merges this activity's cache file and resyncs.
		if (!cacheBound) {
			bindService(new Intent("com.zenbelio.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zenbelio.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zenbelio.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.zenbelio.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zenbelio.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zenbelio.AudioCache.broadcast.DELETED");
			filter.addAction("com.zenbelio.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcaster.registerReceiver(cacheReceiver, filter);
		}

		// The player bar is refreshed straight away, before any service connects, which shows the
		// no-track state until onServiceConnected runs.
		updatePlayerUi();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the scroll position each time the activity pauses, for refreshList to restore.
		savePlaybackState();

		retaining = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable list, an EXPANDED status expands again and a SAVED status
		// reloads with a 24-hour maximum age.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio482625_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// 24 × 60 × 60 × 1000 is 86,400,000, which fits in an int before being widened to
				// long.
				long maxAge24Hours = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge24Hours);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// The playlist is saved unless the manager is already saving or expanding, in which
			// case that work writes the file.
			if (!Audio482625_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			localBroadcaster.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The player is unbound only when a bind was requested, and both flags are reset so
		// onStart binds again.
		if (bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcaster.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcaster.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcaster.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title view and seek bar are dropped here, and the next lookup finds them
		// again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause resets the
		// flag.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while the track info dialog is showing;
		// otherwise the last stored value is written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView =
						trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int statusBackgroundColor,
										int toolbarTextColor) {
		// -1 means no status colour was supplied, so the player bar keeps its background; the text
		// colour is always passed to applyTheme, where -1 also means derive it from the theme.
		if (statusBackgroundColor != -1) {
			barColor = statusBackgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(
					R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(barColor);
			}
		}

		applyTheme(toolbarTextColor);
	}

	@Override
	public void onItemSelected(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the row position, which
		// is how onContextItemSelected decodes the choice.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem trackItem = playlist.getItem(position);
		if (trackItem != null) {
			menu.setHeaderTitle(trackItem.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			// The ringtone entry is offered only on devices with a phone, matching the check in
			// setRingtoneOfType.
			if (isPhoneAvailable()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareContextEnabled) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands over the activity's playlist and plays its current index, or 0 when there
			// is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra("com.zenbelio.extra.TRACK_INDEX",
							playlist != null ? playlist
									.getCurrentIndex() : 0);
					intent.putExtra("com.zenbelio.extra.PLAYER_TYPE",
							0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// With the service on this list, previous and next are sent to the service.
				// Otherwise only the playlist's own cursor moves and the rows are redrawn, with no
				// audio started.
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist
								.advance(
										Playlist
												.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between sequential and shuffle and shows a toast
				// naming the new mode.
				Playlist.PlayOrder currentMode = getShuffleMode();
				if (currentMode == Playlist.PlayOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				// The repeat button cycles off to one track, one track to all tracks, and all
				// tracks back to off.
				switch (currentMode) {
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}

					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}

					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * False for a null uri or for the uri whose last fetch failed, true for anything else.
	 */
	boolean isNewBadHtml(String uri) {
		boolean response = false;
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				/*
				 * This address hasn't failed last time, so it is worth trying.
				 */
				response = true;
			}
		}
		return response;
	}

	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		// An empty result is detected by comparing against ShoutcastInfo.empty() by identity. With
		// info, the song title follows the track title after a blank line, and the statistics text
		// lists status, current and unique listeners, peak, maximum and bitrate, one per line.
		if (info != null && info != ShoutcastInfo.empty()) {
			String divider = System
					.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + divider + divider + info.getSongTitle()
					: item.title;
			shoutcastText = getString(info.status != 0 ?
					R.string.metadata_status_online : R.string
					.metadata_status_offline)
					+ divider + getString(
					R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners),
					Integer.valueOf(info.uniqueListeners))
					+ divider + getString(
					R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))
					+ divider + getString(
					R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))
					+ divider + getString(
					R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared, so those sections stay hidden for this item while
		// the description comes from the item itself.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item,
			final ShoutcastInfo info) {
		// The task and pending item are cleared before posting, so isLoading reports false and a
		// later recreation does not restart the fetch.
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is filled and shown,
					// and the scroll offset starts at 0 for the new content.
					removeDialog(NEW_TRACK_INFO_DIALOG);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	void stopBlinking() {
		// Does nothing until the time view has been looked up. Otherwise it stops the blinker and
		// leaves the time visible whichever phase it was in.
		if (blinker == null || currentTimeView == null) {
			return;
		}

		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

}
