package us.renlavex.tasker.models.hue;

import java.util.Map;

/**
 * The full bridge state (GET /api/<user>): the lights by id.
 */
public class HueApiResponse {
    /**
     * Keyed by the bridge's light id; null until setLights is called.
     */
    private Map<String, DeviceResponse> lights;

    public HueApiResponse() { }

    public void setLights(Map<String, DeviceResponse> lights) {
        this.lights = lights;
    }
}
