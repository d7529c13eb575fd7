/*
 * Builds a one-shot vibration of the given milliseconds at the device's default amplitude.
 */
package haptics;

import android.os.VibrationEffect;

public abstract class VibrationEffects {
    public static VibrationEffect createOneShot(long durationMs) {
        return VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
