/*
 * Sends one string to the server's TOUPPER service and prints the upper-cased reply. It opens a
 * Session with the host, the password and a 5000 ms reply timeout, sets the STRING input, calls
 * the service and reads STRING back.
 */
import bea.jolt.ApplicationException;
import bea.jolt.JoltRemoteService;
import bea.jolt.Session;

/**
 * Calls TOUPPER with a string and prints the reply.
 * Usage: java -cp target/classes examples/ToUpper.java host:port password string
 */
public class ToUpper {
    public static void main(String[] args) throws Exception {
        Session session = new Session(args[0], args[1], 5000);
        try {
            JoltRemoteService toupper = new JoltRemoteService("TOUPPER", session);
            toupper.setString("STRING", args[2]);
            toupper.call(null);
            System.out.println(toupper.getStringDef("STRING", null));
        } catch (ApplicationException e) {
            System.out.println("TOUPPER failed: " + e.getMessage() + " (application code " + e.getApplicationCode() + ")");
        } finally {
            // Runs on every path, so the connection is released even when the call throws;
            // exceptions other than ApplicationException still leave main after this.
            session.endSession();
        }
    }
}
