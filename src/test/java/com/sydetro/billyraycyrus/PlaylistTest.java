/*
 * Unit tests for Playlist: moving through tracks under the repeat and shuffle modes, comparing and
 * finding tracks, a full save and load through PlaylistLoader, and PlaylistExpander turning assets
 * and M3U lists into tracks. Most playlists come from the playlist helper at the end of the file,
 * which gives track i the title Ti and description Di. The M3U test serves a cache file through a
 * ShoutcastServer on a free port and stops it in a finally block, even when an assertion fails.
 */
package com.sydetro.billyraycyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sydetro.billyraycyrus.Playlist.AdvanceReason;
import com.sydetro.billyraycyrus.Playlist.RepeatMode;
import com.sydetro.billyraycyrus.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import radio.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void advanceAndSkipBackFollowRepeatMode() {
        // A new playlist has no current track, so the first MANUAL advance lands on row 0.
        Playlist p = playlist("list", ShuffleMode.SEQUENTIAL, "a", "b", "c");
        assertEquals("true 0", at(p.advance(AdvanceReason.MANUAL), p));
        // On the first row without repeat, going back fails and the index stays at 0.
        assertEquals("false 0", at(p.skipToPrevious(), p));
        p.setCurrentIndex(2);
        // A COMPLETED advance from the last row does not wrap unless the repeat mode allows it.
        assertEquals("false 2", at(p.advance(AdvanceReason.COMPLETED), p));
        p.repeatMode = RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK replays the row on COMPLETED (true, still row 1), but a MANUAL advance moves
        // on and still stops at the last row.
        assertEquals("true 1", at(p.advance(AdvanceReason.COMPLETED), p));
        assertEquals("true 2", at(p.advance(AdvanceReason.MANUAL), p));
        assertEquals("false 2", at(p.advance(AdvanceReason.MANUAL), p));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from row 2 to row 0 and back from row 0 to row 2.
        assertEquals("true 0", at(p.advance(AdvanceReason.COMPLETED), p));
        assertEquals("true 2", at(p.skipToPrevious(), p));
    }

    /**
     * Formats a move as "moved index", for example "true 0".
     */
    private static String at(boolean moved, Playlist p) {
        return moved + " " + p.getCurrentIndex();
    }

    @Test
    public void shuffleWalksOnePermutationOfTheRows() {
        String[] urls = {"a", "b", "c", "d", "e", "f", "g", "h"};
        Playlist p = playlist("list", ShuffleMode.SHUFFLE, urls);
        // In shuffle mode, walking with advance gives the play order; it must visit each of the
        // eight rows exactly once.
        List<Integer> order = walk(p);
        assertEquals(urls.length, new HashSet<>(order).size());
        assertEquals(urls.length, order.size());
        // Going back from the last track passes through the play order in reverse, down to its
        // first entry.
        for (int i = urls.length - 2; i >= 0; i--) {
            assertTrue(p.skipToPrevious());
            assertEquals((int) order.get(i), p.getCurrentIndex());
        }
        // At the start of the play order with repeat OFF, which walk left set, there is nothing
        // before.
        assertFalse(p.skipToPrevious());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, going back wraps to the last row of the play order, and a COMPLETED
        // advance then wraps to the first.
        assertTrue(p.skipToPrevious());
        assertEquals((int) order.get(urls.length - 1), p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals((int) order.get(0), p.getCurrentIndex());
        // The same tracks listed in that play order are the same order.
        String[] played = new String[urls.length];
        for (int i = 0; i < played.length; i++) {
            played[i] = p.getUrl(order.get(i));
        }
        // isSameOrder compares urls position by position, so a sequential playlist listing the
        // rows in play order matches even under another id.
        assertTrue(p.isSameOrder(playlist("other", ShuffleMode.SEQUENTIAL, played)));
        // shuffle() makes new play orders; the rows stay as listed.
        Set<List<Integer>> orders = new HashSet<>();
        // The chance that three shuffles of eight rows all give one order is (1/40320)^2, so at
        // least two distinct orders are expected.
        for (int i = 0; i < 3; i++) {
            p.shuffle();
            orders.add(walk(p));
        }
        assertTrue(orders.size() > 1);
        // Shuffling changes only the play order; getUrl(i) still gives the rows as listed.
        assertEquals(Arrays.asList(urls), urls(p));
    }

    /** The rows in play order, walked from no current track with repeat OFF. */
    private static List<Integer> walk(Playlist p) {
        // Leaves repeat OFF and the index on the last track; callers that need another mode set it
        // afterwards.
        p.repeatMode = RepeatMode.OFF;
        p.setCurrentIndex(-1);
        List<Integer> order = new ArrayList<>();
        while (p.advance(AdvanceReason.MANUAL)) {
            order.add(p.getCurrentIndex());
        }
        return order;
    }

    private static List<String> urls(Playlist p) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            urls.add(p.getUrl(i));
        }
        return urls;
    }

    @Test
    public void comparesAndFindsTracks() {
        Playlist p = playlist("list", ShuffleMode.SEQUENTIAL, "a", "b", "c");
        Playlist copy = playlist("list", ShuffleMode.SEQUENTIAL, "a", "b", "c");
        // isSamePlaylist is expected to hold for another playlist with the same id and rows, and
        // to be false for another id or null.
        assertTrue(p.isSamePlaylist(copy));
        assertFalse(p.isSamePlaylist(playlist("other", ShuffleMode.SEQUENTIAL, "a", "b", "c")));
        assertFalse(p.isSamePlaylist(null));
        assertTrue(p.isSameAs(p));
        // isSameAs is identity: an equal copy is not the same playlist.
        assertFalse(p.isSameAs(copy));
        assertTrue(p.isSameOrder(copy));
        assertFalse(p.isSameOrder(playlist("list", ShuffleMode.SEQUENTIAL, "a", "c", "b")));
        assertFalse(p.isSameOrder(playlist("list", ShuffleMode.SEQUENTIAL, "a", "b")));
        assertEquals(1, p.indexOf(p.getItem(1)));
        // indexOf matches the item instance, so the copy's equal item is not found.
        assertEquals(-1, p.indexOf(copy.getItem(1)));
        assertEquals(1, p.indexOfUrl("b"));
        assertEquals(-1, p.indexOfUrl("z"));
        // A row past the end gives null rather than throwing.
        assertNull(p.getItem(3));
    }

    @Test
    public void loaderRoundTripKeepsEveryField() throws Exception {
        // Through the helper, "a.mp3" becomes an asset track and the url containing a slash
        // becomes a URL track.
        Playlist p = playlist("list", ShuffleMode.SHUFFLE, "a.mp3", "http://host/b.mp3");
        p.title = "Radio";
        p.folder = "Audio513362/x";
        p.repeatMode = RepeatMode.ONE_TRACK;
        p.playMode = 3;
        p.sortOrder = 4;
        p.setCurrentIndex(1);
        AudioItem item = p.getItem(1);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        item.composer = "Composer";
        // The loader stamps the save time, so it must fall between this reading and one taken
        // after the save.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(app, "f.json");
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "f.json");
        assertFalse(loader.isFailed());
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist read = loader.build(app);
        // The current index and shuffle mode are saved as well, not only the rows.
        assertEquals(Arrays.asList("list", "Radio", "Audio513362/x", ShuffleMode.SHUFFLE, RepeatMode.ONE_TRACK, 3, 4, 1, 2),
                Arrays.asList(read.id, read.title, read.folder, read.shuffleMode, read.repeatMode, read.playMode,
                        read.sortOrder, read.getCurrentIndex(), read.size()));
        AudioItem back = read.getItem(1);
        assertEquals(Arrays.asList("http://host/b.mp3", "T1", "D1", AudioItem.TrackType.URL, "Artist", "Album", "1999", "Composer"),
                Arrays.asList(back.url, back.title, back.description, back.type, back.artist, back.album, back.year, back.composer));
        // Fields never set stay null after the round trip, and the type survives per track.
        assertEquals(Arrays.asList(AudioItem.TrackType.ASSET, null), Arrays.asList(read.getItem(0).type, read.getItem(0).artist));
    }

    @Test
    public void expandsAssetAndHttpM3uIntoLiveAndTimedTracks() throws Exception {
        File m3u = new File(app.getCacheDir(), "list.m3u");
        // Two entries: EXTINF length -1 is expected to give a STREAM track, length 215 a URL
        // track; the blank line between them must be skipped.
        Files.write(m3u.toPath(), "#EXTM3U\n#EXTINF:-1,Live One\nhttp://localhost:8000/stream\n\n#EXTINF:215,Timed Two\nhttp://localhost:8000/files/two.mp3\n"
                .getBytes(StandardCharsets.UTF_8));
        int port;
        // Binding port 0 picks a free port; the socket is closed so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ShoutcastServer.start(port, app.getCacheDir());
        try {
            String base = "http://localhost:" + port + "/files/";
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.path = "Audio513362/playlist_952380_679314_513362";
            // The inputs are an asset, an M3U fetched over http, and an M3U asset read from the
            // expander path; each list entry takes its title from its EXTINF line and its
            // description from the list's own row.
            Playlist p = expander.expand(new String[]{"quiet_orchard.mp3", base + "list.m3u", "radio.m3u"},
                    new String[]{"Orchard", "Web", "Asset"}, new String[]{"d0", "web list", "asset list"},
                    new String[]{"asset", "playlist", "playlist"}).build();
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.getItem(i);
                rows.add(item.type + " " + item.title + " " + item.description + " " + item.url);
            }
            // Urls are kept exactly as written in the lists, so they name port 8000 whichever port
            // served the list.
            assertEquals(Arrays.asList("ASSET Orchard d0 quiet_orchard.mp3",
                    "STREAM Live One web list http://localhost:8000/stream",
                    "URL Timed Two web list http://localhost:8000/files/two.mp3",
                    "STREAM Harbor Lights Radio asset list http://localhost:8000/stream",
                    "URL Paper Kites at Dusk asset list http://localhost:8000/files/paper_kites.mp3"), rows);
            assertEquals(expander.path, p.folder);
            // A list the server does not have fails the whole expansion.
            assertNull(new Playlist.PlaylistExpander("list", "t").expand(new String[]{base + "none.m3u"},
                    new String[]{"x"}, new String[]{"x"}, new String[]{"playlist"}).build());
        } finally {
            ShoutcastServer.stop();
        }
        // The Audio513362 arrays are expected to load from resources while the Audio513361 arrays
        // are not.
        assertTrue(Playlist.loadFromResources(app, R.array.Audio513362_track_types, R.array.Audio513362_track_files));
        assertFalse(Playlist.loadFromResources(app, R.array.Audio513361_track_types, R.array.Audio513361_track_files));
    }

    /** Track i gets title Ti and description Di; a url with a slash is a URL track, else an asset. */
    private static Playlist playlist(String id, ShuffleMode mode, String... urls) {
        String[] titles = new String[urls.length];
        String[] descriptions = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "T" + i;
            descriptions[i] = "D" + i;
            types[i] = urls[i].contains("/") ? "url" : "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "title");
        expander.shuffleMode = mode;
        return expander.expand(urls, titles, descriptions, types).build();
    }
}
