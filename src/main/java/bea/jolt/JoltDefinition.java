/*
 * An immutable pair that Session.getDefinition builds from the NAME and VERSION parameters of the
 * repository's answer; an answer without VERSION gives version 0.
 */
package bea.jolt;

/**
 * A service as the server's repository holds it: its name and version.
 */
public class JoltDefinition {

    private String  d_name;
    private int     d_version;

    JoltDefinition(String name, int version) {
        d_name = name;
        d_version = version;
    }

    public String getName() {
        return d_name;
    }

    public int getVersion() {
        return d_version;
    }
}
