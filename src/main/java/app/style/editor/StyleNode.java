/*
 * A named style of a diagram: type 0 styles dress nodes and type 1 styles dress edges. A style
 * holds its own values by property name and may have a parent style; a property that the style
 * does not define itself reads the parent's value, so clearing (inheriting) a property brings the
 * parent's value back. The property definitions of each type are fixed tables below, listed by
 * name, and shared by every style of that type; choice properties name the values they allow.
 */
package app.style.editor;

import shared.model.ChoiceStyle;
import shared.model.OptionStyle;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class StyleNode {
    /**
     * The style types; getType returns one of them.
     */
    static final byte NODE = 0;
    static final byte EDGE = 1;

    /**
     * Allowed values of the choice properties. The combo box of the editor offers these same
     * instances, so a style value must be one of them to show as selected.
     */
    static final ChoiceList LINE_STYLES = new ChoiceList(new ChoiceStyle("Solid"),
            new ChoiceStyle("Dashed"), new ChoiceStyle("Dotted"));
    static final ChoiceList ARROWS = new ChoiceList(new OptionStyle("None"),
            new OptionStyle("Open"), new OptionStyle("Filled"));
    static final ChoiceList ALIGNMENTS = new ChoiceList("Left", "Center", "Right");

    /**
     * Property definitions of node styles (type 0) and edge styles (type 1), in name order.
     */
    private static final List<StyleProperty> NODE_PROPERTIES = Arrays.asList(
            new Definition("Border color", Color.class, null),
            new Definition("Border style", ChoiceStyle.class, LINE_STYLES),
            new Definition("Border width", Byte.class, null),
            new Definition("Fill color", Color.class, null),
            new Definition("Font", Font.class, null),
            new Definition("Label", String.class, null),
            new Definition("Label alignment", String.class, ALIGNMENTS),
            new Definition("Text color", Color.class, null));
    private static final List<StyleProperty> EDGE_PROPERTIES = Arrays.asList(
            new Definition("Font", Font.class, null),
            new Definition("Label", String.class, null),
            new Definition("Line color", Color.class, null),
            new Definition("Line style", ChoiceStyle.class, LINE_STYLES),
            new Definition("Line width", Byte.class, null),
            new Definition("Target arrow", OptionStyle.class, ARROWS));

    private final String name;
    private final byte type;
    private final StyleNode parent;
    /**
     * The values defined by this style itself; a key mapped to null is still defined.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Constructs a new style without values of its own.
     *
     * @param name the name of this style.
     * @param type NODE or EDGE.
     * @param parent the style to inherit from, or <code>null</code>.
     */
    StyleNode(final String name, final byte type, final StyleNode parent) {
        this.name = name;
        this.type = type;
        this.parent = parent;
    }

    String getName() {
        return name;
    }

    byte getType() {
        return type;
    }

    StyleNode getParent() {
        return parent;
    }

    /**
     * Returns this style's own value of the property, or the parent's when this style does not
     * define it; <code>null</code> when no style in the chain defines it.
     */
    Object getValue(final String property) {
        if (values.containsKey(property)) {
            return values.get(property);
        }

        return (parent != null) ? parent.getValue(property) : null;
    }

    /**
     * Defines the property in this style, hiding any value of the parent.
     */
    void setValue(final String property, final Object value) {
        values.put(property, value);
    }

    boolean isDefined(final String property) {
        return values.containsKey(property);
    }

    /**
     * Drops this style's own value, so the property reads the parent's value again.
     */
    void inherit(final String property) {
        values.remove(property);
    }

    /**
     * Iterates the property definitions of this style's type, in name order.
     */
    Iterator<StyleProperty> getProperties() {
        return ((type == NODE) ? NODE_PROPERTIES : EDGE_PROPERTIES).iterator();
    }

    /**
     * Definition of one style property: its name, the class of its values, and for choice
     * properties the values allowed.
     */
    interface StyleProperty {
        String getName();

        Class getType();

        boolean isChoice();

        ChoiceList getChoices();
    }

    /**
     * The fixed, ordered values that a choice property allows.
     */
    static final class ChoiceList {
        private final Object[] choices;

        ChoiceList(final Object... choices) {
            this.choices = choices;
        }

        int size() {
            return choices.length;
        }

        Object get(final int index) {
            return choices[index];
        }
    }

    /**
     * A property definition of the tables above; it is a choice property when it has choices.
     */
    private static final class Definition implements StyleProperty {
        private final String name;
        private final Class type;
        private final ChoiceList choices;

        Definition(final String name, final Class type, final ChoiceList choices) {
            this.name = name;
            this.type = type;
            this.choices = choices;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public boolean isChoice() {
            return choices != null;
        }

        @Override
        public ChoiceList getChoices() {
            return choices;
        }
    }
}
