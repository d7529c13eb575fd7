// Stand-in for the audio-switch library's output device: its AudioDeviceInfo type; the library subclasses it per kind.
package devices;

public class DeviceEntry {
    public final int type;

    public DeviceEntry(int type) {
        this.type = type;
    }
}
