/*
 * Fetches and parses a Shoutcast v1 status page on an AsyncTask worker thread. doInBackground
 * downloads the page text, and parse turns its comma-separated body into a TrackDetails. Any
 * network or format failure becomes TrackDetails.empty(). The url it stores is what TrackInfoTask
 * passes, with fromUrl true, to the listener in onPostExecute.
 */
package com.sydetro.billyraycyrus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast v1 status page, 7.html at the root of the stream's server, and
 * hands the parsed TrackDetails to the listener.
 */
public class ShoutcastFetchTask extends TrackInfoTask<String> {
    /**
     * Greedy and DOTALL, so it captures everything from the first <body> to the last </body>,
     * across lines and in any letter case.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** A server that does not answer still ends in the dialog, with empty details. */
    private static final int TIMEOUT_MS = 10000;

    /** Callbacks of a status-page download: the details, or the page text with an error code. */
    public interface DownloadListener {
        void onDownloaded(TrackDetails details);

        void onError(String response, int code);
    }

    ShoutcastFetchTask(AudioTrackDetailsListener listener) {
        super(listener, true);
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        // Stored for onPostExecute, which hands the stream url back to the listener along with the
        // details.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            // The leading slash replaces the whole path of the stream url but keeps its scheme,
            // host and port, e.g. a stream on port 8000 at path /stream gives port 8000, path
            // /7.html.
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A v1 server answers a client that is not a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads until read stops returning bytes, then decodes the whole page at once so that
            // a multi-byte character split across chunks stays intact.
            for (int n; (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            return parse(page.toString("UTF-8"));
        } catch (IOException e) {
            // A timeout, a refused connection or an HTTP error status all arrive here as an
            // IOException.
            return TrackDetails.empty();
        } finally {
            // disconnect runs on success and failure alike, releasing the connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses a status page, {@code <html><body>currentlisteners,streamstatus,peaklisteners,
     * maxlisteners,uniquelisteners,bitrate,songtitle</body></html>}. The song title comes last
     * and may hold commas, so the body splits into seven fields at most. A page with fewer
     * fields, or one that is not a status page, gives TrackDetails.empty().
     */
    static TrackDetails parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return TrackDetails.empty();
        }
        // The limit of 7 leaves any commas in the title inside the last field, e.g. the body
        // 3,1,10,100,8,128,Song, Live gives fields[6] = "Song, Live".
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return TrackDetails.empty();
        }
        try {
            // The title is kept untrimmed. The six counts are trimmed before parsing, so spaces
            // around the commas are allowed.
            TrackDetails details = new TrackDetails(fields[6]);
            details.currentListeners = Integer.parseInt(fields[0].trim());
            details.serverStatus = Integer.parseInt(fields[1].trim());
            details.peakListeners = Integer.parseInt(fields[2].trim());
            details.maxListeners = Integer.parseInt(fields[3].trim());
            details.uniqueListeners = Integer.parseInt(fields[4].trim());
            details.bitrate = Integer.parseInt(fields[5].trim());
            return details;
        } catch (NumberFormatException e) {
            return TrackDetails.empty();
        }
    }
}
