/*
 * Root of the exception types here. One built from a message alone keeps errno 0 and a null
 * source; subclasses use the package constructor to set both and to chain a cause.
 */
package bea.jolt;

/**
 * The base of the library's exceptions. It is unchecked, so connection failures can come from
 * anywhere a connection is used.
 */
public class JoltException extends RuntimeException {

    private int     e_errno;    /* Error number; 0 when none was given. */
    private Object  e_source;   /* The object that raised it, or null. */

    public JoltException(String msg) {
        super(msg);
    }

    JoltException(int errno, Object source, String msg, Throwable cause) {
        super(msg, cause);
        e_errno = errno;
        e_source = source;
    }

    public int getErrno() {
        return e_errno;
    }

    public Object getSource() {
        return e_source;
    }
}
