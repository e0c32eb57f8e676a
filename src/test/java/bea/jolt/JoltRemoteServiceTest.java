package bea.jolt;

import static org.junit.Assert.*;

import java.io.IOException;
import org.junit.BeforeClass;
import org.junit.Test;

public class JoltRemoteServiceTest {

    static String host;

    /* Starts a stand-in server on a free loopback port; returns its host:port. */
    static String startServer() throws IOException {
        StandInServer server = new StandInServer(0, "secret");
        Thread t = new Thread(server);
        t.setDaemon(true);
        t.start();
        return "localhost:" + server.getPort();
    }

    @BeforeClass
    public static void start() throws IOException {
        host = startServer();
    }

    private static JoltRemoteService subclass(Session s, String name, int version) {
        return new JoltRemoteService() {{
            setSession(s);
            setDefinition(new JoltDefinition(name, version));
        }};
    }

    @Test
    public void sessionConnectsEndsAndRefusesAWrongPassword() {
        Session s = new Session(host, "secret", 0);
        assertTrue(s.isValid());
        s.endSession();
        assertFalse(s.isValid());
        assertThrows(SessionException.class, () -> new Session(host, "wrong", 0));
    }

    @Test
    public void lookUpServices() {
        Session s = new Session(host, "secret", 0);
        assertEquals(2, new JoltRemoteService("ECHO", s, 2).getDefinition().getVersion());
        assertEquals(6, assertThrows(ServiceException.class, () -> new JoltRemoteService("NONE", s)).getErrno());
        assertThrows(JoltVersionException.class, () -> new JoltRemoteService("ECHO", s, 3));
        s.endSession();
        assertThrows(ServiceException.class, () -> new JoltRemoteService("ECHO", s));
        assertThrows(ServiceException.class, () -> new JoltRemoteService("ECHO", null));
    }

    @Test
    public void echoReturnsEveryFieldType() {
        Session s = new Session(host, "secret", 0);
        JoltRemoteService echo = new JoltRemoteService("ECHO", s);
        echo.addByte("B", (byte) 1);
        echo.addShort("S", (short) 2);
        echo.addFloat("F", 4.5f);
        echo.addDouble("D", 6.25);
        echo.addBytes("Y", new byte[] {7, 8, 9}, 2);
        echo.setInt("I", 3);
        echo.addString("T", "a");
        echo.addString("T", "b");
        echo.setStringItem("T", 1, "B");
        echo.setStringItem("T", 2, "c");
        echo.deleteItem("T", 0);
        echo.addString("X", "x");
        echo.delete("X");
        assertThrows(MessageException.class, () -> echo.setStringItem("T", 3, "d"));
        assertThrows(MessageException.class, () -> echo.deleteItem("X", 0));
        assertEquals(2, echo.getInputs().getOccurrenceCount("T"));
        echo.call(null);
        assertEquals(1, echo.getByteDef("B", (byte) 0));
        assertEquals(2, echo.getShortDef("S", (short) 0));
        assertEquals(3, echo.getIntDef("I", 0));
        assertEquals(4.5f, echo.getFloatDef("F", 0), 0);
        assertEquals(6.25, echo.getDoubleDef("D", 0), 0);
        assertArrayEquals(new byte[] {7, 8}, echo.getBytesDef("Y", null));
        assertEquals(2, echo.getOccurrenceCount("T"));
        assertEquals("B", echo.getStringItemDef("T", 0, null));
        assertEquals("c", echo.getStringItemDef("T", 1, null));
        assertEquals("none", echo.getStringItemDef("T", 2, "none"));
        assertEquals(0, echo.getOutputs().getOccurrenceCount("X"));
        s.endSession();
    }

    @Test
    public void toUpperAndItsApplicationFailure() {
        Session s = new Session(host, "secret", 0);
        JoltRemoteService toupper = new JoltRemoteService("TOUPPER", s);
        toupper.setString("STRING", "hello world");
        toupper.call(null);
        assertEquals("HELLO WORLD", toupper.getStringDef("STRING", null));
        toupper.setString("STRING", "");
        assertEquals(11, assertThrows(ApplicationException.class, () -> toupper.call(null)).getErrno());
        assertEquals(1, toupper.getApplicationCode());
        assertNull(toupper.getStringDef("STRING", null));
        s.endSession();
    }

    @Test
    public void otherErrnoAndNoReplyInTime() {
        Session s = new Session(host, "secret", 0);
        ServiceException e = assertThrows(ServiceException.class, () -> subclass(s, "NONE", 1).call(null));
        assertFalse(e instanceof ApplicationException);
        assertEquals(6, e.getErrno());
        s.endSession();
        // A 1 ms receive timeout, too short for a 20 MB echo.
        Session quick = new Session(host, "secret", 1);
        JoltRemoteService echo = subclass(quick, "ECHO", 2);
        echo.addBytes("Y", new byte[20000000], 20000000);
        assertEquals(1, assertThrows(TransactionException.class, () -> echo.call(null)).getErrno());
        quick.endSession();
    }

    @Test
    public void clearDoneAndASubclass() {
        Session s = new Session(host, "secret", 0);
        JoltRemoteService echo = subclass(s, "ECHO", 2);
        echo.setInt("I", 1);
        echo.call(null);
        assertEquals(1, echo.getIntDef("I", 0));
        echo.clear();
        assertEquals(0, echo.getIntDef("I", 0));
        echo.call(null);
        assertEquals(0, echo.getOutputs().getOccurrenceCount("I"));
        echo.done();
        assertNull(echo.getInputs());
        s.endSession();
    }

    @Test
    public void callsInTransactions() throws InterruptedException {
        Session s = new Session(host, "secret", 5000);
        JoltRemoteService toupper = new JoltRemoteService("TOUPPER", s);
        toupper.setString("STRING", "abc");
        Transaction trn = new Transaction(10, s);
        toupper.call(trn);
        assertEquals("ABC", toupper.getStringDef("STRING", null));
        toupper.setString("STRING", "def");
        toupper.call(trn);
        assertEquals("DEF", toupper.getStringDef("STRING", null));
        trn.commit();
        Transaction other = new Transaction(10, new Session(host, "secret", 0));
        assertThrows(TransactionException.class, () -> toupper.call(other));
        Transaction rolled = new Transaction(10, s);
        toupper.call(rolled);
        rolled.rollback();
        assertThrows(TransactionException.class, rolled::commit);
        Transaction late = new Transaction(1, s);
        Thread.sleep(1100);
        assertEquals(13, assertThrows(TransactionException.class, () -> toupper.call(late)).getErrno());
        late.rollback();
        s.endSession();
    }
}
