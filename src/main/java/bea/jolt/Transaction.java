package bea.jolt;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A transaction on one Session. The first call made in it begins it; commit or rollback ends it.
 */
public class Transaction {

    private Session     t_session;
    private int         t_timeOut;      /* Seconds, from when the transaction is made; 0 for none. */
    private long        t_made;
    private Integer     t_tranID;       /* null until begun. */
    private Hashtable   t_requests = new Hashtable();    /* request -> msgid of its reply */

    public Transaction(int timeOut, Session session) {
        t_timeOut = timeOut;
        t_session = session;
        t_made = System.currentTimeMillis();
    }

    Session getSession() {
        return t_session;
    }

    Object getTransactionID() {
        return t_tranID;
    }

    int getTimeOut() {
        return t_timeOut;
    }

    /* Asks the server to begin, telling it the ms left of the timeout. */
    void begin() throws TransactionException {
        JoOutMsg m = new JoOutMsg(t_session.getSessionID(), (short) 50);
        if (t_timeOut > 0)
            m.add(JMsgParm.PARM_TIMEOUT, (int) (t_timeOut * 1000L - (System.currentTimeMillis() - t_made)));
        t_tranID = Integer.valueOf(ask(m, 51).getInt(JMsgParm.PARM_TRANID, 0));
    }

    /* The request awaits its reply to msgid. */
    void join(JoltRequest request, int msgid) {
        t_requests.put(request, Integer.valueOf(msgid));
    }

    void remove(JoltRequest request) {
        t_requests.remove(request);
    }

    public void commit() throws TransactionException {
        end(60);
    }

    /**
     * Cancels the replies still outstanding, and rolls the transaction back.
     */
    public void rollback() throws TransactionException {
        for (Enumeration e = t_requests.elements(); e.hasMoreElements(); )
            t_session.cancel(((Integer) e.nextElement()).intValue());
        t_requests.clear();
        end(70);
    }

    private void end(int type) throws TransactionException {
        JoOutMsg m = new JoOutMsg(t_session.getSessionID(), (short) type);
        m.add(JMsgParm.PARM_TRANID, t_tranID == null ? 0 : t_tranID.intValue());
        ask(m, type + 1);
    }

    private JoInMsg ask(JoOutMsg m, int type) throws TransactionException {
        try {
            return t_session.request(m, type);
        } catch (SessionException e) {
            throw new TransactionException(e.getMessage());
        }
    }
}
