package eu.zaldevel.blaubot.admin;

/**
 * This exception is thrown if a classifier is invalid.
 */
public class InvalidClassifierException extends RuntimeException {

    /** The serialVersionUID of this class */
    private static final long serialVersionUID = 3766063055116274919L;

    /**
     * Constructs a new {@code InvalidClassifierException} with current
     * stack trace and the specified detail message.
     *
     * @param msg
     *            the detail message for this exception.
     */
    public InvalidClassifierException(String msg) {
        // Being unchecked, this can be thrown without throws clauses, so callers catch it only if
        // they choose.
        super(msg);
    }

}
