package com.example.broadlinksdkdemo;

/**
 * One remote ("sub IR") of the vendor app's exported "jsonSubIr" file; deviceId is the id of its
 * JsonDevice.
 */
public class JsonSubIr {
    /**
     * CodeInfo.isValid matches this against JsonButton.subIRId.
     */
    public long id;
    public long deviceId;
    public String name;

    public JsonSubIr() { }
}
