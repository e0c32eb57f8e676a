/*
 * Runs one socket connection. Callers write frames with send under a lock on the output stream,
 * while a daemon reader thread files each incoming frame under its message ID in a table that recv
 * waits on. openConnection must be called first: it creates the socket, starts the reader and
 * exchanges the password as message type 10, expecting type 11. When the socket closes, the reader
 * marks the handler dead, wakes every waiting recv so it throws, stops the idle timer and tells
 * the SessionState given to setDisconnectCallback. The handler's monitor guards the reply table,
 * the cancel table and the timer.
 */
package bea.jolt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A network handler: one socket to a server. A frame is the message ID, the flags, the length
 * and the bytes; the server answers with the same message ID. A reader thread keeps each reply
 * under its message ID until recv asks for it. The handler's own messages (open, info, close)
 * use message ID 0, which CMgr never hands out.
 */
class NwHdlr implements Hdlr, Runnable {

    /**
     * Used when the host string has no :port part.
     */
    private static final int DEFAULT_PORT = 7001;

    private String          n_host;
    private int             n_port;
    private int             n_byteOrder;    /* 0 big-endian, 1 little-endian. */
    private Socket          n_sock;
    private DataOutputStream n_out;
    /**
     * The reader thread fills it and recv empties it, both under this object's monitor.
     */
    private Hashtable       n_replies = new Hashtable();    /* msgid -> reply */
    /**
     * Holds an entry for each cancel made before its reply arrived; the reader then drops that
     * reply and removes the entry.
     */
    private Hashtable       n_cancelled = new Hashtable();  /* msgids whose reply is dropped */
    private volatile boolean n_alive;
    /**
     * Updated on each send and on each frame read; the idle timer measures from it.
     */
    private volatile long   n_lastUse;
    private Timer           n_idleTimer;
    private SessionState    n_session;

    /**
     * @param host MachineName[:PortNumber].
     * @param byteOrder Byte order of the host, told to the server on open.
     */
    NwHdlr(String host, int byteOrder) {
        // Splits at the last colon: "host:9000" gives host and port 9000, while "host" gives port
        // 7001. A non-numeric port throws NumberFormatException.
        int colon = host.lastIndexOf(':');
        n_host = colon < 0 ? host : host.substring(0, colon);
        n_port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(host.substring(colon + 1));
        n_byteOrder = byteOrder;
    }

    /**
     * Connects and opens a session with the application password.
     * @exception SessionException if the server cannot be reached or refuses.
     */
    public void openConnection(String securityId, long opportunisticLogging) {
        try {
            // A failed connect leaves n_alive false and starts no reader.
            n_sock = new Socket(n_host, n_port);
            n_out = new DataOutputStream(new BufferedOutputStream(n_sock.getOutputStream()));
        } catch (IOException e) {
            throw new SessionException(Jolt.getString("NwHdlr_cannot_connect") + n_host + ":" + n_port + ": " + e);
        }
        // n_alive and the reader must be set up before the first ask, because recv throws at once
        // while n_alive is false and replies arrive only through the reader.
        n_alive = true;
        n_lastUse = System.currentTimeMillis();
        Thread reader = new Thread(this, "NwHdlr " + n_host + ":" + n_port);
        reader.setDaemon(true);
        reader.start();
        JoOutMsg m = new JoOutMsg(0, (short) 10);
        // The password is sent in format 0 and left out when null, since JoOutMsg.add skips null
        // strings; opportunisticLogging is cut down to an int.
        m.add(JMsgParm.PARM_PASSWORD, securityId, 0);
        m.add(JMsgParm.PARM_BYTEORDER, n_byteOrder);
        m.add(JMsgParm.PARM_LOGGING, (int) opportunisticLogging);
        try {
            ask(m, 11);
        } catch (SessionException e) {
            // A refused or failed open closes the socket, which ends the reader, before the
            // exception passes on.
            closeConnection(0);
            throw e;
        }
    }

    /**
     * Sends on message ID 0 and waits with no time limit; JoInMsg.answer then checks the type and
     * errno.
     */
    private JoInMsg ask(JoOutMsg m, int type) {
        send(0, m.getBuf(), m.getLength(), 0);
        return JoInMsg.answer(recv(0, 0), type);
    }

    /**
     * @param how 1 tells the server first; 0 just closes the socket.
     */
    public void closeConnection(int how) {
        // The close message is sent only while the reader is still running. The reader's loop ends
        // on the IOException that closing the socket causes.
        if (how == 1 && n_alive) {
            JoOutMsg m = new JoOutMsg(0, (short) 30);
            send(0, m.getBuf(), m.getLength(), 0);
        }
        try {
            n_sock.close();
        } catch (IOException e) {
            // Closed already.
        }
    }

    public void send(int msgid, byte buf[], int len, long flags) {
        try {
            // Locking on n_out stops frames from concurrent senders from interleaving.
            synchronized (n_out) {
                writeFrame(n_out, msgid, (int) flags, buf, len);
            }
        } catch (IOException e) {
            throw new SessionException(Jolt.getString("NwHdlr_closed") + ": " + e);
        }
        // The send counts as activity for the idle timer only after the frame has been flushed.
        n_lastUse = System.currentTimeMillis();
    }

