/*
 * Exercises AudioCacheService and AudioCacheMap against a local HTTP server bound to a free port.
 * setUp sets up the host and clears the maps registered under the test file names. It serves the
 * song file, takes the shared service and registers a receiver. The receiver records cache
 * broadcasts in order and reads the download notification's progress. Tests act through
 * startService plus AndroidHost.idle(), or by calling the service and then idling. They then check
 * broadcasts, files under the cache's audio directory, item statuses and whether the foreground
 * state has ended.
 */
package com.sydetro.billyraycyrus;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.sydetro.billyraycyrus.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    /**
     * Non-progress broadcasts in arrival order; sentActions() reduces them to their last action
     * segment.
     */
    private final List<Intent> sent = new ArrayList<>();
    private byte[] song;
    private Application app;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;
    /**
     * Stays -1 unless a progress broadcast arrived while the notification showed a progress value.
     */
    private int progressShown = -1;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        AndroidHost.install();
        app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"a.dat", "b.dat", "old.dat"}) {
            // Registers null under every file name the tests use, so no test starts with a map
            // left by an earlier one.
            AudioCacheService.registerMap(name, null);
        }
        // Read relative to the working directory; every non-HTML request is answered with these
        // bytes.
        song = Files.readAllBytes(new File("stubs/radio/files/paper_kites.mp3").toPath());
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::serve);
        // A pool rather than the default executor, so a slow response does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        cache = AndroidHost.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Intents that carry CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Progress broadcasts are not recorded. The current notification's progress extra
                // is read instead, which shows the notification was updated. A missing
                // notification fails with an exception here.
                if (intent.getAction().endsWith("PROGRESS")) {
                    NotificationManager manager = (NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                    progressShown = shown.extras.getInt(Notification.EXTRA_PROGRESS);
                    return;
                }
                sent.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The broadcast manager outlives the test: nothing of this one may hear the next one's. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        cache.onDestroy();
        // Zero delay closes the server at once, even during a slow response.
        server.stop(0);
    }

    /** The song as audio/mpeg; page.html as an HTML answer; slow.mp3 the song in slow blocks. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = path.endsWith(".html") ? "<html>Not here</html>".getBytes() : song;
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
        // The exact body length is declared, so the client sees a full Content-Length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Writes 4096-byte blocks, flushing each. On /slow paths it sleeps 100 ms per block,
            // so a 40960-byte body takes about a second and a download can be cancelled mid-way.
            for (int at = 0; at < body.length; at += 4096) {
                out.write(body, at, Math.min(4096, body.length - at));
                out.flush();
                if (path.startsWith("/slow")) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupted slow response ends early, leaving the body short of its
                        // declared length.
                        return;
                    }
                }
            }
        }
    }

    private Intent command(String action) {
        // An explicit component, which AndroidHost.deliver needs to find the service class.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private void start(Intent intent) {
        app.startService(intent);
        AndroidHost.idle();
    }

    private List<String> sentActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : sent) {
            // For example, "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private File audioFile(String name) {
        return new File(new File(app.getCacheDir(), "audio"), name);
    }

    @Test
    public void downloadCachesSongsPlaysOnlyWhenAskedThenAnswersAlreadyInCache() throws IOException {
        // Both requests map to the file name song.mp3, so the second is stored as 1_song.mp3. Only
        // the first has AUTOPLAY set, so only its pending intent fires even though both carry one.
        // The first startService is not idled; both intents are delivered in the one idle() inside
        // start().
        assertTrue(NetworkUtils.isConnected());
        String url = base + "song.mp3";
        String again = url + "?again";
        // Different request codes keep the two pending intents distinct.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent noPlay = PendingIntent.getBroadcast(app, 2, new Intent("test.NO_PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(command("DOWNLOAD").putExtra(FROM_URI, url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        start(command("DOWNLOAD").putExtra(FROM_URI, again).putExtra(P + "extra.AUTOPLAY_INTENT", noPlay));

        assertEquals(asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), sentActions());
        assertArrayEquals(song, Files.readAllBytes(audioFile("song.mp3").toPath()));
        assertArrayEquals(song, Files.readAllBytes(audioFile("1_song.mp3").toPath()));
        assertTrue(cache.isCached(url) && cache.isCached(again));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        assertTrue(progressShown > 0);
        List<String> fired = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            fired.add(intent.getAction());
        }
        assertTrue(fired.contains("test.PLAY"));
        assertFalse(fired.contains("test.NO_PLAY"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        sent.clear();
        // A URL already cached is not fetched again. The answer carries the stored path, and the
        // item goes back to READY.
        start(command("DOWNLOAD").putExtra(FROM_URI, url));
        assertEquals(asList("ALREADY_IN_CACHE"), sentActions());
        assertEquals(audioFile("song.mp3").getPath(), sent.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrUnreachableHostEndsInError() throws IOException {
        String page = base + "page.html";
        int closedPort;
        // The port was free a moment ago and is closed again once the socket is released, so
        // connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://localhost:" + closedPort + "/song.mp3";
        app.startService(command("DOWNLOAD").putExtra(FROM_URI, page));
        start(command("DOWNLOAD").putExtra(FROM_URI, unreachable));

        assertEquals(asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), sentActions());
        // The second broadcast is the error for the HTML page; its FILE extra names the content
        // type that was refused.
        assertTrue(sent.get(1).getStringExtra(P + "extra.FILE").contains("text/html"));
        for (String url : new String[]{page, unreachable}) {
            assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
            assertFalse(cache.isCached(url));
            // A failed download leaves no partial file at the item's path.
            assertFalse(new File(cache.getItemPath(url)).exists());
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() {
        String slow = base + "slow.mp3";
        cache.download(slow, false, false, null);
        // Cancelled before idle() runs anything. The slow server keeps the download unfinished
        // whatever its timing.
        cache.cancelDownload(slow);
        AndroidHost.idle();

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
        assertFalse(sentActions().contains("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(audioFile("slow.mp3").exists());
        assertFalse(cache.isCached(slow));
    }

    @Test
    public void deleteRemovesCachedFile() {
        String url = base + "song.mp3";
        // Started without an intent, so idle() runs the transfer to completion.
        cache.requestDownload(url);
        AndroidHost.idle();
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());

        sent.clear();
        start(command("DELETE").putExtra(FROM_URI, url));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // Deleting drops the file but keeps the item, so its status is READY rather than NONE.
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
        assertEquals(asList("DELETED"), sentActions());
        assertEquals(file.getPath(), sent.get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void saveLoadAndSwitchFilesKeepItemsAndPositions() throws Exception {
        String url = base + "song.mp3";
        cache.setCurrentFile("a.dat");
        AndroidHost.idle();
        // Drops the broadcasts of the file switch, so only those caused by the saves remain.
        sent.clear();
        cache.setItemFlag(url, true);
        cache.setPlaybackPosition(url, 1234);
        // Nothing changes between the two ONLY_IF_CHANGED saves, so the second writes nothing and
        // broadcasts nothing.
        start(command("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        start(command("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertEquals(asList("SAVED"), sentActions());
        // Loaded from disk independently, proving the position was written.
        assertEquals(1234, AudioCacheMap.load(app, "a.dat").getItem(url).position);

        cache.setCurrentFile("b.dat");
        AndroidHost.idle();
        assertFalse(cache.hasItem(url));

        // As after a restart: a.dat is known only from its file
        AudioCacheService.registerMap("a.dat", null);
        // LOAD_CACHE reads a.dat from disk and registers the map, so findMap sees it.
        start(command("LOAD_CACHE").putExtra(P + "extra.FILENAME", "a.dat"));
        assertEquals(1234, AudioCacheService.findMap("a.dat").getItem(url).position);
        cache.setCurrentFile("a.dat");
        assertTrue(cache.isCached(url));
        assertEquals(1234, cache.getItem(url).position);
    }

    @Test
    public void mergeAndDeleteCacheTakesOldFileIntoCurrentOne() throws Exception {
        String oldUrl = base + "old.mp3";
        String url = base + "song.mp3";
        // Built and saved outside the service, as if left by another session.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFlag(oldUrl, true);
        old.save(app, "old.dat");
        cache.setCurrentFile("a.dat");
        // A queued item with no file must survive the merge alongside the merged ones.
        cache.setItemStatus(url, CacheItem.Status.QUEUED);
        AndroidHost.idle();

        cache.mergeAndDeleteCache("old.dat");
        AndroidHost.idle();
        assertTrue(cache.isCached(oldUrl));
        assertTrue(cache.hasItem(url));
        // The merge fills the current map in place; no new map object is registered for a.dat.
        assertSame(cache.cacheMap, AudioCacheService.findMap("a.dat"));
        assertNull(AudioCacheService.findMap("old.dat"));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        assertTrue(sentActions().contains("LOADED"));

        // Once merged, the file is not loaded again
        cache.mergeAndDeleteCache("old.dat");
        // A second merge of the same name starts no service, so no load happens.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadFinishingAfterFileSwitchGoesToItsFile() throws Exception {
        String url = base + "song.mp3";
        cache.setCurrentFile("a.dat");
        AndroidHost.idle();
        cache.download(url, false, false, null);
        // The switch comes before idle(), so the download finishes after a.dat is no longer
        // current.
        cache.setCurrentFile("b.dat");
        AndroidHost.idle();

        assertFalse(cache.hasItem(url));
        // The result lands in a.dat both in memory and on disk, and b.dat gets nothing.
        assertTrue(AudioCacheService.findMap("a.dat").isCached(url));
        AudioCacheMap saved = AudioCacheMap.load(app, "a.dat");
        assertTrue(saved.isCached(url));
        assertArrayEquals(song, Files.readAllBytes(new File(saved.getItemPath(url)).toPath()));
        assertTrue(sentActions().contains("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // One that fails, or is cancelled, after the switch still ends the foreground state.
        for (String failing : new String[]{base + "page.html", base + "slow.mp3"}) {
            cache.setCurrentFile("a.dat");
            AndroidHost.idle();
            cache.download(failing, false, false, null);
            // Checked before idle(), while the download has only been started.
            assertFalse(shadowOf(cache).isForegroundStopped());
            if (failing.endsWith(".mp3")) {
                cache.cancelDownload(failing);
            }
            cache.setCurrentFile("b.dat");
            AndroidHost.idle();
            // The URL is the failure message, naming which case failed.
            assertTrue(failing, shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void downloadStartedBeforeAnyFileGoesToTheFileChosenNext() {
        String url = base + "song.mp3";
        // Started while no file is current; the next chosen file receives the item.
        cache.download(url, false, false, null);
        cache.setCurrentFile("a.dat");
        AndroidHost.idle();

        assertTrue(cache.isCached(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void mapReportsOnlyRealStatusAndFlagChanges() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> told = new ArrayList<>();
        // The listener is told of status and flag changes only. Statuses and flags that stay the
        // same are not reported, and neither are progress or position. The two reports expected
        // below are the first setStatus, and then the first setFlag (which still carries QUEUED).
        map.statusListener = (key, status) -> told.add(key + " " + status);
        map.setStatus("k", CacheItem.Status.QUEUED);
        map.setStatus("k", CacheItem.Status.QUEUED);
        map.setFlag("k", true);
        map.setFlag("k", true);
        map.setProgress("k", 50);
        map.setPosition("k", 10);
        assertEquals(asList("k QUEUED", "k QUEUED"), told);
        assertFalse(map.hasItem("other"));
        // A lookup of an unknown key reports NONE and does not create the item.
        assertEquals(CacheItem.Status.NONE, map.getStatus("other"));
    }

    @Test
    public void mergeFromTakesMissingAndNewlyDownloadedItemsOnly() {
        AudioCacheMap map = new AudioCacheMap(null);
        AudioCacheMap other = new AudioCacheMap(null);
        map.setStatus("mine", CacheItem.Status.DOWNLOADED);
        map.setFlag("mine", true);
        map.setStatus("stale", CacheItem.Status.ERROR);
        other.setStatus("mine", CacheItem.Status.ERROR);
        other.setFlag("stale", true);
        other.setStatus("stale", CacheItem.Status.DOWNLOADED);
        other.setStatus("new", CacheItem.Status.QUEUED);
        List<String> told = new ArrayList<>();
        map.statusListener = (key, status) -> told.add(key);

        // In this merge, "mine" keeps DOWNLOADED and is not reported. "stale" takes the other
        // map's downloaded state, and "new" is added; each of those reports once, giving two
        // reports.
        map.mergeFrom(other);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("mine"));
        assertTrue(map.isCached("stale"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("new"));
        assertEquals(2, told.size());
        assertFalse(told.contains("mine"));
    }

    @Test
    public void itemPathsAvoidTakenNamesAndReplaceOldFiles() throws IOException {
        AudioCacheMap map = new AudioCacheMap(
                (key, path, success) -> sent.add(new Intent(key).putExtra("path", path)));
        File dir = audioFile("a.mp3").getParentFile();
        // mkdirs() returns false when the directory already exists, so both cases are accepted.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        // A key with no item gets a path in the audio directory under the key's own name.
        assertEquals(audioFile("a.mp3").getPath(), map.getItemPath("a.mp3"));

        String first = map.createItemPath("http://host/a.mp3");
        assertEquals(audioFile("a.mp3").getPath(), first);
        map.setItemPath("http://host/a.mp3", first);
        assertEquals(first, map.getItemPath("http://host/a.mp3"));
        // A key that already has a path gets that path back, not a new one.
        assertEquals(first, map.createItemPath("http://host/a.mp3"));
        // Taken by an item that has no file yet, then by a file on disk
        assertEquals(audioFile("1_a.mp3").getPath(), map.createItemPath("http://other/a.mp3"));
        assertTrue(audioFile("1_a.mp3").createNewFile());
        assertEquals(audioFile("2_a.mp3").getPath(), map.createItemPath("http://other/a.mp3"));

        // A new file for an item drops the old one and the downloaded flag
        assertTrue(new File(first).createNewFile());
        map.setFlag("http://host/a.mp3", true);
        map.setItemPath("http://host/a.mp3", audioFile("b.mp3").getPath());
        AndroidHost.idle();
        assertFalse(new File(first).exists());
        assertFalse(map.isCached("http://host/a.mp3"));
        assertEquals(first, sent.get(0).getStringExtra("path"));
    }
}
