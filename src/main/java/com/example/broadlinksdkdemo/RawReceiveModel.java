package com.example.broadlinksdkdemo;

/**
 * Result of a device call. An error text marks a failure; the readings keep their "not read"
 * values (temperature -999, onOffStatus -1, currentPower negative) unless a reply set them.
 */
public class RawReceiveModel {
    public String errorMessage;
    public byte[] decryptedPayload;

    public boolean hasSweepFrequency;
    public boolean hasSweepResult;
    public String studiedCode;

    public float temperature = -999;
    public int onOffStatus = -1;
    public float currentPower = -1;

    public A1Status a1Status;
    public S1Status s1Status;
    public MP1Status mp1Status;

    /**
     * A successful result.
     */
    public RawReceiveModel() { }

    /**
     * A failed result carrying the error text.
     */
    public RawReceiveModel(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Only the error text decides failure. A result with neither error nor payload still counts as
     * success.
     */
    public boolean hasError() {
        return errorMessage != null;
    }

    /**
     * Turns this result into a failure but keeps its payload, and returns this so it can be
     * returned directly.
     */
    public RawReceiveModel setCustomError(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }
}
