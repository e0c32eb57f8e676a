/*
 * Carries the service's own failure code next to errno 11, which every instance gets; callers read
 * the code with getApplicationCode.
 */
package bea.jolt;

/**
 * The service ran and reported an application failure (errno 11).
 */
public class ApplicationException extends ServiceException {

    private int a_code;     /* Application code sent by the service. */

    public ApplicationException(int code, Object source, String msg) {
        super(11, source, msg, null);
        a_code = code;
    }

    public int getApplicationCode() {
        return a_code;
    }
}
