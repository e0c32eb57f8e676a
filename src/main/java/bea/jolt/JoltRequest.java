/*
 * Holds the state shared by requests on one Session: the session, the flags, the priority and the
 * application code of the last reply.
 */
package bea.jolt;

/**
 * A request made on a Session.
 */
public class JoltRequest {

    protected Session   r_session;
    protected int       r_flags;        /* 2: await the reply without timeout; 4: no transaction. */
    protected int       r_priority;     /* 0 leaves the server's default. */
    protected int       r_clientData;   /* Application code of the last reply. */

    JoltRequest(Session session) {
        r_session = session;
    }

    /**
     * Tells whether a reply is of the expected message type.
     */
    boolean validateProtocol(JoInMsg istruct, short type) {
        return istruct.getType() == type;
    }
}
