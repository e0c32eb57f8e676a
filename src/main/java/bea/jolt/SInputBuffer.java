/*
 * Reads a byte array through ExtDataInputStream's methods; input ends at the end of the array.
 */
package bea.jolt;

import java.io.ByteArrayInputStream;

/**
 * Reads the bytes of a message or of its data.
 */
class SInputBuffer extends ExtDataInputStream {

    SInputBuffer(byte[] buf) {
        super(new ByteArrayInputStream(buf));
    }
}
