/*
 * Runs playback as a started and bound service whose state lives in playbackState, focusState,
 * player and currentItem. That state is driven from onStartCommand, the MediaPlayer callbacks and
 * runnables posted to a main-thread handler. A PLAY either resumes the track already held or loads
 * a new one through loadCurrentTrack and load, which prepare a MediaPlayer asynchronously so that
 * onPrepared starts it. For a playlist it does not hold, PLAY fires the caller's load intent and
 * waits for onPlaylistLoaded. Every state change goes through setPlaybackState, which keeps the
 * foreground notification and the STATE_CHANGED broadcast in step, and stopPlayback is the common
 * exit for completion, errors and STOP.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist through MediaPlayer in the foreground with a notification. The screens bind it
 * (START), drive it with the PLAY, PAUSE, STOP, SKIP and REWIND actions and follow it through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Preparing covers the gap between prepareAsync and onPrepared, during which position and
     * duration read as -1.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public enum FocusState { NoFocus, Focused }

    private static final String PKG = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap";

    static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
    static final String ACTION_STOP = PKG + ".audio.action.STOP";
    static final String ACTION_SKIP = PKG + ".audio.action.SKIP";
    static final String ACTION_REWIND = PKG + ".audio.action.REWIND";

    static final String EXTRA_TRACK_INDEX = PKG + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PKG + ".extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PKG + ".extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PKG + ".extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PKG + ".extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PKG + ".extra.IGNORE_PAUSE_IF_STOPPED";
    static final String EXTRA_STATE = PKG + ".extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PKG + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PKG + ".extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PKG + ".extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PKG + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PKG + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PKG + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PKG + ".broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * While Playing, POSITION_CHANGED is sent about once a second.
     */
    private static final int POSITION_INTERVAL_MS = 1000;
    /**
     * REWIND restarts the current track instead of going back once it has played this long.
     */
    private static final int REWIND_RESTART_MS = 3000;

    /**
     * The running instance, for the playlist managers' static hooks.
     */
    private static volatile AudioService instance;

    /**
     * The position (ms) where the next prepared track starts; used once.
     */
    public int startPosition;

    /**
     * AudioFocusHelper reads player and writes focusState directly.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusHelper;
    FileProxy player;

    private Playlist playlist;
    /**
     * The track held by player; null while stopped.
     */
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private String nowPlayingText = "";
    /**
     * Kept from the last PLAY that carried PLAYER_TYPE and echoed in every STATE_CHANGED.
     */
    private int playerType;
    /**
     * Whether the track of a PLAY that waits for its playlist starts once the playlist is loaded.
     * Handing over a playlist with setAutoStart(false) drops that pending start.
     */
    private boolean autoStart;
    /**
     * Set by a PLAY that waits for another playlist; onPlaylistLoaded acts only on a playlist with
     * this id and then clears it, playing pendingTrackIndex.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private AudioFocusRequest focusRequest;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself only while Playing, so a pause or stop ends the loop at
            // its next run.
            if (playbackState == PlaybackState.Playing) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // ONE_TRACK replays, ALL_TRACKS wraps after the last track, OFF stops there.
            if (playlist != null && playlist.next(Playlist.TriggerType.AUTOMATIC)) {
                // The next track starts from its beginning rather than any leftover startPosition.
                startPosition = 0;
                loadCurrentTrack();
            } else {
                stopPlayback();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail(currentItem);
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    };

    /**
     * Called by the playlist managers on their worker thread with a loaded playlist. A PLAY that
     * waits for this playlist adopts it and plays its track.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        final AudioService service = instance;
        // With no running service, or a playlist without an id, nothing happens.
        if (service == null || p == null || p.id == null) {
            return;
        }
        // The check and the start are posted to the main-thread handler, so they run there
        // alongside the other playback calls.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (!p.id.equals(service.pendingPlaylistId)) {
                    return;
                }
                service.pendingPlaylistId = null;
                // When setAutoStart(false) has cleared autoStart, the pending id is still cleared
                // but the playlist is not adopted.
                if (service.autoStart) {
                    service.autoStart = false;
                    service.setPlaylist(p);
                    service.playTrack(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread with an expanded playlist. As with a
     * loaded one, a PLAY that waits for this playlist adopts it and plays its track; a service
     * playing that playlist keeps playing, and the screen hands over the expanded copy itself.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /**
     * These on... methods are empty hooks called at fixed points: a status message on failure, and
     * stop, pause, start, player release and track load; they do nothing in this class.
     */
    protected void onStatusMessage(String message) {
    }

    protected void onPlayerStopped() {
    }

    protected void onPlayerPaused() {
    }

    protected void onPlayerStarted() {
    }

    protected void onPlayerReset() {
    }

    protected void onTrackLoaded(String url, long timeLoaded) {
    }

    /**
     * Error notifications use id 2, apart from the playing notification's id 1, so they stay after
     * stopForeground removes the playing one.
     */
    int getErrorNotificationId() {
        return 2;
    }

    int getNotificationId() {
        return 1;
    }

    AudioFocusRequest getFocusRequest() {
        // Built on first use with this service's attributes and focusHelper as the listener, then
        // reused for every request and abandon.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return focusRequest;
    }

    /**
     * Gives up the audio focus.
     */
    void giveUpAudioFocus() {
        // Abandons only while focus is held; if abandoning is not granted, the state stays
        // Focused.
        if (focusState == FocusState.Focused && focusHelper != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusHelper.abandonFocus(getFocusRequest()) : focusHelper.abandonFocus();
            if (abandoned) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    /**
     * Obtains the audio focus.
     */
    void tryToGetAudioFocus() {
        if (focusState != FocusState.Focused && focusHelper != null) {
            // API 26 and up use the AudioFocusRequest, older versions the stream-type call; a
            // refused request leaves NoFocus, and startPlayback still starts the player.
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusHelper.requestFocus(getFocusRequest()) : focusHelper.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                focusState = FocusState.Focused;
            }
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler, so position updates and the playlist hooks run on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        focusHelper = new AudioFocusHelper(this);
        // instance is published last, after handler is set, because onPlaylistLoaded posts to that
        // handler from another thread.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still refers to this service.
        if (instance == this) {
            instance = null;
        }
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        giveUpAudioFocus();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from recreating the service after killing it when no
        // start is pending.
        if (intent == null) return Service.START_NOT_STICKY;
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // IGNORE_PAUSE_IF_STOPPED falls back to false, so a PAUSE on a stopped service sends
            // Stopped again.
            pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_SKIP.equals(action)) {
            skip();
        } else if (ACTION_REWIND.equals(action)) {
            rewind();
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing is set first, so the runnable posted in startPlayback finds Playing and keeps
        // repeating.
        setPlaybackState(PlaybackState.Playing);
        startPlayback();
    }

    /**
     * Plays TRACK_INDEX (default: the current one) of the playlist. The track the service already
     * holds keeps playing, or resumes when paused. A PLAY for another playlist (PLAYLIST_ID) sends
     * PLAYLIST_LOAD_INTENT and goes on in onPlaylistLoaded.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Without TRACK_INDEX the current index is used, or 0 when no playlist is held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The waiting path needs both PLAYLIST_ID and PLAYLIST_LOAD_INTENT plus a missing or
        // different playlist; a PLAYLIST_ID equal to the held playlist's id plays from it
        // directly.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoStart = true;
            // TITLE is shown as the now-playing text while the playlist loads.
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent clears the pending id, so a later onPlaylistLoaded for it is
                // ignored.
                pendingPlaylistId = null;
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        // No playlist or an invalid index does nothing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // When the held track has the same uri, only the index moves: a Paused track resumes, and
        // a Preparing or Playing one is left alone.
        if (playbackState != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        loadCurrentTrack();
    }

    /**
     * Opens the playlist's current item in a new player and prepares it; onPrepared starts it.
     */
    private void loadCurrentTrack() {
        // Position updates stop and the old player is released before a new one is built, so only
        // one MediaPlayer is held at a time.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // A playlist without a current item ends playback.
        if (item == null) {
            stopPlayback();
            return;
        }
        // Any earlier error notification is removed when a new track is tried.
        notificationManager.cancel(getErrorNotificationId());
        MediaPlayer mp = new MediaPlayer();
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are joined to the playlist folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3"; with no folder the uri alone is the asset path.
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor can be closed as soon as setDataSource has returned.
                    afd.close();
                }
            } else {
                mp.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // player is still null here, so the new MediaPlayer is released directly before fail
            // stops and reports.
            mp.release();
            fail(item);
            return;
        }
        load(mp, item);
    }

    private void load(MediaPlayer mp, AudioItem item) {
        // setAudioAttributes needs API 21; older versions set the stream type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mp.setAudioAttributes(getAudioAttributes());
        } else {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // A partial wake lock keeps the CPU running while playback goes on with the screen off.
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        // The wrapper gets a live flag from the item's type; getDuration, seekTo and startPlayback
        // check player.supports(SEEK_TO) before seeking or reporting a duration.
        player = new FileProxy(mp, item.type != null && item.type.isLive());
        currentItem = item;
        // Listeners get the load hook, TRACK_CHANGED and the new title before the state moves to
        // Preparing.
        onTrackLoaded(item.uri, System.currentTimeMillis());
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title != null ? item.title : "");
        setPlaybackState(PlaybackState.Preparing);
        mp.prepareAsync();
    }

    /**
     * Plays the URL in the intent data on its own, outside the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        // Without a data uri nothing happens, and whatever is playing continues.
        if (url == null) {
            return;
        }
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // The item is built from the URL alone, with the URL as title, and is not added to the
        // playlist, so skip and rewind still act on the playlist.
        AudioItem item = new AudioItem();
        item.uri = url;
        item.title = url;
        item.type = AudioItem.TrackType.URL;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(url);
        } catch (IOException | RuntimeException e) {
            mp.release();
            fail(item);
            return;
        }
        load(mp, item);
    }

    /**
     * Stops, then reports that the item could not be played.
     */
    private void fail(AudioItem item) {
        // Stopping first removes the playing notification; the error notification follows under
        // its own id and is cancelled when tapped.
        stopPlayback();
        // The name is the title, or the uri when the title is null or empty, or empty for a null
        // item.
        String name = item == null ? "" : (item.title != null && item.title.length() > 0 ? item.title : item.uri);
        String message = getString(R.string.audio_error_unable_to_play, name);
        onStatusMessage(message);
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
        notificationManager.notify(getErrorNotificationId(), newNotificationBuilder()
                .setContentText(message)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Stores the state, updates the notification and broadcasts STATE_CHANGED.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The state is also stored on the held playlist.
        if (playlist != null) playlist.playbackState = state;
        if (state == PlaybackState.Stopped) {
            // Stopped drops the foreground notification, and every other state re-posts it through
            // startForeground.
            stopForeground(true);
        } else if (state == PlaybackState.Playing) {
            // Playing appends the audio_notification_playing string in brackets after the
            // now-playing text.
            updateNotification(nowPlayingText + " (" + getString(R.string.audio_notification_playing) + ")");
        } else {
            updateNotification(nowPlayingText);
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows text in the foreground notification.
     */
    void updateNotification(String text) {
        if (notificationBuilder == null) {
            // Built once and reused, so later states only change its text; setOnlyAlertOnce keeps
            // the re-posts from alerting again.
            notificationBuilder = newNotificationBuilder().setOngoing(true).setOnlyAlertOnce(true);
        }
        // The tap intent is rebuilt on each update because the held playlist, and with it the
        // screen to open, may have changed.
        notificationBuilder.setContentText(text).setContentIntent(getScreenIntent());
        // Each update calls startForeground, which keeps the service in the foreground and
        // replaces the shown notification.
        startForeground(getNotificationId(), notificationBuilder.build());
    }

    private NotificationCompat.Builder newNotificationBuilder() {
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .setContentIntent(getScreenIntent());
    }

    /**
     * Opens the screen that owns the playlist (its id is the screen's class name).
     */
    private PendingIntent getScreenIntent() {
        if (playlist == null || playlist.id == null) {
            return null;
        }
        try {
            // The playlist id has to be the full class name of an activity; any other id leaves
            // the notification without a tap action.
            Intent intent = new Intent(this, Class.forName(playlist.id));
            intent.putExtra("fromNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras.
            return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Starts the prepared player at startPosition and begins the POSITION_CHANGED updates.
     */
    void startPlayback() {
        if (player == null) {
            return;
        }
        tryToGetAudioFocus();
        // The seek happens only when the player supports SEEK_TO, and startPosition is cleared
        // even when the seek was skipped.
        if (startPosition > 0 && player.supports(FileProxy.CALLBACK.SEEK_TO)) {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        player.mediaPlayer.start();
        onPlayerStarted();
        // Removing before posting keeps a single position loop running when startPlayback is
        // called again, as on resume.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void resume() {
        setPlaybackState(PlaybackState.Playing);
        startPlayback();
    }

    /**
     * Pauses playback. A stopped service stays Stopped; unless ignoreIfStopped, it says so again.
     */
    void pause(boolean ignoreIfStopped) {
        if (playbackState == PlaybackState.Stopped) {
            if (!ignoreIfStopped) {
                // Sending Stopped again makes a STATE_CHANGED broadcast go out even though nothing
                // changes.
                setPlaybackState(PlaybackState.Stopped);
            }
            return;
        }
        pausePlayer();
        // A full pause also gives up focus; a later resume asks for it again in startPlayback.
        giveUpAudioFocus();
    }

    /**
     * Pauses without giving up the focus, so that a transient focus loss can resume.
     */
    void pauseIfPlaying() {
        pausePlayer();
    }

    private void pausePlayer() {
        // Only a Playing service with a player pauses; Preparing and Paused are left as they are.
        if (playbackState == PlaybackState.Playing && player != null) {
            handler.removeCallbacks(positionUpdater);
            player.mediaPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
            onPlayerPaused();
        }
    }

    /**
     * The intent is not used.
     */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused && player != null) {
            resume();
        }
    }

    void skip() {
        // When next(MANUAL) returns false, the current track keeps playing.
        if (playlist != null && playlist.next(Playlist.TriggerType.MANUAL)) {
            startPosition = 0;
            loadCurrentTrack();
        }
    }

    /**
     * Goes back one track, or restarts the current one once it has played 3 s or is the first.
     */
    void rewind() {
        if (playlist == null) {
            return;
        }
        // With the 3000 ms limit, a position of 3001 restarts the track, while 2500 goes to the
        // previous track, or restarts when previous() finds none. While Preparing the position is
        // -1, so it goes back.
        if (playbackState != PlaybackState.Stopped && getCurrentPosition() > REWIND_RESTART_MS) {
            seekTo(0);
        } else if (playlist.previous()) {
            startPosition = 0;
            loadCurrentTrack();
        } else {
            // seekTo acts only when Playing or Paused, so a stopped service stays stopped.
            seekTo(0);
        }
    }

    void stopPlayback() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // currentItem is null while stopped, which getCurrentItem and isStreaming then report.
        currentItem = null;
        giveUpAudioFocus();
        setPlaybackState(PlaybackState.Stopped);
        setNowPlayingText("");
        onPlayerStopped();
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
            // The reset hook fires only when there was a player to release.
            onPlayerReset();
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the object itself, so the screens' shuffle and identity checks act on it. The track
     * being played goes on.
     */
    public void setPlaylist(Playlist p) {
        // The repeatMode set earlier is not copied onto the new playlist; getRepeatMode prefers
        // the playlist's own value.
        playlist = p;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean hasTrack() {
        return playbackState != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        if (player == null || playbackState == PlaybackState.Preparing) {
            // -1 means no position: there is no player, or it is still preparing.
            return -1;
        }
        return player.mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        // Duration is also -1 when the player reports no SEEK_TO support.
        if (player == null || playbackState == PlaybackState.Preparing || !player.supports(FileProxy.CALLBACK.SEEK_TO)) {
            return -1;
        }
        return player.mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True for a live stream or a remote file played from its URL.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type != null
                && (currentItem.type.isLive() || currentItem.type == AudioItem.TrackType.URL);
    }

    public void seekTo(int ms) {
        // Seeks are ignored while Preparing or Stopped and for players without SEEK_TO.
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
                && player.supports(FileProxy.CALLBACK.SEEK_TO)) {
            player.seekTo(ms);
        }
    }

    /**
     * Also stored on the playlist, whose next() applies it.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins; the service field is the fallback when there is no
        // playlist or its mode is null.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, or when its mode is null, SEQUENTIAL is reported.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
