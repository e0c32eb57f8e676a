package bea.jolt;

/**
 * A transaction could not be used or ended, or a call got no reply in time (errno 1).
 */
public class TransactionException extends JoltException {

    public TransactionException(String msg) {
        super(msg);
    }

    public TransactionException(int errno, Object source, String msg, Exception e) {
        super(errno, source, msg, e);
    }
}
