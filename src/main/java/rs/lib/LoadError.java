/*
 * Carries a task failure as an exception with a machine-readable id beside the message. The id is
 * either given directly or taken from the causing exception.
 */
package rs.lib;

/**
 * The error a task finishes with. The id is a machine code, for example "noConnection", or the
 * class name of the exception that caused it, for example "java.net.UnknownHostException".
 */
public class LoadError extends Exception {
    private final String myId;

    public LoadError(String id, String message) {
        super(message);
        myId = id;
    }

    public LoadError(Throwable cause) {
        // The cause's message becomes this error's message, and it may be null.
        super(cause.getMessage(), cause);
        myId = cause.getClass().getName();
    }

    public String getId() {
        return myId;
    }

    @Override
    public String toString() {
        return "id=" + myId + ", message=" + getMessage();
    }
}
