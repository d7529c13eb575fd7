package tone;

import android.media.ToneGenerator;

import com.example.na_svyazi_mobile.MainActivity;

// Plays the incoming-call ring on the activity's ToneGenerator and posts itself again until the
// audio is released.
public final class ToneRunnable implements Runnable {
    public final int opcode;
    public final MainActivity activity;

    public ToneRunnable(int opcode, MainActivity activity) {
        this.opcode = opcode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ToneGenerator toneGenerator = activity.getToneGenerator();
        // releaseAudioResources clears both fields, so a released ring stops here.
        if (toneGenerator == null || activity.getPendingRunnable() != this) {
            return;
        }
        toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000);
        activity.getMainHandler().postDelayed(this, 3000);
    }
}
