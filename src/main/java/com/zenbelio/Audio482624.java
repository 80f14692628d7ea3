/*
 * Shows a list of audio tracks in a RecyclerView, with a control bar for play, pause, previous,
 * next, shuffle and repeat, and drives a bound AudioService through intents and direct calls. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio482624_PlaylistManager, which answers through local broadcasts that PlaylistManagerReceiver
 * turns back into the playlist field. onStart binds the audio and cache services and registers the
 * receivers, and onStop unregisters the receivers and unbinds, so this wiring is live only while
 * the activity is visible. Shuffle and repeat modes sit in a shared preferences file, while scroll
 * position and playback state sit in this activity's own preferences. Context menu entries lead
 * through write-settings and storage permission steps to SetRingtoneService, to the cache service,
 * or to a track info flow in which progress dialog 3 starts a fetch and dialog 2 shows the result.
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
import android.graphics.Color;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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
 * A base Audio file list activity.
 */
public class Audio482624 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextMenuListener {

    //<editor-fold desc="Private Fields">
    
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares it; here it only answers isParentReachable
     * for the "material" style.
     */
    private static final ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Set in onCreate, before onStart registers any receiver through it; all playback, playlist,
     * cache and ringtone notices arrive over these local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background color from the toolbar swatch; onToolbarSwatchReady also paints the music
     * controls bar with it.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists yet. It is saved
     * across recreation, and several handlers compare it with the no_track string to decide
     * whether to overwrite or clear the title.
     */
    private String statusText;

    /**
     * Looked up in onCreate without a null check, so the layout must contain R.id.recycler; many
     * handlers call getAdapter on it.
     */
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState reads the first fully visible row from it, and updatePlaylistAdapter
     * scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True from the bindService call in onStart or playTrack until onStop unbinds; it stops
     * onStart from binding a second time while a connection is still pending.
     */
    private boolean audioServiceBinding = false;
    /**
     * Whether the track arrays must go through the playlist manager; it decides between loading
     * and building the list in onCreate, the reload in onRestart and the save in onStop, and is
     * kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a non-configuration instance is retained and back to false on each pause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps the refresh item; saved and restored with the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * When set, track 0 is played once both the playlist and the audio service are ready; it is
     * cleared after that play attempt.
     */
    private boolean autoPlayPending;
    /**
     * Null while the options menu is not built or when the refresh item was removed, which makes
     * updateRefreshMenuItem record a pending spinner instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown by the adapter; once the service connects it may be replaced by the service's
     * own Playlist object, so both then share one current index.
     */
    private Playlist playlist;
    private AudioCacheInterface cacheInterface;
    /**
     * Found again by refreshPlaybackUi each time and cleared in onStop, so it never refers to a
     * view from an older layout.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop set it to null to force a new
     * lookup.
     */
    private TextView titleView;
    /**
     * Looked up lazily by setCurrentTimeText; the blink timer hides and shows this view.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTotalTimeText.
     */
    private TextView totalTimeView;

    /**
     * True between onServiceConnected and either a disconnect or the unbind in onStop; playTrack
     * binds again when it is false.
     */
    private boolean audioServiceConnected = false;
    /**
     * Set only when the cache connection reports connected, so onStop unbinds only a binding that
     * succeeded.
     */
    private boolean cacheServiceBound;
    /**
     * Reference taken from the binder; when it is null the context menu actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Action code kept across the permission steps: 1 ringtone, 2 notification sound, 3 alarm, and
     * -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position for the pending action, or -1; it is read back in
     * onRequestPermissionsResult and onActivityResult after the user answers.
     */
    private int pendingRequestArg = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Each of these flags gates one context menu entry in onCreateItemContextMenu and is checked
     * again when the entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share action stays in the options menu or is removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Toggled by the blink timer; it holds the visibility to apply on the next tick.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; dialog
     * updates from the info fetch are posted here.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index asked for by the launching intent, or NO_POSITION; set back to NO_POSITION once
     * a play attempt uses it so it fires only once.
     */
    private int autoPlayTrack = RecyclerView.NO_POSITION;
    
    //</editor-fold>

    //<editor-fold desc="Accessed By Inner Classes">
    
    int defaultThemeColor = -1;
    /**
     * True while the track info dialog is meant to be shown; both dialog buttons clear it, and it
     * is saved so recreation can skip the one-day playlist age limit.
     */
    boolean showingTrackInfo;

    /**
     * Color.WHITE is 0xffffffff, so the mask only lowers the alpha byte to 0xdf (223 of 255, about
     * 87 percent opaque) and leaves white; applyThemeColors later replaces it.
     */
    private int highlightColor = Color.WHITE & 0xdfffffff;
    /**
     * Same start value as highlightColor; applyThemeColors replaces it with a theme-derived
     * secondary color used by the shuffle and repeat indicators.
     */
    private int secondaryColor = Color.WHITE & 0xdfffffff;
    /**
     * Kept so updatePlayPauseButtons can swap play and pause visibility without a new lookup.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Reference taken from the binder on connect and set to null in onDestroy; most play, pause
     * and seek paths check it for null before use.
     */
    private AudioService audioService;

