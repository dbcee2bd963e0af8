package us.renlavex.tasker.models;

import us.renlavex.tasker.models.share.ShareDevice;

/**
 * Posted when another phone joins the sharing mesh.
 */
public class DeviceJoinedEvent {
    /**
     * The phone that joined; this phone's own entry arrives through CurrentDeviceConnetedEvent.
     */
    public ShareDevice device;

    public DeviceJoinedEvent(ShareDevice device) {
        this.device = device;
    }
}
