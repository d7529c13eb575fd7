package com.valsaza.webrtc.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import devices.DeviceEntry;

// A small audio-output switcher over AudioManager: the outputs listed (one per kind), the one in
// use, and the call's audio focus while started. a_2, b_2, c and d_2 run its steps.
public final class AudioSwitchManager {

    public final AudioManager audioManager;

    public final List<DeviceEntry> devices = new ArrayList<>();

    public DeviceEntry selected;

    // The last focus change the system reported (d_2).
    public static int focusChange;

    private final d_2 focusListener = new d_2();

    public AudioSwitchManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    // Focus changes are only recorded: the call keeps its route whatever else plays.
    public static void a(int change) {
        focusChange = change;
    }

    // Fold step over found outputs: an entry is listed unless one of its kind already is.
    public static List b(List listed, DeviceEntry entry) {
        for (Object device : listed) {
            if (device.getClass() == entry.getClass()) {
                return listed;
            }
        }
        listed.add(entry);
        return listed;
    }

    // Routes to the selected output: the speaker on for the built-in speaker, off otherwise.
    public static void c(AudioSwitchManager manager) {
        DeviceEntry device = manager.selected;
        manager.audioManager.setSpeakerphoneOn(
                device != null && device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    }

    // Selects the first listed output, the default, and routes to it.
    public static void d(AudioSwitchManager manager) {
        if (!manager.devices.isEmpty()) {
            manager.selected = manager.devices.get(0);
        }
        c(manager);
    }

    // Starts: communication mode and transient focus for the call.
    public static void e(AudioSwitchManager manager) {
        manager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        manager.audioManager.requestAudioFocus(manager.focusListener,
                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    // Forgets the listed outputs and the selection, before they are listed again.
    public static void f(AudioSwitchManager manager) {
        manager.devices.clear();
        manager.selected = null;
    }

    // Selects the listed output of the given kind, if there is one, and routes to it.
    public static void g(AudioSwitchManager manager, Class kind) {
        for (DeviceEntry device : manager.devices) {
            if (kind.isInstance(device)) {
                manager.selected = device;
                c(manager);
                return;
            }
        }
    }

    // Stops: the speaker off, focus and the normal mode given back.
    public static void h(AudioSwitchManager manager) {
        manager.selected = null;
        c(manager);
        manager.audioManager.abandonAudioFocus(manager.focusListener);
        manager.audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
