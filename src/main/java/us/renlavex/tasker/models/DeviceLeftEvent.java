package us.renlavex.tasker.models;

/**
 * Posted when another phone leaves the sharing mesh.
 */
public class DeviceLeftEvent {
    /**
     * Holds only the mesh id of the phone that left, not a ShareDevice.
     */
    public String deviceUUID;

    public DeviceLeftEvent(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }
}
