package com.example.broadlinksdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class CodeInfoTest {

    private final Gson gson = new Gson();

    @Test
    public void vendorExportGivesCodesWithHexSignalTypeAndDevice() {
        // As BroadlinkAPI reads the vendor app's shared files.
        JsonDevice device = gson.fromJson("{\"id\":7,\"mac\":\"a0b1c2d3e4f5\",\"name\":\"Living room\",\"type\":10002,"
                + "\"publicKey\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,-1]}", JsonDevice.class);
        JsonSubIr tv = gson.fromJson("{\"id\":3,\"deviceId\":7,\"name\":\"TV\"}", JsonSubIr.class);
        JsonButton power = gson.fromJson("{\"id\":11,\"subIRId\":3,\"name\":\"Power\"}", JsonButton.class);
        JsonButton otherRemotesButton = gson.fromJson("{\"id\":12,\"subIRId\":4,\"name\":\"Mute\"}", JsonButton.class);
        JsonIrCode irCode = gson.fromJson("{\"id\":20,\"buttonId\":11,\"code\":[38,0,-128,10],\"delay\":250}", JsonIrCode.class);
        JsonIrCode rf433 = gson.fromJson("{\"id\":21,\"buttonId\":11,\"code\":[-78,5]}", JsonIrCode.class);
        JsonIrCode rf315 = gson.fromJson("{\"id\":22,\"buttonId\":11,\"code\":[-41,5]}", JsonIrCode.class);
        JsonIrCode otherButtonsCode = gson.fromJson("{\"id\":23,\"buttonId\":12,\"code\":[38,0]}", JsonIrCode.class);

        assertTrue(CodeInfo.isValid(tv, power, irCode));
        assertFalse(CodeInfo.isValid(tv, otherRemotesButton, otherButtonsCode));
        assertFalse(CodeInfo.isValid(tv, power, otherButtonsCode));

        CodeInfo code = new CodeInfo(device, tv, power, irCode);
        assertEquals("2600800a", code.code);
        assertEquals("Power", code.name);
        assertEquals("TV", code.remoteName);
        assertEquals("a0:b1:c2:d3:e4:f5", code.learnedByMac);
        assertEquals(250, code.delay);
        assertTrue(code.checkIRCode());
        assertFalse(code.check433MhzCode());
        assertEquals("IR code • 4 bytes", code.analyzedInfoString());
        assertEquals("TV - Power", code.prettyName());
        assertEquals("Power", code.toString());

        CodeInfo noDevice = new CodeInfo(null, tv, power, rf433);
        assertTrue(noDevice.check433MhzCode());
        assertEquals(null, noDevice.learnedByMac);
        assertTrue(new CodeInfo(device, tv, power, rf315).check315MhzCode());
        assertNotEquals(code.id, noDevice.id);
    }

    @Test
    public void pastedCodeIsCleanedAndSurvivesJson() {
        CodeInfo code = new CodeInfo("Volume up", "\"26 00 0a\"", null, "Amp");
        assertEquals("26000a", code.cleanedCodeString());
        assertEquals("", new CodeInfo().cleanedCodeString());

        CodeInfo back = gson.fromJson(gson.toJson(code), CodeInfo.class);
        assertEquals(code.id, back.id);
        assertEquals("Amp - Volume up", back.prettyName());
        assertFalse(back.checkComboCode());
    }

    @Test
    public void plugCodesTellOnOffAndToggle() {
        CodeInfo on = new CodeInfo(true);
        CodeInfo off = new CodeInfo(0);
        CodeInfo toggle = new CodeInfo(-1);
        assertTrue(on.checkOnOffCode() && on.checkOnOffCodeIsOn() && !on.checkOnOffCodeIsToggle());
        assertTrue(off.checkOnOffCode() && !off.checkOnOffCodeIsOn() && !off.checkOnOffCodeIsToggle());
        assertTrue(toggle.checkOnOffCode() && !toggle.checkOnOffCodeIsOn() && toggle.checkOnOffCodeIsToggle());
        assertFalse(on.checkMP1Code());
        assertFalse(new CodeInfo("x", "2600", null, null).checkOnOffCode());
    }

    @Test
    public void mp1CodesCarryTheirSocketMasks() {
        CodeInfo mixed = new CodeInfo(1, null, 0, -1);
        assertTrue(mixed.checkMP1Code());
        assertFalse(mixed.checkOnOffCode());
        assertTrue(mixed.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S1_ON));
        assertFalse(mixed.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S1_OFF));
        assertFalse(mixed.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S2_ON | CodeInfo.MASK_BIT_S2_OFF | CodeInfo.MASK_BIT_S2_TOGGLE));
        assertTrue(mixed.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S3_OFF));
        assertTrue(mixed.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S4_TOGGLE));
        assertFalse(mixed.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_ALL_ON | CodeInfo.MASK_BIT_ALL_OFF | CodeInfo.MASK_BIT_ALL_TOGGLE));
        assertTrue(mixed.checkMP1Toggle());

        Number on = 1;
        CodeInfo allOn = new CodeInfo(on, on, on, on);
        assertTrue(allOn.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_ALL_ON));
        assertTrue(allOn.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S4_ON));
        assertFalse(allOn.checkMP1Toggle());
        assertTrue(new CodeInfo(-1, -1, -1, -1).checkMP1CodeInfoBit(CodeInfo.MASK_BIT_ALL_TOGGLE));
        assertTrue(new CodeInfo(0, 0, 0, 0).checkMP1CodeInfoBit(CodeInfo.MASK_BIT_ALL_OFF));

        // the 15 masks are distinct bits
        int[] masks = {CodeInfo.MASK_BIT_S1_ON, CodeInfo.MASK_BIT_S1_OFF, CodeInfo.MASK_BIT_S1_TOGGLE,
                CodeInfo.MASK_BIT_S2_ON, CodeInfo.MASK_BIT_S2_OFF, CodeInfo.MASK_BIT_S2_TOGGLE,
                CodeInfo.MASK_BIT_S3_ON, CodeInfo.MASK_BIT_S3_OFF, CodeInfo.MASK_BIT_S3_TOGGLE,
                CodeInfo.MASK_BIT_S4_ON, CodeInfo.MASK_BIT_S4_OFF, CodeInfo.MASK_BIT_S4_TOGGLE,
                CodeInfo.MASK_BIT_ALL_ON, CodeInfo.MASK_BIT_ALL_OFF, CodeInfo.MASK_BIT_ALL_TOGGLE};
        int all = 0;
        for (int mask : masks) {
            assertEquals(1, Integer.bitCount(mask));
            all |= mask;
        }
        assertEquals(15, Integer.bitCount(all));
    }
}
