/*
 * Background IntentService that loads, expands and saves playlists one intent at a time on its
 * worker thread, keeping the result in a static current playlist shared across the app. Each step
 * records a PlaylistStatus in private SharedPreferences, so the static getStatus helpers can
 * report progress from any context. Outcomes are announced through LocalBroadcastManager with the
 * file name, playlist id or status as extras. A CANCEL intent is caught in onStartCommand on the
 * main thread, which flags cancellation and cancels the loader or expander while the worker is
 * still busy.
 */
package com.sydetro.billyraycyrus;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.sydetro.billyraycyrus.Playlist.PlaylistExpander;
import com.sydetro.billyraycyrus.Playlist.PlaylistLoader;
import com.sydetro.billyraycyrus.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio513362_PlaylistManager extends IntentService {

    /**
     * Static, so every instance and every caller of the static accessors see the same playlist.
     * Each successful load or expand replaces it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread. It is never
     * reset, so every intent this instance handles afterwards also sees it.
     */
    private volatile boolean cancelled = false;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so onStartCommand and onDestroy can reach the work running on the worker
     * thread. savePlaylist also replaces the loader.
     */
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistExpander expander = null;
    private LocalBroadcastManager broadcastManager;

    private static final String PREFS_NAME = "com.sydetro.billyraycyrus.Audio513362.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public static final String EXTRA_PREFIX = "com.sydetro.billyraycyrus.PlaylistManager";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_PREFIX = "com.sydetro.billyraycyrus.Audio513362.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    public Audio513362_PlaylistManager() {
        super("Audio513362_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
     * this extra gets one day.
     */
    static Intent createLoadIntent(Context ctx, String userFileName) {
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(ctx, Audio513362_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, userFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null when the load was cancelled, failed, stale or threw.
     * Only a successful build notifies AudioService and sets FRESH.
     */
    private Playlist loadPlaylist(final String userFileName,
                                  final long maxPlaylistAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus newStatus;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, userFileName);
                // A cancelled or failed load returns null without a new status, leaving LOADING in
                // place.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a file saved 90,000,000 ms
                    // before now, the age exceeds the limit and the result is STALE. A timestamp
                    // in the future gives a negative age, which is also treated as stale.
                    if (maxPlaylistAgeMillisecs > 0 && (age < 0 || age > maxPlaylistAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it works even when the service is not running. It returns
     * UNKNOWN if nothing was ever written, and valueOf throws IllegalArgumentException for a
     * stored name that is not in the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            String statusStr = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusStr);
        }
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * Like the two helpers below, this counts EXPANDING as busy as well.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Replaces the shared playlist that a later SAVE or EXPAND will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so they reach only receivers registered inside
        // the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so a save in progress is not marked cancelled.
        // The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can stop work the worker
        // thread is doing now. The CANCEL intent is still passed on to super and later reaches
        // onHandleIntent, which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String userFileName;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so getStatus reports loading for the whole load.
                setStatus(PlaylistStatus.LOADING);
                userFileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name is rejected before any file access.
                if (userFileName == null || "".equals(userFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(userFileName, null);
                } else {
                    Playlist playlist = loadPlaylist(userFileName, maxPlaylistAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist built just before a
                    // cancel is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(userFileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, userFileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                        // the loader reported a failure.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, userFileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is read once, so a concurrent setCurrentPlaylist cannot change which
                // playlist is expanded.
                final Playlist source = currentPlaylist;
                Playlist playlist = null;
                if (source != null) {
                    final String playlistId = source.id;
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    userFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns off saving, but a null name passes this test and later
                    // makes savePlaylist report ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(userFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived earlier stops the work before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        //playlist is still null
                    } else if (source != null) {
                        final Resources rsrc = getResources();
                        if (rsrc != null) {
                            // The expander is stored in the field before expanding, so a CANCEL
                            // can reach it during expand.
                            expander = new PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                final String[] files = rsrc.getStringArray(fileResId);
                                final String[] titles = rsrc.getStringArray(titlesResId);
                                final String[] descrs = rsrc.getStringArray(descrResId);
                                final String[] types = rsrc.getStringArray(typeResId);
                                // The source's modes and folder are copied so the expanded
                                // playlist keeps them.
                                expander.playMode = source.playMode;
                                expander.repeatMode = source.repeatMode;
                                expander.sortOrder = source.sortOrder;
                                expander.shuffleMode = source.shuffleMode;
                                expander.path = source.folder;
                                playlist = expander.expand(files, titles, descrs, types).build();
                            } else {
                                //playlist is still null
                            }
                        } else {
                            //playlist is still null
                        }
                    } else {
                        //playlist is still null
                    }
                    // The playlist id captured before expanding is used, since the expander may
                    // not have produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, as in the
                                // load path.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs on this same worker thread after the broadcast, so SAVED
                            // or ERROR_SAVING follows EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, userFileName);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist the last load, expand or setCurrentPlaylist left in
                // the shared field.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist to the named file and reports SAVED or ERROR_SAVING by broadcast. It
     * replaces the loader field, so a later CANCEL reaches it, yet the save still runs to its end.
     */
    private void savePlaylist(final Playlist playlist,
                              final String userFileName) {
        //check args, bail if bad
        if (playlist == null || userFileName == null || "".equals(userFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(userFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, userFileName);
            setStatus(PlaylistStatus.SAVED);

            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, userFileName);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(userFileName, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is on disk before any following broadcast and
     * receivers calling getStatus read it.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this. Extras
     * for a null file name or id are left out.
     */
    private void broadcastError(final String userFileName,
                                final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (userFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, userFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
