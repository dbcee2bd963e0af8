package devices;

import android.content.Context;

import com.example.broadlinksdkdemo.DeviceInfo;

import java.net.DatagramSocket;
import java.net.SocketException;

import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;

/**
 * Test helper: the app's device settings pointed at stand-in devices on 127.0.0.1.
 */
public final class LoopbackDevices {
    private LoopbackDevices() {
    }

    /** Sends discovery to 127.0.0.1 and sets a free UDP port as the device port; returns that port. */
    public static int pointSettingsAtLoopback(Context context) throws SocketException {
        int port;
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        SettingsManager settings = SettingsManager.getInstance(context);
        settings.setDiscoveryBroadcastAddress("127.0.0.1");
        settings.setDevicePort(port);
        return port;
    }

    /** The stand-in as the app describes it, at 127.0.0.1, under the given name. */
    public static DeviceInfo deviceInfo(StandInDevice device, String name) {
        return deviceInfo(device.getMacString(), device.typecode, name);
    }

    /** A device as the app describes it, at 127.0.0.1. */
    public static DeviceInfo deviceInfo(String mac, int typecode, String name) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.mac = mac;
        deviceInfo.typecode = typecode;
        deviceInfo.name = name;
        deviceInfo.lanaddr = "127.0.0.1";
        return deviceInfo;
    }

    /** Stores the stand-in, under its own name, as a DataManager device and returns it. */
    public static DeviceInfo store(StandInDevice device) {
        DeviceInfo deviceInfo = deviceInfo(device, device.name);
        // Saves the device so screens and lookups by MAC find it without a discovery run.
        DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo);
        return deviceInfo;
    }
}
