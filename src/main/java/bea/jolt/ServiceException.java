/*
 * Base of service failures; ApplicationException builds on it with errno 11.
 */
package bea.jolt;

/**
 * A service could not be found or called, or its call failed at the server.
 */
public class ServiceException extends JoltException {

    public ServiceException(String msg) {
        super(msg);
    }

    public ServiceException(String msg, Exception e) {
        super(0, null, msg, e);
    }

    public ServiceException(int errno, Object source, String msg, Exception e) {
        super(errno, source, msg, e);
    }

    /**
     * @param eerrno Extended error number from the server.
     * @param ereason Extended reason from the server, or null.
     */
    public ServiceException(int errno, Object source, String msg, int eerrno, String ereason) {
        // Adds the server's extended details to the text: msg "call failed", eerrno 4 and ereason
        // "timeout" give "call failed (4: timeout)", and with no reason "call failed (4)".
        super(errno, source, msg + " (" + eerrno + (ereason == null ? ")" : ": " + ereason + ")"), null);
    }
}
