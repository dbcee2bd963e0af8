package us.renlavex.tasker.models;

/**
 * Data sent between phones: the JSON of one object, the name of its class (a name, so the wrapper
 * itself survives JSON), and the sending and target phones' mesh ids.
 */
public class SocketDataWrapper {
    public String dataClass;
    public String json;
    public String sourceDeviceUUID;
    public String targetDeviceUUID;

    public SocketDataWrapper() { }

    public SocketDataWrapper(Class<?> dataClass, String json, String sourceDeviceUUID, String targetDeviceUUID) {
        // Stores Class.getName(), such as "us.renlavex.tasker.models.Macro", for the receiver to
        // resolve. A null class leaves dataClass null.
        this.dataClass = dataClass != null ? dataClass.getName() : null;
        this.json = json;
        this.sourceDeviceUUID = sourceDeviceUUID;
        this.targetDeviceUUID = targetDeviceUUID;
    }
}
