package com.valsaza.webrtc.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import devices.DeviceEntry;

// A small audio-output switcher over AudioManager: the outputs listed (one per kind), the one in
// use, and the call's audio focus while started. AudioSwitchTask, DeferredTask, FoldStep and
// FocusChangeListener run its steps.
public final class AudioSwitchManager {

    public final AudioManager audioManager;

    public final List<DeviceEntry> devices = new ArrayList<>();

    public DeviceEntry selected;

    // The last focus change the system reported (FocusChangeListener).
    public static int focusChange;

    private final FocusChangeListener focusListener = new FocusChangeListener();

    public AudioSwitchManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    // Focus changes are only recorded: the call keeps its route whatever else plays.
    public static void onFocusChange(int change) {
        focusChange = change;
    }

    // Fold step over found outputs: an entry is listed unless one of its kind already is.
    public static List addIfNewKind(List listed, DeviceEntry entry) {
        for (Object device : listed) {
            if (device.getClass() == entry.getClass()) {
                return listed;
            }
        }
        listed.add(entry);
        return listed;
    }

    // Routes to the selected output: the speaker on for the built-in speaker, off otherwise.
    public static void route(AudioSwitchManager manager) {
        DeviceEntry device = manager.selected;
        manager.audioManager.setSpeakerphoneOn(
                device != null && device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    }

    // Selects the first listed output, the default, and routes to it.
    public static void selectDefault(AudioSwitchManager manager) {
        if (!manager.devices.isEmpty()) {
            manager.selected = manager.devices.get(0);
        }
        route(manager);
    }

    // Starts: communication mode and transient focus for the call.
    public static void start(AudioSwitchManager manager) {
        manager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        manager.audioManager.requestAudioFocus(manager.focusListener,
                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    // Forgets the listed outputs and the selection, before they are listed again.
    public static void clearDevices(AudioSwitchManager manager) {
        manager.devices.clear();
        manager.selected = null;
    }

    // Selects the listed output of the given kind, if there is one, and routes to it.
    public static void select(AudioSwitchManager manager, Class kind) {
        for (DeviceEntry device : manager.devices) {
            if (kind.isInstance(device)) {
                manager.selected = device;
                route(manager);
                return;
            }
        }
    }

    // Stops: the speaker off, focus and the normal mode given back.
    public static void stop(AudioSwitchManager manager) {
        manager.selected = null;
        route(manager);
        manager.audioManager.abandonAudioFocus(manager.focusListener);
        manager.audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
