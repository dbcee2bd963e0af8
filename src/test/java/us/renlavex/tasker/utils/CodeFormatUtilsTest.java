/*
 * Checks CodeFormatUtils.convertCodePronto2Broadlink on one Pronto code with its four-digit words
 * run together, which converts to the expected Broadlink hex. It also checks four inputs that must
 * give null: a code already in Broadlink form, one with pairs missing, one with a non-hex word,
 * and one that is not a learned code.
 */
package us.renlavex.tasker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CodeFormatUtilsTest {

    @Test
    public void prontoWordsRunTogetherAreReadAndNonProntoGivesNull() {
        assertEquals("260006000001279312380d05", CodeFormatUtils.convertCodePronto2Broadlink("0000006D00020000015600AB00150041"));
        assertNull(CodeFormatUtils.convertCodePronto2Broadlink("2600060000012793"));           // Broadlink code
        assertNull(CodeFormatUtils.convertCodePronto2Broadlink("0000 006D 0002 0000 0156"));   // pairs missing
        assertNull(CodeFormatUtils.convertCodePronto2Broadlink("0000 006D 0001 0000 zz56 00AB"));
        assertNull(CodeFormatUtils.convertCodePronto2Broadlink("0100 006D 0001 0000 0156 00AB")); // not a learned code
    }
}
