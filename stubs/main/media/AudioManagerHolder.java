// Stand-in for the media library's shared AudioManager, set once it has been fetched.
package media;

import android.media.AudioManager;

public final class AudioManagerHolder {
    public static AudioManager audioManager;
}
