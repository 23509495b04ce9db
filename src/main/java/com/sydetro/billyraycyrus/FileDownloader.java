/*
 * Downloads the files named by start intents one at a time on the IntentService worker thread,
 * broadcasting DOWNLOADING, PROGRESS and a final DOWNLOADED, CANCELLED or ERROR for each.
 * Cancellation is shared through cancelledKeys: onStartCommand marks a key on the main thread, and
 * the worker checks it before connecting and after every block read. Any incomplete file is
 * deleted before the final broadcast.
 */
package com.sydetro.billyraycyrus;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other. Every broadcast carries
 * the request's extras (FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME...), so
 * AudioCacheService can tell which file and map a result belongs to.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.sydetro.billyraycyrus.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix followed by the status name, e.g. BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.sydetro.billyraycyrus.FileDownloader.broadcast.";
    /**
     * Prefix of every extra key read from requests and added to replies.
     */
    private static final String EXTRA = "com.sydetro.billyraycyrus.extra.";

    /** PROGRESS is sent for the first block and then at most every half second. */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Keys to stop. CANCEL is taken in onStartCommand, not behind the running download; its own
     * turn in the queue clears the key again, so a later request for it is not stopped.
     */
    private final Set<String> cancelledKeys = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as CANCEL arrives, so a download in progress sees the
        // key after its next block.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelledKeys.add(intent.getStringExtra(EXTRA + "FROM_URI"));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String key = intent.getStringExtra(EXTRA + "FROM_URI");

        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelledKeys.remove(key);
            return;
        }

        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        String result;
        String message = null;

        // A request cancelled while still queued ends CANCELLED without connecting; remove also
        // uses up the mark.
        if (cancelledKeys.remove(key))
            result = "CANCELLED";

        // Without OVERWRITE an existing file is kept and counts as downloaded
        else if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists())
            result = "DOWNLOADED";

        else
        {
            // Sent only for requests that really go to the network.
            broadcast(reply(intent, "DOWNLOADING"));

            try
            {
                result = download(intent, key, file);
            }

            catch (IOException exc)
            {
                result = "ERROR";
                message = exc.getMessage();
            }

            // Nothing partial is left behind to be taken for a cached file
            if (!"DOWNLOADED".equals(result))
                file.delete();
        }

        // Every reply copies all request extras; ERROR_MESSAGE is added only after an IOException.
        final Intent resultIntent = reply(intent, result);
        if (message != null)
            resultIntent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(resultIntent);
    }

    /**
     * Returns DOWNLOADED or CANCELLED; a failed request, a status other than 200 and a content
     * type listed in UNACCEPTABLE_MIME_TYPES (an HTML error page, say) throw.
     */
    private String download(final Intent intent, final String key, final File file) throws IOException
    {
        // key is the FROM_URI, both the URL fetched and the cancel key; a malformed one throws
        // MalformedURLException, an IOException, and ends as ERROR.
        final HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
        try
        {
            // 15 s to connect and 30 s between reads; a timeout throws and ends as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Any status other than 200 throws, with the code and the server's reason phrase as
            // message, e.g. "404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());

            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null)
            {
                for (String mimeType : unacceptable)
                {
                    // Case-insensitive prefix match, so "text/html" also rejects "Text/HTML;
                    // charset=utf-8".
                    if (type.toLowerCase(Locale.US).startsWith(mimeType.toLowerCase(Locale.US)))
                        throw new IOException("Unacceptable content type " + type);
                }
            }

            // getContentLength gives -1 when the server sends no length, or one above the int
            // range, so TOTAL_BYTES is then 0.
            final long total = Math.max(connection.getContentLength(), 0);
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try
            {
                final byte[] buffer = new byte[8192];
                long received = 0;
                long lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) > 0)
                {
                    // Checked after each read and before writing, so a cancel stops within one
                    // block; the caller deletes the partial file.
                    if (cancelledKeys.remove(key))
                        return "CANCELLED";

                    out.write(buffer, 0, count);
                    received += count;

                    final long now = System.currentTimeMillis();
                    // After the first report, blocks arriving 200 ms and 600 ms later give one
                    // more PROGRESS, at 600 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL)
                    {
                        lastProgress = now;
                        broadcast(reply(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", received)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }

            finally
            {
                // In finally, so a cancel or failed write still closes the stream and the file.
                in.close();
                out.close();
            }

            return "DOWNLOADED";
        }

        finally
        {
            // Frees the connection on every path, errors included.
            connection.disconnect();
        }
    }

    private Intent reply(final Intent request, final String name)
    {
        final Intent intent = new Intent(BROADCAST + name);
        // Every reply carries CATEGORY_DEFAULT, so a receiver's IntentFilter has to list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is how the replies carry the request's extras.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(final Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
