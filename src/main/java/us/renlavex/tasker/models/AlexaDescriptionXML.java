package us.renlavex.tasker.models;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

/**
 * Posted when the bridge's description XML was requested.
 */
public class AlexaDescriptionXML {
    /**
     * The NanoHTTPD session of the description request that caused this event.
     */
    public IHTTPSession session;

    public AlexaDescriptionXML(IHTTPSession session) {
        this.session = session;
    }
}
