/*
 * Drives SetRingtoneService on the test thread by calling onHandleIntent on a built service, then
 * idles the main looper so its local broadcasts reach a receiver set up before each test. One test
 * copies a file track for each default type and checks the copy's folder, bytes and media-store
 * flag. The other checks that an unreadable asset gives only an error broadcast and no default.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of received broadcasts, in arrival order; each test starts with it empty.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Broadcasts that carry the default category still match; intents with no categories match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    private void setDefault(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent runs synchronously here, so the service's work ends before the idle, and
        // the idle delivers the broadcasts it posted.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void trackBecomesTheDefaultRingtoneNotificationAndAlarm() throws Exception {
        File track = new File(app.getFilesDir(), "song.mp3");
        byte[] audio = "ID3 audio".getBytes("UTF-8");
        Files.write(track.toPath(), audio);
        AudioItem item = new AudioItem();
        item.type = AudioItem.TrackType.FILE;
        item.uri = track.getPath();
        item.title = "Song";

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // The folder is null, so the expected folder follows from the type, e.g.
            // TYPE_NOTIFICATION to DIRECTORY_NOTIFICATIONS.
            setDefault(item, null, types[i]);

            Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The default's URI is queried for the file path and the flag column paired with the
            // same type.
            try (Cursor entry = app.getContentResolver().query(ringtone,
                    new String[] {MediaStore.MediaColumns.DATA, flags[i]}, null, null, null)) {
                assertTrue(entry.moveToFirst());
                File copy = new File(entry.getString(0));
                // The copy must sit directly in the public folder for its type under external
                // storage.
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), copy.getParentFile());
                assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
                assertEquals(1, entry.getInt(1));
            }
        }
        // Exactly three set broadcasts, one per type, and no error.
        assertEquals(Collections.nCopies(3, SetRingtoneService.BROADCAST_RINGTONE_SET), answers);
    }

    @Test
    public void trackThatCannotBeReadAnswersError() {
        AudioItem item = new AudioItem();
        item.type = AudioItem.TrackType.ASSET;
        item.uri = "missing.mp3";
        // Neither the asset nor the folder exists, so reading the track fails.
        setDefault(item, "nowhere", RingtoneManager.TYPE_RINGTONE);

        assertEquals(asList(SetRingtoneService.BROADCAST_ERROR), answers);
        // On failure, the default ringtone setting stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
