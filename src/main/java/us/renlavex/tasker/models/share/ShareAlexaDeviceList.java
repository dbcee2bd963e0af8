/*
 * Wrapper that carries a list of Alexa devices between phones as one object.
 */
package us.renlavex.tasker.models.share;

import java.util.List;

import us.renlavex.tasker.models.AlexaDevice;

public class ShareAlexaDeviceList {
    public List<AlexaDevice> devices;

    public ShareAlexaDeviceList() { }

    public ShareAlexaDeviceList(List<AlexaDevice> devices) {
        this.devices = devices;
    }
}
