package us.renlavex.tasker.models.AlexaDiscovery;

import java.net.InetAddress;

/**
 * Posted after the SSDP reply to an M-SEARCH was sent, with the peer it went to.
 */
public class MSearchResponse {
    /**
     * Despite the "from" names, these hold the peer the reply was sent to.
     */
    public InetAddress fromAddress;
    public int fromPort;

    public MSearchResponse(InetAddress fromAddress, int fromPort) {
        this.fromAddress = fromAddress;
        this.fromPort = fromPort;
    }
}
