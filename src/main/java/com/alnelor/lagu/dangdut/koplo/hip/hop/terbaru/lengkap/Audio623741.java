/*
 * Runs a single audio playlist screen: it gets its playlist from a playlist-manager service, binds
 * to a playback service and a cache service, and mirrors playback into a transport bar and a list
 * of tracks. Playlists arrive as local broadcasts (loaded, not loaded, expanded, error), get the
 * saved shuffle and repeat modes stamped on them, take over the service's current track through
 * transferPlaybackState, and are then handed to the list adapter. Playback changes come back as
 * broadcasts handled by AudioServiceReceiver, while a one-second runnable and a blink helper
 * animate the time display. onStart binds and registers, and onStop saves, cancels, unbinds and
 * unregisters, so the two must stay balanced.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

//--------------------------------------------------------------------------------------------------
public class Audio623741 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
//--Constants------------------------------------------------------------------------------------------

    // Dialog identifiers
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids go through showDialog, onCreateDialog and onPrepareDialog. DIALOG_PROGRESS is taken
     * down with removeDialog rather than dismissed, so each later showDialog builds it again and
     * runs onPrepareDialog, which is where the metadata fetch starts.
     */
    static final int DIALOG_PROGRESS = 3;

//--Statics--------------------------------------------------------------------------------------------

    // Context menu group IDs
    private static final int CTX_RINGTONE = 1;
    /**
     * Each context menu entry carries one of these values as its group id and the playlist
     * position as its item id, so onContextItemSelected gets both the action and the track back
     * from a single MenuItem.
     */
    private static final int CTX_NOTIFICATION = 2;
    private static final int CTX_ALARM = 3;
    private static final int CTX_SHARE = 4;
    private static final int CTX_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected, but onCreateItemContextMenu adds only
     * the track info, ringtone, notification, alarm and share entries.
     */
    private static final int CTX_CACHE_AND_PLAY = 11;
    private static final int CTX_CACHE_AUDIO = 12;
    private static final int CTX_CANCEL_DOWNLOAD = 13;
    private static final int CTX_START_LOCAL_PLAYBACK = 14;
    private static final int CTX_START_STREAM_PLAYBACK = 15;
    private static final int CTX_PAUSE = 16;
    private static final int CTX_STOP = 17;
    private static final int CTX_RESET = 18;
    private static final int CTX_CLEAR_CACHE_ITEM = 19;

    // Request codes
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Media player preferences
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * The two mode keys live in the shared file opened by getSettingsPrefs. The other three live
     * in this activity's own getPreferences file. Modes are written as enum names and read back
     * with valueOf, so renaming an enum constant breaks values saved earlier.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * PREF_LIST_INDEX is read back by restoreListPosition. The current track and player state keys
     * are written in saveListPosition and are not read anywhere in this class.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity, including ones recreated after a rotation, asks
     * the same checker in isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

