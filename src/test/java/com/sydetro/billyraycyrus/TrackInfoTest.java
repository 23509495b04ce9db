package com.sydetro.billyraycyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import radio.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Multi-line dialog texts are compared using the platform line separator, so the expected
     * strings join their lines with it.
     */
    private static final String NL = System.getProperty("line.separator");
    private boolean serverUp;
    /**
     * Written by a fetch thread inside a DataSource transform and read on the test thread, hence
     * volatile; it stays null if no transform set it.
     */
    private volatile Thread fetchThread;

    @Before
    public void setUp() {
        AndroidHost.install();
        // Both managers are cleared so no current playlist carries over from an earlier test.
        Audio513361_PlaylistManager.setCurrentPlaylist(null);
        Audio513362_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Only the live-stream test starts the server, and stop dereferences its server field, so
        // calling it unconditionally would throw.
        if (serverUp) {
            ShoutcastServer.stop();
        }
        // Removes the file-descriptor transform a test may have installed, so later tests see the
        // default mapping.
        DataSource.reset();
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        ShoutcastServer.start(8000, new File("stubs/radio/files"));
        serverUp = true;
        try (InputStream listener = new URL("http://localhost:8000/stream").openStream()) {
            // The server counts the listener before it sends headers, so once a byte arrives the
            // status page already reflects it.
            assertTrue(listener.read() >= 0);
            View info = trackInfo(open(Audio513361.class), 2);
            assertEquals("Harbor Lights Radio" + NL + NL + "Paper Kites at Dusk", text(info, R.id.title_text));
            assertEquals("Online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
                    + "Maximum listeners: 32" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals("Live from the harbor", text(info, R.id.description_text));
        }
    }

    @Test
    public void assetShowsEmbeddedMetadata() {
        // Every FileDescriptor maps to the key "asset", so metadata registered below answers
        // whichever descriptor the app opens. The lambda also records which thread resolved it.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            fetchThread = Thread.currentThread();
            return "asset";
        });
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn Take");
        // The bitrate is stored in bits per second: 96000 / 1000 gives the expected "96 kbps".
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        View info = trackInfo(open(Audio513361.class), 0);
        // Proves the asset lookup ran on a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), fetchThread);
        assertEquals("Morning Drift" + NL + NL + "Dawn Take", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 96 kbps"));
        assertEquals("A slow tune to start the day", text(info, R.id.description_text));
    }

    @Test
    public void remoteFileShowsTitleAndDescription() {
        String url = "http://localhost:8000/files/paper_kites.mp3";
        // Registers a title under the same URL that item 2 of this screen's playlist holds, which
        // the next assertions confirm.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Kites");
        Activity screen = open(Audio513362.class);
        AudioItem item = Audio513362_PlaylistManager.getCurrentPlaylist().getItem(2);
        assertEquals(url, item.url);
        View info = trackInfo(screen, 2);
        // The registered title "Kites" is not expected: the title text is the item's own title,
        // and the Shoutcast block is hidden.
        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(item.description, text(info, R.id.description_text));
    }

    @Test
    public void silentServerLeavesTitleAndDescription() {
        // No server runs in this test, so row 1 keeps its playlist title and description, and the
        // status block stays hidden.
        View info = trackInfo(open(Audio513362.class), 1);
        assertEquals("Harbor Lights Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void assetInfoOutlivesRecreationWhileThePlaylistLoads() {
        // Asset fetches now block on the latch, so the fetch started by pick is still pending when
        // the activity is recreated.
        CountDownLatch recreated = holdFetches();
        ActivityController<Audio513362> screen = Robolectric.buildActivity(Audio513362.class).setup();
        AndroidHost.idle();
        pick(screen.get(), 0);
        screen.recreate();
        // Android then shows the saved progress dialog again, which Robolectric's recreate leaves out.
        screen.get().showDialog(3);
        // The fetch is released only after recreation, so the info dialog has to appear once the
        // screen has been rebuilt.
        recreated.countDown();
        AndroidHost.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Quiet Orchard", text(info.findViewById(R.id.scrollview), R.id.title_text));
    }

    @Test
    public void cancellingDropsTheFetch() {
        // Cancelling interrupts the held wait, and only that interruption sets fetchThread, so the
        // non-null check below shows the fetch was interrupted.
        holdFetches();
        Activity screen = open(Audio513362.class);
        ProgressDialog progress = pick(screen, 0);
        progress.cancel();
        AndroidHost.idle();
        assertNotNull(fetchThread);
        // No info dialog followed: the latest dialog is still the cancelled progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void parsesStatusPages() {
        // The fields are current, status, peak, max, unique, bitrate and song, in that order. The
        // song keeps its inner comma, so everything after the sixth comma belongs to it.
        TrackDetails good = ShoutcastFetchTask.parse("<html><body>3,1,5,32,4,128,Song, Two</body></html>");
        assertEquals("Song, Two", good.getSongTitle());
        assertEquals(3, good.currentListeners);
        assertEquals(1, good.serverStatus);
        assertEquals(5, good.peakListeners);
        assertEquals(32, good.maxListeners);
        assertEquals(4, good.uniqueListeners);
        assertEquals(128, good.bitrate);
        // Fewer than seven fields, or a page without the list, gives the shared empty instance,
        // checked by identity.
        assertSame(TrackDetails.empty(), ShoutcastFetchTask.parse("<html><body>3,1,5,32</body></html>"));
        assertSame(TrackDetails.empty(), ShoutcastFetchTask.parse("<html><head><title>Not found</title></head></html>"));
    }

    /**
     * Holds each asset fetch until the latch opens or cancel(true) interrupts it; a fetch left
     * waiting ends after 5 s.
     */
    private CountDownLatch holdFetches() {
        CountDownLatch latch = new CountDownLatch(1);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // The 5 s limit keeps a fetch that is never released from waiting forever; after a
                // timeout it still returns "asset".
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Set only on interruption, so a cancelled fetch can be told apart from one that
                // was released or timed out.
                fetchThread = Thread.currentThread();
            }
            return "asset";
        });
        return latch;
    }

    private static Activity open(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        AndroidHost.idle();
        return activity;
    }

    /** Long-presses a row and picks "Track info" (the first item) from its context menu. */
    private static ProgressDialog pick(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildAt indexes laid-out children, so row counts visible rows rather than adapter
        // positions.
        list.getChildAt(row).performLongClick();
        // The long-press must show a list AlertDialog; otherwise the cast fails the test.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return (ProgressDialog) progress;
    }

    /** Picks "Track info", lets the fetch run and returns the info dialog's view. */
    private static View trackInfo(Activity screen, int row) {
        pick(screen, row);
        AndroidHost.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The title, Shoutcast and description views are all looked up inside this scroll view.
        return info.findViewById(R.id.scrollview);
    }

    private static String text(View parent, int id) {
        // Throws a ClassCastException if the view is not a TextView, and a NullPointerException if
        // no view has the id.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
