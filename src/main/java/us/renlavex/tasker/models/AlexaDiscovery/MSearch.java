package us.renlavex.tasker.models.AlexaDiscovery;

import java.net.InetAddress;

/**
 * Posted for each SSDP M-SEARCH received, with its sender.
 */
public class MSearch {
    /**
     * The sender's address and port, which is where an SSDP reply is unicast.
     */
    public InetAddress fromAddress;
    public int fromPort;

    public MSearch(InetAddress fromAddress, int fromPort) {
        this.fromAddress = fromAddress;
        this.fromPort = fromPort;
    }
}
