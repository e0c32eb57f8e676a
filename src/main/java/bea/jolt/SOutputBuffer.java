/*
 * Grows a byte array through ByteArrayOutputStream and adds big-endian integers, length-prefixed
 * bytes and strings in three formats. JoOutMsg and JoltMessage.serialize build their output from
 * these.
 */
package bea.jolt;

import java.io.ByteArrayOutputStream;

/**
 * Bytes being written for the wire, in network byte order. Writing to memory cannot fail, so
 * nothing here throws.
 */
class SOutputBuffer extends ByteArrayOutputStream {

    /**
     * Returns the internal array, which can be longer than the content: only the first getLength
     * bytes are valid, and later writes may replace the array.
     */
    byte[] getBuf() {
        return buf;
    }

    int getLength() {
        return count;
    }

    /**
     * write keeps only the low 8 bits, so 0x1234 gives the bytes 0x12 and 0x34.
     */
    void writeShort(int v) {
        write(v >>> 8);
        write(v);
    }

    void writeInt(int v) {
        writeShort(v >>> 16);
        writeShort(v);
    }

    void writeLong(long v) {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    /* An int length, then the bytes. */
    void writeBytes(byte[] b, int len) {
        writeInt(len);
        write(b, 0, len);
    }

    /**
     * Writes a string as ExtDataInputStream reads it: the format byte, then an int byte length
     * and 0: modified UTF-8, 1: chars, 2: SBuffer's encoding.
     */
    void writeString(String s, int format) {
        write(format);
        if (format == 1) {
            // Format 1 gives each char as two bytes, so "ab" gives length 4 followed by 00 61 00
            // 62.
            writeInt(s.length() * 2);
            for (int i = 0; i < s.length(); i++)
                writeShort(s.charAt(i));
        } else if (format == 2) {
            byte[] b = SBuffer.getBytes(s);
            writeBytes(b, b.length);
        } else {
            SOutputBuffer utf = new SOutputBuffer();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Format 0 never writes a zero byte: char 0 becomes 0xC0 0x80, and 'é' (0xE9)
                // becomes 0xC3 0xA9.
                if (c >= 1 && c <= 0x7F) {
                    utf.write(c);
                } else if (c <= 0x7FF) {
                    utf.write(0xC0 | c >> 6);
                    utf.write(0x80 | c & 0x3F);
                } else {
                    // Surrogate halves are encoded one at a time, three bytes each.
                    utf.write(0xE0 | c >> 12);
                    utf.write(0x80 | c >> 6 & 0x3F);
                    utf.write(0x80 | c & 0x3F);
                }
            }
            writeBytes(utf.buf, utf.count);
        }
    }
}
