/*
 * Checks that a device's address comes from its lanaddr, without the port, until an address is
 * saved for its MAC; after that the saved address is used.
 */
package com.example.broadlinksdkdemo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadlinkAPIAuthTest {

    @Test
    public void cachedAddressWinsOverTheDevicesOwnWithoutItsPort() {
        DeviceInfo device = new DeviceInfo();
        device.mac = "AA:BB:CC:DD:EE:03";
        device.lanaddr = "127.0.0.2:80";
        assertEquals("127.0.0.2", BroadlinkAPIAuth.getIpStringForDevice(device));

        BroadlinkAPIAuth.saveIpStringForMac(device.mac, "127.0.0.1");
        // The lookup also matches the MAC written without colons.
        assertEquals("127.0.0.1", BroadlinkAPIAuth.getIpStringForMac("AABBCCDDEE03"));
        assertEquals("127.0.0.1", BroadlinkAPIAuth.getIpStringForDevice(device));
    }
}
