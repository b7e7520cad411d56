/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so static helpers can query progress from any context. Error and
 * not-loaded broadcasts carry the field's value, so the status must be set before they are sent. A
 * successful load or expansion replaces the static current playlist, which later expand and save
 * requests read. Cancellation arrives through onStartCommand on the main thread: it sets a flag
 * and cancels any active loader or expander, and the worker checks for that after each step.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio623741_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager.";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Carries EXTRA_FILENAME and, optionally, EXTRA_MAX_AGE_MILLISECS.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * Builds a new playlist from four string-array resources named by the *_RES_ID extras. Missing
     * extras default to 0, so all four must name real arrays.
     */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    /**
     * Saves the static current playlist to the file named by EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /**
     * Preference file holding only the last status under PREF_STATUS, written by the worker and
     * read by the static status queries.
     */
    private static final String PREFS_NAME = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Should be broadcast after the current {@link Playlist} has been loaded via the {@link #ACTION_LOAD} action.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Should be broadcast if the current {@link Playlist} could not be loaded via the {@link #ACTION_LOAD} action.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries EXTRA_PLAYLIST_ID of the expanded playlist, which is by then the current one.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_FILENAME of the file that was written.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast when there has been an error or when the operation has been cancelled.
     * <p/>
     * Check both the STATUS and FILENAME or PLAYLIST_ID extras to determine if an error or a cancellation has occurred.
     */
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // extras use a prefix without the "Audio623741." part
    private static final String EXTRA_PREFIX = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.";

    /**
     * The extra used to attach the filename of the {@link Playlist}.  This extra is usually attached to an {@link Intent}.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Age in milliseconds beyond which a loaded file counts as stale. Zero or a negative value
     * turns the check off, and an absent extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Holds the name of a PlaylistStatus constant and is attached to error and not-loaded
     * broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Only read by EXPAND, which then saves the expanded playlist to EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives the service instance. Successful load and expand broadcasts set it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created on the worker by loadPlaylist and savePlaylist, and marked cancelled from the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and not cleared anywhere, so it affects every later request this
     * instance handles.
     */
    private volatile boolean cancelled;

    public Audio623741_PlaylistManager() {
        super("Audio623741_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return PREFIX;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * Reads the persisted status, so the answer reflects the last value written, even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string goes through valueOf,
     * which throws if it names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio623741_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is recorded, the loader is left alone so the save can continue during
        // teardown; a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty file name skips loading and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked first, so a cancelled run never broadcasts a
                    // playlist, even when loadPlaylist returned one.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, fileName);
                    } else {
                        // A null result covers the STALE, NOT_FOUND and error statuses set inside
                        // loadPlaylist, and the broadcast carries whichever one was set.
                        broadcastNotLoaded(fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Expansion starts from the playlist of an earlier load or expansion; without one,
                // ERROR_EXPANDING is broadcast with neither id.
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so a requested save then ends in
                    // savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        // Reported once here: the checks after expanding would report it again.
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander gets the old id and title, and the lines below copy
                            // author, description and both URLs, so the result keeps the old
                            // metadata with the resource tracks added.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = oldPlaylist.author;
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.homepageUrl = oldPlaylist.homepageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, receivers next, and the save runs only after
                        // both.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist has been loaded or expanded, the current playlist is null and
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

    }

    /**
     * Every status change goes through here, which keeps the field used by broadcasts equal to the
     * persisted value read by readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent runs on the worker. A
            // CANCEL therefore takes effect at once instead of waiting behind the request it is
            // meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A new loader wraps the given playlist for writing. An IOException ends in ERROR_SAVING, with
     * the file name broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time the load itself takes is not
                // counted in the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastModifiedAge = currentTimeMillis - loader.timestamp;
                    // With the one-day default, a timestamp 90,000,000 ms old gives 90,000,000 >
                    // 86,400,000 and so STALE. A timestamp ahead of the clock gives a negative
                    // age, which is also STALE. createLoadIntent passes 0, which skips this test.
                    if (maxAgeMillisecs > 0 && (lastModifiedAge < 0L || lastModifiedAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled or failed, this returns null with that status.
                return playlist;
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException, its subclass, so a missing file gets NOT_FOUND rather
                // than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    /**
     * Both ids are optional; receivers tell failures and cancellations apart by EXTRA_STATUS.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced just before receivers are notified, so they can
            // read it from getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastNotLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * A max age of 0 turns off the staleness check, so any readable file is accepted whatever its
     * age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623741_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
