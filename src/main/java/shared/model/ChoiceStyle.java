/*
 * A value that a choice style property can take, such as one line style of a node border or an
 * edge. Each value has a fixed name that the renderers show; the style properties list the
 * allowed values, and the combo box of the style editor offers exactly those instances.
 */
package shared.model;

/**
 * One named value of a choice property; values are compared by identity.
 */
public final class ChoiceStyle {
    /**
     * The text shown for this value in lists and tables.
     */
    private final String name;

    /**
     * Constructs a new choice value shown under the given name.
     *
     * @param name the name of this value.
     */
    public ChoiceStyle(final String name) {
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
