/*
 * Player screen for one audio playlist. onCreate builds the playlist in place from resource
 * arrays, or asks Audio391263_PlaylistManager, whose broadcasts deliver it later. onStart binds
 * the audio and cache services and registers local receivers, and onStop undoes both. Service
 * state comes in through AudioServiceReceiver and the connection callbacks, which drive the seek
 * bar, labels, buttons and rows, while taps go back to the service as intents. Shuffle and repeat
 * modes persist in preferences. Each row's context menu offers track info through dialogs 3 and 2,
 * sound setting after permission checks, sharing and cache actions.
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
 * The activity is its own button click, row click and row context-menu listener, which is why
 * refreshPlaylistAdapter passes this three times when it creates the adapter.
 */
public class Audio391263 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set in onCreate before any other method can run. setShuffleMode, onClick, playTrackAt and
     * the Stopped branch of refreshSeekBarAndLabels use it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The local playlist. When onServiceConnected finds that the service holds a matching
     * playlist, this field is replaced by the service's own object, so cursor moves made here from
     * then on are the service's cursor moves too.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Audio Service Binding and State
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected. serviceBinding is set while a bind is pending, so
     * that onStart and playTrackAt do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Audio Cache Service Binding
    private AudioCacheService cacheService;
    /**
     * Taken from bindService's return value in onStart, so it becomes true as soon as the bind
     * request is accepted, before the connection callback arrives. cacheService itself is set only
     * inside that callback.
     */
    private boolean cacheBound;
    /**
     * A new sync task is created on each cache-service connection and cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheTask;

    // Broadcast Receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheController cacheController;

    // Broadcast Manager
    private LocalBroadcastManager broadcastManager;

    // Parent checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;

    // Currently-configured Player Type
    private PlayerType playerType = PlayerType.STREAM;

    // Context menu and share options
    private boolean allowRingtone = true;
    /**
     * Together with allowRingtone, allowAlarmSound and allowShare, these flags decide which
     * entries onCreateItemContextMenu adds, and onContextItemSelected checks them again before
     * acting. showShareAction decides whether Share is pinned to the action bar or removed.
     */
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    // Track info dialog state
    private View trackInfoView;
    /**
     * The info dialog's vertical scroll. onSaveInstanceState stores it while the dialog shows,
     * onPrepareDialog reapplies it by a post, and updateTrackInfoFields and showTrackInfo reset it
     * to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2. Each is saved and restored under its own key, and a null or empty
     * value hides that section's heading, line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is saved across recreation so the fetch can
     * restart.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and the reference is dropped when a result is delivered.
     */
    MetadataTask metadataTask;
    /**
     * Written from metadata callbacks and read on the main thread. A live item whose uri equals
     * this value skips the remote fetch in onPrepareDialog, which shows bare info instead. It is
     * also saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True from just before dialog 2 opens until OK or cancel closes it. Saved across recreation,
     * where a true value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Mode lookup order: saved preference, then this playlist, then the service, then SEQUENTIAL.
     * Because the preference read supplies a default, the fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                // Returns directly without a null check, so a playlist with a null mode yields
                // null here.
                return this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                // Reached only when getPrefs returns null and no playlist exists yet, so the
                // service's mode stands in for the local one.
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Same lookup order as getShuffleMode, with OFF as the final default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Modes are stored as enum name() strings. Renaming a constant makes valueOf throw
        // IllegalArgumentException for values already saved.
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }
    /**
     * Shuffle and repeat modes live in this fixed-name file. The scroll position in saveListState
     * uses getPreferences, which is a separate per-activity file, so each key must be read from
     * the store it was written to.
     */
    private SharedPreferences getPrefs() {
        // The name is fixed rather than taken from the class, so any screen that uses the same
        // string reads and writes the same shuffle and repeat keys.
        return getSharedPreferences("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.AudioActivity", MODE_PRIVATE);
    }
    /**
     * True only when the service is bound, a playlist is loaded, and the service holds a matching
     * playlist. Most control and broadcast updates are gated on this so that playback of another
     * playlist does not drive this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    // Other Menu Items
    private MenuItem refreshMenuItem;
    /**
     * Tells onCreateOptionsMenu whether to keep the refresh item. It is restored from the bundle
     * because, while the manager is busy, onCreate recomputes it only on a fresh start.
     */
    private boolean needRefreshAction;
    /**
     * Saved across recreation, so an indicator requested before the menu existed is still shown
     * once onCreateOptionsMenu captures the item.
     */
    private boolean refreshPending;
    /**
     * Decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    // Toast message
    private Toast toast = null;

    // Blinks the current time while playback is paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each tick flips timeVisible. Starting from false, the first tick hides the time
            // label and the second shows it again, until stopBlinking forces it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls setContentView, which inflates audio_main, and installs the
        // toolbar, so every view looked up below already exists.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Sets the title through the support action bar, replacing whatever the toolbar took from
        // the activity label.
        setToolbarTitle(R.string.Audio391263_activity_title);

        // NO_ID leaves the inflated root with the id from its own layout instead of overriding it.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility often. The other buttons only need the click listener, so they stay local.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. The following calls use it without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks an accent color that has not been resolved yet.
        if (this.appNameResId == -1) {
            // The resolved id feeds ItemLabelHelper.getLabel when a share has no track text,
            // giving the app label in the listening_to string instead.
            this.appNameResId = ItemLabelHelper.getAppNameResId(this);
        }

        boolean needLoad = false;
        // A non-null bundle means recreation, for example after rotation. The dialog state, title,
        // refresh flags and pending fetch are all taken back from it.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is spelled LastBad7Html here and in onSaveInstanceState, so the two must
            // change together.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a metadata fetch was in progress, and needLoad asks
            // for an immediate reload.
            if (this.pendingItem != null) {
                needLoad = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle also refills statusText, which the Stopped
            // branch, NOW_PLAYING_TEXT_CHANGED and refreshSeekBarAndLabels compare with the
            // no-track string.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            // These are restored before the options menu is built, so onCreateOptionsMenu can keep
            // the refresh item and show a pending refresh.
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track was requested. The value is consumed by refreshPlaylistAdapter or
            // onServiceConnected, whichever first has both a playlist and a service.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false on every create, so at launch only an AutoPlayTrack extra
        // can ask for playback.
        this.autoPlayPending = false;

        // While the playlist manager is loading or expanding, no second request is started. The
        // playlist arrives later through PlaylistManagerReceiver.
        if (!Audio391263_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager service, whose answer arrives as a
            // broadcast to PlaylistManagerReceiver. Other playlists are built right here.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio391263_track_types,
                    R.array.Audio391263_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, i.e. one day.
                long maxAge = 24 * 60 * 60 * 1000;	// 1 day
                // A restored track-info dialog, or a metadata fetch still in progress, passes a
                // max age of 0 instead of one day.
                if (this.showingTrackInfo || needLoad) {
                    maxAge = 0;
                }
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // falls back to launchPlaylistExpand.
                this.startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays.
                // The name and the arrays must match those used in launchPlaylistExpand.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio391263/playlist_4";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio391263_track_files, R.array.Audio391263_track_titles, R.array.Audio391263_track_descriptions, R.array.Audio391263_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // Modes come from preferences, so a rebuilt playlist keeps the user's shuffle and
                // repeat choices rather than builder defaults.
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                // The id is the class name, the same value launchPlaylistExpand sets, so both ways
                // of building the playlist give it the same id.
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                // The adapter does not exist yet on this first pass, so refreshPlaylistAdapter
                // creates it. It also restores the saved scroll row.
                this.refreshPlaylistAdapter();
            }
        } else {
            // After a recreation these flags were already restored from the bundle. They are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio391263_track_types,
                        R.array.Audio391263_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }

            // An expansion still running when the activity is recreated shows the refresh
            // indicator again. PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, hides it later.
            if (Audio391263_PlaylistManager.isExpanding(this)) {
                this.showRefreshIndicator();
            }
        }

        // Make Volume Control set music volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup footer ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means taking the colors from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When true, Share is pinned to the action bar with the share icon. Otherwise the item is
        // removed from the menu altogether.
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The captured menu item lets a refresh requested earlier, kept in refreshPending, be
        // shown now. Without the refresh action the item is removed and the field stays null.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base method ignores its arguments and returns true, so the menu is always shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Updates the activity's playlist and the service's playlist, saves the mode, and toasts
     * resultString when it is non-empty. A null resultString from the options menu suppresses the
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String resultString) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Every switch to SHUFFLE reshuffles, even if the mode was already SHUFFLE, so tapping
            // shuffle on twice gives a new order each time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        // The service's playlist may be a different object from this.playlist, so its mode field
        // is written separately.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled only when there is no local playlist, or when its
                // tracks differ from the local one that was just shuffled above.
                boolean different = (this.playlist == null) ||
                        !servicePlaylist.hasSameOrder(this.playlist);
                if (different) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Rows are redrawn because shuffling can change the order they show.
        if (this.recyclerView.getAdapter() != null) this.recyclerView.getAdapter().notifyDataSetChanged();
        this.updateShuffleIndicator(mode);

        // Save the current mode indicator settings
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the saved mode is in place before getShuffleMode
                // reads it again.
                prefsEditor.commit();
            }
        }

        if (resultString != null && resultString.length() > 0) {
            showToast(resultString);
        }
    }
    /**
     * Repeat mode is set on the service first, then on the local playlist, and then saved under
     * "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String resultString) {
        if (this.audioService != null) {
            // Repeat goes through the service's setter, while shuffle writes the service
            // playlist's field directly. The two paths must be kept separate when either changes.
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        // Save the current mode indicator settings
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (resultString != null && resultString.length() > 0) {
            showToast(resultString);
        }
    }
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        // The active mode is tinted primaryColor and inactive modes secondaryColor. SHUFFLE keeps
        // the current drawable and changes only the tint.
        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        switch (mode) {
            // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
            // and differ only in tint.
            case OFF:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int tint = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(tint);
                // The last filter applied is primaryColor with SRC_IN, so ALL_TRACKS shows the
                // plain repeat icon in the active colour. That tint is what tells it apart from
                // OFF, which uses the same icon.
                repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    /**
     * Saves the first fully visible row. NO_POSITION (-1), as with an empty list, is stored as 0.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    // Playback state and current index are written only when a playlist exists. Of
                    // these keys, restoreListScroll reads back only listIndex.
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit blocks until the values are written, so they are stored before
                    // onPause, onOptionsItemSelected or onStop moves on.
                    prefsEditor.commit();
                }
            }
        }
    }
    /**
     * Missing data scrolls to the top, since 0 is the default.
     */
    private void restoreListScroll() {
        int gotoIndex = 0;
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            gotoIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                // scrollToPosition only brings that row into view. It does not reproduce the exact
                // pixel offset the list had.
                this.layoutManager.scrollToPosition(gotoIndex);
            }
        }
    }
    /**
     * Creates the adapter on first use and only swaps its playlist afterwards. Then it consumes
     * any pending autoplay, but only once both the playlist and the service are available. If the
     * service is not yet bound, onServiceConnected does the autoplay instead.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            // The adapter receives the activity for clicks and context menus, the current
            // playlist, which may still be null, and this screen's row layout.
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio391263
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The scroll is restored on every refresh, so a reloaded or expanded playlist returns to
        // the saved row rather than the top.
        this.restoreListScroll();

        if (this.playlist != null && this.audioService != null) {
            // autoPlayTrack plays only when the service is stopped, or is paused on some other
            // playlist. It is cleared either way, so the request fires at most once.
            if (this.autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                // For example, with the service paused on another playlist, needPlay is true and
                // the requested track starts. Paused on this same playlist, needPlay is false and
                // playback stays paused where the user left it.
                boolean needPlay = (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistPlaying));
                if (needPlay) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a specific track, autoPlayPending starts from track 0 under the same
                // conditions.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                boolean needPlay = (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistPlaying));
                if (needPlay) {
                    this.playTrackAt(0);
                }
            }
            // Reached after either branch, unless the early return above ran with autoPlayPending
            // already false. A pending autoplay is therefore used up as soon as both a playlist
            // and a service exist.
            this.autoPlayPending = false;
        }
    }
    /**
     * Both buttons share one listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. Back or an outside tap goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }
    /**
     * The file name must match the one used by savePlaylist and launchPlaylistExpand. The max age
     * is in milliseconds.
     */
    private void startPlaylistLoad(long maxAgedMilliSecs) {
        Intent intent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391263.PlaylistManager.action.LOAD",
                null,
                this,
                Audio391263_PlaylistManager.class);
        intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME", "Audio391263_playlist.json");
        intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgedMilliSecs);
        // Results come back as local broadcasts to PlaylistManagerReceiver, which only receives
        // between onStart and onStop.
        this.startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set from the swatch colour in onToolbarSwatchReady and used as the music controls'
     * background.
     */
    private int toolbarColor;
    /**
     * ARGB white with alpha 0xDF, i.e. 223 of 255, about 87 percent opaque. These are used until
     * applyThemeColors resolves the theme colors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only MEDIA_MOUNTED passes. Read-only media is rejected as well.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Uses the same content-ad layout as onCreate, loading again once the posted callback
        // runs.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Mirrors AudioService broadcasts onto the controls. The playlist check runs first, so a
     * service busy with another playlist never changes this screen's title, time or buttons
     * through these broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every service broadcast is ignored unless the service is playing this playlist.
            if (!Audio391263.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.STATE");
                intent.getIntExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
                switch (newState) {
                    // A new track starts at 0:00 with its title and the pause button, and any
                    // blink is stopped.
                    case Preparing:
                        if (Audio391263.this.audioService != null) {
                            Audio391263.this.setTrackTitle(Audio391263.this.audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button, since isPlayingCurrentPlaylist
                        // already held when the receiver's check passed.
                        Audio391263.this.updatePlayPauseButtons(true);
                        Audio391263.this.stopBlinking();
                        if (Audio391263.this.seekBar != null) {
                            Audio391263.this.seekBar.setProgress(0);
                        }
                        Audio391263.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshSeekBarAndLabels sets the duration and position and, while
                        // playing, posts progressUpdater, which keeps the seek bar moving once a
                        // second.
                        Audio391263.this.refreshSeekBarAndLabels();
                        Audio391263.this.updatePlayPauseButtons(true);
                        Audio391263.this.stopBlinking();
                        break;
                    // Paused makes the current time blink until playback resumes or stops.
                    case Paused:
                        // The blinker keeps toggling the time label until a Preparing, Playing or
                        // Stopped broadcast, or a Stopped refresh, calls stopBlinking.
                        Audio391263.this.updatePlayPauseButtons(false);
                        if (Audio391263.this.blinker != null) {
                            Audio391263.this.blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here.
                        if (Audio391263.this.seekBar == null) {
                            Audio391263.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio391263.this.seekBar != null) {
                            Audio391263.this.seekBar.setProgress(0);
                        }
                        Audio391263.this.setCurrentTimeText("0:00");
                        Audio391263.this.updatePlayPauseButtons(false);
                        Audio391263.this.stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no-track text.
                        if (	(Audio391263.this.statusText != null) &&
                                !Audio391263.this.statusText.equals(Audio391263.this.getString(R.string.no_track))) {
                            Audio391263.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so that the playing row's marker follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio391263.this.seekBar != null) {
                    // The position is in the same units as the duration that
                    // refreshSeekBarAndLabels passes to setMax.
                    int currTime = intent.getIntExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.SEEK_POSITION", 0);
                    Audio391263.this.seekBar.setProgress(currTime);
                    // The label uses the same formatter as progressUpdater and the user-drag path,
                    // so all three show the same time format.
                    Audio391263.this.setCurrentTimeText(TimeFormatter.format(currTime));
                }

            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track label. While the service is stopped, a title
                // other than that label is blanked.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = Audio391263.this.getString(R.string.no_track);
                } else if (	(Audio391263.this.audioService != null) &&
                        (Audio391263.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (Audio391263.this.statusText != null) &&
                        !Audio391263.this.statusText.equals(Audio391263.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                // For example, text "Song A" while Stopped with an error title showing becomes
                // empty. While Playing, "Song A" is shown as is, and an empty text always shows
                // the no-track label.
                Audio391263.this.setTrackTitle(nowPlayingText);

            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error stays as the title until a later broadcast replaces it.
                    // refreshSeekBarAndLabels keeps it, because it only writes the title when none
                    // is set or the no-track text shows.
                    Audio391263.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do

            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do

            }
        }
    }
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both read the playlist from the
     * manager's static slot rather than from the intent, then apply the saved modes, merge,
     * refresh and redraw the indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PLAYLIST_LOADED: the manager has put a playlist into the shared slot.
            if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This has to be worked out before this.playlist is replaced, because matches
                // compares against the old playlist. A service with no playlist counts as playing
                // this one, so it receives the new list.
                boolean playingCurrentPlaylist = (Audio391263.this.audioService != null &&
                        (Audio391263.this.audioService.getPlaylist() == null ||
                        Audio391263.this.audioService.getPlaylist().isSameAs(Audio391263.this.playlist)));
                // The saved shuffle and repeat modes override whatever modes the loaded playlist
                // carries.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                // This is the same slot that savePlaylist and launchPlaylistExpand write, so the
                // playlist read here is whichever was stored last.
                Playlist newPlaylist = Audio391263_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio391263.this.playlist = newPlaylist;
                    Audio391263.this.playlist.repeatMode = newRepeatMode;
                    Audio391263.this.playlist.shuffleMode = newShuffleMode;
                    // Merging comes before the adapter refresh so the rows show the carried-over
                    // current track and state.
                    mergeNewPlaylistWithCurrent(Audio391263.this.playlist);
                    Audio391263.this.refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The merged playlist is written back so the saved file holds the current
                    // index.
                    Audio391263.this.savePlaylist();

                    if (playingCurrentPlaylist) {
                        Audio391263.this.audioService.setPlaylist(Audio391263.this.playlist);
                        Audio391263.this.audioService.startPosition = 0;
                    }
                    // The labels are refreshed only after the service has the new playlist, so
                    // isPlayingCurrentPlaylist inside compares against it.
                    Audio391263.this.refreshSeekBarAndLabels();

                    // Start blinking the current time if state indicates paused
                    if ((Audio391263.this.audioService != null) &&
                            Audio391263.this.isPlayingCurrentPlaylist() &&
                            (Audio391263.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (Audio391263.this.blinker != null) {
                            Audio391263.this.blinker.start();
                        }
                    }
                }

            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is built again from the resource
                // arrays.
                Audio391263.this.launchPlaylistExpand();

            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that nothing is saved here. Saving was
                // requested through SAVE_AFTER_EXPANDING when the expand started.
                boolean playingCurrentPlaylist = (Audio391263.this.audioService != null &&
                        (Audio391263.this.audioService.getPlaylist() == null ||
                        Audio391263.this.audioService.getPlaylist().isSameAs(Audio391263.this.playlist)));
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio391263_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio391263.this.playlist = newPlaylist;
                    Audio391263.this.playlist.repeatMode = newRepeatMode;
                    Audio391263.this.playlist.shuffleMode = newShuffleMode;
                    mergeNewPlaylistWithCurrent(Audio391263.this.playlist);
                    Audio391263.this.refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentPlaylist) {
                        Audio391263.this.audioService.setPlaylist(Audio391263.this.playlist);
                        Audio391263.this.audioService.startPosition = 0;
                    }
                }
                // The indicator is hidden even when the shared playlist is null, so a failed
                // expand does not leave it running.
                Audio391263.this.hideRefreshIndicator();

            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ; // do nothing

            } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391263.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING needs UI work, to stop the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_EXPANDING:
                            Audio391263.this.hideRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }


        /**
         * Carries the service's current track over into a freshly loaded or expanded playlist,
         * then hands that playlist to the service. The caller has already assigned newPlaylist to
         * this.playlist, so the isEqualTo test below compares the service's playlist with the new
         * one.
         */
        private void mergeNewPlaylistWithCurrent(Playlist newPlaylist) {
            if (Audio391263.this.audioService != null && newPlaylist != null) {
                Playlist currPlaylist = Audio391263.this.audioService.getPlaylist();
                if (currPlaylist != null) {
                    Playlist.prepare();

                    // When the service already holds this same playlist, the index search is
                    // skipped, but the playback state below is still copied.
                    if (!currPlaylist.isEqualTo(Audio391263.this.playlist)) {

                        // Only carry the position over when the service plays a matching playlist
                        if (!currPlaylist.isSameAs(newPlaylist)) {
                            return;
                        }

                        // Get the index of the current track in the curr playlist
                        int currIndex = currPlaylist.getCurrentIndex();

                        // If that track is different from the current track ...
                        if (currIndex == -1 || !AudioItem.areSame(currPlaylist.getItem(currIndex), Audio391263.this.audioService.getCurrentItem())) {
                            // ... then get the current track from the audio service ...
                            AudioItem currentTrack = Audio391263.this.audioService.getCurrentItem();
                            if (currentTrack != null) {
                                // ... and search for that track in the new playlist
                                currIndex = newPlaylist.indexOf(currentTrack);
                                if (currIndex == -1) {
                                    currIndex = newPlaylist.indexOfUri(currentTrack.uri);
                                }
                            } else {
                                currIndex = -1;
                            }
                        }

                        // An index that was not found (-1) or is out of range leaves the new
                        // playlist's own current index in place.
                        if (newPlaylist.isValidIndex(currIndex)) {
                            newPlaylist.setCurrentIndex(currIndex);
                        }
                    }
                    // The state is copied whenever the service had a playlist, so rows and
                    // controls show Playing or Paused right after a reload.
                    newPlaylist.playbackState = Audio391263.this.audioService.getState();
                }

                // This is reached whenever the service is bound and newPlaylist is non-null,
                // including when the service had no playlist at all. In that case the playlist is
                // handed over with no index or state carried across.
                Audio391263.this.audioService.setPlaylist(newPlaylist);
                // startPosition is reset to 0 whenever the service is given a playlist, as
                // everywhere else in this class.
                Audio391263.this.audioService.startPosition = 0;
            }
        }
    }
    /**
     * Reconciles the cache service's records with the files on disk and with live playback, then
     * redraws the rows if anything changed. taskOwner must be set before execute. The loop reads
     * activity fields from the background thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio391263 taskOwner;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changesDone = false;

            // The sync needs both a playlist and a bound cache service. Without either it does
            // nothing and reports no changes.
            if (this.taskOwner.playlist == null || this.taskOwner.cacheService == null) {

                if (this.taskOwner.playlist != null) {
                    AudioCacheService cacheService = this.taskOwner.cacheService;
                }
            } else {
                // Connectivity is sampled once per run, so a network change during the loop only
                // shows up on the next cache connection.
                boolean connected = NetworkChecker.isAvailable();
                boolean onWifi = NetworkChecker.isWifiAvailable();

                if (this.taskOwner.audioService != null) {

                    final boolean isPlayingCurrentPlaylist = this.taskOwner.playlist.isSameAs(this.taskOwner.audioService.getPlaylist());
                    // When the service is playing another playlist, an empty item is used so that
                    // item.matches never succeeds and no row counts as playing.
                    final AudioItem currTrackItem = isPlayingCurrentPlaylist ? this.taskOwner.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = this.taskOwner.playlist.size(); i < count; ++i) {
                        // Cancellation is checked once per track. A cancelled run returns whatever
                        // it has changed so far.
                        if (this.isCancelled()) {
                            return changesDone;
                        }

                        AudioItem item = this.taskOwner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean playingThis = item.isSameAs(currTrackItem);

                        // Tracks without a cache record skip the repairs and the queued-download
                        // step. The playing-state sync below still calls setStatus for the current
                        // track whether or not it has a record.
                        if (this.taskOwner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.taskOwner.cacheService.getItem(uri);
                            // Tracks with the downloaded flag keep it only when the
                            // device is connected and the cached file exists. In every other case
                            // the downloaded flag is cleared.
                            if (cacheItem.downloaded) {
                                if (connected && this.taskOwner.isCachedFilePresent(cacheItem.fileName)) {
                                    // All is good; do nothing
                                } else {
                                    this.taskOwner.cacheService.setDownloadedFlag(uri, false);
                                    changesDone = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (connected && this.taskOwner.isCachedFilePresent(cacheItem.fileName)) {
                                    this.taskOwner.cacheService.setDownloadedFlag(uri, true);
                                } else {
                                    this.taskOwner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changesDone = true;
                            }

                            CacheItem.CacheState currState = cacheItem.state;
                            // Queued downloads start only on Wi-Fi, and only for remote tracks
                            // that are not live streams.
                            if (onWifi && currState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    this.taskOwner.cacheService.downloadDefault(item.uri);
                                }
                            } else if (currState == CacheItem.CacheState.PLAYING || currState == CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING for a track the
                                // service is not playing is reset to STOPPED. For example, after
                                // the service moves to another playlist, the old row stops showing
                                // as playing.
                                if (!isPlayingCurrentPlaylist || !playingThis) {
                                    this.taskOwner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changesDone = true;
                                }
                            }
                        }

                        // If we are playing the current playlist then sync the current play state
                        if (isPlayingCurrentPlaylist) {
                            // The playing track's record follows the service: STREAMING or PLAYING
                            // while audio runs, PAUSED when paused. Any other service state leaves
                            // the record untouched.
                            if (playingThis) {
                                CacheItem.CacheState newState = null;
                                if (this.taskOwner.audioService.isPlaying()) {
                                    if (this.taskOwner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (this.taskOwner.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    this.taskOwner.cacheService.setStatus(uri, newState);
                                    changesDone = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound audio service, only the downloaded-flag repairs run. Play
                    // states and queued downloads are left for a later run with the service
                    // connected.
                    for (int i = 0, count = this.taskOwner.playlist.size(); i < count; ++i) {
                        if (this.isCancelled()) {
                            return changesDone;
                        }

                        AudioItem item = this.taskOwner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (this.taskOwner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.taskOwner.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (connected && this.taskOwner.isCachedFilePresent(cacheItem.fileName)) {
                                    // All is good; do nothing
                                } else {
                                    this.taskOwner.cacheService.setDownloadedFlag(uri, false);
                                    changesDone = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (connected && this.taskOwner.isCachedFilePresent(cacheItem.fileName)) {
                                    this.taskOwner.cacheService.setDownloadedFlag(uri, true);
                                } else {
                                    this.taskOwner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changesDone = true;
                            }
                        }
                    }
                }
            }

            // This is always a Boolean, which is what makes the cast in onPostExecute hold.
            return changesDone;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, or one that changed nothing, does not trigger a redraw.
            if (!this.isCancelled() && (Boolean)result) {
                // Rebind the list rows to show the new cache state
                if (this.taskOwner.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.taskOwner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the playlist again from the resource arrays in the playlist manager service. The
     * shared playlist is seeded with modes and owner before startService, so it is already in
     * place when the intent is handled.
     */
    private void launchPlaylistExpand() {
        // Setup intent to generate playlist
        Intent serviceIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391263.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio391263_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio391263/playlist_4";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        // Unlike onCreate, the builder is not given the resource arrays. Those go to the manager
        // as resource-id extras below, while the slot carries the name, modes and id.
        Audio391263_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILES_RES_ID",		R.array.Audio391263_track_files);
        serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.TITLES_RES_ID",		R.array.Audio391263_track_titles);
        serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",	R.array.Audio391263_track_descriptions);
        serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",	R.array.Audio391263_track_types);

        serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME",			"Audio391263_playlist.json");
        serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Launch the intent to generate the playlist
        this.startService(serviceIntent);
        this.showRefreshIndicator();
    }
    /**
     * The playlist is passed through the manager's shared slot rather than as an extra, and that
     * slot must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391263.PlaylistManager.action.SAVE", null,
                this, Audio391263_PlaylistManager.class);
        intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME", "Audio391263_playlist.json");
        // Setting the slot replaces whatever a load or expand in progress put there.
        Audio391263_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }


    /**
     * The view is looked up once and kept. onStop does not clear it, unlike titleView and seekBar.
     */
    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }
    /**
     * The time view is kept too, and stopBlinking and the blinker rely on it, so the blink has no
     * effect until this has run once.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    private String statusText;
    private TextView titleView;
    /**
     * statusText is stored even when the view is missing, so the title survives into
     * onSaveInstanceState and is compared with the no-track text elsewhere.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(titleText);
        }
    }
    /**
     * Stopping the blink also forces the time visible, since the last toggle may have left it
     * hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Rebuilds the seek bar, time labels, title and buttons from the service. The seek bar is
     * looked up on every call because onStop clears the reference.
     */
    private void refreshSeekBarAndLabels() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {

            if ((this.audioService != null) && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The duration is the seek bar's maximum, so positions from the service,
                    // POSITION_CHANGED and progressUpdater map straight onto progress.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the current one only when none is set or the
                    // no-track text is showing. Error messages set by broadcasts stay visible.
                    if (this.titleView == null || (this.statusText == null) ||
                            this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currPosition = this.audioService.getCurrentPosition();
                    String timeString;
                    // A position or duration of -1 is shown as 0:00.
                    if (currPosition != -1) {
                        this.seekBar.setProgress(currPosition);
                        timeString = TimeFormatter.format(currPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    this.setCurrentTimeText(timeString);
                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        timeString = TimeFormatter.format(totalTime);
                    } else {
                        timeString = "0:00";
                    }
                    this.setTotalTimeText(timeString);

                    // While playing, progressUpdater takes over the ticking at 1000 ms intervals.
                    if (this.audioService.isPlaying()) {
                        // The first tick is posted 1000 ms out. progressUpdater then keeps
                        // rescheduling itself for as long as isPlaying stays true.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Handle user seek changes
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is playing. The time
                        // label follows the drag in any case.
                        if (fromUser) {
                            if (Audio391263.this.audioService != null) {
                                if (Audio391263.this.isPlayingCurrentPlaylist()) {
                                    Audio391263.this.audioService.seekTo(progress);
                                }
                                Audio391263.this.setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // audioService is non-null here, as the branch condition guarantees.
                this.updatePlayPauseButtons(this.audioService.isPlaying());

            } else {
                // A disabled seek bar ignores drags while this playlist is not playing, and the
                // labels show 0:00 and the no-track title.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();

                // recyclerView must already be set, which onCreate does before any of this can
                // run.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The blink phase: the next tick shows the label when this is true and hides it when false.
     */
    private boolean timeVisible = false;
    /**
     * Posted on the seek bar so it runs on the UI thread. It reschedules itself every 1000 ms only
     * while the service is playing, so pausing ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio391263.this.audioService == null) {
                return;
            }
            if (Audio391263.this.seekBar != null) {
                int currentPos = Audio391263.this.audioService.getCurrentPosition();
                if (currentPos != -1) {
                    Audio391263.this.seekBar.setProgress(currentPos);
                    Audio391263.this.setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    // ProgressBar clamps a negative progress to 0, so the bar sits at the start
                    // while the label reads 0:00.
                    Audio391263.this.seekBar.setProgress(currentPos);
                    Audio391263.this.setCurrentTimeText("0:00");
                }

                if (Audio391263.this.audioService.isPlaying()) {
                    Audio391263.this.seekBar.postDelayed(Audio391263.this.progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * The pause button shows only while playing this playlist. Exactly one of the two buttons is
     * visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // For example, playing is true but the service is on another playlist: showPause is false,
        // so Play is shown.
        boolean showPause = (playing && this.isPlayingCurrentPlaylist());

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Before onCreateOptionsMenu has captured the refresh item, the request is kept in
     * refreshPending. onCreateOptionsMenu then calls this method again.
     */
    private void showRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            // Expanding the item's action view makes the indicator visible. hideRefreshIndicator
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }
    /**
     * refreshPending is cleared even without a menu item, so a hidden refresh is not replayed
     * later.
     */
    private void hideRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }
    @Override
    protected boolean isParentReachable() {
        // ParentChecker ignores the theme name. The result depends only on
        // getParentClassNamesArray below, excluding this class's own name.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio391263_activity_title);
    }
    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        // -1 means no swatch color, so the controls keep their background. textColor is passed on,
        // and -1 there means using the toolbar theme.
        if (backColor != -1) {
            this.toolbarColor = backColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Home relaunches the first entry of this array, and ParentChecker scans all of it.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Created during construction on the main thread. The dialog swaps that metadata callbacks
     * request are posted here, so they run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no pending track. Otherwise it holds a row index to play once both a playlist and
     * the service exist, and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return to the activity, an expandable playlist is synced again. EXPANDED status expands
     * it again, and SAVED reloads it with a one-day max age (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();

            // Any other status, for example while a load is still running, leaves the current
            // playlist as it is.
            PlaylistStatus status = Audio391263_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.launchPlaylistExpand();

            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(24 * 60 * 60 * 1000);	// 1 day
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Teardown mirrors onStart: save the playlist, cancel the cache task, unbind, and unregister
     * each receiver. Fields are nulled so the next onStart registers again instead of skipping.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save current playlist and its status
        if (this.playlistExpandable) {
            // No save is started while the manager is already saving or expanding.
            if (!Audio391263_PlaylistManager.isSavingOrExpanding(this)) {
                // Saving on every stop means the stored file holds the current index when the user
                // leaves, so the next load restores it.
                this.savePlaylist();
            }
        }

        // Cancel the cache sync background task if running
        if (this.cacheTask != null) {
            // cancel(true) interrupts the background loop, which also checks isCancelled once per
            // track. onPostExecute is then skipped, so no redraw follows.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind from AudioService, also while the binding is pending
        if (this.serviceBound == true || this.serviceBinding == true) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // Unbind from AudioCacheService
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; cacheService = null; }

        // Unregister Broadcast Receivers
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Release view references
        this.titleView = null;
        // titleView and seekBar are dropped so the next start looks them up again. The time views
        // and buttons keep their references.
        this.seekBar = null;
        // Hiding here also clears refreshPending, so a refresh still running is not shown again
        // after the restart unless onRestart or onCreate asks for it.
        this.hideRefreshIndicator();
    }
    @Override
    public void onDestroy() {
        // Make sure metadata task is finished
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;

        // Release service references
        this.audioService = null;

        // Do final onDestroy
        super.onDestroy();
    }
    /**
     * Keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the key
        // is absent and onCreate defaults it to 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio service and registers the three local receivers. Each step is guarded, so
     * repeated starts do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Make sure that the player type is current
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService only if not already or in the process of binding
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent,
                    this.serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // A false return leaves cacheBound false, so the next onStart tries to bind again.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Register Audio Service Broadcast Receiver if not active
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.broadcast.ERROR");
            // Intents with no category, or with CATEGORY_DEFAULT, match this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // Register Set Ringtone Broadcast Receiver if not active
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Register Playlist Manager Broadcast Receiver if not active
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391263.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391263.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391263.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // This runs before the service connects, so it shows the idle no-track state.
        // onServiceConnected refreshes it again.
        this.refreshSeekBarAndLabels();
    }
    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is saved on every pause, so restoreListScroll after a later reload or
        // expand returns to it.
        this.saveListState();
        this.retained = false;
    }
    /**
     * Fills dialogs each time they are shown. Id 2 is track info and id 3 is the progress dialog
     * that starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Track info dialog
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the no-title string rather than hiding the
                    // line, unlike the other sections.
                    titleTextView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
                            this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, shoutcast, description) is shown with its
                // heading and line only when its text is non-empty. Otherwise all three views are
                // set to GONE.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // The scroll restore sits inside this branch, so a dialog without a description
                // keeps whatever scroll it already has.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posting applies the saved offset after the new text has been
                                    // laid out. Before layout the view has no content height to
                                    // scroll into.
                                    scrollView.scrollTo(0, Audio391263.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The return ends id 2 handling; no dialog work follows.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // Waiting on metadata dialog
            final AudioItem pendingItemCopy = this.pendingItem;
            if (pendingItemCopy != null) {

                // Live streams carry their metadata in the stream
                if (pendingItemCopy.type.isLive()) {
                    // For example, a live uri that failed last time equals lastBadHtml, so no
                    // fetch runs and bare info is posted instead. Any other uri starts a
                    // RemoteMetadataTask, whose callback may record it as bad.
                    if (this.isDifferentFromLastBad(pendingItemCopy.uri)) {
                        this.pendingItem = pendingItemCopy;
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(new Audio391263_ResolveTrackCallback(this, pendingItemCopy));
                        this.metadataTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{pendingItemCopy.uri});
                        return;
                    }
                    // Posting defers the dialog swap until this prepare call has returned.
                    if (this.handler != null) this.handler.post(new Audio391263_ShowTrackInfoTask(this, pendingItemCopy));
                    return;
                }

                this.pendingItem = pendingItemCopy;
                TrackInfoCallback metaListener = new Audio391263_TrackInfoLoadedCallback(this, pendingItemCopy);

                // Asset files are read from the app package
                if (pendingItemCopy.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metaListener);
                    this.metadataTask = assetMetadataTask;
                    try {
                        String assetFilename = pendingItemCopy.uri;
                        // A restored dialog can be prepared before the playlist has loaded.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder when it is set. For
                        // example, folder "music" and uri "a.mp3" give "music/a.mp3".
                        String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + assetFilename : assetFilename;
                        // openFd throws an IOException for a compressed or missing asset. The
                        // catch below then reports failure instead of reading.
                        assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        this.metadataTask = null;
                        // Clearing both lets the next showDialog(3) start a new fetch rather than
                        // reuse this failed one.
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio391263_TrackInfoFailedTask(this));
                        }
                        return;
                    }
                }

                // Every item that is neither live nor an asset is read by StreamMetadataTask from
                // its uri.
                StreamMetadataTask streamMetadataTask = new StreamMetadataTask(metaListener);
                this.metadataTask = streamMetadataTask;
                streamMetadataTask.execute(new String[]{pendingItemCopy.uri});
                return;
            }

            // Reached when no item is pending, for example after recreation with nothing left to
            // fetch. The empty progress dialog is then removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio391263.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * A null uri counts as not different, so it never starts a remote fetch.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /** Clears the pending track-info fetch. */
    void discardPreviousTrackInfo() {
        // Only the references are dropped. A task that is still running is not cancelled by this
        // call.
        metadataTask = null;
        pendingItem = null;
    }

    /** Readies the track-info fields for the dialog: it opens at the top. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once. The dialog swap is posted to the handler, which was created
     * with the activity on the main thread. There the progress dialog is removed, the info filled
     * in, the scroll reset to the top, and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack metadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio391263.this.removeDialog(3);
                    Audio391263.this.fillTrackInfo(item, metadata);
                    Audio391263.this.trackInfoScrollY = 0;
                    Audio391263.this.showingTrackInfo = true;
                    Audio391263.this.showDialog(2);
                    Audio391263.this.isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * metadata is compared with ResolvedTrack.empty() by reference. Artist, album and year are
     * always blanked here, so those sections stay hidden in the dialog.
     */
    private void fillTrackInfo(AudioItem item, ResolvedTrack metadata) {
        String shoutcastText;
        if (metadata != null && metadata != ResolvedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a stream title, the text is the item title, two line separators, then the
            // stream title.
            this.trackInfoTitle = metadata.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getTitle() : item.title;
            // Five lines: online or offline (any non-zero status counts as online), current and
            // unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            // A null result, or the shared empty instance, keeps the plain item title and clears
            // the statistics text, so the shoutcast section is hidden.
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog (final int id) {
        Dialog dialog = null;

        switch (id) {
            case 3: {ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                // Indeterminate, because the fetch reports no progress steps.
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes the dialog, so the next
                // showDialog(3) creates it again and runs onPrepareDialog afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (Audio391263.this.metadataTask != null) {
                            Audio391263.this.metadataTask.cancel(true);
                            Audio391263.this.metadataTask = null;
                            Audio391263.this.pendingItem = null;
                            Audio391263.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break; }
            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its fields and scroll position.
            case 2: {this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            // Either way of closing clears showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio391263.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio391263.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break; }
            default:
                // Ids other than 2 and 3 go to the framework's default, which returns null.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    @Override
    protected void setContentView() {
        // Called from the base onCreate before any view lookup in this class.
        this.setContentView(R.layout.audio_main);
    }
    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is
     * granted. The group id and position are kept in fields so that the asynchronous permission
     * paths can finish the request later.
     */
    private void setSoundWithPermission(int menuGroupId, int position) {

        this.permRequestCode = menuGroupId;
        this.permRequestPosition = position;

        // Even when settings writes are allowed, storage write permission is needed before any
        // sound is set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If do need rationale, then present it and wait for response ...
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int response) {
                                // OK requests the permission with the group id as request code, so
                                // onRequestPermissionsResult knows which sound to set. Cancel, any
                                // other button, or dismissing clears the saved request.
                                switch (response) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio391263.this.permRequestCode = -1;
                                        Audio391263.this.permRequestPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio391263.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio391263.this.permRequestCode);
                                        break;
                                    default:
                                        Audio391263.this.permRequestCode = -1;
                                        Audio391263.this.permRequestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio391263.this.permRequestCode = -1;
                                Audio391263.this.permRequestPosition = -1;
                            }
                        });
                return;
            }
            // Request the permission once, but if denied, then will have to set it in settings
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    menuGroupId);
            // The saved request stays in place, so onRequestPermissionsResult can finish it with
            // permRequestPosition.
            return;
        }

        // Group ids 1, 2 and 3 mean ringtone, notification and alarm. They must stay in step with
        // onCreateItemContextMenu and onRequestPermissionsResult.
        switch (menuGroupId) {
            case 1:
                this.setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared after a direct set, so a later settings or permission result does not repeat it.
        this.permRequestCode = -1;
        this.permRequestPosition = -1;
    }

    // On click event handler for buttons
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts at its current index, or at 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The service switches to this playlist even if it was playing another one.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYER_TYPE", 0);
                this.startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next are sent to the service when it plays this playlist. Otherwise only
            // the local cursor moves, and the rows are redrawn.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                // Without the service on this playlist, previous and next only move the local
                // cursor, and nothing plays until Play is pressed.
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.TriggerType.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position means no row and is ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is the row position, so onContextItemSelected can find the track. The group id
     * selects the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position adds nothing, so the context menu has no entries.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio.
            if (this.allowRingtone && this.hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 is not a row position and goes to the default handling.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    // Setting pendingItem before showDialog(3) matters: the dialog's prepare step
                    // reads it to start the metadata fetch.
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            // True is returned even when no playlist or item exists, so the selection counts as
            // consumed.
            return true;
        }

        switch (groupId) {
            case 1:
                if (this.allowRingtone) {
                    // Settings write access is checked first. Storage permission is checked next,
                    // inside setSoundWithPermission.
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.allowNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.allowAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.allowShare) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.getShareText(item);
                            String text = shareText.length() == 0
                                    ? getString(R.string.listening_to, ItemLabelHelper.getLabel(this, this.appNameResId)) : shareText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download and then play
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes, so a new
                        // download does not replace an earlier one whose intent compares equal.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        // The autoplay intent is given the row index, player type, playlist id,
                        // manager prefix, an optional title, and a PendingIntent that loads the
                        // saved playlist file.
                        Intent playIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio391263_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio391263_PlaylistManager.createLoadIntent(this, "Audio391263_playlist.json");
                        playIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // A null result means the service PendingIntent could not be created, and
                        // the user is told instead of starting a download.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the download
                            // request is sent to AudioCacheService as an intent carrying the same
                            // autoplay extras.
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: AUTOPLAY is false and no autoplay intent is sent. A bound cache
            // service uses its default download instead of the intent.
            case 12:
                // Download only
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLive()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.cacheService.downloadDefault(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. Without it the request is dropped.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row, the same way a row click does.
            case 14:
            case 15:
                this.playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Rewind to the start
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // The playing row is rewound in the service and its saved position reset. Any
                    // other row only has its saved position reset, which requires the cache
                    // service.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so that the rebuilt list can return to it.
                this.saveListState();
                this.launchPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items report unhandled, so the click goes on to
                // the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // The service's current track is preferred while it is active, with its uri
                // appended when shareable. Otherwise the playlist's current item is used, and
                // finally the app label.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        // For example, now-playing text "Song" and a shareable uri give the
                        // listening_to text for "Song" followed by a space and the uri.
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getShareText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, ItemLabelHelper.getLabel(this, this.appNameResId)) : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Unlike the repeat items, the shuffle items return false after acting, so the
                // superclass also receives the click.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks are set each time the menu is shown, so they follow mode changes made
        // through the buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // getShuffleMode reads preferences, so the check mark matches the saved mode even
                // before any playlist exists.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF, and any mode not listed below, checks the off item.
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the menu group id passed to requestPermissions, and permRequestPosition holds
        // the row position. The pending request is cleared afterwards whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.permRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.permRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.permRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permRequestCode = -1;
        this.permRequestPosition = -1;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            Audio391263.this.serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast to the shared binder type. The service reference is read from it once, on
            // connect.
            ServiceBinder binder = (ServiceBinder) service;
            Audio391263.this.audioService = (AudioService) binder.serviceReference.get();
            Audio391263.this.serviceBound = true;

            // Get latest state of audio service
            Audio391263.this.refreshSeekBarAndLabels();

            // Start blinking the current time if state indicates paused
            if ((Audio391263.this.audioService != null) &&
                    Audio391263.this.isPlayingCurrentPlaylist() &&
                    (Audio391263.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (Audio391263.this.blinker != null) {
                    Audio391263.this.blinker.start();
                }
            }

            // Use the service's playlist if it matches ours, otherwise hand ours to the service
            if (Audio391263.this.playlist != null && Audio391263.this.audioService != null) {
                Playlist servicePlaylist = Audio391263.this.audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours. A non-empty one that
                // does not match is left alone, so the service keeps playing its other playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio391263.this.playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object means the screen and the service share one
                        // index and playback state from here on.
                        Audio391263.this.playlist = servicePlaylist;
                        Audio391263.this.audioService.startPosition = 0;
                        Audio391263.this.audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio391263.this.audioService.setPlaylist(Audio391263.this.playlist);
                    Audio391263.this.audioService.startPosition = 0;
                    Audio391263.this.audioService.setAutoStart(false);
                }

                // autoPlayTrack takes priority over autoPlayPending. Both are cleared once used,
                // so a reconnect does not restart playback.
                if (Audio391263.this.autoPlayTrack >= 0) {
                    Audio391263.this.playTrackAt(Audio391263.this.autoPlayTrack);
                    Audio391263.this.autoPlayTrack = -1;
                    Audio391263.this.autoPlayPending = false;
                } else if (Audio391263.this.autoPlayPending) {
                    Audio391263.this.playTrackAt(0);
                    Audio391263.this.autoPlayPending = false;
                }
            }

            // Indicators are redrawn last because the modes may come from the service's playlist,
            // now that it is bound.
            Audio391263.this.updateShuffleIndicator(getShuffleMode());
            Audio391263.this.updateRepeatIndicator(getRepeatMode());
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio391263.this.cacheBound = false;
            Audio391263.this.cacheController = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio391263.this.cacheService = (AudioCacheService) binder.serviceReference.get();
            Audio391263.this.cacheBound = true;

            // selectFile and loadAndMerge run before the sync task starts, so the task sees
            // records from both files.
            Audio391263.this.cacheService.selectFile("audio_cache.dat");
            Audio391263.this.cacheService.loadAndMerge("Audio391263_cache.dat");
            Audio391263.this.cacheTask = new CacheSyncTask();
            Audio391263.this.cacheTask.taskOwner = Audio391263.this;
            Audio391263.this.cacheTask.execute();
        }
    };

    /**
     * One Toast is reused, so quick toggles replace the text instead of queueing new toasts.
     */
    private void showToast(String message) {
        final int duration = Toast.LENGTH_SHORT;

        if (message != null && message.length() > 0) {
            if (toast == null) {
                // makeText with an empty text creates the reusable toast, and setText then gives
                // it each message.
                toast = Toast.makeText(Audio391263.this, "", duration);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private int displayRotation = -1;
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 until onCreate resolves it through ItemLabelHelper. It labels the fallback share text.
     */
    int appNameResId = -1;

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, "Song", "Band"
     * and "2010" give "Song (Band, 2010)", and with the album only it is "Song (LP)". The uri is
     * appended when shareable. With no title, the uri alone is used.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For example, "Song (Band)" with a shareable uri becomes "Song (Band)", a space,
                // then the uri. Without a shareable uri the title is used alone.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in listening_to, even when text stayed empty because the
        // item had neither title nor uri.
        return getString(R.string.listening_to, text);
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the file
     * must exist on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Moves the playlist cursor first, so the row changes even when playback cannot start.
     * Playback needs both an adapter item and a bound service.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The track comes from the adapter, not the playlist, so playback needs the adapter to
            // exist.
            track = adapter.getItem(position);
        }

        if (track != null && this.audioService != null) {
            // The service always receives this playlist, replacing whatever it was playing before.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);

            // Create the intent to start playing
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(),
                    null,
                    Audio391263.this,
                    this.audioService.getClass());

            serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.extra.TRACK_INDEX", position);

            Audio391263.this.startService(serviceIntent);

            // The title view is dropped so the next setTrackTitle looks it up again.
            this.titleView = null;

            // Make sure we are bound to the service in order to get near-real-time scrubber updates
            if (!Audio391263.this.serviceBound) {
                // bindService does not deliver the play action. The startService above already did
                // that, so this bind only connects for seek bar updates.
                Audio391263.this.serviceBinding = true;
                Audio391263.this.bindService(serviceIntent, Audio391263.this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Reset the scrubber and time display
            this.refreshSeekBarAndLabels();
        }
    }

    /**
     * -1 means no pending request. It holds context-menu group 1, 2 or 3 while a settings or
     * permission step is outstanding, and permRequestPosition holds the row.
     */
    private int permRequestCode = -1;
    private int permRequestPosition = -1;

    /**
     * Asks the user to allow system settings writes, and remembers the group and row for
     * onActivityResult. Request code 50 links the settings screen to that handler.
     */
    private void requestWriteSettingsAndSet(final int groupId, final int position) {

        this.permRequestCode = groupId;
        this.permRequestPosition = position;

        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int response) {
                        switch (response) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio391263.this.permRequestCode = -1;
                                Audio391263.this.permRequestPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings screen at this app's
                                // entry.
                                permissionsIntent.setData(Uri.parse("package:com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap"));
                                Audio391263.this.startActivityForResult(permissionsIntent, 50);
                                break;
                            default:
                                Audio391263.this.permRequestCode = -1;
                                Audio391263.this.permRequestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio391263.this.permRequestCode = -1;
                        Audio391263.this.permRequestPosition = -1;
                    }
                });
    }

    /**
     * textColor -1 takes the primary color from the toolbar theme. Without that theme,
     * primaryColor keeps its previous value. The secondary color falls back to primary.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            // A zero id skips the theme lookup, leaving primaryColor unchanged.
            if (toolbarThemeId != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, toolbarThemeId));
                this.primaryColor = textColor;
            }
        } else {
            this.primaryColor = textColor;
        }

        int secondary = this.primaryColor;
        int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // getSecondaryTextColor receives primaryColor as its fallback value.
            secondary = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }
        this.secondaryColor = secondary;

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start in secondaryColor. updateShuffleIndicator and
        // updateRepeatIndicator then switch the active mode to primaryColor.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }
    /**
     * Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and a
     * phone radio for the ringtone type. Each failure shows a toast and stops.
     */
    private void setRingtoneFromTrack(int position, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            // getSoundTypeName throws on unknown types, but every caller in this class passes one
            // of the three RingtoneManager constants.
            String errMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(Audio391263.this, errMessage, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    String errMessage = Audio391263.this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    Toast.makeText(Audio391263.this, errMessage, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(Audio391263.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(Audio391263.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio391263.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(Audio391263.this, SetRingtoneService.class);
        serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.AUDIO_ITEM", item);
        // playlist is non-null here, because every earlier check returns when it is missing.
        serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        serviceIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        // The receiver registered in onStart listens for this service's RINGTONE_SET and ERROR
        // actions.
        Audio391263.this.startService(serviceIntent);
    }

    /**
     * Only the three RingtoneManager types are accepted. Anything else throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }
    /**
     * A missing TelephonyManager is treated as having a radio, so the ringtone option stays
     * available.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            return true;
        }
    }

    /**
     * Before API 23 (M) there is no runtime check, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite reports the special write-settings access the user grants
            // from the settings screen.
            return Settings.System.canWrite(this);
        } else {
            return true; // No runtime check before Android M
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // resultCode is not consulted. canWrite is checked again, and the saved request goes
            // on to the storage permission step only if both fields are still set.
            case 50:
                if (this.canWriteSettings()) {
                    if (this.permRequestCode != -1 && this.permRequestPosition != -1) {
                        this.setSoundWithPermission(this.permRequestCode, this.permRequestPosition);
                    }
                } else {
                    this.permRequestCode = -1;
                    this.permRequestPosition = -1;
                }

        }

        // The base method is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retained;

}
