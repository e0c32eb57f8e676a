/*
 * Looks up message texts by key in a bundle loaded with the class; a missing key throws
 * MissingResourceException.
 */
package bea.jolt;

import java.util.ResourceBundle;

/**
 * The library's message catalog, bea/jolt/Messages.properties.
 */
final class Jolt {

    private static final ResourceBundle messages = ResourceBundle.getBundle("bea.jolt.Messages");

    static String getString(String key) {
        return messages.getString(key);
    }
}
