package us.renlavex.tasker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CodeFormatUtilsTest {

    /**
     * Worked by hand: 0x006D gives a unit of 109 * 0.241246 = 26.2958 us. The bursts 0x156, 0xAB,
     * 0x15, 0x41 last 8993, 4497, 552, 1709 us, which are 295, 147, 18, 56 Broadlink units
     * (us * 269 / 8192); 295 is over 255 so it is written 00 01 27. Six data bytes: length 06 00.
     */
    @Test
    public void prontoBecomesBroadlinkHex() {
        String pronto = "0000 006D 0002 0000 0156 00AB 0015 0041";
        assertEquals("260006000001279312380d05", CodeFormatUtils.convertCodePronto2Broadlink(pronto));
        // the same words run together
        assertEquals("260006000001279312380d05", CodeFormatUtils.convertCodePronto2Broadlink(pronto.replace(" ", "")));
    }

    @Test
    public void nonProntoGivesNull() {
        assertNull(CodeFormatUtils.convertCodePronto2Broadlink("2600060000012793"));           // Broadlink code
        assertNull(CodeFormatUtils.convertCodePronto2Broadlink("0000 006D 0002 0000 0156"));   // pairs missing
        assertNull(CodeFormatUtils.convertCodePronto2Broadlink("0000 006D 0001 0000 zz56 00AB"));
        assertNull(CodeFormatUtils.convertCodePronto2Broadlink("0100 006D 0001 0000 0156 00AB")); // not a learned code
    }
}
