/*
 * Passes the chosen communication device to AudioManager and returns whether it was accepted.
 */
package audio;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public abstract class AudioRouting {
    public static boolean setCommunicationDevice(AudioManager audioManager, AudioDeviceInfo device) {
        return audioManager.setCommunicationDevice(device);
    }
}
