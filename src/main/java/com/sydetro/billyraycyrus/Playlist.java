/*
 * Holds a playlist's rows and current index, and walks them with advance and skipToPrevious,
 * mapping play positions to rows through the shuffled order list only while SHUFFLE is set.
 * PlaylistExpander builds a playlist from resource arrays, reading M3U lists from assets or over
 * HTTP; PlaylistLoader stores one as JSON in private files and reads it back. Both pass their
 * result to the private constructor. PlaylistExpander's static context can be set by either nested
 * class, so expand can open assets on a worker thread with no Context of its own.
 */
package com.sydetro.billyraycyrus;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.sydetro.billyraycyrus.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current one and the order they play in. The rows keep their
 * order, so the list shows the same whether shuffled or not; shuffling only changes the play
 * order that advance and skipToPrevious walk.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** ONE_TRACK repeats a track only when it played to its end; a tap on next still moves on. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    public enum ExpandPolicy {AUTOMATIC}

    /** The screen's class name, so that the service can tell whose playlist it plays. */
    public String id;
    public String title;
    /** Asset folder of the playlist's asset tracks. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int playMode;
    public int sortOrder;
    public AudioService.State playbackState = AudioService.State.Stopped;

    /**
     * Not copied: the constructor keeps the list it is given, and build and load each pass a fresh
     * one.
     */
    private final List<AudioItem> items;
    /** Rows in play order under SHUFFLE; while SEQUENTIAL the rows play as listed. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex stores any value, and getCurrentItem gives null
     * for one out of range.
     */
    private int currentIndex = -1;

    private Playlist(String id, String title, String folder, ShuffleMode shuffleMode,
                     RepeatMode repeatMode, int playMode, int sortOrder, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.playMode = playMode;
        this.sortOrder = sortOrder;
        this.items = items;
        // order starts as 0..n-1, which SEQUENTIAL ignores and SHUFFLE permutes.
        for (int ii = 0; ii < items.size(); ii++) {
            order.add(ii);
        }
        // A playlist built in SHUFFLE mode must not start out playing in list order.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * True when a track type is "playlist": such a playlist has to be expanded, which reads an
     * M3U list, so it goes through its manager instead of being built at once. Only entries that
     * have a file count, as expansion reads entries by their file.
     */
    public static boolean loadFromResources(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array: three types and two files check only the first two types.
        for (int ii = 0; ii < types.length && ii < files.length; ii++) {
            if (TrackType.fromString(types[ii]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Null for any out-of-range index, -1 included.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // As -1 is never valid, no row counts as current before a track is chosen.
        return isValidIndex(index) && index == currentIndex;
    }

    /** The row holding this very item (not another item of the same url), or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int ii = 0; ii < items.size(); ii++) {
            // TextUtils.equals treats two nulls as equal, so a null url finds the first row
            // without a url; with repeated urls the first row wins.
            if (TextUtils.equals(items.get(ii).url, url)) {
                return ii;
            }
        }
        return -1;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /** Same id: two instances may hold the same screen's playlist, e.g. one loaded, one expanded. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameAs(Object other) {
        // Identity only: two playlists with equal contents are not the same here.
        return this == other;
    }

    /** Same tracks in the same play order, so shuffling one would not make the two differ. */
    public boolean isSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int ii = 0; ii < size(); ii++) {
            // Both sides map positions through their own rowAt, so each playlist's shuffle mode
            // affects the result.
            if (!items.get(rowAt(ii)).isSameTrack(other.items.get(other.rowAt(ii)))) {
                return false;
            }
        }
        return true;
    }

    public void shuffle() {
        // Only the play order changes; rows and currentIndex stay, so the current track goes on
        // from its new place in the order. While SEQUENTIAL the new order lies unused until
        // SHUFFLE is set.
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track of the play order. Returns false, leaving the current track, when
     * play must stop: an empty playlist, or the end of the order with repeat OFF or ONE_TRACK.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Completion under ONE_TRACK keeps the current row, so the caller restarts the same track;
        // a MANUAL skip falls through and moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track the first of the order is taken. Example, SHUFFLE with order [2,
        // 0, 1]: row 0 sits at position 1, so the next is position 2, row 1; from row 1, position
        // 3 is past the end.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // With three tracks, position 3 wraps to 0 under ALL_TRACKS; under OFF or ONE_TRACK
            // the method returns false and currentIndex stays.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = rowAt(position);
        return true;
    }

    /** Like advance, backwards; ALL_TRACKS wraps from the first track of the order to the last. */
    public boolean skipToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // From no current track, going back starts the first track of the order rather than the
        // last.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = rowAt(position);
        return true;
    }

    private int rowAt(int position) {
        // Position and row are the same number while SEQUENTIAL.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private int positionOf(int row) {
        // Under SHUFFLE an index that is no row, e.g. one set out of range, gives -1, so advance
        // then starts the order at position 0.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(row) : row;
    }

    /**
     * Builds a Playlist from the four track arrays. An expansion that cannot read an M3U list
     * fails, and build() then returns null, which the managers report as ERROR_EXPANDING; a
     * cancelled one stops adding tracks, and the managers drop what build() returns.
     */
    public static class PlaylistExpander {
        /**
         * The application context. The managers call expand() on their worker thread with no
         * Context, yet an asset M3U can only be opened through one.
         */
        private static Context context;

        public String id;
        public String title;
        /** Asset folder of the tracks and of an asset M3U; becomes the playlist's folder. */
        public String path;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int playMode;
        public int sortOrder;

        /**
         * A second expand call appends to what the first read; build copies the list, so later
         * additions never reach a built playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile, so a thread other than the expanding one sees the latest state.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        // Apart from state, so that a cancel arriving from the main thread is never overwritten.
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // Only sets the shared static context; id and title stay null.
            PlaylistExpander.context = context.getApplicationContext();
        }

        /**
         * Sets no context: an asset M3U then needs one set earlier by another instance or by
         * PlaylistLoader.build.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            PlaylistExpander.context = context.getApplicationContext();
            Resources resources = context.getResources();
            // The arrays are indexed together by files, so titles, descriptions and types need at
            // least as many entries.
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** One track per entry, except a "playlist" entry, which adds the tracks of its M3U. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // cancelled is checked before each entry, and in readM3u before each line, so a
                // cancelled expansion stops early yet still ends DONE.
                for (int ii = 0; ii < files.length && !cancelled; ii++) {
                    TrackType type = TrackType.fromString(types[ii]);
                    if (type == TrackType.PLAYLIST) {
                        readM3u(files[ii], descriptions[ii]);
                    } else {
                        // The entry's own title is used only for a single track; a "playlist"
                        // entry takes its titles from the M3U.
                        items.add(new AudioItem(files[ii], titles[ii], descriptions[ii], type));
                    }
                }
                state = PlaylistLoader.LoaderState.DONE;
            } catch (IOException e) {
                // Tracks read before the failure stay in items, but build returns null once
                // FAILED.
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        /**
         * Each "#EXTINF:seconds,title" line names the URL line after it; -1 seconds marks a live
         * stream. The list's own description goes to its tracks, as M3U gives them none.
         */
        private void readM3u(String file, String description) throws IOException {
            HttpURLConnection connection = null;
            InputStream in;
            // Only http and https names go to the network; any other name is an asset under path.
            if (file.startsWith("http://") || file.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(file).openConnection();
                in = connection.getInputStream();
            } else {
                in = context.getAssets().open(path + "/" + file);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                String info = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        info = line;
                    } else if (info != null && line.length() > 0 && !line.startsWith("#")) {
                        // Reached only for a non-blank URL line that follows an #EXTINF; URL lines
                        // without one, blank lines and other # lines such as #EXTM3U are skipped.
                        int comma = info.indexOf(',');
                        // 8 is the length of "#EXTINF:". "#EXTINF:-1,Radio One" gives -1, a live
                        // STREAM titled "Radio One"; "#EXTINF:215,Song" gives a URL track titled
                        // "Song".
                        boolean live = Integer.parseInt(info.substring(8, comma).trim()) == -1;
                        items.add(new AudioItem(line, info.substring(comma + 1).trim(), description,
                                live ? TrackType.STREAM : TrackType.URL));
                        // Cleared so that each #EXTINF names a single URL.
                        info = null;
                    }
                }
            } finally {
                // Closing the reader also closes the stream beneath it, the HTTP one included.
                reader.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** Null after a failed expansion; before any expansion, a playlist with no tracks. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // A SHUFFLE mode makes the constructor shuffle the new playlist's order.
            return new Playlist(id, title, path, shuffleMode, repeatMode, playMode, sortOrder,
                    new ArrayList<>(items));
        }

        public void cancel() {
            // Only sets the flag; expand notices it at its next entry or M3U line.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files and reads it back, so that an expanded
     * playlist need not be expanded again on every start. The managers judge a file's age by
     * timestamp and may set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        /**
         * PlaylistExpander uses these too, but never CANCELLED; it keeps a cancel in its own flag.
         */
        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor before a save, or by a successful load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing or unreadable file throws; a file that cannot be parsed only leaves the
         * loader FAILED, so the managers tell it apart from an I/O error through isFailed().
         */
        public void load(Context context, String file) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // An IOException from readFile leaves through the finally below, which marks the
                // loader FAILED first.
                JSONObject json = new JSONObject(readFile(context, file));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int ii = 0; ii < array.length(); ii++) {
                    JSONObject entry = array.getJSONObject(ii);
                    // Missing text fields come back null; a missing type throws JSONException and
                    // an unknown one IllegalArgumentException, so either fails the load.
                    AudioItem item = new AudioItem(entry.optString("url", null),
                            entry.optString("title", null), entry.optString("description", null),
                            TrackType.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    item.composer = entry.optString("composer", null);
                    items.add(item);
                }
                // The play order is not in the file, so a SHUFFLE playlist gets a new random order
                // on every load.
                playlist = new Playlist(json.optString("id", null), json.optString("title", null),
                        json.optString("folder", null), ShuffleMode.valueOf(json.getString("shuffleMode")),
                        RepeatMode.valueOf(json.getString("repeatMode")), json.getInt("playMode"),
                        json.getInt("sortOrder"), items);
                // Restored as saved, without a range check.
                playlist.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                // A cancel that came in meanwhile stays.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Not JSON, or an unknown mode or track type: FAILED, set below.
            } finally {
                // Runs on success too; only a load still RUNNING, neither DONE nor CANCELLED,
                // becomes FAILED.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /**
         * Also hands the context on to PlaylistExpander, so that a loaded playlist can be expanded
         * again by a manager that no screen gave a context.
         */
        public Playlist build(Context context) {
            PlaylistExpander.context = context.getApplicationContext();
            // Null before a successful load unless the constructor was given a playlist; a failed
            // load keeps whatever was there before.
            return playlist;
        }

        /** Failures, JSON ones included, are IOExceptions, which the managers report as ERROR_SAVING. */
        public void save(Context context, String file) throws IOException {
            // Unlike load, save overwrites any state, CANCELLED included.
            state = LoaderState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("composer", item.composer));
                }
                // Taken before the write, so after a failed write it holds the time of the
                // attempt.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("playMode", playlist.playMode)
                        .put("sortOrder", playlist.sortOrder).put("currentIndex", playlist.currentIndex)
                        .put("items", array).put("timestamp", timestamp);
                writeFile(context, file, json.toString());
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            } finally {
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /**
         * The whole of a file in the app's private files, as UTF-8 text. A missing file throws
         * FileNotFoundException. The audio cache reads its map files with it too.
         */
        static String readFile(Context context, String file) throws IOException {
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(file), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets '\n', so CRLF files come back with LF and a final newline is
                    // always added; JSON parsing is unaffected.
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            return text.toString();
        }

        /** Writes text as a file in the app's private files, replacing it; used by the audio cache too. */
        static void writeFile(Context context, String file, String text) throws IOException {
            OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The file could not be parsed (or, after save, not written). */
        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
