/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, while a cancel request is acted on at once in onStartCommand on the main thread.
 * Each step records its progress with setStatus, which keeps a volatile field and a
 * SharedPreferences entry under STATUS in step, so the static helpers can query the state from
 * outside the service. Results go out as local broadcasts that carry that status. Successful load
 * and expand broadcasts also set the static current playlist, which a later expand or save reads,
 * so a playlist must be loaded or set before either of those can succeed.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio391263_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix; the extras below use the shorter EXTRA_PREFIX,
     * which lacks the Audio391263 segment.
     */
    private static final String ACTION_PREFIX = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391263.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the persisted status.
     */
    private static final String PREFS_NAME = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391263.PlaylistManager";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Serves both as the preferences key for the status and as the suffix of EXTRA_STATUS.
     */
    private static final String STATUS = "STATUS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra." + STATUS;
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Static, so it outlives each service instance. It is written by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onDestroy; the broadcast helpers
     * put its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that a cancel arriving on the main thread can reach the running loader or
     * expander; savePlaylist replaces the loader with one that wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    public Audio391263_PlaylistManager() {
        super("Audio391263_PlaylistManager");
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns already
     * sees the new value.
     */
    private void saveStatus(String prefKey, PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(prefKey, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the preferences or the STATUS key are absent; otherwise it maps the
     * stored enum name back to its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                result = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Call this before any broadcast helper, because those helpers copy the status field into the
     * intent they send.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(STATUS, value);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is the one writing the file and is left alone;
        // otherwise a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so whatever file is found counts as
     * fresh. Without the extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio391263_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Plain static access with no locking; the worker thread and other components share this
     * reference.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Load playlist.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent; a value of 0 or
                // less accepts any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel can show up in three places: the service flag, the loader state, or
                    // an expander left over from an earlier request. Any one of them turns the
                    // result into CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null playlist covers stale, not found, I/O error and a failed
                            // read. The broadcast carries the status loadPlaylist set.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        // This replaces whatever status loadPlaylist recorded, so even a playlist
                        // read before the cancel is dropped and reported as cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist inputPlaylist = getCurrentPlaylist();
                    if (inputPlaylist != null) {
                        String inputPlaylistId = inputPlaylist.id;
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty filename turns saving off. A missing (null) filename still
                        // passes this test when the flag is set, and savePlaylist then reports
                        // ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist outputPlaylist = null;
                        // A cancel that arrived before expansion starts skips it.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, inputPlaylist.id);
                            // Reported once here: the checks after expanding would report it again.
                            return;
                        } else if (inputPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // A new expander replaces any earlier one, so a later cancel
                                // reaches this one. It takes the input's id and title, and the
                                // lines below copy over the rest of the metadata.
                                expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                                if (expander != null) {
                                    String[] fileArray = res.getStringArray(filesResId);
                                    String[] titleArray = res.getStringArray(titlesResId);
                                    String[] descriptionArray = res.getStringArray(descriptionsResId);
                                    String[] trackTypeArray = res.getStringArray(trackTypesResId);
                                    expander.homepageUrl = inputPlaylist.homepageUrl;
                                    expander.author = inputPlaylist.author;
                                    expander.imageUrl = inputPlaylist.imageUrl;
                                    expander.description = inputPlaylist.description;
                                    // The four arrays come from the resource ids passed in the
                                    // intent; building the expander's output gives a new playlist
                                    // and leaves the current one untouched.
                                    outputPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                                }
                            }
                        }
                        // If getResources returned null, no new expander was made and the output
                        // stays null, which leads to ERROR_EXPANDING. A cancel during expand leads
                        // to CANCELLED_EXPANDING instead.
                        if (expander == null || !expander.isCancelled()) {
                            if (outputPlaylist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService gets the output playlist before the broadcast makes
                                // it current.
                                AudioService.onPlaylistExpanded(outputPlaylist);
                                broadcastPlaylistExpanded(outputPlaylist);
                                if (saveAfterExpanding) {
                                    // A save reached from here happens inside this same request,
                                    // so its SAVING, SAVED or ERROR_SAVING status and broadcast
                                    // come after the EXPANDED broadcast.
                                    savePlaylist(outputPlaylist, filename);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, inputPlaylistId);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, inputPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        // The playlist and filename are not checked here; savePlaylist itself
                        // turns a null playlist, or a null or empty name, into ERROR_SAVING.
                        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                    } else if (ACTION_CANCEL.equals(action)) {
                        // Cancelling is handled in onStartCommand.
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the whole service to stop; onDestroy then cancels whatever loader or
                // expander is still active.
                stopSelf();
            }
        }
        // The parent queues every intent, including CANCEL, for onHandleIntent, which does nothing
        // more for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the read succeeds and is fresh enough; every other outcome
     * returns null and leaves its reason in the status. The age is measured from the time taken
     * before the read, so a slow read does not make the file look older.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // Example with a max age of 86,400,000 ms: a file written 90,000,000 ms ago has an
                // age above the limit, so it becomes STALE and returns null. A timestamp in the
                // future gives a negative age, which is also stale unless the max age is 0 or
                // less.
                if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent broadcasts it and makes
                    // it current.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else {
                // The loader can report a cancel or a failure without throwing, and each case gets
                // its own status.
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Broadcasts SAVED on success. Bad input, or an IOException from save, falls through to the
     * shared error path below and broadcasts ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy, seeing SAVING, does not mark this save as
            // cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Receivers tell the kind of failure apart by EXTRA_STATUS; the filename and playlist id are
     * added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The current playlist is set before the broadcast goes out, so a receiver that calls
     * getCurrentPlaylist gets this same playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, so
     * receivers can tell why no playlist came back.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * As with loading, the expanded playlist becomes current before receivers hear about it, and
     * only its id goes in the intent.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after save returned without throwing; the intent carries just the filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

}
