package us.renlavex.tasker.models;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

/**
 * Posted when the Hue API's lights list was requested.
 */
public class AlexaApiGetEventBus {
    /**
     * The NanoHTTPD session of the lights request that caused this event.
     */
    public IHTTPSession session;

    public AlexaApiGetEventBus(IHTTPSession session) {
        this.session = session;
    }
}
