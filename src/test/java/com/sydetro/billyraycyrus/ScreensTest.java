/*
 * Checks every job of the two audio screens as parameterized Robolectric tests, so each case runs
 * once per screen with that screen's title, rows and stream row. setUp installs AndroidHost, makes
 * every MediaPlayer report a 125000 ms (2:05) source and takes the AudioService that the screens
 * bind to. Both screens share that one service within a test. Each helper that taps, clicks or
 * opens something idles the host afterwards, so service callbacks and UI updates have happened
 * before the assertions run. Shuffle and repeat modes live in shared preferences that both screens
 * use. List position, player state and current track live in the activity's own preferences.
 */
package com.sydetro.billyraycyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job of the two audio screens, as the launcher starts them; every test runs on both. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The tint that toggles and controls get when they are on.
     */
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * The tint a shuffle or repeat toggle gets when its mode is off.
     */
    private static final int GREY = 0xB3FFFFFF;
    /**
     * Stream rows have no details in these tests, so only the title and URL show up.
     */
    private static final String STREAM_TEXT = "Listening to Harbor Lights Radio http://localhost:8000/stream";

    /**
     * Each entry gives the test name, the screen, the other screen, the toolbar title, the stream
     * row's index, the first three row titles and the first row's description.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                new Object[]{"Audio513361", Audio513361.class, Audio513362.class, "Songs", 2,
                        new String[]{"Morning Drift", "Copper Lanterns", "Harbor Lights Radio"}, "A slow tune to start the day"},
                new Object[]{"Audio513362", Audio513362.class, Audio513361.class, "Radio", 1,
                        new String[]{"Quiet Orchard", "Harbor Lights Radio", "Paper Kites at Dusk"}, "Wind in the apple trees"});
    }

    private final Class<? extends AndromoActivity> screen;
    private final Class<? extends AndromoActivity> other;
    private final String title;
    private final int streamRow;
    private final String[] rows;
    private final String description;
    /**
     * Set again for each test in setUp, because AndroidHost is installed again there.
     */
    private AudioService service;

    public ScreensTest(String name, Class<? extends AndromoActivity> screen, Class<? extends AndromoActivity> other,
                       String title, int streamRow, String[] rows, String description) {
        this.screen = screen;
        this.other = other;
        this.title = title;
        this.streamRow = streamRow;
        this.rows = rows;
        this.description = description;
    }

    @Before
    public void setUp() {
        AndroidHost.install();
        // Every data source reports 125000 ms, which is why the total time reads 2:05 and the seek
        // bar's max is 125000.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        service = AndroidHost.service(AudioService.class);
    }

    @Test
    public void opensWithTitleRowsIdleControlsAndStoredModes() {
        // The modes are written before the screen opens, so the screen has to read them at start:
        // shuffle is tinted white and the repeat icon shows one track.
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        AndromoActivity a = open(screen).get();
        assertEquals(title, a.getSupportActionBar().getTitle());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], text(row(a, i), R.id.title));
        }
        assertEquals(description, text(row(a, 0), R.id.description));
        // Before anything plays, the title reads "No track", both times read 0:00 and play shows
        // instead of pause.
        assertControls(a, "No track", "0:00", "0:00", false);
        assertEquals(0xFF3F51B5, ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(WHITE, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
        assertTint(a, R.id.play, WHITE);
        assertTint(a, R.id.indicator_shuffle, WHITE);
        assertRepeatIcon(a, R.drawable.ic_repeat_one_black_24dp, WHITE);
    }

    @Test
    public void tapPlaysTheRowAndControlsFollowThenBlinkWhilePaused() {
        AndromoActivity a = open(screen).get();
        tap(a, 0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(rows[0], service.getTrackTitle());
        // Pause replaces play while a track plays, and the total time comes from the 125000 ms the
        // data source reports.
        assertControls(a, rows[0], "0:00", "2:05", true);
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(125000, bar.getMax());
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.current_track_mark).getVisibility());
        assertEquals(View.INVISIBLE, row(a, 1).findViewById(R.id.current_track_mark).getVisibility());
        // Moving the looper on 3.5 s runs the progress updates; 3500 ms shows as 0:03.
        later(3500);
        assertEquals("0:03", text(a, R.id.time_current));
        assertTrue(bar.getProgress() >= 3000);

        click(a, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertControls(a, rows[0], "0:03", "2:05", false);
        View time = a.findViewById(R.id.time_current);
        // Once paused, the current time blinks: it is hidden right away and then switches every
        // 500 ms until play shows it for good.
        assertEquals(View.INVISIBLE, time.getVisibility());
        later(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        later(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(a, R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void buttonsAndSeekBarDriveTheService() {
        AndromoActivity a = open(screen).get();
        tap(a, 0);
        click(a, R.id.next);
        assertEquals(rows[1], service.getTrackTitle());
        assertEquals(rows[1], text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals(rows[0], text(a, R.id.track_title));
        click(a, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        click(a, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertControls(a, rows[0], "0:00", "2:05", true);

        SeekBar bar = a.findViewById(R.id.seekbar);
        // Acts as a user drag to 61000 ms; the listener seeks the service, and idling lets the
        // label catch up to 1:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        AndroidHost.idle();
        assertEquals(61000, service.getPosition());
        assertEquals("1:01", text(a, R.id.time_current));
    }

    @Test
    public void prevAndNextMoveOnlyTheCursorWhileAnotherPlaylistPlays() {
        // The other screen starts a track and then goes to the background, so the service is busy
        // with another playlist.
        ActivityController<? extends AndromoActivity> playing = open(other);
        tap(playing.get(), 0);
        String track = service.getTrackTitle();
        playing.pause().stop();
        AndromoActivity a = open(screen).get();
        // With the other playlist playing, two nexts move the current mark to row 1 and a prev
        // moves it back to row 0. The service's track and the idle controls stay the same.
        click(a, R.id.next);
        click(a, R.id.next);
        assertEquals(Arrays.asList(false, true, false), marks(a));
        click(a, R.id.prev);
        assertEquals(Arrays.asList(true, false, false), marks(a));
        assertEquals(track, service.getTrackTitle());
        assertEquals(AudioService.State.Playing, service.getState());
        assertControls(a, "No track", "0:00", "0:00", false);
    }

    @Test
    public void modeButtonsCycleWithToastsAndModesOutliveTheScreen() {
        ActivityController<? extends AndromoActivity> c = open(screen);
        AndromoActivity a = c.get();
        tap(a, 0);
        // Each tap on the shuffle toggle flips the mode, shows a toast and changes the tint; the
        // first tap turns it on.
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffle());
        assertTint(a, R.id.indicator_shuffle, WHITE);
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffle());
        assertTint(a, R.id.indicator_shuffle, GREY);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Repeat cycles ONE_TRACK, ALL_TRACKS, OFF, and each step writes the mode's name to the
        // shared preferences at once.
        for (int i = 0; i < 3; i++) {
            click(a, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeat());
            assertEquals(modes[i].name(), modes().getString("REPEAT_MODE", null));
        }
        assertRepeatIcon(a, R.drawable.ic_repeat_black_24dp, GREY);
        // Turns shuffle back on, then uses the menu to set repeat to one track, so the reopened
        // screen has non-default modes to show.
        click(a, R.id.indicator_shuffle);
        a.onOptionsItemSelected(menu(a).findItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeat());
        assertRepeatIcon(a, R.drawable.ic_repeat_one_black_24dp, WHITE);
        c.pause().stop().destroy();

        // A new instance has to take both modes from the preferences, both in the menu checks and
        // in the toggle icons.
        a = open(screen).get();
        Menu menu = menu(a);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTint(a, R.id.indicator_shuffle, WHITE);
        assertRepeatIcon(a, R.drawable.ic_repeat_one_black_24dp, WHITE);
        // The menu writes the mode too, not only the toggle.
        a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void optionsMenuSharesStopsGoesToCurrentAndRefreshes() {
        AndromoActivity a = open(screen).get();
        Menu menu = menu(a);
        // Before anything plays, the share text uses a fixed name instead of a track.
        assertEquals("Listening to Sydetro Music", share(a, menu));
        tap(a, streamRow);
        assertEquals(STREAM_TEXT, share(a, menu));
        a.onOptionsItemSelected(menu.findItem(R.id.stop));
        AndroidHost.idle();
        assertEquals(AudioService.State.Stopped, service.getState());
        // After a stop, the share still uses the last track.
        assertEquals(STREAM_TEXT, share(a, menu));
        a.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // After the stop there is no current track, so going to it gives a toast instead of a
        // scroll.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        if (screen == Audio513361.class) {
            // The Songs screen has no refresh item, so its test stops here.
            assertNull(menu.findItem(R.id.refresh));
            return;
        }
        a.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The refresh item expands its action view while the list reloads and collapses once the
        // host is idle.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        AndroidHost.idle();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(rows[2], text(row(a, 2), R.id.title));
    }

    @Test
    public void longPressOffersTrackActionsThatRoute() {
        AndromoActivity a = open(screen).get();
        // The stream row offers the same five actions as any other row.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), contextTitles(a, streamRow));
        pick(a, streamRow, "Share");
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(STREAM_TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
        String[] sounds = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        for (int i = 0; i < 3; i++) {
            pick(a, 0, sounds[i]);
            // Each sound action asks for a permission with its own request code, 1 to 3 in the
            // order ringtone, notification, alarm.
            assertEquals(i + 1, shadowOf(a).getLastRequestedPermission().requestCode);
        }
        pick(a, 0, "Track info");
        // Track info shows a progress dialog first, and idling lets the info load.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AndroidHost.idle();

        // "phone" is the telephony service; on a device with no phone, the ringtone action drops
        // out of the menu.
        shadowOf((TelephonyManager) a.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextTitles(a, 0).contains("Set as ringtone"));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void listPositionPlayerStateAndTrackInfoSurvive() {
        ActivityController<? extends AndromoActivity> c = open(screen);
        AndromoActivity a = c.get();
        ((RecyclerView) a.findViewById(R.id.recycler)).scrollToPosition(2);
        tap(a, 2);
        c.pause();
        // On pause the activity's own preferences hold the scroll index, the player state's name
        // and the current row.
        SharedPreferences state = a.getPreferences(0);
        assertEquals(2, state.getInt("listIndex", -1));
        assertEquals("Playing", state.getString("playerState", null));
        assertEquals(2, state.getInt("currentTrack", -1));
        // The same instance comes back through restart, so the controls must refresh from the
        // service and still show row 2 playing.
        c.stop().restart().resume();
        AndroidHost.idle();
        assertControls(a, rows[2], "0:00", "2:05", true);
        c.pause().stop().destroy();

        c = open(screen);
        a = c.get();
        LinearLayoutManager lm = (LinearLayoutManager) ((RecyclerView) a.findViewById(R.id.recycler)).getLayoutManager();
        // A new instance scrolls back so that row 2 is the first fully visible row.
        assertEquals(2, lm.findFirstCompletelyVisibleItemPosition());
        assertControls(a, rows[2], "0:00", "2:05", true);

        pick(a, 0, "Track info");
        AndroidHost.idle();
        String info = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text);
        assertTrue(info, info.startsWith(rows[0]));
        // recreate destroys and rebuilds the activity; the info dialog has to come back showing
        // and keep the same text.
        c.recreate();
        AndroidHost.idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals(info, text(restored.getWindow().getDecorView(), R.id.title_text));
    }

    // Helpers ///////////////////////////////////////////////////////////////////////////////////

    private ActivityController<? extends AndromoActivity> open(Class<? extends AndromoActivity> cls) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), cls);
        ActivityController<? extends AndromoActivity> c = Robolectric.buildActivity(cls, main).setup();
        AndroidHost.idle();
        return c;
    }

    /** Lays the screen out on the display, so the rows show what the adapter bound last. */
    private static void layout(AndromoActivity a) {
        // Measuring and laying out the decor with the display's exact size makes the RecyclerView
        // bind its rows. Until then findViewHolderForAdapterPosition finds nothing.
        View decor = a.getWindow().getDecorView();
        int width = a.getResources().getDisplayMetrics().widthPixels;
        int height = a.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
    }

    private static SharedPreferences modes() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.sydetro.billyraycyrus.AudioActivity", 0);
    }

    private static View row(AndromoActivity a, int position) {
        layout(a);
        RecyclerView list = a.findViewById(R.id.recycler);
        // A row off screen has no holder, so the list scrolls to it and is laid out again.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            layout(a);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<Boolean> marks(AndromoActivity a) {
        List<Boolean> marks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Only the first three rows are checked, which is all the list of marks covers.
            marks.add(row(a, i).findViewById(R.id.current_track_mark).getVisibility() == View.VISIBLE);
        }
        return marks;
    }

    private static void tap(AndromoActivity a, int position) {
        row(a, position).performClick();
        AndroidHost.idle();
    }

    private static void click(AndromoActivity a, int id) {
        a.findViewById(id).performClick();
        AndroidHost.idle();
    }

    private static void later(long ms) {
        // Moves the main looper's clock forward by ms and runs the delayed posts due in that time,
        // such as progress updates and the blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    private static String text(AndromoActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static void assertControls(AndromoActivity a, String track, String current, String total, boolean playing) {
        assertEquals(track, text(a, R.id.track_title));
        assertEquals(current, text(a, R.id.time_current));
        assertEquals(total, text(a, R.id.time_total));
        // Play and pause swap places: one is GONE while the other is VISIBLE.
        assertEquals(playing ? View.GONE : View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, a.findViewById(R.id.pause).getVisibility());
    }

    private static void assertTint(AndromoActivity a, int id, int color) {
        // Compares with equals against a new SRC_IN filter in the given color.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), ((ImageView) a.findViewById(id)).getColorFilter());
    }

    private static void assertRepeatIcon(AndromoActivity a, int drawable, int color) {
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        // The shadow records the resource id the drawable was loaded from, which tells the two
        // repeat icons apart.
        assertEquals(drawable, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTint(a, R.id.indicator_repeat, color);
    }

    /** The options menu the screen put into its toolbar. */
    private static Menu menu(AndromoActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static String share(AndromoActivity a, Menu menu) {
        a.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses the row; the window shows its context menu as a list dialog. */
    private static ListView contextMenu(AndromoActivity a, int position) {
        // The long press has to be handled. Robolectric shows the resulting context menu as an
        // AlertDialog with a list.
        assertTrue(row(a, position).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> contextTitles(AndromoActivity a, int position) {
        ListView list = contextMenu(a, position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        // Dismissed so that the next long press's dialog becomes the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    private static void pick(AndromoActivity a, int position, String item) {
        ListView list = contextMenu(a, position);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                // The click passes no view and uses the index as both position and id; if no title
                // matches, the test fails with the item's name.
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail(item);
    }
}
