package com.valsaza.webrtc.audio;

// Runs one AudioSwitchManager task, chosen by {@code i}.
public final class a_2 implements Runnable {

    public final int i;

    public final AudioSwitchManager j;

    public a_2(AudioSwitchManager audioSwitchManager, int which) {
        this.i = which;
        this.j = audioSwitchManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Codes 0 to 3 each pick one task. Any other value runs d, so an unknown code never
        // throws.
        switch (this.i) {
            case 0:
                AudioSwitchManager.e(this.j);
                return;
            case 1:
                AudioSwitchManager.h(this.j);
                return;
            case 2:
                AudioSwitchManager.c(this.j);
                return;
            case 3:
                AudioSwitchManager.f(this.j);
                return;
            default:
                AudioSwitchManager.d(this.j);
                return;
        }
    }
}
