/*
 * Runs an Android service that holds the audio cache map for one current cache file and drives
 * helper services that download items, save, load and update cache files. Commands arrive as
 * onStartCommand actions or as public calls on the bound instance, and the helpers answer through
 * local broadcasts that four receivers, registered in onCreate, turn into status changes on
 * cacheMap, counter updates and AudioCache broadcasts of their own. A static registry keyed by
 * file name holds maps: a map is put there before the saver is started, and activateFile and merge
 * loads look maps up there. While downloads this service started are running it stays in the
 * foreground with a progress notification, and when the count of active downloads falls to zero it
 * saves if anything changed and leaves the foreground. savingFilename and loadingFilename record
 * the save and load in progress, so a repeat start of the same file is skipped and replies for
 * other files are ignored.
 */
package com.sydetro.billyraycyrus;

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
 * Implements AudioCacheListener. onBind hands each client a new ServiceBinder built from this
 * instance, which lets bound callers reach the public methods directly, and onUnbind returns true.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Name of the file the loader was last started for, or empty. startLoader will not start the
     * same name again while it is set. CANCELLED, FILE_NOT_FOUND and non-merge ERROR loader
     * replies are matched against it and clear it, and a plain LOADED for the current file clears
     * it too.
     */
    private String loadingFilename;
    /**
     * Obtained in onCreate; used to repost the progress notification under the same id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;

    // Received broadcasts
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver field stays null until onCreate registers it and is set back to null in
     * onDestroy after unregistering, so the null checks keep to one registration per instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Shared by every instance of the service and created on the first registerMap call with a
     * non-empty name. ConcurrentHashMap rejects null keys and values, so a null map is stored by
     * removing the entry instead.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Count of downloads this service started that have not yet ended. download adds one, and each
     * end that is counted takes one off and clamps the result at zero. Example: two downloads give
     * 2; a DOWNLOADED and an ERROR for them bring it to 0, which triggers saveIfChanged and
     * deactivateForeground.
     */
    private int activeDownloads;
    /**
     * Name of the file whose save is running, or empty. startSaver refuses a second save of the
     * same name while it is set, and saver replies count only when their FILENAME equals it.
     */
    private String savingFilename;
    /**
     * File whose map is held in cacheMap. It starts empty, which sends the first setCurrentFile
     * down the copy branch. It is the default name for SAVE_CACHE and LOAD_CACHE, and it tags
     * every download and cancel request so that downloader replies can be matched to it.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save ends. The saver receiver starts a loader for it after
     * SAVED, CANCELLED or ERROR. It is cleared when a loader for that name starts or when that
     * file finishes loading.
     */
    private String pendingLoadFilename = "";

    /**
     * Set in onCreate. Every receiver registration and every AudioCache broadcast goes through it,
     * so these events stay inside the app's own process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * hasUnsavedChanges compares these two millisecond timestamps. Status changes and completed
     * loads set lastChangeTime, and only a SAVED reply for savingFilename sets lastSaveTime, to
     * the saveStartTime of that save. A change in the same millisecond as a save's start does not
     * count as unsaved, because the test is strictly greater.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when startSaver starts the saver. Copying this start time into lastSaveTime, rather
     * than the time the reply arrives, keeps changes made during the save counted as unsaved.
     * Example: a save starts at 1000, a status change comes at 1005 and SAVED arrives at 1010;
     * lastSaveTime becomes 1000, and 1005 > 1000 still reports unsaved changes.
     */
    private long saveStartTime;
    /**
     * Puts map under filename in the shared registry, replacing any map already stored for that
     * name, or removes the entry when map is null. A null or empty name is ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null)
            {
                // A null map cannot be stored in a ConcurrentHashMap, so it removes the name's
                // entry instead.
                if (map != null)
                    cacheMaps.put(filename, map);

                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, and when nothing
     * is stored for the name.
     */
    public static AudioCacheMap findMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);

        return null;
    }

    /**
     * Built once by getNotificationBuilder and reused, so the foreground notification and the
     * later progress updates share one builder's settings.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads in flight. The set is null whenever it would be empty, because every
     * removal sets it back to null once it empties. download returns early for a key it holds, and
     * the receivers use it to decide whether an end event takes one off activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional second listener that statusListener calls after broadcasting each status change; it
     * is skipped while null.
     */
    private AudioCacheListener.StatusListener listener;

    // Members //////////////////////////////////////////////////////////////////////////////////////

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener(){
        // Given to every map that becomes current. A successful delete is broadcast as DELETED
        // with key and path; a failed one becomes an ERROR broadcast whose message contains the
        // path.
        @Override
        public void onDelete(final String key, final String path, final boolean success)
        {
            if (success)
                broadcastDeleted(key, path);

            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                        path));
        }
    };

    /**
     * Map for currentFilename. It is created here with only the delete listener, given
     * statusListener in onCreate, replaced by activateFile or a merge-and-delete load, and set to
     * null in onDestroy, which is why the public accessors check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached to whichever map is current. Each change stamps lastChangeTime, which makes
     * hasUnsavedChanges true until a save that starts later completes. It then broadcasts
     * STATUS_CHANGE and forwards the change to listener.
     */
    private StatusListener statusListener=new StatusListener(){
        @Override
        public void onStatusChanged(final String filename, final CacheItem.Status status){
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (listener != null)
                listener.onStatusChanged(filename, status);
        }
    };

    // Overrides ////////////////////////////////////////////////////////////////////////////////////
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    // Component callbacks
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Initialised before any command can reach download or deleteCachedFile, which both call
        // NetworkUtils.isConnected.
        NetworkUtils.init(this);

        IntentFilter filter;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The "audio_cache" id has to match the
        // channel id that getNotificationBuilder passes to NotificationCompat.Builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create an app-specific notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hide it on the lock screen
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Together with low importance, turning off badge, lights and vibration keeps the
            // repeated progress updates quiet.
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Add the channel
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has normally already made a map. This covers a null or the shared
        // EMPTY instance, so the receivers registered below always find a map of this service's
        // own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);

        // Set here because the field initializer passes only the delete listener to the map.
        cacheMap.statusListener=statusListener;
        // Add manual broadcast filters
        if (downloaderReceiver == null)
        {
            // Downloader events DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR, all
            // handled by FileDownloaderReceiver.
            filter = new IntentFilter("com.sydetro.billyraycyrus.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sydetro.billyraycyrus.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sydetro.billyraycyrus.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sydetro.billyraycyrus.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sydetro.billyraycyrus.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            // Saver replies. savingFilename is reset at registration so that no save counts as
            // running when the service starts.
            filter = new IntentFilter("com.sydetro.billyraycyrus.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sydetro.billyraycyrus.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sydetro.billyraycyrus.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            // Loader replies. loadingFilename is reset so that the first startLoader is not
            // blocked.
            filter = new IntentFilter("com.sydetro.billyraycyrus.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sydetro.billyraycyrus.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sydetro.billyraycyrus.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sydetro.billyraycyrus.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            // Updater replies. They share the SAVED, CANCELLED and ERROR suffixes with the saver's
            // actions but have a different prefix, so each receiver gets only its own service's
            // events.
            filter = new IntentFilter("com.sydetro.billyraycyrus.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sydetro.billyraycyrus.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sydetro.billyraycyrus.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);

            }
        }
    }

    /**
     * Receivers are unregistered first and the final save comes after, so no broadcast reaches
     * this instance while it tears down. The SAVED reply to that last save is therefore not
     * handled by this instance.
     */
    @Override
    public void onDestroy()
    {
        // Unregister and clean up this service's broadcast receivers
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is cleared, because saveCache passes cacheMap to startSaver.
        saveIfChanged();

        if (cacheMap != null)
        {
            // The map may stay in the static registry after this service is gone. Clearing both
            // listeners stops that map from calling back into a destroyed instance.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the intent's action. START and SET_ITEM do nothing, an unknown action
        // falls through, and every path returns START_NOT_STICKY.
        final String action = intent.getAction();
        if (action.equals("com.sydetro.billyraycyrus.AudioCache.action.START"))
        {

        }

        else if (action.equals("com.sydetro.billyraycyrus.AudioCache.action.SAVE_CACHE"))
        {
            // An absent or empty FILENAME falls back to currentFilename. If that is empty as well,
            // the name passed on stays empty and startSaver does nothing.
            String filename = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // With ONLY_IF_CHANGED true the save is skipped unless a change is newer than the
            // start of the last completed save. When the flag is absent or false, a save is always
            // attempted.
            if (intent.getBooleanExtra("com.sydetro.billyraycyrus.extra.ONLY_IF_CHANGED", false) == false || hasUnsavedChanges())
                saveCache(filename);
        }

        else if (action.equals("com.sydetro.billyraycyrus.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // startLoader itself ignores an empty name and a name that is already loading.
            startLoader(filename);
        }

        else if (action.equals("com.sydetro.billyraycyrus.AudioCache.action.SET_ITEM"))
        {

        }

        else if (action.equals("com.sydetro.billyraycyrus.AudioCache.action.DOWNLOAD"))
        {
            // FROM_URI is the cache key, OVERWRITE becomes forceDownload, and an AUTOPLAY_INTENT
            // extra is passed through as the PendingIntent.
            download(intent.getStringExtra("com.sydetro.billyraycyrus.extra.FROM_URI"),
                    intent.getBooleanExtra("com.sydetro.billyraycyrus.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.sydetro.billyraycyrus.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.sydetro.billyraycyrus.extra.AUTOPLAY_INTENT"));
        }

        else if (action.equals("com.sydetro.billyraycyrus.AudioCache.action.DELETE"))
        {
            // The FROM_URI extra names the cache key to delete; the boolean result is dropped.
            String key = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // Don't redeliver the intent
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again, which this
        // class does not override.
        return true;
    }

    /**
     * Saves the current file only when a change is newer than the start of the last completed
     * save. It is called when activeDownloads reaches zero and from onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges() == true)
        {
            saveCache(currentFilename);
        }
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. The notification is ongoing and alerts
     * only once, so the repeated notify calls from PROGRESS events do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Records under "notfound_" plus the name, in the "AudioCacheService" preferences, that this
     * file should not be merge-loaded again; mergeAndDeleteCache checks the same key. apply writes
     * in the background, so the call does not wait for the disk.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);

            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {

                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips a null or empty name, a null map and a name whose save is already running. Otherwise
     * it registers the map, records the save as running with its start time, and starts the saver
     * with only the file name in the intent.
     */
    private void startSaver(final String filename, final AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFilename))
        {
            Intent saverIntent;
            saverIntent = new Intent(this, AudioCacheSaver.class);

            // Registered before the saver starts, so the map is already stored under that name
            // when the saver is started with nothing but the name.
            registerMap(filename, map);

            saverIntent.putExtra("com.sydetro.billyraycyrus.extra.FILENAME", filename);
            savingFilename = filename;
            // Taken before the start, so that any change arriving while the save runs is newer
            // than this time.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat calls startForegroundService from API 26 and startService before that.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Always saves the map currently held in cacheMap, under whatever name is given.
     */
    private void saveCache(final String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Creates the set on first use. ArraySet ignores duplicates, so a key added both by download
     * and by a DOWNLOADING broadcast is held once and one removal clears it.
     */
    private void addPendingDownload(final String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * With no registered map for the file, an empty map is made current and registered, and its
     * contents arrive from the loader. Otherwise the registered map is reused and given this
     * service's listeners. With copy set, the current entries are merged into the new or reused
     * map, unless it is already the current map.
     */
    private void activateFile(final String filename, final boolean copy)
    {

        AudioCacheMap newMap = findMap(filename);
        if (newMap == null)
        {
            // The old map is kept so that the new empty map can take its entries through mergeFrom
            // before the loader runs.
            final AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener=statusListener;
            if (copy == true && previous != null)
                cacheMap.mergeFrom(previous);
            // Registered before startLoader, so a later findMap for this name returns this map
            // instead of making another.
            registerMap(filename, cacheMap);
            // Does nothing if this name is already the loading file.
            startLoader(filename);
        }

        else
        {
            newMap.deleteListener=deleteListener;
            newMap.statusListener=statusListener;

            // The identity check stops a map from being merged into itself.
            if (copy == true && cacheMap != null && newMap != cacheMap)
                newMap.mergeFrom(cacheMap);

            cacheMap = newMap;
        }

        // Set last, whichever branch ran, so within activateFile currentFilename still names the
        // old file.
        currentFilename = filename;
    }

    private boolean hasUnsavedChanges()
    {
        // Both timestamps start at zero, so before any change this returns false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * filename must not be null; an empty name is ignored. The same name does nothing. When
     * another file is current, its map is registered and saved under the old name and the new file
     * is then activated without copying. When no file is current, the new file is activated with
     * copying, so entries gathered before any file was chosen carry over. Example: with "a"
     * current, setCurrentFile("b") saves the map under "a", then either reuses the map registered
     * for "b" or loads "b".
     */
    public void setCurrentFile(final String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(currentFilename))
                    return;

                else if (currentFilename != null && currentFilename.length() > 0)
                {
                    // Registering the map first lets a later switch back to this name find it in
                    // the registry instead of starting a load.
                    registerMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }

                else
                {
                    activateFile(filename, true);
                    return;
                }
            }

            // Also reached when cacheMap is null: the file is then activated without copying.
            activateFile(filename, false);
        }
    }

    /**
     * Generic error carrying an empty FILE extra, sent when no message is available.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.sydetro.billyraycyrus.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydetro.billyraycyrus.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum constant name, so receivers get a string and not the enum.
     */
    final void broadcastStatusChange(final String filename, final CacheItem.Status status)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.sydetro.billyraycyrus.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydetro.billyraycyrus.extra.STATUS", status.name());
        intent.putExtra("com.sydetro.billyraycyrus.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader unless the name is empty or already loading. loadingFilename then blocks
     * repeats until a loader reply clears it. A matching pendingLoadFilename is cleared so the
     * saver receiver does not start the same load a second time.
     */
    final void startLoader(final String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent;
            intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.sydetro.billyraycyrus.extra.FILENAME", filename);
            loadingFilename = filename;
            // Started with plain startService, whereas the saver and updater are started as
            // foreground services.
            startService(intent);

            if (filename.equals(pendingLoadFilename) == true)
                pendingLoadFilename = "";
        }
    }

    private void deactivateForeground()
    {
        // Passing true also removes the download notification that startForeground showed.
        stopForeground(true);
    }

    /**
     * Used for cancelled loads and cancelled saves alike; only FILENAME tells them apart.
     */
    final void broadcastCancelled(final String filename)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.sydetro.billyraycyrus.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydetro.billyraycyrus.extra.FILENAME" ,filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a loaded current file and for a completed merge-and-delete load.
     */
    final void broadcastLoaded(final String filename)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.sydetro.billyraycyrus.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydetro.billyraycyrus.extra.FILENAME" ,filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Service code /////////////////////////////////////////////////////////////////////////////////

    /**Download and set a cacheitem to be in downloaded state*/
    public final boolean download(final String key, final boolean forceDownload,
                                  final boolean autoPlay, final PendingIntent autoPlayIntent)
    {
        // Returns true when the key is already in flight, when it is cached and its file exists
        // (unless forceDownload is set), or when a download was started. It returns false for a
        // null map, a null or empty key, or no network connection. An item marked cached whose
        // file has gone falls through to a new download.
        Intent intent;
        // Skip if already downloading
        if (isDownloading(key) == false)
        {
            if (cacheMap != null && key != null && key.length() > 0)
            {
                // forceDownload only skips this shortcut; the downloader is always sent OVERWRITE
                // false further down.
                if (forceDownload == false && cacheMap.isCached(key) == true)
                {
                    final String savePath = cacheMap.getItemPath(key);
                    final File file = new File(savePath);

                    if (file.exists())
                    {
                        // The item becomes READY and ALREADY_IN_CACHE reports the stored path.
                        // Neither activeDownloads nor pendingDownloads changes, because nothing is
                        // started.
                        cacheMap.setStatus(key, CacheItem.Status.READY);

                        intent = new Intent();
                        intent.setAction("com.sydetro.billyraycyrus.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.sydetro.billyraycyrus.extra.FROM_URI", key);
                        intent.putExtra("com.sydetro.billyraycyrus.extra.TO_PATH", savePath);
                        broadcastManager.sendBroadcast(intent);
                        // Already downloaded, so invoke success right away
                        return true;
                    }
                }

                // Without a connection the item is left as it is and the method returns false.
                if (NetworkUtils.isConnected())
                {
                    cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                    // mkdirs returns false when the directory already exists, so its result is not
                    // checked.
                    File dir=new File(cacheMap.getCacheDirectory());
                    dir.mkdirs();

                    // createItemPath makes a fresh path that replaces any path stored earlier, and
                    // TO_PATH reads it back from the map.
                    final String savePath = cacheMap.createItemPath(key);
                    cacheMap.setItemPath(key, savePath);
                    Intent downloadIntent;
                    downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.sydetro.billyraycyrus.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.sydetro.billyraycyrus.extra.TO_PATH", cacheMap.getItemPath(key));
                    downloadIntent.putExtra("com.sydetro.billyraycyrus.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.sydetro.billyraycyrus.extra.AUTOPLAY", autoPlay);
                    // Tags the request with the current file. The downloader's broadcasts carry
                    // this name back, and FileDownloaderReceiver compares it with currentFilename,
                    // which may have changed in the meantime.
                    downloadIntent.putExtra("com.sydetro.billyraycyrus.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.sydetro.billyraycyrus.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null)
                        downloadIntent.putExtra("com.sydetro.billyraycyrus.extra.AUTOPLAY_INTENT", autoPlayIntent);

                    downloadIntent.putExtra("com.sydetro.billyraycyrus.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra
                            ("com.sydetro.billyraycyrus.extra.UNACCEPTABLE_MIME_TYPES",
                                    unacceptableMimeTypes);

                    // Activate foreground state for this service and display notification
                    final Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();

                    // The count goes up before the downloader starts, so each counted end event
                    // has a matching increment. The same notification id is reused for the
                    // progress updates.
                    activeDownloads += 1;
                    startForeground(R.id.audio_download_notification, notification);

                    startService(downloadIntent);
                    // Added after the start. isDownloading then returns true for this key, so a
                    // repeat call returns true at once.
                    addPendingDownload(key);
                    return true;
                }
            }
        }

        else
            return true;

        return false;
    }

    /**Download and set a cacheitem to be in downloaded state*/
    public final boolean requestDownload(final String key)
    {
        // Downloads without forcing and without autoplay.
        return download(key, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item causes CANCEL to be sent to the downloader. Status,
     * pendingDownloads and activeDownloads change later, when the downloader's CANCELLED broadcast
     * arrives.
     */
    public final void cancelDownload(final String key)
    {
        if (cacheMap != null && key != null && key.length() > 0)
        {
            final CacheItem.Status status = cacheMap.getStatus(key);

            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                // Cancel previous download
                String action = "com.sydetro.billyraycyrus.FileDownloader.action.CANCEL";

                Intent intent;
                intent = new Intent(action, null, getApplicationContext(),
                        FileDownloader.class);

                intent.putExtra("com.sydetro.billyraycyrus.extra.FROM_URI", key);
                intent.putExtra("com.sydetro.billyraycyrus.extra.TIMESTAMP", System.currentTimeMillis());

                intent.putExtra("com.sydetro.billyraycyrus.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Returns false for a null map, an empty key, no connection or an item not marked cached.
     * Otherwise it returns true at once, while the file is deleted in the background. If the file
     * no longer exists, the cached flag is cleared and the item set READY straight away, with no
     * broadcast.
     */
    public final boolean deleteCachedFile(final String key)
    {

        if (cacheMap != null && key != null && key.length() > 0 &&
                NetworkUtils.isConnected() && cacheMap.isCached(key) == true)
        {
            final String path = cacheMap.getItemPath(key);

            if (path != null && path.length() > 0)
            {
                File file = new File(path);

                if (file.exists())
                {
                    // After the task ends, the callback clears the flag, sets READY and broadcasts
                    // DELETED, or sends an ERROR that names the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onResult(boolean result)
                        {
                            if (result == true)
                            {
                                cacheMap.setFlag(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            }

                            else
                                broadcastErrorMessage(key,
                                        getString(R.string.unable_to_delete_file, path));
                        }
                    });

                    task.execute(path);
                }

                else
                {
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
        }

        else
            return false;

        return true;
    }

    /**Set a cacheitem progress*/
    public final void setProgress(final String key, final int progress)
    {

        // This accessor and the ones below do nothing, or return a fallback, after onDestroy has
        // set cacheMap to null.
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final CacheItem getItem(final String key)
    {
        if (cacheMap != null)
            return cacheMap.getItem(key);

        // Falls back to CacheItem.empty() when there is no map.
        return CacheItem.empty();
    }

    /**Check if item exists in cachemap*/
    public final boolean hasItem(final String key)
    {
        if (cacheMap != null)
            return cacheMap.hasItem(key);

        return false;
    }

    public final void setItemFlag(final String key, final boolean flag)
    {
        if (cacheMap != null)
            cacheMap.setFlag(key, flag);
    }

    public final boolean isCached(final String key)
    {
        if (cacheMap != null)
            return cacheMap.isCached(key);

        return false;
    }

    public final String getItemPath(final String key)
    {
        if (cacheMap != null)
            return cacheMap.getItemPath(key);

        // Returns an empty path, not null, when there is no map.
        return "";
    }

    public final void setItemStatus(final String key, final CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**Store where playback of a cacheitem stopped, so it can resume there*/
    public final void setPlaybackPosition(final String key, final int position)
    {
        if (cacheMap != null)
            cacheMap.setPosition(key, position);
    }

    /**
     * Starts the loader in merge-and-delete mode for another file, unless it is the current file
     * or was marked notfound. Unlike startLoader it does not set loadingFilename, so normal loads
     * are not blocked. The outcome arrives as a loader broadcast carrying MERGE_AND_DELETE and is
     * handled in AudioCacheLoaderReceiver.
     */
    public final void mergeAndDeleteCache(final String filename)
    {
        // filename must not be null; an empty name is ignored.
        if (filename.length() > 0)
        {
            boolean noLoad = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                noLoad = prefs.getBoolean("notfound_" + filename, false);

            if (noLoad == false && filename.equals(currentFilename) == false)
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.sydetro.billyraycyrus.extra.FILENAME", filename);
                intent.putExtra("com.sydetro.billyraycyrus.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // Received broadcasts
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheUpdater replies. The updater receives the downloads that finished
         * while tagged with a file other than the current one. Only SAVED broadcasts DOWNLOADED.
         * Every action takes the key off pendingDownloads and one off activeDownloads only while
         * the key is still pending, so a download already counted by FileDownloaderReceiver is not
         * counted a second time.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.sydetro.billyraycyrus.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.sydetro.billyraycyrus.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.sydetro.billyraycyrus.extra.PATH");
                    // The autoplay intent is sent before any bookkeeping, whether or not the key
                    // is still pending.
                    if (intent.getBooleanExtra("com.sydetro.billyraycyrus.extra.AUTOPLAY", false) == true)
                    {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.sydetro.billyraycyrus.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                // A PendingIntent that was cancelled meanwhile is ignored.
                                autoplayIntent.send();
                            }

                            catch (PendingIntent.CanceledException exc)
                            {

                            }
                        }
                    }

                    if (isDownloading(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);
                        // Example: one active download ends, so 1 becomes 0, unsaved changes are
                        // saved and the notification goes away. A result of -1 is clamped to 0.
                        activeDownloads -= 1;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            deactivateForeground();
                        }
                    }

                    else
                    {
                        // The key was no longer pending, having already been counted when the
                        // downloader's DOWNLOADED arrived, so only the broadcast goes out.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            else if ("com.sydetro.billyraycyrus.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancelled update sends no broadcast; it only releases the pending key and the
                // counter.
                final String key = intent.getStringExtra("com.sydetro.billyraycyrus.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    if (isDownloading(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads -= 1;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            deactivateForeground();
                        }
                    }
                }
            }

            else if ("com.sydetro.billyraycyrus.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // An update error also sends nothing and only releases the pending key and the
                // counter.
                final String key = intent.getStringExtra("com.sydetro.billyraycyrus.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    if (isDownloading(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads -= 1;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            deactivateForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for the file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * isCurrent is true when the broadcast's AUDIO_CACHE_FILENAME equals currentFilename.
         * DOWNLOADING, DOWNLOADED, PROGRESS and the status part of CANCELLED and ERROR act only
         * when isCurrent is true or the current map already holds the key. Counting ends in
         * CANCELLED and ERROR follows a separate rule.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            final boolean isCurrent;
            String filename = intent.getStringExtra("com.sydetro.billyraycyrus.extra.AUDIO_CACHE_FILENAME");


            // A missing tag is never current, and an empty tag matches only while no file is
            // current.
            if (filename != null && filename.equals(currentFilename))
                isCurrent = true;

            else
                isCurrent = false;

            if ("com.sydetro.billyraycyrus.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String key = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FROM_URI");

                if (key != null && key.length() > 0)
                {
                    if (isCurrent == true || cacheMap.hasItem(key) == true)
                    {
                        final String savePath = intent.getStringExtra("com.sydetro.billyraycyrus.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Adding the key here means isDownloading counts a download as in flight
                        // even if this instance did not start it. activeDownloads is not raised
                        // here.
                        addPendingDownload(key);
                        broadcastDownloading(key, savePath);
                    }
                }
            }

            if ("com.sydetro.billyraycyrus.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String key;
                key = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FROM_URI");

                if (key != null && key.length() > 0)
                {
                    if (isCurrent == true || cacheMap.hasItem(key) == true)
                    {
                        final String savePath = intent.getStringExtra("com.sydetro.billyraycyrus.extra.TO_PATH");
                        // The item is marked cached and set DOWNLOADED before autoplay fires.
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.sydetro.billyraycyrus.extra.AUTOPLAY", false) == true)
                        {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.sydetro.billyraycyrus.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }

                                catch (PendingIntent.CanceledException exc)
                                {

                                }
                            }
                        }

                        // The counter drops only when the result is tagged current or the key was
                        // still pending. The pending key is removed in every case.
                        boolean callDecrement = false;

                        if (isCurrent == true || isDownloading(key))
                            callDecrement = true;

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // DOWNLOADED is broadcast before the counter falls, so it goes out before
                        // any save that a count of zero starts.
                        broadcastDownloaded(key, savePath);

                        if (callDecrement == true)
                        {
                            activeDownloads -= 1;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                deactivateForeground();
                            }
                        }
                    }

                    // A result tagged with a file other than the current one is forwarded to
                    // AudioCacheUpdater with all downloader extras plus AUDIO_CACHE_FILENAME, KEY
                    // and PATH, so it can be recorded in the map stored under that file. This also
                    // runs when the key happened to be in the current map as well. It is skipped
                    // if the file name, key or path is null or empty.
                    if (isCurrent == false)
                    {
                        final String savePath = intent.getStringExtra("com.sydetro.billyraycyrus.extra.TO_PATH");
                        if (filename != null) {
                            if (!filename.isEmpty()) {
                                if (key != null) {
                                    if (!key.isEmpty()) {
                                        if (savePath != null) {
                                            if (!savePath.isEmpty()) {
                                                Intent updaterIntent = new Intent("com.sydetro.billyraycyrus.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                        null, getApplicationContext(), AudioCacheUpdater.class);

                                                if (intent != null)
                                                    updaterIntent.putExtras(intent.getExtras());

                                                updaterIntent.putExtra("com.sydetro.billyraycyrus.extra.AUDIO_CACHE_FILENAME", filename);
                                                updaterIntent.putExtra("com.sydetro.billyraycyrus.extra.KEY", key);
                                                updaterIntent.putExtra("com.sydetro.billyraycyrus.extra.PATH", savePath);
                                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }

            else if ("com.sydetro.billyraycyrus.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String key = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FROM_URI");

                if (key != null && key.length() > 0)
                {
                    if (isCurrent == true || cacheMap.hasItem(key) == true)
                    {
                        Notification notification;
                        // Both byte counts default to 0 when absent.
                        long progress = intent.getLongExtra("com.sydetro.billyraycyrus.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.sydetro.billyraycyrus.extra.TOTAL_BYTES", 0);
                        String name = intent.getStringExtra("com.sydetro.billyraycyrus.extra.TO_PATH");

                        if (name == null)
                            name = "";

                        else
                        {
                            // Keeps the part of TO_PATH after the last '/' or, if there is none,
                            // after the last '\'. Example: "/data/cache/a1.mp3" shows as "a1.mp3";
                            // a path with neither separator is shown whole.
                            int slash = name.lastIndexOf('/');

                            if (slash < 0)
                                slash = name.lastIndexOf('\\');

                            if (slash >= 0)
                                name = name.substring(slash + 1);
                        }
                        // Display download progress
                        notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Posting under the id that startForeground used replaces the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            else if ("com.sydetro.billyraycyrus.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FROM_URI");

                if (key != null && key.length() > 0)
                {
                    boolean callDecrement = false;

                    // Only items known to the current map, or downloads tagged current, are marked
                    // CANCELLED.
                    if (isCurrent == true || cacheMap.hasItem(key))
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                    // Cancelled and failed downloads release the counter when tagged with the
                    // current file or still pending, even if the current map lacks the key.
                    if (isCurrent == true || isDownloading(key))
                    {
                        callDecrement = true;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }

                    if (callDecrement == true)
                    {
                        activeDownloads -= 1;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            deactivateForeground();
                        }
                    }
                }
            }

            else if ("com.sydetro.billyraycyrus.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FROM_URI");

                if (key != null && key.length() > 0)
                {
                    boolean callDecrement = false;

                    if (isCurrent == true || cacheMap.hasItem(key))
                    {
                        // The item is set to ERROR before anything is broadcast.
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.sydetro.billyraycyrus.extra.ERROR_MESSAGE");

                        // A non-empty ERROR_MESSAGE goes in the FILE extra of an AudioCache ERROR
                        // broadcast; otherwise broadcastError sends an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.sydetro.billyraycyrus.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.sydetro.billyraycyrus.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }

                        else
                            broadcastError();
                    }

                    // The same release rule as CANCELLED: the result is tagged current or the key
                    // is still pending, even when the current map lacks the key.
                    if (isCurrent == true || isDownloading(key))
                    {
                        callDecrement = true;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }

                    if (callDecrement == true)
                    {
                        activeDownloads -= 1;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            deactivateForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Carries the same FROM_URI and TO_PATH extras that the downloader uses.
     */
    final void broadcastDownloaded(final String key, final String filePath)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.sydetro.billyraycyrus.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydetro.billyraycyrus.extra.FROM_URI" ,key);
        intent.putExtra("com.sydetro.billyraycyrus.extra.TO_PATH" ,filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String filePath)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.sydetro.billyraycyrus.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydetro.billyraycyrus.extra.FROM_URI" ,key);
        intent.putExtra("com.sydetro.billyraycyrus.extra.TO_PATH" ,filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String key, final String filePath)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.sydetro.billyraycyrus.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydetro.billyraycyrus.extra.FROM_URI" ,key);
        intent.putExtra("com.sydetro.billyraycyrus.extra.TO_PATH" ,filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, the key goes in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String key, final String message)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.sydetro.billyraycyrus.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydetro.billyraycyrus.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sydetro.billyraycyrus.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after a SAVED reply that matches savingFilename.
     */
    final void broadcastSaved(final String filename)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.sydetro.billyraycyrus.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydetro.billyraycyrus.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED is acted on only for a merge or for the current file; CANCELLED and non-merge errors
     * only for the file in loadingFilename, so replies from stale loads are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Every branch returns after handling, so only one action is acted on per broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.sydetro.billyraycyrus.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    final boolean mergeDelete = intent.getBooleanExtra("com.sydetro.billyraycyrus.extra.MERGE_AND_DELETE", false);

                    // A merge adopts the map registered for the other file as current, after first
                    // giving it the current entries through mergeFrom. The merged map is
                    // registered under the current name, and the other file's stored file is
                    // deleted. That file is then marked notfound and dropped from the registry.
                    // Updating lastChangeTime makes the merged result count as unsaved.
                    if (mergeDelete == true)
                    {
                        File file = null;
                        String path = null;
                        AudioCacheMap map = null;

                        // A merge of the current file itself is ignored.
                        if (filename.length() > 0 && !filename.equals(currentFilename))
                        {
                            map = findMap(filename);
                            // Without a map registered for filename, the merge does nothing at
                            // all.
                            if (map != null)
                            {
                                map.deleteListener=deleteListener;
                                map.statusListener=statusListener;

                                if (map != cacheMap && cacheMap != null)
                                    map.mergeFrom(cacheMap);
                                cacheMap = map;
                                registerMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                file = getFileStreamPath(filename);
                                path = file.getAbsolutePath();

                                if (file.exists() == true)
                                {
                                    // The delete's result is not used.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean res)
                                        {

                                        }
                                    });

                                    task.execute(path);
                                }

                                // Marking the file notfound keeps mergeAndDeleteCache from asking
                                // for it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);

                                // loadingFilename is left alone here, since mergeAndDeleteCache
                                // never set it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }

                    else if (filename.equals(currentFilename))
                    {
                        // loadingFilename is cleared only after this call, so if no map is
                        // registered for the name, the startLoader inside activateFile sees the
                        // same name still loading and does not start again. If the registered map
                        // differs from cacheMap, it receives the current entries and becomes
                        // current.
                        activateFile(filename, true);
                        if (filename.equals(pendingLoadFilename))
                            pendingLoadFilename = "";

                        // A load counts as a change, so the next saveIfChanged writes the loaded
                        // state back.
                        lastChangeTime = System.currentTimeMillis();
                        // Success
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }

                return;
            }

            else if ("com.sydetro.billyraycyrus.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FILENAME");

                // Only the file recorded in loadingFilename is acted on; a cancel for any other
                // name is ignored.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

                return;
            }

            else if ("com.sydetro.billyraycyrus.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FILENAME");
                final boolean mergeDelete = intent.getBooleanExtra("com.sydetro.billyraycyrus.extra.MERGE_AND_DELETE", false);

                // A merge request whose file is missing is only marked notfound. loadingFilename
                // is left alone and nothing is broadcast.
                if (mergeDelete == true)
                    markNotFound(AudioCacheService.this, filename);

                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

                return;
            }

            else if ("com.sydetro.billyraycyrus.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FILENAME");
                final boolean mergeDelete = intent.getBooleanExtra("com.sydetro.billyraycyrus.extra.MERGE_AND_DELETE", false);

                // Errors from merge requests are dropped without a broadcast.
                if (mergeDelete == false)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

                return;
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * A reply counts only when its FILENAME equals savingFilename. All three outcomes clear
         * savingFilename and start any pending load, but only SAVED moves lastSaveTime forward, so
         * a cancelled or failed save leaves the changes unsaved.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.sydetro.billyraycyrus.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename))
                {
                    // Uses the save's start time, not the current time, so changes made while the
                    // saver ran still count.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        // startLoader clears pendingLoadFilename itself when it starts a load. The
                        // explicit clear also drops the name when startLoader skips it because
                        // that file is already loading.
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            else if ("com.sydetro.billyraycyrus.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            else if ("com.sydetro.billyraycyrus.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename))
                {
                    // A failed save is reported as a generic error with an empty FILE extra.
                    broadcastError();
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * True only for a non-null key that is in pendingDownloads. It is false whenever the set is
     * null, which is how an empty set is held.
     */
    final boolean isDownloading(final String key)
    {
        return pendingDownloads != null && key != null &&
                pendingDownloads.contains(key);
    }
}
