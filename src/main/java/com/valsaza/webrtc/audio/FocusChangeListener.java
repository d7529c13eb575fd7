/*
 * Forwards each audio focus change code unchanged to the static AudioSwitchManager.onFocusChange.
 */
package com.valsaza.webrtc.audio;

import android.media.AudioManager;

public final class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int focusChange) {
        AudioSwitchManager.onFocusChange(focusChange);
    }
}
