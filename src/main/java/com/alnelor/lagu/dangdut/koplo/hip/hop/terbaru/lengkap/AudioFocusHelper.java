/*
 * Wraps the AudioManager focus calls for AudioService and reacts to focus changes by acting on the
 * service directly. A permanent loss pauses the service and marks it unfocused, while a transient
 * loss pauses it and remembers whether it was playing. A duckable loss lowers the player's volume,
 * and a gain restores full volume and resumes playback if a transient loss paused it. Both the
 * request-object calls (API 26 and up) and the older listener calls are offered, and AudioService
 * picks one by SDK version.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for an AudioService, and pauses, resumes or ducks it when
 * another app takes the focus.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Volume for both channels during a duckable loss; a gain sets 1.0 again.
     */
    private static final float DUCK_VOLUME = 0.2f;

    private final AudioService service;
    private final AudioManager audioManager;
    /**
     * Set when a transient loss paused playback, so the gain that follows resumes it.
     */
    private boolean resumeOnGain;

    public AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        // A missing AudioManager counts as not granted.
        return audioManager != null
                && audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean requestFocus(int streamType) {
        return audioManager != null
                && audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager != null
                && audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean abandonFocus() {
        return audioManager != null
                && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // The focus is gone for good: nothing is left to give up.
                resumeOnGain = false;
                service.focusState = AudioService.FocusState.NoFocus;
                // pause(true) returns quietly on a stopped service.
                service.pause(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Read before pausing, because pauseIfPlaying moves the state to Paused; a service
                // that was already paused or stopped stays so on gain.
                resumeOnGain = service.isPlaying();
                service.pauseIfPlaying();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                setVolume(DUCK_VOLUME);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                setVolume(1.0f);
                if (resumeOnGain) {
                    resumeOnGain = false;
                    // playIfPaused ignores the intent and resumes only if the service is still
                    // Paused and has a player.
                    service.playIfPaused(null);
                }
                break;
            default:
                break;
        }
    }

    private void setVolume(float volume) {
        // With no player, as while stopped, the volume change is skipped.
        FileProxy player = service.player;
        if (player != null) {
            player.mediaPlayer.setVolume(volume, volume);
        }
    }
}
