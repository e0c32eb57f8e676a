/*
 * Opens a server session when constructed, then lets requests send messages and collect replies by
 * message ID through the CMgr shared by the whole application. The constructor works in order: it
 * creates a handler, connects with the password, asks for the session ID, marks the session valid
 * and registers for disconnect notice; a failed connect deletes the handler. After endSession or a
 * dropped connection, send refuses with SessionException.
 */
package bea.jolt;

import java.nio.ByteOrder;

/**
 * A session with a server, over one connection that the application's CMgr keeps.
 */
public class Session extends SessionState {

    /* One CMgr serves the whole application. */
    static final CMgr   s_cmgr = new CMgr();

    int                 s_connId;       /* 0 once the session has ended. */
    private int         s_sessionId;
    private long        s_rcvTimeOut;   /* ms to wait for a reply; 0 waits on. */
    /**
     * Cleared by endSession, or by disconnected, which the handler's reader thread may call;
     * volatile so that senders on other threads see the change.
     */
    private volatile boolean s_valid;
    private LockMonitor s_monitor = new LockMonitor();

    /**
     * Connects to a server and opens a session.
     * @param host MachineName[:PortNumber].
     * @param appPassword Application password, or null.
     * @param rcvTimeOut Milliseconds to wait for a reply; 0 waits on.
     * @exception SessionException if the server cannot be reached or refuses the password.
     */
    public Session(String host, String appPassword, long rcvTimeOut) throws SessionException {
        s_rcvTimeOut = rcvTimeOut;
        // The local byte order is passed as 0 for big-endian and 1 otherwise, matching NwHdlr's
        // n_byteOrder.
        s_connId = s_cmgr.createHdlr(host, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 0 : 1);
        try {
            s_cmgr.connect(s_connId, appPassword, 0L);
        } catch (JoltException e) {
            s_cmgr.deleteHdlr(s_connId);
            throw e;
        }
        s_sessionId = ((Integer) s_cmgr.getInfo(s_connId, true)[0]).intValue();
        s_valid = true;
        s_cmgr.setDisconnectCallback(s_connId, this);
    }

    public boolean isValid() {
        return s_valid;
    }

    /**
     * Ends the session once the calls in progress have ended, and disconnects.
     */
    public void endSession() {
        // The exclusive lock waits until every share lock taken through getMonitor is released,
        // and blocks new ones in the meantime.
        s_monitor.getExclusiveLock();
        try {
            s_valid = false;
            // Setting s_connId to 0 makes a second endSession skip the disconnect.
            if (s_connId != 0)
                s_cmgr.disconnect(s_connId);
            s_connId = 0;
        } finally {
            s_monitor.releaseLock();
        }
    }

    void disconnected() {
        s_valid = false;
    }

    /**
     * Looks a definition up in the server's repository.
     * @return The definition, or null when the repository has no such name.
     */
    JoltDefinition getDefinition(String category, String name) throws DefinitionException {
        // Sends type 40, expecting type 41; the category and the name go in format 0 and are left
        // out when null.
        JoOutMsg m = new JoOutMsg(s_sessionId, (short) 40);
        m.add(JMsgParm.PARM_CATEGORY, category, 0);
        m.add(JMsgParm.PARM_NAME, name, 0);
        JoInMsg in;
        try {
            in = request(m, 41);
        } catch (SessionException e) {
            // Session failures, including a server errno, are rethrown as DefinitionException with
            // the same text; the cause is not kept.
            throw new DefinitionException(e.getMessage());
        }
        String dname = in.getString(JMsgParm.PARM_NAME, null);
        // An answer without NAME means the repository has no such entry.
        return dname == null ? null : new JoltDefinition(dname, in.getInt(JMsgParm.PARM_VERSION, 0));
    }

    /* Sends m and awaits its answer of the given type. */
    JoInMsg request(JoOutMsg m, int type) throws SessionException {
        // Uses the session's reply timeout; if it runs out, recv gives null and answer throws
        // SessionException for the missing answer.
        return JoInMsg.answer(recv(send(m.getBuf(), m.getLength())), type);
    }

    LockMonitor getMonitor() {
        return s_monitor;
    }

    int send(byte buf[], int len) throws SessionException {
        // Only send checks validity; recv and cancel still reach CMgr after the session has ended.
        if (!s_valid)
            throw new SessionException(Jolt.getString("Session_ended"));
        // The message ID returned here is the one that recv and cancel take.
        return s_cmgr.send(s_connId, buf, len, 0L);
    }

    byte[] recv(int msgid) throws SessionException {
        return recv(msgid, s_rcvTimeOut);
    }

    /* timeout in ms; 0 waits on. Null when no reply came in time. */
    byte[] recv(int msgid, long timeout) throws SessionException {
        return s_cmgr.recv(msgid, timeout);
    }

    void cancel(int msgid) {
        s_cmgr.cancel(msgid);
    }

    long getRcvTimeOut() {
        return s_rcvTimeOut;
    }

    int getSessionID() {
        return s_sessionId;
    }
}
