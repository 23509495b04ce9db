/*
 * IntentService that records a finished download. It picks the map for the file: the registered
 * one first, then the one on disk, then a new empty map. It sets the item's path, downloaded flag
 * and DOWNLOADED status, saves the map, and broadcasts SAVED or ERROR with every request extra.
 * Like the saver, it enters the foreground on each start.
 */
package com.sydetro.billyraycyrus;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being current: SET_DOWNLOADED
 * marks KEY as downloaded at PATH in the map stored under AUDIO_CACHE_FILENAME and saves it. The
 * reply, SAVED or ERROR, carries the request's extras back (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * Differs from the saver's 2, so both notifications can be shown at once.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action ends here with no reply.
        if (!"com.sydetro.billyraycyrus.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        final String filename = intent.getStringExtra("com.sydetro.billyraycyrus.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.sydetro.billyraycyrus.extra.KEY");
        String result = "SAVED";

        try
        {
            // A map still registered under the file is the one that is saved and made current
            // again later, so it is the one marked. Otherwise the file is read, or a map begun
            // when there is no file yet.
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null)
            {
                try
                {
                    // A file that fails to parse is not replaced: the outer catch reports ERROR
                    // and nothing is written.
                    map = AudioCacheMap.load(this, filename);
                }

                catch (FileNotFoundException exc)
                {
                    // With no file yet, the item goes into a new map, and save then creates the
                    // file.
                    map = new AudioCacheMap(null);
                }
            }

            // Must come before setFlag, because setItemPath clears the downloaded flag whenever
            // the file name changes.
            map.setItemPath(key, intent.getStringExtra("com.sydetro.billyraycyrus.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Saved on every path, including when the map is the registered one.
            map.save(this, filename);
        }

        catch (IOException | JSONException | IllegalArgumentException exc)
        {
            result = "ERROR";
        }

        final Intent reply = new Intent("com.sydetro.billyraycyrus.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies KEY, PATH and the autoplay extras back, so the receiver can act on the same
        // download.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
