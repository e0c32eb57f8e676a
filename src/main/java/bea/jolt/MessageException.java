/*
 * Thrown on a missing item, an unknown field kind or a parameter of the wrong kind.
 */
package bea.jolt;

/**
 * A message or its fields do not hold what was asked for.
 */
public class MessageException extends JoltException {

    public MessageException(String msg) {
        super(msg);
    }
}
