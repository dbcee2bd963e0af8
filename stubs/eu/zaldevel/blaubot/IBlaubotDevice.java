// Stand-in for the Blaubot mesh library (not served): a phone on the mesh.
package eu.zaldevel.blaubot;

public interface IBlaubotDevice {
    /** The id this phone has on the mesh. */
    String getUniqueDeviceID();
}
