package app.dialer.data.video;

import android.content.SharedPreferences;
import android.hardware.Camera;

/**
 * Whether video calls can be offered. DialerService.onCreate asks isSupported() (the device has a
 * camera), sets enabled, and then init(prefs) applies the user's choice: the "video_call" setting
 * (default on) can switch video calls off on a device that supports them.
 */
public class VideoCallSupport {
    public static boolean enabled;

    public static boolean isSupported() {
        try {
            // Counting cameras can throw on some devices; that is treated as no camera.
            return Camera.getNumberOfCameras() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void init(SharedPreferences prefs) {
        // ANDed with the current value, so the setting can only turn video off. Call this after
        // enabled is set.
        enabled = enabled && prefs.getBoolean("video_call", true);
    }
}
