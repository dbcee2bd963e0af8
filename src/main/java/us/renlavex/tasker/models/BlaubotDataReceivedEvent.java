package us.renlavex.tasker.models;

/**
 * Posted with the decoded object of data another phone sent to this one.
 */
public class BlaubotDataReceivedEvent {
    /**
     * Typed as Object, so receivers must check its class before casting.
     */
    public Object data_object;

    public BlaubotDataReceivedEvent(Object data_object) {
        this.data_object = data_object;
    }
}
