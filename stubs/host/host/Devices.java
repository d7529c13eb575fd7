// Stand-in for the devices Robolectric leaves empty: a microphone whose recording writes bytes, and a
// ringtone whose media the player knows.
package host;

import android.content.Context;
import android.media.MediaRecorder;
import android.media.RingtoneManager;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

public final class Devices {
    private Devices() {
    }

    /** Lets MediaPlayer prepare the default ringtone (3 s long, ready at once). */
    public static void knowRingtone(Context context) {
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
            new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** A microphone: start() writes a short AAC-sized block to the output file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            super.start();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[4096]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
