package bea.jolt;

import static org.junit.Assert.*;

import java.io.IOException;
import org.junit.BeforeClass;
import org.junit.Test;

public class CMgrTest {

    static String host;

    @BeforeClass
    public static void start() throws IOException {
        host = JoltRemoteServiceTest.startServer();
    }

    private static int open(CMgr cm) {
        int id = cm.createHdlr(host, 0);
        cm.connect(id, "secret", 0);
        return id;
    }

    private static int sendInfo(CMgr cm, int id) {
        JoOutMsg m = new JoOutMsg(0, (short) 20);
        return cm.send(id, m.getBuf(), m.getLength(), 0);
    }

    @Test
    public void msgidBindings() throws IOException {
        CMgr cm = new CMgr();
        int id = open(cm);
        int a = sendInfo(cm, id);
        assertEquals(21, new JoInMsg(cm.recv(a, 0)).getType());
        assertThrows(JoltException.class, () -> cm.recv(a, 0));
        int b = sendInfo(cm, id);
        cm.cancel(b);
        assertThrows(JoltException.class, () -> cm.cancel(b));
        assertEquals(b, cm.bind(id, b));
        assertNull(cm.recv(b, 300));        // the cancelled reply was dropped
        int r = cm.bind(id, 0);
        assertEquals(-1, r);
        assertNull(cm.recv(r, 50));
        assertNull(cm.recv(r, 50));         // reserved IDs stay bound
        assertEquals(-2, cm.bind(id, 0));
        cm.disconnect(id);
        assertThrows(JoltException.class, () -> sendInfo(cm, id));
    }

    @Test
    public void unknownAndDeletedConnections() {
        CMgr cm = new CMgr();
        assertThrows(JoltException.class, () -> cm.isAlive(1));
        int id = open(cm);
        assertTrue(cm.isAlive(id));
        assertTrue((Integer) cm.getInfo(id, true)[0] > 0);
        assertTrue((Integer) cm.getInfo(id, false)[0] > 0);
        assertThrows(JoltException.class, () -> cm.isAlive(id));
        int id2 = open(cm);
        assertEquals(id + 1, id2);
        cm.deleteHdlr(id2);
        assertThrows(JoltException.class, () -> cm.setIdleTimeout(id2, 0));
    }

    @Test
    public void idleTimeoutDropsTheSession() throws InterruptedException {
        Session s = new Session(host, "secret", 0);
        Session.s_cmgr.setIdleTimeout(s.s_connId, 100);
        for (int i = 0; i < 100 && s.isValid(); i++)
            Thread.sleep(20);
        assertFalse(s.isValid());
        assertFalse(Session.s_cmgr.isAlive(s.s_connId));
        s.endSession();
    }
}
