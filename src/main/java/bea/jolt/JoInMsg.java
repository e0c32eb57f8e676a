/*
 * Parses a received buffer into a type, a session ID and a table of parameters keyed by ID, then
 * serves typed look-ups with defaults. answer is the usual entry point: it parses the buffer,
 * checks the type and errno, and turns every failure into SessionException.
 */
package bea.jolt;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A message received, as JoOutMsg writes it.
 */
class JoInMsg {

    private short       i_type;
    private int         i_sessionID;
    private Hashtable   i_parms = new Hashtable();

    /**
     * Reads until the buffer is used up; a truncated parameter ends in IOException from the
     * reader. A parameter ID that repeats keeps only its last value.
     */
    JoInMsg(byte[] buf) throws IOException {
        SInputBuffer in = new SInputBuffer(buf);
        i_type = in.readShort();
        i_sessionID = in.readInt();
        while (in.available() > 0) {
            Integer parm = Integer.valueOf(in.readShort());
            // The mark lets the string branch rewind over the kind byte. Kind 2 goes to
            // readStringenc; kinds 0 and 1, and any unknown kind, go to readString.
            in.mark(1);
            int kind = in.readByte();
            if (kind == 3) {
                i_parms.put(parm, Integer.valueOf(in.readInt()));
            } else if (kind == 4) {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                i_parms.put(parm, b);
            } else {
                // A string: its reader takes the format byte itself.
                in.reset();
                i_parms.put(parm, kind == 2 ? in.readStringenc() : in.readString());
            }
        }
    }

    /**
     * Reads an answer of the given type. No answer, another type or an errno throws
     * SessionException with the server's reason.
     */
    static JoInMsg answer(byte[] buf, int type) throws SessionException {
        if (buf == null)
            throw new SessionException(Jolt.getString("JoInMsg_no_answer"));
        try {
            JoInMsg in = new JoInMsg(buf);
            // A wrong message type is handled like a server error; when the answer has no REASON,
            // the generic bad-answer text is used.
            if (in.getType() != type || in.getInt(JMsgParm.PARM_ERRNO, 0) != 0)
                throw new SessionException(in.getString(JMsgParm.PARM_REASON, Jolt.getString("JoInMsg_bad_answer")));
            return in;
        } catch (IOException e) {
            throw new SessionException(Jolt.getString("JoInMsg_bad_answer") + ": " + e);
        }
    }

    short getType() {
        return i_type;
    }

    int getSessionID() {
        return i_sessionID;
    }

    /**
     * Returns null for an absent parameter. It throws MessageException naming the ID when the
     * parameter holds another kind, for example an int read with getString.
     */
    private Object get(int parm, Class kind) {
        Object v = i_parms.get(Integer.valueOf(parm));
        if (v != null && !kind.isInstance(v))
            throw new MessageException(Jolt.getString("JoInMsg_wrong_kind") + parm);
        return v;
    }

    int getInt(int parm, int defval) {
        Integer v = (Integer) get(parm, Integer.class);
        return v == null ? defval : v.intValue();
    }

    String getString(int parm, String defval) {
        String v = (String) get(parm, String.class);
        return v == null ? defval : v;
    }

    /**
     * The bytes of a kind-4 parameter come back wrapped in a new SInputBuffer for reading.
     */
    SInputBuffer getStruct(int parm, SInputBuffer defval) {
        byte[] v = (byte[]) get(parm, byte[].class);
        return v == null ? defval : new SInputBuffer(v);
    }
}
