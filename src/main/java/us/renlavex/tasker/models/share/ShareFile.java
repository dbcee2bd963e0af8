package us.renlavex.tasker.models.share;

/**
 * A file sent to another phone; file_content is its Base64 text.
 */
public class ShareFile {
    public String file_name;
    /**
     * Base64 text rather than bytes, so the file can travel inside the JSON payload.
     */
    public String file_content;

    public ShareFile() { }
}
