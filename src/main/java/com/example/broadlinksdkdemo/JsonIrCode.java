package com.example.broadlinksdkdemo;

/**
 * One code of the vendor app's exported "jsonIrCode" file; buttonId is the id of its JsonButton
 * and code holds the signed bytes of the code.
 */
public class JsonIrCode {
    public long id;
    public long buttonId;
    /**
     * May be null, in which case CodeInfo uses an empty code string.
     */
    public byte[] code;
    public int delay;

    public JsonIrCode() { }
}
