/*
 * Drives one MediaPlayer through a playlist. onStartCommand turns the PLAY, PAUSE, STOP, NEXT and
 * PREV intents into moves on the Playlist, and startTrack hands the chosen track to a fresh player
 * whose callbacks then start it, advance or stop. Every state change goes through setState, which
 * copies it into the playlist and broadcasts it locally; track and title changes are broadcast the
 * same way. A PLAY for a playlist the service lacks waits in the pending fields until
 * onPlaylistLoaded posts that playlist to the main thread. Bound screens read position, duration
 * and state only through the getters.
 */
package com.sydetro.billyraycyrus;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens start it with the actions
 * below, bind to it for the getters and setters, and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped has no player, Preparing lasts from startTrack until onPrepared, and only Playing
     * and Paused have a prepared player whose position can be read.
     */
    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Screens reach these strings only through the get...Action methods of the bound API.
     */
    private static final String ACTION_PLAY = "com.sydetro.billyraycyrus.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.sydetro.billyraycyrus.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.sydetro.billyraycyrus.audio.action.STOP";
    private static final String ACTION_NEXT = "com.sydetro.billyraycyrus.audio.action.NEXT";
    private static final String ACTION_PREV = "com.sydetro.billyraycyrus.audio.action.PREV";

    /**
     * A missing EXTRA_TRACK_INDEX reads as -1, which play turns into the playlist's current track.
     */
    private static final String EXTRA_TRACK_INDEX = "com.sydetro.billyraycyrus.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.sydetro.billyraycyrus.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.sydetro.billyraycyrus.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The newest playlist the playlist managers loaded or expanded for each id. A PLAY intent built
     * for a playlist the service does not hold plays from here.
     */
    private static final Map<String, Playlist> knownPlaylists = new HashMap<>();
    // The created service, so that a playlist load can start the play that waits for it.
    private static WeakReference<AudioService> running;

    /** The index setPlaylist starts at while auto-play is on. */
    public int startIndex;
    /**
     * Set through setAutoPlay and read only in setPlaylist.
     */
    private boolean autoPlay;
    private Playlist playlist;
    /**
     * Null while stopped; startTrack replaces it with a new player for every track instead of
     * reusing it.
     */
    private MediaPlayer player;
    // The track in the player. The playlist's current index may already point elsewhere.
    private AudioItem item;
    /**
     * Changed only through setState, so the playlist's copy and the STATE_CHANGED broadcast stay
     * in step.
     */
    private State state = State.Stopped;
    // A PLAY that waits for its playlist to be loaded: the playlist id and the track index.
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is non-null; a later PLAY for another missing
     * playlist overwrites both, so only the newest wait is honoured.
     */
    private int pendingIndex;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created in onCreate, so it posts to the thread that created the service, the main thread.
     */
    private Handler handler;

    /** Called by the playlist managers after reading a playlist file. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Kept before the service is looked up, so a PLAY that comes later, even to a service
        // created afterwards, finds the playlist without loading it again.
        keep(loaded);
        // running is null before onCreate and after onDestroy, and the weak reference may already
        // be cleared; in either case the playlist is only kept.
        final AudioService service = running != null ? running.get() : null;
        if (service != null) {
            // Managers load on their worker thread; the player is driven on the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // playPending ignores a playlist nobody waits for, so every load can be posted
                    // without checking first.
                    service.playPending(loaded);
                }
            });
        }
    }

    /**
     * Called by the playlist managers with the playlist they expanded, which replaces the one
     * kept under its id.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        keep(expanded);
    }

    private static void keep(Playlist p) {
        // A playlist without an id could never be named by a PLAY, so it is not kept; a later one
        // with the same id replaces the earlier.
        if (p != null && p.id != null) {
            // Managers write from their worker thread while onPlay reads on the main thread, so
            // both sides lock the map.
            synchronized (knownPlaylists) {
                knownPlaylists.put(p.id, p);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler();
        running = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service; screens then call the
        // public methods below on it.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        // START needs nothing: the screens bind with it, and onCreate has set up the service.
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE while Preparing, Paused or Stopped does nothing, since only a started player
            // can pause.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // advance moves the playlist's current index first; playCurrentOrStop then starts that
            // track, or stops when there is none, e.g. past the last track with repeat OFF.
            playCurrentOrStop(playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL));
        } else if (ACTION_PREV.equals(action)) {
            playCurrentOrStop(playlist != null && playlist.skipToPrevious());
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated to act on an
        // old intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player even when destruction comes without a STOP.
        releasePlayer();
        running = null;
        super.onDestroy();
    }

    /**
     * A PLAY naming another playlist than the service's switches to the kept copy of it. Without
     * one the intent's load intent is sent, and the track plays once onPlaylistLoaded delivers.
     */
    private void onPlay(Intent intent) {
        // -1 when the intent names no track, which play turns into the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // With no id, or the id of the playlist already held, the intent plays within the current
        // playlist.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist known;
            synchronized (knownPlaylists) {
                known = knownPlaylists.get(id);
            }
            if (known == null) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // A PLAY for an unknown playlist that brings no load intent plays nothing.
                if (loadIntent != null) {
                    pendingPlaylistId = id;
                    pendingIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent will never deliver a playlist, so the wait is
                        // dropped.
                        pendingPlaylistId = null;
                    }
                }
                // Returns even after sending: the track is played later by playPending.
                return;
            }
            // Switching playlists leaves the player as it is; play below decides whether the track
            // in it stays.
            playlist = known;
        }
        play(index);
    }

    private void playPending(Playlist loaded) {
        // Only the playlist the last PLAY waits for is taken; any other load was already kept by
        // onPlaylistLoaded.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingIndex);
        }
    }

    /**
     * Plays the track at index, or at the current index when index is not valid. The track already
     * in the player is resumed when paused and otherwise left playing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 3 plays row 3; with no current track (-1) it
            // plays row 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem track = playlist.getItem(index);
        if (track == null) {
            // Reached for an empty playlist, which has no row 0, so nothing plays.
            return;
        }
        // Set before the same-track check, so even a resumed track becomes the playlist's current
        // one.
        playlist.setCurrentIndex(index);
        // While Preparing or Playing the same track is left alone rather than restarted.
        if (player != null && AudioItem.isSame(track, item)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        startTrack(track);
    }

    private void playCurrentOrStop(boolean hasCurrent) {
        if (hasCurrent) {
            // Always builds a new player, even for the same track, so a ONE_TRACK repeat plays
            // again from the start.
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /** Starts preparing track in a new player; onPrepared starts it. */
    private void startTrack(AudioItem track) {
        // The old player is released first, so its callbacks cannot fire for the new track.
        releasePlayer();
        // Set before anything can fail, so getTrackTitle already names this track in the
        // broadcasts below, and fail's stop clears it again.
        item = track;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (track.isAsset()) {
                // Asset tracks sit under the playlist's folder: folder "music" and url "a.mp3"
                // open "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + track.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(track.url);
            }
        } catch (IOException e) {
            fail(track.url + ": " + e.getMessage());
            return;
        }
        // Preparing is broadcast before TRACK_CHANGED, so a receiver that reads the state on the
        // track change sees Preparing.
        setState(State.Preparing);
        broadcastManager.sendBroadcast(new Intent("com.sydetro.billyraycyrus.broadcast.TRACK_CHANGED"));
        broadcastManager.sendBroadcast(new Intent("com.sydetro.billyraycyrus.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.sydetro.billyraycyrus.extra.NOW_PLAYING_TEXT", getTrackTitle()));
        // Asynchronous, so a stream does not block the main thread; onPrepared or onError follows.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation ends; there is no separate wait for a play
        // request.
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets ONE_TRACK repeat the same track; at the end of the order with repeat OFF
        // the service stops.
        playCurrentOrStop(playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // true: the error is handled here, so onCompletion does not follow.
        fail("MediaPlayer error " + what + ", " + extra);
        return true;
    }

    /** Stops, then reports message, so that the screens show it after blanking the title. */
    private void fail(String message) {
        stop();
        broadcastManager.sendBroadcast(new Intent("com.sydetro.billyraycyrus.broadcast.ERROR")
                .putExtra("com.sydetro.billyraycyrus.extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        // item is cleared too, so isStreaming and getTrackTitle report no track.
        releasePlayer();
        item = null;
        setState(State.Stopped);
        // Ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The playlist keeps the state too, so that its rows can show the current track's state. */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // The state travels by name, so receivers compare it against the State constant names.
        broadcastManager.sendBroadcast(new Intent("com.sydetro.billyraycyrus.broadcast.STATE_CHANGED")
                .putExtra("com.sydetro.billyraycyrus.extra.STATE", newState.name())
                .putExtra("com.sydetro.billyraycyrus.extra.PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal()));
    }

    // Bound API //////////////////////////////////////////////////////////////////////////////////

    public String getPlayAction() {
        // These getters hand out the private action strings, so screens can build the start
        // intents.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist without touching the player; with auto-play on, plays startIndex. */
    public void setPlaylist(Playlist playlist) {
        // startIndex is used only here and only while autoPlay is on; an invalid one falls back in
        // play to the new playlist's current row.
        this.playlist = playlist;
        if (autoPlay) {
            play(startIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when a track is prepared, so that position and duration are known. */
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    /** True when the track in the player comes from the network. */
    public boolean isStreaming() {
        return item != null && !item.isAsset();
    }

    public int getPosition() {
        // -1 while Stopped or Preparing, when there is no prepared player to ask.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeks while Stopped or Preparing are dropped, and no POSITION_CHANGED is sent.
        if (hasTrack()) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(new Intent("com.sydetro.billyraycyrus.broadcast.POSITION_CHANGED")
                    .putExtra("com.sydetro.billyraycyrus.extra.SEEK_POSITION", position));
        }
    }

    /** The now-playing text: the title of the track in the player, empty when there is none. */
    public String getTrackTitle() {
        // Never null, so it can go straight into the NOW_PLAYING_TEXT extra.
        return item != null && item.title != null ? item.title : "";
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public Playlist.ShuffleMode getShuffle() {
        // Without a playlist the defaults are reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeat() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeat(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, not remembered for the next one.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
