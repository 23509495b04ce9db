package com.sydetro.billyraycyrus;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio513379_PlaylistManager extends IntentService {
    /**
     * Creates an Intent for <code>Audio513379_PlaylistManager</code> to load a
     * {@link Playlist} from the given file, regardless of its age.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(c, Audio513379_PlaylistManager.class);
        intent.setAction(getActionPrefix() + "action.LOAD");
        // Extra keys use their own literal prefix rather than getActionPrefix(). Senders and receivers
        // must use these exact strings.
        intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME", filename);
        // Zero switches off the age check in loadPlaylist, which compares ages only when
        // maxAgeMillis is positive. Without this extra the default is 86,400,000 ms (24 h).
        intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return intent;
    }

    /**
     * Attempts to read the status from the given {@link ContextWrapper}. Returns
     * {@link PlaylistStatus#UNKNOWN} if status can't be determined.
     */
    static PlaylistStatus readStatus(ContextWrapper cx) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cx.getSharedPreferences("com.sydetro.billyraycyrus.Audio513379.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws on a stored name that is not a constant, so renaming a
                // PlaylistStatus constant breaks reading statuses stored under the old name.
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    /**
     * Returns true if playlist expansion is in progress.
     */
    static boolean isExpanding(ContextWrapper cx) {
        return readStatus(cx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the supplied context is currently loading or expanding a playlist.
     *
     * @param cx The context to check for status (typically a service)
     *
     * @return <code>true</code> if the supplied context is currently loading or
     * expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cx) {
        PlaylistStatus status = readStatus(cx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cx) {
        PlaylistStatus status = readStatus(cx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the {@link String} that prefixes the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        return "com.sydetro.billyraycyrus.Audio513379.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio513379_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * This is static, so it outlives a single service instance. LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    /**
     * Handles load, expand and save requests on the handler thread. Results are reported
     * as local broadcasts, which the caller must register to receive.
     * @param intent Intent describing the work to be done by
     * {@link Audio513379_PlaylistManager#loadPlaylist} or {@link Playlist.PlaylistExpander#expand}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Both the service flag and the loader and expander flags are checked, because
                    // a cancel may have arrived while load() was running.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Publish the loaded playlist to the rest of the app
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING for an unparsable
                        // file, tells receivers why no playlist was returned.
                        notLoadedIntent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }  else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;

                    // All four resource ids default to 0. The caller must supply real string-array
                    // ids, since getStringArray needs an existing resource.
                    final int filesResId = intent.getIntExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here. A missing filename with the
                    // flag set still reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources rsrc = getResources();
                        if (rsrc != null) {
                            // The expander is kept in a field so onStartCommand can cancel it
                            // during expand().
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null) {
                                String[] files = rsrc.getStringArray(filesResId);
                                String[] titles = rsrc.getStringArray(titlesResId);
                                String[] descriptions = rsrc.getStringArray(descriptionsResId);
                                String[] types = rsrc.getStringArray(typesResId);

                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.playMode = currentPlaylist.playMode;
                                currentExpander.repeatMode = currentPlaylist.repeatMode;
                                currentExpander.sortOrder = currentPlaylist.sortOrder;
                                currentExpander.shuffleMode = currentPlaylist.shuffleMode;
                                currentExpander.path = currentPlaylist.folder;

                                playlist = currentExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // If our expander was canceled, build() returns a partial playlist,
                    // so handle this case first
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Publish the expanded playlist to the rest of the app
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is replaced before broadcasting for the same reason as after
                            // loading.
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a {@link Playlist} from the given file.
     *
     * @return A newly built {@link Playlist}, or <code>null</code> if the file is older than
     * <code>maxAgeMillis</code> (when positive), could not be read, or loading was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load() runs, so the time spent reading the file never counts
                // toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // Cancelled or failed: nothing to return
                } else {
                    long diff = now - loader.timestamp;
                    // Any positive maxAgeMillis turns on the age check, and a negative diff
                    // (timestamp later than now) also counts as stale. With maxAgeMillis
                    // 86,400,000 and timestamp 25 h before now, diff is 90,000,000, so the status
                    // becomes STALE and null is returned.
                    if (maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /** Saves the playlist to the given file; use {@link #readStatus(ContextWrapper)} afterwards to learn if saving completed successfully */
    private void savePlaylist(Playlist playlist, String filename) {
        // error starts true and is cleared only after save() returns. A null playlist, a null or
        // empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
        boolean error = true;

        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The shared loader field also holds the save loader, so a CANCEL can reach it.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);

                        error = false;
                        setStatus(PlaylistStatus.SAVED);
                        Intent savingFinishedIntent = new Intent();
                        savingFinishedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                        savingFinishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savingFinishedIntent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(savingFinishedIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // This file and key must match readStatus, which other components call to poll progress.
        SharedPreferences prefs = getSharedPreferences("com.sydetro.billyraycyrus.Audio513379.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so every caller calls setStatus before calling this.
        intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Audio513379_PlaylistManager() {
        super("Audio513379_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles a cancel request as soon as it arrives, before queued work runs: flags
     * cancellation, stops the loader and expander, and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread, as soon as it arrives. onHandleIntent
            // takes intents one at a time, so a cancel queued there would run only after the load
            // or expand it is meant to stop.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy cancelling whatever is still
                // pending.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left running so an in-progress write is not cut short.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
