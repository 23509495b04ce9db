/*
 * IntentService that reads a saved cache map on its worker thread. It merges the map into the one
 * AudioCacheService registered under that name, or registers it when none is. It reports the
 * outcome as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.sydetro.billyraycyrus;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map stored under FILENAME in the app's private files and answers LOADED,
 * FILE_NOT_FOUND or ERROR, with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FILENAME");
        String result = "LOADED";

        try
        {
            final AudioCacheMap loaded = AudioCacheMap.load(this, filename);

            // A map registered under the name is normally the current one, which AudioCacheService
            // made empty to wait for this load: it is filled in place and stays the service's map.
            // Otherwise the map read is registered.
            final AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map != null)
                map.mergeFrom(loaded);

            else
                AudioCacheService.registerMap(filename, loaded);
        }

        catch (FileNotFoundException exc)
        {
            // A missing file registers nothing, and the reply tells the service so.
            result = "FILE_NOT_FOUND";
        }

        catch (IOException | JSONException | IllegalArgumentException exc)
        {
            // Covers an unreadable file, malformed JSON or an unknown status name. Nothing is
            // registered or merged.
            result = "ERROR";
        }

        final Intent reply = new Intent("com.sydetro.billyraycyrus.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so FILENAME and MERGE_AND_DELETE reach the receiver
        // unchanged.
        reply.putExtras(intent);
        // A local broadcast, so only receivers in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
