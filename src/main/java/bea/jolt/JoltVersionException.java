/*
 * Unchecked through JoltException; it carries only a message, so its errno stays 0.
 */
package bea.jolt;

/**
 * The server holds another version of the service than the one asked for.
 */
public class JoltVersionException extends JoltException {

    public JoltVersionException(String msg) {
        super(msg);
    }
}
