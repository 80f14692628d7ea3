/*
 * Shows an audio playlist with a control bar and drives playback by sending intents to a bound
 * AudioService, whose broadcasts update the seek bar, times, title and buttons. The playlist is
 * built at once from resource arrays or loaded, expanded and saved by the playlist manager
 * service, whose broadcasts pass the result through adoptPlaylist and refreshList. Each broadcast
 * from the bound cache service reruns CacheSyncTask to reconcile per-track cache states. Shuffle
 * and repeat modes live in shared preferences and are copied onto the local and service playlists.
 * onStart binds and registers; onStop releases.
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
import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * Acts as its own click listener for the control bar buttons and as the adapter's item and
 * context-menu listener, so row taps arrive in onItemSelected and row long-presses in
 * onCreateItemContextMenu.
 */
public class Audio482620 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; it is only consulted by
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set false in onCreate; refreshList and onServiceConnected both read it and clear it after
	 * use, so an autoplay of track 0 happens at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
	 * refreshList or onServiceConnected first has both a playlist and a service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle; compared against the no_track string to decide whether
	 * the title may be replaced, and saved across recreation as StatusText.
	 */
	private String statusText;
	private PlayerType playerType;
	private MenuItem refreshMenuItem;
	/**
	 * True when updateRefreshMenu ran before the refresh menu item existed; onCreateOptionsMenu
	 * replays the spinner once the item is inflated.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set from playlistExpandable in
	 * onCreate and saved across recreation.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareOption;
	private boolean blinkVisible;
	int themeIndex;
	boolean showingTrackInfo;
	/**
	 * Ringtone request type (1 ringtone, 2 notification, 3 alarm) kept across the permission
	 * dialogs and the system settings screen; -1 means no request is pending.
	 */
	private int pendingRequestCode;
	/**
	 * Playlist index the pending ringtone request applies to; -1 when nothing is pending. Cleared
	 * together with pendingRequestCode.
	 */
	private int pendingRequestItem;
	/**
	 * The track-info fields below are filled by showTrackInfo or TrackInfoListener, read by
	 * onPrepareDialog for dialog 2, and saved in onSaveInstanceState so the dialog survives
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for progress dialog 3; saved as a parcelable so a
	 * recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrack;
	/**
	 * The running metadata task, if any; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	LoadTask metadataTask;
	/**
	 * Uri of the last live stream whose metadata fetch returned nothing; isNewHtml compares
	 * against it so that stream is not fetched again. Written from a task callback and read by
	 * onPrepareDialog.
	 */
	volatile String lastBadHtml;
	private Toast toast;
	/**
	 * ARGB colour for active controls; replaced by applyThemeColors once the toolbar theme or
	 * swatch is known.
	 */
	private int accentTint;
	/**
	 * ARGB colour for idle shuffle and repeat indicators; applyThemeColors derives it from the
	 * toolbar style's secondary colour when one exists.
	 */
	private int inactiveTint;
	private int toolbarColor;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheInterface cacheHolder;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop; audioService itself is
	 * not cleared at those points.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind twice and onStop unbinds even a binding still pending.
	 */
	private boolean bindRequested;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * At most one cache sync runs: syncCache cancels the previous task before starting a new one,
	 * and onStop cancels it.
	 */
	private Audio482620.CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Created with the activity, so its runnables run on the main thread; showTrackInfo and the
	 * track-info runnables use it to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation;
	private Playlist playlist;
	private boolean retainingInstance;
	/**
	 * Blinks the current-time label while playback of this playlist is paused; started on the
	 * Paused state and stopped by stopBlinking.
	 */
	private BlinkTimer blinker;

	/**
	 * Sets defaults; -1 means unset for themeIndex (resolved in onCreate), the pending ringtone
	 * request, displayRotation and autoPlayTrack.
	 */
	public Audio482620 () {
		super();
		themeIndex = -1;
		pendingRequestCode = -1;
		pendingRequestItem = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		accentTint = 0xDFFFFFFF;
		inactiveTint = 0xDFFFFFFF;
		serviceBound = false;
		bindRequested = false;
		ringtoneMenuEnabled = true;
		notificationMenuEnabled = true;
		alarmMenuEnabled = true;
		shareMenuEnabled = true;
		shareOption = true;
		blinkVisible = false;
		displayRotation = -1;
		autoPlayTrack = -1;
		// Each tick flips the label: with blinkVisible false the label is hidden and the flag
		// becomes true, so the next tick shows it again, alternating hidden and visible.
		// stopBlinking restores VISIBLE.
		blinker = new BlinkTimer(new Runnable(){
			@Override
			public final void run () {
				if (Audio482620.this.currentTimeView != null) {
					Audio482620.this.currentTimeView
							.setVisibility(Audio482620.this.blinkVisible ? View.VISIBLE
									: View.INVISIBLE);
					Audio482620.this.blinkVisible = !Audio482620.this.blinkVisible;
				}
			}
		});
	}

	/**
	 * Applies the order to the local playlist, then to the service's playlist, updates the
	 * indicator, persists it and shows the optional confirmation toast.
	 */
	private void setShuffleMode (Playlist.PlayOrder newOrder,
			String confirmation) {
		if (playlist != null) {
			playlist.playOrder = newOrder;
			if (newOrder == Playlist.PlayOrder.SHUFFLE) {
				// Shuffle the playlist to start.
				playlist.shuffle();
			}
		}

		// The service may hold a different playlist than this screen; its order is changed
		// regardless.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if ((servicePlaylist != null)) {
			servicePlaylist.playOrder = newOrder;
			// A service playlist with the same tracks as the local one is not shuffled a second
			// time; with no local playlist, or different tracks, the service list is shuffled
			// itself.
			if ((newOrder == Playlist.PlayOrder.SHUFFLE)
					&& ((playlist != null) ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				// Shuffle the playlist to start.
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(newOrder);

		// Stored under PLAYLIST_MODE in the shared file; getShuffleMode reads this back, so the
		// stored value is what later code treats as the current order.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefEd = prefs.edit();
			if (prefEd != null) {
				prefEd.putString("PLAYLIST_MODE", newOrder.name());
				// commit writes synchronously, so a following getShuffleMode already sees the new
				// value.
				prefEd.commit();
			}
		}

		if ((confirmation != null) && (confirmation.length() > 0)) {
			showToast(confirmation);
		}
	}

	/**
	 * SEQUENTIAL and unknown orders reset the shuffle icon with the inactive tint; SHUFFLE keeps
	 * the current drawable and uses the accent tint.
	 */
	private void updateShuffleIndicator (Playlist.PlayOrder newOrder) {
		ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			int tint;
			switch (newOrder) {
			case SEQUENTIAL:
				v.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				tint = inactiveTint;
				break;

			case SHUFFLE:
				tint = accentTint;
				break;

			default:
				v.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			v.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service first, then on the local playlist, so both agree even when they
	 * are different objects, then persists it under REPEAT_MODE.
	 */
	private void setRepeatMode (Playlist.RepeatMode newMode, String confirmation) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefEd = prefs.edit();
			if (prefEd != null) {
				prefEd.putString("REPEAT_MODE", newMode.name());
				prefEd.commit();
			}
		}

		if ((confirmation != null) && (confirmation.length() > 0)) {
			showToast(confirmation);
		}
	}

	/**
	 * OFF uses the plain repeat icon with the inactive tint; ONE_TRACK switches to the repeat-one
	 * icon; ONE_TRACK and ALL_TRACKS both end with the accent tint applied by the SRC_IN filter at
	 * the bottom.
	 */
	private void updateRepeatIndicator (Playlist.RepeatMode newMode) {
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			int tint;
			switch (newMode) {
			case OFF:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = inactiveTint;
				break;

			case ONE_TRACK:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = accentTint;
				break;

			case ALL_TRACKS:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tint = accentTint;
				break;

			default:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			v.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the main-thread handler,
	 * because callers include task callbacks. The posted code removes progress dialog 3, fills the
	 * track-info fields and shows dialog 2.
	 */
	void showTrackInfo (final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
		metadataTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable(){
				@Override
				public final void run () {
					Audio482620.this.removeDialog(3);

					String shoutcastText = "";
					// Compared by reference with ShoutcastInfo.empty(), so only that shared empty
					// instance or null skips the stream statistics.
					if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
						String sep = System.getProperty("line.separator");
						// With a song title the dialog title becomes the playlist title, two line
						// separators, then the song title; otherwise just the playlist title.
						if (shoutcastInfo.getSongTitle().length() > 0) {
							Audio482620.this.trackInfoTitle = (trackItem.title + sep + sep + shoutcastInfo
									.getSongTitle());
						} else {
							Audio482620.this.trackInfoTitle = trackItem.title;
						}
						// A non-zero status reads as online; the listener, peak, max and bitrate
						// lines follow, one per line separator.
						shoutcastText = Audio482620.this.getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ sep
								+ Audio482620.this.getString(
										R.string.metadata_current_listeners,
										Integer.valueOf(shoutcastInfo.currentListeners),
										Integer.valueOf(shoutcastInfo.uniqueListeners))
								+ sep
								+ Audio482620.this.getString(
										R.string.metadata_peak_listeners,
										Integer.valueOf(shoutcastInfo.peakListeners))
								+ sep
								+ Audio482620.this.getString(
										R.string.metadata_max_listeners,
										Integer.valueOf(shoutcastInfo.maxListeners))
								+ sep
								+ Audio482620.this.getString(
										R.string.metadata_bitrate,
										Integer.valueOf(shoutcastInfo.bitrate));
					} else {
						Audio482620.this.trackInfoTitle = trackItem.title;
					}
					Audio482620.this.trackInfoShoutcast = shoutcastText;

					// Streams supply no artist, album or year, so these are blanked and
					// onPrepareDialog hides their sections.
					Audio482620.this.trackInfoArtist = "";

					Audio482620.this.trackInfoAlbum = "";

					Audio482620.this.trackInfoYear = "";

					Audio482620.this.trackInfoDescription = trackItem.description;

					Audio482620.this.trackInfoScrollY = 0;

					Audio482620.this.showingTrackInfo = true;
					Audio482620.this.showDialog(2);
					Audio482620.this.isNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml. Example: once stream X returned
	 * no metadata, lastBadHtml is X, so isNewHtml(X) is false and onPrepareDialog shows empty info
	 * without fetching.
	 */
	private boolean isNewHtml (String url) {
		return (url != null) && (!url.equals(lastBadHtml));
	}

	/**
	 * Receives results for non-live tracks from AssetInfoTask or StreamInfoTask and shows dialog 2
	 * with them; it also clears the outer activity's fetch state through the enclosing instance.
	 */
	private class TrackInfoListener implements MetadataFetchTaskListener {
		private AudioItem track;
		private Audio482620 activity;

		TrackInfoListener (Audio482620 activity, AudioItem track) {
			this.activity = activity;
			this.track = track;
		}

		@Override
		final public void onTaskComplete (String title, String album, String artist, String year) {
			metadataTask = null;
			pendingTrack = null;
			if (activity != null) {
				activity.removeDialog(3);
				// An empty or null title from the metadata falls back to the playlist's title.
				activity.trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : track.title;
				activity.trackInfoAlbum = album;
				activity.trackInfoArtist = artist;
				activity.trackInfoYear = year;
				// Cleared so statistics left from a previous stream do not appear for this track.
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = track.description;
				activity.trackInfoScrollY = 0;
				activity.showingTrackInfo = true;
				activity.showDialog(2);
			}
		}
	}

	/**
	 * Receives the Shoutcast result for a live stream and forwards it to showTrackInfo.
	 */
	private class TrackLoadListener implements LoadTaskListener {
		private AudioItem trackItem;
		private Audio482620 activity;

		TrackLoadListener (Audio482620 activity, AudioItem trackItem) {
			this.activity = activity;
			this.trackItem = trackItem;
		}

		@Override
		final public void onTaskComplete (ShoutcastInfo shoutcastInfo) {
			if (activity != null) {
				// Remember a stream that gave no metadata so it is not fetched again
				if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
					lastBadHtml = trackItem.uri;
				}
				activity.showTrackInfo(this.trackItem, shoutcastInfo);
			}
		}
	}

	/**
	 * Used when an asset cannot be opened: shows the dialog with only the playlist's own title and
	 * description.
	 */
	private class TrackInfoRunnable implements Runnable {
		private Audio482620 activity;
		private AudioItem track;

		TrackInfoRunnable (Audio482620 activity, AudioItem track) {
			this.activity = activity;
			this.track = track;
		}

		@Override
		public void run () {
			activity.showTrackInfo(track, null);
		}
	}

	/**
	 * Used when dialog 3 is prepared with no pending track: just dismisses the progress dialog.
	 */
	private class TrackInfoErrorRunnable implements Runnable {
		private Audio482620 activity;

		TrackInfoErrorRunnable (Audio482620 activity) {
			this.activity = activity;
		}

		@Override
		public void run () {
			activity.removeDialog(3);
		}
	}

	/**
	 * Records the request first so the dialog callbacks and onRequestPermissionsResult can finish
	 * it. The type doubles as the permission request code, which is how onRequestPermissionsResult
	 * maps the answer back to a ringtone type.
	 */
	final private void requestStoragePermission (int type, int index) {
		pendingRequestCode = type;
		pendingRequestItem = index;
		// Without WRITE_EXTERNAL_STORAGE the request goes through the system prompt, preceded by
		// an explanation dialog when the platform says a rationale should be shown.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user, then request the permission
				// if the user agrees.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick (DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									Audio482620.this.pendingRequestCode = -1;
									Audio482620.this.pendingRequestItem = -1;
									return;

								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission.
									ActivityCompat.requestPermissions(
											Audio482620.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											Audio482620.this.pendingRequestCode);
									return;

								default:
									Audio482620.this.pendingRequestCode = -1;
									Audio482620.this.pendingRequestItem = -1;
									return;
								}
							}
						},
						new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel (DialogInterface dialog) {
								Audio482620.this.pendingRequestCode = -1;
								Audio482620.this.pendingRequestItem = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestItem = -1;
		}
	}

	/**
	 * A textColor of -1 means derive it from the toolbar theme; if that theme attribute is
	 * missing, accentTint keeps its previous value. inactiveTint starts as the accent and becomes
	 * the style's secondary colour when the theme resolves.
	 */
	private void applyThemeColors (int textColor) {
		if (textColor == -1) {
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, attr));
				accentTint = textColor;
			}
		} else {
			accentTint = textColor;
		}
		inactiveTint = accentTint;
		int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, attr), accentTint);
		}

		// Play, pause, prev, next, title and times take the accent colour; the shuffle and repeat
		// indicators start inactive until their update methods retint them.
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentTint);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentTint);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentTint);
		}
	}

	@Override
	public final void onItemSelected (int index) {
		// Negative indexes, which the adapter may report for no row, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics () {
		return getString(R.string.Audio482620_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics () {
		return "Audio";
	}

	/**
	 * Builds the share text. A titled item becomes title plus the non-empty parts of album, artist
	 * and shoutcast in parentheses, e.g. title Intro, album A, no artist, shoutcast S gives "Intro
	 * (A, S)"; remote items then get their uri appended after a space. An untitled item uses only
	 * its uri.
	 */
	private String describeItem (AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			listeningTo = item.title;
			if ((listeningTo != null) && (listeningTo.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String shoutcast = item.shoutcastInfo;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasShoutcast = (shoutcast != null)
						&& (shoutcast.length() > 0);
				if ((hasAlbum) || (hasArtist) || (hasShoutcast)) {
					String info = listeningTo + " (";
					if (hasAlbum) {
						info += album;
						if (hasArtist) {
							info += ", " + artist;
						}
						if (hasShoutcast) {
							info += ", " + shoutcast;
						}
					} else if (hasArtist) {
						info += artist;
						if (hasShoutcast) {
							info += ", " + shoutcast;
						}
					} else if (hasShoutcast) {
						info += shoutcast;
					}
					info += ")";
					listeningTo = info;
				}
				if (item.isRemote()) {
					String fn = item.uri;
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += fn;
				}
			} else {
				listeningTo = "";
				String fn = item.uri;
				if ((fn != null) && (fn.length() > 0)) {
					listeningTo = item.uri;
				}
			}
		}

		// The result is wrapped in the listening_to format string in every case, including a null
		// item.
		return getString(R.string.listening_to, listeningTo);
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity () {
		return false;
	}

	@Override
	protected boolean isParentReachable () {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; maxAge is in
	 * milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	final private void loadPlaylist (long maxAge) {
		Intent loadIntent = new Intent(
				"com.zenbelio.Audio482620.PlaylistManager.action.LOAD", null,
				this, Audio482620_PlaylistManager.class);
		loadIntent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME",
				"Audio482620_playlist.json");
		loadIntent.putExtra(
				"com.zenbelio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Builds an empty playlist carrying the id, stored modes and this class name, hands it to the
	 * manager as the current playlist, then asks the service to fill it from the four resource
	 * arrays and save it. The refresh spinner starts here and stops on PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING.
	 */
	final private void expandPlaylist () {
		Intent expandIntent = new Intent(
				"com.zenbelio.Audio482620.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio482620_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio482620/playlist_914456_672437_482620";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		// Set order and repeat modes and the activity class name
		expander.playOrder = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();

		// Handed over before the intent is sent, through a static on the manager class rather than
		// as an intent extra.
		Audio482620_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra(
				"com.zenbelio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio482620_track_files);
		expandIntent
				.putExtra(
						"com.zenbelio.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio482620_track_titles);
		expandIntent.putExtra("com.zenbelio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482620_track_descriptions);
		expandIntent.putExtra(
				"com.zenbelio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio482620_track_types);
		expandIntent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", "Audio482620_playlist.json");
		expandIntent.putExtra("com.zenbelio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshMenu();
	}

	/**
	 * The playlist travels to the manager through the same static as in expandPlaylist; only the
	 * filename goes in the intent.
	 */
	final private void savePlaylist () {
		Intent saveIntent = new Intent(
				"com.zenbelio.Audio482620.PlaylistManager.action.SAVE", null,
				this, Audio482620_PlaylistManager.class);
		saveIntent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME",
				"Audio482620_playlist.json");
		Audio482620_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * One listener serves both buttons; callers tell them apart by the which argument. Back or
	 * outside taps go to the cancel listener instead.
	 */
	private void showConfirmDialog (String message,
			DialogInterface.OnClickListener handler,
			DialogInterface.OnCancelListener canceler) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(canceler).create().show();
	}

	/**
	 * Creates the adapter on first call and afterwards only swaps its playlist, so the
	 * RecyclerView keeps its adapter. Scroll position comes from listIndex, which
	 * savePlaybackState writes.
	 */
	final private void refreshList () {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio482620));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// Autoplay starts only when the service is stopped, or paused on a different playlist,
			// so a session already running or paused on this playlist is not restarted. The flags
			// are cleared either way.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| ((audioService.isPaused()) && (!samePlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| ((audioService.isPaused()) && (!samePlaylist))) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Moves the playlist cursor before anything else, so the index changes even when the item
	 * lookup or the missing service makes the method return early.
	 */
	private void playTrack (int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(track) : null;

		if ((item == null) || (audioService == null)) {
			return;
		}

		// The service gets this screen's playlist object, a fresh retry count and autoplay off
		// before the play intent is sent.
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoPlay(false);
		Intent playIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
		playIntent.putExtra("com.zenbelio.extra.TRACK_INDEX", track);
		startService(playIntent);
		// Clearing the cached title view makes updatePlayerUi treat the title as unknown and take
		// the service's now-playing text.
		trackTitleView = null;
		// audioService can still be set while serviceBound is false, after onServiceDisconnected
		// or onStop, so the binding is requested again and onServiceConnected refreshes the UI.
		if (!serviceBound) {
			bindRequested = true;
			bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
		} else {
			updatePlayerUi();
		}
	}

	/**
	 * True only when the service's playlist counts as this screen's playlist; broadcasts and
	 * controls are ignored or reset when another screen's session is playing.
	 */
	private boolean isPlayingCurrent () {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService
				.getPlaylist())));
	}

	/**
	 * Exactly one of play and pause is shown: pause only while playing and on this playlist.
	 */
	private void updatePlayPauseButtons (boolean playing) {
		if ((playing) && (isPlayingCurrent())) {
			playing = true;
		} else {
			playing = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Views are found lazily and cached; onStop does not clear this one, so it survives restarts
	 * of the same activity.
	 */
	private void setCurrentTime (String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime (String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Looks the seek bar up afresh each call because onStop nulls it. Without a service or on
	 * another playlist everything resets to the idle state; otherwise the bar, times and title
	 * follow the service.
	 */
	private void updatePlayerUi () {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || (!isPlayingCurrent())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when it is unknown: view not yet cached, no status
				// yet, or showing no_track. An error message from the ERROR broadcast therefore
				// stays visible.
				if ((trackTitleView == null)
						|| (statusText == null)
						|| (statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPos = audioService.getPosition();
				String timeStr;
				// A position of -1 means the service has none yet; the bar and label show zero.
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					timeStr = TimeFormatter.format(seekPos);
				} else {
					seekBar.setProgress(0);
					timeStr = "0:00";
				}
				setCurrentTime(timeStr);

				int duration = audioService.getDuration();
				if (duration != -1) {
					timeStr = TimeFormatter.format(duration);
				} else {
					timeStr = "0:00";
				}
				setTotalTime(timeStr);

				// Polling starts only while playing; progressUpdater then reschedules itself each
				// second until playback stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public final void onProgressChanged (SeekBar seekBar,
						int progress, boolean fromUser) {
					// Only user drags seek; setProgress calls from polling and broadcasts report
					// fromUser false and so do not loop back into seekTo. On another playlist the
					// label moves but the service is not touched.
					if ((fromUser) && (Audio482620.this.audioService != null)) {
						if (Audio482620.this.isPlayingCurrent()) {
							Audio482620.this.audioService.seekTo(progress);
						}
						Audio482620.this.setCurrentTime(TimeFormatter
								.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch (SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch (SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Does nothing before the time view is cached, leaving the blinker running in that case.
	 */
	final void stopBlinking () {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service once a second while it plays, updating bar and label; when playback stops
	 * it stops rescheduling itself.
	 */
	private Runnable progressUpdater = new Runnable(){
		@Override
		public void run () {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					Audio482620.this.setCurrentTime(TimeFormatter
							.format(seekPos));
				} else {
					seekBar.setProgress(seekPos);
					Audio482620.this.setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * A single Toast is reused, so quick toggles replace the text instead of queueing several
	 * toasts.
	 */
	private void showToast (String message) {
		// Null or empty messages, which the options menu handlers pass as null, show nothing.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. The outcome is
		// decided by checking canWriteSettings again, not by resultCode; if granted with a request
		// pending, the flow continues to the storage permission.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRequestItem != -1)) {
					requestStoragePermission(pendingRequestCode,
							pendingRequestItem);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestItem = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	@Override
	public void onClick (View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		// Play resumes this playlist at its current index, or 0 without a playlist, after handing
		// the playlist to the service.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent.putExtra("com.zenbelio.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.zenbelio.extra.PLAYER_TYPE",
						0);
				startService(playIntent);
				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (viewId == R.id.prev) {
			// On this playlist the service moves tracks; otherwise only the local cursor moves and
			// the rows are redrawn, without starting playback.
			if (isPlayingCurrent()) {
				Intent prevIntent = new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrent()) {
				Intent nextIntent = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored value rather
			// than the playlist field.
			Playlist.PlayOrder order = getShuffleMode();
			if (order == Playlist.PlayOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlayOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
			// confirmation toast.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The menu item id carries the playlist index and the group id the action, as set up by
	 * onCreateItemContextMenu. Id -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:
			if (this.ringtoneMenuEnabled) {
				// Before Android M, or once WRITE_SETTINGS is granted, go straight to the storage
				// permission step; otherwise the settings permission is requested first and
				// onActivityResult resumes the flow.
				if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (canWriteSettings())) {
					requestStoragePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
				return true;
			}
			break;

		case 2:
			if (this.notificationMenuEnabled) {
				if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (canWriteSettings())) {
					requestStoragePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
				return true;
			}
			break;

		case 3:
			if (this.alarmMenuEnabled) {
				if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (canWriteSettings())) {
					requestStoragePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
				return true;
			}
			break;

		case 4:
			// Shares the described track as plain text; when the playlist or item is missing a
			// toast is shown and the case reports the item handled anyway.
			if (this.shareMenuEnabled) {
				Intent shareIntent = null;
				AudioItem track = null;
				if (playlist != null) {
					track = playlist.getItem(index);
					if (track != null) {
						String listeningTo = describeItem(track);
						if (listeningTo.length() == 0) {
							listeningTo = getString(
									R.string.listening_to,
									ThemeColors.getName(this,
											themeIndex));
						}
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT",
								listeningTo);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
				break;
			}
			break;
		case 14:
		case 15:
			playTrack(index);
			eventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only when the long-pressed row is the service's current track on this
		// playlist; otherwise the case breaks and the method still returns true.
		case 16:
			if ((audioService != null) && (playlist != null)
					&& (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrent(index))) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			break;
		case 17:
			if ((audioService != null) && (playlist != null)
					&& (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrent(index))) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
				return true;
			}
			break;
		// Restart: for the current track the service seeks to 0 and cached progress is reset; for
		// any other row only the cached progress is reset, which needs the cache service.
		case 18:
			if ((audioService != null) && (playlist != null)) {
				boolean changed = false;
				if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrent(index))) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(this.playlist.getUri(index), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(index), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 11:
			if (this.playlist != null) {
				AudioItem selTrack = this.playlist.getItem(index);
				if ((selTrack != null) && (selTrack.isDownloadable())
						&& (!selTrack.type.isLiveStream())) {
					// Separate request codes keep the two PendingIntents distinct, since Android
					// reuses a PendingIntent whose request code and intent match, ignoring extras.
					int requestCode = RequestCodes.next();
					Playlist streamList = this.playlist;
					String title = selTrack.title;
					Intent playIntent = new Intent(
							"com.zenbelio.audio.action.PLAY", null, this,
							com.zenbelio.AudioService.class);
					playIntent.putExtra("com.zenbelio.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.zenbelio.extra.PLAYER_TYPE",
							0);
					if (streamList != null) {
						playIntent.putExtra("com.zenbelio.extra.PLAYLIST_ID",
								streamList.id);
					}
					playIntent
							.putExtra(
									"com.zenbelio.extra.PLAYLIST_MANAGER_PREFIX",
									Audio482620_PlaylistManager
											.getActionPrefix());
					if ((title != null) && (!title.isEmpty())) {
						playIntent.putExtra("com.zenbelio.extra.TITLE", title);
					}
					// The play intent carries a PendingIntent that reloads the saved playlist,
					// together with the playlist id and manager prefix, so playback can start once
					// the download finishes.
					Intent loadIntent = Audio482620_PlaylistManager
							.createLoadIntent(this, "Audio482620_playlist.json");
					PendingIntent pi = PendingIntent.getService(this,
							RequestCodes.next(), loadIntent, 0);
					playIntent.putExtra(
							"com.zenbelio.extra.PLAYLIST_LOAD_INTENT", pi);
					PendingIntent playPendingIntent = PendingIntent.getService(this,
							requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// Uses the bound cache service when available; otherwise starts
						// AudioCacheService with a DOWNLOAD intent that carries the same autoplay
						// intent.
						if (this.cacheService != null) {
							this.cacheService.startDownload(selTrack.uri,
									false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.zenbelio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.zenbelio.extra.FROM_URI",
									selTrack.uri);
							downloadIntent.putExtra("com.zenbelio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.zenbelio.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(downloadIntent);
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			// Reports handled whether or not a download was started, for example for a live
			// stream.
			eventName();
			getActivityTitleForAnalytics();
			return true;
		case 12:
			if (this.playlist != null) {
				AudioItem selTrack = this.playlist.getItem(index);
				if ((selTrack != null) && (selTrack.isDownloadable())
						&& (!selTrack.type.isLiveStream())) {
					// Download only: same bound-or-intent choice as above, with autoplay off.
					if (this.cacheService != null) {
						this.cacheService.download(selTrack.uri);
					} else {
						Intent downloadIntent = new Intent(
								"com.zenbelio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra("com.zenbelio.extra.FROM_URI",
								selTrack.uri);
						downloadIntent.putExtra("com.zenbelio.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					return true;
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the case breaks.
			if ((this.playlist != null) && (this.cacheService != null)) {
				AudioItem selTrack = this.playlist.getItem(index);
				if (selTrack != null) {
					this.cacheService.cancelDownload(selTrack.uri);
					return true;
				}
			}
			break;
		case 19:
			if (this.playlist != null) {
				AudioItem selTrack = this.playlist.getItem(index);
				if (selTrack != null) {
					if (this.cacheService != null) {
						this.cacheService.deleteCachedFile(selTrack.uri);
					} else {
						Intent delIntent = new Intent(
								"com.zenbelio.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						delIntent.putExtra("com.zenbelio.extra.FROM_URI",
								selTrack.uri);
						startService(delIntent);
					}
					return true;
				}
			}
			break;
		// Stores the track and shows progress dialog 3; onPrepareDialog starts the metadata fetch
		// for it.
		case 6:
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(index);
				if (track != null) {
					track.type.isLiveStream();
					this.pendingTrack = track;
					showDialog(3);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		// Cases that break after a disabled or failed action land here and still report the item
		// handled.
		return true;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		// Set up in this order: local broadcast manager, controls, list, restored state, playlist
		// source, then theme colours.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio482620_activity_title);

		// The control bar is inflated into the stub; if inflation yields nothing the stub is
		// hidden.
		ViewStub myControls = (ViewStub) findViewById(R.id.music_controls);
		if (myControls != null) {
			myControls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID makes the inflated controls keep the id from their own layout.
			myControls.setInflatedId(View.NO_ID);
			if (myControls.inflate() == null) {
				myControls.setVisibility(View.GONE);
			}
		}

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
		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		// The list uses a vertical LinearLayoutManager kept in a field, so savePlaybackState and
		// refreshList can read and set its scroll position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = ThemeColors.getIndex(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the fields written by onSaveInstanceState; the key strings must match those
		// used there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = ((AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo"));
			if (pendingTrack != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is made; the pending
		// broadcast will deliver the playlist. Expandability is recomputed only on a fresh start,
		// and the spinner is restored if expanding.
		if (Audio482620_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio482620_track_types,
						R.array.Audio482620_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio482620_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio482620_track_types,
					R.array.Audio482620_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Normally a saved playlist up to 24 hours old (86,400,000 ms = 24 × 60 × 60 ×
				// 1000) is accepted; while a track-info dialog is being restored, 0 is passed
				// instead.
				loadPlaylist((!showingTrackInfo) && (!gettingTrackInfo) ? 86400000L
						: 0L);
			} else {
				// Ensure the playlist is populated.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio482620/playlist_914456_672437_482620";
				expander = expander.withTracks(this, R.array.Audio482620_track_files,
						R.array.Audio482620_track_titles,
						R.array.Audio482620_track_descriptions,
						R.array.Audio482620_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.playOrder = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();

				playlist = expander.build();
				refreshList();
			}
		}
		// The volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		// "window" is the window service name; the current rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService("window"))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive colours from the toolbar theme; onToolbarSwatchReady
		// may call it again with real colours later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog (int id) {
		// Dialog 2 shows track info and dialog 3 is the progress dialog while it loads; as managed
		// dialogs they are created once and filled by onPrepareDialog each time they are shown.
		switch (id) {
		case 2:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public final void onClick (DialogInterface dialog,
								int which) {
							// Both closing paths clear showingTrackInfo, which onPrepareDialog and
							// onSaveInstanceState rely on.
							Audio482620.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public final void onCancel (DialogInterface dialog) {
							Audio482620.this.showingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel (DialogInterface dialog) {
					// Cancelling stops the running fetch and discards the dialog; with no task
					// running, the cancel changes no state.
					if (Audio482620.this.metadataTask != null) {
						Audio482620.this.metadataTask.cancel(true);
						Audio482620.this.metadataTask = null;
						Audio482620.this.pendingTrack = null;
						Audio482620.this.removeDialog(3);
					}
				}
			});
			return pd;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// The share item is forced into the toolbar when sharing is enabled, else removed; the
		// refresh item is kept only when refreshNeeded.
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOption) {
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Reapplies a spinner requested before the menu existed.
			if (progressPending) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// An invalid index or missing playlist leaves the menu empty. Each item's id is the row
		// index so onContextItemSelected can read it back.
		if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
			AudioItem track = this.playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on phones, matching the check in setRingtone.
			if ((this.ringtoneMenuEnabled) && (isPhone())) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy () {
		// Cancelled so the task stops working for an activity that is going away.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Repeat items act only with a playlist loaded; shuffle items leave handled false, so the
		// superclass also sees them.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
			break;

		case R.id.share:
			String listeningTo = "";

			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the uri for remote items; without a service track it describes the
			// playlist's current item.
			if ((audioService != null) && (audioService.hasTrack())) {
				String nowPlaying = audioService.getNowPlayingText();
				if ((nowPlaying != null)
						&& (nowPlaying.length() > 0)
						&& (!nowPlaying.equals(getString(R.string.no_track)))) {
					listeningTo = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.isRemote())) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				listeningTo = describeItem(playlist.getCurrentItem());
			}
			// With nothing to describe, the share text falls back to the name ThemeColors gives
			// for the current theme index.
			if (listeningTo.length() == 0) {
				listeningTo = getString(
						R.string.listening_to,
						ThemeColors.getName(this, this.themeIndex));
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", listeningTo);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		// Saves scroll and player state before re-expanding the playlist from its sources.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause () {
		super.onPause();
		// Saved on every pause so refreshList can restore the scroll position.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Only filled while showingTrackInfo is set and the view exists; each section's
			// heading, divider and text are hidden together when its value is empty.
			if ((!showingTrackInfo) || (trackInfoView == null)) {
				return;
			}
			TextView tv = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (tv != null) {
				tv.setText((trackInfoTitle != null)
						&& (trackInfoTitle.length() > 0) ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null)
					&& (trackInfoShoutcast.length() > 0)) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if ((trackInfoDescription != null)
					&& (trackInfoDescription.length() > 0)) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scrolling is posted so it runs after the dialog's layout, where scrollTo
						// takes effect.
						scrollView.post(new Runnable(){
							@Override
							public final void run () {
								scrollView.scrollTo(0,
										Audio482620.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
			// Picks the fetch: a non-live asset is read from an AssetFileDescriptor, any other
			// non-live track by StreamInfoTask, a live stream not yet known to fail by
			// MetadataFetchTask, and a known-bad stream shows empty info without fetching.
			AudioItem track = pendingTrack;
			if (track != null) {
				if (!track.type.isLiveStream()) {
					pendingTrack = track;
					TrackInfoListener listener = new TrackInfoListener(this,
							track);
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						metadataTask = assetTask;
						try {
							// The playlist folder prefixes the asset path, e.g. folder music and
							// uri a.mp3 give music/a.mp3.
							String assetPath = track.uri;
							String folderName = playlist.folder;
							if ((folderName != null) && (!"".equals(folderName))) {
								assetPath = folderName + "/" + assetPath;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(assetPath) });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							metadataTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new TrackInfoRunnable(this,
										track));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						metadataTask = streamTask;
						streamTask.execute(new String[] { track.uri });
					}
				} else if (isNewHtml(track.uri)) {
					pendingTrack = track;
					TrackLoadListener listener = new TrackLoadListener(this,
							track);
					MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
					metadataTask = fetchTask;
					fetchTask.execute(new String[] { track.uri });
				} else {
					showTrackInfo(track,
							ShoutcastInfo.empty());
				}
			} else if (handler != null) {
				// No pending track: the progress dialog is dismissed through the handler.
				handler.post(new TrackInfoErrorRunnable(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Checks the submenu items that match the stored shuffle and repeat modes; OFF and unknown
		// repeat modes check repeat_mode_off.
		Playlist.PlayOrder order = null;
		Playlist.RepeatMode mode = null;

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				order = getShuffleMode();
				int id = order == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				default:
					break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode,
			String permissions[], int[] grantResults) {
		// requestCode is the ringtone type set by requestStoragePermission, applied to the stored
		// index when the first result is granted. Other codes go to the superclass, and the
		// pending request is cleared in every case.
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestItem = -1;
	}

	@Override
	protected void onRestart () {
		super.onRestart();
		// Only expandable playlists are refreshed on return: EXPANDED status re-expands, SAVED
		// reloads with a 24-hour max age, other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio482620_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume () {
		super.onResume();
	}

	final private void savePlaybackState () {
		// Stores the first fully visible row; RecyclerView.NO_POSITION, as with an empty list, is
		// stored as 0. Playback state and track index go to the same per-activity preferences.
		if (layoutManager != null) {
			int topItem = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (topItem == RecyclerView.NO_POSITION) {
				topItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", topItem);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// Scroll position is read live from the dialog's scroll view only while the dialog is
		// showing; otherwise TrackInfoScrollY is not written and onCreate falls back to 0.
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				this.trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart () {
		super.onStart();

		// The player type is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the playback service once per start; both flags guard against a second bind while
		// one is pending or connected.
		if ((!serviceBound) && (!bindRequested)) {
			bindRequested = true;
			Intent playIntent = new Intent(
					"com.zenbelio.audio.action.START", null, this,
					com.zenbelio.AudioService.class);
			playIntent.putExtra("com.zenbelio.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop nulls it after
		// unregistering, so receivers are never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zenbelio.broadcast.STATE_CHANGED");
			filter.addAction("com.zenbelio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenbelio.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenbelio.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenbelio.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zenbelio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenbelio.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zenbelio.Audio482620.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenbelio.Audio482620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenbelio.Audio482620.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenbelio.Audio482620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenbelio.Audio482620.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// cacheBound becomes true only in onServiceConnected; onStop unbinds it.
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
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Shows the idle UI until the service connection arrives and refreshes it.
		updatePlayerUi();
	}

	@Override
	protected void onToolbarSwatchReady (int bkgdColor, int textColor) {
		// A background of -1 leaves the control bar colour unchanged; the text colour is passed
		// on, where -1 again means derive from the theme.
		if (bkgdColor != -1) {
			toolbarColor = bkgdColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	protected void setContentView () {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStop () {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio482620_PlaylistManager.isSavingOrExpanding(this)) {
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
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Unbinding is keyed on bindRequested, so a binding still pending is released too.
		if (bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start finds them again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * On connect the UI is refreshed, the blinker started if this playlist is paused, the two
	 * playlists reconciled and any pending autoplay run.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected (ComponentName name,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service is taken from the binder's serviceReference.
			audioService = ((AudioService) binder.serviceReference.get());
			serviceBound = true;

			updatePlayerUi();
			if ((audioService != null) && (isPlayingCurrent())
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				// Make sure view is using playlist in the service
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service holds a non-empty copy of this playlist, this screen switches
				// to the service's object so cursor and state are shared. A different non-empty
				// service playlist is left alone; an empty or missing one is replaced by ours.
				if ((servicePlaylist != null)
						&& (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adp = (PlaylistAdapter) Audio482620.this.recyclerView
								.getAdapter();
						if (adp != null) {
							adp.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected (ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected (ComponentName name,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Audio482620.this.cacheService = ((AudioCacheService) binder.serviceReference.get());
			Audio482620.this.cacheBound = true;

			// Switches the cache to the shared audio_cache.dat, then merges this screen's own
			// cache file into it, then reconciles the playlist against it.
			Audio482620.this.cacheService.switchTo("audio_cache.dat");
			Audio482620.this.cacheService
					.loadAndMerge("Audio482620_cache.dat");
			Audio482620.this.syncCache();
		}

		@Override
		public final void onServiceDisconnected (ComponentName name) {
			Audio482620.this.cacheBound = false;
			// cacheService keeps its reference; only the flag and cacheHolder are cleared.
			Audio482620.this.cacheHolder = null;
		}
	};

	private static String eventName() {
		// Returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reconciles each playlist track's cache entry off the main thread. Without an audio service
	 * only pinned and downloaded states are checked; with one, queued downloads start and
	 * play-status markers follow the service. Returns whether anything changed so onPostExecute
	 * can redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio482620 activity;

		final protected Object doInBackground (Object[] params) {
			boolean updated = false;
			boolean autoCache;
			boolean autoQueue;
			AudioItem trackItem;
			CacheItem cacheItem;
			String fileName;

			if (Audio482620.this.playlist == null || Audio482620.this.cacheService == null) {
				// Nothing to do
			} else {
				autoCache = CacheSettings.isAutoCacheEnabled();
				autoQueue = CacheSettings.isAutoQueueEnabled();
				if (Audio482620.this.audioService == null) {
					// Don't know anything about the current playlist or track,
					// just check the pinned state of everything
					for (int i = 0, n = Audio482620.this.playlist.size(); i < n; ++i) {
						// Checked per track so a cancel from syncCache or onStop ends the pass
						// early.
						if (isCancelled()) {
							break;
						}
						trackItem = Audio482620.this.playlist.getItem(i);
						if (trackItem != null) {
							fileName = trackItem.uri;
							if (Audio482620.this.cacheService.isTracked(fileName)) {
								cacheItem = Audio482620.this.cacheService.getItem(fileName);
								// Stop pinning items if the pref says that
								// auto-caching is off
								if (cacheItem.pinned) {
									// A file counts as present only with auto-cache on, a recorded
									// path, and the file existing at getCachedPath, so turning
									// auto-cache off unpins every pinned entry.
									boolean fileExists = ((autoCache)
										&& (Audio482620.this.cacheService != null) &&
										(cacheItem.path != null)
											&& (cacheItem.path.length() > 0) &&
											(new File(Audio482620.this.cacheService
													.getCachedPath(fileName)).exists()));
									if (!fileExists) {
										// Audio item should not be pinned
										// anymore
										Audio482620.this.cacheService.setPinned(fileName,
											false);
										updated = true;
									}
								} else {
									// An unpinned DOWNLOADED entry is pinned when its file exists,
									// else reset to NONE; both count as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = ((autoCache)
											&& (Audio482620.this.cacheService != null) &&
											(cacheItem.path != null)
												&& (cacheItem.path.length() > 0) &&
												(new File(
													Audio482620.this.cacheService
														.getCachedPath(fileName))
														.exists()));
										if (fileExists) {
											// Ensure audio item is pinned
											Audio482620.this.cacheService.setPinned(fileName, true);
										} else {
											Audio482620.this.cacheService.setStatus(fileName,
												CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				} else {
					boolean playing = Audio482620.this.playlist
							.isSamePlaylist(Audio482620.this.audioService
									.getPlaylist());
					// When the service plays another playlist, nowPlaying is AudioItem.empty();
					// usingInList matters only together with playing, so its value then makes no
					// difference.
					AudioItem nowPlaying = playing ? Audio482620.this.audioService
							.getCurrentItem() : AudioItem.empty();

					for (int i = 0, n = Audio482620.this.playlist.size(); i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						trackItem = Audio482620.this.playlist.getItem(i);
						if (trackItem != null) {
							fileName = trackItem.uri;
							boolean usingInList = trackItem.isSameAs(nowPlaying);
							if (Audio482620.this.cacheService.isTracked(fileName)) {
								cacheItem = Audio482620.this.cacheService.getItem(fileName);

								// Stop pinning items if the pref says that
								// auto-caching is off
								if (cacheItem.pinned) {
									boolean fileExists = ((autoCache)
										&& (Audio482620.this.cacheService != null) &&
										(cacheItem.path != null)
											&& (cacheItem.path.length() > 0) &&
											(new File(Audio482620.this.cacheService
													.getCachedPath(fileName)).exists()));
									if (!fileExists) {
										// Audio item should not be pinned
										// anymore
										Audio482620.this.cacheService.setPinned(fileName,
											false);
										updated = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = ((autoCache)
											&& (Audio482620.this.cacheService != null) &&
												(cacheItem.path != null)
												&& (cacheItem.path.length() > 0) &&
												(new File(
													Audio482620.this.cacheService
														.getCachedPath(fileName))
														.exists()));
										if (fileExists) {
											// Ensure audio item is pinned
											Audio482620.this.cacheService.setPinned(fileName, true);
										} else {
											Audio482620.this.cacheService.setStatus(fileName,
												CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}

								// Start downloads if the pref says that
								// auto-queueing is on
								CacheItem.CacheState status = cacheItem.state;
								// With auto-queue on, QUEUED entries start downloading if
								// downloadable and not live streams.
								if ((autoQueue) && (status == CacheItem.CacheState.QUEUED)) {
									if (trackItem.isDownloadable() && (!trackItem.type.isLiveStream())) {
										Audio482620.this.cacheService.download(trackItem.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING) {
									if ((!playing) || (!usingInList)) {
										Audio482620.this.cacheService.setStatus(fileName,
											CacheItem.CacheState.STOPPED);
										updated = true;
									}
								} else if (status == CacheItem.CacheState.STREAMING) {
									if ((!playing) || (!usingInList)) {
										Audio482620.this.cacheService.setStatus(fileName,
											CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the service state, whether or not the cache tracked it before.
							if ((playing) && (usingInList)) {
								if (Audio482620.this.audioService.isPlaying()) {
									if (Audio482620.this.audioService.isStreaming()) {
										Audio482620.this.cacheService.setStatus(fileName,
											CacheItem.CacheState.STREAMING);
									} else {
										Audio482620.this.cacheService.setStatus(fileName,
											CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (Audio482620.this.audioService.isPaused()) {
									Audio482620.this.cacheService.setStatus(fileName,
										CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		final protected void onCancelled () {
		}

		final protected void onPostExecute (Object result) {
			// Rows are redrawn only when the pass changed something.
			boolean updated = ((Boolean) result).booleanValue();
			if (!isCancelled()) {
				if ((updated) && (Audio482620.this.recyclerView != null)) {
					RecyclerView.Adapter adapter = Audio482620.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Any change in the cache starts a new sync, which redraws the rows that changed.
	 */
	private void syncCache () {
		// Cancelling the previous task keeps a single sync running; the new task reads the latest
		// state from the start.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Every cache action, whatever it reports, triggers a full sync.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context c, Intent intent) {
			Audio482620.this.syncCache();
		}
	}

	/**
	 * Updates the control bar from service broadcasts, ignoring them when the service is on
	 * another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context c, Intent intent) {
			String action = intent.getAction();

			if (!Audio482620.this.isPlayingCurrent()) {
				return;
			}

			if ("com.zenbelio.broadcast.STATE_CHANGED".equals(action)) {
				String serviceState = intent
						.getStringExtra("com.zenbelio.extra.STATE");
				intent.getIntExtra("com.zenbelio.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name. Preparing shows the pause
				// button and zeros progress; Stopped resets and blanks a real title; Playing
				// refreshes everything; Paused shows play and starts blinking. All then redraw the
				// rows.
				switch (AudioService.PlaybackState.valueOf(serviceState)) {
				case Preparing:
					if (Audio482620.this.audioService != null) {
						Audio482620.this
								.setTrackTitle(Audio482620.this.audioService
										.getNowPlayingText());
					}
					Audio482620.this.updatePlayPauseButtons(true);
					Audio482620.this.stopBlinking();
					if (Audio482620.this.seekBar != null) {
						Audio482620.this.seekBar.setProgress(0);
					}
					Audio482620.this.setCurrentTime("0:00");
					break;

				case Stopped:
					if (Audio482620.this.seekBar == null) {
						Audio482620.this.seekBar = ((SeekBar) Audio482620.this
								.findViewById(R.id.seekbar));
					}
					if (Audio482620.this.seekBar != null) {
						Audio482620.this.seekBar.setProgress(0);
					}
					Audio482620.this.setCurrentTime("0:00");
					Audio482620.this.updatePlayPauseButtons(false);
					Audio482620.this.stopBlinking();
					if ((Audio482620.this.statusText != null)
							&& (!Audio482620.this.statusText
									.equals(Audio482620.this
											.getString(R.string.no_track)))) {
						Audio482620.this.setTrackTitle("");
					}
					break;

				case Playing:
					Audio482620.this.updatePlayerUi();
					Audio482620.this.updatePlayPauseButtons(true);
					Audio482620.this.stopBlinking();
					break;

				case Paused:
					Audio482620.this.updatePlayPauseButtons(false);
					if (Audio482620.this.blinker != null) {
						Audio482620.this.blinker.start();
					}
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = Audio482620.this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zenbelio.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio482620.this.seekBar != null) {
					int seekPos = intent.getIntExtra("com.zenbelio.extra.SEEK_POSITION",
							0);
					Audio482620.this.seekBar.setProgress(seekPos);
					Audio482620.this.setCurrentTime(TimeFormatter
							.format(seekPos));
				}
			} else if ("com.zenbelio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String newText = intent
						.getStringExtra("com.zenbelio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped with a real title shown, incoming
				// text is replaced by an empty string, blanking the title.
				if ((newText == null) || (newText.length() == 0)) {
					newText = Audio482620.this.getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null)
						&& (!statusText.equals(getString(R.string.no_track)))) {
						// Ignore destructive change
						newText = "";
					}
				}
				Audio482620.this.setTrackTitle(newText);
			} else if ("com.zenbelio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.zenbelio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.zenbelio.extra.ERROR_MESSAGE");
				// The error becomes statusText, so updatePlayerUi keeps showing it instead of the
				// now-playing text.
				if (errorMessage != null) {
					Audio482620.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Takes loaded or expanded playlists from the manager, reapplies the stored modes and hands
	 * them to the service; NOT_LOADED triggers an expansion and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.zenbelio.Audio482620.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean autoplay = false;
				// Decided against the old playlist, before it is replaced: autoplay is true when
				// the service has no playlist or the same one. It can only be true with a service
				// bound.
				if (Audio482620.this.audioService != null) {
					autoplay = (audioService.getPlaylist() == null)
							|| (audioService.getPlaylist().isSamePlaylist(Audio482620.this.playlist));
				}
				Playlist.RepeatMode repeatMode = Audio482620.this.getRepeatMode();
				Playlist.PlayOrder playOrder = Audio482620.this.getShuffleMode();
				Playlist newPlaylist = Audio482620_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio482620.this.playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					Audio482620.this.adoptPlaylist(playlist);
					Audio482620.this.refreshList();
					Audio482620.this.updateShuffleIndicator(getShuffleMode());
					Audio482620.this.updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved straight back through the manager.
					Audio482620.this.savePlaylist();
					if (autoplay) {
						audioService.setPlaylist(Audio482620.this.playlist);
						audioService.retryCount = 0;
					}
					Audio482620.this.updatePlayerUi();
					if ((audioService != null) && (isPlayingCurrent())
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (Audio482620.this.blinker != null) {
							blinker.start();
						}
					}
				}
			} else {
				if ("com.zenbelio.Audio482620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action)) {
					Audio482620.this.expandPlaylist();
				} else if ("com.zenbelio.Audio482620.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(action)) {
					boolean autoplay = false;
					if (Audio482620.this.audioService != null) {
						autoplay = (audioService.getPlaylist() == null)
								|| (audioService.getPlaylist().isSamePlaylist(Audio482620.this.playlist));
					}
					Playlist.RepeatMode repeatMode = Audio482620.this.getRepeatMode();
					Playlist.PlayOrder playOrder = Audio482620.this.getShuffleMode();
					Playlist newPlaylist = Audio482620_PlaylistManager.getCurrentPlaylist();
					if (newPlaylist != null) {
						Audio482620.this.playlist = newPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.playOrder = playOrder;
						Audio482620.this.adoptPlaylist(playlist);
						Audio482620.this.refreshList();
						Audio482620.this.updateShuffleIndicator(getShuffleMode());
						Audio482620.this.updateRepeatIndicator(getRepeatMode());
						if (autoplay) {
							Audio482620.this.audioService.setPlaylist(Audio482620.this.playlist);
							Audio482620.this.audioService.retryCount = 0;
						}
					}
					// Stops the spinner even when no playlist came back.
					Audio482620.this.stopRefreshAnimation();
				} else if ("com.zenbelio.Audio482620.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(action)) {
					// Don't care
				} else if ("com.zenbelio.Audio482620.PlaylistManager.broadcast.ERROR"
						.equals(action)) {
					String statusName = intent
							.getStringExtra("com.zenbelio.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						PlaylistStatus status = PlaylistStatus
								.valueOf(statusName);
						switch (status) {
						case ERROR_EXPANDING:
							Audio482620.this.stopRefreshAnimation();
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the spinner view and cancels any spinner waiting for the menu.
	 */
	private void stopRefreshAnimation () {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Without the menu item yet, the request is remembered in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void updateRefreshMenu () {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Hands a freshly loaded list to the service while keeping it on the track it is playing.
	 * Callers assign the field before calling, so playlist and list are the same object here.
	 */
	private void adoptPlaylist (Playlist list) {
		Playlist currentList;
		int track;
		AudioItem currentTrack;

		if ((audioService == null) || (list == null)) {
			return;
		}

		currentList = audioService.getPlaylist();
		if (currentList != null) {
			Playlist.prepareComparison();

			// A different playlist in the service is left untouched by the return below; for the
			// same playlist in another object, the playing track is located in the new list.
			if (!currentList.isSamePlaylistObject(playlist)) {
				if (!currentList.isSamePlaylist(list)) {
					// The service plays some other playlist; leave it alone
					return;
				}

				// Find the playing track in the new playlist
				track = currentList.getCurrentIndex();
				// The service list's index is trusted only when it points at the service's current
				// item; otherwise the item is looked up by identity, then by uri. Only an index
				// accepted by isValidIndex is applied.
				if ((track == -1)
						|| (!AudioItem.areSame(currentList.getItem(track), audioService.getCurrentItem()))) {
					currentTrack = audioService.getCurrentItem();
					if (currentTrack != null) {
						track = list.indexOf(currentTrack);
						if (track == -1) {
							track = list.indexOfUri(currentTrack.uri);
						}
					} else {
						track = -1;
					}
				}

				if (list.isValidIndex(track)) {
					list.setCurrentIndex(track);
				}
			}

			// The new list inherits the service's playback state before the handover.
			list.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(list);
		audioService.retryCount = 0;
	}

	final private void setTrackTitle (String newTitle) {
		// Recorded even when the view is missing, so later checks and saved state see the text.
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * This file is shared by name and is separate from the per-activity getPreferences file,
	 * which holds listIndex and player state.
	 */
	private SharedPreferences getPrefs () {
		return getSharedPreferences("com.zenbelio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws on an unknown stored name. The
	 * later fallbacks run only if getPrefs returns null, since valueOf does not return null.
	 */
	private Playlist.PlayOrder getShuffleMode () {
		Playlist.PlayOrder order = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			order = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.PlayOrder.SEQUENTIAL.name()));
		}
		if (order == null) {
			if (this.playlist != null) {
				order = this.playlist.playOrder;
			} else if (audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = Playlist.PlayOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * Same scheme for REPEAT_MODE with OFF as default.
	 */
	private Playlist.RepeatMode getRepeatMode () {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Before Android M the system write-settings permission does not exist, so this is true.
	 */
	private boolean canWriteSettings () {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Stores the pending request, then asks the user; OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission (int type, int index) {
		Audio482620.this.pendingRequestCode = type;
		Audio482620.this.pendingRequestItem = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick (DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Audio482620.this.pendingRequestCode = -1;
							Audio482620.this.pendingRequestItem = -1;
							return;

						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.zenbelio"));
							Audio482620.this.startActivityForResult(intent, 50);
							return;

						default:
							Audio482620.this.pendingRequestCode = -1;
							Audio482620.this.pendingRequestItem = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel (DialogInterface dialog) {
						Audio482620.this.pendingRequestCode = -1;
						Audio482620.this.pendingRequestItem = -1;
					}
				});
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid item, not a live stream, and a phone
	 * for ringtones; each failure shows a toast. The work then goes to SetRingtoneService with the
	 * item, folder and type.
	 */
	private void setRingtone (int position, int type) {
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		if (!mounted) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		boolean haveTrack = (playlist != null);
		AudioItem audioItem = null;
		if (haveTrack) {
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}

			if (audioItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream,
						ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if ((type == RingtoneManager.TYPE_RINGTONE) && (!isPhone())) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Hand the work of setting the ringtone to SetRingtoneService
		Intent settingService = new Intent(this, SetRingtoneService.class);
		settingService.putExtra("com.zenbelio.SetRingtoneService.AUDIO_ITEM", audioItem);
		settingService.putExtra("com.zenbelio.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		settingService.putExtra("com.zenbelio.SetRingtoneService.RINGTONE_TYPE", type);
		startService(settingService);
	}


	/**
	 * Accepts only the three RingtoneManager types this screen passes; anything else throws.
	 */
	private String ringtoneTypeName (int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.zenbelio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zenbelio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * "phone" is the telephony service name. Only a device reporting PHONE_TYPE_NONE counts as not
	 * a phone; a missing manager counts as a phone. Example: a Wi-Fi-only tablet reporting NONE
	 * gets false, so the ringtone entry is hidden.
	 */
	private boolean isPhone () {
		TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService("phone"));
		if ((telephonyManager == null) || (telephonyManager
				.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}
		return false;
	}

}
