package us.renlavex.tasker.models.share;

/**
 * A text message sent to another phone.
 */
public class ShareMessage {
    /**
     * Null when the JSON carries no message.
     */
    public String message;

    public ShareMessage() { }
}