    /**
     * Item whose info is being fetched. It is non-null only between choosing Track info and
     * showTrackInfo or a cancel, and it is saved as a parcelable so a fetch can start again after
     * recreation.
     */
    AudioItem trackInfoItem;

    /**
     * Text for dialog 2; the title falls back to track_has_no_title when it is empty.
     */
    String trackInfoTitle;
    /**
     * Each of these texts shows its section in dialog 2 only when non-empty, and each is saved in
     * the instance state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Stream statistics built by showTrackInfo, one line per value.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and restored with a posted
     * scrollTo after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Inflated once per creation of dialog 2; onPrepareDialog and onSaveInstanceState read fields
     * and scroll position from it.
     */
    private View trackInfoView;
    /**
     * The fetch task now running, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    LoadTask infoTask;
    /**
     * Volatile so a write from another thread is seen by readers here; isDifferentFromLast
     * compares a uri with it, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick applies titleVisible and then flips it, so successive ticks alternate;
        // starting from false, the first tick hides the current time.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    //</editor-fold>

    //<editor-fold desc="Overridden Members">
    
    @Override
    public String[] getParentClassNamesArray() {
        // Class names for parent navigation come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared helper for the "material" style.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482624_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means the swatch has no color, so the controls bar keeps its own
        // background; the text color is applied in either case.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when the saved state held an info dialog or a fetch in progress; either one
        // makes onCreate ask for the playlist with a maximum age of 0.
        boolean savedShowingTrackInfo = false;

        super.onCreate(savedInstanceState);
        // Obtained before any receiver is registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482624_activity_title);

        // The stub is filled with the music_controls layout; with NO_ID as the inflated id, the
        // inflated root keeps the id from that layout instead of taking the stub's id.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View stubView = controlsStub.inflate();
            // When inflation gives no view, the stub is hidden so it takes no space.
            if (stubView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // All six controls send their clicks to this activity's onClick; any control missing from
        // the layout is skipped.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) indicatorShuffle.setOnClickListener(this);
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) indicatorRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset theme color index, so it is read from ThemeColors only once per
        // instance.
        if (defaultThemeColor == -1) {
            defaultThemeColor = ThemeColors.getIndex(this);
        }

        // Restores the info dialog fields, the status text, the pending spinner flag, the refresh
        // flag and whether the playlist is expandable.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as showing info, so the playlist age limit is
            // dropped below.
            if (trackInfoItem != null) savedShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back in the title at once, before any service connects.
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent startIntent = getIntent();
        if (startIntent != null) {
            // Index of the track to play once the playlist and service are ready; NO_POSITION when
            // the intent asks for none.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", RecyclerView.NO_POSITION);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Each creation starts with no first-track auto play pending.
        autoPlayPending = false;
        // When the manager is not already loading, the playlist is requested or built now;
        // otherwise the load that is running will broadcast its result.
        if (!Audio482624_PlaylistManager.isLoading(this)) {
            // Expandability is worked out from the track type and file arrays; an expandable list
            // goes through the manager, a plain one is built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio482624_track_types, R.array.Audio482624_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed instead when the
                // activity is recreated with the info dialog open or loading.
                long maxPlaylistAgeInMillis = !showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxPlaylistAgeInMillis);
            } else {
                // Builds the list straight from the four resource arrays, with the same id string
                // that expandPlaylist uses and the saved shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio482624/playlist_914456_672437_482624";
                Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio482624_track_files, R.array.Audio482624_track_titles, R.array.Audio482624_track_descriptions, R.array.Audio482624_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.playOrder = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();
                // Creates or updates the adapter and may start an auto-play track if the service
                // is already bound.
                updatePlaylistAdapter();
            }
        }
        else {
            // On a fresh start during a running load the expandable flag is recomputed; after
            // recreation the restored values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio482624_track_types, R.array.Audio482624_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner, or marks it pending, while an expansion is running.
            if (Audio482624_PlaylistManager.isExpanding(this)) updateRefreshMenuItem();
        }

        // Volume keys control the STREAM_MUSIC stream only
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ads banner
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Display rotation is noted for later comparison.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // Passing Color.WHITE makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu comes from a resource and is then trimmed by the flags below.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share action is always shown as an icon; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a spinner asked for earlier
        // is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) updateRefreshMenuItem();
        }
        else {
            // Cleared so a later updateRefreshMenuItem records the request instead of using a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the saved order: SEQUENTIAL checks off,
        // any other order checks on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId;
                // The repeat submenu entry follows the saved repeat mode, with off as the default.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here are passed to the base class, and its answer is returned.
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The share text is built from the service's track first, then from the activity
                // playlist's current item, and finally from a fallback that names the theme color.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    // For a remote item the uri follows the title after one space, so the shared
                    // text ends with the stream or file address.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Used when neither the service nor the playlist gave any text.
                if (shareText.length() == 0) shareText = getString(R.string.listening_to, ThemeColors.getName(this, defaultThemeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            // Scroll position and playback state are saved first, then the manager is asked to
            // rebuild the list; expandPlaylist also starts the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                // Stop goes to the service as a start-service intent with the service's own stop
                // action.
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // The shuffle entries leave handled false, so after the order changes the item is
            // still passed to the base class, whose result is returned.
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            // Repeat entries count as handled only when a playlist exists; otherwise the base
            // class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound only when not connected and no bind is pending;
        // BIND_AUTO_CREATE creates it if it is not running.
        if (!audioServiceConnected) {
            if (!audioServiceBinding) {
                audioServiceBinding = true;
                final Intent startIntent = new Intent("com.zenbelio.audio.action.START", null, this, AudioService.class);
                // Player type 0 is sent with the bind intent.
                startIntent.putExtra("com.zenbelio.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so one start gives one registration.
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // the audio service.
            IntentFilter audioServiceFilter = new IntentFilter("com.zenbelio.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.zenbelio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.zenbelio.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.zenbelio.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.zenbelio.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter setRingtoneFilter = new IntentFilter("com.zenbelio.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.zenbelio.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Load, save, expand and error results from the playlist manager.
            IntentFilter playlistManagerFilter = new IntentFilter("com.zenbelio.Audio482624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.zenbelio.Audio482624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.zenbelio.Audio482624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.zenbelio.Audio482624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.zenbelio.Audio482624.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The cache service is bound until onStop; cacheServiceBound becomes true only once the
        // connection reports in.
        if (!cacheServiceBound) {
            bindService(new Intent("com.zenbelio.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            // Any of these cache broadcasts sets off a full cache state update.
            IntentFilter cacheFilter = new IntentFilter("com.zenbelio.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.zenbelio.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.zenbelio.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.zenbelio.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.zenbelio.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.zenbelio.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // The UI is drawn at once; until the service connects it shows the no-track state, and the
        // connection callback draws it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable list, the ad is refreshed and the list is reread according to
        // the manager's stored status: EXPANDED expands again, SAVED loads a list up to one day
        // old.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio482624_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxPlaylistAgeInMillis = 86400000L;
                loadPlaylist(maxPlaylistAgeInMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are written on every pause, so they survive even if
        // the process is ended later.
        savePlaybackState();

        // Retention ends at each pause; it is set again only when a new retained instance is made.
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is handed to the manager for saving unless a save is already running.
        if (playlistExpandable && !Audio482624_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache task reads this activity's fields from a background thread, so it is cancelled
        // before the cache service is unbound.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding only after a successful connect; the flag is reset so the next onStart binds
        // again.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Both audio flags are reset so the next onStart starts a new bind.
        if (audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The seek bar and title are looked up again after restart.
        titleView = null;
        seekBar = null;
        // Removes the spinner and clears any pending spinner request.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so it cannot post into a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is in progress; onCreate treats its presence as an
        // open info dialog.
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise it
        // is not written and comes back as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The pending spinner flag, the refresh flag and the expandable flag are carried into the
        // next instance.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again once the base class reports a delayed ad load.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; otherwise the view id picks the control.
        if (view == null) return;
        switch (view.getId()) {
            // Play gives the activity playlist to the service and starts the play action at the
            // playlist's current index, or 0 without a playlist; nothing happens while the service
            // is unbound.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The retry counter is reset before each user-started play.
                    audioService.retryCount = 0;
                    final Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio482624.this, audioService.getClass());
                    startIntent.putExtra("com.zenbelio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.zenbelio.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // When the service is on this playlist it moves back itself; otherwise only the local
            // current index moves and the rows are redrawn to show it.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Same split as previous: the service advances when it plays this list, otherwise the
            // local list advances with reason MANUAL.
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // The toggle reads the saved order, so any order other than SEQUENTIAL turns shuffle
            // off.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
                // to OFF, with a toast for each.
                switch (getRepeatMode()) {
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
                break;
        }
    }

    @Override
    public void onItemSelected(int position) {
        // Negative positions such as NO_POSITION (-1) are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the row position and its group id carries the action: 6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only when the device reports a phone type.
        if (ringtoneEnabled && isPhoneAvailable()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 means the item did not come from a row menu.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:     // Ringtone
                if (ringtoneEnabled) {
                    // The write-settings right is needed first; without it the user is sent to the
                    // settings screen, and onActivityResult goes on to the storage step with the
                    // saved code and position.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:     // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:     // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:     // Share
                if (shareEnabled) {
                    // The share intent is made only when the row has an item; otherwise a toast
                    // explains and the case ends without starting anything.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) shareText = getString(R.string.listening_to, ThemeColors.getName(this, defaultThemeColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // The chosen item is stored and progress dialog 3 is shown; its onPrepareDialog starts
            // the fetch for that item.
            case 6:     // Track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-and-play is offered only for downloadable items that are not live streams;
            // the pending intent starts playback of this row once the download ends.
            case 11:    // Download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent apart from earlier ones
                        // with the same target.
                        int id = RequestCodes.next();
                        final PendingIntent autoplayIntent;
                        autoplayIntent = createAutoplayIntent(id, position, audioItem);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the uri, the autoplay flag
                            // and the pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.zenbelio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zenbelio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.zenbelio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.zenbelio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else {
                            // A failed pending intent still consumes the click, with an error
                            // toast.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Plain download, with autoplay false in the fallback intent.
            case 12:    // Download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.zenbelio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zenbelio.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.zenbelio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13:    // Cancel download
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // here.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:    // Play
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:    // Pause
                // Pause acts only when the service holds this playlist and this row is its current
                // track; auto play is turned off first.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:    // Stop
                // Stop follows the same checks as pause.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // For the service's current track the position is set to 0 and its saved progress
            // cleared; for any other row only the cache's saved progress is cleared. Rows are
            // redrawn when either happened.
            case 18:    // Start over
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        // Also reset cached value
                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
                        needRefresh = true;
                    }
                    else if (audioCacheService != null) {
                        // Reset cached value
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            // The cached file is deleted through the bound service, or through a DELETE intent
            // when unbound.
            case 19:    // Delete cached file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.zenbelio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zenbelio.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Groups not known here go to the base class.
            default:
                return super.onContextItemSelected(item);
        }
        // Known groups whose conditions failed still reach this line, so the click is consumed
        // even when nothing was done.
        return true;
    }

    /**
     * The empty body means the base class's onUserLeaveHint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 holds the inflated info view; both OK and cancel clear showingTrackInfo so
            // a later recreation does not reopen it.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Dialog 3 is an indeterminate progress dialog; cancelling it stops the fetch and
            // removes the dialog so the next showDialog(3) builds it anew.
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The reset runs only while a fetch task exists.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section below follows one rule: heading, divider line and text are shown
            // together when the value is non-empty and hidden together otherwise.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows the track_has_no_title string.
                    if (tv != null) tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out its new
                            // text; applied at once it would scroll content not yet measured.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            // Preparing dialog 3 starts the fetch: a live stream fetches stream metadata, an asset
            // file is read through an AssetInfoTask, and any other item uses a StreamInfoTask on
            // its uri.
            case 3:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream uri equal to lastBadHtml, or a null uri, skips the fetch
                        // and shows the dialog with empty metadata.
                        if (isDifferentFromLast(item.uri)) {
                            trackInfoItem = item;
                            TrackLoadListener2 loadListener = new TrackLoadListener2(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(loadListener);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                        else showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoListener2 loadListener = new TrackInfoListener2(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(loadListener);
                            infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // After a rotation the dialog is prepared before the list is
                                // loaded again, and the uri is then taken without a folder.
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A non-empty folder goes in front of the uri: folder "audio" and
                                // uri "a.mp3" give "audio/a.mp3"; a null or empty folder leaves
                                // "a.mp3".
                                String fullName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
                            }
                            catch (IOException ex) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // TrackInfoRunnable2 is posted for the item.
                                ex.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) handler.post(new TrackInfoRunnable2(this, item));
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(loadListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Without an item, such as after a cancel, an error runnable is posted.
                    if (handler != null) handler.post(new TrackInfoErrorRunnable2(this));
                }
                break;
        }
    }

    //</editor-fold>

    //<editor-fold desc="Inner Classes">

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Every cache broadcast, whatever its action, sets off a full cache state update.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheState();
        }
    }

    /**
     * Any change in the cache starts a new update, which redraws the rows that changed.
     */
    private void updateCacheState() {
        // Any earlier run is cancelled so only the newest one finishes and redraws.
        if (cacheUpdateTask != null) cacheUpdateTask.cancel(true);
        cacheUpdateTask = new CacheUpdateTask();
        // The task reads its activity through this field from the background thread, so it must be
        // set before execute.
        cacheUpdateTask.audio = this;
        cacheUpdateTask.execute();
    }

