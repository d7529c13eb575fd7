package com.valsaza.webrtc.audio;

import android.media.AudioManager;

public final class d_2 implements AudioManager.OnAudioFocusChangeListener {
    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int focusChange) {
        // Passes the raw focus-change code straight to AudioSwitchManager.
        AudioSwitchManager.a(focusChange);
    }
}
