/*
 * Builds a Swing panel that edits the properties of one style in a three-column table: an inherit
 * checkbox, the property name, and the value. setStyle passes the style to PropertyTableModel,
 * which builds the rows and caches each row list by style type and grouping flag. Type-0 styles
 * with grouping on get colour, font, text and miscellaneous sections; other styles get a flat
 * list. setStyle then switches the card layout between an empty card and the editor card. The
 * value column's renderer and editor look up each row's property through the model and choose a
 * delegate keyed by its type class, and choice properties are edited through one shared combo box.
 * A right-click popup toggles grouping, makes every property inherit, and copies or pastes single
 * values straight into the model's current style, keeping the copied value between clicks.
 */
package app.style.editor;

import shared.model.ChoiceStyle;
import shared.model.OptionStyle;
import shared.ui.ChoiceStyleRenderer;
import shared.ui.OptionStyleRenderer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

final class StyleEditorPanel extends JPanel {
    /**
     * Keys passed to the localizer; the four section keys are also stored as SectionRow names and
     * translated by NameCellRenderer whenever a section row is drawn.
     */
    private static final String INHERIT_ALL_ACTION_KEY = "StyleEditor.action.inheritAllStyleProperties";
    private static final String COPY_PROPERTY_KEY = "StyleEditor.action.copyStyleProperty";
    private static final String PASTE_PROPERTY_KEY = "StyleEditor.action.pasteStyleProperty";
    private static final String INHERIT_PROPERTY_TOOLTIP_KEY = "StyleEditor.action.inheritStyleProperty.tooltip";
    private static final String VIEW_BY_TYPE_KEY = "StyleEditor.action.viewPropertiesByType";
    private static final String VIEW_BY_NAME_KEY = "StyleEditor.action.viewPropertiesByName";
    private static final String NODE_PROPERTIES_KEY = "StyleEditor.label.nodeStyleProperties";
    private static final String EDGE_PROPERTIES_KEY = "StyleEditor.label.edgeStyleProperties";
    private static final String PARENT_STYLE_KEY = "StyleEditor.label.parentStyleName";
    private static final String STYLE_NAME_KEY = "StyleEditor.label.styleName";
    private static final String NONE_KEY = "StyleEditor.label.none";
    private static final String COLORS_SECTION_KEY = "StyleEditor.label.section.colors";
    private static final String FONTS_SECTION_KEY = "StyleEditor.label.section.fonts";
    private static final String TEXTS_SECTION_KEY = "StyleEditor.label.section.texts";
    private static final String MISC_SECTION_KEY = "StyleEditor.label.section.miscellaneous";
    /**
     * White with zero alpha; used only as the starting colour offered by the colour chooser when a
     * Color property currently has no value.
     */
    private static final Color TRANSPARENT = new Color(0xFF, 0xFF, 0xFF, 0);

    /**
     * Created in the constructor and shared by setStyle, getModel and the popup handler, which
     * reads the model's current style directly.
     */
    private final PropertyTableModel model;
    private final JLabel titleLabel;
    private final JLabel nameLabel;
    private final JLabel parentLabel;
    /**
     * Never null after construction, because a null argument is replaced by the default localizer.
     */
    private final Localizer localizer;

