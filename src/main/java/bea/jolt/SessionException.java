package bea.jolt;

/**
 * The session cannot reach its server, or the server refused it.
 */
public class SessionException extends JoltException {

    public SessionException(String msg) {
        super(msg);
    }
}