    /**
     * AudioCache service connection handler.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, which is read straight into
            // the field.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // When we connect, we have to tell the cache service what database to use
            audioCacheService.switchTo("audio_cache.dat");
            // The merge runs after switchTo, and the cache state update runs last so rows reflect
            // the merged data.
            audioCacheService.loadAndMerge("Audio482624_cache.dat");
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheInterface = null;
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes from the binder reference, as for the cache service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceConnected = true;

            // The UI is redrawn now that the service exists, and the time blinks if this playlist
            // is paused.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // A service with no list or an empty one takes the activity's list; a service already
            // on the same playlist keeps its object, which the activity and adapter then adopt so
            // both share one current index.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(serviceList);
                }

                // Queued auto play runs only here, once the playlist is settled: the track from
                // the intent first, otherwise track 0 when autoPlayPending is set.
                if (autoPlayTrack >= 0) {
                    // play requested track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = RecyclerView.NO_POSITION;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // play first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the saved modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceConnected = false;
        }
    };

    /**
     * The PendingIntent asks AudioService to play this index of this playlist, with the manager
     * prefix, the title and a second PendingIntent that can reload the saved playlist file.
     */
    private PendingIntent createAutoplayIntent(int requestCode, int index, AudioItem item) {
        Playlist savedPlaylist = playlist;
        String title = item.title;
        Intent intent = new Intent("com.zenbelio.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("com.zenbelio.extra.TRACK_INDEX", index);
        intent.putExtra("com.zenbelio.extra.PLAYER_TYPE", 0);
        if (savedPlaylist != null) {
            intent.putExtra("com.zenbelio.extra.PLAYLIST_ID", savedPlaylist.id);
        }
        // Create a different intent action for this activity
        intent.putExtra("com.zenbelio.extra.PLAYLIST_MANAGER_PREFIX", Audio482624_PlaylistManager.getActionPrefix());

        // The title is added only when non-empty.
        if (title != null && !title.isEmpty()) intent.putExtra("com.zenbelio.extra.TITLE", title);

        // Create intent to use if the playlist must be loaded/reloaded
        Intent loadIntent = Audio482624_PlaylistManager.createLoadIntent(this, "Audio482624_playlist.json");
        // The nested load intent gets its own fresh request code.
        intent.putExtra("com.zenbelio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

        return PendingIntent.getService(this, requestCode, intent, 0);
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Broadcasts are dropped unless the service holds this activity's playlist, so another list's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore if this is not the current playlist
            if (!isPlayingCurrentPlaylist()) return;

            // The state name is read into AudioService.PlaybackState with valueOf, which throws
            // for a null or unknown name.
            if ("com.zenbelio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.zenbelio.extra.STATE");
                intent.getIntExtra("com.zenbelio.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets seek bar and time, shows play, stops blinking, and clears the
                    // title unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    // Playing redraws everything, which also restarts the once-a-second progress
                    // updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Preparing shows the now-playing text and the pause button, and sets position
                    // and time to the start.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                }
                // Rows are redrawn after each state change so row state follows playback.
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
            }
            else if ("com.zenbelio.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only while a seek bar is known.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zenbelio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.zenbelio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a text arriving while the service is stopped and
                // the title shows something other than no_track is blanked.
                String nowPlaying = intent.getStringExtra("com.zenbelio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else if ("com.zenbelio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.zenbelio.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message is ignored.
                String errorMessage = intent.getStringExtra("com.zenbelio.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Internal Methods">

    private void updateShuffleIndicator(Playlist.PlayOrder shuffleMode) {
        // SHUFFLE keeps the current drawable and uses the highlight color; SEQUENTIAL and any
        // other order set the shuffle icon in the secondary color.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK takes the repeat-one icon; ALL_TRACKS uses the plain repeat icon in the highlight
     * color; OFF and any other mode use the plain icon in the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        // Repeat One uses its own icon; Off is drawn in the secondary color
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Color.WHITE means the highlight comes from the toolbar theme's text color; any other value
     * is used as given. When the theme attribute is 0 and WHITE is passed, the previous highlight
     * stays.
     */
    private void applyThemeColors(int currentColor) {
        if (currentColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.resolveStyle(this, toolbarTheme);
                highlightColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else {
            highlightColor = currentColor;
        }
        // The secondary color equals the highlight unless the toolbar theme gives a secondary
        // color derived from it.
        secondaryColor = highlightColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.resolveStyle(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(themedContext, highlightColor);
        }

        // Play, pause, previous, next, title and both time texts take the highlight color, while
        // the shuffle and repeat indicators take the secondary color.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(highlightColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(highlightColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(highlightColor);
        }
    }

    /**
     * Null or empty messages are ignored; the single Toast gets new text each time, so a quick
     * second message replaces the first.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancel has a
     * separate listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pending code and position are stored first. With storage access already granted the
     * ringtone service starts now and the pending values are cleared; otherwise a rationale dialog
     * or a direct request follows, with the mode used as the permission request code.
     */
    private void requestStoragePermission(int mode, int id) {
        pendingRequestCode = mode;
        pendingRequestArg = id;

        // Do we have writeExternal permission?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // No
            // Do we need to explain?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Yes, explanation is needed
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is the pending mode, so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio482624.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling the rationale drops the pending action.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });

            }
            else {
                // No, request the action
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, mode);
            }
        }
        else {
            // Yes, go execute the action
            switch (mode) {
                // Modes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
                case 1: startRingtoneService(id, RingtoneManager.TYPE_RINGTONE); break;
                case 2: startRingtoneService(id, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: startRingtoneService(id, RingtoneManager.TYPE_ALARM); break;
            }

            // Processed
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Handle the WRITE_SETTINGS permission.
     * This isn't a true permission request, but let's pretend it is. There is no callback to handle
     * the results, so instead it'll be verified with canWriteSettings() when we return from the
     * settings dialog.
     * @param action the requested ringtone type
     * @param id the resource id
     */
    private void requestWriteSettingsPermission(int action, int id) {
        // The code and position are stored before the dialog so onActivityResult can go on with
        // them after the settings screen closes.
        pendingRequestCode = action;
        pendingRequestArg = id;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package; request code 50
                        // lets onActivityResult recognise the return.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zenbelio"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        boolean success;
        switch (requestCode) {
            case 1:
                // Only execute if we were called for a specific item
                success = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
                if (success) startRingtoneService(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // Only execute if we were called for a specific item
                success = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
                if (success) startRingtoneService(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // Only execute if we were called for a specific item
                success = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
                if (success) startRingtoneService(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        // Pending values are cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean allowed = false;
        switch (requestCode) {
            case 50:
                allowed = canWriteSettings();
                if (!allowed) {
                    // They did not approve
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                else {
                    // Are we supposed to do something after the permission?
                    if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                        // Now apply for storage permission
                        requestStoragePermission(pendingRequestCode, pendingRequestArg);
                    }
                }
                // Other request codes only reach the base class call below.
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone for ringtones. Each failure shows a toast and returns; success starts
     * SetRingtoneService with the item, folder and type.
     */
    private void startRingtoneService(int position, int type) {

        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean isExternalStorageAvailable = "mounted".equals(Environment.getExternalStorageState());
        if (!isExternalStorageAvailable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent;
        intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zenbelio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zenbelio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zenbelio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);

    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        final int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * The local current index moves even when the service is unbound; the item is taken from the
     * adapter, and only with both item and service does the play action start, followed by a bind
     * or a UI refresh.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zenbelio.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is looked up again on the next setTrackTitle.
            titleView = null;
            // An unconnected service is bound with the play intent so onServiceConnected can draw
            // the UI; a connected one is redrawn at once.
            if (!audioServiceConnected) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sets the spinner layout as the refresh item's action view, or marks the spinner pending when
     * the item does not exist yet.
     */
    private void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Removes the spinner and clears any pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Runs once a second while playing: copies the service position to the seek bar and time text
     * and posts itself again on the seek bar. It ends when the service stops playing, the service
     * is gone, or no seek bar is known.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                String currentTime;
                int position = audioService.getPosition();
                // A position of -1 shows as "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when both service and playlist exist and the service holds the same playlist; most
     * controls use this to choose between driving the service and the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void savePlaybackState() {
        // Without a layout manager nothing is saved.
        if (layoutManager == null) return;
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

        // Take care of the case where entire list is visible
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }
        // Activity-private preferences; updatePlaylistAdapter reads listIndex back to restore the
        // scroll.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences == null) return;

        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putInt("listIndex", firstVisibleItem);
            if (playlist != null) {
                // The playback state name and current index are stored only when a playlist
                // exists; commit writes synchronously.
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /**
     * The saved name is turned into an enum with valueOf, which throws for a name that does not
     * match. The fallback chain of playlist, then service, then SEQUENTIAL runs only when no
     * preferences object is returned.
     */
    private Playlist.PlayOrder getShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.PlayOrder playOrder = preferences != null ? Playlist.PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())) : null;
        // Is this called before playlist has been loaded?
        if (playOrder == null) {
            if (playlist != null) playOrder = playlist.playOrder;
            else if (audioService != null) playOrder = audioService.getPlayOrder();
            else playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * Same pattern as getShuffleMode, with OFF as the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode repeatMode = preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        // Is this called before playlist has been loaded?
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The activity list takes the order and is reshuffled for SHUFFLE. The service list is
     * reshuffled only when there is no activity list or its tracks differ from it; the saved order
     * is then updated.
     */
    private void setPlayOrder(Playlist.PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) playlist.shuffle();
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE && (playlist == null || !serviceList.hasSameTracks(playlist))) {
                serviceList.shuffle();
            }
        }
        // The indicator follows the new order before the preference is written.
        updateShuffleIndicator(playOrder);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Service, playlist, indicator and the shared preference all take the new mode; the toast
     * appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    private SharedPreferences getAppPreferences() {
        // Shuffle and repeat modes live in this shared file rather than in getPreferences(). Any
        // activity opening "com.zenbelio.AudioActivity" sees the same values.
        return getSharedPreferences("com.zenbelio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager to load the saved file no older than maxAge; the answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the list.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zenbelio.Audio482624.PlaylistManager.action.LOAD", null, this, Audio482624_PlaylistManager.class);
        intent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", "Audio482624_playlist.json");
        intent.putExtra("com.zenbelio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called by the fetch listeners; it clears the fetch state at once and posts the dialog work
     * to the handler, which closes the progress dialog, fills the dialog 2 fields and shows it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String info = "";
                // The comparison is by identity, so only the shared empty instance counts as no
                // metadata.
                if (metadata != null && metadata != ShoutcastInfo.empty()) {
                    String nl = System.getProperty("line.separator");
                    // A non-empty song title is placed under the item title after a blank line:
                    // title "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                    trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata.getSongTitle() : item.title;
                    // Status 0 shows offline and any other value online, followed by one line each
                    // for current and unique listeners, peak, maximum and bitrate.
                    info = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = info;
                // This path has no artist, album or year, so they are blanked and dialog 2 hides
                // those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isDifferentFromLast(item.uri);
            }
        });
    }

    /**
     * Gives false for a null uri and for a uri equal to lastBadHtml, and true otherwise.
     */
    boolean isDifferentFromLast(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void setTrackTitle(String title) {
        // The text is recorded even without a title view, so saved state and the no_track checks
        // see it.
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts the blink timer that toggles the current time view.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) titleBlinker.start();
    }

    /**
     * Acts only when the time view has been looked up; it stops the timer and forces the view
     * visible so blinking never ends on a hidden time.
     */
    void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Seek bar to 0 and time to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * The view is found on first use and then reused.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup as the current time text.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Title, artist "Band" and year "1999" without album give "Song (Band, 1999)"; only the title
     * gives "Song". A remote item adds a space and its uri, with no title the uri alone is used,
     * and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = !TextUtils.isEmpty(item.title) ? item.title : "";
            String artist = !TextUtils.isEmpty(item.artist) ? item.artist : "";
            String album = !TextUtils.isEmpty(item.album) ? item.album : "";
            String year = !TextUtils.isEmpty(item.year) ? item.year : "";
            if (!TextUtils.isEmpty(title)) {
                boolean hasArtist = artist.length() > 0, hasAlbum = album.length() > 0, hasYear = year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else {
                    nowPlaying = title;
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else {
                nowPlaying = !TextUtils.isEmpty(item.uri) ? item.uri : "";
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * From API 23 (M) the write-settings right is checked; older versions always count as allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * A missing telephony service is treated as a phone being present; only PHONE_TYPE_NONE counts
     * as no phone.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Pause is shown only when playing and the service holds this playlist; otherwise play is
     * shown, so one of the pair is visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean enabled = playing && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Nothing is drawn without a seek bar. With the service on this playlist the bar is enabled
     * with duration, position, times, title and a seek listener; otherwise everything goes to
     * zero, the title to no_track, blinking stops and rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            String currentTime;
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown yet or it shows no_track, so
                    // an error message set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updates; progressUpdater posts itself again
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A new adapter is made on first use and given the playlist later; the saved scroll row is
     * restored, then any queued auto play is tried if the service is bound.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio482624);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.playlist);
        }
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            boolean sameList;
            // The requested track plays when the service is stopped, or paused on another
            // playlist; the request is then cleared whether or not it played.
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or (paused and on another
                // list)". The requested track plays when the service is stopped, or when it is
                // paused on a different playlist. A paused service on this same list is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) playTrack(autoPlayTrack);
                autoPlayTrack = RecyclerView.NO_POSITION;
            } else if (autoPlayPending) {
                // Track 0 plays under the same condition.
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) playTrack(0);
            } else return;
            // Reached only after one of the two auto play branches, so a pending first-track play
            // is cleared once tried.
            autoPlayPending = false;
        }
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs after the caller has already stored the new list in the playlist field, so the
        // object check below compares the service list with the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Called before the playlist comparisons that follow.
                Playlist.prepareComparison();
                if (!serviceList.isSamePlaylistObject(playlist)) {
                    // A service on a different playlist keeps its list, and this method does
                    // nothing more.
                    if (!serviceList.isSamePlaylist(newPlaylist)) return;
                    // The service list's index is kept when it points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by uri.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            // With no current item in the service, no index is set on the new
                            // list.
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's index as it is.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state, and the service then receives
                // the new list with its retry count reset.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void expandPlaylist() {

        // Tell the playlist manager to expand and save the repeat and shuffle states
        Intent intent = new Intent("com.zenbelio.Audio482624.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio482624_PlaylistManager.class);
        // A list built with no track arrays is stored as the manager's current playlist to carry
        // the id, source, modes and class name; the intent names the resource arrays to expand,
        // and the spinner starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio482624/playlist_914456_672437_482624";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio482624_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zenbelio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482624_track_files);
        intent.putExtra("com.zenbelio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482624_track_titles);
        intent.putExtra("com.zenbelio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482624_track_descriptions);
        intent.putExtra("com.zenbelio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482624_track_types);
        intent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", "Audio482624_playlist.json");
        // Saving after expansion is requested in the intent, so the PLAYLIST_EXPANDED handler does
        // not save again.
        intent.putExtra("com.zenbelio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenuItem();
    }

    private void savePlaylist() {
        // The manager saves whatever list is set as its current one, so the activity's list is
        // placed there before the intent is sent.
        Intent intent = new Intent("com.zenbelio.Audio482624.PlaylistManager.action.SAVE", null, this, Audio482624_PlaylistManager.class);
        intent.putExtra("com.zenbelio.PlaylistManager.extra.FILENAME", "Audio482624_playlist.json");
        Audio482624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //</editor-fold>

    private CacheUpdateTask cacheUpdateTask;

    /**
     * Checks, for each playlist item, the cache record against the file on disk and the playback
     * state, adjusting pin and status as needed, and reports whether anything changed so
     * onPostExecute redraws the rows.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads playlist and services through it.
         */
        Audio482624 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The local copy is used only for the null check; the loops read audio.playlist again.
            Playlist playlist = audio.playlist;
            boolean changed = false;
            if (playlist != null && audio.audioCacheService != null) {
                String uri;
                AudioItem item, current;
                CacheItem cacheItem;
                boolean isCurrentPlaylist;
                // Both cache settings are read once per run.
                boolean isDownloadEnabled = CacheSettings.isAutoCacheEnabled();
                boolean isQueueCachingEnabled = CacheSettings.isAutoQueueEnabled();
                if (audio.audioService != null) {
                    // On another playlist the current item is AudioItem.empty().
                    isCurrentPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    current = isCurrentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = audio.playlist.size();
                    // The loop stops at the next item once the task is cancelled.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        item = audio.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);
                            // Only items the cache tracks get pin and file checks.
                            if (audio.audioCacheService.isTracked(uri)) {
                                cacheItem = audio.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // See if the file is still there
                                    boolean enabled = isDownloadEnabled && audio.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(audio.audioCacheService.getCachedPath(uri)).exists();
                                    // A pinned item is unpinned when auto caching is off, its path
                                    // is empty, or the cached file is gone.
                                    if (!enabled) {
                                        audio.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if the file is still there
                                    boolean downloaded = isDownloadEnabled && audio.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(audio.audioCacheService.getCachedPath(uri)).exists();

                                    // Set pinned status or revert to none
                                    if (downloaded)
                                        audio.audioCacheService.setPinned(uri, true);
                                    else
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    // A downloaded item that is not pinned is pinned when its file
                                    // exists, or set back to NONE when it does not; either way
                                    // counts as a change.
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With queue caching on, a QUEUED item starts downloading if it is
                                // downloadable and not a live stream.
                                if (isQueueCachingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) audio.audioCacheService.download(item.uri);
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // A record still marked PLAYING or STREAMING that is no
                                        // longer the service's current track becomes STOPPED.
                                        if (!isCurrentPlaylist || !isCurrentItem) {
                                            audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED; in any other state its record is not touched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) state = CacheItem.CacheState.STREAMING;
                                    else state = CacheItem.CacheState.PLAYING;
                                    audio.audioCacheService.setStatus(uri, state);
                                    changed = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pin and file checks run.
                    int n = audio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        item = audio.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (audio.audioCacheService.isTracked(uri)) {
                                cacheItem = audio.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // See if the file is still there
                                    boolean enabled = isDownloadEnabled && audio.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(audio.audioCacheService.getCachedPath(uri)).exists();
                                    if (!enabled) {
                                        audio.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if the file is still there
                                    boolean downloaded = isDownloadEnabled && audio.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(audio.audioCacheService.getCachedPath(uri)).exists();

                                    // Set pinned status or revert to none
                                    if (downloaded) audio.audioCacheService.setPinned(uri, true);
                                    else audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }
            // Result boxed for the untyped AsyncTask.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Playlist manager receiver receives notifications about playlist state changes.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Loaded and expanded lists both become the activity playlist with the saved modes and are
     * synced to the service; a NOT_LOADED answer starts an expansion, and an ERROR answer stops
     * the spinner only for an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zenbelio.Audio482624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Determine if it was the list we were playing
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Retrieve saved/current values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The saved modes override those in the loaded list.
                Playlist.PlayOrder playOrder = getShuffleMode();

                // Get the newly-loaded playlist
                Playlist playlist = Audio482624_PlaylistManager.getCurrentPlaylist();
                // The rest runs only when the manager actually holds a list.
                if (playlist != null) {

                    // Use the remembered repeat/shuffle values
                    Audio482624.this.playlist = playlist;
                    // The receiver's local playlist shadows the field, so the field is set through
                    // the outer-class name.
                    Audio482624.this.playlist.repeatMode = repeatMode;
                    Audio482624.this.playlist.playOrder = playOrder;
                    // The service is synced before updatePlaylistAdapter, so any auto play it
                    // triggers works against the synced list.
                    syncServicePlaylist(Audio482624.this.playlist);
                    updatePlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back at once, so the file holds the modes applied
                    // above.
                    savePlaylist();

                    // When the service had no list, or the one being replaced, before the swap, it
                    // gets the new object and a reset retry count.
                    if (isSameList) {
                        audioService.setPlaylist(Audio482624.this.playlist);
                        audioService.retryCount = 0;
                    }

                    // The UI is redrawn and the time blinks if this playlist is paused.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.zenbelio.Audio482624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Need to expand
                expandPlaylist();
            }
            else if ("com.zenbelio.Audio482624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Determine if it was the list we were playing
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Retrieve saved/current values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same steps as after a load, except that the list is not saved here, since the
                // expand request already asks the manager to save.
                Playlist.PlayOrder playOrder = getShuffleMode();

                // Get the expanded playlist
                Playlist playlist = Audio482624_PlaylistManager.getCurrentPlaylist();
                // Without a list the playlist stays unchanged, but the spinner still stops below.
                if (playlist != null) {

                    // Use the remembered repeat/shuffle values
                    Audio482624.this.playlist = playlist;
                    Audio482624.this.playlist.repeatMode = repeatMode;
                    Audio482624.this.playlist.playOrder = playOrder;
                    syncServicePlaylist(Audio482624.this.playlist);
                    updatePlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSameList) {
                        audioService.setPlaylist(Audio482624.this.playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops once the expansion answer arrives, whether or not a list came
                // with it.
                stopRefreshAnimation();
            }
            else if ("com.zenbelio.Audio482624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.zenbelio.Audio482624.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through PlaylistStatus.valueOf, which throws for a name
                // that does not match.
                final String statusName = intent.getStringExtra("com.zenbelio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only an expansion error stops the spinner; load and save errors change
                        // nothing here.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }

        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the ringtone result and ringtone error actions; neither branch does any work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zenbelio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zenbelio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