    /**
     * Constructs a new <code>StyleEditorPanel</code> using the specified
     * localizer to obtain localized labels in this editor's user interface.
     *
     * @param localizer the localizer for this editor's user interface.
     */
    StyleEditorPanel(final Localizer localizer) {
        // CardLayout shows the first card added, so the empty card stays visible until setStyle
        // receives a non-null style.
        super(new CardLayout());

        this.localizer = ((localizer != null) ? localizer : Localizers.forClass(
                LocalizationDefaults.class));

        // A throwaway JTable supplies the look-and-feel's table background, so the panel, title
        // area and scroll viewport blend with the table.
        Color bg = new JTable().getBackground();

        setBackground(bg);
        setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));

        JPanel empty = new JPanel();

        empty.setBackground(bg);
        empty.setBorder(BorderFactory.createEmptyBorder());
        // The card names EMPTY and STYLE_EDITOR must match the strings passed to CardLayout.show
        // in setStyle.
        add(empty, "EMPTY");

        this.titleLabel = new JLabel();

        Font font = this.titleLabel.getFont();

        // The title is two points larger than the label default; for example, a 12-point default
        // becomes 14.
        this.titleLabel.setFont(
            withSize(font, font.getSize() +
                2));

        // The nameLabel and parentLabel fields hold the values, while nameCaption and parentCaption
        // below are the fixed captions placed beside them, given the same plain font.
        this.nameLabel = new JLabel();
        this.nameLabel.setFont(withStyle(font,
                Font.PLAIN));

        JLabel nameCaption = new JLabel(this.localizer.getString(STYLE_NAME_KEY) + ": ");
        nameCaption.setFont(this.nameLabel.getFont());

        this.parentLabel = new JLabel();
        this.parentLabel.setFont(withStyle(font,
                Font.PLAIN));

        JLabel parentCaption = new JLabel(this.localizer.getString(PARENT_STYLE_KEY) + ": ");
        parentCaption.setFont(this.parentLabel.getFont());

        // In this grid the title spans both columns in row 0, and rows 1 and 2 each pair a caption
        // in column 0 with its value in column 1.
        JPanel titlePane = new JPanel(new GridBagLayout());
        titlePane.setBackground(bg);
        titlePane.setBorder(BorderFactory.createEmptyBorder(2, 0, 4, 0));

        GridBagConstraints titleConstraints = new GridBagConstraints();

        titleConstraints.anchor = GridBagConstraints.NORTHWEST;
        titleConstraints.fill = GridBagConstraints.NONE;
        titleConstraints.gridwidth = 2;
        titleConstraints.gridx = 0;
        titleConstraints.gridy = 0;
        titleConstraints.insets = new Insets(0, 0, 2, 0);
        titleConstraints.weightx = 0.0;
        titleConstraints.weighty = 0.0;
        titlePane.add(this.titleLabel, titleConstraints);

        // The constraints object is reused, so gridwidth and insets must be reset after the title
        // before the caption rows are added.
        titleConstraints.gridwidth = 1;
        titleConstraints.gridy++;
        titleConstraints.insets = new Insets(0, 0, 0, 0);
        titlePane.add(nameCaption, titleConstraints);
        titleConstraints.gridx++;
        titlePane.add(this.nameLabel, titleConstraints);
        titleConstraints.gridx = 0;
        titleConstraints.gridy++;
        titlePane.add(parentCaption, titleConstraints);
        titleConstraints.gridx++;
        titlePane.add(this.parentLabel, titleConstraints);

        // With zero weights a GridBagLayout centres its grid in extra space; this left-aligned
        // FlowLayout wrapper keeps the title block at its preferred size against the left edge.
        JPanel titleWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titleWrapper.setBackground(bg);
        titleWrapper.setBorder(BorderFactory.createEmptyBorder());
        titleWrapper.add(titlePane);

        JComponent styleEditor = new JPanel(new BorderLayout());
        styleEditor.add(titleWrapper, BorderLayout.NORTH);
        // The model must exist before createTablePane, which builds the table and its renderers
        // around it.
        model = new PropertyTableModel();
        styleEditor.add(createTablePane(model), BorderLayout.CENTER);
        add(styleEditor, "STYLE_EDITOR");
    }

    /**
     * Sets the style to edit in this panel. May be <code>null</code> to clear
     * this panel to an empty state.
     *
     * @param style the style to edit.
     */
    void setStyle(final StyleNode style) {
        // The model is updated first even for null, so its rows are cleared before the empty card
        // is shown.
        model.setStyle(style);

        CardLayout layout = (CardLayout) getLayout();

        // For null only the title text is cleared; the name and parent labels keep their last text
        // but are hidden along with the editor card.
        if (style == null) {
            titleLabel.setText("");
            layout.show(this, "EMPTY");
        } else {
            StyleNode parent = style.getParent();
            String parentName;

            if (parent != null) {
                parentName = parent.getName();
            } else {
                // A style without a parent shows the localized none label in place of a parent
                // name.
                parentName = localizer.getString(NONE_KEY);
            }

            // Type 0 selects the node title; any other type value gets the edge title.
            titleLabel.setText((StyleNode.NODE == style.getType()) ? localizer.getString(
                    NODE_PROPERTIES_KEY)
                                                : localizer.getString(
                    EDGE_PROPERTIES_KEY));
            nameLabel.setText(style.getName());
            parentLabel.setText(parentName);
            layout.show(this, "STYLE_EDITOR");
        }
    }

    /**
     * Returns the same PropertyTableModel instance, typed as TableModel.
     */
    TableModel getModel() {
        return model;
    }

    private JComponent createTablePane(final PropertyTableModel model) {
        // The code below fetches columns 0 to 2 by index, so the table's column model must already
        // hold three columns.
        final JTable table = new PropertyTable(model);
        table.putClientProperty(
            "StyleEditorPane.localization",
            localizer);
        // With the header removed, a matte line on the top and left edges in the grid colour
        // closes the box that the cell grid lines, drawn at each cell's bottom and right, leave
        // open.
        table.setBorder(BorderFactory.createMatteBorder(
                1,
                1,
                0,
                0,
                table.getGridColor()));
        table.setTableHeader(null);
        // This JTable client property makes the table stop editing when focus moves elsewhere, so
        // a value typed into the text or byte editor is committed rather than left pending.
        table.putClientProperty(
            "terminateEditOnFocusLost",
            Boolean.TRUE);

        // One handler instance is attached per table, so a copied value stays available across
        // every popup opened on this table.
        table.addMouseListener(new PropertyPopupHandler());

        InheritCellRenderer renderer = new InheritCellRenderer();

        renderer.setToolTipText(localizer.getString(
                INHERIT_PROPERTY_TOOLTIP_KEY));

        // Column 0 becomes a fixed square as wide as the row height, with a minimum of 22 pixels;
        // for example, the default 16-pixel row height yields 22.
        int rowHeight = Math.max(22, table.getRowHeight());
        TableColumnModel colModel = table.getColumnModel();
        TableColumn column = colModel.getColumn(0);

        // Only a renderer is set for column 0; the model reports Boolean for that column, so the
        // table's default Boolean editor handles the toggling.
        column.setCellRenderer(renderer);
        column.setMinWidth(rowHeight);
        column.setPreferredWidth(rowHeight);
        column.setMaxWidth(rowHeight);
        column.setResizable(false);

        // The model never makes column 1 editable, so the name column needs only a renderer.
        colModel.getColumn(1).setCellRenderer(new NameCellRenderer(localizer));

        // The value column gets a renderer and an editor that both dispatch on the row property's
        // type.
        column = colModel.getColumn(2);
        column.setCellRenderer(new PropertyCellRenderer());
        column.setCellEditor(new PropertyCellEditor());

        // Returns the scroll pane rather than the table; the constructor places it in the centre
        // of the editor card.
        JScrollPane scroller = new JScrollPane(table);

        scroller.setBorder(BorderFactory.createEmptyBorder());
        scroller.setBackground(table.getBackground());
        scroller.getViewport().setBackground(table.getBackground());

        return scroller;
    }

    /**
     * Produces the text shown for a font value, family and point size; for example, a 14-point
     * Serif font gives "Serif, 14", and null gives an empty string.
     */
    private static String describeFont(final Font font) {
        return (font != null) ? (font.getFamily() + ", " + font.getSize())
                              : "";
    }

    /**
     * Builds a new font from name, style and size, so only those three carry over from the
     * original font.
     */
    private static Font withSize(final Font font, final int size) {
        return new Font(font.getName(),
                        font.getStyle(),
                        size);
    }

    /**
     * Like withSize but replaces the style and keeps name and size; the constructor uses it to
     * make the value labels plain.
     */
    private static Font withStyle(final Font font, final int style) {
        return new Font(font.getName(),
                        style,
                        font.getSize());
    }

    // a document filter that allows only numbers to be entered,
    // clamping the value to +/- 127/128
    private static final class ByteDocumentFilter extends DocumentFilter {
        ByteDocumentFilter() {
            super();
        }

        /**
         * Characters are filtered before insertion, and the whole document is checked again
         * afterwards, because the range can only be judged on the combined text; a sign is
         * accepted only when inserting at offset 0.
         */
        @Override
        public void insertString(final FilterBypass fb,
                                 final int offset,
                                 final String string,
                                 final AttributeSet attributes)
                          throws BadLocationException {
            fb.insertString(offset,
                            filterDigits(string, (0 == offset)),
                            attributes);
            clampValue(fb, attributes);
        }

        /**
         * Applies the same filtering as insertString; JTextComponent.setText replaces from offset
         * 0, so text set by the cell editor may keep a leading sign.
         */
        @Override
        public void replace(final FilterBypass fb,
                            final int offset,
                            final int length,
                            final String string,
                            final AttributeSet attributes)
                     throws BadLocationException {
            fb.replace(offset,
                       length,
                       filterDigits(string, (0 == offset)),
                       attributes);
            clampValue(fb, attributes);
        }

        /**
         * Deleting can also leave an out-of-range value; for example, removing the leading minus
         * from -128 leaves 128, which the clamp turns into 127.
         */
        @Override
        public void remove(final FilterBypass fb,
                           final int offset,
                           final int length)
                    throws BadLocationException {
            fb.remove(offset,
                      length);
            clampValue(fb, null);
        }

        /**
         * Rewrites the whole text through the FilterBypass, which does not re-enter this filter,
         * so clamping cannot recurse.
         */
        private void clampValue(final FilterBypass fb,
                                final AttributeSet attributes)
                         throws BadLocationException {
            Document doc = fb.getDocument();
            int len = doc.getLength();
            String text = doc.getText(0,
                                      len);

            // More than four characters cannot fit the byte range, so only the sign of the first
            // two characters picks the bound: "-1234" parses "-1" and becomes -128, and "12345"
            // parses "12" and becomes 127.
            if (text.length() > 4) {
                byte value = Byte.valueOf(text.substring(0,
                                                         2)).byteValue();

                if (value < 0) {
                    fb.replace(0,
                               len,
                               "-128",
                               attributes);
                } else {
                    fb.replace(0,
                               len,
                               "127",
                               attributes);
                }
            } else if (text.length() > 2) {
                // Three or four characters fit in a short, so the exact value is compared: "200"
                // becomes 127, "-300" becomes -128, and "100" is kept. One or two characters
                // cannot leave the range and are not checked.
                short value = Short.valueOf(text).shortValue();

                if (value > Byte.MAX_VALUE) {
                    fb.replace(0,
                               len,
                               "127",
                               attributes);
                } else if (value < Byte.MIN_VALUE) {
                    fb.replace(0,
                               len,
                               "-128",
                               attributes);
                }
            }
        }

        /**
         * Trims surrounding spaces, keeps the first character if it is a digit or, when allowed, a
         * plus or minus sign, then keeps only the digits of the rest; for example, " -1a2 " at
         * offset 0 yields "-12", and at any other offset "12".
         */
        private static String filterDigits(final String string,
                                           final boolean signAllowed) {
            char[] chars = string.trim().toCharArray();
            StringBuffer buff = new StringBuffer(chars.length);

            if ((chars.length > 0) &&
                    (Character.isDigit(chars[0]) ||
                    (signAllowed &&
                        (('+' == chars[0]) || ('-' == chars[0]))))) {
                buff.append(chars[0]);
            }

            for (int i = 1; i < chars.length; i++) {
                if (Character.isDigit(chars[i])) {
                    buff.append(chars[i]);
                }
            }

            return buff.toString();
        }
    }

    // lays out the wrapped component beside a button at the right edge
    private static final class OverlayComponent extends JComponent {
        /**
         * The one replaceable child; the button, added in the constructor, stays at component
         * index 0 throughout.
         */
        Component wrapped;

        /**
         * With a null layout, positions are set only in setBounds below; the button goes through
         * super.add so that it is not taken as the wrapped component.
         */
        OverlayComponent(final JComponent buttonComponent) {
            setLayout(null);
            super.add(buttonComponent);
        }

        /**
         * Replaces any previous wrapped child instead of accumulating children, so each editing
         * session shows only the latest renderer component beside the button.
         */
        @Override
        public Component add(Component comp) {
            if (wrapped != null) {
                super.remove(wrapped);
            }

            wrapped = comp;

            if (wrapped != null) {
                super.add(wrapped);
            }

            return comp;
        }

        /**
         * For example, a width of 150 with a button preferring 30 pixels gives a 20-pixel button
         * at x 130 and the wrapped component from 0 to 130; a button preferring 16 would get 16.
         * JTable sets an editor's bounds after fetching it, which is when this layout runs.
         */
        @Override
        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);

            int buttonWidth = 20;

            if (getComponentCount() > 0) {
                buttonWidth = Math.min(buttonWidth,
                                       getComponent(0).getPreferredSize().width);
                getComponent(0).setBounds((width - buttonWidth),
                                          0,
                                          buttonWidth,
                                          height);
            }

            if (wrapped != null) {
                wrapped.setBounds(0,
                                  0,
                                  (width - buttonWidth),
                                  height);
            }
        }

        /**
         * Paints each child itself by translating the graphics to the child's origin and calling
         * paint, then undoing the translation so the next child starts from this component's
         * origin.
         */
        @Override
        protected void paintComponent(Graphics g) {
            int count = getComponentCount();

            for (int i = 0; i < count; i++) {
                Component comp = getComponent(i);
                int dx = comp.getX();
                int dy = comp.getY();

                g.translate(dx,
                            dy);
                comp.paint(g);
                g.translate(-dx,
                            -dy);
            }
        }

        /**
         * Left empty so that the children painted above are not painted a second time by the
         * normal child pass.
         */
        @Override
        protected void paintChildren(Graphics g) {
        }
    }

    /**
     * Editor for Color and Font values: shows the current value through a renderer of the same
     * kind the table uses, next to a "..." button, and changes the value only through a chooser
     * dialog.
     */
    private static final class StyleValueEditor extends AbstractCellEditor
        implements TableCellEditor {
        private final JComponent componentWrapper;
        /**
         * These renderer instances are separate from the column renderer, so the component placed
         * inside the overlay is never the one the table is using to paint other cells.
         */
        private final Map renderers;
        /**
         * Context recorded by getTableCellEditorComponent and read when the button fires; row and
         * column are stored alongside it.
         */
        private Object value;
        private JTable table = null;
        private StyleNode.StyleProperty property = null;
        private int row = -1;
        private int column = -1;

        StyleValueEditor() {
            super();

            final JButton button = new JButton("...");

            button.setMargin(new Insets(0, 0, 0, 0));
            // The listener reads the table and property fields at click time, so it acts on
            // whichever cell was most recently prepared for editing.
            button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        chooseValue(table, property);
                    }
                });

            componentWrapper = new OverlayComponent(button);
            // When focus lands on the wrapper, for example after PropertyCellEditor's
            // requestFocus, it is passed on to the button so the keyboard can press it.
            componentWrapper.addFocusListener(new FocusListener() {
                    @Override
                    public void focusGained(final FocusEvent e) {
                        if (!button.hasFocus()) {
                            button.requestFocus();
                        }
                    }

                    @Override
                    public void focusLost(final FocusEvent e) {
                        // we ignore focus lost events
                    }
                });
            // Keys are exact type classes, and getValueRenderer falls back to the Object entry.
            renderers = new HashMap();
            renderers.put(Color.class, new ColorCellRenderer());
            renderers.put(Font.class, new FontCellRenderer());
            renderers.put(Object.class, new DefaultTableCellRenderer());

            value = null;
        }

        @Override
        public Object getCellEditorValue() {
            return value;
        }

        @Override
        public Component getTableCellEditorComponent(final JTable table,
                                                     final Object value,
                                                     final boolean isSelected,
                                                     final int row,
                                                     final int column) {
            // Stores the starting value, which getCellEditorValue returns unless a chooser yields
            // a new one.
            this.table = table;
            this.value = value;
            // The row's property decides both the renderer and which chooser opens; the cast
            // assumes the table holds a PropertyTableModel.
            property = ((PropertyTableModel) table.getModel()).getProperty(row);
            this.row = row;
            this.column = column;

            // The renderer is asked to paint the cell unselected and unfocused, and its component
            // replaces the previous one inside the overlay.
            componentWrapper.add(getValueRenderer().getTableCellRendererComponent(
                    table, value, false, false, row, column));

            return componentWrapper;
        }

        /**
         * Looks up the renderer by the property's type class; a type with no entry uses the plain
         * default renderer.
         */
        private TableCellRenderer getValueRenderer() {
            TableCellRenderer renderer = (TableCellRenderer) renderers.get(property.getType());

            if (renderer == null) {
                return (TableCellRenderer) renderers.get(Object.class);
            }

            return renderer;
        }

        /**
         * Opens the chooser that matches the property type, titled with the property name. A null
         * result, as JColorChooser returns on cancel, leaves value unchanged, and editing is
         * stopped in every case.
         */
        private void chooseValue(final JTable table,
                                 final StyleNode.StyleProperty property) {
            Object newValue = null;

            if (Color.class.equals(property.getType())) {
                Color color = (Color) value;

                // A missing colour starts the chooser on TRANSPARENT rather than passing null.
                if (color == null) {
                    color = TRANSPARENT;
                }

                newValue = JColorChooser.showDialog(table,
                                                    property.getName(),
                                                    color);
            } else if (Font.class.equals(property.getType())) {
                newValue = FontChooser.showDialog(table,
                                                      property.getName(),
                                                      (Font) value);
            }

            if (newValue != null) {
                value = newValue;
            }

            // AbstractCellEditor's stopCellEditing fires editingStopped, so the table calls
            // setValueAt even when the value did not change.
            stopCellEditing();
        }
    }

    /**
     * Value-column editor that picks one delegate per property in editorFor, then forwards stop,
     * cancel and value calls to whichever delegate was chosen last.
     */
    private static final class PropertyCellEditor implements TableCellEditor {
        /**
         * Choice properties map by type class to one shared combo-box editor, and plain properties
         * map by type to a text, byte or chooser editor.
         */
        final Map choiceEditors = new HashMap();
        final Map typeEditors = new HashMap();
        final Map choiceRenderers;
        final JComboBox choiceCombo;
        /**
         * The initial delegate is a plain text editor outside both maps, so stop or cancel calls
         * made before any edit still have a target.
         */
        TableCellEditor activeEditor = new DefaultCellEditor(new JTextField());

        PropertyCellEditor() {
            super();

            // Strings that are not choices are edited as free text.
            typeEditors.put(String.class, new DefaultCellEditor(
                    new JTextField()));

            // Byte values are typed into a 5-column field whose document filters and clamps the
            // input; the overriding getCellEditorValue converts the text to a Byte before the
            // model stores it.
            PlainDocument doc = new PlainDocument();

            doc.setDocumentFilter(new ByteDocumentFilter());
            typeEditors.put(Byte.class, new DefaultCellEditor(new JTextField(
                    doc, "", 5)) {
                    @Override
                    public Object getCellEditorValue() {
                        return Byte.valueOf((String) delegate.getCellEditorValue());
                    }
                });

            // One StyleValueEditor serves both Color and Font, and its state is set again on every
            // getTableCellEditorComponent call.
            StyleValueEditor styleEditor = new StyleValueEditor();

            typeEditors.put(Color.class, styleEditor);
            typeEditors.put(Font.class, styleEditor);

            choiceCombo = new JComboBox();

            // A single combo editor is reused for every choice type; editorFor refills its items
            // and swaps its renderer before each edit.
            TableCellEditor choiceEditor = new DefaultCellEditor(choiceCombo);

            choiceEditors.put(ChoiceStyle.class, choiceEditor);
            choiceEditors.put(OptionStyle.class, choiceEditor);
            choiceEditors.put(String.class, choiceEditor);

            choiceRenderers = new HashMap();
            choiceRenderers.put(ChoiceStyle.class, new ChoiceStyleRenderer());
            choiceRenderers.put(OptionStyle.class, new OptionStyleRenderer());
            choiceRenderers.put(String.class, new DefaultListCellRenderer());
            // The Object entry reuses the String list renderer as the fallback for any choice type
            // that is not listed.
            choiceRenderers.put(Object.class, choiceRenderers.get(String.class));
        }

        @Override
        public Component getTableCellEditorComponent(final JTable table,
                                                     final Object value,
                                                     final boolean isSelected,
                                                     final int row,
                                                     final int column) {
            // The row's property selects the delegate; editorFor also refills the combo, so it
            // must run before the delegate builds its component.
            PropertyTableModel model = (PropertyTableModel) table.getModel();
            StyleNode.StyleProperty property = model.getProperty(row);
            TableCellEditor editor = editorFor(property);
            Component editorComp = null;

            // When no delegate is registered for the property's type, no component is produced and
            // activeEditor keeps its previous delegate.
            if (editor != null) {
                activeEditor = editor;

                // The combo's colours and font are copied from the table each time, so the combo
                // matches the cells around it.
                choiceCombo.setBackground(table.getBackground());
                choiceCombo.setForeground(table.getForeground());
                choiceCombo.setFont(table.getFont());

                editorComp = editor.getTableCellEditorComponent(table, value,
                        isSelected, row, column);

                // Requesting focus here sends it to the new component; for Color and Font, the
                // overlay passes it on to its button.
                editorComp.requestFocus();
            }

            return editorComp;
        }

        @Override
        public void cancelCellEditing() {
            activeEditor.cancelCellEditing();
        }

        @Override
        public boolean stopCellEditing() {
            return activeEditor.stopCellEditing();
        }

        @Override
        public Object getCellEditorValue() {
            return activeEditor.getCellEditorValue();
        }

        /**
         * Any event may start editing; the model's isCellEditable still decides which cells can be
         * edited.
         */
        @Override
        public boolean isCellEditable(final EventObject eventObject) {
            return true;
        }

        @Override
        public boolean shouldSelectCell(final EventObject eventObject) {
            return true;
        }

        /**
         * The listener is added through every entry of both maps, so whichever delegate becomes
         * active can report stop or cancel back to the table.
         */
        @Override
        public void addCellEditorListener(final CellEditorListener cellEditorListener) {
            Iterator editors = choiceEditors.values().iterator();

            while (editors.hasNext()) {
                ((TableCellEditor) editors.next()).addCellEditorListener(cellEditorListener);
            }

            editors = typeEditors.values().iterator();

            while (editors.hasNext()) {
                ((TableCellEditor) editors.next()).addCellEditorListener(cellEditorListener);
            }
        }

        /**
         * Mirrors addCellEditorListener over the same map entries.
         */
        @Override
        public void removeCellEditorListener(final CellEditorListener cellEditorListener) {
            Iterator editors = choiceEditors.values().iterator();

            while (editors.hasNext()) {
                ((TableCellEditor) editors.next()).removeCellEditorListener(cellEditorListener);
            }

            editors = typeEditors.values().iterator();

            while (editors.hasNext()) {
                ((TableCellEditor) editors.next()).removeCellEditorListener(cellEditorListener);
            }
        }

        /**
         * Choice properties refill the shared combo with the property's choices in order and pick
         * a list renderer by type class, with the Object renderer as fallback; other properties
         * are looked up by type alone. The result is null for a non-choice property of any type
         * other than String, Byte, Color or Font.
         */
        TableCellEditor editorFor(final StyleNode.StyleProperty property) {
            TableCellEditor editor;

            if (property.isChoice()) {
                // Cleared first, so that items left from the previously edited property do not
                // remain.
                choiceCombo.removeAllItems();

                StyleNode.ChoiceList choices = property.getChoices();
                int count = choices.size();

                for (int i = 0; i < count; i++) {
                    choiceCombo.addItem(choices.get(i));
                }

                ListCellRenderer renderer = (ListCellRenderer) choiceRenderers.get(property.getType());

                if (renderer == null) {
                    renderer = (ListCellRenderer) choiceRenderers.get(Object.class);
                }

                choiceCombo.setRenderer(renderer);
                editor = (TableCellEditor) choiceEditors.get(property.getType());
            } else {
                editor = (TableCellEditor) typeEditors.get(property.getType());
            }

            return editor;
        }
    }

    /**
     * Value-column renderer that picks a delegate by the row property's type. Byte, String, Object
     * and unlisted types, section rows included, share one default renderer.
     */
    private static final class PropertyCellRenderer implements TableCellRenderer {
        final Map renderers = new HashMap();
        /**
         * Starts as the shared default renderer and is reassigned on every call, so it reflects
         * only the last cell painted.
         */
        TableCellRenderer activeRenderer = new DefaultTableCellRenderer();

        PropertyCellRenderer() {
            super();

            renderers.put(ChoiceStyle.class, new ChoiceStyleRenderer());
            renderers.put(Byte.class, activeRenderer);
            renderers.put(Color.class, new ColorCellRenderer());
            renderers.put(Font.class, new FontCellRenderer());
            renderers.put(OptionStyle.class, new OptionStyleRenderer());
            renderers.put(Object.class, activeRenderer);
            renderers.put(String.class, activeRenderer);
        }

        @Override
        public Component getTableCellRendererComponent(final JTable table,
                                                       final Object value,
                                                       final boolean isSelected,
                                                       final boolean hasFocus,
                                                       final int row,
                                                       final int column) {
            final PropertyTableModel model = (PropertyTableModel) table.getModel();
            final StyleNode.StyleProperty property = model.getProperty(row);
            final TableCellRenderer renderer = (TableCellRenderer) renderers.get(property.getType());

            if (renderer != null) {
                activeRenderer = renderer;
            } else {
                activeRenderer = (TableCellRenderer) renderers.get(Object.class);
            }

            return activeRenderer.getTableCellRendererComponent(table,
                                                                value,
                                                                isSelected,
                                                                hasFocus,
                                                                row,
                                                                column);
        }
    }

    /**
     * Name-column renderer: section rows show the localized section title, bold and two points
     * larger, on the grid colour, and other rows show the property name.
     */
    private static final class NameCellRenderer implements TableCellRenderer {
        private final DefaultTableCellRenderer delegate;
        private final Localizer localizer;
        private Font titleFont;

        NameCellRenderer(final Localizer localizer) {
            super();

            this.localizer = localizer;
            delegate = new DefaultTableCellRenderer();

            final Font baseFont = delegate.getFont();

            // Keeps the family but sets bold and a size two points larger; for example, 12-point
            // plain becomes 14-point bold.
            titleFont = baseFont.deriveFont(Font.BOLD,
                                            baseFont.getSize() + 2);
            delegate.setFont(titleFont);
        }

        @Override
        public Component getTableCellRendererComponent(final JTable table,
                                                       final Object value,
                                                       final boolean isSelected,
                                                       final boolean hasFocus,
                                                       final int row,
                                                       final int column) {
            final PropertyTableModel model = (PropertyTableModel) table.getModel();
            final boolean isSection = model.isSectionRow(row);
            Object displayValue = value;

            // Section row names are localization keys, so they are translated here; property names
            // are shown as given.
            if (isSection) {
                displayValue = localizer.getString((String) value);
            }

            // DefaultTableCellRenderer resets its font to the table's font on every call, so the
            // section font must be applied again after this call.
            delegate.getTableCellRendererComponent(table,
                                                   displayValue,
                                                   isSelected,
                                                   hasFocus,
                                                   row,
                                                   column);

            // Backgrounds are set explicitly for every row because DefaultTableCellRenderer keeps
            // a colour passed to setBackground as its unselected background. Without these resets,
            // a row drawn after a section would keep the grid colour.
            if (isSection) {
                delegate.setFont(titleFont);
                delegate.setBackground(table.getGridColor());
            } else if (isSelected) {
                delegate.setBackground(table.getSelectionBackground());
            } else {
                delegate.setBackground(table.getBackground());
            }

            return delegate;
        }
    }

    /**
     * Shows a Font value as its family and size, drawn in that font's family and style but at the
     * renderer's base size, so large fonts still fit the row. For example, a 36-point bold Serif
     * shows "Serif, 36" in bold Serif at the base size.
     */
    private static final class FontCellRenderer implements TableCellRenderer {
        private final DefaultTableCellRenderer delegate;
        private final Font baseFont;

        FontCellRenderer() {
            super();

            delegate = new DefaultTableCellRenderer();
            baseFont = delegate.getFont();
        }

        @Override
        public Component getTableCellRendererComponent(final JTable table,
                                                       final Object value,
                                                       final boolean isSelected,
                                                       final boolean hasFocus,
                                                       final int row,
                                                       final int column) {
            if (value instanceof Font) {
                final Font font = (Font) value;

                delegate.getTableCellRendererComponent(table,
                                                       describeFont(font),
                                                       isSelected,
                                                       hasFocus,
                                                       row,
                                                       column);
                // deriveFont with a float changes only the size, keeping family and style; this
                // must follow the delegate call, which resets the font to the table's.
                delegate.setFont(font.deriveFont(baseFont.getSize2D()));
            } else {
                // Values that are not fonts, null included, are rendered as plain text in the
                // table's font.
                delegate.getTableCellRendererComponent(table,
                                                       value,
                                                       isSelected,
                                                       hasFocus,
                                                       row,
                                                       column);
            }

            return delegate;
        }
    }

    /**
     * Shows a Color as a small swatch icon followed by its RGB text, for example "RGB[255,128,0]";
     * null shows "RGB[-,-,-]" and a crossed-out swatch.
     */
    private static class ColorCellRenderer implements TableCellRenderer {
        private DefaultTableCellRenderer delegate;
        /**
         * One icon is reused for every cell; a renderer's component is painted right after it is
         * configured, so updating the icon's colour on each call is enough.
         */
        private ColorSwatchIcon swatch;

        /**
         * Constructs a new color cell renderer.
         */
        public ColorCellRenderer() {
            super();

            delegate = new DefaultTableCellRenderer();
            swatch = new ColorSwatchIcon(10,
                                         10,
                                         Color.LIGHT_GRAY);
        }

        @Override
        public Component getTableCellRendererComponent(final JTable table,
                                                       final Object value,
                                                       final boolean isSelected,
                                                       final boolean hasFocus,
                                                       final int row,
                                                       final int column) {
            // The value is cast to Color; null is accepted and drawn by the swatch as a cross.
            swatch.setColor((Color) value);
            delegate.getTableCellRendererComponent(table,
                                                   swatch.toString(),
                                                   isSelected,
                                                   hasFocus,
                                                   row,
                                                   column);
            delegate.setIcon(swatch);

            // Foreground and background are set for both states because DefaultTableCellRenderer
            // keeps the last colours set as its unselected colours.
            if (isSelected) {
                delegate.setForeground(table.getSelectionForeground());
                delegate.setBackground(table.getSelectionBackground());
            } else {
                delegate.setForeground(table.getForeground());
                delegate.setBackground(table.getBackground());
            }

            return delegate;
        }

        /**
         * Icon that fills its area with one colour, or draws an X when the colour is null, and
         * holds the RGB text that toString returns.
         */
        private static final class ColorSwatchIcon implements Icon {
            private Color color;
            private int height;
            private int width;
            private String text;

            /**
             * Constructs a new swatch of the given color.
             *
             * @param color the color of this swatch.
             */
            public ColorSwatchIcon(final Color color) {
                this(12,
                     12,
                     color);
            }

            /**
             * Constructs a new swatch of the given color and with the supplied
             * size.
             *
             * @param width the width of this icon.
             * @param height the height of this icon.
             * @param color the color of this swatch.
             */
            public ColorSwatchIcon(final int width, final int height,
                                   final Color color) {
                super();

                this.width = width;
                this.height = height;
                setColor(color);
            }

            @Override
            public int getIconHeight() {
                return height;
            }

            @Override
            public int getIconWidth() {
                return width;
            }

            @Override
            public void paintIcon(final Component component, final Graphics g,
                                  final int x, final int y) {
                // The fill starts one pixel inside the outline drawn at the end; for example, a
                // 10x10 swatch at (0,0) is filled from (1,1), 9 by 9 pixels.
                if (color != null) {
                    g.setColor(color);
                    g.fillRect(x + 1,
                               y + 1,
                               width - 1,
                               height - 1);
                } else {
                    // With no colour, the area is cleared to the component's background and two
                    // diagonals are drawn in a brighter shade of the foreground.
                    g.setColor(component.getBackground());
                    g.fillRect(x + 1,
                               y + 1,
                               width - 1,
                               height - 1);
                    g.setColor(component.getForeground().brighter());
                    g.drawLine(x + 1,
                               y + 1,
                               x + width - 1,
                               y + width - 1);
                    g.drawLine(x + width - 1,
                               y + 1,
                               x + 1,
                               y + width - 1);
                }

                // The outline is drawn last, over the fill, in the component's foreground colour.
                g.setColor(component.getForeground());
                g.drawRect(x,
                           y,
                           width,
                           height);
            }

            public Color getColor() {
                return color;
            }

            /**
             * Sets the color represented by this swatch to the supplied
             * value.
             *
             * @param color the color associated with this swatch.
             */
            public void setColor(final Color color) {
                // The text is built once per colour change and leaves out alpha, so TRANSPARENT
                // reads "RGB[255,255,255]".
                this.color = color;

                if (color == null) {
                    text = "RGB[-,-,-]";
                } else {
                    StringBuffer sb = new StringBuffer(24);

                    sb.append("RGB[");
                    sb.append(Integer.toString(color.getRed()));
                    sb.append(',');
                    sb.append(Integer.toString(color.getGreen()));
                    sb.append(',');
                    sb.append(Integer.toString(color.getBlue()));
                    sb.append(']');
                    text = sb.toString();
                }
            }

            /**
             * Returns a string representation of this color swatch.
             *
             * @return a string representation of this color swatch.
             */
            @Override
            public String toString() {
                return text;
            }
        }
    }

    /**
     * Column-0 renderer that is itself a checkbox, checked when the model reports TRUE; section
     * rows, whose value is null, get an empty default cell on the grid colour.
     */
    private static class InheritCellRenderer extends JCheckBox
        implements TableCellRenderer {
        private final DefaultTableCellRenderer defaultRenderer;

        public InheritCellRenderer() {
            super();

            defaultRenderer = new DefaultTableCellRenderer();
            setHorizontalAlignment(CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(final JTable table,
                                                       final Object value,
                                                       final boolean isSelected,
                                                       final boolean hasFocus,
                                                       final int row,
                                                       final int column) {
            // A null value marks a section row, and the plain renderer draws an empty cell so the
            // section band also covers the checkbox column.
            if (value == null) {
                defaultRenderer.getTableCellRendererComponent(table,
                                                              value,
                                                              isSelected,
                                                              hasFocus,
                                                              row,
                                                              column);
                defaultRenderer.setBackground(table.getGridColor());

                return defaultRenderer;
            }

            if (isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }

            // The value must be a Boolean here; getValueAt returns one in column 0 for every
            // property row.
            setSelected(((Boolean) value).booleanValue());

            return this;
        }
    }

    /**
     * Four keys for the row cache, compared by identity, one for each pair of style type and
     * grouping flag.
     */
    private static final class StyleKind {
        private static final StyleKind NODE_GROUPED = new StyleKind();
        private static final StyleKind NODE_FLAT = new StyleKind();
        private static final StyleKind EDGE_GROUPED = new StyleKind();
        private static final StyleKind EDGE_FLAT = new StyleKind();

        /**
         * Types 0 and 1 map to the node and edge keys, and any other type throws
         * IllegalArgumentException; for example, of(0, true) returns NODE_GROUPED, the key the
         * model uses for grouped type-0 rows.
         */
        static StyleKind of(final byte type, final boolean grouped) {
            switch (type) {
                case StyleNode.NODE:
                    return grouped ? NODE_GROUPED : NODE_FLAT;

                case StyleNode.EDGE:
                    return grouped ? EDGE_GROUPED : EDGE_FLAT;
            default:
                throw new IllegalArgumentException("Unsupport style type: " +
                    type);
            }
        }
    }

    /**
     * Pseudo-property inserted as a heading row. Its name is a localization key, isSectionRow
     * recognises it by instanceof, and its type SectionRow.class matches no renderer or editor
     * key.
     */
    private static final class SectionRow
        implements StyleNode.StyleProperty {
        private final String title;

        SectionRow(final String title) {
            super();

            this.title = title;
        }

        @Override
        public String getName() {
            return title;
        }

        @Override
        public Class getType() {
            return SectionRow.class;
        }

        @Override
        public boolean isChoice() {
            return false;
        }

        @Override
        public StyleNode.ChoiceList getChoices() {
            return null;
        }
    }

    /**
     * Table model for one style: the rows are StyleProperty objects, possibly mixed with
     * SectionRow headings, and values are read from and written to the current style by property
     * name.
     */
    private static final class PropertyTableModel
        extends AbstractTableModel
        implements PropertyTable.PropertyModel {
        /**
         * Row lists keyed by StyleKind; a list built for the first style of a given type and
         * grouping is reused for every later style with the same type and grouping.
         */
        private final Map cache;
        private List rows;
        private StyleNode style = null;
        private boolean groupByType;

        PropertyTableModel() {
            super();

            // Starts with no rows and with grouping on.
            rows = Collections.EMPTY_LIST;
            cache = new HashMap();
            groupByType = true;
        }

        /**
         * Edge styles (type 1) are never grouped, so they have no section rows and the answer
         * needs no row lookup; with no style there are no rows to check.
         */
        @Override
        public boolean isSectionRow(final int row) {
            if ((style == null) ||
                    (StyleNode.EDGE == style.getType())) {
                return false;
            }

            return (getProperty(row) instanceof SectionRow);
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        /**
         * Boolean for column 0 lets the table use its checkbox editor, and Object for the value
         * column leaves the choice to the per-row renderers.
         */
        @Override
        public Class getColumnClass(final int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return Boolean.class;

                case 1:
                    return String.class;

            default:
                return Object.class;
            }
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        /**
         * Section rows give null in column 0, which the inherit renderer draws blank, and their
         * name key in every other column. For property rows, column 0 is TRUE when the style has
         * no parent or defines the property itself, and column 2 reads the style's value by name.
         */
        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            if (isSectionRow(rowIndex)) {
                switch (columnIndex) {
                    case 0:
                        return null;

                case 1:
                default:
                        return getPropertyName(rowIndex);
                }
            }

            switch (columnIndex) {
                case 0:
                    return (style.getParent() == null) ? Boolean.TRUE : style.isDefined(getPropertyName(rowIndex)) ? Boolean.TRUE
                                                                                                    : Boolean.FALSE;

                case 1:
                    return getPropertyName(rowIndex);
            }

            return style.getValue(getPropertyName(rowIndex));
        }

        /**
         * Column 2 writes the value by property name. In column 0 only FALSE acts, making the
         * property inherit from the parent, and TRUE is ignored. Each accepted change repaints
         * just that row.
         */
        @Override
        public void setValueAt(final Object value, final int row,
                               final int column) {
            if (column == 2) {
                style.setValue(getPropertyName(row),
                                      value);
                fireTableRowsUpdated(row,
                                     row);
            } else if ((column == 0) && Boolean.FALSE.equals(value)) {
                style.inherit(getPropertyName(row));
                fireTableRowsUpdated(row,
                                     row);
            }
        }

        /**
         * Section rows are never editable and values always are. The checkbox is editable only on
         * a style with a parent and only while the property is defined locally, so it can be
         * cleared but not set; for example, on a style without a parent every box shows checked
         * and none can change.
         */
        @Override
        public boolean isCellEditable(final int row, final int column) {
            return (!isSectionRow(row) &&
                ((column == 2) ||
                (((column == 0) &&
                (style.getParent() != null)) &&
                style.isDefined(getPropertyName(row)))));
        }

        /**
         * The current row list is kept when the new style has the same type, so switching between
         * styles of one type only refreshes the values.
         */
        void setStyle(final StyleNode style) {
            rebuildRows(style,
                        false);
        }

        /**
         * Rebuilds only on an actual change; forcing the rebuild picks the row list for the new
         * grouping even though the style type is unchanged.
         */
        void setGroupByType(final boolean groupByType) {
            if (this.groupByType != groupByType) {
                this.groupByType = groupByType;
                rebuildRows(style,
                            true);
            }
        }

        boolean isGroupByType() {
            return groupByType;
        }

        /**
         * For a non-null style, a new row list is taken or built when there was no previous style,
         * the type changed or rebuild is true, and a full data-changed event follows; otherwise
         * every row is only marked updated. A null style clears the rows and reports the deletion.
         */
        private void rebuildRows(final StyleNode style, final boolean rebuild) {
            if (style != null) {
                final byte type = style.getType();
                final boolean newType = ((this.style == null) ||
                    (this.style.getType() != type)) || rebuild;

                this.style = style;

                if (newType) {
                    // The grouping flag is part of the cache key, so grouped and flat lists of the
                    // same type are cached separately.
                    StyleKind kind = StyleKind.of(type, groupByType);

                    this.rows = (List) cache.get(kind);

                    if (this.rows == null) {
                        // Grouping applies only to styles whose type is not 1; type-1 styles and
                        // the ungrouped view keep the style's own property order.
                        if ((StyleNode.EDGE != type) &&
                                groupByType) {
                            List colorList = new ArrayList();
                            List fontList = new ArrayList();
                            List stringList = new ArrayList();
                            List otherList = new ArrayList();
                            Iterator props = style.getProperties();

                            while (props.hasNext()) {
                                StyleNode.StyleProperty prop = (StyleNode.StyleProperty) props.next();

                                // Properties are sorted as Color, then Font, then non-choice
                                // String; choice strings and every other type go to the
                                // miscellaneous group.
                                if (Color.class.equals(prop.getType())) {
                                    colorList.add(prop);
                                } else if (Font.class.equals(prop.getType())) {
                                    fontList.add(prop);
                                } else if (String.class.equals(prop.getType()) &&
                                        !prop.isChoice()) {
                                    stringList.add(prop);
                                } else {
                                    otherList.add(prop);
                                }
                            }

                            // The capacity counts each non-empty group plus one heading; for
                            // example, 3 colours, 2 fonts, no texts and 1 other give
                            // (3+1)+(2+1)+(1+1) = 9 rows.
                            int size = 0;
                            List[] groups = {colorList, fontList, stringList, otherList};

                            for (int i = 0; i < groups.length; i++) {
                                if (!groups[i].isEmpty()) {
                                    size += groups[i].size() + 1;
                                }
                            }

                            this.rows = new ArrayList(size);

                            // Empty groups get no heading, and the headings appear in the fixed
                            // order colours, fonts, texts, miscellaneous.
                            if (!colorList.isEmpty()) {
                                this.rows.add(new SectionRow(COLORS_SECTION_KEY));
                                this.rows.addAll(colorList);
                            }

                            if (!fontList.isEmpty()) {
                                this.rows.add(new SectionRow(FONTS_SECTION_KEY));
                                this.rows.addAll(fontList);
                            }

                            if (!stringList.isEmpty()) {
                                this.rows.add(new SectionRow(TEXTS_SECTION_KEY));
                                this.rows.addAll(stringList);
                            }

                            if (!otherList.isEmpty()) {
                                this.rows.add(new SectionRow(MISC_SECTION_KEY));
                                this.rows.addAll(otherList);
                            }
                        } else {
                            this.rows = new ArrayList();

                            Iterator props = style.getProperties();

                            while (props.hasNext()) {
                                this.rows.add(props.next());
                            }
                        }

                        // Stored so that the next style of this type and grouping reuses the same
                        // list without reading its properties again.
                        cache.put(kind,
                                  this.rows);
                    }

                    // The row structure may have changed, so the table is told to reload
                    // everything.
                    fireTableDataChanged();
                } else {
                    // Same rows with possibly different values, so every row is repainted.
                    fireTableRowsUpdated(0,
                                         (getRowCount() - 1));
                }
            } else {
                this.style = null;

                int count = getRowCount();

                // Only a non-empty table is reset and reported; an already empty list is left as
                // it is.
                if (count > 0) {
                    this.rows = Collections.EMPTY_LIST;
                    fireTableRowsDeleted(0,
                                         (count - 1));
                }
            }
        }

        /**
         * Direct list lookup; callers must pass a row from 0 to getRowCount() - 1, which the popup
         * handler checks before calling.
         */
        StyleNode.StyleProperty getProperty(final int row) {
            return (StyleNode.StyleProperty) rows.get(row);
        }

        /**
         * Properties are addressed in the style by this name; for section rows it is the section
         * key.
         */
        private String getPropertyName(final int row) {
            return getProperty(row).getName();
        }
    }

    /**
     * Right-click menu for the table. It is not static because it reads the panel's model and
     * localizer, and copiedValue and copiedType persist between popups as a one-slot clipboard.
     */
    private final class PropertyPopupHandler extends MouseAdapter {
        Object copiedValue = null;
        Class copiedType = null;

        PropertyPopupHandler() {
            super();
        }

        @Override
        public void mouseClicked(final MouseEvent e) {
            // Right-button clicks are accepted as well as popup triggers, since the trigger flag
            // depends on which mouse event the platform sets it on.
            if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
                if (!(e.getSource() instanceof JTable)) {
                    return;
                }

                final JTable table = (JTable) e.getSource();
                final int row = table.rowAtPoint(e.getPoint());
                StyleNode.StyleProperty prop;

                // A click below the last row gives -1 from rowAtPoint, leaving prop null, so copy
                // and paste are disabled.
                if ((row > -1) && (row < model.getRowCount())) {
                    prop = model.getProperty(row);
                } else {
                    prop = null;
                }

                // byType is the opposite of the current grouping, so the item toggles it: while
                // grouped, it offers the by-name view and turns grouping off.
                final boolean byType = !model.isGroupByType();
                final JPopupMenu popup = new JPopupMenu();
                final String viewKey = byType ? VIEW_BY_TYPE_KEY
                                              : VIEW_BY_NAME_KEY;
                final Action viewAction = new AbstractAction(localizer.getString(
                            viewKey)) {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            model.setGroupByType(byType);
                        }
                    };
                // Only type-0 styles are ever grouped, so the item is disabled for other styles.
                viewAction.setEnabled(model.style.getType() == StyleNode.NODE);
                popup.add(viewAction);
                popup.addSeparator();

                final Action inheritAllAction = new AbstractAction(localizer.getString(
                            INHERIT_ALL_ACTION_KEY)) {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            inheritAll();
                        }
                    };
                // A style without a parent has nothing to inherit from.
                inheritAllAction.setEnabled(model.style.getParent() != null);
                popup.add(inheritAllAction);
                popup.addSeparator();

                final Action copyAction = new AbstractAction(localizer.getString(
                            COPY_PROPERTY_KEY)) {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            // The value is read from the style at the moment of copying, together
                            // with the property's type class for the paste check.
                            copiedValue = model.style.getValue(prop.getName());
                            copiedType = prop.getType();
                        }
                    };
                copyAction.setEnabled(prop != null);
                popup.add(copyAction);

                final Action pasteAction = new AbstractAction(localizer.getString(
                            PASTE_PROPERTY_KEY)) {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            // An editor open on this row is cancelled first; otherwise stopping it
                            // later would write its own value over the pasted one.
                            if (table.getEditingRow() == row) {
                                table.getCellEditor(row, 2)
                                     .cancelCellEditing();
                            }

                            // The value goes straight into the style, bypassing setValueAt, so the
                            // row update is fired here.
                            model.style.setValue(prop.getName(),
                                                            copiedValue);
                            model.fireTableRowsUpdated(row, row);
                        }
                    };
                // Paste is offered only when the target's type class can hold the copied type, for
                // example a Color copied onto another Color property, but not a Font onto a Color.
                pasteAction.setEnabled((prop != null) && (copiedType != null) &&
                    prop.getType()
                                                                                      .isAssignableFrom(copiedType));
                popup.add(pasteAction);
                popup.show(table, e.getX(), e.getY());
            }
        }

        /**
         * Makes each property of the style inherit, iterating the style's properties rather than
         * the table rows so that section headings are skipped, then repaints every row once.
         */
        private void inheritAll() {
            Iterator propItr = model.style.getProperties();

            while (propItr.hasNext()) {
                model.style.inherit(((StyleNode.StyleProperty) propItr.next()).getName());
            }

            model.fireTableRowsUpdated(0,
                                       (model.getRowCount() - 1));
        }
    }
}
