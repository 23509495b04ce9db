/*
 * Copies a playlist track into shared storage through MediaStore and makes it a system default
 * sound. onHandleIntent reads the extras and opens the source. It then asks addTrack for a
 * MediaStore row whose folder and picker flags follow the requested type, streams the bytes into
 * that row's uri, and points RingtoneManager at it. Each outcome that onHandleIntent catches or
 * completes ends in one local broadcast, success or error.
 */
package com.sydetro.billyraycyrus;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes one playlist track the default ringtone, notification sound or alarm sound. The screens
 * start it with AUDIO_ITEM, AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE
 * (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM), and hear back through local
 * broadcasts: RINGTONE_SET, or ERROR with ERROR_MESSAGE. The work runs on the IntentService's
 * worker thread because it copies a file, possibly over the network.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.sydetro.billyraycyrus.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.sydetro.billyraycyrus.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.sydetro.billyraycyrus.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.sydetro.billyraycyrus.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.sydetro.billyraycyrus.SetRingtoneService.ERROR";
    // The same message extra as the other services' ERROR broadcasts.
    static final String EXTRA_ERROR_MESSAGE = "com.sydetro.billyraycyrus.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Open, register, copy, set as default, in that order; the first failure stops the chain and
     * is reported as ERROR. The track (an asset under the playlist's folder, or a remote file) is
     * opened before MediaStore gets a row, so one that cannot be read leaves no empty entry in the
     * sound pickers. SecurityException covers a missing storage or write-settings right.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without RINGTONE_TYPE sets the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // An asset is opened under the folder extra, e.g. folder "tracks" and url "a.mp3" give
        // "tracks/a.mp3"; any other url is fetched with URL.openStream. The stream closes when the
        // block ends, whether or not a later step fails.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream()) {
            // The IOException that addTrack throws for a refused insert lands in the same catch,
            // so it is also reported as ERROR.
            Uri uri = addTrack(item, type);
            // This inner block closes the output before the default is set, so the written bytes
            // are flushed to the file first.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                // Copies in 8 KB chunks until read returns -1 at end of stream. write takes count,
                // not the buffer length, because the last chunk is usually shorter.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // type picks which system setting is written, so it must be one of the three
            // RingtoneManager types.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcastManager.sendBroadcast(new Intent(ACTION_RINGTONE_SET));
        } catch (IOException | SecurityException e) {
            Intent error = new Intent(ACTION_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            broadcastManager.sendBroadcast(error);
        }
    }

    /**
     * Adds the track to MediaStore.Audio in the public Ringtones, Notifications or Alarms folder,
     * under the last segment of its url. From Android 10 on MediaStore places the file itself and
     * refuses a path; before, the row names the file's path.
     */
    private Uri addTrack(AudioItem item, int type) throws IOException {
        String directory;
        // Any type other than notification or alarm, including the default ringtone, goes to the
        // Ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // The last path segment of the url becomes the file name, e.g. a url ending in
        // /tracks/song.mp3 gives song.mp3. For an asset url with no slashes, the name is the url
        // itself.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // mkdirs creates the public folder if it does not exist yet, since the row's path
            // points into it.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the name's extension, e.g. song.mp3 gives mp3 and so
        // audio/mpeg; an unknown extension yields null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Only the flag of the requested type is set, so the track shows in that picker alone.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // insert returns the uri that the copied bytes are written to; a null result means
        // MediaStore kept no row.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore did not add " + name);
        }
        return uri;
    }
}
