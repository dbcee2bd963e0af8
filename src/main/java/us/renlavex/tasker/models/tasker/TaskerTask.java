package us.renlavex.tasker.models.tasker;

/**
 * A Tasker task: original_name is its name in Tasker, alexa_name the name the user gave it (null
 * until set), uuid what TaskerIntent is given (the task's name).
 */
public class TaskerTask {
    public String uuid;
    public String original_name;
    public String alexa_name;

    /**
     * Gson fills the fields directly; alexa_name stays null when the JSON lacks it.
     */
    public TaskerTask() { }
}
