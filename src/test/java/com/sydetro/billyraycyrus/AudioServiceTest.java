/*
 * Drives AudioService by intents, as the app does, with a recording broadcast receiver and
 * Robolectric's media player. setUp clears the static playlists and makes every data source last
 * 3000 ms after 100 ms of preparation. It binds through the START intent that AndroidHost routes
 * to the shared instance, then gives the service a playlist built from resources. Tests send
 * commands with send(), advance the main looper's clock with run(), and compare the ordered event
 * strings returned by events().
 */
package com.sydetro.billyraycyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.sydetro.billyraycyrus.audio.action.";
    private static final String BROADCAST = "com.sydetro.billyraycyrus.broadcast.";
    private static final String EXTRA = "com.sydetro.billyraycyrus.extra.";
    /**
     * The data source of track 2; the error tests fail only this source.
     */
    private static final String STREAM = "http://localhost:8000/stream";
    /**
     * The class name that serves as the playlist id.
     */
    private static final String ID = Audio513361.class.getName();

    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each event is the action suffix followed by any present extras, in fixed order, each
            // after a colon. For example, a state change to Playing becomes
            // "STATE_CHANGED:Playing".
            String event = intent.getAction().substring(BROADCAST.length());
            for (String key : new String[]{"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                if (intent.hasExtra(EXTRA + key)) {
                    event += ":" + intent.getExtras().get(EXTRA + key);
                }
            }
            events.add(event);
        }
    };
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        AndroidHost.install();
        app = RuntimeEnvironment.getApplication();
        forgetPlaylists();
        // MediaInfo(3000, 100): a 3000 ms duration and 100 ms of preparation. This is why tests
        // run 100 ms to reach Playing, and 100 + 3000 ms to reach completion.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(3000, 100));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Bound as the screens bind it: the START intent, and the service from the ServiceBinder.
        final AudioService[] bound = new AudioService[1];
        // The receiving side of the bind: the binder is a ServiceBinder whose serviceRef yields
        // the service itself.
        app.bindService(new Intent(ACTION + "START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // idle() delivers the connection callback that fills bound[0].
        AndroidHost.idle();
        service = bound[0];
        // Binding must give the very instance AndroidHost keeps, so intents and direct calls reach
        // the same object.
        assertSame(AndroidHost.service(AudioService.class), service);
        playlist = build();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** The playlists AudioService keeps are static: other tests' managers fill them. */
    private static void forgetPlaylists() throws Exception {
        // knownPlaylists is private and static, so it is reached by reflection and emptied in
        // place.
        Field kept = AudioService.class.getDeclaredField("knownPlaylists");
        kept.setAccessible(true);
        ((Map<?, ?>) kept.get(null)).clear();
    }

    /** As Audio513361 builds its fixed playlist: two asset tracks, then a live stream. */
    private Playlist build() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio513361/playlist_952380_679314_513361";
        expander = expander.withResources(app, R.array.Audio513361_track_files, R.array.Audio513361_track_titles,
                R.array.Audio513361_track_descriptions, R.array.Audio513361_track_types);
        // Set on the expander that withResources returned, after the resource arrays are applied.
        expander.id = ID;
        return expander.build();
    }

    private void send(String action, Intent extras) {
        app.startService(new Intent(ACTION + action, null, app, AudioService.class).putExtras(extras));
        // idle() delivers the intent to onStartCommand before the call returns.
        AndroidHost.idle();
    }

    private void play(int index) {
        send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private void run(long ms) {
        // Moves the clock forward, running delayed messages such as preparation and completion.
        // idle() alone runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Events since the last call. */
    private List<String> events() {
        List<String> copy = new ArrayList<>(events);
        events.clear();
        return copy;
    }

    private static List<String> startOf(String title) {
        // The three events every new track start sends, in this order.
        return Arrays.asList("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:" + title);
    }

    @Test
    public void playPauseResumeSeekStop() {
        play(1);
        assertEquals(startOf("Copper Lanterns"), events());
        assertEquals(AudioService.State.Preparing, service.getState());
        // Duration stays -1 until preparation finishes.
        assertEquals(-1, service.getDuration());
        run(100);
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), events());
        assertEquals("Copper Lanterns", service.getTrackTitle());
        assertEquals(3000, service.getDuration());
        assertEquals(AudioService.State.Playing, playlist.playbackState);
        assertEquals(1, playlist.getCurrentIndex());

        send("PAUSE", new Intent());
        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), events());
        service.seekTo(1200);
        // Zero ms is enough: the seek's broadcast is due at once.
        run(0);
        assertEquals(Arrays.asList("POSITION_CHANGED:1200"), events());
        assertEquals(1200, service.getPosition());
        // PLAY of the paused track resumes it, without preparing it again.
        play(1);
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), events());

        send("STOP", new Intent());
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events());
        assertTrue(service.isStopped());
        // After STOP, position reads -1 and the title is empty.
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getTrackTitle());
    }

    @Test
    public void nextAndPrevMoveThroughThePlaylist() {
        play(0);
        run(100);
        events();
        send("NEXT", new Intent());
        assertEquals(startOf("Copper Lanterns"), events());
        send("PREV", new Intent());
        assertEquals(startOf("Morning Drift"), events());
        // Repeat OFF: nothing before the first track, so PREV stops.
        send("PREV", new Intent());
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // OFF: the last track completes and play stops.
        play(2);
        run(100 + 3000);
        List<String> expected = new ArrayList<>(startOf("Harbor Lights Radio"));
        expected.addAll(Arrays.asList("STATE_CHANGED:Playing", "STATE_CHANGED:Stopped"));
        assertEquals(expected, events());
        // ONE_TRACK: the completed track plays again.
        service.setRepeat(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        run(100 + 3000);
        // Events 0 to 3 are play(1)'s start and Playing; the completion restart fills 4 to 6.
        assertEquals(startOf("Copper Lanterns"), events().subList(4, 7));
        assertEquals(1, playlist.getCurrentIndex());
        // ALL_TRACKS: from the last track to the first.
        service.setRepeat(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        run(100 + 3000);
        // From track 2, ALL_TRACKS wraps round to track 0.
        assertEquals(startOf("Morning Drift"), events().subList(4, 7));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void errorsStopAndAreReported() {
        MediaInfo failing = new MediaInfo(3000, 100);
        // An error with what 1 and extra -1004, raised 500 ms into playback; run(100 + 500)
        // reaches it.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(STREAM))
                ? failing : new MediaInfo(3000, 100));
        play(2);
        run(100 + 500);
        List<String> seen = events();
        // Only the last two events are fixed; the ones before them come from the start.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:MediaPlayer error 1, -1004"),
                seen.subList(seen.size() - 2, seen.size()));
        assertTrue(service.isStopped());
        // A data source the player cannot open fails the same way, before preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new java.io.IOException("refused"));
        play(2);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:" + STREAM + ": refused"), events());
    }

    @Test
    public void playOfAnotherPlaylistUsesTheKeptOneOrLoadsIt() throws Exception {
        service.setPlaylist(null);
        Playlist other = build();
        // A playlist reported as loaded is kept under its id, and PLAY with that id uses the same
        // object.
        AudioService.onPlaylistLoaded(other);
        send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", ID));
        assertSame(other, service.getPlaylist());
        assertEquals(startOf("Copper Lanterns"), events());

        // None kept: the load intent goes to the playlist manager, and its load starts the play.
        send("STOP", new Intent());
        service.setPlaylist(null);
        forgetPlaylists();
        // Saves the playlist as JSON so that the manager's load intent has a file to read.
        new Playlist.PlaylistLoader(build()).save(app, "Audio513361_playlist.json");
        Intent load = Audio513361_PlaylistManager.createLoadIntent(app, "Audio513361_playlist.json");
        events();
        // With no kept playlist, the service sends the pending intent. idle() delivers it to the
        // manager, whose load then starts track 0.
        send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "PLAYLIST_ID", ID)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0)));
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(startOf("Morning Drift"), events());
        run(100);
        assertTrue(service.isPlaying());

        // The Radio screen's own expand hands over the expanded playlist, and its track 1 plays.
        send("STOP", new Intent());
        String radio = Audio513362.class.getName();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio513362.class);
        // The screen is launched and destroyed as a user would, and is only needed for its effect
        // on the kept playlists.
        ActivityController<Audio513362> screen = Robolectric.buildActivity(Audio513362.class, main).setup();
        AndroidHost.idle();
        screen.pause().stop().destroy();
        AndroidHost.idle();
        events();
        load = Audio513362_PlaylistManager.createLoadIntent(app, "Audio513362_playlist.json");
        send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", radio)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 8, load, 0)));
        // 100 ms completes preparation, so the state checked below is Playing.
        run(100);
        assertEquals(radio, service.getPlaylist().id);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Harbor Lights Radio", service.getTrackTitle());
    }
}
