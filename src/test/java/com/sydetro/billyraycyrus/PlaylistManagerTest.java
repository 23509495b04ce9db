/*
 * Runs each of the three playlist managers through the service the way the host does, using
 * intents built from each manager's own action prefix, then checks the local broadcasts and the
 * STATUS string the manager stores in its shared preferences. setUp registers one receiver for
 * five broadcast names under every prefix. The receiver strips the current prefix and appends any
 * STATUS, FILENAME and PLAYLIST_ID extras, so each event reads like "PLAYLIST_SAVED
 * FILENAME=p.json". Each test sets the manager's static current playlist, starts an intent, runs
 * AndroidHost.idle so the job and its broadcasts finish, and only then compares. The prefix field
 * must be set before the broadcasts arrive, which expect and launchRadio both do.
 */
package com.sydetro.billyraycyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Each manager job through the service as the host runs it, for all three managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Parallel to PREFIXES and to the switch helpers at the end of the class: index m is the same
     * manager everywhere, so all four must keep this order.
     */
    private static final Class<?>[] MANAGERS = {Audio513361_PlaylistManager.class,
            Audio513362_PlaylistManager.class, Audio513379_PlaylistManager.class};
    private static final String[] PREFIXES = {Audio513361_PlaylistManager.getActionPrefix(),
            Audio513362_PlaylistManager.getActionPrefix(), Audio513379_PlaylistManager.getActionPrefix()};
    /**
     * Extra keys are shared by all three managers; only the action strings differ by prefix.
     */
    private static final String EXTRA = "com.sydetro.billyraycyrus.PlaylistManager.extra.";
    private static final String FILE = "p.json";
    /**
     * Used to age a saved file: a timestamp 25 hours back and one an hour ahead are both expected
     * to load as STALE.
     */
    private static final long HOUR = 3600000L;

    /**
     * Filled by the receiver and cleared by expect and launchRadio before each start, so it holds
     * only one job's broadcasts.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set to PREFIXES[m] + "broadcast." before each start; a broadcast from another manager would
     * keep its full action and fail the comparison.
     */
    private String prefix;
    private Application app;
    private Playlist source;

    @Before
    public void setUp() {
        AndroidHost.install();
        app = RuntimeEnvironment.getApplication();
        // The fields set here are the ones the expansion test expects to survive expansion
        // unchanged.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "Radio");
        expander.path = "Audio513362/playlist_952380_679314_513362";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.playMode = 1;
        expander.sortOrder = 2;
        source = expander.build();
        // Every category an intent carries must be in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String p : PREFIXES) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(p + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example "<prefix>broadcast.ERROR" with STATUS and FILENAME extras becomes
                // "ERROR STATUS=ERROR_LOADING FILENAME=". The keys are always appended in this
                // fixed order, whatever order the sender used.
                String event = intent.getAction().replace(prefix, "");
                for (String key : new String[]{"STATUS", "FILENAME", "PLAYLIST_ID"}) {
                    if (intent.hasExtra(EXTRA + key)) {
                        event += " " + key + "=" + intent.getStringExtra(EXTRA + key);
                    }
                }
                events.add(event);
            }
        }, filter);
    }

    @Test
    public void loadReportsFreshStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        // The same sequence runs against each manager; state left by one step is the input to the
        // next.
        for (int m = 0; m < 3; m++) {
            // Clearing first means a later non-null current playlist proves the load set it.
            setCurrent(m, null);
            new Playlist.PlaylistLoader(source).save(app, FILE);
            expect(m, intent(m, "LOAD", FILE), "FRESH", "PLAYLIST_LOADED FILENAME=p.json PLAYLIST_ID=list");
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, current(m).repeatMode);
            setCurrent(m, null);
            app.deleteFile(FILE);
            expect(m, intent(m, "LOAD", FILE), "NOT_FOUND", "PLAYLIST_NOT_LOADED STATUS=NOT_FOUND FILENAME=p.json");
            // Rewrites the saved timestamp to 25 hours before the save; the next step puts it one
            // hour in the future, and both are refused.
            saveAged(-25 * HOUR);
            expect(m, intent(m, "LOAD", FILE), "STALE", "PLAYLIST_NOT_LOADED STATUS=STALE FILENAME=p.json");
            saveAged(HOUR);
            expect(m, intent(m, "LOAD", FILE), "STALE", "PLAYLIST_NOT_LOADED STATUS=STALE FILENAME=p.json");
            // The refused loads must not have replaced the cleared current playlist.
            assertNull(current(m));
            // createLoadIntent turns the age check off.
            expect(m, loadIntent(m), "FRESH", "PLAYLIST_LOADED FILENAME=p.json PLAYLIST_ID=list");
            // Truncated JSON: the manager is expected to report it as PLAYLIST_NOT_LOADED with
            // status LOADING rather than as an ERROR broadcast.
            Files.write(new File(app.getFilesDir(), FILE).toPath(), "{\"id\":".getBytes(StandardCharsets.UTF_8));
            expect(m, intent(m, "LOAD", FILE), "LOADING", "PLAYLIST_NOT_LOADED STATUS=LOADING FILENAME=p.json");
            // An empty file name gives an ERROR broadcast, and its empty FILENAME extra still
            // appears as "FILENAME=".
            expect(m, intent(m, "LOAD", ""), "ERROR_LOADING", "ERROR STATUS=ERROR_LOADING FILENAME=");
        }
    }

    @Test
    public void expandReadsArraysAndM3uThenSaves() throws Exception {
        for (int m = 0; m < 3; m++) {
            // Deleting the file first shows that the SAVE_AFTER_EXPANDING flag is what writes
            // p.json.
            app.deleteFile(FILE);
            setCurrent(m, source);
            // With saving on, the two broadcasts come in this order and the stored status ends as
            // SAVED, not EXPANDED.
            expect(m, expand(m, true), "SAVED", "PLAYLIST_EXPANDED PLAYLIST_ID=list", "PLAYLIST_SAVED FILENAME=p.json");
            Playlist expanded = current(m);
            // Three tracks come from the Audio513362 resource arrays; the third is the M3U entry
            // pointing at paper_kites.mp3, while folder, title and the three modes are copied from
            // source.
            assertEquals(Arrays.asList(3, "http://localhost:8000/files/paper_kites.mp3", source.folder, "Radio",
                    Playlist.RepeatMode.ALL_TRACKS, 1, 2), Arrays.asList(expanded.size(), expanded.getUrl(2),
                    expanded.folder, expanded.title, expanded.repeatMode, expanded.playMode, expanded.sortOrder));
            // AudioService is told of the expanded playlist, and a PLAY naming its id plays from it.
            Map<?, ?> kept = ReflectionHelpers.getStaticField(AudioService.class, "knownPlaylists");
            // The same instance, not a copy, is registered under the playlist id "list".
            assertSame(expanded, kept.get("list"));
            Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
            // Reading p.json back must rebuild all three tracks.
            saved.load(app, FILE);
            assertEquals(3, saved.build(app).size());
            // Without the save flag only PLAYLIST_EXPANDED is sent and the stored status is
            // EXPANDED.
            expect(m, expand(m, false), "EXPANDED", "PLAYLIST_EXPANDED PLAYLIST_ID=list");
            // An M3U that cannot be read fails the expansion, and the current playlist stays.
            source.folder = "missing";
            setCurrent(m, source);
            expect(m, expand(m, true), "ERROR_EXPANDING", "ERROR STATUS=ERROR_EXPANDING PLAYLIST_ID=list");
            assertSame(source, current(m));
            source.folder = expanded.folder;
            // With no current playlist the error carries no PLAYLIST_ID extra at all.
            setCurrent(m, null);
            expect(m, expand(m, true), "ERROR_EXPANDING", "ERROR STATUS=ERROR_EXPANDING");
        }
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        for (int m = 0; m < 3; m++) {
            setCurrent(m, source);
            // A distinct file per manager, s0 to s2, so each pass reads back its own save.
            expect(m, intent(m, "SAVE", "s" + m), "SAVED", "PLAYLIST_SAVED FILENAME=s" + m);
            Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
            saved.load(app, "s" + m);
            assertEquals("list", saved.build(app).id);
            setCurrent(m, null);
            // Saving with no current playlist fails with ERROR_SAVING and still reports the
            // requested file name.
            expect(m, intent(m, "SAVE", FILE), "ERROR_SAVING", "ERROR STATUS=ERROR_SAVING FILENAME=p.json");
        }
    }

    @Test
    public void cancelStopsQueuedLoadAndExpand() throws Exception {
        // Saved once so the queued LOAD would succeed if the cancel did not stop it.
        new Playlist.PlaylistLoader(source).save(app, FILE);
        for (int m = 0; m < 3; m++) {
            setCurrent(m, source);
            // With the worker's looper held, the LOAD job stays queued when CANCEL is started.
            pauseWorker(m);
            app.startService(intent(m, "LOAD", FILE));
            expect(m, intent(m, "CANCEL", null), "CANCELLED_LOADING",
                    "ERROR STATUS=CANCELLED_LOADING FILENAME=p.json");
            pauseWorker(m);
            app.startService(expand(m, true));
            expect(m, intent(m, "CANCEL", null), "CANCELLED_EXPANDING",
                    "ERROR STATUS=CANCELLED_EXPANDING PLAYLIST_ID=list");
            // The cancelled expansion must leave the current playlist as it was.
            assertSame(source, current(m));
        }
    }

    @Test
    public void radioScreenExpandsOnceThenLoadsSavedFile() {
        // The first launch finds no saved file, expands and saves; the second loads the file that
        // the first one wrote.
        String file = "FILENAME=Audio513362_playlist.json";
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STATUS=NOT_FOUND " + file,
                "PLAYLIST_EXPANDED PLAYLIST_ID=" + Audio513362.class.getName(), "PLAYLIST_SAVED " + file), launchRadio());
        assertTrue(new File(app.getFilesDir(), "Audio513362_playlist.json").exists());
        assertEquals(Arrays.asList("PLAYLIST_LOADED " + file + " PLAYLIST_ID=" + Audio513362.class.getName(),
                "PLAYLIST_SAVED " + file), launchRadio());
    }

    /**
     * Launches the Audio513362 screen, checks its track list, and returns the broadcasts seen up
     * to that point before tearing the screen down.
     */
    private List<String> launchRadio() {
        events.clear();
        // Audio513362's screen talks to the manager at index 1.
        prefix = PREFIXES[1] + "broadcast.";
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio513362.class);
        ActivityController<Audio513362> controller = Robolectric.buildActivity(Audio513362.class, main).setup();
        AndroidHost.idle();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
        assertEquals(3, adapter.getItemCount());
        // The third row's title comes from the M3U entry, not from the resource title array.
        assertEquals("Paper Kites at Dusk", adapter.getItem(2).title);
        // Copied before stopping, so the save that onStop triggers is not part of the returned
        // list.
        List<String> seen = new ArrayList<>(events);
        // onStop saves the playlist again.
        controller.pause().stop().destroy();
        AndroidHost.idle();
        return seen;
    }

    /** Starts the intent, runs the host until idle, and checks the broadcasts and stored status. */
    private void expect(int m, Intent intent, String status, String... broadcasts) {
        prefix = PREFIXES[m] + "broadcast.";
        events.clear();
        app.startService(intent);
        AndroidHost.idle();
        // The manager's class name is the assertion message, so a failure names the manager.
        String manager = MANAGERS[m].getSimpleName();
        assertEquals(manager, Arrays.asList(broadcasts), events);
        // The preferences file name is the prefix minus its last character; for example a prefix
        // "a.b." would read preferences "a.b".
        String prefs = PREFIXES[m].substring(0, PREFIXES[m].length() - 1);
        assertEquals(manager, status, app.getSharedPreferences(prefs, 0).getString("STATUS", null));
    }

    /** Holds the worker's queue, so that a CANCEL arrives while the job before it still waits. */
    private void pauseWorker(int m) {
        // AndroidHost.service gives the running service instance, and its mServiceLooper field is
        // the looper the queued jobs run on.
        Service service = AndroidHost.service(MANAGERS[m].asSubclass(Service.class));
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).pause();
    }

    /**
     * Saves source normally, then shifts only the stored "timestamp" field by offset relative to
     * the time the loader recorded; for example -25 * HOUR moves it back 90,000,000 ms.
     */
    private void saveAged(long offset) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(source);
        loader.save(app, FILE);
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", loader.timestamp + offset);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Intent intent(int m, String action, String file) {
        // The intent is explicit to the manager class; the FILENAME extra is put even when file is
        // null, as it is for CANCEL.
        return new Intent(PREFIXES[m] + "action." + action, null, app, MANAGERS[m]).putExtra(EXTRA + "FILENAME", file);
    }

    private Intent expand(int m, boolean save) {
        // Every manager is given Audio513362's resource arrays, so all three expand to the same
        // three tracks and save to p.json.
        return intent(m, "EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio513362_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio513362_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio513362_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio513362_track_types);
    }

    private Intent loadIntent(int m) {
        // Each manager's own factory is used; the load test expects these intents to skip the age
        // check.
        switch (m) {
            case 0: return Audio513361_PlaylistManager.createLoadIntent(app, FILE);
            case 1: return Audio513362_PlaylistManager.createLoadIntent(app, FILE);
            default: return Audio513379_PlaylistManager.createLoadIntent(app, FILE);
        }
    }

    /**
     * The current playlist is static per manager, so it carries over between tests unless a test
     * sets it.
     */
    private static Playlist current(int m) {
        switch (m) {
            case 0: return Audio513361_PlaylistManager.getCurrentPlaylist();
            case 1: return Audio513362_PlaylistManager.getCurrentPlaylist();
            default: return Audio513379_PlaylistManager.getCurrentPlaylist();
        }
    }

    private static void setCurrent(int m, Playlist playlist) {
        switch (m) {
            case 0: Audio513361_PlaylistManager.setCurrentPlaylist(playlist); break;
            case 1: Audio513362_PlaylistManager.setCurrentPlaylist(playlist); break;
            default: Audio513379_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }
}
