/*
 * Checks that a pasted code loses its quotes and spaces, and that a Gson round trip keeps the
 * code's id and display name.
 */
package com.example.broadlinksdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;

import org.junit.Test;

public class CodeInfoTest {

    private final Gson gson = new Gson();

    @Test
    public void pastedCodeIsCleanedAndSurvivesJson() {
        CodeInfo code = new CodeInfo("Volume up", "\"26 00 0a\"", null, "Amp");
        assertEquals("26000a", code.cleanedCodeString());
        // A CodeInfo made with no arguments yields an empty string, not null.
        assertEquals("", new CodeInfo().cleanedCodeString());

        CodeInfo back = gson.fromJson(gson.toJson(code), CodeInfo.class);
        assertEquals(code.id, back.id);
        assertEquals("Amp - Volume up", back.prettyName());
        assertFalse(back.checkComboCode());
    }
}
