/*
 * An option that an option style property can take, such as the kind of arrow drawn at the end
 * of an edge. Each option has a fixed name that the renderers show; the style properties list the
 * allowed values, and the combo box of the style editor offers exactly those instances.
 */
package shared.model;

/**
 * One named option of a choice property; values are compared by identity.
 */
public final class OptionStyle {
    /**
     * The text shown for this value in lists and tables.
     */
    private final String name;

    /**
     * Constructs a new choice value shown under the given name.
     *
     * @param name the name of this value.
     */
    public OptionStyle(final String name) {
        this.name = name;
    }

    /**
     * Returns the name shown for this value.
     *
     * @return the name of this value.
     */
    public String getName() {
        return name;
    }
}
