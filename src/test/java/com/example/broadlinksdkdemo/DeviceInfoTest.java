/*
 * Pins how DeviceInfo classifies typecodes and how it reports sensor readings. The type checks
 * build a bare DeviceInfo with only the typecode set. The reading tests stamp every value with one
 * timestamp in epoch seconds, so age alone decides whether a string is shown.
 */
package com.example.broadlinksdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private static DeviceInfo device(int typecode) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.typecode = typecode;
        return deviceInfo;
    }

    @Test
    public void typeChecksAndSensorTypecodes() {
        assertTrue(device(65461).checkMP1Device());
        assertTrue(device(20149).checkMP1Device());
        assertEquals("MP1", device(65461).getType());
        assertEquals("MP1", device(145461).getType());
        assertTrue(device(10039).checkCanSendCodeDevice());
        assertFalse(device(10039).checkOnOffDevice());
        assertTrue(device(10004).checkA1Device());
        assertFalse(device(10018).checkSupported());
        // An unknown typecode has no type string, and an unknown type string maps to 0 rather than
        // throwing.
        assertNull(DeviceType.getDeviceTypeString(12345));
        assertEquals(0, DeviceType.getDeviceTypeInt("no such type"));
        // For 90001 the boolean argument alone decides the answer.
        assertTrue(device(90001).checkSupported(true));
        assertFalse(device(90001).checkSupported(false));

        // a sensor entry maps back to its own base device
        assertEquals(10038, device(90038).displayTypecode());
        assertEquals("SPMini Plus", device(90038).getType());
        assertEquals(10016, device(90016).displayTypecode());
        // Each expected code here is the input minus 80000: 90038 gives 10038 and 110016 gives
        // 30016.
        assertEquals(30016, device(110016).displayTypecode());
    }

    @Test
    public void nameSortUsesNames() {
        DeviceInfo b = device(10002);
        b.name = "Bedroom";
        DeviceInfo a = device(10002);
        a.name = "Attic";
        DeviceInfo c = device(10002);
        c.name = "Cellar";
        List<DeviceInfo> list = new ArrayList<>(Arrays.asList(c, b, a));
        // All three share a typecode, so only the names can order them; the list starts reversed
        // so that a sort doing nothing would fail.
        Collections.sort(list, DeviceInfo.DeviceInfoComparator.getComparator(DeviceInfo.DeviceInfoComparator.NAME_SORT));
        assertEquals(Arrays.asList(a, b, c), list);
    }

    /** A plug with temperature, on/off, light and power readings, each taken that many seconds ago. */
    private static DeviceInfo plugWithReadings(long secondsAgo, int ccLightOnOffStatus) {
        // Timestamps are in epoch seconds, matching the division of the millisecond clock.
        long readAt = System.currentTimeMillis() / 1000 - secondsAgo;
        DeviceInfo plug = device(10001);
        plug.temperature = 21.5f;
        plug.temperatureTimestamp = readAt;
        plug.onOffStatus = 1;
        plug.onOffStatusTimestamp = readAt;
        plug.ccLightOnOffStatus = ccLightOnOffStatus;
        plug.ccLightOnOffStatusTimestamp = readAt;
        plug.currentPower = 12.5f;
        plug.currentPowerTimestamp = readAt;
        return plug;
    }

    @Test
    public void oldReadingsAreNotShown() {
        // Ten seconds old is fresh enough: each string carries its unit, and status 1 reads On
        // while 0 reads Off.
        DeviceInfo fresh = plugWithReadings(10, 0);
        assertEquals("21.5℃", fresh.temperatureString(false));
        assertEquals("On", fresh.onOffStatusString());
        assertEquals("Off", fresh.ccLightOnOffStatusString());
        assertEquals("12.5W", fresh.currentPowerString());

        // An hour old makes every reading null; the light status is 1 here, so the null comes from
        // age and not from the value.
        DeviceInfo old = plugWithReadings(3600, 1);
        assertNull(old.temperatureString(false));
        assertNull(old.onOffStatusString());
        assertNull(old.ccLightOnOffStatusString());
        assertNull(old.currentPowerString());
    }
}
