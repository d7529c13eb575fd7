// Stand-in for the media library's condition: opened once what others wait for is ready.
package playback;

import android.os.ConditionVariable;

public final class ReadySignal extends ConditionVariable {
}
