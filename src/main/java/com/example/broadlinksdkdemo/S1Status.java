package com.example.broadlinksdkdemo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;

/**
 * Status of an S1 alarm hub. The reply layout beyond its 4-byte header is not known, so the data
 * after the header is kept as it came.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class S1Status {
    public byte[] data;

    public S1Status() { }

    S1Status(byte[] decryptedPayload) {
        if (decryptedPayload != null && decryptedPayload.length > 4) {
            data = Arrays.copyOfRange(decryptedPayload, 4, decryptedPayload.length);
        }
    }
}
