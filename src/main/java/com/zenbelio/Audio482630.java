/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, shuffle, repeat and per-track actions to a bound AudioService and
 * AudioCacheService. Loading, expanding and saving the playlist run in
 * Audio482630_PlaylistManager, which answers by local broadcast to PlaylistManagerReceiver; the
 * result is handed over through the manager's static loaded-playlist slot and then synced into the
 * service. onStart binds both services and registers four receivers, and onStop undoes each, so
 * callbacks that touch audioService or audioCacheService must cope with them being null. Track
 * info for a row runs through two managed dialogs: the progress dialog starts a metadata task, and
 * its callback fills the trackInfo fields and then shows the info dialog. Shuffle and repeat modes
 * live in shared preferences and are copied onto both the activity's and the service's playlist.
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
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the control buttons, and as the row-tap and context-menu
 * listener PlaylistAdapter calls back into.
 */
public class Audio482630 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{
	private static boolean cacheEnabled = true;


	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;


	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing ageLimit as the
	 * maximum age in milliseconds. onCreate passes 0 while track info is shown or being restored
	 * and 86400000 (one day) otherwise, and onRestart always passes one day. The service answers
	 * later by broadcast: PLAYLIST_LOADED swaps the playlist in, and PLAYLIST_NOT_LOADED starts a
	 * full expand.
	 */
	private void loadPlaylist(long ageLimit)
	{
		Intent playlistIntent = new Intent("com.zenbelio.Audio482630.PlaylistManager.action.LOAD", null, Audio482630.this, Audio482630_PlaylistManager.class);
		playlistIntent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", "Audio482630_playlist.json");
		playlistIntent.putExtra("com.zenbelio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
		startService(playlistIntent);
	}


	/**
	 * Snapshot of what the track info dialog shows. onPrepareDialog copies these fields into
	 * views, onSaveInstanceState stores them and onCreate restores them, so a recreated activity
	 * redraws the same dialog. A null or empty field hides its heading, divider and text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Receives parsed Shoutcast info for a live stream, or ShoutcastInfo.empty(), from the
	 * metadata fetch path. The pending task and item are cleared first, so cancelling the progress
	 * dialog afterwards finds nothing to cancel. All dialog and view work is posted to handler, so
	 * it runs on the thread that created the activity's Handler whatever thread the caller is on.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog discards the managed progress dialog instead of only dismissing
					// it, so the next showDialog for it goes through onCreateDialog and builds a
					// fresh one.
					Audio482630.this.removeDialog(ProgressDialogId);

					String title;
					String shoutcast;
					// The check is by reference, so only the exact object returned by
					// ShoutcastInfo.empty() counts as no info; any other info object takes this
					// branch.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String lineBreak = System.getProperty("line.separator");
						// The song title the server reports goes below the track title after a blank
						// line. For example, "Jazz FM" and "Song" give "Jazz FM", an empty line, then
						// "Song".
						title = (info.getSongTitle().length() > 0) ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;

						// A status of 0 reads as offline and any other value as online.
						String online = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

						// Five lines: status, current and unique listeners, peak, maximum, and
						// bitrate.
						shoutcast = online + lineBreak + currentListeners + lineBreak + peakListeners + lineBreak + maxListeners + lineBreak + bitrate;
					}
					else
					{
						title = item.title;
						shoutcast = "";
					}

					Audio482630.this.trackInfoTitle = title;
					Audio482630.this.trackInfoShoutcast = shoutcast;
					// Shoutcast info has no artist, album or year, so these are blanked, and
					// onPrepareDialog hides their rows.
					Audio482630.this.trackInfoArtist = "";
					Audio482630.this.trackInfoAlbum = "";
					Audio482630.this.trackInfoYear = "";
					Audio482630.this.trackInfoDescription = item.description;
					// A newly shown dialog starts at the top; onSaveInstanceState overwrites this
					// with the live scroll offset while the dialog is open.
					Audio482630.this.trackInfoScrollY = 0;
					Audio482630.this.showingTrackInfo = true;

					// The fields are set before showDialog because onPrepareDialog, which runs on
					// every show, reads them into the views.
					Audio482630.this.showDialog(TrackInfoDialogId);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any unlisted mode reset the drawable and tint it with iconColor; SHUFFLE only
	 * retints the current drawable with accentColor.
	 */
	private void updateShuffleIcon(Playlist.PlayOrder mode)
	{
		ImageButton shuffleImageView = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (shuffleImageView != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the order to the activity's playlist and, separately, to the service's playlist,
	 * which can be a different object. When the service's playlist holds the same tracks as the
	 * local one it is not shuffled again here; otherwise it gets its own shuffle. The mode name is
	 * stored under PLAYLIST_MODE, so getShuffleMode returns it on later calls and after restarts.
	 * A toast appears only for a non-empty msg, and the menu items pass null.
	 */
	private void setShuffleMode(Playlist.PlayOrder mode, String msg)
	{
		if (playlist != null)
		{
			playlist.playOrder = mode;
			if (mode == Playlist.PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.playOrder = mode;
			if (mode == Playlist.PlayOrder.SHUFFLE)
			{
				boolean shuffle = true;
				if (playlist != null)
				{
					shuffle = !servicePlaylist.hasSameTracks(playlist);
				}
				if (shuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PlaylistModePreference, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}


	/**
	 * OFF and any unlisted mode show the plain repeat icon tinted with iconColor. ONE_TRACK
	 * switches to the repeat-one drawable, and ALL_TRACKS keeps the plain drawable; both end up
	 * tinted with accentColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatImageView = ((ImageView) findViewById(R.id.indicator_repeat));
		if (repeatImageView != null)
		{
			switch (mode)
			{
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, repeat is pushed through audioService.setRepeatMode rather than written onto
	 * the service's playlist. The mode is stored under REPEAT_MODE; onClick cycles it OFF, then
	 * ONE_TRACK, then ALL_TRACKS, then OFF again through this method.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(RepeatModePreference, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}


	/**
	 * OK and Cancel both go to onClickListener, which tells them apart by its which argument,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE. Back or a touch outside goes to onCancelListener
	 * instead. Callers use this to drop the pending permission request on anything but OK.
	 */
	private void showConfirmDialog(String msg,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}


	/**
	 * True for a non-null uri that differs from lastBadHtml, the last live-stream uri whose status
	 * page failed to fetch or parse. onPrepareDialog uses it to skip fetching that page again and
	 * show the item without server details.
	 */
	private boolean isNewHtml(String uri)
	{
		return (uri != null && !uri.equals(lastBadHtml));
	}


	/**
	 * Checks on disk for the file the cache service maps this uri to. Returns false while the
	 * cache service is not bound or when the path is null or empty. CacheSyncTask calls it from
	 * its background thread.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * Last text written by setTrackTitle, kept even when the view is missing. Other code compares
	 * it with the no_track string to tell whether a real title is showing, and it is saved across
	 * recreation.
	 */
	private String statusText;

	/**
	 * Pause shows and play hides only when force is true and the service is playing this
	 * activity's playlist; in every other case play shows and pause hides. For example, a service
	 * playing another screen's playlist gives show false even when force is true. The buttons are
	 * looked up lazily because they come from the inflated controls stub.
	 */
	private void updatePlayPauseVisibility(boolean force)
	{
		final boolean show = force && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * -1 means not read yet; onCreate fills it from ThemeColors.getIndex, and the share paths use
	 * it for their fallback text.
	 */
	int themeColor = -1;


	/**
	 * Reuses one Toast and only changes its text, so quick shuffle or repeat taps replace the
	 * message instead of queueing several. Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * Carry one ringtone request across the rationale dialog, the system permission prompt and the
	 * write-settings screen. -1 in both means nothing is pending, and every cancel, deny or
	 * completion path puts both back to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Second step of setting a track as a sound, after write-settings access. Without storage
	 * permission it either shows a rationale dialog first, where OK asks the system and anything
	 * else drops the request, or asks the system directly; the answer returns through
	 * onRequestPermissionsResult under the same request code. With permission already held it maps
	 * the code to a RingtoneManager type and starts the service at once. Example: code 2 with
	 * permission granted runs startSetRingtoneService(trackIndex, TYPE_NOTIFICATION).
	 */
	private void runStorageAction(int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio482630.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), buttonClickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// An unknown request code starts nothing but still clears the pending state below.
			switch (requestCode)
			{
				case RingtoneRequestCode:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NotificationRingtoneRequestCode:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case AlarmRingtoneRequestCode:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1; // may have already been reset
			pendingTrackIndex = -1; // may have already been reset
		}
	}


	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * gives an item, the item is not a live stream, and, for TYPE_RINGTONE only, that the device
	 * has telephony. The first failed check shows a long toast and nothing starts. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
	 * broadcast.
	 */
	private void startSetRingtoneService(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent setItemIntent = new Intent(this, SetRingtoneService.class);
							setItemIntent.putExtra("com.zenbelio.SetRingtoneService.AUDIO_ITEM", item);
							setItemIntent.putExtra("com.zenbelio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setItemIntent.putExtra("com.zenbelio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setItemIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Resumes the request runStorageAction began, taking the track from pendingTrackIndex because
	 * the callback carries only the request code. Only the first grant result is checked, as only
	 * WRITE_EXTERNAL_STORAGE is requested; an empty result array counts as denied. Other codes go
	 * to the superclass, and the pending state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RingtoneRequestCode:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case NotificationRingtoneRequestCode:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case AlarmRingtoneRequestCode:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;


			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1; // may have already been reset
		pendingTrackIndex = -1; // may have already been reset
	}


	/**
	 * First step when write-settings access is missing: it remembers the request and, on OK, opens
	 * the system write-settings screen. The return arrives in onActivityResult under
	 * AndroidWriteRequestCode, which checks access again and, if granted, continues with
	 * runStorageAction for the remembered code and track.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is pointed at the package named in this package:
						// uri.
						Uri uri = Uri.parse("package:com.zenbelio");
						intent.setData(uri);
						startActivityForResult(intent, AndroidWriteRequestCode);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), buttonClickListener, cancelListener);
	}


	/**
	 * Maps the three RingtoneManager types used here to display names for toasts. Any other value
	 * throws IllegalArgumentException, so callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION
	 * or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}


	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Results of the ringtone service are only checked, not shown
			String action = intent.getAction();
			if (!"com.zenbelio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.zenbelio.SetRingtoneService.ERROR".equals(action);
			}
		}
	} // class Audio482630.SetRingtoneReceiver


	private SetRingtoneReceiver setRingtoneReceiver;


	// Aligns the playing position of the service's playlist with a newly loaded playlist and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new playlist. If the service still holds
		// another object than this.playlist but the same logical playlist, the track it is on is
		// located in newPlaylist: by its stored index if that still points at the service's
		// current item, else by item equality, else by uri. Example: a service on a track whose
		// uri now sits at index 6 gives setCurrentIndex(6). A service on an unrelated playlist
		// makes the method return early and leaves the service untouched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.prepareComparison();

				if (!audioServicePlaylist.isSamePlaylistObject(playlist))
				{
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new playlist takes over the service's playback state before it replaces the
				// old one in the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service had no playlist, which simply hands it this one; the
			// retry count starts over with each new playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}


	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED both take the manager's static
	 * loaded playlist, reapply the stored shuffle and repeat modes, sync it into the service and
	 * redraw the list; LOADED also saves it back and refreshes the playback controls. NOT_LOADED
	 * starts an expand from the resource arrays. Of the error statuses only ERROR_EXPANDING acts,
	 * stopping the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zenbelio.Audio482630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced: true when the service has no playlist or is
				// on the same logical playlist as the old one, and then the service is handed the
				// new object again below.
				boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playOrder = getShuffleMode();

				// Read from the manager's static slot, not from the intent; null leaves the
				// current playlist as it is.
				Playlist loadedPlaylist = Audio482630_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());

					updateRepeatIcon(getRepeatMode());

					// Writes the loaded playlist back through the manager, which also puts it into
					// the static slot.
					savePlaylist();

					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();
					// A paused service on this playlist blinks the elapsed time, the same paused
					// indicator onServiceConnected and the Paused state start.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.zenbelio.Audio482630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so the list is built fresh by expanding.
				expandPlaylist();
			}
			else if ("com.zenbelio.Audio482630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playOrder = getShuffleMode();

				Playlist loadedPlaylist = Audio482630_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());

					updateRepeatIcon(getRepeatMode());

					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Stops the spinner started by expandPlaylist even when no playlist came back.
				hideRefreshAction();
			}
			else if (!"com.zenbelio.Audio482630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zenbelio.Audio482630.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.zenbelio.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name PlaylistStatus
					// does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	} // class Audio482630.PlaylistManagerReceiver


	private PlaylistManagerReceiver playlistManagerReceiver;


	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into it, then
	 * scrolls to the row savePlaybackState stored. With a bound service and an autoplay request it
	 * plays autoPlayTrack, taken from the launching intent, or track 0, but only while the service
	 * is preparing or is paused on another playlist; autoPlayTrack is used up either way. Returns
	 * at once when the RecyclerView is null.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(Audio482630.this, Audio482630.this, Audio482630.this, playlist, ListItemViewType);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is the per-activity file, separate from the shared file getPrefs uses for
		// modes; listIndex defaults to the first row.
		SharedPreferences settings = Audio482630.this.getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}


		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
					{
						playTrackAt(0);
					}
				}
				else
				{
					return;
				}
				autoPlayPending = false;
			}
		}
	}


	/**
	 * Redraws seek bar, times, title and play/pause from the service. When this playlist is
	 * playing and the service has a track, the bar's maximum is the duration, a position or
	 * duration of -1 shows 0:00, and a playing service schedules progressRunnable, which then
	 * keeps itself going every second. Otherwise the bar is disabled, both times show 0:00 and the
	 * title shows no_track. Nothing changes when the layout has no seek bar.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is set or it shows no_track, so a title
					// already pushed by a NOW_PLAYING_TEXT_CHANGED broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on each refresh. Only user drags count: they seek only
				// while this playlist is the one playing, but the elapsed label follows the thumb
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}


	/**
	 * Puts the current playlist into the manager's static slot and asks the manager to write it to
	 * the JSON file; the result comes back as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.zenbelio.Audio482630.PlaylistManager.action.SAVE", null, Audio482630.this, Audio482630_PlaylistManager.class);
		playlistIntent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", "Audio482630_playlist.json");
		Audio482630_PlaylistManager.setLoadedPlaylist(playlist);
		startService(playlistIntent);
	}


	/**
	 * Stopping the timer could leave the elapsed time hidden mid-blink, so the view is made
	 * visible again. Does nothing before the time view has been looked up.
	 */
	void stopTitleBlink()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Content of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState; null until that dialog is first created.
	 */
	private View trackInfoView;

	/**
	 * Runs before each showDialog. For the info dialog it copies the trackInfo fields into the
	 * views. For the progress dialog it starts the metadata fetch for pendingItem: live streams
	 * fetch the server status page unless that uri failed before, assets go through AssetInfoTask
	 * with a file descriptor, and other tracks through StreamInfoTask. Each path ends by removing
	 * the progress dialog and then showing the info dialog or a toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == Audio482630.TrackInfoDialogId)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText;

				titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or missing title falls back to the track_has_no_title string.
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional group of heading, divider and text is shown only for a non-empty
				// value and hidden otherwise, so the dialog collapses around missing fields; the
				// same pattern repeats for album, year, Shoutcast and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out,
						// restoring the offset onSaveInstanceState kept.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == Audio482630.ProgressDialogId)
		{
			// pendingItem is set by the context menu just before showDialog, or restored from the
			// saved state after recreation.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;

						MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback()
						{
							@Override
							public AudioItem getItem()
							{
								return item;
							}

							@Override
							public void onMetadataFetched(final AudioItem fetchedItem, String responseText)
							{
								pendingTask = null;

								if (responseText != null)
								{
									// Only the part between the first <body> and the first </body>
									// is parsed, and the 6 skips the length of the opening tag.
									// Example: "<html><body>X</body>" gives indexStart 6 and
									// indexEnd 13, so substring(12, 13) yields "X".
									int indexStart = responseText.indexOf("<body>");
									int indexEnd = responseText.indexOf("</body>");
									if (indexStart != -1 && indexEnd != -1)
									{
										// A </body> that comes before <body> makes substring
										// throw. The catch then removes the progress dialog, shows
										// a parse error and records the uri in lastBadHtml, so the
										// next request for it skips the fetch.
										try
										{
											String htmlText = responseText.substring(indexStart + 6, indexEnd);
											ShoutcastInfo info = ShoutcastInfo.parse(htmlText);

											// A null fetched item becomes AudioItem.empty(), so
											// showTrackInfo always has an item to read.
											showTrackInfo((fetchedItem != null) ? fetchedItem : AudioItem.empty(), info);
										}
										catch (IndexOutOfBoundsException ex)
										{
											if (handler != null)
											{
												handler.post(new Runnable()
												{
													@Override
													public void run()
													{
														Audio482630.this.removeDialog(ProgressDialogId);
														Toast.makeText(Audio482630.this, R.string.error_parsing_webpage, Toast.LENGTH_LONG).show();
														lastBadHtml = (fetchedItem != null) ? fetchedItem.uri : null;
													}
												});
											}
										}
									}
									else
									{
										// A page without body tags is handled like a failed fetch.
										onError();
									}
								}
								else
								{
									onError();
								}
							}

							@Override
							public void onError()
							{
								pendingTask = null;
								pendingItem = null;
								// A stream without a status page is remembered, and its item shows alone.
								lastBadHtml = item.uri;
								if (handler != null)
								{
									handler.post(new EmptyTrackInfoRunnable(Audio482630.this, item));
								}
							}
						};

						// Kept in pendingTask so cancelling the progress dialog or destroying the
						// activity can cancel the fetch.
						MetadataFetchTask task = new MetadataFetchTask(callback);

						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						// A uri that failed before skips the network and shows the item without
						// server details.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingItem = item;

					// Shared by the asset and stream paths. The result fills the dialog fields on
					// the handler's thread, a null retrieved item falls back to the requested one,
					// and a null album, artist or year becomes empty so its row hides.
					TrackMetadataCallback metadataCallback = new TrackMetadataCallback()
					{
						@Override
						public AudioItem getItem()
						{
							return item;
						}

						@Override
						public void onMetadataRetrieved(final AudioItem retrievedItem, final String album, final String artist, final String year)
						{
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										Audio482630.this.removeDialog(ProgressDialogId);

										AudioItem infoItem = (retrievedItem != null) ? retrievedItem : item;
										trackInfoTitle = infoItem.title;
										trackInfoAlbum = (album != null) ? album : "";
										trackInfoArtist = (artist != null) ? artist : "";
										trackInfoYear = (year != null) ? year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = infoItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;

										Audio482630.this.showDialog(TrackInfoDialogId);
									}
								});
							}
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(metadataCallback);
						pendingTask = task;

						try
						{
							AssetFileDescriptor asset;

							String audioFile = item.uri;
							// Asset paths are relative to the playlist folder when one is set;
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							if (playlist.folder != null && !"".equals(playlist.folder))
							{
								audioFile = playlist.folder + "/" + audioFile;
							}
							AssetManager assetManager = getAssets();
							// openFd throws IOException for an asset it cannot open as a
							// descriptor, which lands in the catch below and shows the item
							// without metadata.
							asset = assetManager.openFd(audioFile);

							task.execute(new AssetFileDescriptor[]{asset});
						}
						catch (IOException ex)
						{
							ex.printStackTrace();

							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new EmptyTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(metadataCallback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// Without an item there is nothing to fetch, so the progress dialog is taken down
				// on the next pass of the handler.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Audio482630.this.removeDialog(ProgressDialogId);
						}
					});
				}
			}
		}
	}


	/**
	 * Called once per dialog id until removeDialog discards it. The info dialog inflates
	 * trackInfoView here, and both its OK button and its cancel clear showingTrackInfo, so
	 * onPrepareDialog and the saved state stop treating it as open. The progress dialog is
	 * indeterminate, and cancelling it stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case Audio482630.TrackInfoDialogId:
			{
				DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				};

				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, buttonClickListener)
						.setOnCancelListener(cancelListener)
						.create();
			}
			break;

			case Audio482630.ProgressDialogId:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				dialog = progressDialog;

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// cancel(true) lets the task's thread be interrupted, and removeDialog
						// discards the dialog so the next request builds a new one.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							Audio482630.this.removeDialog(Audio482630.ProgressDialogId);
						}
					}
				};
				progressDialog.setOnCancelListener(cancelListener);
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}


	/**
	 * lastBadHtml is volatile: the fetch callback's onError writes it and isNewHtml reads it,
	 * possibly on different threads. pendingItem is the track whose info is being fetched and
	 * pendingTask the running fetch; both are cleared when a result arrives or the fetch is
	 * cancelled, and pendingItem is saved across recreation.
	 */
	boolean showingTrackInfo;
	volatile String lastBadHtml;
	AudioItem pendingItem;
	LoadTask pendingTask;


	/**
	 * Replaces the refresh item with a progress view. If the menu is not built yet,
	 * refreshAnimating records the request, and onCreateOptionsMenu calls back here once
	 * refreshMenuItem exists; the flag is also saved across recreation.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}


	/**
	 * Works whether or not the menu exists, and always clears the deferred request.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimating = false;
	}


	/**
	 * Builds a query playlist carrying the id, the current modes and this activity's class,
	 * without adding tracks, and puts it into the manager's static slot. The manager is then asked
	 * to fill it from the four track resource arrays and save it afterwards. Completion arrives as
	 * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent playlistIntent = new Intent("com.zenbelio.Audio482630.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio482630_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = CacheKey;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playOrder = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Playlist queryPlaylist = expander.build();
		Audio482630_PlaylistManager.setLoadedPlaylist(queryPlaylist);

		playlistIntent.putExtra("com.zenbelio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482630_track_files);
		playlistIntent.putExtra("com.zenbelio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482630_track_titles);
		playlistIntent.putExtra("com.zenbelio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482630_track_descriptions);
		playlistIntent.putExtra("com.zenbelio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482630_track_types);
		playlistIntent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", "Audio482630_playlist.json");

		playlistIntent.putExtra("com.zenbelio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		showRefreshAction();
	}


	/**
	 * Makes index current, hands the playlist to the service with autoplay off and retries reset,
	 * then sends the play action with the index. If the service is not bound yet, it binds with
	 * the same intent and onServiceConnected refreshes the controls; otherwise they refresh now.
	 * Nothing is sent when the adapter has no item at index or the service is null, and
	 * trackTitleView is dropped so setTrackTitle looks it up again.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio482630.this, audioService.getClass());
				serviceIntent.putExtra("com.zenbelio.extra.TRACK_INDEX", index);
				startService(serviceIntent);

				trackTitleView = null;

				if (!serviceBound)
				{
					serviceBinding = true;
					Audio482630.this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}


	/**
	 * Shared preference file holding the shuffle and repeat modes, apart from the per-activity
	 * preferences used for list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.zenbelio.AudioActivity", MODE_PRIVATE);
	}


	/**
	 * Reads REPEAT_MODE with OFF as the default. With preferences present the result is never
	 * null, since valueOf returns a constant or throws for an unknown name; the playlist and
	 * service fallbacks apply only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString(RepeatModePreference, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}


	/**
	 * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.PlayOrder getShuffleMode()
	{
		Playlist.PlayOrder playOrder = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString(PlaylistModePreference, Playlist.PlayOrder.SEQUENTIAL.name());
			playOrder = Playlist.PlayOrder.valueOf(name);
		}
		if (playOrder == null)
		{
			if (playlist != null)
			{
				playOrder = playlist.playOrder;
			}
			else if (audioService != null)
			{
				playOrder = audioService.getPlayOrder();
			}
			else
			{
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}


	/**
	 * Stores the first fully visible row, or 0 when none is, and with a playlist also its playback
	 * state name and current index, in the per-activity preferences. refreshPlaylistView reads
	 * listIndex back. Nothing is saved until layoutManager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = (firstVisibleItem != RecyclerView.NO_POSITION) ? firstVisibleItem : 0;


			SharedPreferences settings = Audio482630.this.getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}


	private int toolbarColor;

	/**
	 * -1 for either colour means the swatch gave no value. A real swatch colour paints the
	 * controls bar, and the text colour becomes the accent of every control.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlsWrapper = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsWrapper != null)
			{
				controlsWrapper.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(swatchTextColor);
	}


	/**
	 * accentColor becomes the swatch text colour, or for -1 the text colour of the toolbar_theme
	 * style; when no such style resolves, it keeps its previous value. iconColor is a secondary
	 * shade derived from the accent under that style and tints the shuffle and repeat indicators
	 * when inactive. Play, pause, prev, next, the title and both time labels take accentColor.
	 */
	private void applyColorTheme(int swatchTextColor)
	{
		if (swatchTextColor == -1)
		{
			int accentResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (accentResourceId != 0)
			{
				Context accentTheme = ThemeUtils.resolveStyle(this, accentResourceId);
				swatchTextColor = ThemeUtils.getTextColor(accentTheme);
				accentColor = swatchTextColor;
			}
		}
		else
		{
			accentColor = swatchTextColor;
		}

		iconColor = accentColor;

		int accentResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (accentResourceId != 0)
		{
			Context accentTheme = ThemeUtils.resolveStyle(this, accentResourceId);
			iconColor = ThemeUtils.getSecondaryColor(accentTheme, accentColor);
		}

		ImageView buttonView;
		buttonView = (ImageView) findViewById(R.id.play);
		if (buttonView != null)
		{
			buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.pause);
		if (buttonView != null)
		{
			buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		buttonView = (ImageView) findViewById(R.id.prev);
		if (buttonView != null)
		{
			buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.next);
		if (buttonView != null)
		{
			buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (buttonView != null)
		{
			buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonView != null)
		{
			buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}


	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio482630_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}


	/**
	 * statusText is updated even when the view is not found, so the no_track checks and the saved
	 * state still see the text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}


	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}


	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}


	private int lastRotation = -1;


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	/**
	 * Builds share text for a track: the title, followed by any of artist, album and year in
	 * parentheses, comma-separated in that order, and then the uri for remote items; a track
	 * without a title gives its uri alone. Example: title "Song", artist "A", year "1999" and no
	 * album give "Song (A, 1999)". The result is always passed through the listening_to format
	 * string.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String title = "";

		if (item != null)
		{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					String metadata;
					metadata = trackTitle + " (";
					if (hasArtist)
					{
						metadata += artist;
						if (hasAlbum)
						{
							metadata += ", " + album;
						}
						if (hasYear)
						{
							metadata += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							metadata += album;
							if (hasYear)
							{
								metadata += ", " + year;
							}
						}
						else if (hasYear)
						{
							metadata += year;
						}
					}
					metadata += ")";
					trackTitle = metadata;
				}

				title = trackTitle;
				// The uri follows after a space when isRemote() is true.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					title = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}


	private boolean blinkVisible = false;
	/**
	 * Toggles the elapsed time between visible and invisible on each tick while paused. It is
	 * started on the Paused state and stopped by stopTitleBlink, and blinkVisible flips only once
	 * the view exists.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});


	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound only when the
	 * connection arrives. onStart checks both so a bind is not repeated, and onStop unbinds
	 * whenever serviceBinding is set.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Takes the AudioService out of the binder's reference and redraws the controls before
			// reconciling playlists below.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			// Adjust service playlist to match our playlist
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist. A service on the same logical playlist
				// makes the activity adopt the service's object, so later index moves and shuffles
				// act on what the service plays. Any autoplay request from the launching intent is
				// carried out afterwards.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};


	private boolean cacheBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Switches the cache service to the shared audio_cache.dat and merges this screen's
			// own cache file into it, then syncs the cache state of every row.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio482630_cache.dat");
			syncCacheStates();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheSettings = null;
		}
	};

	private AudioCacheService audioCacheService;
	private AudioCacheInterface audioCacheSettings;


	private AudioService audioService;

	/**
	 * autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is -1 when absent.
	 * It and autoPlayPending are used up by whichever of refreshPlaylistView and
	 * onServiceConnected first gets to play.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private boolean retainingInstance;


	/**
	 * Set as the id of every playlist this activity builds.
	 */
	private final static String CacheKey = "Audio482630/playlist_914456_672437_482630";

	/**
	 * Preference keys that hold enum names of the repeat and shuffle modes.
	 */
	private final static String RepeatModePreference = "REPEAT_MODE";
	private final static String PlaylistModePreference = "PLAYLIST_MODE";

	private final static String AutoPlayTrackExtra = "AutoPlayTrack";

	/**
	 * Bundle keys for the state onSaveInstanceState writes and onCreate reads back.
	 */
	private final static String GettingTrackInfoExtra = "GettingTrackInfo";
	private final static String LastBad7HtmlExtra = "LastBad7Html";
	private final static String ShowingTrackInfoExtra = "ShowingTrackInfo";
	private final static String TrackInfoTitleExtra = "TrackInfoTitle";
	private final static String TrackInfoAlbumExtra = "TrackInfoAlbum";
	private final static String TrackInfoArtistExtra = "TrackInfoArtist";
	private final static String TrackInfoYearExtra = "TrackInfoYear";
	private final static String TrackInfoShoutcastExtra = "TrackInfoShoutcast";
	private final static String TrackInfoDescriptionExtra = "TrackInfoDescription";
	private final static String TrackInfoScrollYExtra = "TrackInfoScrollY";
	private final static String StartProgressWhenActionReady = "StartProgressWhenActionReady";
	private final static String NeedRefreshAction = "NeedRefreshAction";
	private final static String PlaylistIsExpandable = "PlaylistIsExpandable";
	private final static String StatusTextExtra = "StatusText";

	private final static String FromNotificationExtra = "fromNotification";

	/**
	 * Request codes shared by the permission request, the pending state and the switch in
	 * runStorageAction; AndroidWriteRequestCode marks the return from the write-settings screen.
	 */
	private final static int RingtoneRequestCode = 1;
	private final static int NotificationRingtoneRequestCode = 2;
	private final static int AlarmRingtoneRequestCode = 3;
	private final static int AndroidWriteRequestCode = 50;

	/**
	 * Context menu group ids; onContextItemSelected dispatches on the group and takes the track
	 * index from the item id.
	 */
	private final static int RingtoneMenuGroupId = 1;
	private final static int NotificationSoundMenuGroupId = 2;
	private final static int AlarmSoundMenuGroupId = 3;
	private final static int ShareMenuGroupId = 4;
	private final static int GeneralInfoGroupId = 6;
	private final static int StreamCacheMenuGroupId = 11;
	private final static int DownloadMenuGroupId = 12;
	private final static int CancelDownloadMenuGroupId = 13;
	private final static int StreamMenuGroupId = 14;
	private final static int PlayMenuGroupId = 15;
	private final static int PauseMenuGroupId = 16;
	private final static int StopMenuGroupId = 17;
	private final static int RewindMenuGroupId = 18;
	private final static int DeleteMenuGroupId = 19;

	private final static int ListItemViewType = R.layout.audio_list_row_audio482630;

	private Playlist playlist;
	private boolean playlistExpandable;


	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();


	/**
	 * Switches for the context menu entries, checked both when entries are added and when they are
	 * handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;


	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	private PlayerType playerType = PlayerType.STREAM;


	private Toast toast = null;


	/**
	 * Tints for the controls, replaced by applyColorTheme in onCreate and when the toolbar swatch
	 * arrives.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;


	/**
	 * All four receivers are app-local and go through this manager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private CacheSyncTask cacheSyncTask;


	/**
	 * Created with the activity, so runnables posted from task callbacks run on the activity's
	 * thread.
	 */
	private final Handler handler = new Handler();


	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	final static int TrackInfoDialogId = 2;
	final static int ProgressDialogId = 3;


	/**
	 * Every broadcast is ignored while the service plays another playlist. STATE_CHANGED sets
	 * play/pause, seek bar, blink and title for the new state and redraws the rows;
	 * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
	 * its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.zenbelio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.zenbelio.extra.STATE");
				intent.getIntExtra("com.zenbelio.extra.PLAYER_TYPE", 0);
				// valueOf throws for an unknown state name, and NullPointerException when the
				// extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);

						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						stopTitleBlink();
						// A real title is blanked on stop, while the no_track text stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi(); // so seekbar updates
						updatePlayPauseVisibility(true);
						stopTitleBlink();
						break;

					case Paused:
						updatePlayPauseVisibility(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zenbelio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.zenbelio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.zenbelio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.zenbelio.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// While stopped, new text replaces the title only if none or no_track is
					// showing; otherwise the title is blanked. In every other state the text is
					// taken as it comes.
					if (audioService == null || audioService.getPlaybackState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(nowPlayingText);
					}
					else
					{
						setTrackTitle("");
					}
				}
				else
				{
					setTrackTitle(getString(R.string.no_track));
				}
			}
			else if (!"com.zenbelio.broadcast.TRACK_CHANGED".equals(action) && "com.zenbelio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.zenbelio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	} // class Audio482630.AudioServiceReceiver


	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * refreshAvailable keeps the refresh item in the menu, and refreshAnimating remembers a
	 * spinner asked for before the menu existed; both are saved across recreation.
	 */
	private boolean refreshAvailable;
	private boolean refreshAnimating;
	private MenuItem refreshMenuItem;


	/**
	 * Compares with isSamePlaylist rather than by reference. It gates the service receiver, the
	 * seek bar, play/pause and the prev and next buttons.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}


	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;


	private SeekBar seekBar;

	/**
	 * Polls the service position every second and reschedules itself only while the service is
	 * playing, so a pause or stop ends the loop. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};


	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Each cache broadcast registered in onStart (status change, downloading, downloaded, already
	 * in cache, deleted, error) triggers a full resync.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			syncCacheStates();
		}
	} // class Audio482630.AudioCacheServiceReceiver


	// Any change in the cache starts a new sync, which redraws the rows that changed
	private void syncCacheStates()
	{
		// The previous sync is cancelled first; onPostExecute checks isCancelled, so only the
		// newest sync redraws.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}


	// Brings the cache states of the playlist's tracks in line with the files on disk and the playback state
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and both
		 * services through it from a worker thread.
		 */
		Audio482630 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// For each tracked uri the pinned flag is dropped when auto-caching is off or the file
			// is missing, downloaded files that are present get pinned and the rest are cleared,
			// QUEUED items start downloading when auto-queue is on, and PLAYING or STREAMING
			// entries that are not current become STOPPED. The service's current track gets
			// STREAMING, PLAYING or PAUSED. The result says whether anything changed.
			Playlist taskPlaylist = activity.playlist;
			boolean changed = false;
			if (taskPlaylist != null && activity.audioCacheService != null)
			{
				boolean autoCacheEnabled = CacheSettings.isAutoCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoQueueEnabled();
				if (activity.audioService != null)
				{
					// When the service is on another playlist, currentItem is the empty item, so
					// no track here counts as current.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A track flagged as downloaded loses the flag when auto-caching is
								// off or its file is gone.
								if (cacheItem.pinned)
								{
									// Example: auto-caching on with the file present keeps the
									// pin; if either is false the pin is dropped and the pass
									// counts as a change.
									if (!(autoCacheEnabled && activity.isCachedFileAvailable(uri)))
									{
										activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (autoCacheEnabled && activity.isCachedFileAvailable(uri))
									{
										activity.audioCacheService.setPinned(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
									{
										activity.audioCacheService.download(trackItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
								{
									// A track still marked PLAYING or STREAMING that is no longer
									// the service's current one is marked STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track follows the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. When neither holds, continue leaves
							// its state alone.
							if (samePlaylist && isCurrent)
							{
								AudioCacheService service;
								CacheItem.CacheState playingState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.audioCacheService;
										playingState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										playingState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									service = activity.audioCacheService;
									playingState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, playingState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound AudioService only the pinned and downloaded flags are
					// reconciled; no playing states or downloads are touched.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned)
								{
									if (autoCacheEnabled && activity.isCachedFileAvailable(uri))
									{
										continue;
									}
									activity.audioCacheService.setPinned(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (autoCacheEnabled && activity.isCachedFileAvailable(uri))
									{
										activity.audioCacheService.setPinned(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// Boxes the flag for the untyped AsyncTask result.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task or an unchanged list leaves the rows as they are; one
			// notifyDataSetChanged covers every row.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	} // class Audio482630.CacheSyncTask


	/**
	 * Share is pinned to the action bar with its icon when shareMenuVisible. Refresh stays only
	 * for an expandable playlist, and a spinner asked for before the menu existed is applied now
	 * through showRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);


		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}


		if (refreshAvailable)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}


		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * Checks the submenu entries matching the stored modes: any order other than SEQUENTIAL checks
	 * shuffle on, and OFF or an unlisted repeat mode checks repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;

		SubMenu shuffleMenu;
		Playlist.PlayOrder playOrder;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				int shuffleModeId = R.id.shuffle_mode_off;
				playOrder = getShuffleMode();
				if (playOrder != Playlist.PlayOrder.SEQUENTIAL)
				{
					shuffleModeId = R.id.shuffle_mode_on;
				}

				menuItem = shuffleMenu.findItem(shuffleModeId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		SubMenu repeatModeMenu;
		Playlist.RepeatMode repeatMode;
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			repeatModeMenu = menuItem.getSubMenu();
			if (repeatModeMenu != null)
			{
				int repeatModeId = R.id.repeat_mode_off;
				repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						break;

					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
				}

				menuItem = repeatModeMenu.findItem(repeatModeId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Refresh saves the list position and expands the playlist again. Share uses the service's
	 * current track, else the playlist's current item, else the listening_to string with the theme
	 * colour name. The shuffle items set handled to false so the superclass also sees them, and
	 * the repeat items do so only without a playlist; unhandled ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.goto_current_track:
			{
				Toast.makeText(Audio482630.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0)
					{
						// The no_track placeholder is not shared as a title, but a remote current
						// item still adds its uri.
						if (!title.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, title);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = nowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				handled = false;
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				handled = false;
			}
			break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;

			default:
				handled = false;
				break;
		}
		return (!handled) ? super.onOptionsItemSelected(item) : true;
	}


	/**
	 * Row tap from PlaylistAdapter; negative indexes are ignored.
	 */
	@Override
	public void onItemSelected(int index)
	{
		int trackIndex = index;
		if (trackIndex >= 0)
		{
			playTrackAt(trackIndex);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}


	/**
	 * Each entry carries the track index as its item id and the action as its group. The ringtone
	 * entry needs both its flag and telephony, and a null item still gets the sound and share
	 * entries under a generic header.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					contextMenu.setHeaderTitle(item.title);

					contextMenu.add(GeneralInfoGroupId, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled)
				{
					if (hasTelephony())
					{
						contextMenu.add(RingtoneMenuGroupId, index, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationEnabled)
				{
					contextMenu.add(NotificationSoundMenuGroupId, index, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					contextMenu.add(AlarmSoundMenuGroupId, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					contextMenu.add(ShareMenuGroupId, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}


	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// onCreateItemContextMenu adds each entry with the track index as its item id and the action as
		// its group id.
		int index = item.getItemId();
		if (index != -1)
		{
			int groupId = item.getGroupId();
			// Track info skips the switch: it sets pendingItem and opens the progress dialog,
			// whose onPrepareDialog starts the fetch.
			if (groupId == GeneralInfoGroupId)
			{
				if (playlist != null)
				{
					AudioItem trackItem;
					trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						trackItem.type.isLiveStream();
						pendingItem = trackItem;
						showDialog(ProgressDialogId);
					}
				}
				return true;
			}

			boolean autoplayStarted = false;
			switch (groupId)
			{
				// The three sound entries share one path: without write-settings access the user
				// is first sent to the settings screen, otherwise runStorageAction checks storage
				// permission.
				case RingtoneMenuGroupId:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							runStorageAction(RingtoneRequestCode, index);
						}
						else
						{
							requestWriteSettings(RingtoneRequestCode, index);
						}
					}
					break;

				case NotificationSoundMenuGroupId:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							runStorageAction(NotificationRingtoneRequestCode, index);
						}
						else
						{
							requestWriteSettings(NotificationRingtoneRequestCode, index);
						}
					}
					break;

				case AlarmSoundMenuGroupId:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							runStorageAction(AlarmRingtoneRequestCode, index);
						}
						else
						{
							requestWriteSettings(AlarmRingtoneRequestCode, index);
						}
					}
					break;

				case ShareMenuGroupId:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(index);
							if (trackItem != null)
							{
								String text = nowPlayingText(trackItem);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case Audio482630.StreamCacheMenuGroupId:
				{
					// Download then play: a PendingIntent for the AudioService PLAY action,
					// carrying index, playlist id, manager prefix, title and a pending
					// playlist-load intent, is given to the cache service to fire after the
					// download. The bound cache service is used when present; otherwise
					// AudioCacheService is started with the DOWNLOAD action and AUTOPLAY set.
					if (playlist != null)
					{
						AudioItem trackItem;
						trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							int intentRequestCode = RequestCodes.next();

							Playlist autoPlaylist = playlist;
							String trackTitle = trackItem.title;


							Intent playIntent = new Intent("com.zenbelio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.zenbelio.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.zenbelio.extra.PLAYER_TYPE", 0);

							if (autoPlaylist != null)
							{
								playIntent.putExtra("com.zenbelio.extra.PLAYLIST_ID", autoPlaylist.id);
							}

							playIntent.putExtra("com.zenbelio.extra.PLAYLIST_MANAGER_PREFIX", Audio482630_PlaylistManager.getActionPrefix());

							if (trackTitle != null && !trackTitle.isEmpty())
							{
								playIntent.putExtra("com.zenbelio.extra.TITLE", trackTitle);
							}

							Intent playlistLoadIntent = Audio482630_PlaylistManager.buildLoadIntent(this, "Audio482630_playlist.json");
							PendingIntent playlistLoadPendingIntent;
							playlistLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);

							playIntent.putExtra("com.zenbelio.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);


							PendingIntent playServicePendingIntent = PendingIntent.getService(this, intentRequestCode, playIntent, 0);
							if (playServicePendingIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(trackItem.uri, false, true, playServicePendingIntent);
								}
								else
								{
									Intent serviceIntent = new Intent("com.zenbelio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.zenbelio.extra.FROM_URI", trackItem.uri);
									serviceIntent.putExtra("com.zenbelio.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.zenbelio.extra.AUTOPLAY_INTENT", playServicePendingIntent);

									startService(serviceIntent);
								}

								autoplayStarted = true;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

				case Audio482630.DownloadMenuGroupId:
				{
					// Queues a download without playing; live streams and items that are not
					// downloadable are skipped.
					if (playlist != null)
					{
						AudioItem trackItem;
						trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							String uri = trackItem.uri;

							if (audioCacheService != null)
							{
								audioCacheService.download(uri);
							}
							else
							{
								Intent serviceIntent = new Intent("com.zenbelio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.zenbelio.extra.FROM_URI", uri);
								serviceIntent.putExtra("com.zenbelio.extra.AUTOPLAY", false);

								startService(serviceIntent);
							}
						}
					}
				}
				break;

				case Audio482630.CancelDownloadMenuGroupId:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem trackItem;
						trackItem = playlist.getItem(index);
						if (trackItem != null)
						{
							String uri = trackItem.uri;

							audioCacheService.cancelDownload(uri);
						}
					}
				}
				break;

				case Audio482630.StreamMenuGroupId:
				case Audio482630.PlayMenuGroupId:
					playTrackAt(index);
					autoplayStarted = true;
					break;

				case Audio482630.PauseMenuGroupId:
				{
					// Pause and stop act only on the track the service is currently playing from
					// this playlist.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

				case Audio482630.StopMenuGroupId:
				{
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

				case Audio482630.RewindMenuGroupId:
				{
					// The current track seeks to 0 and its stored progress is reset; any other
					// track only has its stored progress reset, which needs the cache service.
					// Rows redraw only if something was rewound.
					if (audioService != null && playlist != null)
					{
						boolean rewound = false;
						boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
						if (currentTrack)
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							rewound = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							rewound = true;
						}
						if (rewound)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				case Audio482630.DeleteMenuGroupId:
				{
					// Deletes the cached file through the bound service, or by a DELETE intent to
					// AudioCacheService when it is not bound.
					if (playlist != null)
					{
						AudioItem trackItem;
						trackItem = playlist.getItem(index);
						if (trackItem != null)
						{
							String uri = trackItem.uri;

							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(uri);
							}
							else
							{
								Intent serviceIntent = new Intent("com.zenbelio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.zenbelio.extra.FROM_URI", uri);

								startService(serviceIntent);
							}
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(item);
			}
			if (autoplayStarted)
			{
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}


	/**
	 * Below API 23 (M) write access is taken as granted; from M on, Settings.System.canWrite
	 * decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}


	/**
	 * A device reporting PHONE_TYPE_NONE cannot take a phone ringtone; a missing TelephonyManager
	 * is treated as having telephony.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}


	/**
	 * Play hands the playlist to the service and plays its current index. Prev and next go through
	 * the service when it plays this playlist, and otherwise only move the local current index and
	 * redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE and repeat cycles through its three
	 * modes, each with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio482630.this, audioService.getClass());

					// getCurrentIndex() may be -1 when no track is current; without a playlist, 0 is
					// sent.
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.zenbelio.extra.TRACK_INDEX", index);

					playIntent.putExtra("com.zenbelio.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio482630.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio482630.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent backIntent = new Intent(audioService.getPreviousAction(), null, Audio482630.this, audioService.getClass());
					startService(backIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio482630.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent forwardIntent = new Intent(audioService.getNextAction(), null, Audio482630.this, audioService.getClass());
					startService(forwardIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio482630.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * Inflates the controls stub, wires the buttons, sets up the list and restores dialog and
	 * status state, then picks the playlist source. While the manager is already loading or
	 * expanding, only the flags and the spinner are restored. An expandable playlist is loaded
	 * through the manager, and a fixed one is built straight from the resource arrays and shown at
	 * once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio482630_activity_title);


		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		boolean hasStub = (controlsStub != null);
		if (hasStub)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID makes the inflated layout keep its own id instead of taking the
			// stub's.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		{
			if (playButton == null)
			{
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setOnClickListener(this);
			}
			if (pauseButton == null)
			{
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setOnClickListener(this);
			}
			ImageButton buttonView;
			buttonView = (ImageButton) findViewById(R.id.prev);
			if (buttonView != null)
			{
				buttonView.setOnClickListener(this);
			}
			buttonView = (ImageButton) findViewById(R.id.next);
			if (buttonView != null)
			{
				buttonView.setOnClickListener(this);
			}
			buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
			if (buttonView != null)
			{
				buttonView.setOnClickListener(this);
			}
			buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
			if (buttonView != null)
			{
				buttonView.setOnClickListener(this);
			}
		}


		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without a null check, so the layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = ThemeColors.getIndex(this);
		}


		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoExtra);
			lastBadHtml = savedInstanceState.getString(LastBad7HtmlExtra);
			// A saved pendingItem means a track-info fetch was running; restoringTrackInfo then
			// forces a fresh playlist load below.
			pendingItem = savedInstanceState.getParcelable(GettingTrackInfoExtra);
			restoringTrackInfo = (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString(TrackInfoTitleExtra);
			trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumExtra);
			trackInfoArtist = savedInstanceState.getString(TrackInfoArtistExtra);
			trackInfoYear = savedInstanceState.getString(TrackInfoYearExtra);
			trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastExtra);
			trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionExtra);
			trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYExtra, 0);

			statusText = savedInstanceState.getString(StatusTextExtra);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean(StartProgressWhenActionReady);
			refreshAvailable = savedInstanceState.getBoolean(NeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
		}


		Intent intent = getIntent();
		if (intent != null)
		{
			// The AutoPlayTrack extra asks for a track to start once both the playlist and the
			// service are ready; -1 means none.
			autoPlayTrack = intent.getIntExtra(AutoPlayTrackExtra, -1);
			intent.getBooleanExtra(FromNotificationExtra, false);
		}

		autoPlayPending = false;

		boolean performingQuery = Audio482630_PlaylistManager.isLoadingOrExpanding(this);
		if (!performingQuery)
		{
			// isExpandable decides from the track types and files whether the list must be
			// fetched; the refresh menu item exists only in that case.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio482630_track_types, R.array.Audio482630_track_files);
			if (playlistExpandable)
			{
				refreshAvailable = true;

				// A playlist saved up to a day ago is reused, unless track info is being shown or restored
				long ageLimit;
				if (showingTrackInfo || restoringTrackInfo)
				{
					ageLimit = 0L;
				}
				else
				{
					ageLimit = 86400000L;
				}
				loadPlaylist(ageLimit);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = CacheKey;
				expander = expander.withTracks(this, R.array.Audio482630_track_files, R.array.Audio482630_track_titles, R.array.Audio482630_track_descriptions, R.array.Audio482630_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.playOrder = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio482630_track_types, R.array.Audio482630_track_files);
				// Only on a fresh start, since a restored state already carries these flags.
				refreshAvailable = playlistExpandable;
			}

			if (Audio482630_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}


		// Volume buttons control playback volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));


		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyColorTheme take the accent from the toolbar theme until a swatch arrives.
		applyColorTheme(-1);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adsLayout);
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected void onDestroy()
	{
		// Cancels the running metadata fetch and drops the service reference; unbinding already
		// happened in onStop.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		// List position and playback state are saved on every pause.
		savePlaybackState();

		retainingInstance = false;
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);


		// pendingItem is saved only while a fetch runs, which lets onCreate tell that one was in
		// flight.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable(GettingTrackInfoExtra, pendingItem);
		}
		savedInstanceState.putString(LastBad7HtmlExtra, lastBadHtml);
		savedInstanceState.putBoolean(ShowingTrackInfoExtra, showingTrackInfo);
		savedInstanceState.putString(TrackInfoTitleExtra, trackInfoTitle);
		savedInstanceState.putString(TrackInfoAlbumExtra, trackInfoAlbum);
		savedInstanceState.putString(TrackInfoArtistExtra, trackInfoArtist);
		savedInstanceState.putString(TrackInfoYearExtra, trackInfoYear);
		savedInstanceState.putString(TrackInfoShoutcastExtra, trackInfoShoutcast);
		savedInstanceState.putString(TrackInfoDescriptionExtra, trackInfoDescription);
		// The scroll offset is read from the live dialog only while it shows; otherwise none is
		// written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TrackInfoScrollYExtra, trackInfoScrollY);
			}
		}
		savedInstanceState.putBoolean(StartProgressWhenActionReady, refreshAnimating);
		savedInstanceState.putBoolean(NeedRefreshAction, refreshAvailable);
		savedInstanceState.putBoolean(PlaylistIsExpandable, playlistExpandable);
		savedInstanceState.putString(StatusTextExtra, statusText);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Return from the write-settings screen. resultCode is not used; canWriteSettings is
		// checked again instead, and with access and a pending request the flow continues to the
		// storage permission step.
		switch (requestCode)
		{
			case AndroidWriteRequestCode:
			{
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					{
						runStorageAction(permissionRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					permissionRequestCode = -1; // may have already been reset
					pendingTrackIndex = -1; // may have already been reset
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Coming back to a stopped activity with an expandable playlist repeats the step matching
		// the manager's stored status: EXPANDED expands again, SAVED loads the file with the
		// one-day limit, and any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio482630_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// cache syncing, unbinds both services and unregisters all four receivers, so none fires
		// while stopped.
		boolean performingQuery = false;
		if (playlistExpandable)
		{
			performingQuery = Audio482630_PlaylistManager.isSavingOrExpanding(this);
		}

		if (playlistExpandable && !performingQuery)
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}


		if (serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the next onStart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}


	@Override
	protected void onStart()
	{
		super.onStart();


		// Mirrors onStop: it binds the audio service with the START action unless a bind is done
		// or under way, registers the player, ringtone, playlist manager and cache receivers,
		// binds the cache service and redraws the controls.
		playerType = PodcastPreferences.getPlayerType(this);


		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.zenbelio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zenbelio.extra.PLAYER_TYPE", 0);
			Audio482630.this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenbelio.broadcast.STATE_CHANGED");
			filter.addAction("com.zenbelio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenbelio.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenbelio.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenbelio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenbelio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenbelio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenbelio.Audio482630.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenbelio.Audio482630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenbelio.Audio482630.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenbelio.Audio482630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenbelio.Audio482630.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if (!cacheBound)
		{
			bindService(new Intent("com.zenbelio.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenbelio.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zenbelio.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.zenbelio.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zenbelio.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zenbelio.AudioCache.broadcast.DELETED");
			filter.addAction("com.zenbelio.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		refreshPlaybackUi();
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	protected void setContentView()
	{
		// Supplies audio_main as the activity layout; onCreate then looks up the controls stub,
		// the list and the ad container in it.
		setContentView(R.layout.audio_main);
	}
}
