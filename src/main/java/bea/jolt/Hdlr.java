/*
 * Declares the connection operations: send and recv pair up on a message ID, and
 * setDisconnectCallback names the SessionState to tell when the link drops; NwHdlr implements them
 * over a socket.
 */
package bea.jolt;

/**
 * A handler of one connection, as CMgr uses it.
 */
interface Hdlr {
    void openConnection(String securityId, long opportunisticLogging);
    void closeConnection(int how);
    void send(int msgid, byte buf[], int len, long flags);
    byte[] recv(int msgid, long flags);
    void cancel(int msgid);
    Object[] checkAuth(boolean close);
    boolean isAlive();
    void setIdleTimeout(long time);
    void setDisconnectCallback(SessionState session);
}
