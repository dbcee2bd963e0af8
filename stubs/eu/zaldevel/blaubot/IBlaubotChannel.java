// Stand-in for the Blaubot mesh library (not served): a numbered channel of the mesh.
package eu.zaldevel.blaubot;

public interface IBlaubotChannel {
    short getChannelId();

    /** Sends the payload to every other phone on the mesh; false if it reached none. */
    boolean publish(byte[] payload);

    void subscribe(IBlaubotMessageListener listener);

    void unsubscribe(IBlaubotMessageListener listener);
}
