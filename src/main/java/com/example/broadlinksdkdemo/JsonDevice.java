package com.example.broadlinksdkdemo;

/**
 * One device entry of the vendor app's exported "jsonDevice" file, read by Gson.
 */
public class JsonDevice {
    public long id;
    public int password;
    public int subDevice;
    public String name;
    public int type;
    public int lock;
    public Integer[] publicKey;
    /**
     * CodeInfo reads this in two-character groups and joins them with colons.
     */
    public String mac;

    public JsonDevice() { }
}
