package com.example.broadlinksdkdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadlinkAPIAuthTest {

    @Test
    public void keyAndIdArePerMacWithOrWithoutColons() {
        String mac = "AA:BB:CC:DD:EE:01";
        assertFalse(BroadlinkAPIAuth.hasAuthKeyForMac(mac));
        assertEquals("00000000", BroadlinkAPIAuth.getIdStringForMac(mac));

        BroadlinkAPIAuth.saveAuthKeyForMac(mac, "000102030405060708090a0b0c0d0e0f");
        // a key without its id is not enough
        assertFalse(BroadlinkAPIAuth.hasAuthKeyForMac(mac));
        BroadlinkAPIAuth.saveIdStringForMac(mac, "01000000");

        assertTrue(BroadlinkAPIAuth.hasAuthKeyForMac("AABBCCDDEE01"));
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
                BroadlinkAPIAuth.getAuthKeyForMac("AABBCCDDEE01"));
        assertEquals("01000000", BroadlinkAPIAuth.getIdStringForMac(mac));
        assertFalse(BroadlinkAPIAuth.hasAuthKeyForMac("AA:BB:CC:DD:EE:02"));

        BroadlinkAPIAuth.clearAuthKeyForMac(mac);
        BroadlinkAPIAuth.clearIdStringForMac(mac);
        assertFalse(BroadlinkAPIAuth.hasAuthKeyForMac(mac));
        assertArrayEquals(BroadlinkAPIAuth.initialKey, BroadlinkAPIAuth.getAuthKeyForMac(mac));
        assertEquals("00000000", BroadlinkAPIAuth.getIdStringForMac(mac));
    }

    @Test
    public void cachedAddressWinsOverTheDevicesOwnWithoutItsPort() {
        DeviceInfo device = new DeviceInfo();
        device.mac = "AA:BB:CC:DD:EE:03";
        device.lanaddr = "127.0.0.2:80";
        assertEquals("127.0.0.2", BroadlinkAPIAuth.getIpStringForDevice(device));

        BroadlinkAPIAuth.saveIpStringForMac(device.mac, "127.0.0.1");
        assertEquals("127.0.0.1", BroadlinkAPIAuth.getIpStringForMac("AABBCCDDEE03"));
        assertEquals("127.0.0.1", BroadlinkAPIAuth.getIpStringForDevice(device));
    }
}
