package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.util.Log;

/**
 * Key tones of the dial pad. Index 0-9 plays the DTMF tone of that digit, 10 the tone of '*' and
 * 11 the tone of '#'; other indexes are ignored. A device whose audio system refuses a tone
 * generator plays nothing.
 */
public class ToneGenerator {
    /**
     * 150 ms per key press; volume 80 on the platform tone generator's 0 to 100 scale.
     */
    private static final int TONE_LENGTH_MS = 150;
    private static final int TONE_VOLUME = 80;

    // DTMF tones in key order: digits 0-9, then star and pound.
    private static final int[] TONES = {
            android.media.ToneGenerator.TONE_DTMF_0, android.media.ToneGenerator.TONE_DTMF_1,
            android.media.ToneGenerator.TONE_DTMF_2, android.media.ToneGenerator.TONE_DTMF_3,
            android.media.ToneGenerator.TONE_DTMF_4, android.media.ToneGenerator.TONE_DTMF_5,
            android.media.ToneGenerator.TONE_DTMF_6, android.media.ToneGenerator.TONE_DTMF_7,
            android.media.ToneGenerator.TONE_DTMF_8, android.media.ToneGenerator.TONE_DTMF_9,
            android.media.ToneGenerator.TONE_DTMF_S, android.media.ToneGenerator.TONE_DTMF_P};

    private android.media.ToneGenerator generator;

    public ToneGenerator() {
        try {
            // Throws when the audio system refuses; generator then stays null and playTone does
            // nothing.
            generator = new android.media.ToneGenerator(AudioManager.STREAM_DTMF, TONE_VOLUME);
        } catch (RuntimeException e) {
            Log.w("ToneGenerator", "no tone generator: " + e);
            generator = null;
        }
    }

    /**
     * Synchronized so calls from different threads do not overlap on the one generator.
     */
    public synchronized void playTone(int index) {
        if (generator == null || index < 0 || index >= TONES.length) {
            return;
        }
        generator.startTone(TONES[index], TONE_LENGTH_MS);
    }
}
