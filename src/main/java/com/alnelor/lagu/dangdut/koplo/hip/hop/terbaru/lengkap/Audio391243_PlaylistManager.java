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

/**
 * Handles load, expand and save intents one at a time on the IntentService worker thread. Results
 * go out as in-process local broadcasts. The status is also written to SharedPreferences, so the
 * static queries can read it without a service instance.
 */
public class Audio391243_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391243.PlaylistManager.";
    private static final String ACTION_LOAD =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391243.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391243.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391243.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391243.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391243.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391243.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391243.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391243.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFS_NAME =
        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391243.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * It applies only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Status of the playlist.
     */
    private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;

    /**
     * Whether loading or expanding has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Class for handling broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Task to load or save the playlist.
     */
    private volatile Playlist.PlaylistLoader loadTask;

    /**
     * Playlist to expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Task to expand the playlist.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    public Audio391243_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio391243_PlaylistManager");
    }

    /**
     * Create intent for loading the specified filename.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit class makes sure this service receives the intent; onHandleIntent then
        // picks the branch by the action string.
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Audio391243_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Max age 0: the file's age is not checked
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Get the status of the most recent playlist load, expand, or
     * save operation.
     *
     * @return The status.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been written yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get shared preferences
        SharedPreferences prefs =
            context.getSharedPreferences(SHARED_PREFS_NAME,
                                         Context.MODE_PRIVATE);

        // valueOf throws if the stored name no longer matches an enum constant, so the constant
        // names must stay stable across upgrades.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // Map name to instance
            status =
                PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                                                       PlaylistStatus.UNKNOWN.name()));
        }

        return status;        
    }

    /**
     * Get prefix for intent actions (load, expand, save, cancel).
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the playlist to expand.
     *
     * @param playlist the playlist to expand.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // This is a static field, so it outlives any one service instance for as long as the
        // process lives. Expand reads it, and each successful load or expand replaces it.
        currentPlaylist = playlist;
    }

    /**
     * Get the playlist to expand. 
     *
     * @return the playlist to expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check whether the playlist is being expanded.
     *
     * @param context the ContextWrapper for SharedPreferences.
     *
     * @return true if the playist is being expanded, false otherwise.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = Audio391243_PlaylistManager.getStatus(context);
        // This reads the persisted status, so it reflects the last status set by any instance.
        return status != null && status == PlaylistStatus.EXPANDING;
     }

    /**
     * Check whether the playlist is being loaded or expanded.
     *
     * @param context the ContextWrapper for SharedPreferences.
     *
     * @return true if the playist is being loaded or expanded,
     *         false otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean isLoadingOrExpanding = false;

        // Get status
        PlaylistStatus status = Audio391243_PlaylistManager.getStatus(context);

        if (status != null &&
            (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)) {
            isLoadingOrExpanding = true;
        }

        return isLoadingOrExpanding;
    }

    /**
     * Check whether the playlist is being saved or expanded.
     *
     * @param context the ContextWrapper for SharedPreferences.
     *
     * @return true if the playlist is being saved or expanded,
     *         false otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean isSavingOrExpanding = false;

        // Get status
        PlaylistStatus status = Audio391243_PlaylistManager.getStatus(context);

        if (status != null &&
            (status == PlaylistStatus.SAVING ||
             status == PlaylistStatus.EXPANDING)) {
            isSavingOrExpanding = true;
        }

        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Receivers must register with LocalBroadcastManager; these broadcasts never leave the
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A load is cancelled only while it is connecting or
        // downloading, by setting its state directly.
        if (this.status != PlaylistStatus.SAVING) {
            // Not saving, so cancel the loader task if the thread is
            // waiting to connect or download a file.
            if (this.loadTask != null &&
                (this.loadTask.isRunning() || this.loadTask.isPending())) {
                this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Cancel expander task
        if (this.expandTask != null &&
            (this.expandTask.isPending() || this.expandTask.isRunning())) {
            this.expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Handle intent
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // The status is set before any work, so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                // Try to create playlist from saved playlist file
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, which turns the age check off. The one-day default is
                // used only when the extra is absent.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    DEFAULT_MAX_AGE_MILLISECS);

                // Validate the filename
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was built. The cancelled flag is set
                    // only in onStartCommand and never cleared in this class.
                    if (cancelled ||
                        (loadTask != null && loadTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Bundle data into same intent (but with new action).
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                            // Save the playlist
                            setCurrentPlaylist(playlist);

                            // Put the filename and the playlist ID
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            // Only the ID goes into the broadcast; receivers get the playlist
                            // itself from getCurrentPlaylist.
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }

                    } else {
                        // Couldn't load from playlist
                        Intent responseIntent = new Intent();
                        // The status here is whatever loadPlaylist left. That is STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                        // PlaylistStatus
                        responseIntent.putExtra(EXTRA_STATUS, status.name());

                        // Filename
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(responseIntent);
                    }

                } else {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Try to create playlist from the current playlist
                Playlist playlist = null;
                // Expand works on the playlist stored by the last successful load or expand.
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each resource ID defaults to 0 when its extra is missing. All four arrays
                    // are read from resources below.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                    // A save needs the extra set to true and a filename that is not empty. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        (!"".equals(filename) &&
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                false));
                    if (cancelled) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        // Reported once here: the checks after expanding would report it again.
                        return;

                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs. This lets
                            // onStartCommand and onDestroy, which run on the main thread, cancel
                            // it mid-run.
                            expandTask =
                                new Playlist.PlaylistExpander(currentPlaylist.id,
                                                              currentPlaylist.title);

                            if (expandTask != null) {
                                final String[] files =
                                    res.getStringArray(filesResId);
                                final String[] titles =
                                    res.getStringArray(titlesResId);
                                final String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                                final String[] types =
                                    res.getStringArray(trackTypesResId);

                                // Set other attributes
                                Playlist.PlaylistExpander expander = expandTask;
                                // The expander constructor takes only the ID and title, so
                                // the other attributes are copied over from the source playlist.
                                expander.author = currentPlaylist.author;
                                expander.homepageUrl = currentPlaylist.homepageUrl;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.description = currentPlaylist.description;

                                // Expand the playlist
                                playlist =
                                    expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // expandTask can still hold the expander from an earlier intent. Its cancelled
                    // state is checked before the result is used.
                    if (expandTask != null && expandTask.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService receives the expanded playlist, which also replaces
                        // currentPlaylist below.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Pass the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Bundle data into same intent (but with new action).
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                            // Save the new playlist
                            setCurrentPlaylist(playlist);

                            // Playlist to expand
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }

                        // The save runs on the same worker thread after the EXPANDED broadcast.
                        // The status then moves to SAVING, and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save the expanded playlist
                            savePlaylist(playlist, filename);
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
                // Save the playlist
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or filename ends in ERROR_SAVING and an error broadcast.
                savePlaylist(getCurrentPlaylist(),
                             intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore -- handled by onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. The cancel intent still reaches onHandleIntent later, where it does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null &&
                Audio391243_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Mark the request as cancelled
                cancelled = true;

                // Cancel the most recent load or save task
                if (loadTask != null) {
                    // loadTask may hold the loader created by savePlaylist, so a running save is
                    // also marked CANCELLED.
                    loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                // Cancel the expand task
                if (expandTask != null) {
                    expandTask.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load playlist from the specified filename.
     *
     * @param filename  Path of the saved playlist.
     * @param maxAgeMs  Maximum age, in milliseconds, that the file can
     *                  remain "fresh".
     *
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMs) {
        // Returns null on cancel, failure, a stale file, a missing file or an I/O error. The
        // status set here tells callers which one happened.
        Playlist playlist = null;

        // Try to open the specified file
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The start time is taken before the load, so time spent downloading does not add
                // to the file's age.
                long startTimeMs = System.currentTimeMillis();
                loadTask.load(this, filename);

                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    setStatus(loadTask.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    // Check the file's age
                    long ageMs = startTimeMs - loadTask.timestamp;
                    // For example, with a max age of 86400000 and a file stamped 90000000 ms
                    // before the start, the age exceeds the limit and the status is STALE. A
                    // timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
                        // File is too old
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // Create a playlist based on the loaded file
                        playlist = loadTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only after the status is FRESH.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
        
            } catch (FileNotFoundException e) {
                // File not found
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save playlist to the specified filename.
     *
     * @param playlist  Playlist to save.
     * @param filename  Path of the saved playlist.
     *
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // Every path that does not reach SAVED ends in ERROR_SAVING with an error broadcast. That
        // covers a null playlist, an empty or null filename, and an IOException.
        boolean saveSucceeded = false;

        // Try to open the specified file
        if (playlist != null &&
            filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save reuses the loadTask field. onDestroy leaves it running because the status
            // is SAVING, but a cancel intent still marks it cancelled.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    saveSucceeded = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
        
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saveSucceeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the status.  The value is written to SharedPreferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts; the preference value serves the static
        // queries.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Send an intent to broadcast that a playlist has been saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
        // Filename
        responseIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * Write a PlaylistStatus to SharedPreferences.  The names of
     * the enum values are saved, not the values themselves.
     */
    private void saveStatus(final String key,
                            final PlaylistStatus status) {
        // Get shared preferences
        SharedPreferences prefs =
            this.getSharedPreferences(SHARED_PREFS_NAME,
                                      Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Send an intent to indicate that an error occurred while
     * loading, expanding or saving.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        // Action
        Intent responseIntent = new Intent();
        // The status in the broadcast is the one the caller has just set.
        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
        // PlaylistStatus
        responseIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            // Filename
            responseIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            // Playlist ID
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(responseIntent);
    }
}
