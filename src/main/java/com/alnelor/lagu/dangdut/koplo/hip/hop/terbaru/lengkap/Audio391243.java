/*
 * Runs a music-player screen for one playlist of audio tracks: a track list, transport buttons, a
 * seek bar and shuffle and repeat indicators. Playback happens in a bound audio service that the
 * activity drives with intents and direct calls, while a bound cache service keeps records of
 * downloaded copies and a background task reconciles those records with the files on disk. The
 * playlist is either built straight from resource arrays or loaded, expanded and saved by a
 * playlist manager service that reports back through local broadcasts. onCreate must obtain the
 * local broadcast manager before onStart registers the three receivers and binds both services,
 * and onStop undoes all of this in turn.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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

/**
 * Ties the screen's controls and list rows to the services: view clicks arrive in onClick, row
 * taps in onItemClick and long presses in onCreateItemContextMenu, and every action ends either as
 * an intent or call to the audio, cache, ringtone or playlist manager service, or as a change to
 * the shared playlist object followed by an adapter refresh.
 */
public class Audio391243
        extends
        AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Prefix of every action, extra and broadcast name below; each name built from it has to equal
     * the string used by the component at the other end, because intent actions and extra keys are
     * matched by exact string.
     */
    private static final String PACKAGE_NAME = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap";

    /**
     * Keys for extras on intents sent to the audio service and on its broadcasts; for example
     * EXTRA_TRACK_INDEX carries the playlist position to start, and EXTRA_STATE carries a
     * PlaybackState name that AudioServiceReceiver turns back into the enum.
     */
    private static final String EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE_NAME + ".extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PACKAGE_NAME + ".extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_NAME + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = PACKAGE_NAME + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PACKAGE_NAME + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";

    /**
     * Actions for starting or playing through the audio service, and for asking the cache service
     * to download or delete a file when it is not bound.
     */
    private static final String ACTION_AUDIO_START = PACKAGE_NAME + ".audio.action.START";
    private static final String ACTION_AUDIO_PLAY = PACKAGE_NAME + ".audio.action.PLAY";
    private static final String ACTION_CACHE_DOWNLOAD = PACKAGE_NAME + ".AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = PACKAGE_NAME + ".AudioCache.action.DELETE";

    /**
     * Broadcasts from the audio service; all five are added to the AudioServiceReceiver filter in
     * onStart.
     */
    private static final String BROADCAST_STATE_CHANGED = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

    /**
     * Extras for the ringtone service, filled by startSetRingtone, and the two broadcasts it can
     * send back.
     */
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = PACKAGE_NAME + ".SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = PACKAGE_NAME + ".SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = PACKAGE_NAME + ".SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PACKAGE_NAME + ".SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = PACKAGE_NAME + ".SetRingtoneService.ERROR";

    /**
     * Playlist manager actions and broadcast names carry the class name Audio391243 in the middle,
     * while the extra keys below share one common prefix.
     */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = PACKAGE_NAME + ".Audio391243.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PACKAGE_NAME + ".Audio391243.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PACKAGE_NAME + ".Audio391243.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Audio391243.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio391243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Audio391243.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio391243.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = PACKAGE_NAME + ".Audio391243.PlaylistManager.broadcast.ERROR";

    /**
     * File the playlist manager loads from and saves to; it is also put into the pending load
     * intent handed over in the cache-and-play path.
     */
    private static final String PLAYLIST_FILENAME = "Audio391243_playlist.json";
    /**
     * Name given to every playlist this activity builds, whether from resources in onCreate or as
     * the seed for expansion.
     */
    private static final String PLAYLIST_NAME = "Audio391243/playlist_3";

    /**
     * Ids for the managed dialogs: onCreateDialog builds each once and onPrepareDialog refills it
     * every time showDialog is called.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups:
    private static final int MENUGROUP_RINGTONE              = 1;
    private static final int MENUGROUP_NOTIFICATION_SOUND    = 2;
    private static final int MENUGROUP_ALARM_SOUND           = 3;
    private static final int MENUGROUP_SHARE                 = 4;
    private static final int MENUGROUP_TRACK_INFO            = 6;
    /**
     * The group id decides which action onContextItemSelected runs; the item id of each menu entry
     * is the playlist position it applies to.
     */
    private static final int MENUGROUP_CACHE_AND_PLAY        = 11;
    private static final int MENUGROUP_CACHE                 = 12;
    private static final int MENUGROUP_CANCEL_DOWNLOAD       = 13;
    private static final int MENUGROUP_PLAY                  = 14;
    private static final int MENUGROUP_PLAY_ALT              = 15;
    private static final int MENUGROUP_PAUSE                 = 16;
    private static final int MENUGROUP_STOP                  = 17;
    private static final int MENUGROUP_RESET                 = 18;
    private static final int MENUGROUP_DELETE_CACHED_FILE    = 19;

    /**
     * Used three ways: as permission request codes, as the value held in pendingRequestCode while
     * a permission flow is open, and as the switch key that picks ringtone, notification or alarm
     * sound.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Kept apart from the values 1 to 3 above so onActivityResult can recognise the return from
     * the system write-settings screen.
     */
    private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; passed as the maximum age when asking the playlist
     * manager to load the saved playlist.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    private static boolean sFirstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be navigated
     * to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; it survives recreation through the saved state and is
     * compared with the no_track string to decide whether the title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Bound playback service, set in onServiceConnected and cleared in onDestroy; handlers check
     * it for null because binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True as soon as bindService accepts the cache binding, not only once it connects; onStop
     * uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Reconciliation task started on every cache connection and cancelled in onStop.
     */
    private Audio391243.CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the text of the track-info dialog and are saved and restored with the
     * instance state, so a dialog that was showing can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; set while the progress dialog is up and saved as a
     * Parcelable so onPrepareDialog can restart the fetch after recreation.
     */
    AudioItem gettingTrackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * Compared with a live item's uri by isNewHtml to decide whether a fresh remote query is
     * needed; volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list is built by the playlist manager; it makes onStop save the playlist
     * and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service exist; consumed by
     * onServiceConnected or refreshList, whichever runs with both present.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts it then.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it together with
     * playlistExpandable and it is restored from saved state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioCacheController cacheController;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resolved once in onCreate and used to build share text from the app name when nothing else
     * is available.
     */
    int appNameResId = -1;
    /**
     * -1 means no permission flow is waiting; otherwise these hold the sound type code and list
     * position to act on once the user returns from a dialog or the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reusable Toast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Starting tints for the controls until applyTheme computes them from the theme.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested covers the gap between
     * bindService and that callback, so onStart does not bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the per-row actions; onCreateItemContextMenu adds an entry only when its flag
     * is set, and onContextItemSelected checks the flag again.
     */
    private boolean ringtoneEnabled          = true;
    private boolean notificationEnabled      = true;
    private boolean alarmEnabled             = true;
    private boolean shareEnabled             = true;
    /**
     * Keeps or removes the share action in the options menu.
     */
    private boolean optionsShareEnabled      = true;

    /**
     * Current phase of the blink, flipped on every tick of blinkTask.
     */
    private boolean blinkVisible = false;

    // Handler for Runnable instances:
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    // Auto-play track index passed in the starting intent:
    private int autoPlayTrack = -1;

    /**
     * Reacts to the audio service connecting: it records the service, redraws the controls,
     * reconciles the activity's playlist with the one the service holds, and then fires any
     * pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; get() can return null, which is why
            // audioService is checked again below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();

            if(audioService != null && isPlayingPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Share the service's copy when it holds the same playlist:
                    if(playlist.isSameAs(servicePlaylist)) {
                        // From here the activity and the service work on one playlist object, so
                        // current-index and mode changes made by either are seen by the other.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it takes the activity's,
                    // with start position 0 and auto start off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // An AutoPlayTrack from the starting intent wins over autoPlayPending. Both are
                // cleared so neither fires again on a later reconnect.
                if(autoPlayTrack >= 0) {
                    // Example: launched with AutoPlayTrack 3, the fourth row plays as soon as the
                    // service connects, and both requests are then cleared.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn after the playlist exchange because, when no stored mode
            // exists, getShuffleMode and getRepeatMode fall back to the playlist or the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Reacts to the cache service connecting: it selects the shared cache data file, merges this
     * activity's own cache file into it and only then starts CacheSyncTask, so the task works on
     * the merged records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio391243_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio391243.this;
            // The task reads the activity's playlist and both services from a worker thread and
            // redraws the list in onPostExecute when records changed.
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // audioCacheService itself keeps its value here; onStop is what clears it.
            cacheController = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view, which makes a paused track's time blink. Stopping it
     * forces the view back to visible.
     */
    private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Seek-bar updater: each run copies the service position into the bar and the elapsed-time
     * label, then posts itself again one second later while the service is playing, so the loop
     * ends by itself when playback stops or when onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(audioService == null) {
                return;
            }

            if(seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 from the service is shown as 0:00 in the label.
                if(pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                // Post the next update to the message queue:
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start so a changed player type preference applies after returning to the
        // screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action with player type 0; BIND_AUTO_CREATE creates the service
        // if it is not running.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                ACTION_AUDIO_START,
                null,
                this,
                AudioService.class
            );
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the return value of bindService, so a refused bind leaves it false and
        // the next onStart tries again.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Initialize receivers:
        if(audioServiceReceiver == null) {
            // Each receiver is created and registered at most once per start, since onStop sets
            // its field back to null after unregistering.
            final IntentFilter ifilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            ifilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            ifilter.addAction(BROADCAST_POSITION_CHANGED);
            ifilter.addAction(BROADCAST_TRACK_CHANGED);
            ifilter.addAction(BROADCAST_ERROR);
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, ifilter);
            }
        }

        if(setRingtoneReceiver == null) {
            final IntentFilter ifilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            ifilter.addAction(BROADCAST_RINGTONE_ERROR);
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ifilter);
            }
        }

        if(playlistManagerReceiver == null) {
            final IntentFilter ifilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            ifilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            ifilter.addAction(BROADCAST_PLAYLIST_SAVED);
            ifilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            ifilter.addAction(BROADCAST_PLAYLIST_ERROR);
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, ifilter);
            }
        }

        // Draws the controls from what is known now; onServiceConnected draws them again once the
        // service is available.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only a playlist that came from the playlist manager, and only while the manager is
        // neither saving nor expanding.
        if(playlistExpandable && !Audio391243_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache checking task:
        if(cacheTask != null) {
            // cancel(true) also interrupts the worker thread; doInBackground checks isCancelled
            // between items.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind audio service, also while its binding is pending:
        if(serviceBound || bindRequested) {
            // A bind that is still pending also needs unbindService, which is why bindRequested is
            // checked as well.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) { unbindService(cacheServiceConnection); cacheBound = false; audioCacheService = null; }

        // Unregister intent receivers:
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so setTrackTitle and updateControls look the views up again after the next
        // start.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears progressWhenReady, so a menu built later does
        // not restart it.
        hideRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save list position:
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist needs work here: an EXPANDED status runs the expansion
        // again, a SAVED status loads the saved file if it is no older than one day, and any other
        // status leaves the playlist as it is.
        if(playlistExpandable) {
            AdManager.reset();

            final PlaylistStatus status = Audio391243_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                // Ask playlist manager to load playlist from disk:
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancel metadata task, if running:
        if(trackInfoTask != null) {
            // Stops a metadata fetch still running before the activity goes away.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as the item itself; onCreate treats its presence like a
        // showing dialog, and onPrepareDialog restarts the fetch.
        if(gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                gettingTrackInfoItem
            );
        }

        // These keys are read back with the same strings in onCreate; a mismatched key restores
        // null or false instead.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // value is written as it is.
        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides from this activity and the theme name whether a parent screen
        // can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int bestColor, int textColor) {
        // -1 means no colour was extracted: the controls bar keeps its background, but the text
        // colour is still applied to the controls.
        if(bestColor != -1) {
            toolbarColor = bestColor;

            final LinearLayout linear = (LinearLayout)findViewById(R.id.music_controls);
            if(linear != null) {
                linear.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart, which runs after onCreate, registers the receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Use activity title:
        setToolbarTitle(R.string.Audio391243_activity_title);

        // The music controls live in a ViewStub filled with the music_controls layout; NO_ID lets
        // the inflated root keep the id from its layout, and a null result from inflate hides the
        // stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches them often;
        // the other buttons only need a click listener.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // Create RecyclerView:
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager:
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1) {
            // Looked up once per instance; -1 marks it as not yet resolved.
            appNameResId = ItemLabelHelper.getAppNameResId(this);
        }

        // Whether track info was showing or being fetched before a restart:
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote. restoringTrackInfo becomes true when the dialog
        // was showing or a fetch was in progress, and it decides the max age of the first playlist
        // load below.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                // The title view is filled at once so the restored text shows before the service
                // reconnects.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if(intent != null) {
            // AutoPlayTrack names a row to start once both playlist and service are ready; -1 when
            // the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // With the playlist manager idle, the activity decides whether the playlist is expandable.
        // Example: a fresh start with an expandable list asks for the saved file with a max age of
        // 86,400,000 ms, while a restart with the track-info dialog showing passes 0 instead.
        if(!Audio391243_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio391243_track_types, R.array.Audio391243_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLIS : 0L);
            } else {
                // Create playlist from local files:
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The local playlist gets the stored shuffle and repeat modes and the class name
                // as its id, then refreshList hands it to the adapter.
                builder.name = PLAYLIST_NAME;
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio391243_track_files,
                    R.array.Audio391243_track_titles,
                    R.array.Audio391243_track_descriptions,
                    R.array.Audio391243_track_types
                );
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // The manager is busy loading or expanding, so its broadcast will deliver the playlist
            // later. The flags are computed here only on a fresh start, since saved state carries
            // them otherwise, and the spinner shows while an expansion runs.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio391243_track_types, R.array.Audio391243_track_files);
            }
            if(Audio391243_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Handle adjusting volume using hardware buttons:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content ad goes into its layout here; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, contentAdLayout);

        // Get the current rotation of the display:
        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme take the text colour from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Returns the lower-cased type name followed by _event, which is audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the label used in messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int type) {
        int resId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index holding an
     * item, the item not live, and telephony for the ringtone type. The first failing check shows
     * a long toast; when all pass, the ringtone service is started with the item, the playlist
     * folder and the type.
     */
    private void startSetRingtone(int index, int type) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if(item != null) {
                    if(item.type.isLive()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSetTypeLabel(type)
                            ),
                            Toast.LENGTH_LONG
                        )
                        .show();
                    } else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        )
                        .show();
                    } else {
                        Intent ringtone = new Intent(this, SetRingtoneService.class);
                        ringtone.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                        ringtone.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                        ringtone.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
                        startService(ringtone);
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    )
                    .show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                )
                .show();
            }
        } else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getSetTypeLabel(type)
                ),
                Toast.LENGTH_LONG
            )
            .show();
        }
    }

    /**
     * Dispatches by view id. Play, pause and stop go straight to the audio service; previous and
     * next go to the service only while it plays this playlist, otherwise they just move the
     * playlist cursor; shuffle and repeat step to their next mode.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            final int buttonId = v.getId();
            if(buttonId == R.id.play) {
                if(audioService != null) {
                    // The service gets the playlist before the play intent so the track index in
                    // the intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent service = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    // Plays from the playlist's current index, or 0 when there is no playlist.
                    service.putExtra(
                        EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    service.putExtra(
                        EXTRA_PLAYER_TYPE,
                        0
                    );
                    startService(service);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(buttonId == R.id.pause) {
                if(audioService != null) {
                    startService(
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                        )
                    );
                }
            } else if(buttonId == R.id.stop) {
                if(audioService != null) {
                    startService(
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        )
                    );
                }
            } else if(buttonId == R.id.prev) {
                if(isPlayingPlaylist()) {
                    startService(
                        new Intent(
                            audioService.getRewindAction(),
                            null,
                            this,
                            audioService.getClass())
                    );
                } else if(playlist != null) {
                    // Nothing is playing from this list, so only the highlighted row moves; the
                    // adapter redraws every row to show the new current track.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        // Ask adapter to regenerate all rows:
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    )
                    .show();
                }
            } else if(buttonId == R.id.next) {
                if(isPlayingPlaylist()) {
                    startService(
                        new Intent(
                            audioService.getSkipAction(),
                            null,
                            this,
                            audioService.getClass())
                    );
                } else if(playlist != null) {
                    // Make playlist move to next track:
                    playlist.next(Playlist.TriggerType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        // Ask adapter to regenerate all rows:
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    )
                    .show();
                }
            } else if(buttonId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                // shuffle off.
                final Playlist.ShuffleMode mode = getShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if(buttonId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Makes one of play and pause visible and the other gone. Pause is shown only when the caller
     * reports playing and the service plays this playlist; the buttons are looked up again if the
     * fields are still empty.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // If service is playing our playlist, show pause button. Otherwise, show play button.
        isPlaying = isPlaying && isPlayingPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false without a bound cache service, or for a null or empty file name, before any
     * file check is made.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for any non-null text that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null &&
            !html.equals(lastBadHtml);
    }

    /**
     * Inflates the options menu, then keeps or removes share and refresh. The refresh item is
     * remembered so showRefreshAction can expand it later, and a spinner requested earlier is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
     * is about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check mode menu items based on playlist modes:
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenu != null) {
            final SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if(subMenu != null) {
                // Check correct option:
                final Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem checkedItem = null;
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenu != null) {
            final SubMenu subMenu = repeatModeMenu.getSubMenu();
            if(subMenu != null) {
                // Check correct option:
                final Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK and ALL_TRACKS ticks the
                // off entry.
                int checkedId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false, such as the shuffle entries, repeat entries without a
        // playlist and unknown ids, are passed on to the base class at the end.
        boolean handled = false;
        int id = item.getItemId();
        switch(id) {

            // Shows the no_current_track toast whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                {
                // Saves the list position first so refreshList can scroll back to it when the
                // expanded playlist arrives.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                }
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                {
                    // Share text comes from the now-playing text plus the current item's uri when
                    // it may be shared; without a track it falls back to the highlighted playlist
                    // item. Example: now playing Song A with a shareable uri gives the
                    // listening_to text for Song A, a space, then the uri.
                    String text = "";
                    if(audioService != null && audioService.hasTrack()) {
                        // Include the now-playing text, and the stream URL if it can be shared:
                        final String nowPlaying = audioService.getNowPlayingText();
                        // The no_track placeholder is skipped like an empty text, so it is never
                        // quoted in the shared message.
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(
                                R.string.listening_to,
                                nowPlaying
                            );
                        }

                        final AudioItem info = audioService.getCurrentItem();
                        if (info != null && info.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += info.uri;
                        }
                    } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildTrackLabel(playlist.getCurrentItem());
                    }

                    // If message is empty, populate using app name:
                    if(text.length() == 0) {
                        text = getString(R.string.listening_to, ItemLabelHelper.getLabel(this, appNameResId));
                    }

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(share);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if(audioService != null) {
                    startService(
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        )
                    );
                }
                handled = true;
                break;

            default:
                break;
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id picks the action, matching
        // how onCreateItemContextMenu adds items. An id of -1 goes to the base class.
        final int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch(groupId) {
            // Stores the item and opens the progress dialog; onPrepareDialog for that dialog
            // starts the metadata fetch.
            case MENUGROUP_TRACK_INFO:
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if(selectedItem != null) {
                        gettingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENUGROUP_RINGTONE:
                if(ringtoneEnabled) {
                    // Setting a sound needs two grants, system write-settings first and storage
                    // second. Without the first, the user is sent to the settings screen and
                    // onActivityResult resumes the flow.
                    if(canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_REQUEST_CODE, position);
                    } else {
                        requestSettingsPermission(RINGTONE_REQUEST_CODE, position);
                    }
                }
                break;

            case MENUGROUP_NOTIFICATION_SOUND:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_REQUEST_CODE, position);
                    } else {
                        requestSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                    }
                }
                break;

            case MENUGROUP_ALARM_SOUND:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(ALARM_REQUEST_CODE, position);
                    } else {
                        requestSettingsPermission(ALARM_REQUEST_CODE, position);
                    }
                }
                break;

            case MENUGROUP_SHARE:
                // Shares a label for the long-pressed row rather than for the playing track.
                if(shareEnabled) {
                    Intent share = null;

                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if(selectedItem != null) {
                            String text = buildTrackLabel(selectedItem);

                            // If message is empty, populate using app name:
                            if(text.length() == 0) {
                                text = getString(R.string.listening_to, ItemLabelHelper.getLabel(this, appNameResId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                            )
                            .show();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        )
                        .show();
                    }

                    if(share != null) {
                        startActivity(share);
                    }
                }
                break;

            // Downloads the track and plays it afterwards. The play intent is wrapped in a
            // PendingIntent for the cache service to fire; it carries the position, playlist id,
            // the manager's action prefix, the title and a second PendingIntent that reloads the
            // playlist from its file.
            case MENUGROUP_CACHE_AND_PLAY:
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if(selectedItem != null &&
                        selectedItem.isCacheable() &&
                        !selectedItem.type.isLive()) {

                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // since PendingIntents for the same component and action are told apart by
                        // request code and not by extras.
                        int requestCode = RequestCodes.next();

                        String title = selectedItem.title;
                        Intent playIntent = new Intent(
                            ACTION_AUDIO_PLAY,
                            null,
                            this,
                            AudioService.class
                        );

                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if(playlist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio391243_PlaylistManager.getActionPrefix());

                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }

                        final Intent listIntent = Audio391243_PlaylistManager.createLoadIntent(
                            this,
                            PLAYLIST_FILENAME
                        );

                        playIntent.putExtra(
                            EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                listIntent,
                                0
                            )
                        );

                        PendingIntent operation = PendingIntent.getService(
                            this,
                            requestCode,
                            playIntent,
                            0
                        );

                        if(operation != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // requested by intent with the autoplay flag and the pending play
                            // intent.
                            if(audioCacheService != null) {
                                audioCacheService.download(
                                    selectedItem.uri,
                                    false,
                                    true,
                                    operation
                                );
                            } else {
                                Intent cacheService = new Intent(
                                    ACTION_CACHE_DOWNLOAD,
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                                );

                                cacheService.putExtra(
                                    EXTRA_FROM_URI,
                                    selectedItem.uri
                                );
                                cacheService.putExtra(
                                    EXTRA_AUTOPLAY,
                                    true
                                );
                                cacheService.putExtra(EXTRA_AUTOPLAY_INTENT, operation);

                                startService(cacheService);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                            )
                                .show();
                        }
                    }
                }
                break;

            case MENUGROUP_CACHE:
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if(selectedItem != null &&
                        selectedItem.isCacheable() &&
                        !selectedItem.type.isLive()) {
                        // Same download without playing: by intent with autoplay false when the
                        // cache service is not bound, or through downloadDefault when it is.
                        if(audioCacheService == null) {
                            Intent cacheService = new Intent(
                                ACTION_CACHE_DOWNLOAD,
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class
                            );

                            cacheService.putExtra(
                                EXTRA_FROM_URI,
                                selectedItem.uri
                            );
                            cacheService.putExtra(
                                EXTRA_AUTOPLAY,
                                false
                            );

                            startService(cacheService);
                        } else {
                            audioCacheService.downloadDefault(selectedItem.uri);
                        }
                    }
                }
                break;

            case MENUGROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if(playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if(selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case MENUGROUP_PLAY:
            case MENUGROUP_PLAY_ALT:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENUGROUP_PAUSE:
                // Pause and stop act only when the service plays this playlist and the pressed row
                // is its current track.
                if(audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {

                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    Intent audioPlayer = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    startService(audioPlayer);
                }
                break;

            case MENUGROUP_STOP:
                if(audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {

                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    Intent audioPlayer = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    startService(audioPlayer);
                }
                break;

            case MENUGROUP_RESET:
                // Resets a track's saved position to 0. For the current track of this playlist the
                // player also seeks to 0; for any other row only the cache service's stored
                // position changes, and only when that service is bound. The list is redrawn only
                // when something changed.
                if(audioService != null && playlist != null) {
                    boolean updated = false;

                    if(playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {

                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if(audioCacheService != null) {
                            audioCacheService.setPosition(
                                playlist.getUri(position),
                                0
                            );
                        }

                        updated = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setPosition(
                            playlist.getUri(position),
                            0
                        );
                        updated = true;
                    }

                    if(updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            // Ask adapter to regenerate all rows:
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENUGROUP_DELETE_CACHED_FILE:
                // Deletes the cached copy, by intent when the cache service is not bound.
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if(selectedItem != null) {
                        if(audioCacheService == null) {
                            Intent cacheService = new Intent(
                                ACTION_CACHE_DELETE,
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class
                            );

                            cacheService.putExtra(
                                EXTRA_FROM_URI,
                                selectedItem.uri
                            );
                            startService(cacheService);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the long-press menu for a row. Every entry uses the row position as item id and an
     * action group as group id, the pair onContextItemSelected decodes. Track info is offered only
     * when the item exists; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);

                // Show track info first:
                menu.add(
                    MENUGROUP_TRACK_INFO,
                    position,
                    0,
                    R.string.audio_context_menu_track_info
                );

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items to set ringtone, notification, and alarm sound:
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(
                    MENUGROUP_RINGTONE,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone
                );
            }

            if(notificationEnabled) {
                menu.add(
                    MENUGROUP_NOTIFICATION_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound
                );
            }

            if(alarmEnabled) {
                menu.add(
                    MENUGROUP_ALARM_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound
                );
            }

            if(shareEnabled) {
                menu.add(
                    MENUGROUP_SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Before API level M, writing system settings needs no runtime check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Remembers the request, then asks the user whether to open the system write-settings screen
     * for this package. OK launches it with REQUEST_CAN_WRITE_SETTINGS; cancel, back or any other
     * button clears the pending values.
     */
    private void requestSettingsPermission(int requestCode, final int listItem) {
        pendingRequestCode = requestCode;
        pendingItemIndex = listItem;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent setter = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS
                        );
                        setter.setData(Uri.parse("package:" + PACKAGE_NAME));
                        startActivityForResult(setter, REQUEST_CAN_WRITE_SETTINGS);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clear pending request:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Clear pending request:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            };

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            listener,
            cancelListener
        );
    }

    /**
     * Remembers the request and, when storage permission is already granted, starts the matching
     * sound set at once and clears the pending values. Otherwise it explains first or asks
     * directly, and the answer arrives in onRequestPermissionsResult, which reads
     * pendingItemIndex.
     */
    private void requestRingtonePermission(int requestCode, final int listItem) {
        pendingRequestCode = requestCode;
        pendingItemIndex = listItem;

        if(ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                // Show an explanation:
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is taken from pendingRequestCode when the
                                // button is pressed, not from the argument.
                                ActivityCompat.requestPermissions(
                                    Audio391243.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear pending request:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Clear pending request:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    };

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    listener,
                    cancelListener
                );

                return;
            } else {
                // Ask user to allow permission:
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode
                );
                return;
            }
        }

        // Reached only with storage permission granted; codes other than 1 to 3 do nothing.
        switch(requestCode) {
            case RINGTONE_REQUEST_CODE:
                startSetRingtone(listItem, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_REQUEST_CODE:
                startSetRingtone(listItem, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_REQUEST_CODE:
                startSetRingtone(listItem, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Clear pending request:
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void showPermissionDialog(
        String question,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this)
            .setMessage(question)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Completes a storage permission request: a grant for codes 1 to 3 starts the matching sound
     * set with the remembered position, and other codes go to the base class. The pending values
     * are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending request:
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Back from the write-settings screen: with the permission now granted and a request pending,
     * the storage step runs next; without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CAN_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tapping a row plays it; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the two managed dialogs once; their content is filled each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
        case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,  null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        // OK and cancel both clear showingTrackInfo, so the saved state no longer
                        // reports the dialog as showing.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();

            break;
        }

        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // showDialog builds and prepares a new one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(trackInfoTask != null) {
                        // Cancel task:
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
        case DIALOG_TRACK_INFO:
            // Fills the track-info dialog. Artist, album, year, stream statistics and description
            // each show their heading, separator and text when the value is non-empty and hide all
            // three otherwise; the title falls back to the track_has_no_title string.
            if(showingTrackInfo && trackInfoView != null) {
                // Update title using track info:
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    final String text = trackInfoTitle;
                    textView.setText(
                        (text != null && text.length() > 0) ? text : getString(R.string.track_has_no_title)
                    );
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Handle shoutcast info:
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore scroll position on UI thread:
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Starts the metadata fetch. Live items use a remote query unless the uri equals
            // lastBadHtml, in which case the last results are shown again; assets are read through
            // a file descriptor; other items use the stream reader. The task is kept in
            // trackInfoTask so cancel and onDestroy can stop it.
            final AudioItem item = gettingTrackInfoItem;
            if(item != null) {
                if(item.type.isLive()) {
                    if(isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Audio391243_ResolveTrackCallback(this, item));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        // Just show results of last query:
                        if(handler != null) handler.post(new Audio391243_ShowTrackInfoTask(this, item));
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio391243_TrackInfoLoadedCallback(this, item);

                    if(item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;

                        // Construct asset file path:
                        try {
                            String assetFilePath = item.uri;
                            // The playlist is null while a restored dialog waits for it to load.
                            final String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: folder audio and uri song.mp3 open audio/song.mp3; an empty
                            // or missing folder opens song.mp3 as it is.
                            if(audioFolder != null && !"".equals(audioFolder)) {
                                assetFilePath = audioFolder + "/" + assetFilePath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            // A failed open removes the progress dialog and shows a toast. It is
                            // posted so it runs after this prepare call returns.
                            if(handler != null) {
                                handler.post(new Audio391243_TrackInfoFailedTask(this));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to fetch, so the progress dialog removes itself once this prepare call
                // has returned.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }

            break;

        default:
            break;
        }
    }

    /** Clears the pending track-info fetch. */
    void discardPreviousTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** Readies the track-info fields for the dialog: it opens at the top. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Called when a remote lookup finishes. It clears the fetch state at once, then on the main
     * thread removes the progress dialog, fills the dialog fields, and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack info) {
        // Clear track from current metadata task:
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // The shared empty instance is compared by identity and counts as no result,
                    // so the dialog shows the item title alone.
                    if(info != null &&
                        info != ResolvedTrack.empty()) {

                        String line = System.getProperty("line.separator");
                        // Example: item title Radio and resolved title Live Show give Radio, two
                        // line breaks, then Live Show; an empty resolved title leaves just Radio.
                        trackInfoTitle = (info.getTitle().length() > 0) ? (item.title + line + line + info.getTitle()) : item.title;

                        // Five lines of station statistics: online or offline from status, current
                        // and unique listeners, peak, maximum and bitrate.
                        shoutcast =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the secondary tint, SHUFFLE switches only the tint, and
     * any other mode falls back to the sequential look.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                // SHUFFLE keeps whatever drawable is already set and only switches the tint to
                // primaryColor.
                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, redraws the list, updates the indicator, stores
     * the mode under PLAYLIST_MODE and shows the optional toast. The service's copy is shuffled
     * again only when its order differs from the activity's playlist, so matching lists stay in
     * step.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Check media service:
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            // Shuffle audio playlist if user just turned on shuffle:
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Without an activity playlist the lists count as different, so the service copy
                // is shuffled.
                boolean differentLists = (playlist != null) ? !audioPlaylist.hasSameOrder(playlist) : true;
                if(differentLists) {
                    audioPlaylist.shuffle();
                }
            }
        }

        if(recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        updateShuffleIndicator(shuffleMode);

        // Save setting:
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary tint; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the primary tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null) {
            int color;
            switch(mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(
                        ThemeAttrs.resolveColor(
                            this,
                            R.attr.colorPrimary
                        )
                    );
                    color = primaryColor;
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Pushes the mode to the service and the playlist, updates the indicator, stores it under
     * REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save setting:
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A device counts as having telephony unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing manager counts as yes.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Empty or null messages are ignored; otherwise the one Toast gets the new text and is shown.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyTheme(int textColor) {
        // -1 means take primaryColor from the toolbar theme's text colour. Without a toolbar theme,
        // primaryColor keeps its previous value. Shuffle and repeat use secondaryColor, which is derived
        // from the theme's secondary text colour.
        if(textColor == -1) {
            final int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }

        // secondaryColor starts as primaryColor and is replaced by the theme's secondary text
        // colour when a toolbar theme exists.
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // The primary tint goes to play, pause, previous, next, the title and both time labels;
        // the two mode indicators get the secondary tint.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Begin playing the audio at the specified position within the playlist.
     *
     * @param position The position of the file in the playlist.
     */
    private void playTrack(int position) {
        // The index is set first so the adapter and the service see the new current track. The
        // item comes from the adapter, so nothing plays before refreshList has installed it or
        // while the service is missing.
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent service = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );
            service.putExtra(EXTRA_TRACK_INDEX, position);
            startService(service);

            titleView = null;
            // If the service has not connected yet, the same intent is used to bind, and
            // onServiceConnected then draws the controls.
            if(!serviceBound) {
                bindRequested = true;
                bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    /**
     * Hand a freshly loaded playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens without a service or a loaded list. When the service's playlist differs
        // from the activity's but is the same list as the loaded one, the loaded copy takes over
        // the service's current track; when it is an unrelated list, the method returns and the
        // service keeps its playlist.
        if(audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                Playlist.prepare();
                if(!current.isEqualTo(playlist)) {
                    if(!current.isSameAs(loaded)) {
                        return;
                    }

                    // Example: the service's list points at index 4 but its playing item is
                    // another track; that item is searched in the loaded list, first as an item
                    // and then by uri, and the found index, say 6, becomes the loaded list's
                    // current index. -1 leaves the loaded index unchanged.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if(index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state before the service
                // switches to it.
                loaded.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Expands the refresh item when the menu exists; otherwise progressWhenReady asks
     * onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction() {
        boolean start = true;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }

        progressWhenReady = start;
    }

    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Asks the manager to load the playlist file; the answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        final Intent manager = new Intent(
            PLAYLIST_MANAGER_ACTION_LOAD,
            null,
            this,
            Audio391243_PlaylistManager.class
        );
        manager.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        manager.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(manager);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A seed playlist with the same name, id and modes is set on the manager first;
     * the result arrives as a PLAYLIST_EXPANDED broadcast and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent manager = new Intent(
            PLAYLIST_MANAGER_ACTION_EXPAND,
            null,
            getApplicationContext(),
            Audio391243_PlaylistManager.class
        );

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = PLAYLIST_NAME;
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio391243_PlaylistManager.setCurrentPlaylist(builder.build());

        manager.putExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, R.array.Audio391243_track_files);
        manager.putExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, R.array.Audio391243_track_titles);
        manager.putExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio391243_track_descriptions);
        manager.putExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio391243_track_types);
        manager.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        manager.putExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(manager);

        showRefreshAction();
    }

    /**
     * The activity's playlist is set on the manager before the save intent is sent.
     */
    private void savePlaylist() {
        Intent manager = new Intent(
            PLAYLIST_MANAGER_ACTION_SAVE,
            null,
            this,
            Audio391243_PlaylistManager.class
        );

        manager.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio391243_PlaylistManager.setCurrentPlaylist(playlist);
        startService(manager);
    }

    /**
     * Reads the stored mode name, SEQUENTIAL when none is stored; valueOf throws
     * IllegalArgumentException for a name that is not a ShuffleMode constant. Returns null only
     * when there are no preferences.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(
            prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
        ) : null;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(
            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
        ) : null;
    }

    /**
     * A stored value wins; the playlist, the service and finally SEQUENTIAL are the fallbacks when
     * no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getStoredShuffleMode();
        if(result == null) {
            if(playlist != null) {
                result = playlist.shuffleMode;
            } else if(audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getStoredRepeatMode();
        if(result == null) {
            if(playlist != null) {
                result = playlist.repeatMode;
            } else if(audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio391243_activity_title);
    }

    /**
     * Builds share text for an item: its title, then artist, album and year in parentheses,
     * comma-separated, for those present, then a shareable uri. Example: title Song, artist Band,
     * no album, year 1999 gives Song (Band, 1999). Without a title the uri alone is used; the
     * result is wrapped in listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String info = "";

        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append details in parentheses: "title (artist, album, year)"
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details += artist;

                        if(hasAlbum) {
                            details += ", " + album;
                        }
                        if(hasYear) {
                            details += ", " + year;
                        }
                    } else if(hasAlbum) {
                        details += album;

                        if(hasYear) {
                            details += ", " + year;
                        }
                    } else if(hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                // If item has a shareable URL, append it at end:
                if(item.hasShareableUri()) {
                    info = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    info = title;
                }
            } else {
                // Just use stream URL:
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    info = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, info);
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even when the view is not found, so it is saved and
        // compared later.
        statusText = title;

        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }

    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void startBlinking() {
        if(blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Acts only when the time view is known, and forces it visible so the time is not left hidden
     * mid-blink.
     */
    private void stopBlinking() {
        if(blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service's playlist is the same list as the activity's; control updates and
     * service broadcasts are filtered through it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Reads the seek bar again and redraws all controls. With the service on this playlist and a
     * track loaded, the bar's maximum is the duration, both times are shown and the one-second
     * updater starts while playing; otherwise everything resets to 0:00 and the no_track title.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null) {
            if(audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Track time and info are only meaningful once the player is prepared:
                final boolean isInitialized = audioService.hasTrack();
                if(isInitialized) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view or
                    // text is known or the title shows the no_track placeholder, so another status
                    // message is kept.
                    if((titleView == null || statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if(progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int time = audioService.getDuration();
                    setTotalTime((time != -1) ? TimeFormatter.format(time) : "0:00");

                    // Start progress updates if needed:
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Update seekbar events to seek in audio:
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                        if(fromTouch && audioService != null) {
                            // Seek if we're playing, and always update time:
                            if(isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Play button should be enabled:
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    // Ask adapter to regenerate all rows:
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the playlist to the adapter, creating the adapter the first time, restores the scroll
     * position and then handles auto-play.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio391243
            );

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore last list position:
        restoreListPosition();

        if(playlist != null && audioService != null) {
            // Example: with AutoPlayTrack 2 and the service stopped, row 2 starts; if the service
            // is paused on this same playlist nothing starts, and the request is dropped either
            // way.
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Start the requested track unless the service is busy with this playlist:
                if(audioService.isStopped() ||
                    (audioService.isPaused() &&
                        !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play, the method ends here and leaves
                // autoPlayPending unchanged.
                if(!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Start first track unless the service is busy with this playlist:
                if(audioService.isStopped() ||
                    (audioService.isPaused() &&
                        !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a pending auto-play is used up once the playlist and
            // service are both present.
            autoPlayPending = false;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, with the playlist's playback state and
     * current index, in this activity's private preferences.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Set list back to saved position:
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int previousListIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                // Scrolls back to the saved first row, or to 0 when nothing was saved.
                layoutManager.scrollToPosition(previousListIndex);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A shared file separate from getPreferences, holding the shuffle and repeat modes.
        return getSharedPreferences(PACKAGE_NAME + ".AudioActivity", MODE_PRIVATE);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Turns audio service broadcasts into UI updates and ignores all of them unless the service
     * plays this playlist. State changes switch the buttons, blinking and progress, then every row
     * is redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore broadcasts when the service isn't playing our playlist:
            if(!isPlayingPlaylist()) {
                return;
            }

            if(BROADCAST_STATE_CHANGED.equals(action)) {
                final String value = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                switch(AudioService.PlaybackState.valueOf(value)) {
                    // Preparing already shows pause, since a start is under way, and resets the
                    // bar and time.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A stop clears the title unless it already shows the no_track
                        // placeholder.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused keeps the play button and blinks the elapsed time.
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    // Ask adapter to regenerate all rows:
                    adapter.notifyDataSetChanged();
                }
            } else if(BROADCAST_POSITION_CHANGED.equals(action)) {
                if(seekBar != null) {
                    // Update seek bar to show current progress:
                    final int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if(BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // An empty text shows the placeholder; after a stop, new text is blanked while a
                // real title is showing.
                String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // Keep the title cleared once playback has been stopped:
                    if(audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if(!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                // An error message from the service replaces the title; a missing message changes
                // nothing.
                final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(BROADCAST_RINGTONE_SET.equals(action)) {

            } else if(BROADCAST_RINGTONE_ERROR.equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's, keeps the current modes, is synced to the service and shown in the list, and
     * after a load it is saved again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Whether the service holds no playlist or the same one as ours:
                final boolean samePlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                // Keep the current shuffle/repeat modes:
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlistLoaded = Audio391243_PlaylistManager.getCurrentPlaylist();

                if(playlistLoaded != null) {
                    playlist = playlistLoaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist returns early when the service holds an unrelated list;
                    // otherwise it gives the new list to the service.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    savePlaylist();

                    if(samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // Restarts the blink when the service is paused on the new list, since
                    // updateControls does not start it.
                    if(audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if(BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Playlist manager needs to expand the current playlist:
                expandPlaylist();
            } else if(BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Whether the service holds no playlist or the same one as ours:
                final boolean samePlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                // Keep the current shuffle/repeat modes:
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlistExpanded = Audio391243_PlaylistManager.getCurrentPlaylist();

                if(playlistExpanded != null) {
                    playlist = playlistExpanded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if(samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                hideRefreshAction();
            } else if(!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // Update UI on error:
                final String value = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_STATUS);
                if(value != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and with what the player is doing.
     * It walks the activity's playlist on a worker thread, changes records through the cache
     * service, and returns whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * Set before execute; the task reads the activity's fields through it.
         */
        Audio391243 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if(playlist != null && activity.audioCacheService != null) {
                // Network state is read once per run and applied to every item.
                boolean connected = NetworkChecker.isAvailable();
                boolean onWifi = NetworkChecker.isWifiAvailable();

                if(activity.audioService != null) {
                    // See if service is playing our playlist:
                    boolean serviceIsPlayingOurPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When another playlist is playing, the empty item stands in for the current
                    // one in the comparisons below.
                    AudioItem currentAudioItem = serviceIsPlayingOurPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    // Update all files in our current playlist:
                    final int count = activity.playlist.size();
                    for(int i = 0; i < count &&
                        !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            final String uri = item.uri;
                            boolean itemIsActive = item.isSameAs(currentAudioItem);

                            // Set cache state if we already have file in cache:
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem info = activity.audioCacheService.getItem(uri);

                                // Download rules: an item flagged downloaded keeps the flag only
                                // while online with its file present; an unflagged item in
                                // DOWNLOADED state gets the flag back when online with its file
                                // present, and otherwise drops to NONE.
                                if(info.downloaded) {
                                    if(!(connected && activity.isCachedFile(info.fileName))) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(info.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                    if(connected && activity.isCachedFile(info.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                            uri,
                                            CacheItem.CacheState.NONE
                                        );
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = info.state;

                                // On Wi-Fi a QUEUED item starts downloading, provided it is
                                // cacheable and not live.
                                if(onWifi &&
                                    state == CacheItem.CacheState.QUEUED) {

                                    // Trigger download:
                                    if(item.isCacheable() &&
                                        !item.type.isLive()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if(
                                    (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!serviceIsPlayingOurPlaylist || !itemIsActive)) {

                                    // Item isn't playing - mark as stopped:
                                    activity.audioCacheService.setStatus(
                                        uri,
                                        CacheItem.CacheState.STOPPED
                                    );
                                    changed = true;
                                }
                            }

                            // Update state of currently playing item:
                            if(serviceIsPlayingOurPlaylist &&
                                itemIsActive) {

                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Update all files in our current playlist:
                    final int count = activity.playlist.size();
                    for(int i = 0; i < count &&
                        !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            final String uri = item.uri;

                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem info = activity.audioCacheService.getItem(uri);

                                if(info.downloaded) {
                                    if(connected && activity.isCachedFile(info.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if(info.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(connected && activity.isCachedFile(info.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                            uri,
                                            CacheItem.CacheState.NONE
                                        );
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The Boolean from doInBackground; the list is redrawn only when a record changed, the
         * task was not cancelled and the activity still has its RecyclerView.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                // Make the adapter re-read cache state:
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
