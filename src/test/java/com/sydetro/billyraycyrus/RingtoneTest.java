/*
 * Tests setting a track as the default ringtone, notification or alarm from the long-press menu of
 * the Audio513361 and Audio513362 screens, where menu groups 1, 2 and 3 choose those three types.
 * A success is checked by assertSound: the type's default uri must point at a MediaStore audio row
 * for a same-size copy in the type's public folder, flagged only for that type, and
 * ACTION_RINGTONE_SET must be the last broadcast. Other tests walk the WRITE_SETTINGS app-op flow
 * through the settings screen, the storage runtime permission with and without a rationale, and
 * the refusals shown as toasts. setUp mounts storage, grants the storage permission and registers
 * the receiver; tearDown destroys every screen opened.
 */
package com.sydetro.billyraycyrus;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import radio.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String[] PERMS = {STORAGE};
    /**
     * 0 is the granted result for the single permission in PERMS; the denial case passes -1.
     */
    private static final int[] GRANTED = {0};
    /**
     * A path relative to the module, used to compare a copy's size with its source file.
     */
    private static final String ASSETS = "src/main/assets/";
    private static final String SONG_61 = "Audio513361/playlist_952380_679314_513361/morning_drift.mp3";
    private static final String SONG_62 = "Audio513362/playlist_952380_679314_513362/quiet_orchard.mp3";
    /**
     * The on-disk file the local server serves as paper_kites.mp3.
     */
    private static final String REMOTE = "stubs/radio/files/paper_kites.mp3";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Collects both success and error broadcasts; the tests read only the last one.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        AndroidHost.install();
        app = RuntimeEnvironment.getApplication();
        // Mounted storage and the granted permission are the defaults; single tests deny or remove
        // them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Screens left alive would keep their receivers in the shared LocalBroadcastManager.
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void setsEachTypeOnAudio513361() {
        Activity a = open(Audio513361.class);
        choose(a, 0, 1);
        assertSound(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, ASSETS + SONG_61);
        choose(a, 1, 2);
        assertSound(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                ASSETS + "Audio513361/playlist_952380_679314_513361/copper_lanterns.mp3");
        // Row 0 is set a second time under another type, and the alarm entry must carry only the
        // alarm flag.
        choose(a, 0, 3);
        assertSound(TYPE_ALARM, Environment.DIRECTORY_ALARMS, ASSETS + SONG_61);
    }

    @Test
    public void setsAssetAndRemoteFileOnAudio513362() throws Exception {
        // Port 8000 because the playlist's M3U entries name localhost:8000.
        ShoutcastServer.start(8000, new File("stubs/radio/files"));
        try {
            Activity a = open(Audio513362.class);
            choose(a, 0, 1);
            assertSound(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, ASSETS + SONG_62);
            // Row 2 of Audio513362 is the remote file, so setting it downloads the copy from the
            // server.
            choose(a, 2, 2);
            assertSound(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, REMOTE);
            choose(a, 2, 3);
            assertSound(TYPE_ALARM, Environment.DIRECTORY_ALARMS, REMOTE);
        } finally {
            ShoutcastServer.stop();
        }
    }

    @Test
    public void failureBroadcastsError() {
        // The remote song's server is not running.
        Activity a = open(Audio513362.class);
        // With no server the download fails; the error broadcast needs a non-empty message and
        // nothing may reach MediaStore.
        choose(a, 2, 2);
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(SetRingtoneService.ACTION_ERROR, last.getAction());
        assertTrue(last.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).length() > 0);
        assertNothingSet();
    }

    @Test
    public void writeSettingsOnAudio513361() {
        writeSettings(Audio513361.class, SONG_61);
    }

    @Test
    public void writeSettingsOnAudio513362() {
        writeSettings(Audio513362.class, SONG_62);
    }

    @Test
    public void storagePermissionOnAudio513361() {
        storagePermission(Audio513361.class, SONG_61);
    }

    @Test
    public void storagePermissionOnAudio513362() {
        storagePermission(Audio513362.class, SONG_62);
    }

    @Test
    public void refusalsOnAudio513361() {
        refusals(open(Audio513361.class), 2);
    }

    @Test
    public void refusalsOnAudio513362() {
        // Before the playlist manager has delivered the playlist, the screen has none.
        Activity loading = start(Audio513362.class);
        loading.onRequestPermissionsResult(1, PERMS, GRANTED);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // The live stream is row 1 on Audio513362 and row 2 on Audio513361.
        refusals(open(Audio513362.class), 1);
    }

    /** Dialog answers that drop the request, then the positive one that goes on once allowed. */
    private void writeSettings(Class<? extends Activity> screen, String song) {
        allowWriteSettings(false);
        Activity a = open(screen);
        // Negative, cancel (0), and positive followed by a cancelled settings screen must each
        // drop the request entirely.
        for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, 0, DialogInterface.BUTTON_POSITIVE}) {
            choose(a, 0, 2);
            answer(confirm(R.string.write_settings_permission_request), answer);
            if (answer == DialogInterface.BUTTON_POSITIVE) {
                // Back from the settings screen without the right.
                shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            }
            // Nothing is left pending: coming back with the right now applies nothing.
            allowWriteSettings(true);
            // A late OK for request code 50 after the right was granted must apply nothing once
            // the request was dropped.
            shadowOf(a).callOnActivityResult(50, Activity.RESULT_OK, null);
            AndroidHost.idle();
            assertNothingSet();
            allowWriteSettings(false);
        }
        choose(a, 0, 2);
        answer(confirm(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        // The settings screen is started with request code 50 for this app's package uri, and its
        // OK result applies the notification sound.
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
        allowWriteSettings(true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        AndroidHost.idle();
        assertSound(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, ASSETS + song);
    }

    /** Alarm without a rationale (request code 3 applies type 4); ringtone with one. */
    private void storagePermission(Class<? extends Activity> screen, String song) {
        shadowOf(app).denyPermissions(STORAGE);
        Activity a = open(screen);
        // Without the permission and without a rationale, choosing the alarm asks directly with
        // the group number 3 as the request code.
        choose(a, 0, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(PERMS, request.requestedPermissions);
        a.onRequestPermissionsResult(3, PERMS, GRANTED);
        AndroidHost.idle();
        assertSound(TYPE_ALARM, Environment.DIRECTORY_ALARMS, ASSETS + song);

        // With a rationale due, a confirmation dialog shows first; the negative answer and a
        // cancel must not start a new permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, 0}) {
            choose(a, 0, 1);
            answer(confirm(R.string.file_save_permission_request), answer);
            assertSame(request, shadowOf(a).getLastRequestedPermission());
        }
        choose(a, 0, 1);
        answer(confirm(R.string.file_save_permission_request), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        // A denied result sets no ringtone; the only MediaStore row is the alarm from earlier in
        // this test.
        a.onRequestPermissionsResult(1, PERMS, new int[]{-1});
        AndroidHost.idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        assertEquals(1, rows());
    }

    private void refusals(Activity a, int streamRow) {
        // A notification sound cannot come from a live stream, so the toast names the sound type
        // instead.
        choose(a, streamRow, 2);
        assertToast(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)));

        // No phone radio: no ringtone item; a ringtone item from before the radio went is refused.
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio the menu lacks the ringtone item, so choose finds nothing in group
        // 1.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(menu(a, 0), 1));
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // A menu built while the radio was present still has the item; the radio goes before the
        // click, and that choice is refused.
        AlertDialog menu = menu(a, 0);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(choose(menu, 1));
        assertToast(app.getString(R.string.unable_to_set_ringtone_on_wifi));

        // A permission result with no request of this screen waiting names no item.
        a.onRequestPermissionsResult(2, PERMS, GRANTED);
        assertToast(app.getString(R.string.error_could_not_get_selected_item));

        // With storage removed the alarm is refused, and the test ends with nothing set at all.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(a, 0, 3);
        assertToast(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)));
        assertNothingSet();
    }

    private Activity start(Class<? extends Activity> screen) {
        // setup runs create, start and resume; the controller is kept so tearDown can destroy the
        // screen.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        return controller.get();
    }

    private Activity open(Class<? extends Activity> screen) {
        Activity activity = start(screen);
        // Idling lets the playlist manager deliver the playlist before the test picks rows.
        AndroidHost.idle();
        return activity;
    }

    /** Long-presses a row; the context menu shows as a dialog. */
    private AlertDialog menu(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // row is the index of the child view among the list's children, so only rows on screen can
        // be pressed.
        assertTrue(list.getChildAt(row).performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the menu's item of the group; false when the menu has none. */
    private boolean choose(AlertDialog menu, int group) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Clicks the first item whose group id matches and idles so the choice takes effect.
            if (((MenuItem) items.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                AndroidHost.idle();
                return true;
            }
        }
        return false;
    }

    private void choose(Activity activity, int row, int group) {
        assertTrue(choose(menu(activity, row), group));
    }

    private Dialog confirm(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** A button, or 0 to cancel the dialog. */
    private void answer(Dialog dialog, int button) {
        if (button == 0) {
            dialog.cancel();
        } else {
            // button1 and button2 are the standard ids of an AlertDialog's positive and negative
            // buttons.
            dialog.findViewById(button == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1 : android.R.id.button2).performClick();
        }
        AndroidHost.idle();
    }

    private void allowWriteSettings(boolean allowed) {
        // WRITE_SETTINGS is granted through its app op; the assertion confirms
        // Settings.System.canWrite follows the mode set.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    private int rows() {
        // Counts every audio row in external MediaStore; each successful set is expected to add
        // one.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }

    /** The default sound of the type is a MediaStore.Audio row of the type, a copy in its public folder. */
    private void assertSound(int type, String folder, String source) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        try (Cursor row = app.getContentResolver().query(sound, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            // For example a ringtone copy must sit directly in the Ringtones folder of external
            // storage.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder).getAbsoluteFile(), copy.getParentFile().getAbsoluteFile());
            // The copy's name starts with the source name minus ".mp3", such as "morning_drift",
            // and its size must match the source exactly.
            assertTrue(copy.getName().startsWith(new File(source).getName().replace(".mp3", "")));
            assertEquals(new File(source).length(), copy.length());
            assertEquals(type == TYPE_RINGTONE ? 1 : 0, row.getInt(1));
            assertEquals(type == TYPE_NOTIFICATION ? 1 : 0, row.getInt(2));
            assertEquals(type == TYPE_ALARM ? 1 : 0, row.getInt(3));
        }
        // The success broadcast must be the last one received, after any earlier errors.
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    private void assertNothingSet() {
        assertEquals(0, rows());
        for (int type : new int[]{TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
