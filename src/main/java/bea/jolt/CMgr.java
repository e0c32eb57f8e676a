package bea.jolt;

import java.util.Hashtable;

/*
 * An instance of this class manages all connections for the lifetime 
 * of the application.
 * The CMgr class is used internally for managing connections, 
 *  and does not provide any user services.
 */
final class CMgr {

    private static final int    DEFAULT_MESSAGE_TABLE_SIZE = 31;
    /**
     * Returned by msgids_get_conn_id when a message ID has no binding. Connection IDs start at 1,
     * so -1 never matches a real connection.
     */
    private static final int NO_CONN_ID = -1;

    /**
     * Message IDs from send() count up from 1, and reserved IDs from bind() count down from -1.
     * The two ranges never overlap, so one table holds both.
     */
    private int         next_msgid = 0;
    private int         next_rsvmsgid = 0;
    private int         next_connid = 0;
    private Hashtable   nwhdlrs = new Hashtable();
    /**
     * Maps a message ID to the connection ID that will deliver its reply.
     */
    private Hashtable   msgids = new Hashtable(DEFAULT_MESSAGE_TABLE_SIZE);

    /**
     * Creates a network handler and registers it.
     * @access role_internal.
     * @param   host MachineName[:PortNumber].
     * @param   byteOrder Byte order of the host.
     * @return  Network Handler ID.
     */
     int createHdlr(String host, int byteOrder) {
        return nwhdlrs_add(new NwHdlr(host, byteOrder));
    }

    /**
     * Delete an instance of NwHdlr.
     * @param   connID Network Handler ID.
     */
    void deleteHdlr(int connID) {
        nwhdlrs_delete(connID);
    }

    /**
     * Establishes a connection to a network.
     * @access role_internal.
     * @param   connID Network Handler ID.
     * @param   securityId Security ID, an authentication identifier
     *          (Application Password) for connecting to a JSL Server.
     * @param   opportunisticLogging Value passed on to the handler when
     *          opening the connection.
     */
    void connect(int connID, String securityId, long opportunisticLogging) {
        ((Hdlr)nwhdlrs_get(connID)).openConnection(securityId, opportunisticLogging);
    }

    /**
     * Disconnects from a network, and deletes the NwHdlr instance.
     * @param   connID Network Handler ID.
     */
    void disconnect(int connID) {
        ((Hdlr)nwhdlrs_get(connID)).closeConnection(1);
        // The handler is removed only after closeConnection returns. If the close throws, the ID
        // stays registered.
        nwhdlrs_delete(connID);
    }

    /**
     * Sends data.
     * @param   connId Network Handler ID.
     * @param   buf Buffer for sending data.
     * @param   len Length of the buffer.
     * @param   flags Flags passed on to the handler.
     * @return  Message ID.
     * @see bea.jolt.Hdlr#send(int, byte[], int, long).
     */
    int send(int connId, byte buf[], int len, long flags) { /* throws JoltException */
        // The message ID is bound to its connection before the handler sends. That way recv(msgid)
        // can look up the connection as soon as the ID exists.
        int msgid = get_next_msg_id();
        msgids_add(msgid, connId);
        ((Hdlr)nwhdlrs_get(connId)).send(msgid, buf, len, flags);
        return msgid;
    }

    /**
     * Receive data from server.
     * @param   msgid Message ID.
     * @param   flags Options passed on to the handler.
     * @return  Byte array containing the reply message.
     * @see Hdlr#recv(int, long).
     */
    byte[] recv(int msgid, long flags) { /* throws JoltException */
        byte[] reply = null;
        int connId = msgids_get_conn_id(msgid);
        if (connId == NO_CONN_ID)
            throw new JoltException("CMgr" + ":recv()" + Jolt.getString("CMgr_throw_new_JoltException"));
        reply = ((Hdlr)nwhdlrs_get(connId)).recv(msgid, flags);
        // Only positive IDs (from send) are unbound once their reply is read. Reserved negative
        // IDs from bind stay bound, so recv can be called on them again.
        if(msgid > 0) {
            msgids_delete(msgid);
        }
        return reply;
    }

