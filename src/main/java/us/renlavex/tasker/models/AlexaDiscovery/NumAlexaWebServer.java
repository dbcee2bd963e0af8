package us.renlavex.tasker.models.AlexaDiscovery;

/**
 * Posted when the Alexa web servers have started; their number and address are in the settings.
 */
public class NumAlexaWebServer {
    /**
     * Carries no data; subscribers read the server count from the settings.
     */
    public NumAlexaWebServer() { }
}
