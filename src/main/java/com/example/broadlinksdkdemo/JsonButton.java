package com.example.broadlinksdkdemo;

/**
 * One button of the vendor app's exported "jsonButton" file; subIRId is the id of its JsonSubIr.
 */
public class JsonButton {
    /**
     * CodeInfo.isValid matches this against JsonIrCode.buttonId.
     */
    public long id;
    public long subIRId;
    public String name;

    public JsonButton() { }
}