    /**
     * Cancels a message in the asynchronous reply queue.
     * @param   msgid Message ID.
     * @see Hdlr#cancel(int).
     */
    void cancel(int msgid) {
        int connId = msgids_get_conn_id(msgid);
        if (connId == NO_CONN_ID)
            throw new JoltException("CMgr: cancel:" + Jolt.getString("CMgr_throw_new_JoltException"));
        // The binding is dropped before the handler cancels. Any later recv or cancel with this ID
        // throws.
        msgids_delete(msgid);
        ((Hdlr)nwhdlrs_get(connId)).cancel(msgid);
    }

    /**
     * Binds a message ID to a connection.
     * @access role_internal
     * @param connId Connection ID on which the message is to be received.
     * @param msgid Msgid of response message to be retrieved. If zero,
     * a new reserved (negative) msgid is allocated.
     * @return msgid msgid to be used in subsequent call to recv().
     */
    int bind(int connId, int msgid) {
        // A non-zero msgid is bound as given and replaces any existing binding for that ID.
        if (msgid == 0) {
            msgid = get_next_rsvmsg_id();
            }
        msgids_add(msgid, connId);
        return msgid;
    }

    /**
     * Gets tpsession information from the server to validate the current session.
     * @param   connID Network Handler ID.
     * @param   close Flag passed to the handler; when false, the handler
     *          is removed afterwards.
     * @return  Object array returned by the handler's authentication check.
     */
    Object[] getInfo(int connID, boolean close) {
        Object retval[] = ((Hdlr)nwhdlrs_get(connID)).checkAuth(close);
        // With close false, the handler is unregistered after the check, and its connection ID
        // becomes invalid.
        if(!close)
            nwhdlrs_delete(connID);
        return retval;
    }

    /**
     * Checks whether the connection is still alive.
     * @param   connId Network Handler ID.
     * @return  Flag to indicate whether the specified connection is alive.
     * @see Hdlr#isAlive().
     */
    boolean isAlive(int connId) {
        return ((Hdlr)nwhdlrs_get(connId)).isAlive();
    }

    void setIdleTimeout(int connId, long time) {
        ((Hdlr)nwhdlrs_get(connId)).setIdleTimeout(time);
    }

    private synchronized void msgids_add(int key, int connId) {
        msgids.put(new Integer(key), new Integer(connId));
    }

    private synchronized int msgids_get_conn_id(int key) {
        Integer connId = (Integer)msgids.get(new Integer(key));
        if (connId == null)
            return NO_CONN_ID;
        return connId.intValue();
    }

    private synchronized void msgids_delete(int key) {
        msgids.remove(new Integer(key));
    }

    /**
     * Connection IDs are never reused: 1, 2, 3, ... The counter wraps to a negative value once it
     * passes Integer.MAX_VALUE.
     */
    private synchronized int nwhdlrs_add(Object obj) {
        next_connid++;
        nwhdlrs.put(new Integer(next_connid), obj);
        return(next_connid);
    }

    private synchronized void nwhdlrs_delete(int key) {
        nwhdlrs.remove(new Integer(key));
    }

    /**
     * Every operation that takes a connection ID ends up here, so an unknown or deleted ID always
     * raises JoltException.
     */
    private synchronized Object nwhdlrs_get(int key) {
        Object obj;

        if ((obj = nwhdlrs.get(new Integer(key))) != null) {
            return(obj);
        }
        throw (new JoltException("nwhdlrs_get(id) : " + Jolt.getString("CMgr_No_such_connection_for_id") + key));
    }


    private synchronized int get_next_msg_id() {
        return ++next_msgid;
    }

    /**
     * Produces -1, -2, -3, ... for bind(connId, 0).
     */
    private synchronized int get_next_rsvmsg_id() {
        return --next_rsvmsgid;
    }

    /**
     * Registers a disconnect callback for the given connection.
     * @param   connID Network Handler ID.
     * @param   session Session state to notify on disconnect.
     */
    void setDisconnectCallback(int connID, SessionState session) {
        ((Hdlr)nwhdlrs_get(connID)).setDisconnectCallback(session);
    }
}