    /**
     * Writes three big-endian ints (message ID, flags, length) and then len bytes, so a 5-byte
     * body puts 17 bytes on the wire.
     */
    static void writeFrame(DataOutputStream out, int msgid, int flags, byte buf[], int len)
    throws IOException {
        out.writeInt(msgid);
        out.writeInt(flags);
        out.writeInt(len);
        out.write(buf, 0, len);
        out.flush();
    }

    /**
     * Waits for the reply to msgid.
     * @param flags Milliseconds to wait; 0 waits on.
     * @return The reply, or null once the time has run out.
     * @exception SessionException if the connection closes first.
     */
    public synchronized byte[] recv(int msgid, long flags) {
        Integer key = Integer.valueOf(msgid);
        // The deadline is fixed once, so wake-ups for other message IDs don't extend it: flags
        // 5000 at time t waits at most until t+5000.
        long end = System.currentTimeMillis() + flags;
        while (!n_replies.containsKey(key)) {
            // Checked only when no reply is stored, so a reply that arrived before the connection
            // dropped is still returned.
            if (!n_alive)
                throw new SessionException(Jolt.getString("NwHdlr_closed"));
            long left = end - System.currentTimeMillis();
            if (flags != 0 && left <= 0)
                return null;
            try {
                // wait releases the monitor so the reader can store replies. The reader's
                // notifyAll wakes every waiter, and each one rechecks its own ID.
                wait(flags == 0 ? 0 : left);
            } catch (InterruptedException e) {
                // An interrupt is reported like a timeout, and the thread's interrupt status is
                // left cleared.
                return null;
            }
        }
        // Removing the reply means each reply is delivered only once.
        return (byte[]) n_replies.remove(key);
    }

    /* Drops the reply to msgid, now or when it comes. */
    public synchronized void cancel(int msgid) {
        Integer key = Integer.valueOf(msgid);
        // A reply already stored is discarded now; otherwise the ID is remembered so the reader
        // discards the reply when it arrives.
        if (n_replies.remove(key) == null)
            n_cancelled.put(key, key);
    }

    /**
     * Asks the server for the session's information.
     * @param close False when the caller drops this handler afterwards; its connection is then
     *        closed here.
     * @return The session ID (Integer).
     */
    public Object[] checkAuth(boolean close) {
        // Sends message type 20, expecting type 21, on the handler's own message ID 0.
        JoInMsg in = ask(new JoOutMsg(0, (short) 20), 21);
        if (!close)
            closeConnection(1);
        // Only the session ID from the answer's header is returned, as the array's single element.
        return new Object[] { Integer.valueOf(in.getSessionID()) };
    }

    public boolean isAlive() {
        return n_alive;
    }

    /**
     * Closes the connection once nothing has been sent or received for time ms; 0 never.
     */
    public synchronized void setIdleTimeout(final long time) {
        // Each call replaces the previous timer; a zero or negative time leaves no timer.
        if (n_idleTimer != null)
            n_idleTimer.cancel();
        n_idleTimer = null;
        if (time <= 0)
            return;
        n_idleTimer = new Timer(true);
        // The check runs every time ms, so closing can take almost twice the time. With time 60000
        // and the last use 30 s into a period, the tick at 60 s sees 30 s idle and the tick at 120
        // s sees 90 s idle and closes.
        n_idleTimer.schedule(new TimerTask() {
            public void run() {
                // Only closes the socket; the reader thread then does the clean-up.
                if (System.currentTimeMillis() - n_lastUse >= time)
                    closeConnection(0);
            }
        }, time, time);
    }

    public void setDisconnectCallback(SessionState session) {
        n_session = session;
    }

    /* Reads frames until the connection closes, then tells the session. */
    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(n_sock.getInputStream()));
            while (true) {
                // Reads frames in the order writeFrame writes them; the flags int is read and
                // ignored.
                Integer key = Integer.valueOf(in.readInt());
                in.readInt();
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                n_lastUse = System.currentTimeMillis();
                // The reply is stored and waiters are woken under the monitor, so a waiting recv
                // cannot miss the notify.
                synchronized (this) {
                    // A cancelled ID uses up its cancel entry and its reply is dropped; a later
                    // frame with the same ID would be stored.
                    if (n_cancelled.remove(key) == null)
                        n_replies.put(key, b);
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // The connection has closed.
        }
        // Clearing n_alive under the monitor and then calling notifyAll makes every blocked recv
        // throw SessionException.
        synchronized (this) {
            n_alive = false;
            if (n_idleTimer != null)
                n_idleTimer.cancel();
            notifyAll();
        }
        try {
            n_sock.close();
        } catch (IOException e) {
            // Closed already.
        }
        // The session is told last, after the socket is closed and outside the monitor.
        if (n_session != null)
            n_session.disconnected();
    }
}
