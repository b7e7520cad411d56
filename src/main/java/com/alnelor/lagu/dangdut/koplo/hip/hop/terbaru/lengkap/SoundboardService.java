/*
 * Runs audio playback on top of AudioService, with onStartCommand turning each action intent into
 * a base-class call such as play, pause, skip, stop, rewind or playUrl. Audio focus is requested
 * and abandoned through focusHelper, and focusState records the outcome. From Android O on this
 * uses a cached AudioFocusRequest; before that it uses a stream request. A receiver registered in
 * onCreate and removed in onDestroy turns the audio-becoming-noisy broadcast into a pause.
 * onPrepared marks the state as Playing before starting playback.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }

    /**
     * onStartCommand matches incoming intents against these exact strings; ACTION_URL has no
     * getter but is still dispatched to playUrl.
     */
    public final static String ACTION_PLAY = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.soundboard.action.PLAY";
    public final static String ACTION_PAUSE = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.soundboard.action.PAUSE";
    public final static String ACTION_STOP = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.soundboard.action.STOP";
    public final static String ACTION_SKIP = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.soundboard.action.SKIP";
    public final static String ACTION_REWIND = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.soundboard.action.REWIND";
    public final static String ACTION_URL = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.soundboard.action.URL";

    /**
     * The status and player-event callbacks below have no effect in this service.
     */
    @Override
    protected final void onStatusMessage(String message) {
    }

    @Override
    protected final void onPlayerStopped() {

    }

    @Override
    protected final void onPlayerPaused() {

    }

    @Override
    protected final void onPlayerStarted() {

    }

    @Override
    protected final void onPlayerReset() {

    }

    @Override
    protected final void onTrackLoaded(String url, long timeLoaded) {
    }

    @Override
    final int getErrorNotificationId() {
        // Differs from the 1 returned by getNotificationId.
        return 2;
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    /**
     * Built on the first getFocusRequest call and then reused, so the request passed when
     * abandoning focus is the same object that was requested.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            // Asks for long-term focus and accepts a delayed grant. With setWillPauseWhenDucked,
            // the system reports ducking to the listener instead of lowering the volume itself.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void giveUpAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandons focus only while Focused. focusState drops to NoFocus only if the helper
            // reports success; otherwise it stays Focused.
            if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus(getFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else {
            if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus()) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    @Override
    final void tryToGetAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skips the request when already Focused, and focusState changes only when the helper
            // reports the request granted. Before Android O the helper is asked for the music
            // stream instead of a request object.
            if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(getFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent(ACTION_PAUSE,
                        null,
                        context,
                        AudioService.class);
                pauseIntent.putExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, true);
                // Calls onStartCommand directly on this instance, so the intent's component plays
                // no part in delivery. The intent lands in the ACTION_PAUSE branch, which calls
                // pause(true).
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // Registered on the application context, the same one used to unregister in onDestroy.
            // If registration fails, the error is ignored and the service runs without the
            // noisy-audio pause.
            getApplicationContext().registerReceiver(noisyReceiver, noisyFilter);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws if the receiver was never registered, for instance when
            // registration failed in onCreate; that exception is ignored.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state becomes Playing before the notification is updated and playback starts.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing. START_NOT_STICKY, here and below, tells the system not to
        // recreate the service after it is killed.
        if (intent == null) return Service.START_NOT_STICKY;
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause(true);
        } else if (ACTION_SKIP.equals(action)) {
            skip();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_REWIND.equals(action)) {
            rewind();
        } else if (ACTION_URL.equals(action)) {
            playUrl(intent);
        } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
        } else if ("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
        }
        return Service.START_NOT_STICKY;
    }

    // Restarts the current track from the beginning when play is requested while already playing
    @Override
    final void play(Intent intent) {
        if (playbackState == PlaybackState.Playing) {
            // When already playing, the position returns to 0 only if the player reports SEEK_TO
            // support; super.play then runs in every state.
            if (player != null && player.supports(FileProxy.CALLBACK.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.play(intent);
    }
}
