package com.example.broadlinksdkdemo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Power state of the four sockets of an MP1 strip.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MP1Status {
    /**
     * All false by default, which mid_mp1Control also assumes when no status is given.
     */
    public boolean s1on;
    public boolean s2on;
    public boolean s3on;
    public boolean s4on;

    public MP1Status() { }
}
