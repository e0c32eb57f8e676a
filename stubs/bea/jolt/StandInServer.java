/*
 * StandInServer: a small stand-in for the remote server that sessions connect to, for the tests
 * and the example. It is not that server. Its repository holds two services: TOUPPER upper-cases
 * field STRING (a missing or empty STRING fails with errno 11 and application code 1) and ECHO
 * returns every field it is sent. It checks an optional application password and keeps one
 * transaction per connection.
 * Usage: java bea.jolt.StandInServer [port [password]]   (port 0, the default, takes a free one)
 */
package bea.jolt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public class StandInServer implements Runnable {

    private static final Hashtable repository = new Hashtable();   /* "SVC" name -> version */
    static {
        repository.put("TOUPPER", Integer.valueOf(1));
        repository.put("ECHO", Integer.valueOf(2));
    }

    private ServerSocket    s_listen;
    private String          s_password;
    private int             s_lastId;   /* Session and transaction IDs count up from 1. */

    public StandInServer(int port, String password) throws IOException {
        s_listen = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        s_password = password;
    }

    public int getPort() {
        return s_listen.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                                                 args.length > 1 ? args[1] : null);
        System.out.println("StandInServer listening on port " + server.getPort());
        server.run();
    }

    /* Accepts connections, one thread each. */
    public void run() {
        try {
            while (true) {
                Socket s = s_listen.accept();
                new Thread(() -> serve(s)).start();
            }
        } catch (IOException e) {
            // Closed.
        }
    }

    private synchronized int nextId() {
        return ++s_lastId;
    }

    private void serve(Socket sock) {
        int session = 0, tran = 0;
        long deadline = 0;
        try (sock) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
            while (true) {
                int msgid = in.readInt();
                in.readInt();
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                JoInMsg m = new JoInMsg(b);
                int type = m.getType();
                if (type == 30)
                    return;
                if (type == 10 && (s_password == null
                        || s_password.equals(m.getString(JMsgParm.PARM_PASSWORD, null))))
                    session = nextId();
                JoOutMsg r = new JoOutMsg(session, (short) (type + 1));
                long now = System.currentTimeMillis();
                if (session == 0) {
                    fail(r, 4, "application password refused");
                } else if (type == 40) {
                    String name = m.getString(JMsgParm.PARM_NAME, "");
                    Object version = "SVC".equals(m.getString(JMsgParm.PARM_CATEGORY, null)) ? repository.get(name) : null;
                    if (version != null) {
                        r.add(JMsgParm.PARM_NAME, name);
                        r.add(JMsgParm.PARM_VERSION, ((Integer) version).intValue());
                    }
                } else if (type == 50) {
                    if (tran != 0) {
                        fail(r, 13, "a transaction is open already");
                    } else {
                        tran = nextId();
                        deadline = now + m.getInt(JMsgParm.PARM_TIMEOUT, Integer.MAX_VALUE);
                        r.add(JMsgParm.PARM_TRANID, tran);
                    }
                } else if (type == 60 || type == 70) {
                    if (tran == 0 || m.getInt(JMsgParm.PARM_TRANID, 0) != tran)
                        fail(r, 13, "no such transaction");
                    else if (type == 60 && now > deadline)
                        fail(r, 13, "the transaction timed out and is rolled back");
                    tran = 0;
                } else if (type == 200) {
                    boolean inTran = (m.getInt(JMsgParm.PARM_FLAGS, 0) & 4) == 0;
                    if (inTran && (tran == 0 || now > deadline))
                        fail(r, 13, "the transaction has timed out or has not begun");
                    else
                        call(m, r);
                } else if (type != 10 && type != 20) {
                    fail(r, 2, "unknown message type " + type);
                }
                NwHdlr.writeFrame(out, msgid, 0, r.getBuf(), r.getLength());
            }
        } catch (IOException e) {
            // The client has gone.
        }
    }

    private static void fail(JoOutMsg r, int errno, String reason) {
        r.add(JMsgParm.PARM_ERRNO, errno);
        r.add(JMsgParm.PARM_REASON, reason, 1);
    }

    private static void call(JoInMsg m, JoOutMsg r) throws IOException {
        String name = m.getString(JMsgParm.PARM_NAME, "");
        Object version = repository.get(name);
        if (version == null || ((Integer) version).intValue() != m.getInt(JMsgParm.PARM_VERSION, 0)) {
            fail(r, 6, "no such service: " + name);
            return;
        }
        JoltMessage data = new JoltMessage(null);
        SInputBuffer sib = m.getStruct(JMsgParm.PARM_DATA, null);
        if (sib != null)
            data.unserialize(sib, null);
        if (name.equals("TOUPPER")) {
            String s = data.getStringDef("STRING", "");
            if (s.isEmpty()) {
                r.add(JMsgParm.PARM_CLIENTDATA, 1);
                fail(r, 11, "TOUPPER: field STRING is missing or empty");
                return;
            }
            data.setString("STRING", s.toUpperCase());
        }
        SOutputBuffer sob = new SOutputBuffer();
        data.serialize(sob);
        r.add(JMsgParm.PARM_DATA, sob);
    }
}
