/*
 * Keeps the audio cache map for the selected cache file in memory and drives helper services that
 * load, save, update and download into it. Clients call the AudioCacheController methods on a
 * bound instance or send start intents, and the work is handed off as intents to AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater and FileDownloader. Their local broadcasts come back through
 * four inner receivers, which update the map and re-broadcast results to clients. Because the
 * helper intents carry only a file name, maps are exchanged with those services through a static
 * registry keyed by that name. Unsaved changes are found by comparing the last change time with
 * the last save time, and a foreground notification stays up while the active download count is
 * above zero.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController by forwarding each call to currentCache, so every accessor falls
 * back to an empty or false value while no map is set.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    public AudioCacheService() {
    }

    /**
     * Capacity argument given to every AudioCacheMap this class creates: at field initialisation,
     * in onCreate and in setCurrentFile. Changing it here changes all three.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Reports the outcome of a file deletion started by an AudioCacheMap. Success becomes a
     * DELETED broadcast with key and path, and failure becomes an ERROR broadcast whose message is
     * the unable_to_delete_file string formatted with the path. It must stay declared above
     * currentCache, because instance initialisers run in source order and moving it below would
     * hand null to the map's constructor.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String filePath, boolean success) {
            if (success)
                broadcastDeleted(key, filePath);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * The map all controller calls act on. It is replaced by setCurrentFile and by a
     * merge-and-delete load, and set to null in onDestroy. Its status listener is only attached in
     * onCreate, because broadcastStatusListener is initialised later in source order.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Name of the cache file currentCache belongs to. An empty value means no file has been
     * selected yet, which lets selectFile adopt the first name with merging instead of saving
     * first.
     */
    private String currentFileName = "";
    /**
     * File name of the save in progress. startSaving uses it to skip a duplicate request, and the
     * saver receiver uses it to ignore broadcasts about other names. It is reset to an empty
     * string when the matching save is saved, cancelled or fails.
     */
    private String savingFileName;
    /**
     * Plays the same role as savingFileName, but for loads. startLoading refuses a second request
     * for the name held here, and only broadcasts for this name produce cancel or error notices.
     */
    private String loadingFileName;
    /**
     * Name waiting to be loaded once the running save ends. The saver receiver starts that load on
     * saved, cancelled and error alike, and startLoading clears the field when it loads that name
     * itself.
     */
    private String pendingFileName = "";

    /**
     * Wall-clock milliseconds of the last SAVED broadcast for savingFileName; isDirty compares it
     * with lastChangeTime.
     */
    private long lastSavedTime;
    /**
     * Wall-clock milliseconds of the last status change or completed load. Any value newer than
     * lastSavedTime marks the map as needing a save.
     */
    private long lastChangeTime;
    /**
     * Keys of the downloads this service is tracking, or null when there are none. It is set back
     * to null rather than left empty, and isPending treats both the same.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads that raised the foreground notification. Each finished, cancelled or
     * failed tracked download lowers it, and it is clamped at zero so an extra decrement cannot
     * leave it negative.
     */
    private int activeDownloads;

    /**
     * Registers the four receivers and sends every client broadcast, so it must be set in onCreate
     * before anything else uses it.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so text and progress set for one download stay on it until
     * overwritten. download() resets the text to empty for each new start.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is registered once in onCreate, then unregistered and nulled in onDestroy. The
     * null checks in onCreate prevent a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Binds a map to a file name in the process-wide registry, or unbinds it. A null map removes
     * the entry, and a null or empty name is ignored. The registry is static, so entries outlive
     * this service instance and stay visible to findCache.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (cache != null)
                cacheMaps.put(fileName, cache);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * the name has no entry; otherwise returns the registered map.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(fileName);
    }

    /**
     * Reads the not-found flag from the private AudioCacheService preferences, under the key
     * notfound_ plus the file name. A missing key counts as false, and an empty name always gives
     * false.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return false;
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null)
            return prefs.getBoolean("notfound_" + filename, false);
        return false;
    }

    /**
     * Sets the same preference to true with an asynchronous apply. Nothing in this class clears
     * it, so after one merge-and-delete load or one missing-file report for a name, loadAndMerge
     * skips that name from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    // records the change time, broadcasts the new status and forwards it to the status listener
    private AudioCacheController.StatusListener broadcastStatusListener = new AudioCacheController.StatusListener() {
        // Runs on every status change of the map it is attached to. Updating lastChangeTime first
        // is what makes isDirty true, so the next saveIfChanged writes the change.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };


    /**
     * Each bind returns a new ServiceBinder wrapping this service, so bound clients call the
     * AudioCacheController methods directly on this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel. This one has low importance, no lights,
        // vibration or badge, and is hidden on the lock screen, to suit the progress notification
        // built in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Makes sure a real map, not null or AudioCacheMap.EMPTY, is current before the status
        // listener is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        currentCache.statusListener = broadcastStatusListener;
        // Each of the four filters lists only CATEGORY_DEFAULT. A helper broadcast matches a
        // filter only if every category it carries is in that filter.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // Resetting savingFileName here, and loadingFileName below, starts the duplicate
            // checks in startSaving and startLoading from a known empty state.
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are removed first so that no late helper broadcast reaches a service that is being
     * torn down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This save still completes after currentCache is nulled below. The saver intent carries
        // only the name, and startSaving has already placed the map in the static registry under
        // that name.
        saveIfChanged();
        // Detaching both listeners stops a map that stays in the static registry from calling back
        // into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Returning true makes Android call onRebind instead of onBind when clients bind again while
     * the service is still alive.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles command intents by action. ACTION_START and any unknown action do nothing beyond
     * leaving the service started. START_NOT_STICKY means the system does not recreate the service
     * after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                // save the cache
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() == 0) {
                    if (currentFileName != null && currentFileName.length() > 0)
                        filename = currentFileName;
                }
                // With EXTRA_ONLY_IF_CHANGED set, the save happens only when isDirty; without it,
                // the save always happens. Either way the current map is written under the chosen
                // name, so a different name stores the current map there. An empty name with no
                // current file makes startSaving do nothing.
                if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isDirty())
                    saveFile(filename);
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() == 0) {
                    if (currentFileName != null && currentFileName.length() > 0)
                        filename = currentFileName;
                }
                // startLoading ignores an empty name and a name that is already loading. The
                // loader's result is adopted only if the name still matches currentFileName when
                // LOADED arrives.
                startLoading(filename);
            } else if (action.equals(ACTION_SET_ITEM)) {
                // SET_ITEM is accepted but ignored
            } else if (action.equals(ACTION_DOWNLOAD)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                download(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals(ACTION_DELETE)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                deleteCachedFile(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Switches the current map to another cache file, and selecting the current name again does
     * nothing. The first selection passes checkedForMerge as true, so a map already registered
     * under the new name absorbs the items in the current map. Later switches save the outgoing
     * map under its own name first and then switch without merging.
     */
    @Override
    public final void selectFile(String fileName) {
        if (fileName.length() <= 0)
            return;
        if (currentCache != null) {
            if (fileName.equals(currentFileName))
                return;
            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentFile(fileName, true);
                return;
            }
            // save the current cache
            saveCurrentFile();
        }
        // Also reached when currentCache is null, for example after onDestroy, in which case
        // nothing is saved first.
        setCurrentFile(fileName, false);
    }

    /**
     * Asks the loader for another cache file with EXTRA_MERGE_AND_DELETE set. When LOADED comes
     * back, the loader receiver merges the current map into the loaded one, keeps the result under
     * currentFileName and deletes the old file. No loadingFileName check is made, so this can run
     * alongside a normal load.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() <= 0 || isNotFound(this, fileName))
            return;  // previously marked as not found
        if (fileName.equals(currentFileName))
            return;  // already the current file
        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(loadIntent);
    }

    /**
     * Makes fileName current. An unregistered name gets a fresh empty map, which is registered and
     * then loaded from disk in the background; the loader receiver later passes the result back
     * through this method. A registered map is reused with this service's listeners, and with
     * checkedForMerge it absorbs the outgoing map through merge before becoming current.
     */
    private void setCurrentFile(String fileName, boolean checkedForMerge) {
        // see if this cache was already registered
        AudioCacheMap mapToUse = findCache(fileName);
        if (mapToUse == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = broadcastStatusListener;
            registerCache(fileName, currentCache);
            startLoading(fileName);
        } else {
            mapToUse.deleteListener = deleteListener;
            mapToUse.statusListener = broadcastStatusListener;
            if (checkedForMerge && currentCache != null && mapToUse != currentCache)
                mapToUse.merge(currentCache);
            currentCache = mapToUse;
        }
        // Set last. The loader's LOADED broadcast is delivered later through LocalBroadcastManager
        // and matched against this name.
        currentFileName = fileName;
    }

    /**
     * Starts AudioCacheLoader for a name unless it is empty or already loading. loadingFileName is
     * set before the service starts so that a second call in the meantime is dropped. The loader
     * receiver clears it on cancel, not-found or error for that name, and on a completed load of
     * the current file.
     */
    final void startLoading(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (fileName.equals(loadingFileName))
            return;
        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadingFileName = fileName;
        startService(loadIntent);
        if (fileName.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * Always writes currentCache, whatever name is given.
     */
    private void saveFile(String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * Registers the outgoing map under its own name so that setCurrentFile finds and reuses it
     * when that file is selected again, then saves it.
     */
    private void saveCurrentFile() {
        registerCache(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    /**
     * Saves only when a change is newer than the last completed save. For example, lastChangeTime
     * 5000 against lastSavedTime 4000 saves, while 4000 against 5000 does nothing.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Starts AudioCacheSaver for a map, but skips a null map, an empty name, or the name already
     * being saved. ContextCompat uses startForegroundService on API 26 and later, and startService
     * before that.
     */
    private void startSaving(String fileName, AudioCacheMap saveMap) {
        if (fileName == null || fileName.length() <= 0 || saveMap == null)
            return;
        if (fileName.equals(savingFileName))
            return;
        final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // register the map under this filename before the saver is started
        registerCache(fileName, saveMap);
        saveIntent.putExtra(EXTRA_FILENAME, fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * True when the newest change time is strictly later than the newest save time. Both start at
     * zero, so a fresh service counts as clean until the first status change or load.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSavedTime;
    }


    /**
     * Null-safe membership test on pendingDownloads; a null key is never pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Creates the set on first use. An ArraySet ignores a key that is already present.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Builds one ongoing, alert-once builder on CHANNEL_ID the first time it is needed. Progress
     * updates reuse it, so the notification changes in place instead of alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counts the download and puts the service in the foreground under the shared notification id.
     * Calling startForeground again while already in the foreground replaces that notification, so
     * each download keeps a single notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles AudioCacheLoader results. Loads started with EXTRA_MERGE_AND_DELETE take their own
     * path. Plain loads matter only for currentFileName, and cancel, not-found and error matter
     * only for loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean success = false;
                        // Skipped when the loaded name is the current one, or when no map is
                        // registered under that name; in both cases nothing is broadcast.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            final AudioCacheMap cacheMap = AudioCacheService.findCache(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = broadcastStatusListener;
                                if (cacheMap != currentCache && currentCache != null) {
                                    cacheMap.merge(currentCache);
                                }
                                // The loaded map becomes current and is re-registered under
                                // currentFileName, so from now on it is saved under the current
                                // name. The registry entry for the old name is removed below.
                                currentCache = cacheMap;
                                registerCache(currentFileName, currentCache);
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The source file is deleted in the background and the outcome
                                    // is ignored. Marking the name not-found afterwards keeps
                                    // loadAndMerge from requesting it again, even if the delete
                                    // fails.
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleteFinished(boolean ok) {
                                                }
                                            })
                                            .execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);

                                success = true;
                            }
                        }
                        // Bumping lastChangeTime makes the merged map dirty, so the next
                        // saveIfChanged writes it under the current name.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Passing true merges the in-memory map, including any items added while
                        // loading, into the map registered under this name when one exists, and
                        // makes that map current.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFileName))
                            pendingFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file during a merge-and-delete load is flagged so it is not requested
                // again, and no broadcast is sent. For a normal load, an error is broadcast only
                // if the name is still the one loading.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge-and-delete loads are dropped without a broadcast or a flag, so
                // loadAndMerge can request that name again.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which come from downloads forwarded for cache files other
     * than the current one. Each outcome for a key still in pendingDownloads removes that key and
     * lowers activeDownloads. At zero the map is saved if changed and the foreground notification
     * is removed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay is triggered here when the updater's intent carries the flag, as it
                    // is in the downloader receiver. A cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        final PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // An untracked key still gets a DOWNLOADED broadcast but leaves the
                        // counter alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for savingFileName. Saved, cancelled and error
     * each clear savingFileName and then start the load held in pendingFileName, if any, so a
     * queued load does not wait on a save that has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a completed save moves lastSavedTime. A cancelled or failed save leaves
                    // the map dirty, so the next saveIfChanged tries again.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. primaryCache is true when the download was started for
     * the cache file that is current now. Otherwise a key is applied to the current map only if
     * that map already has it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // For example, if a download started while file A was current finishes after B was
            // selected, primaryCache is false. The result then goes to the updater for A, and goes
            // into B only if B also holds the key.
            final boolean primaryCache = cacheFileName != null && cacheFileName.equals(currentFileName);
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                // The status change fires broadcastStatusListener, which also marks the map dirty.
                if (key != null && key.length() > 0 && (primaryCache || currentCache.hasItem(key))) {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            // This is a separate if rather than else-if, but the actions differ, so at most one
            // branch runs.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (primaryCache || currentCache.hasItem(key)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setDownloaded(key, true);
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            final PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed from pendingDownloads below, because
                        // removal would make isPending false.
                        final boolean wasCounted = (primaryCache || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (wasCounted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the download belongs to another cache file, AudioCacheUpdater is
                    // started with the original extras plus the cache file name, key and path. A
                    // missing name, key or path skips this step.
                    if (!primaryCache) {
                        // record the download in the cache file it belongs to
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFileName != null && cacheFileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            final Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
                            updaterIntent.putExtra(EXTRA_KEY, key);
                            updaterIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                // Updates the notification with the target file's name and byte progress. It uses
                // the foreground id, so it replaces that notification rather than adding a new
                // one.
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (primaryCache || currentCache.hasItem(key))) {
                    final long current = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String toText = "";
                    // Takes the text after the last slash, or after the last backslash if there is
                    // no slash. For example, /data/cache/a.mp3 gives a.mp3, and a path with
                    // neither separator is shown whole.
                    if (toPath != null) {
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0)
                            slash = toPath.lastIndexOf('\\');
                        if (slash < 0) {
                            toText = toPath;
                        } else {
                            toText = toPath.substring(slash + 1);
                        }
                    }
                    final Notification notification = getNotificationBuilder()
                            .setContentText(toText)
                            .setProgress((int) total, (int) current, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (primaryCache || currentCache.hasItem(key))) {
                    // The status is set for any matching key, but the counter changes only for a
                    // download this service counts.
                    currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    if (primaryCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (primaryCache || currentCache.hasItem(key))) {
                    currentCache.setStatus(key, CacheItem.CacheState.ERROR);
                    final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A message from the downloader is forwarded with the key in EXTRA_FILE.
                    // Without one, a generic error with an empty EXTRA_FILE is sent.
                    if (error != null && error.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error); errorIntent.putExtra(EXTRA_FILE, key);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    if (primaryCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Starts a download into the current map, or reuses existing work. Returns true if the URI is
     * already tracked, the file is already on disk, or a new download was started. Returns false
     * without a map or URI, and when NetworkChecker reports no network.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Runs before the null check, so a null URI reaches isPending, which returns false for it.
        if (isPending(fromUri))
            return true;
        // Copied to a local so the whole call works on one map.
        final AudioCacheMap cacheMap = currentCache;
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;
        // A cached entry whose file is missing falls through to a fresh download. With overwrite
        // set, the cache check is skipped entirely.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);
            final File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyCached(fromUri, path);
                if (autoplay && autoplayIntent != null) try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
                return true;
            }
        }
        if (!NetworkChecker.isAvailable())
            return false;
        // Setting QUEUED fires broadcastStatusListener and lets cancelDownload act before the
        // downloader reports DOWNLOADING.
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // mkdirs returns false when the directory already exists, and the result is not needed.
        new File(cacheMap.getCacheDir()).mkdirs();
        // The file name is stored on the item before getFilePath is called, so the target path
        // below uses the new name.
        final String fileName = cacheMap.makeFileName(fromUri);
        cacheMap.setFileName(fromUri, fileName);
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The current file name travels with the download and comes back on the downloader
        // broadcasts, where it decides primaryCache.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badMimeTypes);
        // Only a download that really starts raises activeDownloads. The completion, cancel and
        // error handlers lower it, and stopForeground runs once it reaches 0.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);
        // Added after the start, so isPending turns later requests for this URI into calls that
        // return true without starting anything.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Shortcut with no overwrite and no autoplay.
     */
    @Override
    public final boolean downloadDefault(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Deletes the downloaded file for a cached URI and resets the item to not downloaded and
     * READY. Returns false without a map, URI, network, or cached entry. Otherwise returns true,
     * even when the stored path is empty and nothing changes.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0)
            return false;
        if (!NetworkChecker.isAvailable())
            return false;
        if (!currentCache.isCached(fromUri))
            return false;
        final String filePath = currentCache.getFilePath(fromUri);
        if (filePath != null && filePath.length() > 0) {
            final File file = new File(filePath);
            // An existing file is deleted in the background, and the item is reset only when that
            // succeeds. A file that is already gone is reset at once, without a DELETED broadcast.
            if (file.exists()) {
                new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean ok) {
                                if (ok) {
                                    currentCache.setDownloaded(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        })
                        .execute(filePath);
            } else {
                currentCache.setDownloaded(fromUri, false);
                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The request goes to FileDownloader, and the
     * counter and status change only when its CANCELLED broadcast returns.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0)
            return;
        final CacheItem.CacheState state = currentCache.getStatus(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            final Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            startService(intent);
        }
    }

    /**
     * This and the accessors below forward to currentCache. With no map, for example after
     * onDestroy, they return a neutral value: an empty item, false or an empty string.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (currentCache != null)
            return currentCache.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (currentCache != null)
            return currentCache.hasItem(key);
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (currentCache != null)
            return currentCache.isCached(key);
        return false;
    }

    @Override
    public final String getCurrentCacheDir() {
        if (currentCache != null)
            return currentCache.getCacheDir();
        return "";
    }

    @Override
    public final String getFilePath(String key) {
        if (currentCache != null)
            return currentCache.getFilePath(key);
        return "";
    }

    @Override
    public final String getFileName(String key) {
        if (currentCache != null)
            return currentCache.getFileName(key);
        return "";
    }

    /**
     * These setters go through the map so that its status listener fires. With no map they do
     * nothing.
     */
    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    @Override
    public final void setDownloadedFlag(String key, boolean isDownloaded) {
        if (currentCache != null)
            currentCache.setDownloaded(key, isDownloaded);
    }

    @Override
    public final void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setProgressStatus(key, progress, status);
    }

    public final void setProgress(String key, int progress) {
        if (currentCache != null)
            currentCache.setProgress(key, progress);
    }

    /** Remembers a playback position (ms) for a cached item. */
    public final void setPosition(String key, int positionMs) {
        if (currentCache != null)
            currentCache.setPosition(key, positionMs);
    }

    /** The path of a cache file by its file name (CacheItem.fileName), not its key. */
    public final String getCacheFilePath(String fileName) {
        // With no current map the directory is an empty string, and java.io.File then resolves the
        // name against the system's default parent directory.
        return new File(getCurrentCacheDir(), fileName).getPath();
    }

    /**
     * This and the client broadcasts below are local to this process and carry CATEGORY_DEFAULT,
     * so a client's filter must list that category to receive them.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so a receiver can turn it back with
     * CacheItem.CacheState.valueOf.
     */
    private void broadcastStatusChanged(String key, CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, used when neither a key nor error
     * text is at hand.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String filePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String filePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the file already on disk instead of starting a download.
     */
    private void broadcastAlreadyCached(String fromUri, String filePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    // notified of status changes in addition to the status broadcast
    private AudioCacheController.StatusListener statusListener;

    // make broadcast action strings from our package names for intents and broadcasts
    private final static String PACKAGE_NAME = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap";

    /**
     * Id of the notification channel created in onCreate and used by the download notification
     * builder.
     */
    public final static String CHANNEL_ID = "audio_cache";

    // actions this Service can receive

    public final static String ACTION_START = PACKAGE_NAME + ".AudioCache.action.START";

    // saves the currently active cache map to disk
    public final static String
            ACTION_SAVE_CACHE = PACKAGE_NAME + ".AudioCache.action.SAVE_CACHE";

    // loads a cache map, merging it into whatever is currently active
    public final static String
            ACTION_LOAD_CACHE = PACKAGE_NAME + ".AudioCache.action.LOAD_CACHE";

    /**
     * Accepted by onStartCommand but has no effect.
     */
    public final static String ACTION_SET_ITEM = PACKAGE_NAME + ".AudioCache.action.SET_ITEM";

    public final static String ACTION_DOWNLOAD = PACKAGE_NAME + ".AudioCache.action.DOWNLOAD";

    public final static String ACTION_DELETE = PACKAGE_NAME + ".AudioCache.action.DELETE";


    // extras
    public final static String EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME";
    /**
     * EXTRA_FILE carries an item key in status and error broadcasts, whereas EXTRA_FILENAME names
     * a cache file.
     */
    public final static String EXTRA_FILE = PACKAGE_NAME + ".extra.FILE";
    public final static String EXTRA_KEY = PACKAGE_NAME + ".extra.KEY";
    public final static String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
    public final static String EXTRA_TO_PATH = PACKAGE_NAME + ".extra.TO_PATH";
    public final static String EXTRA_AUDIO_CACHE_FILENAME =
            PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_ACCEPT_HEADER = PACKAGE_NAME + ".extra.ACCEPT_HEADER";
    public final static String EXTRA_OVERWRITE = PACKAGE_NAME + ".extra.OVERWRITE";
    public final static String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";
    public final static String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";
    public final static String EXTRA_STATUS = PACKAGE_NAME + ".extra.STATUS";
    public final static String EXTRA_AUTOPLAY_INTENT =
            PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES =
            PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_PATH = PACKAGE_NAME + ".extra.PATH";
    public final static String EXTRA_PROGRESS_BYTES =
            PACKAGE_NAME + ".extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = PACKAGE_NAME + ".extra.TOTAL_BYTES";
    public final static String EXTRA_TIMESTAMP = PACKAGE_NAME + ".extra.TIMESTAMP";
    public final static String EXTRA_ONLY_IF_CHANGED = PACKAGE_NAME + ".extra.ONLY_IF_CHANGED";
    public final static String EXTRA_MERGE_AND_DELETE =
            PACKAGE_NAME + ".extra.MERGE_AND_DELETE";
    /**
     * Process-wide registry behind registerCache and findCache, created on the first register. As
     * a ConcurrentHashMap, it is not corrupted by gets and puts from different threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // broadcasts this Service can send

    public final static String
            BROADCAST_STATUS_CHANGE = PACKAGE_NAME + ".AudioCache.broadcast.STATUS_CHANGE";

    public final static String BROADCAST_ERROR = PACKAGE_NAME + ".AudioCache.broadcast.ERROR";

    public final static String BROADCAST_DOWNLOADED = PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADED";

    public final static String BROADCAST_ALREADY_IN_CACHE =
            PACKAGE_NAME + ".AudioCache.broadcast.ALREADY_IN_CACHE";

    public final static String BROADCAST_DELETED = PACKAGE_NAME + ".AudioCache.broadcast.DELETED";

    public final static String
            BROADCAST_DOWNLOADING = PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADING";

    public final static String
            BROADCAST_LOADED = PACKAGE_NAME + ".AudioCache.broadcast.LOADED";

    public final static String
            BROADCAST_CANCELLED = PACKAGE_NAME + ".AudioCache.broadcast.CANCELLED";

    public final static String
            BROADCAST_SAVED = PACKAGE_NAME + ".AudioCache.broadcast.SAVED";

    // broadcasts this Service listens for

    private final static String DOWNLOADER_BROADCAST_DOWNLOADED = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED";
    /**
     * These action strings must match exactly what the helper services broadcast; if they don't,
     * the receivers registered in onCreate never fire.
     */
    private final static String DOWNLOADER_BROADCAST_DOWNLOADING = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADING";
    private final static String DOWNLOADER_BROADCAST_PROGRESS = PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS";
    private final static String DOWNLOADER_BROADCAST_CANCELLED = PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED";
    private final static String DOWNLOADER_BROADCAST_ERROR = PACKAGE_NAME + ".FileDownloader.broadcast.ERROR";

    private final static String SAVER_BROADCAST_SAVED = PACKAGE_NAME + ".AudioCacheSaver.broadcast.SAVED";
    private final static String SAVER_BROADCAST_CANCELLED = PACKAGE_NAME + ".AudioCacheSaver.broadcast.CANCELLED";
    private final static String SAVER_BROADCAST_ERROR = PACKAGE_NAME + ".AudioCacheSaver.broadcast.ERROR";

    private final static String LOADER_BROADCAST_LOADED = PACKAGE_NAME + ".AudioCacheLoader.broadcast.LOADED";
    private final static String LOADER_BROADCAST_FILE_NOT_FOUND = PACKAGE_NAME + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private final static String LOADER_BROADCAST_CANCELLED = PACKAGE_NAME + ".AudioCacheLoader.broadcast.CANCELLED";
    private final static String LOADER_BROADCAST_ERROR = PACKAGE_NAME + ".AudioCacheLoader.broadcast.ERROR";

    private final static String UPDATER_BROADCAST_SAVED = PACKAGE_NAME + ".AudioCacheUpdater.broadcast.SAVED";
    private final static String UPDATER_BROADCAST_CANCELLED = PACKAGE_NAME + ".AudioCacheUpdater.broadcast.CANCELLED";
    private final static String UPDATER_BROADCAST_ERROR = PACKAGE_NAME + ".AudioCacheUpdater.broadcast.ERROR";

    // actions sent to the other services

    private final static String DOWNLOADER_ACTION_CANCEL = PACKAGE_NAME + ".FileDownloader.action.CANCEL";
    /**
     * Sent to AudioCacheUpdater for downloads that finished for a cache file other than the
     * current one.
     */
    private final static String UPDATER_ACTION_SET_DOWNLOADED = PACKAGE_NAME + ".AudioCacheUpdater.action.SET_DOWNLOADED";
}
