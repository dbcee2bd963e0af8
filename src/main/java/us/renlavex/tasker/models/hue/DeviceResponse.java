package us.renlavex.tasker.models.hue;

/**
 * One light as the Hue API describes it (GET /api/<user>/lights and /lights/<id>).
 */
public class DeviceResponse {
    /**
     * type, modelid, manufacturername, uniqueid and swversion have no getters; only createResponse
     * sets them.
     */
    private DeviceState state;
    private String type;
    private String name;
    private String modelid;
    private String manufacturername;
    private String uniqueid;
    private String swversion;

    public DeviceResponse() { }

    /**
     * A dimmable white light named name with the unique id id, reported on and reachable.
     */
    public static DeviceResponse createResponse(String name, String id) {
        DeviceState deviceState = new DeviceState();
        // Always reported on at full brightness, since 254 is the Hue maximum.
        deviceState.setOn(true);
        deviceState.setBri(254);
        deviceState.setReachable(true);

        DeviceResponse response = new DeviceResponse();
        response.state = deviceState;
        response.type = "Dimmable light";
        response.name = name;
        response.modelid = "LWB004";
        response.manufacturername = "Philips";
        response.uniqueid = id;
        response.swversion = "66012040";
        return response;
    }

    public String getName() {
        return name;
    }

    public DeviceState getState() {
        return state;
    }
}
