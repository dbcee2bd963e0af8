package com.example.broadlinksdkdemo;

import android.app.Application;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import devices.LoopbackDevices;
import devices.StandInDevice;
import us.renlavex.tasker.managers.DataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The device layer through BroadlinkAPI against stand-in devices on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadlinkAPITest {
    private static int macCounter = 0x10;

    private Application app;
    private BroadlinkAPI api;
    private final List<StandInDevice> devices = new ArrayList<>();
    private int port;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = BroadlinkAPI.getInstance(app);
        port = LoopbackDevices.pointSettingsAtLoopback(app);
    }

    @After
    public void tearDown() {
        for (StandInDevice d : devices) {
            d.stop();
        }
    }

    /** A started stand-in with a fresh MAC (the API instance outlives a test). */
    private StandInDevice standIn(int type) throws Exception {
        String mac = String.format("34:EA:34:00:%02X:%02X", (macCounter >> 8) & 0xff, macCounter & 0xff);
        macCounter++;
        StandInDevice d = new StandInDevice(type, mac, "Dev " + type, BroadlinkAPIAuth.initialKey);
        d.start(port);
        devices.add(d);
        return d;
    }

    private DeviceInfo deviceFor(StandInDevice d) {
        return LoopbackDevices.deviceInfo(d, d.name);
    }

    @Test
    public void discoveryFindsBothStandInsAndSavesThem() throws Exception {
        StandInDevice rm = standIn(StandInDevice.RM2);
        StandInDevice plug = standIn(StandInDevice.SP2);

        List<DeviceInfo> found = api.getProbeList();

        assertEquals(2, found.size());
        HashSet<String> seen = new HashSet<>();
        for (DeviceInfo d : found) {
            seen.add(d.mac + "/" + d.typecode + "/" + d.getType() + "/" + d.lanaddr);
        }
        // Reported addresses carry no port, and the type strings come from DeviceType for the
        // codes 10002 and 10001.
        assertEquals(new HashSet<>(Arrays.asList(
                rm.getMacString() + "/10002/" + DeviceType.getDeviceTypeString(10002) + "/127.0.0.1",
                plug.getMacString() + "/10001/" + DeviceType.getDeviceTypeString(10001) + "/127.0.0.1")), seen);
        // standIn names each device "Dev " plus its type, so this also shows that RM2 is type
        // 10002.
        assertEquals("Dev 10002", DataManager.getInstance().getDeviceInfoWithMac(rm.getMacString()).name);
        assertEquals(10001, DataManager.getInstance().getDeviceInfoWithMac(plug.getMacString()).typecode);
        assertEquals("127.0.0.1", BroadlinkAPIAuth.getIpStringForMac(plug.getMacString()));
    }

    @Test
    public void rmCodeIsSentWithRepeatsThenComboSubCodes() throws Exception {
        StandInDevice rm = standIn(StandInDevice.RM2);
        CodeInfo code = new CodeInfo("Power", "2600060001020304050d", null, "TV");
        code.repeat = 3;
        CodeInfo sub = new CodeInfo("Mute", "26000200aabb", null, "TV");
        sub.delay = 10;
        code.comboCodes = new ArrayList<>(Arrays.asList(sub));

        // With repeat 3 the expected list is three pairs, the main code then Mute, for six codes
        // in all.
        RawReceiveModel result = api.sendCode(deviceFor(rm), code);

        assertFalse(result.errorMessage, result.hasError());
        // each repeat of the main code runs its combo after it
        assertEquals(Arrays.asList("2600060001020304050d", "26000200aabb", "2600060001020304050d", "26000200aabb",
                "2600060001020304050d", "26000200aabb"), rm.getSentCodes());
        assertEquals(1, rm.getAuthCount());
    }

    @Test
    public void rmLearningSweepAndTemperature() throws Exception {
        StandInDevice rm = standIn(StandInDevice.RM2);
        DeviceInfo deviceInfo = deviceFor(rm);
        rm.temperature = 23.4f;
        // 12 bytes: with the 4-byte header the reply fills one AES block, so no padding follows
        rm.setLearnedCode("b20008000a0b0c0d0e0f1011");

        assertEquals(23.4f, api.getTemperature(deviceInfo).temperature, 0.001);

        // nothing heard before learning starts
        assertTrue(api.getStudiedCode(deviceInfo).hasError());
        assertFalse(api.studyMode(deviceInfo).hasError());
        assertTrue(rm.isLearning());
        assertEquals("b20008000a0b0c0d0e0f1011", api.getStudiedCode(deviceInfo).studiedCode);

        // The sweep state is false at first, true once sweepMode runs, and shows no result again
        // after cancelSweepMode.
        assertFalse(api.checkSweepFrequency(deviceInfo).hasSweepFrequency);
        assertFalse(api.sweepMode(deviceInfo).hasError());
        assertTrue(api.checkSweepFrequency(deviceInfo).hasSweepFrequency);
        assertTrue(api.checkSweepResult(deviceInfo).hasSweepResult);
        assertFalse(api.cancelSweepMode(deviceInfo).hasError());
        assertFalse(rm.isSweeping());
        assertFalse(api.checkSweepResult(deviceInfo).hasSweepResult);
    }

    @Test
    public void plugOnOffToggleStatusAndPower() throws Exception {
        StandInDevice plug = standIn(StandInDevice.SP2);
        // Reported as current power only while the plug is on; after switching off it reads 0.
        plug.load = 268.5f;
        DeviceInfo deviceInfo = deviceFor(plug);

        assertFalse(api.sendCode(deviceInfo, new CodeInfo(true)).hasError());
        assertTrue(plug.isPowerOn());
        assertEquals(1, api.getOnOffStatus(deviceInfo).onOffStatus);
        assertEquals(268.5f, api.getCurrentPower(deviceInfo).currentPower, 0.001);

        assertFalse(api.sendCode(deviceInfo, new CodeInfo(false)).hasError());
        assertFalse(plug.isPowerOn());
        assertEquals(0, api.getOnOffStatus(deviceInfo).onOffStatus);
        assertEquals(0f, api.getCurrentPower(deviceInfo).currentPower, 0.001);

        // CodeInfo(-1) toggles. The plug is off from the previous step, so the first toggle turns
        // it on and the second turns it off again.
        assertFalse(api.sendCode(deviceInfo, new CodeInfo(-1)).hasError());
        assertTrue(plug.isPowerOn());
        assertFalse(api.sendCode(deviceInfo, new CodeInfo(-1)).hasError());
        assertFalse(plug.isPowerOn());
    }

    @Test
    public void mp1SocketsOnOffToggleAndRefresh() throws Exception {
        StandInDevice strip = standIn(StandInDevice.MP1);
        DeviceInfo deviceInfo = deviceFor(strip);

        // The arguments are for sockets 1 to 4: 1 switches on, 0 off, -1 toggles and null leaves
        // the socket as is. Sockets 1 and 3 on give bits 0b0101 = 0x5.
        assertFalse(api.sendCode(deviceInfo, new CodeInfo(1, null, 1, null)).hasError());
        assertEquals(0x5, strip.getSocketBits());
        // Socket 1 off, socket 2 toggled on, socket 3 kept on and socket 4 toggled on give 0b1110
        // = 0xe.
        assertFalse(api.sendCode(deviceInfo, new CodeInfo(0, -1, null, -1)).hasError());
        assertEquals(0xe, strip.getSocketBits());

        // The refresh reads back the same state: only socket 1 is off.
        MP1Status status = api.MP1Refresh(deviceInfo).mp1Status;
        assertFalse(status.s1on);
        assertTrue(status.s2on && status.s3on && status.s4on);
    }

    @Test
    public void a1ReadingsAndDeviceStatusUpdate() throws Exception {
        StandInDevice sensor = standIn(StandInDevice.A1);
        sensor.temperature = 19.8f;
        sensor.humidity = 55.5f;
        sensor.light = 3;
        sensor.air = 2;
        sensor.noise = 1;
        DeviceInfo deviceInfo = deviceFor(sensor);

        A1Status a1 = api.A1Refresh(deviceInfo).a1Status;
        assertEquals(19.8f, a1.temperature, 0.001);
        assertEquals(55.5f, a1.humidity, 0.001);
        assertEquals(3, a1.light);
        assertEquals(2, a1.air);
        assertEquals(1, a1.noisy);

        StandInDevice plug = standIn(StandInDevice.SP_MINI);
        plug.setPowerOn(true);
        DeviceInfo plugInfo = deviceFor(plug);
        // Returns true and also saves the result: the stored entry is marked LOCAL, with the on
        // state and a timestamp.
        assertTrue(api.updateDeviceStatus(plugInfo));

        DeviceInfo saved = DataManager.getInstance().getDeviceInfoWithMac(plug.getMacString());
        assertEquals("LOCAL", saved.status);
        assertEquals(1, saved.onOffStatus);
        assertTrue(saved.onOffStatusTimestamp > 0);
    }

    @Test
    public void silentDeviceAndWrongKeyGiveErrorResults() throws Exception {
        StandInDevice rm = standIn(StandInDevice.RM2);
        DeviceInfo deviceInfo = deviceFor(rm);
        BroadlinkAPIAuth.saveAuthKeyForMac(deviceInfo.mac, "009e604a6e419cd6a010ed980eea3d8a");
        BroadlinkAPIAuth.saveIdStringForMac(deviceInfo.mac, "01020304");

        RawReceiveModel wrongKey = api.sendCode(deviceInfo, new CodeInfo("Power", "26000200aabb", null, "TV"));
        assertTrue(wrongKey.hasError());
        assertTrue(rm.getSentCodes().isEmpty());

        rm.stop();
        RawReceiveModel silent = api.getTemperature(deviceInfo);
        assertTrue(silent.hasError());
        assertEquals(-999f, silent.temperature, 0);
    }

    @Test
    public void vendorAppExportIsImported() throws Exception {
        // The export files live in this folder; with none written yet, the check below is false.
        File dir = new File(Environment.getExternalStorageDirectory(), "broadlink/NewRemote/SharedData");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        assertFalse(BroadlinkAPI.checkBroadlinkAppSharedData());
        // -16 as a byte is 0xf0, which is why the expected key ends in f0; the plain MAC is
        // expected back with colons.
        write(dir, "jsonDevice", "[{\"id\":7,\"name\":\"Living room\",\"type\":10002,\"lock\":0,\"password\":0,"
                + "\"subDevice\":0,\"mac\":\"34ea34aabbcc\",\"publicKey\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,-16]}]");
        // the gate remote's device is not in the export; its codes are RF 433 and 315 MHz
        write(dir, "jsonSubIr", "[{\"id\":3,\"deviceId\":7,\"name\":\"TV\"},{\"id\":4,\"deviceId\":8,\"name\":\"Gate\"}]");
        // Button 6 points at sub-remote 9, which is not in jsonSubIr, so its code (id 2) is
        // dropped and three of the four codes remain.
        write(dir, "jsonButton", "[{\"id\":5,\"subIRId\":3,\"name\":\"Power\"},{\"id\":6,\"subIRId\":9,\"name\":\"Other\"},"
                + "{\"id\":7,\"subIRId\":4,\"name\":\"Open\"}]");
        // 38, 0, 2, 0, -86, -69 as bytes are 26 00 02 00 aa bb, the cleaned string expected for
        // the Power code.
        write(dir, "jsonIrCode", "[{\"id\":1,\"buttonId\":5,\"code\":[38,0,2,0,-86,-69],\"delay\":0},"
                + "{\"id\":2,\"buttonId\":6,\"code\":[38,0,2,0,1,2],\"delay\":0},"
                + "{\"id\":3,\"buttonId\":7,\"code\":[-78,5]},{\"id\":4,\"buttonId\":7,\"code\":[-41,5]}]");
        write(dir, "jsonScene", "[]");
        write(dir, "jsonShortcut", "[]");

        assertTrue(BroadlinkAPI.checkBroadlinkAppSharedData());
        ArrayList<DeviceInfo> deviceInfos = api.getBroadlinkAppDeviceInfoArray();
        assertEquals(1, deviceInfos.size());
        assertEquals("34:EA:34:AA:BB:CC", deviceInfos.get(0).mac.toUpperCase());
        assertEquals("0102030405060708090a0b0c0d0e0ff0", deviceInfos.get(0).key.toLowerCase());
        ArrayList<CodeInfo> codeInfos = api.getBroadlinkAppCodeInfoArray();
        assertEquals(3, codeInfos.size());
        assertEquals("26000200aabb", codeInfos.get(0).cleanedCodeString().toLowerCase());
        // The Gate sub-remote's device 8 is not in jsonDevice, so its code keeps no learning MAC.
        assertNull(codeInfos.get(1).learnedByMac);
        assertTrue(codeInfos.get(1).check433MhzCode() && codeInfos.get(2).check315MhzCode());
    }

    /**
     * try-with-resources closes the writer, flushing the text before the files are read.
     */
    private static void write(File dir, String name, String text) throws Exception {
        try (FileWriter w = new FileWriter(new File(dir, name))) {
            w.write(text);
        }
    }
}
