/*
 * IntentService that writes AudioCacheService's registered map for a file name on its worker
 * thread. It first puts itself in the foreground with a silent notification. A local broadcast
 * then reports the result.
 */
package com.sydetro.billyraycyrus;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's private files and answers
 * SAVED, CANCELLED or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Differs from the updater's 3, so the two foreground notifications never replace each other.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so from Android O they
     * must enter the foreground at once. They use AudioCacheService's channel.
     */
    static void startForeground(final Service service, final int id)
    {
        // The channel "audio_cache" must exist before this runs on Android O or later.
        // setShowWhen(false) hides the timestamp.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs for every start command, before the intent is queued. Repeated calls update the
        // same notification.
        startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.sydetro.billyraycyrus.extra.FILENAME");
        String result = "SAVED";

        // AudioCacheService registers the map before it starts the saver. When the entry is gone
        // by now (the file was merged into another one), there is nothing left to save.
        final AudioCacheMap map = AudioCacheService.findMap(filename);
        if (map == null)
            result = "CANCELLED";

        else
        {
            try
            {
                // save holds the map's lock while it builds the JSON, so writers on other threads
                // wait.
                map.save(this, filename);
            }

            catch (IOException exc)
            {
                // Only IOException is caught here, because save turns JSON failures into one.
                result = "ERROR";
            }
        }

        final Intent reply = new Intent("com.sydetro.billyraycyrus.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back; the loader, by contrast, copies every extra.
        reply.putExtra("com.sydetro.billyraycyrus.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
