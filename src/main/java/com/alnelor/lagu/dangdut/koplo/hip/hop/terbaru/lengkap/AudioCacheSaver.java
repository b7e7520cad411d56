/*
 * Saves a registered cache map to disk on a worker thread. onStartCommand first puts the service
 * in the foreground, then IntentService hands each intent to onHandleIntent. That method looks up
 * the map by FILENAME and writes it through writeIndex, which serialises it with toJson.
 * writeIndex and startInForeground are static so AudioCacheUpdater can reuse them. The outcome
 * goes out as a local broadcast that carries the FILENAME it was asked for.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findCache) to that file in
 * the files folder, as JSON, and reports SAVED or ERROR as a local broadcast. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.AudioCacheSaver.";
    private static final String BROADCAST_SAVED = PREFIX + "broadcast.SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Assigned once, when the class is loaded.
     */
    private static final int NOTIFICATION_ID = RequestCodes.next();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super, so every start reaches startForeground before its intent is queued
        // for the worker thread.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.findCache(filename);
        // An unknown FILENAME (null map) or a failed write both answer ERROR; writeIndex is not
        // called at all when the map is missing.
        final Intent result = new Intent(map != null && writeIndex(this, filename, map) ? BROADCAST_SAVED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the map to the named file in the files folder through a side file, so a failed
     * write leaves the old index whole. Also used by AudioCacheUpdater.
     */
    static boolean writeIndex(Context context, String filename, AudioCacheMap map) {
        try {
            final byte[] data = map.toJson().getBytes("UTF-8");
            // The side file is the target name plus ".tmp", for example "cache.json.tmp" for
            // "cache.json".
            final File temp = context.getFileStreamPath(filename + ".tmp");
            final FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(data);
            } finally {
                // The stream is closed even if write throws; the exception then reaches the catch
                // below and the method returns false.
                out.close();
            }
            // The index is replaced only after the whole side file is written; if the rename
            // fails, false is returned and the side file stays on disk.
            return temp.renameTo(context.getFileStreamPath(filename));
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    /**
     * A service started with startForegroundService has to call startForeground at once. This
     * shows a quiet notification on the cache channel (created here if the cache service has not
     * made it yet, with the same settings). Also used by AudioCacheUpdater.
     */
    static void startInForeground(Service service, int notificationId) {
        // Notification channels exist only from API 26, so older versions go straight to building
        // the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            // A null NotificationManager skips channel creation, but the notification is still
            // built and posted.
            if (manager != null && manager.getNotificationChannel(AudioCacheService.CHANNEL_ID) == null) {
                final NotificationChannel channel = new NotificationChannel(AudioCacheService.CHANNEL_ID, service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        final Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), AudioCacheService.CHANNEL_ID)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        service.startForeground(notificationId, notification);
    }
}
