/*
 * Drives the row context menu on screens opened from the Dashboard, then checks what
 * SetRingtoneService leaves behind. It checks the default sound's media row, its folder, its type
 * flag and its bytes. ServiceHost binds the audio services and passes the service's broadcasts
 * into the answers list, which assertDefaultSound drains one entry at a time. setUp allows the
 * WRITE_SETTINGS app-op and each test may deny it again; storage permission is granted per test.
 * This lets the permission test see the settings screen, then the storage prompt, before any
 * answer arrives.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The row context menu of the screens: set a track as ringtone, notification sound or alarm
 * through the two permissions and SetRingtoneService, and share a track. The screens share one
 * template, so each job is driven on another of them. The test device has a phone (Robolectric's
 * GSM default) and mounted external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class RowMenuTest {

    /**
     * A fresh host is built for every test and closed in tearDown, which runs even after a
     * failure.
     */
    private ServiceHost host;
    /** SetRingtoneService's answers, as the screens receive them. */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        host = new ServiceHost();
        // The service copies the track into external storage, which the checks below expect to be
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.bindAudioServices();
        // Allowed by default, so only the permission test has to go through the settings screen.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent matches only if the filter lists every one of its categories, so DEFAULT is
        // added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** The user's WRITE_SETTINGS choice, which Settings.System.canWrite reads. */
    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // The shadow stores the mode per op, uid and package, so the app's own uid and package are
        // needed for canWrite to see it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** Long-presses the row and picks the context menu entry with this title. */
    private static void choose(Activity screen, int row, int title) {
        // A long click opens the context menu as an alert dialog whose list entries are MenuItems.
        assertTrue(Screens.row(screen, row).performLongClick());
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        ListAdapter adapter = entries.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Entries are matched by their displayed title, so the menu's order does not matter.
            if (screen.getString(title).equals(((MenuItem) adapter.getItem(i)).getTitle().toString())) {
                entries.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        fail("no menu entry " + screen.getString(title));
    }

    /** Waits for the service's answer and checks the default sound of this type is that track, in that folder. */
    private void assertDefaultSound(int type, String flag, String folder, String title, String asset) throws Exception {
        // Answers arrive asynchronously from the service, so the test waits until one is recorded
        // before checking.
        host.waitFor("the service's answer", () -> !answers.isEmpty());
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, answers.remove(0));
        // The default URI points at a media-store row; the columns read are the file path, the
        // title and this type's flag.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor row = host.app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, flag}, null, null, null);
             InputStream in = host.app.getAssets().open(asset)) {
            assertTrue(row.moveToFirst());
            File sound = new File(row.getString(0));
            // For a ringtone, for example, the file must sit directly in the Ringtones folder of
            // external storage.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), sound.getParentFile());
            assertEquals(title, row.getString(1));
            assertEquals(1, row.getInt(2));
            // available() is taken as the asset's full size and the read must fill the buffer; the
            // copy must then match it byte for byte.
            byte[] track = new byte[in.available()];
            assertEquals(track.length, in.read(track));
            assertArrayEquals(track, Files.readAllBytes(sound.toPath()));
        }
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmFromTheRowMenu() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Dashboard row 2 opens the screen whose second row is Track 2 from
        // Audio391250/playlist_4.
        Activity screen = Screens.openFromDashboard(host, 2).get();

        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Each pass sets row 1 as one sound type and consumes exactly one answer in
        // assertDefaultSound.
        for (int i = 0; i < types.length; i++) {
            choose(screen, 1, titles[i]);
            assertDefaultSound(types[i], flags[i], folders[i], "Track 2", "Audio391250/playlist_4/track_2.wav");
        }
    }

    @Test
    public void withoutPermissionsTheSettingsScreenThenStorageAreAskedFirst() throws Exception {
        // With the op denied, the menu asks for the settings screen before it does anything else.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Activity screen = Screens.openFromDashboard(host, 4).get();
        shadowOf(screen).getNextStartedActivityForResult(); // the Dashboard's start of this screen

        // Choosing ringtone on row 0 shows a support AlertDialog, and its positive button leads to
        // the write-settings screen.
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // The screen starts the settings page for a result with code 50, scoped to this package by
        // the data URI.
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());

        // The user allows it and comes back; storage is asked for next, under the ringtone's code.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, storage.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        // Nothing is set until storage is granted.
        assertTrue(answers.isEmpty());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Replaying the grant to the screen resumes the pending ringtone job for row 0, which is
        // Track 1.
        screen.onRequestPermissionsResult(1, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES, "Track 1", "Audio623741/playlist_6/track_1.wav");
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        // Row 1 of this screen is Track 2, and the shared text is the listening_to string filled
        // with that title.
        Activity screen = Screens.openFromDashboard(host, 0).get();
        choose(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(screen.getString(R.string.listening_to, "Track 2"), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
