/*
 * Unchecked, like its JoltException base; Session.getDefinition rethrows session failures as this
 * type.
 */
package bea.jolt;

/**
 * The server could not answer a definition look-up.
 */
public class DefinitionException extends JoltException {

    public DefinitionException(String msg) {
        super(msg);
    }
}
