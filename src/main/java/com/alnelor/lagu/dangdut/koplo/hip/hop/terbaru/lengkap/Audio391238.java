/*
 * Runs a music player screen. It shows a playlist in a RecyclerView with a seek bar, play, pause,
 * previous and next buttons, and shuffle and repeat indicators, and it drives a bound AudioService
 * by starting it with action intents. The playlist is either built directly from array resources
 * in onCreate or loaded and expanded by Audio391238_PlaylistManager; those results come back as
 * local broadcasts to PlaylistManagerReceiver and are passed to the service through
 * syncServicePlaylist. onStart binds the playback and cache services and registers three local
 * receivers, and onStop saves the playlist, cancels the cache sync, unbinds and unregisters, so
 * the two methods must stay paired. The playlist field and the service reference are shared by the
 * connection callbacks, receivers, click handlers and context-menu handlers, and most UI updates
 * first check isPlayingCurrentPlaylist.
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
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity passes itself to the PlaylistAdapter as both its item click listener and its
 * context menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu. Playback commands go out as startService intents built from the action
 * strings the bound AudioService returns (getPlayAction, getPauseAction and the like). The binding
 * is used only to read state and to hand over the playlist.
 */
public class Audio391238
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Private constants
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These are managed dialog ids for showDialog and removeDialog. The track-info dialog shows
     * the collected metadata. The getting-info progress dialog does more than show progress: its
     * onPrepareDialog is the place where the metadata fetch for pendingItem starts.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;


    // Private constants: Permission request codes

    private static final int RINGTONE_REQUEST_CODE = 1;
    /**
     * Codes 1 to 3 serve as the permission request code and also say which kind of sound is
     * wanted. setAsSound and onRequestPermissionsResult each translate them to the matching
     * RingtoneManager type before calling setRingtone.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * This code must differ from 1 to 3 because it comes back through onActivityResult, after the
     * system write-settings screen closes, and not through onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Private constants: Save Instance State keys
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * These Bundle keys are written in onSaveInstanceState and read back in onCreate. The
     * track-info group lets a recreated activity, for example after rotation, reopen the metadata
     * dialog with the same texts and the same description scroll offset.
     */
    private static final String SAVE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * These three flags carry the refresh action's state across recreation: whether the track
     * resources need expanding, whether the spinner should start once the options menu exists, and
     * whether the refresh item stays in the menu.
     */
    private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * This key holds statusText, the last title given to setTrackTitle, so onCreate can show it
     * again before the service reconnects.
     */
    private static final String SAVE_STATE_TEXT = "StatusText";

    /**
     * This key and the two after it live in the activity's own getPreferences file.
     * saveListPosition writes them and restoreListPosition reads the list index back.
     */
    private static final String LIST_POSITION_KEY = "listIndex";
    private static final String LAST_STATE_KEY = "playerState";
    private static final String LAST_TRACK_KEY = "currentTrack";
    /**
     * The two mode keys live in the named file from getPrefs, not in the per-activity file. The
     * values are enum constant names read back with valueOf, so a stored name that no longer
     * matches a constant throws IllegalArgumentException when it is read.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";


    // Private static variables
    private static boolean isEnabled = true;

    /**
     * One instance is shared by every instance of this screen, and isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker
            parentChecker = new AndromoActivity.ParentChecker();


    // Private variables
    int appNameResId = -1;
    /**
     * onStart creates and registers each receiver only while its field is null, and onStop
     * unregisters it and sets the field back to null. The null field is therefore the marker for
     * "not registered", and anything that registers a receiver must follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * LocalBroadcastManager delivers only broadcasts sent inside this app's process. The field is
     * set in onCreate because onStart and onStop use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * audioCacheService is set in cacheServiceConnection and cleared in onStop. The context-menu
     * download and delete actions call it directly when it is set and otherwise start
     * AudioCacheService with an intent carrying the same data.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheController cacheController;


    /**
     * These two fields remember which sound and which playlist row a permission request is for
     * while the dialog, the permission prompt or the write-settings screen is open. A value of -1
     * means nothing is pending, and each path that ends the request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * The cache sync task is created and started each time the cache service connects, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses this one Toast, so a new message replaces the text on screen instead of
     * queueing behind the old one.
     */
    private Toast toast = null;
    /**
     * These colours apply only until applyThemeColors runs at the end of onCreate. After that,
     * primary tints the transport buttons and the title and time labels, and secondary tints the
     * shuffle and repeat indicators when those modes are off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * bindRequested becomes true as soon as bindService is called, but serviceBound becomes true
     * only in onServiceConnected. onStart checks both so that a bind still in progress is not
     * requested again, and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * setTrackTitle caches this view the first time it needs it. playTrack and onStop set it back
     * to null, and updateControls treats a null cache as a reason to take the title from the
     * service again.
     */
    private TextView trackTitleView;


    /**
     * Nothing in this class changes these flags, so every sound option and share option is
     * offered. onCreateItemContextMenu adds the ringtone entry only when isPhoneAvailable is also
     * true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * updateControls looks the seek bar up again on each call, and onStop sets it to null.
     * progressUpdater and the POSITION_CHANGED branch skip their work while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;

    /**
     * textToggle holds the blink phase of the current-time label. The handler is created during
     * construction on the main thread, so the metadata callbacks post their dialog work through it
     * to the main thread.
     */
    private boolean textToggle = false;
    private final Handler handler = new Handler();

    private int displayRotation = -1;


    /**
     * Holds the track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * Whichever runs first with both a playlist and a service uses it: refreshAdapter or
     * onServiceConnected. Each of them resets it to -1 afterwards.
     */
    private int autoPlayTrack = -1;

    /**
     * When true, the playlist is loaded, saved and reloaded through the playlist manager: onCreate
     * loads it, onStop saves it and onRestart reloads it. When false, onCreate builds it directly
     * from resources.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * The options menu's refresh item, whose action view is expanded to show progress. It stays
     * null until onCreateOptionsMenu runs, so until then showRefreshProgress only records the
     * request in startProgressWhenReady.
     */
    private MenuItem refreshItem;

    // Protected variables
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * startProgressWhenReady holds back the spinner until the menu exists. needRefreshAction
     * decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean startProgressWhenReady, needRefreshAction;


    // Private variables
    private Playlist playlist;


    // Private variables: Service connections
    private AudioService audioService;
    /**
     * Casts the binder to ServiceBinder and takes the service from its serviceReference. The steps
     * below check audioService for null after the cast before they use it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed right away, before the playlist is reconciled, so the
            // seek bar and buttons show the service's state as soon as the binding completes.
            updateControls();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                // If the service is found paused on this playlist, the time label starts blinking
                // at once, the same way the Paused broadcast starts it.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // Once the playlist has loaded, the service is reconciled with it. A service with no
            // playlist, or an empty one, simply receives this playlist. A service holding a
            // different playlist is left as it is.
            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // startPosition 0 and autoStart false are set before anything is played, so
                // handing over the playlist by itself does not start playback.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // When the service already holds the same playlist, the activity switches to
                    // the service's instance so that both share one current index and one order,
                    // and the adapter is pointed at that instance.
                    if (playlist.isSameAs(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }


                // A specific autoplay track takes priority over autoPlayFirst. Both requests are
                // cleared afterwards so that refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst == true)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are drawn last. The modes come from saved preferences first and only
            // then from the playlist or the service.
            updateShuffleIndicator(resolveShuffleMode());

            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here. audioService keeps its old reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    /**
     * The cache connection selects the shared cache file and merges this screen's own cache file
     * into it. Only then does it start CacheSyncTask, because the task reads the merged entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio391238_cache.dat");
            // A new sync task is created on every connection. The activity is stored in a plain
            // field before execute, because doInBackground reads the activity's playlist and
            // services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio391238.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // On disconnect only the flag and cacheController are cleared. audioCacheService keeps
            // its reference until onStop sets it to null.
            cacheServiceBound = false;
            cacheController = null;
        }
    };


    // Private variables
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        // Each tick flips the current-time label between visible and invisible, so the blink rate
        // depends on how often BlinkHelper runs this. stopBlink always leaves the label visible
        // afterwards.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (textToggle)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                textToggle = !textToggle;
            }
        }
    });
    /**
     * The text last passed to setTrackTitle. Several places compare it with the no_track string to
     * tell a real title from the placeholder.
     */
    private String statusText;


    // Private methods
    private void setAsSound(int requestCode, int position)
    {
        // The request is recorded before anything else so that the permission result can pick it
        // up later. Without storage permission, the method shows a rationale or asks for the
        // permission and returns. With the permission, it calls setRingtone with the matching
        // RingtoneManager type and clears the record. Example: code 3 with permission granted
        // calls setRingtone(position, TYPE_ALARM).
        pendingRequestCode = requestCode;
        pendingPosition = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, a confirm dialog explains the
            // request first. OK then asks for the permission using the stored pendingRequestCode,
            // while Cancel or back clears the record.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case AlertDialog.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio391238.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult under this same request code,
                // and that method then sets the sound for pendingPosition.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            // Returning here leaves pendingRequestCode and pendingPosition set, because the
            // permission result handler still needs pendingPosition.
            return;
        }

        // Code 1 sets the ringtone, code 2 the notification sound and code 3 the alarm sound. Any
        // other code does nothing and only clears the record.
        switch (requestCode)
        {
            case RINGTONE_REQUEST_CODE:
            {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case NOTIFICATION_REQUEST_CODE:
            {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case ALARM_REQUEST_CODE:
            {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                break;
            }
        }

        // The record is cleared only after the call, so pendingPosition stays valid while
        // setRingtone runs.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        // Asks the playlist manager service to load the saved JSON playlist and passes the age
        // limit as an extra. onCreate passes 0 while it restores track info and one day otherwise.
        // The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED starts an expand.
        Intent loadIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391238.PlaylistManager.action.LOAD",
                null, this, Audio391238_PlaylistManager.class);
        loadIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME",
                "Audio391238_playlist.json");
        loadIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(loadIntent);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when a service is bound and its playlist matches the one on screen by
        // Playlist.isSameAs. Controls, seek handling and the service receiver all check this, so
        // playback of another playlist is never shown as if it belonged to this one.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Before Android 6.0 (API 23) the write-settings permission is granted at install time, so
        // the check always passes on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean isPhoneAvailable()
    {
        // A null TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE makes this return
        // false, and that blocks the ringtone type only.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts as mounted. A read-only mount or removed storage returns
        // false, and setRingtone then refuses with a toast.
        boolean mounted = true;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) == false)
        {
            mounted = false;
        }

        return mounted;
    }

    private void showRefreshProgress()
    {
        // If the menu is not built yet, the request is stored in startProgressWhenReady and
        // onCreateOptionsMenu honours it later. If it is built, the flag is cleared because the
        // spinner is already running.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        // The stored request is cleared even while the menu does not exist, so a spinner that was
        // never started is not started later.
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }


    private void updateControls()
    {
        // Refreshes the controls from the service. When the service plays this playlist, seeking
        // is enabled and, if a track is loaded, the bar's maximum becomes the duration and
        // progressUpdater is scheduled. Otherwise everything is reset to 0:00 and the no_track
        // title. Nothing happens when the layout has no seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    int duration;

                    // The bar works in the same units as getDuration and getCurrentPosition, so
                    // seekTo can receive the progress value unchanged.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced by the service's now-playing text only when no title
                    // view is cached yet or the current text is null or the placeholder, so an
                    // error message shown earlier survives a plain refresh.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)) == true)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    String timeText;

                    // -1 from getCurrentPosition means no position yet, so the bar and label fall
                    // back to 0 and 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);

                        timeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);

                    // A duration of -1 also shows 0:00, in the same way as the position fallback
                    // above.
                    timeText = "0:00";
                    duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        timeText = TimeFormatter.format(duration);
                    }

                    setTotalTime(timeText);

                    // This starts the once-per-second chain. progressUpdater keeps posting itself
                    // again for as long as the service reports that it is playing.
                    if (audioService.isPlaying() == true)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. Only drags by the user seek
                // the service, and only while it plays this playlist, but the time label follows
                // the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser == true && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist() == true)
                            {
                                audioService.seekTo(progress);
                            }

                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTime(currentTime);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });


                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Without a service playing this playlist, the controls go back to the idle state
                // and the list is redrawn against that state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The caller's flag is honoured only when the service plays this playlist. Play and pause
        // swap by visibility, so when both buttons exist exactly one of them shows.
        if (playing == true &&
                isPlayingCurrentPlaylist() == true)
        {
            playing = true;
        }
        else
        {
            playing = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing == true)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing == true)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getListeningToText(AudioItem item)
    {
        // Builds the share text. It starts with the title, adds album, artist and year in
        // parentheses separated by commas and skipping empty ones, and appends the uri when it is
        // shareable. With no title it uses only the uri. Example: title "Song", artist "Band",
        // year "1999" and no album give "Song (Band, 1999)".
        String listeningToText = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                listeningToText = title;

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear)
                {
                    listeningToText += " (";

                    boolean hasPrev = false;

                    if (hasAlbum == true)
                    {
                        listeningToText += album;
                        hasPrev = true;
                    }

                    if (hasArtist == true)
                    {
                        if (hasPrev == true)
                        {
                            listeningToText += ", ";
                        }

                        listeningToText += artist;
                        hasPrev = true;
                    }

                    if (hasYear == true)
                    {
                        if (hasPrev == true)
                        {
                            listeningToText += ", ";
                        }

                        listeningToText += year;
                    }

                    listeningToText += ")";
                }

                // The uri follows after one space, so a shareable item gives the title part, then
                // a space, then item.uri.
                if (item.hasShareableUri() == true)
                {
                    if (listeningToText.length() > 0)
                    {
                        listeningToText += " ";
                    }

                    listeningToText += item.uri;
                }
            }
            else
            {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    listeningToText = item.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to format string, even when the item was
        // null or had neither a title nor a uri.
        listeningToText = getString(R.string.listening_to, listeningToText);

        return listeningToText;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE keeps the current drawable and tints it with the primary colour. SEQUENTIAL and
        // any other value set the plain shuffle icon again and tint it with the secondary colour.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    Drawable shuffleOffDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleOffDrawable);
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default:
                {
                    Drawable shuffleOffDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleOffDrawable);
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Applies the mode to the screen's playlist and, separately, to the service's playlist,
        // then stores it and shows the toast. The service's list is shuffled only when the mode is
        // SHUFFLE and its order differs from the screen's list. Turning shuffle off only sets the
        // field and makes no reordering call here.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist is read fresh here, because it may be a different object from the
        // screen's playlist.
        if (audioServicePlaylist != null)
        {
            boolean shuffle = true;

            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode != Playlist.ShuffleMode.SHUFFLE ||
                    (playlist != null && audioServicePlaylist.hasSameOrder(playlist) == true))
            {
                shuffle = false;
            }

            if (shuffle == true)
            {
                audioServicePlaylist.shuffle();
            }
        }

        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so the new mode is already stored when resolveShuffleMode
        // next reads preferences, and that read takes priority over the playlist's field.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK uses the repeat-one icon, while ALL_TRACKS and OFF use the plain repeat icon.
        // A primary tint marks repeat as on and a secondary tint marks it as off.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                {
                    Drawable repeatOneDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatOneDrawable);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    Drawable repeatOnDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatOnDrawable);
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                {
                    Drawable repeatOffDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatOffDrawable);
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    Drawable repeatOffDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatOffDrawable);
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // The service receives the mode through its setter, and the screen's playlist through its
        // field. The indicator and preferences follow, and the toast comes last. A null toastText,
        // as the menu passes, shows nothing.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void requestWriteSettings(int requestCode, int position)
    {
        // Stores the pending request and explains why the permission is needed. On OK it opens the
        // system write-settings screen for this package. The answer returns to onActivityResult
        // under WRITE_SETTINGS_REQUEST_CODE, which calls setAsSound again if the permission now
        // holds.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case AlertDialog.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri makes the settings screen open directly on this app's
                        // own entry instead of on a list of apps.
                        intent.setData(Uri.parse("package:com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap"));

                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }

                    case AlertDialog.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One click listener serves both buttons, so callers switch on which, BUTTON_POSITIVE or
        // BUTTON_NEGATIVE. Back or a touch outside the dialog goes to the cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing. The Toast is created once with empty text and
        // LENGTH_SHORT, and every call after that only changes its text.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no text colour was given, and the theme's text colour is used instead. As an
     * int, -1 is the same value as opaque white 0xFFFFFFFF.
     */
    private void applyThemeColors(int textColor)
    {
        int color;

        if (textColor == -1)
        {
            // If the toolbar theme attribute does not resolve, primaryColor keeps its previous
            // value. That is the field's initial colour on the first call.
            int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                color = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, theme));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = textColor;
        }

        // Secondary starts out equal to primary. When the toolbar theme resolves, it is replaced
        // by a secondary text colour derived from primary.
        secondaryColor = primaryColor;

        int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            color = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, theme), primaryColor);
            secondaryColor = color;
        }

        // These locals shadow the playButton and pauseButton fields and are typed as ImageView,
        // the superclass of ImageButton, which is enough for setColorFilter.
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    private void setRingtone(int position, int ringtoneType)
    {
        // Checks run in this order: storage mounted, playlist present, index valid, item not live,
        // and for TYPE_RINGTONE also a phone present. Each failure shows a long toast. On success,
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (isExternalStorageMounted() == true)
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(position) == true)
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLive() == false)
                    {
                        // Notification and alarm sounds are allowed on devices without telephony.
                        // Only the ringtone type requires a phone.
                        if (isPhoneAvailable() == true || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String duration)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(duration);
        }
    }

    private void playTrack(int track)
    {
        // The playlist's current index is set first, because the same playlist object is then
        // handed to the service. The item check goes through the adapter, so nothing plays when no
        // adapter exists. Starting the service also keeps it running independently of the binding.
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            item = adapter.getItem(track);
        }

        // The playlist's current index has already moved at this point, even when no item or no
        // service is available and nothing is played.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.TRACK_INDEX", track);

            startService(playIntent);

            // Clearing the cached title view makes the next updateControls take the title from the
            // service again.
            trackTitleView = null;

            // When not yet bound, the play intent is reused to bind, and onServiceConnected runs
            // updateControls once the binding completes.
            if (serviceBound == false)
            {
                bindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private static String getEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes a RingtoneManager type, not a request code. Any other value, including the alarm
     * request code 3, throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String typeLabel;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeLabel = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeLabel = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return typeLabel;
    }


    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so saved state and the no_track
        // comparisons follow the intended title.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void startPlaylistExpand()
    {
        // Builds a playlist with the saved modes and this class name as its id, without
        // fromResources, and passes it to the manager before starting the EXPAND action with the
        // four array resources. The manager saves the result to the JSON file and broadcasts
        // PLAYLIST_EXPANDED. The spinner runs until that broadcast or an ERROR_EXPANDING status
        // arrives.
        Intent expandIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391238.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio391238_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio391238/playlist_2";

        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;

        builder.shuffleMode = resolveShuffleMode();

        builder.repeatMode = resolveRepeatMode();

        builder.id = this.getClass().getName();

        Playlist expandPlaylist = builder.build();
        // setCurrentPlaylist is how the playlist object reaches the manager. The intent itself
        // carries only resource ids, the file name and the save flag.
        Audio391238_PlaylistManager.setCurrentPlaylist(expandPlaylist);

        expandIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio391238_track_files);
        expandIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio391238_track_titles);
        expandIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio391238_track_descriptions);
        expandIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio391238_track_types);
        expandIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME",
                "Audio391238_playlist.json");
        expandIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        showRefreshProgress();
    }

    private void refreshAdapter()
    {
        // Creates the adapter on first use and otherwise gives the existing adapter the new
        // playlist. It then scrolls to the saved row and runs any pending autoplay. Without a
        // bound service the autoplay requests stay set, and onServiceConnected handles them later.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio391238));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            boolean playAutoPlayTrack = false;
            boolean playAutoPlayFirst = false;

            if (autoPlayTrack >= 0)
            {
                playAutoPlayTrack = true;
            }
            else if (autoPlayFirst == true)
            {
                playAutoPlayFirst = true;
            }

            if (playAutoPlayTrack == true || playAutoPlayFirst == true)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isMatch = playlist.isSameAs(servicePlaylist);

                // A pending autoplay starts only when the service is stopped, or paused on a
                // different playlist.
                if (audioService.isStopped() == true ||
                        (audioService.isPaused() == true && isMatch == false))
                {
                    if (playAutoPlayTrack == true)
                    {
                        playTrack(autoPlayTrack);
                    }
                    else if (playAutoPlayFirst == true)
                    {
                        playTrack(0);
                    }
                }
            }

            // The requests are cleared even when the service was busy and nothing started, so each
            // autoplay request is tried at most once.
            if (playAutoPlayTrack == true)
            {
                autoPlayTrack = -1;
            }

            if (playAutoPlayTrack == true || playAutoPlayFirst == true)
            {
                autoPlayFirst = false;
            }
        }
    }

    /**
     * isNewBadHtml compares it with a live item's uri, and a match skips the remote fetch. It is
     * saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Texts for the track-info dialog. showTrackInfo or the tag listener fills them and
     * onPrepareDialog reads them. They are kept in the instance state so a recreated dialog shows
     * the same content.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * pendingItem is set before showDialog(DIALOG_GETTING_TRACK_INFO) and cleared when a result
     * arrives or the fetch is cancelled. A non-null value in saved state makes onCreate treat
     * track info as still being restored.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    boolean showingTrackInfo;

    private boolean isNewBadHtml(String newHtml)
    {
        // Returns true when newHtml is non-null and differs from lastBadHtml, which includes the
        // case where lastBadHtml is null. Null input returns false.
        boolean newBadHtml = false;

        if (newHtml != null)
        {
            if (newHtml.equals(lastBadHtml) == false)
            {
                newBadHtml = true;
            }
        }

        return newBadHtml;
    }

    private void showTrackInfo(final AudioItem item, final ResolvedTrack resolvedTrack)
    {
        // The fetch state is cleared at once on the calling thread, and the UI work is posted to
        // the main thread. A resolved track with data adds its title below the item title and
        // builds a multi-line status block. Artist, album and year are blank on this path.
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ResolvedTrack.empty() is compared by reference, so only null or that exact
                    // instance take the path without stream data.
                    if (resolvedTrack != null && resolvedTrack != ResolvedTrack.empty())
                    {
                        String sep = System.getProperty("line.separator");

                        if (resolvedTrack.getTitle().length() > 0)
                        {
                            // Example: item title "Radio" and resolved title "Now Song" give
                            // "Radio", then an empty line, then "Now Song", because the separator
                            // is added twice.
                            trackInfoTitle = item.title + sep + sep + resolvedTrack.getTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The status is numeric. Any non-zero value shows the online status.
                        String shoutcastInfo = getString(resolvedTrack.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners,
                                        resolvedTrack.currentListeners,
                                        resolvedTrack.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners,
                                        resolvedTrack.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners,
                                        resolvedTrack.maxListeners) + sep +
                                getString(R.string.metadata_bitrate,
                                        resolvedTrack.bitrate);

                        trackInfoShoutcast = shoutcastInfo;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track when it plays the same tracks
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // If the service holds a playlist equal to the screen's, only the playback state
                // is copied. Otherwise the service's playlist must be the same list as the new one
                // by isSameAs, or the method returns without touching the service.
                if (servicePlaylist.isEqualTo(playlist) == false)
                {
                    if (servicePlaylist.isSameAs(newPlaylist) == false)
                    {
                        return;
                    }

                    // The service's current index is trusted only while that slot still holds the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first as an item and then by its uri. Example: the service plays X at index
                    // 3 and the new list has X at 5, so index 5 becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if (currentIndex == -1 ||
                            AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false)
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(serviceItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex) == true)
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copying the service's state keeps the new list's playbackState in step with what
                // is actually playing.
                newPlaylist.playbackState = audioService.getState();
            }

            // This point is also reached when the service had no playlist, so the new list is
            // handed over in that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    private SharedPreferences getPrefs()
    {
        // This file holds the shuffle and repeat modes, separate from the per-activity file that
        // holds the list position.
        return getSharedPreferences("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode resolveRepeatMode()
    {
        // A saved value takes priority. getSavedRepeatMode returns OFF when nothing is stored, so
        // the playlist and service fallbacks below run only when it returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode resolveShuffleMode()
    {
        // This follows the same order as resolveRepeatMode: the saved value first, defaulting to
        // SEQUENTIAL, and the playlist or service only when no preferences object exists.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // A stored name that is not an enum constant makes valueOf throw
            // IllegalArgumentException, and nothing here catches it.
            String modeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // With nothing saved the list starts at row 0.
            int restoredIndex = prefs.getInt(LIST_POSITION_KEY, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(restoredIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no row
            // is fully visible, for example a row taller than the list. That is stored as 0.
            int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (savedIndex == RecyclerView.NO_POSITION)
            {
                savedIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(LIST_POSITION_KEY, savedIndex);

                    // The playback state and the current index are written together with the list
                    // position, in a single commit.
                    if (playlist != null)
                    {
                        editor.putString(LAST_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(LAST_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void requestPlaylistSave()
    {
        // Asks the manager to write the current playlist to the same JSON file that
        // startPlaylistLoad reads.
        Intent saveIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391238.PlaylistManager.action.SAVE",
                null, this, Audio391238_PlaylistManager.class);

        saveIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME",
                "Audio391238_playlist.json");

        // The manager takes the playlist from setCurrentPlaylist, not from the intent, so this
        // call must come before startService.
        Audio391238_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs once per second while the service reports playing and stops posting itself as
            // soon as isPlaying is false. A null seekBar, as after onStop, also ends the chain.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        String currentTime = TimeFormatter.format(position);
                        setCurrentTime(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(position);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying() == true)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void stopBlink()
    {
        // The label is made visible on stopping, because the blink may have stopped during its
        // invisible phase.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the current playback state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set before execute. The task then reads this activity's playlist and both services from
         * its background thread.
         */
        Audio391238 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Void[] params)
        {
            // Walks every playlist item and reconciles its cache entry, returning true when any
            // entry changed so that onPostExecute redraws the list. With a playback service bound,
            // it also sets the current track's entry to its live state. The loop checks
            // isCancelled before each item, so the cancel in onStop ends it between items.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean networkAvailable = NetworkChecker.isAvailable();
                boolean wifiAvailable = NetworkChecker.isWifiAvailable();
                boolean onCurrentPlaylist;
                CacheItem.CacheState state;
                AudioCacheService cacheService;
                boolean entryChanged;

                if (activity.audioService != null)
                {
                    // Only when the service plays this playlist is its current item used.
                    // Otherwise currentItem stays empty and no row counts as the current track.
                    onCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = AudioItem.empty();

                    if (onCurrentPlaylist == true)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    int size = activity.playlist.size();
                    String key;

                    boolean isCurrentTrack;

                    CacheItem cacheItem;

                    AudioItem item;

                    for (int i = 0; i < size && isCancelled() == false; i++)
                    {
                        entryChanged = false;

                        item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            key = item.uri;

                            // isCurrentTrack needs both conditions, so rows of a playlist the
                            // service is not playing are never marked as current.
                            isCurrentTrack = (onCurrentPlaylist == true && item.isSameAs(currentItem) == true);

                            if (activity.audioCacheService.hasItem(key) == true)
                            {
                                cacheItem = activity.audioCacheService.getItem(key);

                                // A downloaded entry stays unchanged only while a network is
                                // available and its cached file exists. Otherwise its flag is
                                // cleared. An entry that is not flagged but whose state is
                                // DOWNLOADED gets the flag back when the file exists, and is reset
                                // to NONE when it does not.
                                if (cacheItem.downloaded == true)
                                {
                                    if (networkAvailable == true &&
                                            activity.audioCacheService != null &&
                                            cacheItem.key != null &&
                                            cacheItem.key.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.key)).exists() == true)
                                    {
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setDownloadedFlag(key, false);

                                        entryChanged = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (networkAvailable == true &&
                                                activity.audioCacheService != null &&
                                                cacheItem.key != null &&
                                                cacheItem.key.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.key)).exists() == true)
                                        {
                                            activity.audioCacheService.setDownloadedFlag(key, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }

                                        entryChanged = true;
                                    }
                                }

                                state = cacheItem.state;

                                // Queued entries are passed to downloadDefault only on Wi-Fi, and
                                // only for cacheable items that are not live. Any PLAYING or
                                // STREAMING entry that is not the current track is moved to
                                // STOPPED.
                                if (wifiAvailable == true && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() == true && item.type.isLive() == false)
                                    {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    if (onCurrentPlaylist == false || isCurrentTrack == false)
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);

                                        entryChanged = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry as it is.
                            if (isCurrentTrack == true)
                            {
                                cacheService = activity.audioCacheService;

                                if (activity.audioService.isPlaying() == true)
                                {
                                    if (activity.audioService.isStreaming() == true)
                                    {
                                        cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }

                                    entryChanged = true;
                                }
                                else if (activity.audioService.isPaused() == true)
                                {
                                    cacheService.setStatus(key, CacheItem.CacheState.PAUSED);

                                    entryChanged = true;
                                }
                            }
                        }

                        if (entryChanged == true)
                        {
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a playback service only the downloaded-flag checks run, and continue
                    // skips entries that need no change so that changed stays false for them.
                    int size = activity.playlist.size();
                    String key;

                    CacheItem cacheItem;

                    AudioItem item;

                    for (int i = 0; i < size && isCancelled() == false; i++)
                    {
                        item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            key = item.uri;

                            if (activity.audioCacheService.hasItem(key) == true)
                            {
                                cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.downloaded == true)
                                {
                                    if (networkAvailable == true &&
                                            activity.audioCacheService != null &&
                                            cacheItem.key != null &&
                                            cacheItem.key.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.key)).exists() == true)
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloadedFlag(key, false);
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (networkAvailable == true &&
                                                activity.audioCacheService != null &&
                                                cacheItem.key != null &&
                                                cacheItem.key.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.key)).exists() == true)
                                        {
                                            activity.audioCacheService.setDownloadedFlag(key, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else
                                    {
                                        continue;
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
        protected final void onPostExecute(Boolean changed)
        {
            if (isCancelled() == false)
            {
                // The list is redrawn only when at least one entry changed.
                if (changed == true)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // Overridden methods
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio391238_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the write-settings screen, a granted permission replays the stored
        // request through setAsSound, which may still ask for storage permission. A refusal drops
        // the request.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings() == true)
            {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                {
                    setAsSound(pendingRequestCode, pendingPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must run first: the layout from the setContentView override must be in place before the
        // view lookups below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio391238_activity_title);

        // The transport controls come from a ViewStub. When the stub is absent, the button lookups
        // below return null and those buttons are skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);

            View controlsView = stub.inflate();

            if (controlsView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }


        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }


        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }


        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Unlike the controls, the RecyclerView is required here, since it is used without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        boolean restoringTrackInfo = false;

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = ItemLabelHelper.getAppNameResId(this);
        }

        // restoringTrackInfo becomes true when the info dialog was showing or a metadata fetch was
        // pending, and that makes the playlist load below use an age of 0.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);

            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVE_STATE_TEXT);

            if (statusText != null)
            {
                // The restored title is shown at once, so the screen is not blank while the
                // service rebinds.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
        }


        Intent intent = getIntent();

        if (intent != null)
        {
            // A launcher can ask for one track to start, with -1 meaning none. The request is used
            // once both a playlist and a service are available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is loaded through it, while a fixed one
        // is built here synchronously from the four array resources. When the manager is already
        // loading or expanding, this instance waits for its broadcast and only restores the flags
        // and the spinner.
        if (Audio391238_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            Context context = this;

            playlistExpandable = Playlist.isExpandable(context,
                    R.array.Audio391238_track_types, R.array.Audio391238_track_files);

            if (playlistExpandable == true)
            {
                needRefreshAction = true;

                long maxAgeMilliseconds;

                // While track info is being restored, the load is requested with age 0. Otherwise
                // a saved playlist up to one day old is requested.
                if (this.showingTrackInfo == true || restoringTrackInfo == true)
                {
                    maxAgeMilliseconds = 0L;
                }
                else
                {
                    maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                }

                startPlaylistLoad(maxAgeMilliseconds);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
                builder.name = "Audio391238/playlist_2";
                builder = builder.fromResources(context,
                        R.array.Audio391238_track_files,
                        R.array.Audio391238_track_titles,
                        R.array.Audio391238_track_descriptions,
                        R.array.Audio391238_track_types);

                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;

                builder.shuffleMode = resolveShuffleMode();

                builder.repeatMode = resolveRepeatMode();

                builder.id = this.getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        }
        else
        {
            // With saved state these flags were already restored above, so only a fresh start
            // computes them again.
            if (savedInstanceState == null)
            {
                Context context = this;

                boolean expandable = Playlist.isExpandable(context,
                        R.array.Audio391238_track_types, R.array.Audio391238_track_files);

                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }

            if (Audio391238_PlaylistManager.isExpanding(this) == true)
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's text colour. onToolbarSwatchReady calls this again once
        // a swatch colour is known.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: Android calls this once per id and keeps the dialog until removeDialog,
     * while onPrepareDialog runs before every show. The progress dialog is always removed after
     * use, so each request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // its text views and its scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and back both clear showingTrackInfo, so the closed dialog is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog also cancels the fetch, so its callback
                        // cannot open the info dialog later.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(dialogId);

                break;
            }
        }

        return dialog;
    }

    /**
     * For DIALOG_GETTING_TRACK_INFO this is where the metadata fetch starts. Every show with a pendingItem
     * starts a new task.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO)
        {
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider line and text only when its string is non-empty. Otherwise all
            // three views become GONE. A missing title falls back to track_has_no_title.
            if (showingTrackInfo == true && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after layout, once the
                            // ScrollView has measured its content and can move to
                            // trackInfoScrollY.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_GETTING_TRACK_INFO)
        {
            // Live items use RemoteMetadataTask unless isNewBadHtml reports that the uri matches
            // lastBadHtml, in which case item data shows at once. Asset items are read through an
            // AssetFileDescriptor, and all other items through StreamMetadataTask.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.type.isLive() == true)
                {
                    if (isNewBadHtml(item.uri) == true)
                    {
                        pendingItem = item;

                        MetadataTask.Listener streamListener = new MetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataResult(ResolvedTrack resolvedTrack)
                            {
                                showTrackInfo(item, resolvedTrack);
                            }
                        };

                        RemoteMetadataTask streamTask = new RemoteMetadataTask(streamListener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ResolvedTrack.empty());
                    }

                    // Returning here keeps the tag-based path below from starting as well.
                    return;
                }

                pendingItem = item;

                MetadataTask.TagListener listener = new MetadataTask.TagListener()
                {
                    @Override
                    public void onMetadataResult(final String title, final String album,
                                                 final String artist, final String year)
                    {
                        // These are cleared on the callback thread before the post, so a cancel
                        // from the progress dialog after this point finds no task.
                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    // An empty tag title falls back to the playlist item's title.
                                    // Album, artist and year are stored as returned, even when
                                    // null, and onPrepareDialog hides the empty ones.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset() == true)
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;

                    try
                    {
                        String uri = item.uri;
                        // The playlist is null while a restored dialog waits for it to load.
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3". A null or
                        // empty folder uses the uri unchanged.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the info dialog still appears with item
                        // data only, because a null ResolvedTrack takes the fallback branch in
                        // showTrackInfo.
                        e.printStackTrace();

                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }

                    return;
                }

                StreamMetadataTask fileTask = new StreamMetadataTask(listener);
                metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
            }
            else if (handler != null)
            {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed on the next pass of the message loop.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean toolbarCreated = false;

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its own icon. The refresh item stays only
        // when the playlist can be expanded.
        if (showShareAction == true)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed, stored in startProgressWhenReady, is
        // started here now that refreshItem is known.
        if (needRefreshAction == true)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu and produces the return value.
        toolbarCreated = super.onCreateOptionsMenu(menuInflater, menu, toolbarCreated);

        return toolbarCreated;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries for the current shuffle and repeat modes, read through the
        // same resolve methods the indicators use.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // repeat_mode_off is the default, so OFF and any unlisted value both check the off
                // entry.
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            // Dispatches on the view id. Prev and next act through the service when it plays this
            // playlist, and otherwise only move the playlist's current index and redraw the list.
            int viewId = view.getId();

            switch (viewId)
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // Play always gives the service this screen's playlist and resumes at its
                        // current index, replacing whatever playlist the service held.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());

                        int index = 0;

                        if (playlist != null)
                        {
                            index = playlist.getCurrentIndex();
                        }

                        playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.TRACK_INDEX",
                                index);
                        playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYER_TYPE",
                                0);

                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;
                }

                case R.id.prev:
                {
                    // When the service plays another playlist, the buttons move only the
                    // highlighted row and start nothing.
                    if (isPlayingCurrentPlaylist() == true)
                    {
                        Intent previousIntent = new Intent(
                                audioService.getRewindAction(), null, this, audioService.getClass());

                        startService(previousIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case R.id.next:
                {
                    if (isPlayingCurrentPlaylist() == true)
                    {
                        Intent nextIntent = new Intent(
                                audioService.getSkipAction(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(Playlist.TriggerType.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // The indicator toggles between SEQUENTIAL and SHUFFLE, with a toast each way.
                    Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                        String toastText = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(shuffleMode, toastText);
                    }
                    else
                    {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                        String toastText = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(shuffleMode, toastText);
                    }

                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its own toast.
                    Playlist.RepeatMode repeatMode = resolveRepeatMode();

                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;

                            String toastText = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, toastText);

                            break;
                        }

                        case ONE_TRACK:
                        {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                            String toastText = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, toastText);

                            break;
                        }

                        case ALL_TRACKS:
                        {
                            repeatMode = Playlist.RepeatMode.OFF;

                            String toastText = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, toastText);

                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the playlist position, both as passed to
     * menu.add in onCreateItemContextMenu: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        // The item id carries the playlist row. A value of -1 goes straight to the base class.
        int position = item.getItemId();

        if (position != -1)
        {
            Intent intent;
            boolean updateList = false;

            int groupId = item.getGroupId();

            switch (groupId)
            {
                case 1:
                {
                    if (ringtoneEnabled == true)
                    {
                        // Write-settings is checked here and storage permission afterwards inside
                        // setAsSound. Without write-settings the request goes through
                        // requestWriteSettings and comes back through onActivityResult.
                        if (canWriteSettings() == true)
                        {
                            setAsSound(RINGTONE_REQUEST_CODE, position);
                        }
                        else
                        {
                            requestWriteSettings(RINGTONE_REQUEST_CODE, position);
                        }
                    }

                    break;
                }

                case 2:
                {
                    if (notificationEnabled == true)
                    {
                        if (canWriteSettings() == true)
                        {
                            setAsSound(NOTIFICATION_REQUEST_CODE, position);
                        }
                        else
                        {
                            requestWriteSettings(NOTIFICATION_REQUEST_CODE, position);
                        }
                    }

                    break;
                }

                case 3:
                {
                    if (alarmEnabled == true)
                    {
                        if (canWriteSettings() == true)
                        {
                            setAsSound(ALARM_REQUEST_CODE, position);
                        }
                        else
                        {
                            requestWriteSettings(ALARM_REQUEST_CODE, position);
                        }
                    }

                    break;
                }

                // Sends the row's listening text as a text/plain ACTION_SEND intent. A missing
                // item or playlist shows a toast and starts nothing.
                case 4:
                {
                    if (shareEnabled == true)
                    {
                        intent = null;

                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(position);

                            if (shareItem != null)
                            {
                                String listeningToText = getListeningToText(shareItem);

                                if (listeningToText.length() == 0)
                                {
                                    listeningToText = getString(
                                            R.string.listening_to,
                                            ItemLabelHelper.getLabel(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                // Track info: onPrepareDialog for the progress dialog starts the fetch for
                // pendingItem.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }

                // Downloads a cacheable, non-live item and plays it when the download is done. The
                // play intent is wrapped in a PendingIntent together with a second PendingIntent
                // that reloads this playlist from its JSON file.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() == true &&
                                audioItem.type.isLive() == false)
                        {
                            // Each PendingIntent gets a fresh request code from RequestCodes.
                            // Intents that differ only in extras would otherwise resolve to the
                            // same PendingIntent and carry the first item's extras.
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.TRACK_INDEX",
                                    position);
                            playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYER_TYPE",
                                    0);

                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra(
                                        "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio391238_PlaylistManager.getActionPrefix());
                            if (title != null && title.isEmpty() == false)
                            {
                                playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.TITLE",
                                        title);
                            }

                            // The load intent lets the play path rebuild the playlist from its
                            // file, with the manager's action prefix and the playlist id passed in
                            // the play intent beside it.
                            Intent loadIntent = Audio391238_PlaylistManager.buildLoadIntent(this, "Audio391238_playlist.json");
                            int flags = 0;

                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, flags);

                            playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playIntent,
                                    flags);

                            if (playPendingIntent != null)
                            {
                                // The bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent carrying the same uri and autoplay PendingIntent starts
                                // it.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false,
                                            true, playPendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Downloads a cacheable, non-live item without autoplay, through the bound service
                // or through an intent.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() == true &&
                                audioItem.type.isLive() == false)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadDefault(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.AUTOPLAY",
                                        false);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Cancelling works only through the bound cache service. With no binding, nothing
                // happens.
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                // Both groups play the row in the same way as a tap does.
                case 14:
                case 15:
                {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Pause and stop are sent only when the row is the current track of the playlist
                // the service is playing.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean playable = false;
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (isCurrentPlaylist == true)
                        {
                            playable = playlist.isCurrentIndex(position);
                        }

                        if (isCurrentPlaylist == true && playable == true)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass());

                            startService(pauseIntent);
                        }
                    }

                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean playable = false;
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (isCurrentPlaylist == true)
                        {
                            playable = playlist.isCurrentIndex(position);
                        }

                        if (isCurrentPlaylist == true && playable == true)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());

                            startService(stopIntent);
                        }
                    }

                    break;
                }

                // Restarts a track from 0. The service seeks only when the row is the current
                // track, and the stored cache position is reset whenever the cache service is
                // bound.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean playable = false;
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (isCurrentPlaylist == true)
                        {
                            playable = playlist.isCurrentIndex(position);
                        }

                        if (isCurrentPlaylist == true && playable == true)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            }

                            updateList = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                                updateList = true;
                            }
                        }

                        if (updateList == true)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletes the cached file through the bound service, or by starting the service
                // with a DELETE intent.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.FROM_URI",
                                        audioItem.uri);

                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    handled = super.onContextItemSelected(item);

                    break;
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onDestroy()
    {
        // Cancels an unfinished metadata fetch so its listener does not post dialog work into a
        // destroyed activity. The service reference is released here, not in onStop.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.share:
            {
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // adds the current item's uri when it is shareable. Without a track it uses the
                // playlist's current item, and with nothing at all it falls back to the app label.
                String listeningToText = "";

                if (audioService != null && audioService.hasTrack() == true)
                {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            nowPlayingText.equals(getString(R.string.no_track)) == false)
                    {
                        nowPlayingText = getString(
                                R.string.listening_to,
                                nowPlayingText);
                        listeningToText = nowPlayingText;
                    }

                    AudioItem serviceItem = audioService.getCurrentItem();

                    if (serviceItem != null)
                    {
                        boolean isShareable = serviceItem.hasShareableUri();

                        if (isShareable == true)
                        {
                            if (listeningToText.length() > 0)
                            {
                                listeningToText += " ";
                            }

                            listeningToText += serviceItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        listeningToText = getListeningToText(currentItem);
                    }
                }

                if (listeningToText.length() == 0)
                {
                    listeningToText = getString(
                            R.string.listening_to,
                            ItemLabelHelper.getLabel(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                startActivity(intent);

                handled = true;

                break;
            }

            case R.id.refresh:
            {

                // The list position is saved first, so refreshAdapter can scroll back once the
                // expanded playlist arrives.
                saveListPosition();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }

            case R.id.stop:
            {

                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;

                break;
            }

            case R.id.goto_current_track:
            {

                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;

                break;
            }

            // The repeat choices need a playlist. The shuffle choices below do not, and they leave
            // handled false, so the base class also receives them.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;
            }

            // Calls setShuffleMode with no toast text, so no toast appears for the menu choice.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            default:
            {
                break;
            }
        }

        if (handled == false)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The position is saved on every pause, so it is up to date whenever the screen comes
        // back.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The sound is set only when the first result is granted. An empty grantResults counts as
        // a refusal, and pendingPosition supplies the row that setAsSound stored.
        switch (requestCode)
        {
            case RINGTONE_REQUEST_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case NOTIFICATION_REQUEST_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case ALARM_REQUEST_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        // The record is cleared in every case, including request codes passed to the base class.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to a stopped screen with an expandable playlist, an EXPANDED status runs the
        // expand again, and a SAVED status reloads the file with a one-day age.
        if (playlistExpandable == true)
        {
            AdManager.reset();

            PlaylistStatus status = Audio391238_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change. onPause resets
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a fetch is in progress. On restore its presence tells
        // onCreate that track info is being restored.
        if (pendingItem != null)
        {
            outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(SAVE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo == true)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    // The description's scroll offset is read from the live view only while the
                    // info dialog is showing. Otherwise the last known value is saved.
                    trackInfoScrollY = scrollView.getScrollY();

                    outState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(SAVE_STATE_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and BIND_AUTO_CREATE, which creates the service if needed.
        // bindRequested blocks a second bind while this one is pending.
        if (serviceBound == false && bindRequested == false)
        {
            bindRequested = true;

            Intent serviceIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // cacheServiceBound takes bindService's return value, so it is already true while the
        // connection is still pending.
        if (!cacheServiceBound) cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);


        // All three receivers listen for the default category on this app's local broadcasts and
        // are removed again in onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391238.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391238.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391238.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // Runs with whatever audioService currently holds, and runs again from onServiceConnected
        // once the binding completes.
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable == true && Audio391238_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            requestPlaylistSave();
        }


        // Cancelling interrupts the sync loop, which checks isCancelled before each item.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed or a pending binding is unbound. Both flags are reset so the next onStart
        // binds again.
        if (serviceBound == true || bindRequested == true)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) { unbindService(cacheServiceConnection); cacheServiceBound = false; audioCacheService = null; }


        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so that the next lookups fetch them again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor)
    {
        // -1 means no toolbar colour, so the control bar's background changes only for a real
        // colour. Text colours are applied again in either case.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(swatchTextColor);
    }

    /**
     * The last toolbar colour received, used as the control bar's background.
     */
    private int toolbarColor;

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts that onStart subscribes it to.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, apply the saved modes, sync it to the service and refresh the list. LOADED also
     * saves the playlist and refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED
     * starts an expand from the array resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isMatch;

            if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391238.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // isMatch is computed against the old playlist before it is replaced. A service
                // that holds no playlist, or the same list, later receives the new one.
                isMatch = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist) == true)
                    {
                        isMatch = true;
                    }
                }

                Playlist.RepeatMode repeatMode = resolveRepeatMode();

                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist replacement = Audio391238_PlaylistManager.getCurrentPlaylist();

                if (replacement != null)
                {
                    playlist = replacement;
                    replacement = playlist;
                    replacement.repeatMode = repeatMode;
                    replacement.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    requestPlaylistSave();

                    // This hands the new list to the service even when syncServicePlaylist
                    // returned early, as long as the old screen list matched the service's list.
                    if (isMatch == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // When no saved playlist loads, it is built again by expanding the resources.
                startPlaylistExpand();
            }
            else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391238.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                isMatch = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist) == true)
                    {
                        isMatch = true;
                    }
                }

                Playlist.RepeatMode repeatMode = resolveRepeatMode();

                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist replacement = Audio391238_PlaylistManager.getCurrentPlaylist();

                if (replacement != null)
                {
                    playlist = replacement;
                    replacement = playlist;
                    replacement.repeatMode = repeatMode;
                    replacement.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (isMatch == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391238.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391238.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // The manager reports the failed step as a PlaylistStatus name. Only an expand
                // error needs the spinner stopped.
                String statusExtra = intent.getStringExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.STATUS");

                if (statusExtra != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusExtra);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from the service's local broadcasts and ignores all of them while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This check covers every action below, so position and title updates for another
            // screen's playback never reach this screen.
            boolean serviceMatch = isPlayingCurrentPlaylist();

            if (serviceMatch == false)
            {
                return;
            }


            if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.STATE");
                intent.getIntExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYER_TYPE", 0);
                boolean playing = true;

                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

                switch (playbackState)
                {
                    case Playing:
                    {
                        updateControls();

                        updatePlayPauseButtons(playing);

                        stopBlink();

                        break;
                    }

                    // Paused starts the time label blinking, while Playing, Preparing and Stopped
                    // all stop it.
                    case Paused:
                    {
                        playing = false;

                        updatePlayPauseButtons(playing);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    }

                    // Preparing shows the new title and resets the position to 0:00, with the
                    // buttons already in the playing state.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(playing);

                        stopBlink();


                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        playing = false;

                        updatePlayPauseButtons(playing);

                        stopBlink();

                        // Stopping clears a real title to an empty string but keeps the no_track
                        // placeholder.
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }


                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing extra counts as position 0.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);

                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTime);
                }
            }
            else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows the placeholder. A non-empty one is blanked
                // while the service is stopped, unless the placeholder is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false)
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.ERROR_MESSAGE");

                // The error message replaces the title and stays until something sets a new title.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Interface methods
    @Override
    public void onDelayedAdLoad()
    {
        // After the base class's delayed ad load, the content ad is loaded again into the same
        // layout.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as -1, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id selects the action and its item id carries the row, both read by
        // onContextItemSelected. Track info appears only when the row's item is not null.
        if (playlist != null)
        {
            boolean validIndex = playlist.isValidIndex(position);

            if (validIndex == true)
            {
                AudioItem item = playlist.getItem(position);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }


                // The ringtone entry also requires telephony, matching the check in setRingtone.
                if (ringtoneEnabled == true && isPhoneAvailable() == true)
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled == true)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled == true)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled == true)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
}
