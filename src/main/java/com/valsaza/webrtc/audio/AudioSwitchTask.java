package com.valsaza.webrtc.audio;

// Runs one AudioSwitchManager task, chosen by {@code which}.
public final class AudioSwitchTask implements Runnable {

    public final int which;

    public final AudioSwitchManager manager;

    public AudioSwitchTask(AudioSwitchManager audioSwitchManager, int which) {
        this.which = which;
        this.manager = audioSwitchManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Codes 0 to 3 each pick one task. Any other value selects the default output, so an
        // unknown code never throws.
        switch (this.which) {
            case 0:
                AudioSwitchManager.start(this.manager);
                return;
            case 1:
                AudioSwitchManager.stop(this.manager);
                return;
            case 2:
                AudioSwitchManager.route(this.manager);
                return;
            case 3:
                AudioSwitchManager.clearDevices(this.manager);
                return;
            default:
                AudioSwitchManager.selectDefault(this.manager);
                return;
        }
    }
}
