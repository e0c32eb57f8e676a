/*
 * Builds an outgoing message in memory. NwHdlr and Session send getBuf up to getLength, and
 * JoInMsg parses the same layout back.
 */
package bea.jolt;

/**
 * A message to send: its type and session ID, then parameters, each an ID, a kind byte and a
 * value. The kind is a string's format byte (0, 1, 2), 3 for an int or 4 for a structure.
 */
class JoOutMsg extends SOutputBuffer {

    JoOutMsg(int sessionID, short type) {
        writeShort(type);
        writeInt(sessionID);
    }

    /**
     * Strings default to format 2, which is SBuffer's UTF-8 encoding.
     */
    void add(int parm, String value) {
        add(parm, value, 2);
    }

    /* A null value is left out. */
    void add(int parm, String value, int format) {
        if (value == null)
            return;
        writeShort(parm);
        writeString(value, format);
    }

    void add(int parm, int value) {
        writeShort(parm);
        write(3);
        writeInt(value);
    }

    /**
     * A structure is embedded as its length and bytes; JoInMsg.getStruct hands these back as an
     * SInputBuffer.
     */
    void add(int parm, SOutputBuffer value) {
        writeShort(parm);
        write(4);
        writeBytes(value.getBuf(), value.getLength());
    }
}
