// Stand-in for the Blaubot mesh library (not served): mesh life-cycle callbacks, called on the mesh's threads.
package eu.zaldevel.blaubot;

public interface ILifecycleListener {
    /** This phone is on the mesh (its sockets are open). */
    void onConnected();

    /** This phone left the mesh (stopBlaubot). */
    void onDisconnected();

    /** Another phone joined: a connection to it is open. */
    void onDeviceJoined(IBlaubotDevice blaubotDevice);

    /** Another phone left: its connection closed. */
    void onDeviceLeft(IBlaubotDevice blaubotDevice);
}
