/*
 * An Android screen that lists one playlist of audio tracks and drives playback through a bound
 * AudioService. Player-bar clicks, list taps and context-menu picks become action intents sent to
 * that service with startService, and the service reports back through local broadcasts that
 * AudioServiceReceiver applies to the seek bar, times, title and buttons. A playlist that needs
 * expanding is loaded, expanded and saved by Audio513361_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver adopts; otherwise it is built at once from resource arrays. The
 * per-track context menu sets ringtone, notification or alarm sounds after write-settings and
 * storage permission steps, shares text, fetches track details into dialogs and drives the audio
 * cache. Binding and receiver registration happen in onStart and are undone in onStop; shuffle and
 * repeat modes persist in shared preferences and are copied onto both this screen's playlist and
 * the service's.
 */
package com.sydetro.billyraycyrus;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio513361 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen is reachable,
     * passing this activity and the string "material".
     */
    private static AndromoActivity.ParentNavigation helper = new AndromoActivity.ParentNavigation();
    /**
     * Set in onCreate before onStart registers receivers with it, so the three receivers hear only
     * broadcasts sent through this process's LocalBroadcastManager, never system-wide broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * When set, onStop cancels it with interruption and drops it, so no cache pass keeps running
     * against a stopped screen.
     */
    private Audio513361.CacheSyncTask cacheSyncTask;
    /**
     * The refresh menu item, or null before the menu is built or when needRefreshAction led
     * onCreateOptionsMenu to remove it. updateProgressFlag and stopRefreshAnimation expand or
     * collapse its action view to show or hide refresh progress.
     */
    private MenuItem refreshItem;
    /**
     * Null until a cache service reference arrives. Most cache actions in onContextItemSelected
     * fall back to a startService intent aimed at AudioCacheService when it is null; group 13 and
     * the rewind of a track not playing here do nothing without it.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheListener cacheListener;
    /**
     * The playlist this screen lists and plays. It is built in onCreate for fixed playlists,
     * replaced by the manager's copy on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and replaced by the
     * service's own object on connect when both describe the same playlist, so the service's
     * current index and state carry over.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Cached title view. Setting it to null both forces setTrackTitle to look the view up again
     * and tells updatePlayerUi to pull a fresh title from the service.
     */
    private TextView titleView = null;
    /**
     * Last text passed to setTrackTitle, kept even when no view exists. It is saved as StatusText,
     * re-applied in onCreate, and compared with the no_track string to decide whether a title may
     * be replaced.
     */
    private String statusText;
    /**
     * Re-read from the layout by updatePlayerUi on each call and dropped in onStop; every progress
     * update checks it for null first.
     */
    private SeekBar seekBar;
    /**
     * The inflated body of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads the
     * scroll offset of its scroll view.
     */
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Colour for the transport buttons, title and times, and for an active shuffle or repeat icon.
     * applyToolbarColors overwrites this starting value from the toolbar theme or the palette
     * swatch.
     */
    private int normalColor = -536870913;
    /**
     * Colour for inactive shuffle and repeat icons; applyToolbarColors derives it from the toolbar
     * theme's secondary text colour, or copies normalColor when no toolbar theme attribute
     * resolves.
     */
    private int tintColor = -536870913;
    /**
     * Null until onServiceConnected stores the service; every use checks for null, and onDestroy
     * clears it.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until unbinding. serviceBinding is set when
     * bindService is called and keeps onStart from binding a second time while a connection is
     * pending; onStop clears both after unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Feature switches checked both when the context menu is built and when one of its items is
     * chosen; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * A sound request parked across a permission dialog or the write-settings screen: the context
     * menu group (1 ringtone, 2 notification, 3 alarm) and the track index. -1 in either means
     * nothing is pending, and every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Whether the next blink tick shows the elapsed time; it starts false, so the first tick after
     * startBlink hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there;
     * showTrackInfo and onPrepareDialog use it to touch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Bound in onStart and by playTrack. On connect it stores the service, redraws the player,
     * decides which playlist object the screen and service share, and starts any auto-play request
     * from the launching intent.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder exposes the service through its serviceRef field. Every later use of
            // audioService checks for null, since the get() result may be null.
            Audio513361.this.audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            Audio513361.this.serviceBound = true;
            // Redraws before the playlist reconciliation below, so the seek bar and buttons
            // reflect whatever the service is already doing.
            Audio513361.this.updatePlayerUi();
            // A service paused on this playlist makes the elapsed time blink, as the Paused
            // broadcast would.
            if (Audio513361.this.audioService != null && Audio513361.this.isPlayingThisPlaylist()
                    && Audio513361.this.audioService.getState() == AudioService.State.Paused) {
                Audio513361.this.startBlink();
            }
            // Three cases follow. If the service holds a non-empty playlist that isSamePlaylist
            // matches, this screen adopts the service's object and hands it to the adapter. If the
            // service holds none or an empty one, it receives this screen's playlist. If it holds
            // a different non-empty playlist, neither side changes. Only the first two cases reset
            // startIndex to 0 and turn auto-play off.
            if (Audio513361.this.playlist != null && Audio513361.this.audioService != null) {
                Playlist playlist = Audio513361.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio513361.this.playlist.isSamePlaylist(playlist)) {
                        Audio513361.this.playlist = playlist;
                        Audio513361.this.audioService.startIndex = 0;
                        Audio513361.this.audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) Audio513361.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio513361.this.audioService.setPlaylist(Audio513361.this.playlist);
                    Audio513361.this.audioService.startIndex = 0;
                    Audio513361.this.audioService.setAutoPlay(false);
                }
                // An AutoPlayTrack extra is honoured once: the track plays and the index returns
                // to -1 so a later reconnect does not replay it; reloadPending is cleared too. A
                // pending reload without an auto-play index starts the first track instead.
                if (Audio513361.this.autoPlayTrackIndex >= 0) {
                    Audio513361.this.playTrack(Audio513361.this.autoPlayTrackIndex);
                    Audio513361.this.autoPlayTrackIndex = -1;
                    Audio513361.this.reloadPending = false;
                } else if (Audio513361.this.reloadPending) {
                    Audio513361.this.playTrack(0);
                    Audio513361.this.reloadPending = false;
                }
            }
            // Icons are refreshed last because getShuffleMode and getRepeatMode can fall back to
            // the playlist or service set above.
            Audio513361.this.refreshModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio513361.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            Audio513361.this.audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            Audio513361.this.cacheBound = true;
            Audio513361.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio513361.this.audioCacheService.mergeAndDeleteCache("Audio513361_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio513361.this.cacheBound = false;
            Audio513361.this.cacheListener = null;
        }
    };
    private boolean cacheBound;
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing toggles until setCurrentTime has looked up the time view. Each tick applies
            // blinkVisible and then flips it: starting from false, the first tick hides the time
            // and the second shows it again.
            if (Audio513361.this.currentTimeView != null) {
                if (Audio513361.this.blinkVisible) {
                    Audio513361.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio513361.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio513361.this.blinkVisible = !Audio513361.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service once a second. It re-posts itself
     * only while the service reports playing, so the loop ends by itself at pause or stop, and
     * updatePlayerUi posts it again when playback is running.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio513361.this.audioService != null) {
                if (Audio513361.this.seekBar != null) {
                    int position = Audio513361.this.audioService.getPosition();
                    // A position of -1 means the service has none; the elapsed text then reads
                    // 0:00.
                    if (position != -1) {
                        Audio513361.this.seekBar.setProgress(position);
                        Audio513361.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio513361.this.seekBar.setProgress(position);
                        Audio513361.this.setCurrentTime("0:00");
                    }
                    if (Audio513361.this.audioService.isPlaying()) {
                        Audio513361.this.seekBar.postDelayed(Audio513361.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * True when Playlist.loadFromResources reports that the resource tracks need expanding by the
     * playlist manager. It decides whether onCreate asks the manager or builds the playlist
     * itself, whether onStop saves and onRestart reloads through the manager, and it is saved as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    private boolean reloadPending;
    private int rotation = -1;
    private boolean retainingInstance;
    /**
     * Contents of the track info dialog (id 2). applyTrackInfo writes them, onPrepareDialog reads
     * them, and onSaveInstanceState stores them so the dialog can be refilled after the activity
     * is recreated.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * URL compared by isNewHtml: when a live stream's URL equals it, no fetch runs and empty
     * details are shown. Each details callback sets it back to null, and it is saved and restored
     * under the LastBad7Html key.
     */
    volatile String lastHtml;
    /**
     * -1 until onCreate reads AppInfo.getThemeColor(this).
     */
    int themeColor = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Saved across recreation, so a progress request made before the menu existed still shows once
     * onCreateOptionsMenu runs.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog should be showing; its OK button and cancel clear it.
     * Restored as true, it makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The track whose details are being fetched for dialog 3. It is parcelled into the saved
     * state, and its presence at onCreate also selects the max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running details fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it when details arrive.
     */
    TrackInfoTask infoTask;

    /**
     * Redraws both mode icons from the stored modes.
     */
    private void refreshModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Most player UI updates and all AudioServiceReceiver handling depend on this. It is true only
     * when the service is connected and its playlist matches this screen's by isSamePlaylist; with
     * the service holding some other playlist it returns false, so the bar shows the idle state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Decides whether the ringtone context menu entry appears and whether setAsSound accepts a
     * ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only a device reporting no phone radio counts as
        // incapable. A missing TelephonyManager is treated as capable.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 there is no separate grant for writing system settings, so true is returned;
     * from API 23 the user must allow it on the system settings screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the menu group and track index, then asks whether to open the system screen for
     * changing system settings. That screen is started with request code 50, which
     * onActivityResult watches to resume the request. Declining, any other button, or cancelling
     * resets both pending values to -1.
     */
    private void requestWriteSettingsPermission(final int menuGroup, final int trackIndex) {
        this.pendingRequestCode = menuGroup;
        this.pendingTrackIndex = trackIndex;
        // One listener serves both buttons of showConfirmDialog, and which tells them apart.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio513361.this.pendingRequestCode = -1;
                        Audio513361.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings screen directly for this app
                        // rather than a list of apps.
                        intent.setData(Uri.parse("package:com.sydetro.billyraycyrus"));
                        Audio513361.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio513361.this.pendingRequestCode = -1;
                        Audio513361.this.pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio513361.this.pendingRequestCode = -1;
                Audio513361.this.pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Applies a ringtone, notification or alarm request for one track, first making sure
     * WRITE_EXTERNAL_STORAGE is granted. menuGroup is the context menu group (1, 2 or 3) and
     * doubles as the permission request code, so onRequestPermissionsResult can tell which action
     * to finish. The track index waits in pendingTrackIndex until then.
     */
    private void handleSoundRequest(int menuGroup, int trackIndex) {
        this.pendingRequestCode = menuGroup;
        this.pendingTrackIndex = trackIndex;
        int permCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When granted, the sound is set at once and both
        // pending values are cleared.
        if (permCheck == PackageManager.PERMISSION_GRANTED) {
            // A group outside 1 to 3 sets no sound but still clears the pending values.
            switch (menuGroup) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
            return;
        }
        // The platform returns true here once the user has denied the permission before without
        // choosing not to be asked again, so an explanation dialog comes first.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio513361.this.pendingRequestCode = -1;
                            Audio513361.this.pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode still holds menuGroup at click time, so it
                            // becomes the permission request code that onRequestPermissionsResult
                            // switches on.
                            ActivityCompat.requestPermissions(Audio513361.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio513361.this.pendingRequestCode);
                            return;
                        default:
                            Audio513361.this.pendingRequestCode = -1;
                            Audio513361.this.pendingTrackIndex = -1;
                            return;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio513361.this.pendingRequestCode = -1;
                    Audio513361.this.pendingTrackIndex = -1;
                }
            };
            showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            return;
        }
        // No rationale needed, so permission is requested straight away. The result arrives in
        // onRequestPermissionsResult under menuGroup.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
    }

    /**
     * Shows the banner in the content ad layout once the base class reports the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView1 = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, adView1);
    }

    /**
     * Order matters here: the toolbar, control stub and list are set up before saved state is
     * read, and the playlist is built or requested only after autoPlayTrackIndex is known, because
     * refreshList may consume that index.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio513361_activity_title);
        // The music controls live in a ViewStub that is inflated here; if the stub is absent, the
        // lookups below find nothing and each listener step is skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep the id from its own file. If
            // inflation returns null, the stub is hidden (GONE).
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control routes clicks to onClick, which branches on the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list views are used without null checks, so the audio_main layout must contain
        // R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relaying out the list itself when only row contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getThemeColor(this);
        }
        boolean hadPendingItem = false;
        // Keys match those written in onSaveInstanceState. A saved GettingTrackInfo item means a
        // details fetch was under way when the activity was destroyed.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                hadPendingItem = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also records it again in statusText.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.reloadPending = false;
        // When the playlist manager is already loading or expanding, no new request starts and its
        // broadcast will deliver the playlist. Otherwise an expandable playlist is requested from
        // the manager, and a fixed one is built here.
        if (!Audio513361_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.loadFromResources(this, R.array.Audio513361_track_types, R.array.Audio513361_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (this.showingTrackInfo || hadPendingItem) {
                    // The max age reaches the manager as MAX_AGE_MILLISECS: 0 when a track info
                    // dialog or fetch was in progress, otherwise DateUtils.DAY_IN_MILLIS, which is
                    // 86,400,000 ms.
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // stored shuffle and repeat modes and this class's name as id.
                Playlist.PlaylistExpander expander1 = new Playlist.PlaylistExpander(this);
                expander1.path = "Audio513361/playlist_952380_679314_513361";
                Playlist.PlaylistExpander expander2 = expander1.withResources(this, R.array.Audio513361_track_files, R.array.Audio513361_track_titles, R.array.Audio513361_track_descriptions, R.array.Audio513361_track_types);
                expander2.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
                expander2.id = getClass().getName();
                // refreshList installs the adapter and may start an auto-play track.
                this.playlist = expander2.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed from resources; after recreation
            // the restored value is kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.loadFromResources(this, R.array.Audio513361_track_types, R.array.Audio513361_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Shows refresh progress for an expansion already running, parked in
            // startProgressWhenReady until the menu exists.
            if (Audio513361_PlaylistManager.isExpanding(this)) {
                updateProgressFlag();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, adView);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 selects the theme's colours until onToolbarSwatchReady supplies a dominant colour.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while details
     * are fetched. The platform creates each once per instance and calls onPrepareDialog before
     * every showing, which is where their content is filled and the fetch is started.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated with no parent because the dialog supplies its own window; the view is
                // kept for onPrepareDialog and onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio513361.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio513361.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio513361.this.infoTask != null) {
                            Audio513361.this.infoTask.cancel(true);
                            Audio513361.this.infoTask = null;
                            Audio513361.this.pendingItem = null;
                            // removeDialog discards the cached dialog, so the next showDialog(3)
                            // builds a new one. Cancelling with no task running leaves everything
                            // as it is.
                            Audio513361.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is forced into the toolbar with its own icon when enabled and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a progress
     * request parked in startProgressWhenReady is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                updateProgressFlag();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancelling with interruption stops a pending details fetch; the service reference is
     * dropped, while unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Binds to the audio service (BIND_AUTO_CREATE creates it if needed) and registers three local
     * receivers: player events, ringtone results and playlist manager results. onStop undoes each
     * step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action and player type 0 travel in the bind intent; serviceBinding blocks
            // a second bind until onStop resets it.
            Intent serviceIntent = new Intent("com.sydetro.billyraycyrus.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.sydetro.billyraycyrus.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sydetro.billyraycyrus.broadcast.STATE_CHANGED");
            filter.addAction("com.sydetro.billyraycyrus.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sydetro.billyraycyrus.broadcast.POSITION_CHANGED");
            filter.addAction("com.sydetro.billyraycyrus.broadcast.TRACK_CHANGED");
            filter.addAction("com.sydetro.billyraycyrus.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.sydetro.billyraycyrus.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.sydetro.billyraycyrus.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter3);
            }
        }
        // Draws the player from whatever service reference is held now; onServiceConnected redraws
        // again once binding completes.
        updatePlayerUi();
    }

    /**
     * An expandable playlist is saved through the manager unless it is already saving or
     * expanding, so a second request is not started; then the fetch, binding, receivers and cached
     * views are released.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio513361_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds only when connected; both flags reset so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // View references are dropped so the next start looks them up again and updatePlayerUi
        // re-reads the title from the service.
        this.titleView = null;
        this.seekBar = null;
        // Collapses any refresh progress and clears the parked request.
        stopRefreshAnimation();
    }

    /**
     * Without the refresh item, the request is parked in startProgressWhenReady for
     * onCreateOptionsMenu. With it, its action view is expanded and the flag is cleared.
     */
    private void updateProgressFlag() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and clears startProgressWhenReady, so a later
     * onCreateOptionsMenu does not show progress again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Installs or updates the list adapter, scrolls to the row saved as listIndex by
     * savePlaylistState, then handles a pending auto-play. The track starts only if the service is
     * preparing, or paused on a different playlist; either way the index is consumed. Example:
     * autoPlayTrackIndex 3 with the service paused on another playlist calls playTrack(3) and sets
     * the index to -1.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio513361));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is this activity's own private file, the same one savePlaylistState
        // writes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !isSame)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.reloadPending) {
                    return;
                }
                boolean isSame2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !isSame2)) {
                    playTrack(0);
                }
            }
            this.reloadPending = false;
        }
    }

    /**
     * Reconciles a freshly loaded playlist with what the service is playing, then hands it to the
     * service. If the service's playlist is the screen's current object, only the playback state
     * is copied. If it is a different playlist altogether, the method returns and the service
     * keeps it. Otherwise the current track is located in the loaded playlist and marked current.
     * A service with no playlist simply receives the loaded one.
     */
    private static void syncPlaylist(Audio513361 activity, Playlist loadedPlaylist) {
        if (activity.audioService != null && loadedPlaylist != null) {
            Playlist existingPlaylist = activity.audioService.getPlaylist();
            if (existingPlaylist != null) {
                if (!existingPlaylist.isSameAs(activity.playlist)) {
                    if (!existingPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is reused when it still points at the
                    // service's current item; otherwise the item is searched in the loaded
                    // playlist, first as an item and then by URL. Example: the current item sat at
                    // index 2 before and is found at index 5 after loading, so index 5 becomes
                    // current.
                    int ii = existingPlaylist.getCurrentIndex();
                    if (ii == -1 || !AudioItem.isSame(existingPlaylist.getItem(ii), activity.audioService.getCurrentItem())) {
                        AudioItem currentTrack = activity.audioService.getCurrentItem();
                        ii = -1;
                        if (currentTrack != null) {
                            ii = loadedPlaylist.indexOf(currentTrack);
                            if (ii == -1) {
                                ii = loadedPlaylist.indexOfUrl(currentTrack.url);
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded playlist's current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(ii)) {
                        loadedPlaylist.setCurrentIndex(ii);
                    }
                }
                // Copying the state lets savePlaylistState record the service's state for the new
                // object.
                loadedPlaylist.playbackState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(loadedPlaylist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Rows with a negative position, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes index current, hands the whole playlist to the service, and starts its play action for
     * that index. Only the index is set when the adapter has no item there or the service is not
     * connected. startService keeps the service running after this screen unbinds.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.sydetro.billyraycyrus.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            // If the connection is gone, the same play intent is used to bind again and
            // onServiceConnected redraws; otherwise the bar is redrawn now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Copies service state into the player bar. When the service plays this playlist, the seek bar
     * is enabled with its max set to the track duration, progress and times are filled, the
     * progress loop starts if playing, and user drags are forwarded. Otherwise everything resets
     * to the idle state with the no_track title. Nothing happens without a seek bar in the layout.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    // The title is pulled from the service only when no title view is cached, no
                    // text was set, or the text is no_track, so a title already set by a broadcast
                    // is not replaced.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        String title = this.audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        String current = TimeFormatter.format(pos);
                        setCurrentTime(current);
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    String last = total != -1 ? TimeFormatter.format(total) : "0:00";
                    setTotalTime(last);
                    // Each call that finds the service playing posts another progress tick.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener on each call; only user drags act, seeking the service when this
                // playlist is playing and always updating the elapsed text.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio513361.this.audioService != null) {
                            if (Audio513361.this.isPlayingThisPlaylist()) {
                                Audio513361.this.audioService.seekTo(progress);
                            }
                            Audio513361.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Rows are redrawn against the idle player.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * The view is forced visible when stopping so the time is not left hidden mid-blink.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service plays this playlist; the Preparing and Playing broadcasts pass true, Stopped and
     * Paused pass false.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches player-bar clicks by view id. Play, pause and stop are sent as action intents
     * through startService, which delivers them to the service's start command path. Prev and next
     * move the service when it plays this playlist; otherwise they only move this playlist's own
     * cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play first hands this playlist to the service, then asks it to play the
                    // current index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.sydetro.billyraycyrus.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.sydetro.billyraycyrus.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent2);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent3 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent3);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent4 = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(intent4);
                } else if (this.playlist != null) {
                    this.playlist.skipToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent5 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent5);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
                // SEQUENTIAL counts as on.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each.
                Playlist.RepeatMode mode2 = getRepeatMode();
                switch (mode2) {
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the per-track menu. Each item's id is the track index and its group id is the action,
     * which onContextItemSelected reads back; nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem trackItem = this.playlist.getItem(itemIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Track info is offered only when an item exists to describe.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio.
            if (this.ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs a per-track action chosen by group id, with the track index taken from the item id; an
     * id of -1 goes to the base class. Groups 1 to 3 pass through the write-settings check first.
     * Example: choosing notification sound on API 23 without the grant calls
     * requestWriteSettingsPermission(2, index), then the settings screen, onActivityResult and
     * handleSoundRequest(2, index).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            int menuItemGroup = item.getGroupId();
            switch (menuItemGroup) {
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleSoundRequest(1, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(1, menuItemIndex);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSoundRequest(2, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(2, menuItemIndex);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSoundRequest(3, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(3, menuItemIndex);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(menuItemIndex);
                            if (trackItem != null) {
                                // The app name fills listening_to when the built text is empty.
                                String text = buildListeningText(trackItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case 6:
                    if (this.playlist != null) {
                        AudioItem trackItem2 = this.playlist.getItem(menuItemIndex);
                        if (trackItem2 != null) {
                            // The item is parked for onPrepareDialog(3), which starts the fetch as
                            // the progress dialog appears.
                            this.pendingItem = trackItem2;
                            showDialog(3);
                        }
                    }
                    return true;
                // Group 11 downloads a track and plays it afterwards. A PLAY intent naming the
                // index, playlist id and manager prefix is wrapped in a PendingIntent, together
                // with a second PendingIntent that reloads the saved playlist file, and the cache
                // service receives it as the auto-play intent. Each PendingIntent gets its own
                // code from RequestCodes.next().
                case 11:
                    if (this.playlist != null) {
                        AudioItem trackItem4 = this.playlist.getItem(menuItemIndex);
                        // Only cacheable non-live tracks can be downloaded for later play.
                        if (trackItem4 != null && trackItem4.isCacheable() && !trackItem4.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = trackItem4.title;
                            Intent playIntent = new Intent("com.sydetro.billyraycyrus.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.sydetro.billyraycyrus.extra.TRACK_INDEX", menuItemIndex);
                            playIntent.putExtra("com.sydetro.billyraycyrus.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.sydetro.billyraycyrus.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.sydetro.billyraycyrus.extra.PLAYLIST_MANAGER_PREFIX", Audio513361_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.sydetro.billyraycyrus.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio513361_PlaylistManager.createLoadIntent(this, "Audio513361_playlist.json");
                            playIntent.putExtra("com.sydetro.billyraycyrus.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(trackItem4.url, false, true, autoPlayIntent);
                                } else {
                                    // Without a bound cache service, the same download is
                                    // requested by intent, with the auto-play flag and
                                    // PendingIntent as extras.
                                    Intent intent2 = new Intent("com.sydetro.billyraycyrus.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.sydetro.billyraycyrus.extra.FROM_URI", trackItem4.url);
                                    intent2.putExtra("com.sydetro.billyraycyrus.extra.AUTOPLAY", true);
                                    intent2.putExtra("com.sydetro.billyraycyrus.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent2);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Group 12 queues a download of a cacheable non-live track without auto-play,
                // directly or by intent as in group 11.
                case 12:
                    if (this.playlist != null) {
                        AudioItem trackItem3 = this.playlist.getItem(menuItemIndex);
                        if (trackItem3 != null && trackItem3.isCacheable() && !trackItem3.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(trackItem3.url);
                                return true;
                            }
                            Intent serviceIntent = new Intent("com.sydetro.billyraycyrus.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.sydetro.billyraycyrus.extra.FROM_URI", trackItem3.url);
                            serviceIntent.putExtra("com.sydetro.billyraycyrus.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Group 13 cancels a download, and only through a bound cache service.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem trackItem5 = this.playlist.getItem(menuItemIndex);
                        if (trackItem5 != null) {
                            this.audioCacheService.cancelDownload(trackItem5.url);
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(menuItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause acts only on the current track of the playlist the service is playing.
                    // startIndex and auto-play are reset before the intent is sent.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent4 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent4);
                    }
                    return true;
                case 17:
                    // Group 17 stops playback, with the same current-track check and resets as
                    // pause.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent3 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent3);
                    }
                    return true;
                case 18:
                    // Group 18 rewinds a track to the start. For the current track of the playing
                    // playlist the service seeks to 0 and the cache's stored position is reset;
                    // for any other track only the stored position is reset, which needs the cache
                    // service. Rows are redrawn when either happened.
                    if (this.audioService != null && this.playlist != null) {
                        boolean handled = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPlaybackPosition(this.playlist.getUrl(menuItemIndex), 0);
                            }
                            handled = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getUrl(menuItemIndex), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    // Group 19 deletes the cached file, directly or through a DELETE intent.
                    if (this.playlist != null) {
                        AudioItem trackItem6 = this.playlist.getItem(menuItemIndex);
                        if (trackItem6 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(trackItem6.url);
                                return true;
                            }
                            Intent intent5 = new Intent("com.sydetro.billyraycyrus.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent5.putExtra("com.sydetro.billyraycyrus.extra.FROM_URI", trackItem6.url);
                            startService(intent5);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Saves the list position and playlist state on every pause, so refreshList can scroll back
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen uses this request code. Its result code is not consulted;
        // the grant is checked directly, and a parked request resumes only when both pending
        // values are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    handleSoundRequest(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from handleSoundRequest. An empty grantResults, as after an
     * interrupted request, counts as denied. Pending values are cleared after every result,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one click listener; back or touches outside the dialog go to
     * cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * For expandable playlists the manager's stored status decides: EXPANDED starts another
     * expansion, SAVED reloads the file with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio513361_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * vibrant -1 means no colour and leaves the controls' background; dominant goes to
     * applyToolbarColors, where -1 again selects theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int dominant) {
        if (vibrant != -1) {
            this.toolbarColor = vibrant;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(dominant);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Computes normalColor and tintColor, then tints the controls. With dominant -1 the toolbar
     * theme's primary text colour is used; if the theme attribute does not resolve, the previous
     * normalColor is kept. tintColor is the theme's secondary text colour derived with
     * normalColor, or normalColor itself without a theme.
     */
    private void applyToolbarColors(int dominant) {
        int normal = dominant;
        if (normal == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                normal = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                this.normalColor = normal;
            }
        } else {
            this.normalColor = normal;
        }
        this.tintColor = this.normalColor;
        int theme2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme2 != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme2), this.normalColor);
        }
        // Transport buttons, title and times take normalColor; shuffle and repeat take tintColor
        // until their update methods recolour them.
        ImageView playButton1 = (ImageView) findViewById(R.id.play);
        if (playButton1 != null) {
            playButton1.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton1 = (ImageView) findViewById(R.id.pause);
        if (pauseButton1 != null) {
            pauseButton1.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.normalColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.normalColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.normalColor);
        }
    }

    /**
     * statusText is stored even when no view is found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * and alarm throws IllegalArgumentException. Callers in this class pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio for ringtones. Each failure shows a toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the type; SetRingtoneReceiver
     * is registered for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        // Any state other than mounted, such as read-only, is refused.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sydetro.billyraycyrus.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sydetro.billyraycyrus.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.sydetro.billyraycyrus.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String unable = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
        Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
    }

    /**
     * SEQUENTIAL restores the shuffle drawable in tintColor; SHUFFLE keeps the drawable and uses
     * normalColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int filterColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = this.tintColor;
                    break;
                case SHUFFLE:
                    filterColor = this.normalColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, redraws the icon, stores
     * the name as PLAYLIST_MODE and toasts a non-empty message. Turning shuffle on reorders this
     * playlist, and reorders the service's one only when its order differs, so an object shared by
     * both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist aPlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            aPlaylist = this.audioService.getPlaylist();
        }
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !aPlaylist.isSameOrder(this.playlist))) {
                aPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String name = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", name);
                // commit writes synchronously before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference comes first, with SEQUENTIAL when nothing is stored. The playlist,
     * service and SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (value == null) {
            if (this.playlist != null) {
                value = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                value = this.audioService.getShuffle();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * OFF shows the plain repeat drawable in tintColor; ONE_TRACK the repeat-one drawable and
     * ALL_TRACKS the plain one, both in normalColor, so ALL_TRACKS differs from OFF by colour
     * only.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int filterColor;
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = this.tintColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = this.normalColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    filterColor = this.normalColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, redraws the icon, stores it as
     * REPEAT_MODE and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeat(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String name = repeatMode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (value == null) {
            if (this.playlist != null) {
                value = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                value = this.audioService.getRepeat();
            } else {
                value = Playlist.RepeatMode.OFF;
            }
        }
        return value;
    }

    /**
     * Shuffle and repeat modes live in this named file. It is separate from getPreferences(),
     * which holds list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.sydetro.billyraycyrus.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Writes to the activity's own preferences: listIndex, the first fully visible row or 0 when
     * none is, and with a playlist its playback state name as playerState and its current index as
     * currentTrack.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        String stateName = this.playlist.playbackState.name();
                        editor.putString("playerState", stateName);
                        int currentTrack = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the seek bar and elapsed time back to zero; the Stopped broadcast uses it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Asks the playlist manager service to load Audio513361_playlist.json; PlaylistManagerReceiver
     * handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.action.LOAD", null, this, Audio513361_PlaylistManager.class);
        intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME", "Audio513361_playlist.json");
        intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Starts a manager expansion: a playlist with this screen's path, id and stored modes but no
     * resources is placed in the manager's static current playlist, the four resource array ids go
     * in the intent, and saving afterwards is requested. PLAYLIST_EXPANDED delivers the result,
     * with refresh progress shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio513361_PlaylistManager.class);
        Playlist.PlaylistExpander expander1 = new Playlist.PlaylistExpander(this);
        expander1.path = "Audio513361/playlist_952380_679314_513361";
        expander1.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander1.shuffleMode = getShuffleMode();
        expander1.repeatMode = getRepeatMode();
        expander1.id = getClass().getName();
        Audio513361_PlaylistManager.setCurrentPlaylist(expander1.build());
        intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILES_RES_ID", R.array.Audio513361_track_files);
        intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio513361_track_titles);
        intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio513361_track_descriptions);
        intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio513361_track_types);
        intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME", "Audio513361_playlist.json");
        intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateProgressFlag();
    }

    /**
     * The playlist reaches the manager through its static current playlist, so that must be set
     * before startService; the manager writes it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.action.SAVE", null, this, Audio513361_PlaylistManager.class);
        intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME", "Audio513361_playlist.json");
        Audio513361_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.sydetro.billyraycyrus.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sydetro.billyraycyrus.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores null or empty messages; the toast is created once with empty text and refilled each
     * time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Formats "title (artist, album, year) url" inside listening_to, leaving out missing parts.
     * Example: title "Song", artist "A", no album, year "1999" and URL "u" give "Song (A, 1999)
     * u". Without a title only the URL is used, and with neither the format argument is empty.
     */
    private String buildListeningText(AudioItem item) {
        String trackDetails = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    name = name + " (";
                    if (hasArtist) {
                        name = name + artist;
                        if (hasAlbum) {
                            name = name + ", " + album;
                        }
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasAlbum) {
                        name = name + album;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasYear) {
                        name = name + year;
                    }
                    name = name + ")";
                }
                if (item.hasUrl()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + item.url;
                }
                trackDetails = name;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackDetails = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackDetails);
    }

    /**
     * May be called from a fetch task's callback, so dialog work is posted to the main thread. The
     * task and pending item are cleared at once; the posted run closes the progress dialog, fills
     * the fields, scrolls back to the top and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackDetails details) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio513361.this.removeDialog(3);
                    applyTrackInfo(Audio513361.this, item, details);
                    Audio513361.this.trackInfoScrollY = 0;
                    Audio513361.this.showingTrackInfo = true;
                    Audio513361.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Fills the info fields from an item and optional server details. With details other than
     * TrackDetails.empty(), the title gets the song title two line breaks below it: "Song" and
     * "Radio" give "Song", a blank line, then "Radio". The shoutcast text gets five lines:
     * online or offline, current against unique listeners, peak, max, and bitrate. Artist,
     * album and year are always blanked, so onPrepareDialog hides those sections.
     */
    private static void applyTrackInfo(Audio513361 activity, AudioItem item, TrackDetails details) {
        String shoutcast;
        if (details != null && details != TrackDetails.empty()) {
            // On Android this separator is "\n".
            String nl = System.getProperty("line.separator");
            // An empty song title leaves just the item title.
            activity.trackTitle = details.getSongTitle().length() > 0 ? item.title + nl + nl + details.getSongTitle() : item.title;
            // Any nonzero serverStatus value counts as online.
            String statusLine = activity.getString(details.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = statusLine + nl + activity.getString(R.string.metadata_current_listeners, details.currentListeners, details.uniqueListeners) + nl + activity.getString(R.string.metadata_peak_listeners, details.peakListeners) + nl + activity.getString(R.string.metadata_max_listeners, details.maxListeners) + nl + activity.getString(R.string.metadata_bitrate, details.bitrate);
        } else {
            activity.trackTitle = item.title;
            shoutcast = "";
        }
        activity.trackShoutcast = shoutcast;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackDescription = item.description;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back. The info dialog's scroll offset is captured only while it is
     * showing, and pendingItem is written only when set, so its absence on restore means no fetch
     * was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemId;
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId2 = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId2 = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId2 = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(itemId2);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu; items not marked done go to the base class. Refresh saves the list
     * position, then re-expands the playlist from resources. The repeat items need a playlist, and
     * stop needs a connected service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Go-to-current-track always answers with no_current_track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.share:
                String text = "";
                // Share prefers the service's current track: its title, unless empty or no_track,
                // then its URL. Otherwise the playlist's current item is used. With neither,
                // listening_to is filled with the app's name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item2.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = this.playlist.getCurrentItem();
                    text = buildListeningText(trackItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                done = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;
            default:
                break;
        }
        // done becomes whatever the base class returns.
        if (!done) {
            if (super.onOptionsItemSelected(item)) {
                done = true;
            } else {
                done = false;
            }
        }
        return done;
    }

    /**
     * The base class calls this to set the layout, audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio513361_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * Fills dialog 2 from the track fields and starts the work for dialog 3. In dialog 2 the title
     * falls back to track_has_no_title, and the artist, album, year, server and description
     * sections each show their heading, divider and text only when the field is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so the saved scroll offset applies after the new text is laid
                        // out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio513361.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        }
        // Dialog 3 starts the details fetch for pendingItem. Live streams are fetched from their
        // URL unless it equals lastHtml, which shows empty details instead. Assets are read
        // through an AssetFileDescriptor, and other items as a content stream from their URL. Each
        // path ends in showTrackInfo, or in removing the dialog on failure.
        if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        this.pendingItem = item;
                        AudioTrackDetailsListener listener = new AudioTrackDetailsListener() {
                            @Override
                            public final void onAudioTrackDetails(String url, TrackDetails details, boolean fromUrl) {
                                Audio513361.this.lastHtml = null;
                                Audio513361.this.showTrackInfo(item, details);
                            }
                        };
                        ShoutcastFetchTask urlTask = new ShoutcastFetchTask(listener);
                        this.infoTask = urlTask;
                        urlTask.execute(item.url);
                        return;
                    }
                    showTrackInfo(item, TrackDetails.empty());
                    return;
                }
                this.pendingItem = item;
                AudioTrackDetailsListener listener2 = new AudioTrackDetailsListener() {
                    @Override
                    public final void onAudioTrackDetails(String url, TrackDetails details, boolean fromUrl) {
                        Audio513361.this.lastHtml = null;
                        Audio513361.this.showTrackInfo(item, details);
                    }
                };
                if (item.isAsset()) {
                    AssetFetchTask assetTask = new AssetFetchTask(listener2);
                    this.infoTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = this.playlist.folder;
                        // Example: folder "music" and URL "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException ioe) {
                        // An asset that cannot be opened drops the fetch state, closes the
                        // progress dialog and shows the URL in a toast.
                        ioe.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio513361.this.removeDialog(3);
                                    Audio513361.this.showToast(item.url);
                                }
                            });
                        }
                        return;
                    }
                }
                ContentStreamFetchTask streamTask = new ContentStreamFetchTask(listener2);
                this.infoTask = streamTask;
                streamTask.execute(item.url);
                return;
            }
            // With no item to fetch, the progress dialog is removed just after it is prepared.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio513361.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * A null URL never counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastHtml);
    }

    /**
     * True only with the cache service bound, a non-empty path, and a file existing at
     * getItemPath(fileName).
     */
    private boolean isCachedFile(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes, reconcile it with the service and redraw; LOADED also saves it and restarts
     * the pause blink, while EXPANDED ends the refresh progress. NOT_LOADED starts an expansion,
     * and an ERROR with status ERROR_EXPANDING ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, since it compares the service's
                // playlist with the old one. Example: a service holding nothing, or the same
                // playlist, gives true, and the new object is handed over below.
                boolean serviceHasNoOtherPlaylist = Audio513361.this.audioService != null && (Audio513361.this.audioService.getPlaylist() == null || Audio513361.this.audioService.getPlaylist().isSamePlaylist(Audio513361.this.playlist));
                Playlist.RepeatMode repeatMode = Audio513361.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio513361.this.getShuffleMode();
                Playlist pl = Audio513361_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Audio513361.this.playlist = pl;
                    Audio513361.this.playlist.repeatMode = repeatMode;
                    Audio513361.this.playlist.shuffleMode = shuffleMode;
                    Audio513361.syncPlaylist(Audio513361.this, Audio513361.this.playlist);
                    Audio513361.this.refreshList();
                    Audio513361.this.refreshModeIcons();
                    // Once adopted, the playlist is written back through the manager.
                    Audio513361.this.savePlaylist();
                    if (serviceHasNoOtherPlaylist) {
                        Audio513361.this.audioService.setPlaylist(Audio513361.this.playlist);
                        Audio513361.this.audioService.startIndex = 0;
                    }
                    Audio513361.this.updatePlayerUi();
                    if (Audio513361.this.audioService != null && Audio513361.this.isPlayingThisPlaylist()
                            && Audio513361.this.audioService.getState() == AudioService.State.Paused) {
                        Audio513361.this.startBlink();
                    }
                }
                return;
            }
            if ("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio513361.this.expandPlaylist();
                return;
            }
            if ("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasNoOtherPlaylist = Audio513361.this.audioService != null && (Audio513361.this.audioService.getPlaylist() == null || Audio513361.this.audioService.getPlaylist().isSamePlaylist(Audio513361.this.playlist));
                Playlist.RepeatMode repeatMode2 = Audio513361.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio513361.this.getShuffleMode();
                Playlist pl2 = Audio513361_PlaylistManager.getCurrentPlaylist();
                if (pl2 != null) {
                    Audio513361.this.playlist = pl2;
                    Audio513361.this.playlist.repeatMode = repeatMode2;
                    Audio513361.this.playlist.shuffleMode = shuffleMode2;
                    Audio513361.syncPlaylist(Audio513361.this, Audio513361.this.playlist);
                    Audio513361.this.refreshList();
                    Audio513361.this.refreshModeIcons();
                    if (serviceHasNoOtherPlaylist) {
                        Audio513361.this.audioService.setPlaylist(Audio513361.this.playlist);
                        Audio513361.this.audioService.startIndex = 0;
                    }
                }
                // Progress ends even when the manager has no playlist to deliver.
                Audio513361.this.stopRefreshAnimation();
                return;
            }
            if (!"com.sydetro.billyraycyrus.Audio513361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.sydetro.billyraycyrus.Audio513361.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio513361.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Brings cached item states in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio513361 activity;

        /**
         * Runs off the main thread and reports whether any cache entry changed. For each track
         * with a cache entry, the downloaded flag stays only on Wi-Fi with the file present, a
         * DOWNLOADED status becomes the flag or drops to NONE, QUEUED downloads are requested
         * again, and PLAYING or STREAMING on any track but the current one becomes STOPPED. The
         * current track then takes the player's state.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Network state is read once for the whole pass.
                boolean wifi = NetworkUtils.isWifi();
                boolean mobileAllowed = NetworkUtils.isMobileDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // currentItem comes from the service only when it plays this playlist;
                    // otherwise it is AudioItem.empty(), and the player-status step below is
                    // skipped since samePlaylist is false.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ii++) {
                        AudioItem item = this.activity.playlist.getItem(ii);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A downloaded flag stays set only while on Wi-Fi with its file on
                                // disk.
                                if (cacheItem.downloaded) {
                                    // Example: downloaded is true but the device is off Wi-Fi, so
                                    // the flag is cleared and changed becomes true.
                                    if (!(wifi && this.activity.isCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (wifi && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads are re-requested only when mobile downloads are
                                // allowed and the track is cacheable and not live.
                                if (mobileAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(item.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change in any other
                            // state.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.Status playerStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playerStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playerStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerStatus = CacheItem.Status.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(url, playerStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flag and status are
                    // reconciled.
                    int count = this.activity.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ii++) {
                        AudioItem item2 = this.activity.playlist.getItem(ii);
                        if (item2 != null) {
                            String url = item2.url;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem2 = this.activity.audioCacheService.getItem(url);
                                if (cacheItem2.downloaded) {
                                    if (wifi && this.activity.isCachedFile(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem2.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && this.activity.isCachedFile(cacheItem2.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws rows only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the player bar, ignoring all of them unless the service
     * plays this playlist. The STATE extra names an AudioService.State constant.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio513361.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.sydetro.billyraycyrus.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.sydetro.billyraycyrus.extra.STATE");
                switch (AudioService.State.valueOf(playerStateName)) {
                    // Preparing shows the new title and the pause button, resets progress and ends
                    // any blink.
                    case Preparing:
                        if (Audio513361.this.audioService != null) {
                            Audio513361.this.setTrackTitle(Audio513361.this.audioService.getTrackTitle());
                        }
                        Audio513361.this.updatePlayPauseButtons(true);
                        Audio513361.this.stopBlink();
                        if (Audio513361.this.seekBar != null) {
                            Audio513361.this.seekBar.setProgress(0);
                        }
                        Audio513361.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and blanks a real title; a no_track title is left as
                    // it is.
                    case Stopped:
                        Audio513361.this.resetProgress();
                        Audio513361.this.updatePlayPauseButtons(false);
                        Audio513361.this.stopBlink();
                        if (Audio513361.this.statusText != null && !Audio513361.this.statusText.equals(Audio513361.this.getString(R.string.no_track))) {
                            Audio513361.this.setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole bar, which also restarts the progress loop.
                    case Playing:
                        Audio513361.this.updatePlayerUi();
                        Audio513361.this.updatePlayPauseButtons(true);
                        Audio513361.this.stopBlink();
                        break;
                    // Paused shows play and blinks the elapsed time.
                    case Paused:
                        Audio513361.this.updatePlayPauseButtons(false);
                        Audio513361.this.startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = Audio513361.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.sydetro.billyraycyrus.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio513361.this.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.sydetro.billyraycyrus.extra.SEEK_POSITION", 0);
                    Audio513361.this.seekBar.setProgress(position);
                    Audio513361.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.sydetro.billyraycyrus.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.sydetro.billyraycyrus.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. While the service is stopped with a
                // real title showing, incoming text is replaced by an empty title.
                if (statusText != null && statusText.length() != 0) {
                    if (Audio513361.this.audioService != null && Audio513361.this.audioService.getState() == AudioService.State.Stopped && Audio513361.this.statusText != null && !Audio513361.this.statusText.equals(Audio513361.this.getString(R.string.no_track))) {
                        statusText = "";
                    }
                } else {
                    statusText = Audio513361.this.getString(R.string.no_track);
                }
                Audio513361.this.setTrackTitle(statusText);
                return;
            }
            // TRACK_CHANGED changes nothing here; an ERROR puts its message in the title when one
            // is given.
            if (!"com.sydetro.billyraycyrus.broadcast.TRACK_CHANGED".equals(action)
                    && "com.sydetro.billyraycyrus.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.sydetro.billyraycyrus.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio513361.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
