package us.renlavex.tasker.models;

import us.renlavex.tasker.models.share.ShareDevice;

/**
 * Posted when this phone is on the sharing mesh; current_device is this phone.
 */
public class CurrentDeviceConnetedEvent {
    /**
     * This phone's own mesh entry, not a newly joined peer.
     */
    public ShareDevice current_device;

    public CurrentDeviceConnetedEvent(ShareDevice current_device) {
        this.current_device = current_device;
    }
}
