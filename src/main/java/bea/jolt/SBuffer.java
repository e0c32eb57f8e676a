/*
 * Converts format-2 strings between Java strings and UTF-8 bytes for SOutputBuffer.writeString and
 * for reading; the flag is read from system properties once, when the class loads.
 */
package bea.jolt;

import java.nio.charset.StandardCharsets;

/**
 * The encoding of format-2 strings.
 */
class SBuffer {

    /* True (-Djolti18n=true) to send service names in format 2. */
    static boolean jolti18nFlag = Boolean.getBoolean("jolti18n");

    static String getString(byte[] buf, int off, int len) {
        return new String(buf, off, len, StandardCharsets.UTF_8);
    }

    static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