//--Members----------------------------------------------------------------------------------------

    // Resource id of the app name, used in share texts
    int appNameResId = -1;

    // Permission code to be used when requesting permission, in order to know
    // which operation was affected by the user's decision.
    private int pendingPermissionCode = -1;
    /**
     * -1 means nothing pending. It holds the playlist position of the item,
     * not a RingtoneManager type.
     */
    private int pendingRingtonePosition = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Reusable Toast
    private Toast toast = null;

    // Tint colors
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Both colours keep this starting value until applyThemeColors runs, at the end of onCreate
     * and again from onToolbarSwatchReady. The shuffle and repeat icon updaters read these fields,
     * so an icon updated before then gets the starting value.
     */
    private int secondaryColor = 0xDFFFFFFF;

    // True if the service is bound
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected fires. onStart checks it so
     * that no second bind is issued while one is pending, and onStop unbinds when either flag is
     * set.
     */
    private boolean bindRequested = false;

    // Services
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected and cleared in onStop. Every use is null-checked,
     * and several context actions fall back to sending an intent to the cache service while it is
     * null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Only ever cleared, in cacheConnection.onServiceDisconnected.
     */
    private AudioCacheController cacheController;

    // Main data object
    private Playlist playlist;
    /**
     * When true, updateAdapter or onServiceConnected starts the track at index 0 once both a
     * playlist and the service are present, and then clears it. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;

    // Track info objects
    private View trackInfoView;
    /**
     * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog when the info
     * dialog is shown, and carried across recreation through onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's scroll view. onSaveInstanceState takes it from the view, and
     * onPrepareDialog puts it back with a posted scrollTo after the description is set.
     */
    int trackInfoScrollY;

    // Status text
    private String statusText;

    // Cache service connection flag
    private boolean cacheBound;

    // Menu options
    private boolean shareActionEnabled = true;
    /**
     * Each menu flag gates both adding an entry in onCreateItemContextMenu and acting on it in
     * onContextItemSelected. shareActionEnabled instead decides whether the toolbar share action
     * stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Top bar
    private TextView currentTimeView;
    /**
     * These views are looked up lazily and cached. trackTitleView and seekBar are reset to null in
     * onStop, and trackTitleView also in playTrackAt, so the next use finds them again.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility state that the blinker switches to on its next tick.
     */
    private boolean timeVisible = false;

    // Toolbar color
    private int toolbarColor;

    // True if this activity is showing information about the currently selected track
    boolean showingTrackInfo;
    /**
     * Item whose info the progress dialog is fetching. It is set before
     * showDialog(DIALOG_PROGRESS), cleared when a result or error arrives, and parcelled in
     * onSaveInstanceState so a recreated activity can start the fetch again.
     */
    AudioItem pendingItem;

    /**
     * Only one fetch is tracked at a time. It is cancelled, with interruption, when the progress
     * dialog is cancelled and in onDestroy.
     */
    MetadataTask metadataTask;

    /**
     * Started each time the cache service connects and cancelled in onStop, which also makes
     * doInBackground's loop exit early.
     */
    private CacheSyncTask cacheTask;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here by
     * background listeners run on the UI thread, where dialogs and toasts have to be touched.
     */
    private final Handler handler = new Handler();

    /**
     * volatile so a read on another thread sees the latest write. hasChangedHtml compares a live
     * item's URI against it, and it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // True if the playlist can be expanded from its track resources
    private boolean playlistExpandable;

    // Display rotation at creation time
    private int displayRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none. It
     * is used at most once, by whichever of updateAdapter or onServiceConnected gets to it first,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // RecyclerView objects
    protected RecyclerView recyclerView;
    /**
     * layoutManager gives saveListPosition the first fully visible row and lets
     * restoreListPosition scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Indicating that the refresh animation should start when the refresh action is ready
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * startProgressWhenReady records that an animation was asked for before that item existed, and
     * both are kept in the instance state.
     */
    private boolean needRefreshAction;

    // Menu items
    private MenuItem refreshMenuItem;

    // Blinks the current time while paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the visibility; stopping it forces the time visible again so it is
            // never left hidden.
            if (currentTimeView != null) {
                // timeVisible holds the state to switch to. Starting from false, the first tick
                // hides the time, the second shows it, and so on.
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Returns null only when the preferences object is null. When the key is missing, the default
     * name gives SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text is not the
     * name of a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode savedMode = null;

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            savedMode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return savedMode;
    }

    /**
     * Same as getSavedShuffleMode, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode savedMode = null;

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            savedMode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return savedMode;
    }

    /**
     * The saved preference always wins when the preferences are available, so the playlist, the
     * service and the SEQUENTIAL default are consulted only when getSavedShuffleMode returned
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: saved preference, then this playlist, then the service's mode,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A named file rather than getPreferences, so the shuffle and repeat modes stored here are
     * shared by anything else that opens the same name, while the list position stays with this
     * activity.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition()
    {
        // A missing index reads as 0, so the first visit scrolls to the top.
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int index = state.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row fits fully on screen,
            // for example when the list is empty or one row is taller than the view. That case is
            // stored as 0.
            int index = 0;

            // Find first completely visible item index
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        // For example, a playlist whose current index is 5 and state Paused stores
                        // currentTrack=5 and playerState="Paused".
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the index is on disk before onPause returns
                    // and is ready for restoreListPosition when the list is next filled.
                    editor.commit();
                }
            }
        }
    }

//--Inner Classes-----------------------------------------------------------------------------------

    private static boolean isStorageMounted()
    {
        // Only MEDIA_MOUNTED counts. A card mounted read-only reports MEDIA_MOUNTED_READ_ONLY and
        // gives false, so sendSetRingtone refuses in that case.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Checks whether the cached file with the given name exists on disk. */
    private boolean isCachedFileOnDisk(String fileName)
    {
        // Short-circuits before touching the disk when the service is missing or the name is null
        // or empty. Otherwise it builds the path through the cache service and asks the file
        // system whether it exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with
     * what the playback service is doing. It runs off the main thread and reads the activity's
     * playlist and service fields directly.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Set whenever an entry is modified, so onPostExecute redraws the list only when
            // something changed.
            boolean cacheChanged = false;

            if (playlist != null && audioCacheService != null) {
                // canUseCache comes from general network availability and allowCaching from Wi-Fi.
                // With no network at all, every downloaded flag below is cleared, because the file
                // check is skipped.
                boolean canUseCache = NetworkChecker.isAvailable();
                boolean allowCaching = NetworkChecker.isWifiAvailable();

                if (audioService != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is playing a different playlist, AudioItem.empty() is
                    // compared against instead of the service's item, and playingPlaylist is
                    // false, so no item below is treated as the one playing.
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling the task in onStop
                    // stops it between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Two fields can disagree. A set downloaded flag with no file
                                // behind it is cleared. A DOWNLOADED state without the flag gets
                                // the flag when the file exists and is reset to NONE when it does
                                // not.
                                if (cacheItem.downloaded) {
                                    // Make sure the downloaded file is still there
                                    if (!(canUseCache && isCachedFileOnDisk(cacheItem.fileName))) {
                                        audioCacheService.setDownloadedFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && isCachedFileOnDisk(cacheItem.fileName)) {
                                        audioCacheService.setDownloadedFlag(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // The state is read from the entry fetched above, after any flag
                                // or status change made just before.
                                CacheItem.CacheState state = cacheItem.state;

                                // Do we still want to download?
                                if (allowCaching && state == CacheItem.CacheState.QUEUED) {
                                    // QUEUED entries are started only when Wi-Fi is available and
                                    // the item is cacheable and not a live stream. On mobile data
                                    // they stay queued.
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !itemIsCurrent)) {
                                    // Stop playing. Cache service will just be tracking it, it won't be playing it.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current item gets its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other service
                            // state its status is left alone.
                            if (playingPlaylist && itemIsCurrent) {
                                // Playing state
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;

                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }

                                    audioCacheService.setStatus(uri, state);
                                    cacheChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No player service. These updates will simply remove items from cache
                    // that aren't downloaded, or mark cached items as downloaded if appropriate.
                    int itemCount = playlist.size();
                    // Same reconciliation as above, without the playback part, because there is no
                    // service to ask.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (canUseCache && isCachedFileOnDisk(cacheItem.fileName)) {
                                        // continue skips setting cacheChanged, so entries that
                                        // already agree with the disk cause no redraw.
                                        continue;
                                    }
                                    audioCacheService.setDownloadedFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && isCachedFileOnDisk(cacheItem.fileName)) {
                                        audioCacheService.setDownloadedFlag(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when the flag or the state was changed above.
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // A cancelled task's result is ignored. Otherwise the whole list is redrawn so the
            // rows show the new cache states.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Metadata listener that passes a result to showTrackInfo and, on error, closes the progress
     * dialog and shows the error string.
     */
    private class RemoteInfoListener implements MetadataTask.Listener
    {
        private Audio623741 activity;
        private AudioItem item;

        /**
         * Holds the activity and the item whose info was requested.
         */
        public RemoteInfoListener(Audio623741 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * showTrackInfo posts its own UI work to the handler, so this call works from any thread.
         */
        @Override
        public void onMetadataResult(ResolvedTrack info)
        {
            // Create and show track info dialog
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(final int stringId)
        {
            // Posted to the handler so the dialog removal, the field resets and the toast run on
            // the main thread whatever thread reports the error.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        activity.removeDialog(DIALOG_PROGRESS);
                        activity.metadataTask = null;
                        activity.pendingItem = null;

                        // Warn the user
                        Toast.makeText(activity, stringId, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Same shape as RemoteInfoListener: results go to showTrackInfo, and errors close the spinner
     * and show a toast.
     */
    private class TrackInfoListener implements MetadataTask.Listener
    {
        private Audio623741 activity;
        private AudioItem item;

        /**
         * Holds the activity and the item whose info was requested.
         */
        public TrackInfoListener(Audio623741 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * showTrackInfo posts its own UI work to the handler.
         */
        @Override
        public void onMetadataResult(ResolvedTrack info)
        {
            // Create and show track info dialog
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(final int stringId)
        {
            // Posted so the dialog and toast are touched on the main thread.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        activity.removeDialog(DIALOG_PROGRESS);
                        activity.metadataTask = null;
                        activity.pendingItem = null;

                        // Warn the user
                        Toast.makeText(activity, stringId, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private static String getEventName()
    {
        // Evaluates to "audio_event". Callers in this class discard the value.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display strings. Any other value throws
     * IllegalArgumentException. The callers here pass only the types chosen in
     * onRequestPermissionsResult and setRingtoneWithPermission.
     */
    private String getRingtoneTypeName(int type)
    {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(stringId);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title used for analytics, taken from this screen's title string.
        return getString(R.string.Audio623741_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type label reported to analytics.
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        // This is the list screen, not a detail screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names the base activity can treat as parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the key "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returns false for the base activity's custom window colour option.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Turns the toolbar on in the base activity.
        return true;
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the music_controls view stub, the recycler and contentAdLayout,
        // because onCreate looks them up by these ids.
        setContentView(R.layout.audio_main);
    }

    private boolean hasChangedHtml(String newHtml)
    {
        // True only for a non-null string that differs from lastBadHtml. For example, with
        // lastBadHtml null, any non-null URI gives true, and null input always gives false.
        boolean ret = false;

        if (newHtml != null) {
            if (!(newHtml.equals(lastBadHtml))) {
                ret = true;
            }
        }
        return ret;
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view cannot be found, so onSaveInstanceState still
        // saves the latest title and the Stopped handling can compare against it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Sets the current time text in the player. */
    private void setCurrentTimeText(String timeText)
    {
        // Looked up lazily because the view comes from the inflated control stub. The blinker and
        // stopBlinking use the same cached field.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /** Sets the total time text in the player. */
    private void setTotalTimeText(String timeText)
    {
        // Looked up lazily like the other time view. updatePlaybackUi fills it from the service's
        // duration.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    @Override
    public void onBackPressed() {
        // Only calls the base implementation.
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor)
    {
        // Save color
        if (toolbarColor != -1) {
            // A toolbarColor of -1 skips this block and leaves the control bar's background as it
            // is. The tint below is applied either way, and a tintColor of -1 makes
            // applyThemeColors use the theme.
            this.toolbarColor = toolbarColor;
            // The control bar is looked up each time and null-checked, since it comes from a view
            // stub that may not have inflated.
            LinearLayout controlsHolder = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsHolder != null) {
                controlsHolder.setBackgroundColor(this.toolbarColor);
            }
        }

        // Apply tint color
        applyThemeColors(tintColor);
    }

    /**
     * Does not call super, so the base class's handling of this callback is skipped for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Not used
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Base handling runs first, then a content ad is placed in contentAdLayout. onCreate
        // places one too.
        super.onDelayedAdLoad();

        // Ads can be loaded
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private void loadPlaylist(long maxAgeInMillisecs)
    {
        // The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles. A NOT_LOADED reply leads to expandPlaylist.
        Intent intent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager.action.LOAD",
                null,
                this,
                Audio623741_PlaylistManager.class);

        // Add extras
        intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME", "Audio623741_playlist.json");
        // Maximum age of the saved playlist file in milliseconds. onCreate passes 86400000, which
        // is one day, or 0 while a track info dialog is open or being prepared, and onRestart
        // passes 1000*60*60*24, the same day.
        intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);

        // Start the playlist manager
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Builds a fresh playlist from the track resource arrays. The manager answers with
        // PLAYLIST_EXPANDED, or with an ERROR broadcast carrying ERROR_EXPANDING, and both stop
        // the refresh animation.
        Intent intent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio623741_PlaylistManager.class);

        // Bundle properties of the Playlist we wish to create
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio623741/playlist_6";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        // The new list takes the current modes, and the receiver stamps them again after
        // expansion.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is this class's name, the same id given to the resource-built playlist in
        // onCreate.
        expander.id = getClass().getName();

        // Hand the playlist to the playlist manager
        Audio623741_PlaylistManager.setCurrentPlaylist(expander.build());

        // Add extras
        intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623741_track_files);
        intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623741_track_titles);
        intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623741_track_descriptions);
        intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623741_track_types);
        intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME", "Audio623741_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that loadPlaylist
        // reads, so the next load can use it.
        intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the playlist manager
        startService(intent);

        // Start animation
        startRefreshAnimation();
    }

    /**
     * A tintColor of -1 means take primaryColor from the toolbar theme; if the theme has no such
     * style, the previous primaryColor stays. secondaryColor starts as primaryColor and is replaced
     * by the theme's secondary text colour when present. Transport controls and times use
     * primaryColor; the shuffle and repeat indicators use secondaryColor.
     */
    private void applyThemeColors(int tintColor)
    {
        // Save the toolbar tint color
        if (tintColor == -1) {
            // A styleId of 0 is taken to mean the theme has no toolbar style, and primaryColor
            // keeps its previous value.
            int styleId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                this.primaryColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, styleId));
            }
        }
        else {
            this.primaryColor = tintColor;
        }

        // Set the same color for secondaryColor
        this.secondaryColor = this.primaryColor;

        // If the toolbar theme is present, use its secondary text
        // colour as secondaryColor
        int styleId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        // The current primaryColor is passed as a fallback to the secondary colour lookup.
        if (styleId != 0) {
            this.secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, styleId), this.primaryColor);
        }

        // Transport controls
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position leaves the menu empty. A valid position with a null item gets a
        // generic header and no track info entry, but the ringtone, notification, alarm and share
        // entries may still be added.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CTX_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so devices reporting PHONE_TYPE_NONE never
            // see it.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CTX_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CTX_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CTX_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CTX_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so it stops on its
     * own after a pause or stop. updatePlaybackUi posts it again when playback runs.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means no position. The -1 is still passed to setProgress,
                    // and the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

//--UI--------------------------------------------------------------------------------------------

    private boolean hasTelephony()
    {
        // Defaults to true when there is no TelephonyManager. Only a phone type of
        // PHONE_TYPE_NONE, as on a tablet without cellular, gives false.
        boolean ret = true;

        TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null) {
            int phoneType = telMan.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                ret = false;
            }
        }

        return ret;
    }

    private boolean canWriteSettings()
    {
        boolean ret = true;

        // Settings.System.canWrite exists from API 23 (M). Below that the check is skipped and the
        // permission is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }

        return ret;
    }

    /**
     * A single Toast is reused, so quick messages replace each other instead of queueing. Null or
     * empty text shows nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // SHUFFLE reorders the list. SEQUENTIAL only sets the mode field, and no reordering call
        // is made here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's active list gets the same mode. It is shuffled only when there is no
        // activity playlist or hasSameOrder reports that its order differs from the activity's
        // list.
        Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }

        // Redraws the rows, since their order may have changed.
        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        // Update icon
        updateShuffleIcon(mode);

        // Save pref
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes at once, so getShuffleMode reads the new value on the next call.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Show a message if desired
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service is told through its setter, while the activity's playlist only has its field
        // set.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update icon
        updateRepeatIcon(mode);

        // Save pref
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Saved as the enum name and read back by getSavedRepeatMode.
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show a message if desired
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isPlayingPlaylist()
    {
        // False when either the service or the playlist is missing. The receiver, the buttons and
        // the seek bar use this as their gate for acting on playback.
        boolean ret = false;

        if (audioService != null && playlist != null) {
            ret = playlist.isSameAs(audioService.getPlaylist());
        }

        return ret;
    }

    private void updateAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter, passing this activity for its context and listener
        // roles. Later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            // No adapter yet; initialize it
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623741));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition before any auto-play.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // The requested track starts only when the service is stopped, or paused on some other
            // playlist. For example, with autoPlayTrack 3 and the service paused on this same
            // list, nothing starts and the pause is kept. autoPlayTrack is reset to -1 either way.
            if (autoPlayTrack >= 0) {
                // Start the requested track unless something else is playing
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // Reset for next time
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play the method returns here. pendingAutoPlay is already
                // false on this path.
                if (!pendingAutoPlay) {
                    return;
                }

                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(0);
                }
            }

            // Reset for next time
            pendingAutoPlay = false;
        }
    }

//--Dialogs---------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps a recreated activity
                                // from showing the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a fetch is running. Cancelling with interruption and
                        // removing the dialog means the next request builds a new spinner and
                        // starts a new task.
                        if (metadataTask != null) {
                            // Cancel the task
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // Runs each time a managed dialog is about to be shown, so the fields are filled and the
        // fetch is started from the current state every time.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set, which showTrackInfo does just before
                // showDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    final ScrollView scrollView;

                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section works the same way: a non-empty string shows its
                    // heading, divider line and text, and a null or empty one hides all three with
                    // GONE so they take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // This section holds the stream status text built in showTrackInfo. It is
                    // hidden when showTrackInfo had no metadata and set it to an empty string.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Show saved scroll pos
                            if ((scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview)) != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // Preparing this dialog is what starts the fetch, so showDialog(DIALOG_PROGRESS)
                // with pendingItem set both shows the spinner and launches a task.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // Live streams are fetched only when their URI differs from lastBadHtml.
                        // When it is equal, the info is shown at once without stream metadata.
                        if (hasChangedHtml(item.uri)) {
                            pendingItem = item;

                            // Read the stream's metadata
                            ResolveTrackCallback infoListener = new ResolveTrackCallback(this, item);
                            // Kept in metadataTask so cancelling the spinner or onDestroy can
                            // cancel the task.
                            RemoteMetadataTask task = new RemoteMetadataTask(infoListener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            // No metadata for this stream; show its info now
                            if (handler != null) handler.post(new ShowTrackInfoTask(this, item));
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoLoadedCallback infoListener = new TrackInfoLoadedCallback(this, item);

                        // Bundled assets are opened as file descriptors. For example, folder
                        // "music" and URI "a.mp3" open "music/a.mp3". openFd throws IOException
                        // when the asset is missing or cannot be opened as a file descriptor.
                        if (item.isAsset()) {
                            // Asset; try to load
                            AssetMetadataTask task = new AssetMetadataTask(infoListener);
                            metadataTask = task;
                            try {
                                String filename = item.uri;
                                // The playlist is null while a restored dialog waits for it to load.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                task.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;

                                // On failure the progress dialog goes and a toast tells the user.
                                // This is posted so it runs after this prepare call returns.
                                if (handler != null) {
                                    handler.post(new TrackInfoFailedTask(this));
                                }
                            }
                        } else {
                            // Remote audio
                            StreamMetadataTask task = new StreamMetadataTask(infoListener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        // With nothing to fetch, the spinner is removed once this prepare call has
                        // returned.
                        handler.post(new NoPendingItemRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Request codes here are the CTX_RINGTONE, CTX_NOTIFICATION and CTX_ALARM group ids passed by
     * setRingtoneWithPermission, so they must stay distinct from codes the base class handles.
     * pendingRingtonePosition holds the playlist position; the case decides the ringtone type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            // Each case maps the request code back to its ringtone type and uses the position
            // saved before the request.
            case CTX_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    sendSetRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CTX_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    sendSetRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CTX_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    sendSetRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset these
        pendingPermissionCode = -1;
        // The reset also runs after request codes handled by the base class in the default branch.
        pendingRingtonePosition = -1;
    }

    private void stopBlinking()
    {
        // Stops the blinking and makes the time visible again, so a stop between ticks never
        // leaves it hidden. Nothing happens while either object is missing.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when the app can't write system settings (API 23+). The group and position are stored
     * so onActivityResult can finish once the user returns from the system screen. position is
     * the playlist position from onContextItemSelected.
     */
    private void requestWriteSettingsPermission(final int permissionCode, final int position)
    {
        // Stored before the dialog, because the answer arrives later in onActivityResult, which
        // needs both values to continue.
        this.pendingPermissionCode = permissionCode;
        this.pendingRingtonePosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes; request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the system write-settings screen for this app.
                        // onActivityResult checks canWriteSettings again rather than trusting
                        // resultCode.
                        intent.setData(Uri.parse("package:" + "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // No; permission denied
                        pendingPermissionCode = -1;
                        pendingRingtonePosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Permission denied
                pendingPermissionCode = -1;
                pendingRingtonePosition = -1;
            }
        });
    }

    /**
     * Second gate: storage permission. pendingPermissionCode doubles as the runtime request code,
     * so onRequestPermissionsResult can tell which sound type was asked for. As above, position is
     * a playlist position.
     */
    private void setRingtoneWithPermission(final int permissionCode, final int position)
    {
        this.pendingPermissionCode = permissionCode;
        // Also called again from onActivityResult after write-settings access is granted, so both
        // fields are set again here on every call.
        this.pendingRingtonePosition = position;

        // Verify that the app has permission to write during the ringtone assignment.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True when the user denied the permission before without choosing not to be asked
            // again. In that case an explanation is shown before the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation to the user
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes; request permission
                                ActivityCompat.requestPermissions(Audio623741.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // No; permission denied
                                pendingPermissionCode = -1;
                                pendingRingtonePosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Permission denied
                        pendingPermissionCode = -1;
                        pendingRingtonePosition = -1;
                    }
                });
            } else {
                // The request is completed when the user responds with the permission dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        }
        else {
            // Permission for WRITE_EXTERNAL_STORAGE is already granted. Go ahead and set ringtone.
            switch (permissionCode) {
                case CTX_RINGTONE:
                    sendSetRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CTX_NOTIFICATION:
                    sendSetRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CTX_ALARM:
                    sendSetRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset these
            pendingPermissionCode = -1;
            pendingRingtonePosition = -1;
        }
    }

    // Show confirmation dialog
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both buttons and tells them apart by which. Back or a touch
        // outside the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

//--Playlist--------------------------------------------------------------------------------------

    /** Saves the playlist through the playlist manager. */
    private void savePlaylist()
    {
        // Same handoff as expandPlaylist: the list is published through the static setter before
        // the SAVE intent is started. This runs after each PLAYLIST_LOADED and in onStop.
        Intent saveService = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager.action.SAVE",
                null,
                this,
                Audio623741_PlaylistManager.class);

        // Add parameters
        saveService.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME", "Audio623741_playlist.json");

        // Signal the playlist manager
        Audio623741_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the playlist manager
        startService(saveService);
    }

    /** Moves the service's playback state over to the given playlist and hands it to the service. */
    private void transferPlaybackState(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list. When the service has a current list
        // that is not the same as the new one, the method returns without giving the new list to
        // the service.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Both callers assign playlist = newPlaylist first, so this compares the service's
                // list with the new one. When they are equal, the index search is skipped.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's own current index is trusted only where the new list holds the
                    // item being played at that index. Otherwise the item is looked up in the new
                    // list, first by identity and then by URI, because a reload or reshuffle can move it.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Worked case: the service is playing item X, recorded at index 4.
                            // After a reshuffle the new list holds X at 7, so getItem(4) does not
                            // match, indexOf finds 7, and setCurrentIndex(7) follows. When X is
                            // missing, -1 fails isValidIndex and the index is left unchanged.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copy playback state
                newPlaylist.playbackState = audioService.getState();
            }

            // Set playlist in service
            audioService.setPlaylist(newPlaylist);
            // The list is handed to the service even when the service had no list. Playback of the
            // next started track begins at position 0.
            audioService.startPosition = 0;
        }
    }

    /** Clears the pending track-info fetch. */
    void discardPreviousTrackInfo() {
        // Clears the same two fields that showTrackInfo clears first.
        metadataTask = null;
        pendingItem = null;
    }

    /** Readies the track-info fields for the dialog: it opens at the top. */
    void updateTrackInfoFields() {
        // A dialog opened after this starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    /** Creates the track info dialog to show information about the audio item's source. */
    void showTrackInfo(final AudioItem item, final ResolvedTrack info)
    {
        // Cleared immediately on the calling thread, which may be a background one. All view work
        // is posted to the handler.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Close the progress dialog
                    removeDialog(DIALOG_PROGRESS);

                    // Reference check: only the exact object from ResolvedTrack.empty() gives the
                    // plain title and no stream section.
                    if (info != null && info != ResolvedTrack.empty()) {
                        // Fill in the strings
                        String newLine = System.getProperty("line.separator");
                        // When the stream reports a title, it is appended after two line breaks.
                        // For example, item "Radio A" with stream title "Song B" gives "Radio A",
                        // a blank line, then "Song B". An empty stream title leaves just the item
                        // title.
                        trackInfoTitle = info.getTitle().length() > 0 ? item.title + newLine + newLine + info.getTitle() : item.title;
                        // A non-zero status reads as online. Listener counts and bitrate follow,
                        // one per line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                                + newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                                + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set empty, so onPrepareDialog hides those three
                    // sections for info built here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item itself, not from the fetched metadata.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog, because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;

                    // Show the dialog
                    showDialog(DIALOG_TRACK_INFO);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes primaryColor. SEQUENTIAL resets the shuffle
     * drawable with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // Update icon
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        // Nothing is done when the indicator view is missing.
        if (shuffleView != null) {
            int color = secondaryColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                // Any other mode gets the plain drawable in secondaryColor and returns before the
                // shared setColorFilter.
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. Active modes take primaryColor and OFF takes
     * secondaryColor. The last setColorFilter wins, so ALL_TRACKS ends up in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // Update icon
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        // Nothing is done when the indicator view is missing.
        if (repeatView != null) {
            int color = secondaryColor;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                // Any other mode gets the plain drawable in secondaryColor and returns early.
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

//--serviceConnection-----------------------------------------------------------------------------

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // bindRequested stays true until onStop, which unbinds when either flag is set.
            serviceBound = true;

            // Update UI
            updatePlaybackUi();

            // A pause that happened before binding sends no new Paused broadcast, so the blinking
            // is started here.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, gets ours without auto-start.
                    if (activePlaylist == null || activePlaylist.size() == 0) {
                        // Start new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    } else {
                        // When the service already holds a matching list, the activity takes the
                        // service's object, so both share one current index and state, and the
                        // adapter is switched to it.
                        if (playlist.isSameAs(activePlaylist)) {
                            // Service has a playlist that matches ours; ours becomes theirs
                            playlist = activePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(activePlaylist);
                            }
                        }
                    }

                    // Here the auto-play track starts whatever the service's state. updateAdapter
                    // instead starts it only when the service is stopped or paused on another
                    // list.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // Refreshed after binding because getShuffleMode and getRepeatMode can fall back to
            // the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The order matters: the shared cache file is selected, this screen's file is merged
            // into it, and only then does the sync task reconcile entries against the disk.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio623741_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The cache connection's bound flag and controller are cleared. audioCacheService
            // itself is cleared in onStop.
            cacheController = null;
        }
    };

//--Receivers-------------------------------------------------------------------------------------

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so events
     * from another screen's list leave this UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String message;

            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.STATE");
                intent.getIntExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws on a name that is not a PlaybackState constant, and on a null
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button is shown while preparing, before sound starts, and the
                        // time is reset to 0:00.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared unless it is already the no_track text. For
                        // example, a title "Song" becomes empty, and "no track" stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear title
                            message = "";
                            setTrackTitle(message);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The progress runnable stops on its own at its next tick, because the
                        // service no longer reports playing.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position comes in milliseconds, the same unit as the seek bar's
                    // max.
                    int seekPos = intent.getIntExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. While the service is stopped, a real
                // title is blanked, unless the current title is already the no_track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear title
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.ERROR".equals(action)) {
                message = intent.getStringExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    // A null message leaves the title unchanged.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * onReceive is empty.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Both actions reach this receiver, but neither branch does anything.
            if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Was the playlist loaded?
            if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // unpause is worked out from the old playlist, before the field is replaced: it is
                // true when the service has no list or is holding this activity's current one.
                boolean unpause = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSameAs(playlist)) {
                        unpause = true;
                    }
                }

                // Captured before the playlist field is replaced, because both getters can fall
                // back to that field.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Obtain the playlist from the playlist manager
                Playlist newPlaylist = Audio623741_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Copy repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Transfer current state to new playlist
                    transferPlaybackState(playlist);

                    // Update list
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist
                    savePlaylist();

                    // unpause can only be true when audioService was non-null above, so this
                    // dereference follows that check.
                    if (unpause) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so one is built from the resource arrays.
                expandPlaylist();
            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without saving here, since the expand request
                // asked the manager to save. The refresh animation stops even when no playlist
                // came back.
                boolean unpause = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSameAs(playlist)) {
                        unpause = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Obtain the playlist from the playlist manager
                Playlist newPlaylist = Audio623741_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Transfer current state to new playlist
                    transferPlaybackState(playlist);

                    // Update list
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (unpause) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING is acted on,
                    // by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

//--onOptionsItemSelected-------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;

        switch (item.getItemId())
        {
            case R.id.share:
                String message = "";

                // When the service has a track, the message is the listening_to text around the
                // now-playing text, followed by the item's URI when it can be shared. For example,
                // "Song" with a shareable item gives the listening_to text for "Song", a space,
                // then the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!(nowPlayingText.equals(getString(R.string.no_track)))) {
                            message = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without a service track, the playlist's current item is described
                        // instead.
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }

                // When everything above gave an empty message, the app's label is shared.
                if (message.length() == 0) {
                    // Nothing playing, so share description of app instead...
                    message = getString(R.string.listening_to, ItemLabelHelper.getLabel(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                ret = true;
                break;

            case R.id.refresh:
                // Save scroll position
                saveListPosition();

                // Start expanding the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                ret = true;
                break;

            case R.id.goto_current_track:
                // This always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop is sent as an intent to the service's own class using the service's
                    // stop action.
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                ret = true;
                break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Returns false, so the base class is also offered the shuffle item.
                ret = false;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ret = false;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist ret stays false and the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;

            default:
                break;
        }

        return ret || super.onOptionsItemSelected(item);
    }

    private void startRefreshAnimation()
    {
        // When the menu is not built yet, the request is remembered, and onCreateOptionsMenu
        // starts the animation once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // Start once the refresh action is available
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Also clears any pending request, so a later menu build does not start the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action, or remove it
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists and is removed from the menu
        // otherwise.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Prepare the Screen's standard options menu to be displayed.  This is
     *  called right before the menu is shown, every time it is shown.  You can
     *  use this method to efficiently enable/disable items or otherwise
     *  dynamically modify the contents. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu current;
        MenuItem currentItem;

        int id = -1;

        // Shuffle
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            current = shuffleItem.getSubMenu();
            if (current != null) {
                // The checked items follow getShuffleMode and getRepeatMode each time the menu is
                // shown, so changes from the indicator buttons show up in the menu.
                id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                currentItem = current.findItem(id);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        // Repeat
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            current = repeatItem.getSubMenu();
            if (current != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        // OFF and any other mode both check the repeat-off item.
                        id = R.id.repeat_mode_off;
                        break;
                }

                currentItem = current.findItem(id);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void updatePlaybackUi()
    {
        // Looked up on every call, because onStop resets the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service is playing this activity's playlist.
            // Otherwise everything is reset and disabled in the else branch.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's text only when no title is shown
                    // yet or it is the no_track text, so a custom title such as an error message
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;
                    int millis = audioService.getCurrentPosition();
                    // A position of -1 means no position and is shown as 0 and 0:00. A duration of
                    // -1 likewise shows 0:00.
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        timeText = TimeFormatter.format(millis);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    millis = audioService.getDuration();
                    setTotalTimeText((millis != -1) ? TimeFormatter.format(millis) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the one-second tick. The runnable keeps itself going while
                        // playback continues.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set from code by the tick or by
                        // broadcasts does not call seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Shows the pause button while playing and the play button otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Rows are redrawn so no row stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing counts only while the service is playing this activity's playlist. Exactly one
        // of the play and pause buttons is visible afterwards.
        if (playing && isPlayingPlaylist()) {
            playing = true;
        }
        else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

//--onClick---------------------------------------------------------------------------------------

    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }

        Intent audioActionIntent = null;
        // A local copy so that every branch below uses the same list reference.
        Playlist playlist = this.playlist;

        switch (v.getId())
        {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this list to the service and starts it at the list's current
                    // index. Without a playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Player is tracking the playback
                    audioActionIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    audioActionIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.TRACK_INDEX", index);
                    audioActionIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYER_TYPE", 0);
                    startService(audioActionIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    audioActionIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioActionIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    audioActionIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioActionIntent);
                }
                break;

            case R.id.prev:
                // While this list is playing, the service moves back. Otherwise only the selected
                // row moves, without starting playback.
                if (isPlayingPlaylist()) {
                    audioActionIntent = new Intent(audioService.getRewindAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioActionIntent);
                } else {
                    // Go to previous item in the playlist
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                // While this list is playing, the service skips ahead. Otherwise the list advances
                // as a manual step and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    audioActionIntent = new Intent(audioService.getSkipAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioActionIntent);
                } else {
                    // Advance playlist
                    if (playlist != null) {
                        playlist.next(Playlist.TriggerType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes and shows a toast for the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast each
                // time.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

//--onContextItemSelected-------------------------------------------------------------------------

    /** Called when a context menu item is selected. */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handle item selection
        int index = item.getItemId();

        // getItemId carries the playlist position set in onCreateItemContextMenu; -1 goes to the
        // base class.
        if (index != -1) {
            AudioItem selectedItem;
            Intent intent;
            String message;

            // The group id picks the action, and index is the playlist position set when the menu
            // was built.
            switch (item.getGroupId()) {
                case CTX_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Ringtone entries pass two gates: write-settings access first, through
                        // the system screen when missing, then the storage permission in
                        // setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CTX_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CTX_RINGTONE, index);
                        }
                    }
                    return true;

                case CTX_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CTX_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(CTX_NOTIFICATION, index);
                        }
                    }
                    return true;

                case CTX_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CTX_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(CTX_ALARM, index);
                        }
                    }
                    return true;

                case CTX_SHARE:
                    if (shareMenuEnabled) {
                        intent = null;
                        // The share text comes from describeTrack for the selected row. A missing
                        // playlist or item shows an error toast and shares nothing.
                        selectedItem = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                message = describeTrack(selectedItem);

                                if (message.length() == 0) {
                                    // Nothing to describe. So just share the description of the app...
                                    message = getString(R.string.listening_to, ItemLabelHelper.getLabel(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;

                case CTX_TRACK_INFO:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Setting pendingItem before showDialog matters, because
                            // onPrepareDialog reads it to pick and start the metadata task.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    return true;

                case CTX_CACHE_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // A fresh request code keeps this PendingIntent distinct from others,
                            // so extras from an earlier one are not reused.
                            int requestId = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio623741_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that reloads this
                            // playlist file, next to the playlist id and manager prefix.
                            Intent loadIntent = Audio623741_PlaylistManager.createLoadIntent(this, "Audio623741_playlist.json");
                            playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    // The cache service downloads the item and is given the
                                    // autoplay intent. When the service is not bound, the same
                                    // request is sent as a DOWNLOAD intent with the autoplay
                                    // intent.
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheUriIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheUriIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.FROM_URI", audioItem.uri);
                                    cacheUriIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.AUTOPLAY", true);
                                    cacheUriIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheUriIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }

                case CTX_START_LOCAL_PLAYBACK:
                case CTX_START_STREAM_PLAYBACK:
                    // Local and stream playback both go through playTrackAt.
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case CTX_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only on the current item of this list while the
                        // service is playing it. Other rows are ignored.
                        if (playingPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }

                case CTX_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }

                case CTX_RESET: {
                    if (audioService != null && playlist != null) {
                        String uri = null;
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // For the current track, playback seeks to 0 and the cached position is
                        // reset. For any other row only the cached position is reset, which needs
                        // the cache service.
                        if (playingPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                uri = playlist.getUri(index);
                                audioCacheService.setPosition(uri, 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else if (audioCacheService != null) {
                            uri = playlist.getUri(index);
                            audioCacheService.setPosition(uri, 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                case CTX_CACHE_AUDIO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        // Only cacheable, non-live items are downloaded, directly when the cache
                        // service is bound, otherwise through a DOWNLOAD intent without autoplay.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(audioItem.uri);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    return true;
                }

                case CTX_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service. There is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }

                case CTX_CLEAR_CACHE_ITEM: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes through the bound service, or through a DELETE intent
                            // when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.FROM_URI", audioItem.uri);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            // Unknown menu selection
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                // See if permission was granted
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingRingtonePosition != -1) {
                        // Permission granted
                        setRingtoneWithPermission(pendingPermissionCode, pendingRingtonePosition);
                    }
                } else {
                    // Permission not granted, so just write it off
                    pendingPermissionCode = -1;
                    pendingRingtonePosition = -1;
                }
                break;
            }
        }

        // The base class also receives every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void sendSetRingtone(int itemIndex, int type)
    {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony present for the ringtone type only. Each failure shows its own toast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (selectedItem != null) {
                    // Can't set an internet audio stream as a ringtone...
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone needs a phone
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set it in a service so that it doesn't hang the UI
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist folder and the ringtone type go to the ringtone
                    // service.
                    serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String describeTrack(AudioItem item)
    {
        // Builds "title (album, artist, year)" from whichever parts are non-empty, joined by ", ",
        // then adds the URI when it can be shared. For example, title "T" with only artist "A"
        // gives "T (A)". With no title the message is just the URI.
        String artist, album, year;
        String message = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                message = item.title;

                album = item.album;
                artist = item.artist;
                year = item.year;

                if ((album != null && album.length() > 0) ||
                        (artist != null && artist.length() > 0) ||
                        (year != null && year.length() > 0)) {
                    message += " (";
                    boolean albumExists, artistExists, yearExists;

                    albumExists = (album != null && album.length() > 0);
                    artistExists = (artist != null && artist.length() > 0);
                    yearExists = (year != null && year.length() > 0);

                    if (albumExists) {
                        message += album;

                        if (artistExists) {
                            message += ", " + artist;
                        }

                        if (yearExists) {
                            message += ", " + year;
                        }
                    }
                    else {
                        if (artistExists) {
                            message += artist;

                            if (yearExists) {
                                message += ", " + year;
                            }
                        }
                        else {
                            if (yearExists) {
                                message += year;
                            }
                        }
                    }
                    message += ")";
                }

                if (item.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
            else {
                // No title; see if we can share the URL
                if (item.uri != null && item.uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // The result is always wrapped in listening_to, even when the message is empty.
        message = getString(R.string.listening_to, message);

        return message;
    }

    private void playTrackAt(int index)
    {
        if (playlist != null) {
            // The current index is set even when nothing can be played, so the selection still
            // moves.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Plays only when the adapter has an item at this position and the service is present.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            // Set playlist in service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset so the next title update looks up the view again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // When not yet bound, the play intent also serves as the bind intent. The UI is
                // refreshed later from onServiceConnected.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio623741_activity_title);

        // Inflate the player controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar is inflated from the stub before any control is looked up. When
        // inflation gives null, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler and its layout manager are set up before anything can call updateAdapter or
        // restoreListPosition.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ItemLabelHelper.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A restored pending item means a fetch was under way, and that affects the
                // maximum age passed to loadPlaylist below.
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is busy loading or expanding, no new request is sent and the playlist
        // arrives by broadcast. Otherwise an expandable playlist is loaded from its file, and a
        // fixed one is built straight from resources.
        if (!Audio623741_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623741_track_types, R.array.Audio623741_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved list up to 86400000 ms old (one day) is accepted. While track
                // info is open or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Build the playlist straight from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio623741/playlist_6";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio623741_track_files,
                        R.array.Audio623741_track_titles,
                        R.array.Audio623741_track_descriptions,
                        R.array.Audio623741_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                // The resource-built list is shown at once, with no manager round trip.
                playlist = resourceExpander.build();
                updateAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only a fresh start computes the flags here. After recreation the saved values
                // are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio623741_track_types, R.array.Audio623741_track_files);
            }
            if (Audio623741_PlaylistManager.isExpanding(this)) {
                // Resumes the animation for an expansion that is still running.
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the tint is taken from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is cleared again in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy()
    {
        if (this.metadataTask != null) {
            // The task is cancelled with interruption so its listener is not acted on after the
            // activity is gone.
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        // Only the reference is dropped. Unbinding happens in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // The list position is saved on every pause.
        super.onPause();

        // Save list position
        saveListPosition();

        this.retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Parcelled only while a fetch is pending, and onCreate reads it back under the same key.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing. Otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Only the base implementation runs. Restoring the fields happens in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If this playlist is marked as expandable...
        if (playlistExpandable) {
            PlaylistStatus status;

            AdManager.reset();

            status = Audio623741_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Now expand again
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the media player service so we can communicate with it
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when binding fails, which leaves cacheBound false, so the next
        // onStart tries again.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // The receivers are registered with LocalBroadcastManager, so they see only broadcasts
        // sent inside this process. Each one is created once per start, because onStop sets it
        // back to null.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // 1) Create a filter matching the broadcast action
            final IntentFilter intentFilter = new IntentFilter("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // 2) Add other actions
            intentFilter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager.broadcast.ERROR");

            // 3) Add the category
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // 4) Create the receiver
            playlistReceiver = new PlaylistManagerReceiver();

            // 5) Register the receiver
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Usually runs before the service has connected, which leaves the controls disabled until
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Should changes be saved?
        if (playlistExpandable) {
            // The playlist is saved only when the manager is not already saving or expanding.
            if (!Audio623741_PlaylistManager.isSavingOrExpanding(this)) {
                // Save the playlist
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // Cancelling makes the sync loop exit and its result be ignored.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the media player service, also while the binding is pending
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service is unbound and its reference dropped. The next onStart binds again and
        // starts a new sync.
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; audioCacheService = null; }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are cleared so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred animation request.
        stopRefreshAnimation();
    }

    /**
     * Closes the progress dialog when a fetch was requested with no pending item.
     */
    private class NoPendingItemRunnable implements Runnable {
        private Audio623741 activity;

        public NoPendingItemRunnable(Audio623741 activity) {
            this.activity = activity;
        }

        public void run() {
            // Close the dialog
            activity.removeDialog(DIALOG_PROGRESS);
        }
    }

    /**
     * Shows the track's own title and description without fetched metadata. ResolvedTrack.empty()
     * is the exact object that showTrackInfo checks by reference for this case.
     */
    private class AssetFailureRunnable implements Runnable {
        private Audio623741 activity;
        private AudioItem item;

        public AssetFailureRunnable(Audio623741 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void run() {
            // Show what is known about the track without its metadata
            activity.showTrackInfo(item, ResolvedTrack.empty());
        }
    }
}

//--------------------------------------------------------------------------------------------------
