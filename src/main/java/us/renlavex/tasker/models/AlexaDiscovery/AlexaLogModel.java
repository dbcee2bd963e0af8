package us.renlavex.tasker.models.AlexaDiscovery;

/**
 * A log line of the Alexa emulation; level 0 information, 4 error.
 */
public class AlexaLogModel {
    /**
     * Severity as an int; 0 and 4 are the values described.
     */
    public int level;
    public String message;

    public AlexaLogModel(int level, String message) {
        this.level = level;
        this.message = message;
    }
}
