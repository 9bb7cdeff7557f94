package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * The phone's audio side of a call, kept by DialerService: init() (DialerService.initMedia, when
 * the engine starts a call's media) puts the audio system into communication mode and applies the
 * microphone state; setMuted (DialerService.setMediaMuted) mutes or unmutes the microphone.
 */
public class MediaMessageStore {
    private final AudioManager audioManager;
    /**
     * Remembered so that init() applies a mute that was set before the call's media started.
     */
    private boolean muted;

    public MediaMessageStore(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public synchronized void init() {
        // With no audio service nothing is set, but setMuted still records the state.
        if (audioManager == null) {
            return;
        }
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // A new call starts unmuted unless a mute was asked for before its media began.
            audioManager.setMicrophoneMute(muted);
        } catch (RuntimeException e) {
            // Audio failures are only logged, so init() never passes them on to the caller
            // starting the media.
            Log.w("MediaMessageStore", "audio init failed: " + e);
        }
    }

    public synchronized void setMuted(boolean muted) {
        this.muted = muted;
        if (audioManager != null) {
            audioManager.setMicrophoneMute(muted);
        }
    }
}
