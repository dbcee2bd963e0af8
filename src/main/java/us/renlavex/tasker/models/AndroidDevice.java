/*
 * Holds the manufacturer, model and id of a phone; the no-argument constructor leaves all three
 * null until set field by field.
 */
package us.renlavex.tasker.models;

/**
 * This phone as other phones see it.
 */
public class AndroidDevice {
    public String manufacturer;
    public String model;
    public String deviceId;

    public AndroidDevice() { }

    public AndroidDevice(String manufacturer, String model, String deviceId) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.deviceId = deviceId;
    }
}
