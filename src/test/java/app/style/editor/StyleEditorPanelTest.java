/*
 * Tests the jobs of StyleEditorPanel through the panel itself, shown in a frame under Xvfb: a node
 * style in sections with headings and the switch to the flat view, an edge style as a flat list
 * and the empty card for null, text, byte, choice, colour and font edits reaching the style
 * (dialogs answered by a timer), the byte field's filtering and clamping, inheriting one or all
 * properties, and copy / paste between properties of compatible types only.
 */
package app.style.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import shared.ui.ChoiceStyleRenderer;
import shared.ui.OptionStyleRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.TableModel;
import javax.swing.text.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * JUnit's class-level timeout gives every test method at most 60 seconds, so a modal dialog that
 * no timer answers fails the test instead of hanging the build.
 */
@Timeout(60)
class StyleEditorPanelTest {

    /** Work run on the event thread; assertion errors are passed back to the test. */
    private interface EdtWork {
        /**
         * Declared to throw Exception so the lambdas can call Document.insertString and remove,
         * which throw the checked BadLocationException, without wrapping them.
         */
        void run() throws Exception;
    }

    /**
     * Rebuilt by showPanel before each test, so no test sees another test's edits.
     */
    private JFrame frame;
    private StyleEditorPanel panel;
    private JTable table;
    private TableModel model;
    /**
     * The parent style, whose values show through wherever node has no value of its own.
     */
    private StyleNode defaults;
    private StyleNode node;

    @BeforeEach
    void showPanel() throws Exception {
        // Border color and Label alignment are set on neither style yet still get rows, so the
        // rows follow the node kind and not the values present.
        defaults = new StyleNode("Default Node", StyleNode.NODE, null);
        defaults.setValue("Fill color", Color.WHITE);
        defaults.setValue("Text color", Color.BLACK);
        defaults.setValue("Font", new Font(Font.DIALOG, Font.PLAIN, 12));
        defaults.setValue("Label", "Node");
        defaults.setValue("Border width", Byte.valueOf((byte) 1));
        defaults.setValue("Border style", StyleNode.LINE_STYLES.get(0));
        // Fill color is the child's own value, so its row starts ticked and shows yellow instead
        // of the parent's white.
        node = new StyleNode("Highlight", StyleNode.NODE, defaults);
        node.setValue("Fill color", Color.YELLOW);
        // Swing components are created and read on the event thread; onEdt waits for the work and
        // rethrows its failures on the test thread.
        onEdt(() -> {
            panel = new StyleEditorPanel(null);
            frame = new JFrame();
            frame.add(panel);
            frame.setSize(400, 500);
            frame.setVisible(true);
            // The first JTable in the panel's tree is the property table that every helper below
            // works on.
            table = find(panel, JTable.class).get(0);
            model = panel.getModel();
            panel.setStyle(node);
            // Laying out the panel for the new style gives getCellRect real cell positions for the
            // right clicks in popupItem.
            frame.validate();
        });
    }

    @AfterEach
    void closeFrame() throws Exception {
        // Disposing releases the frame's native window, so frames do not pile up across tests.
        onEdt(() -> frame.dispose());
    }

    @Test
    void nodeStyleShowsSectionsWithHeadingsAndSwitchesToFlatList() throws Exception {
        onEdt(() -> {
            List<String> labels = new ArrayList<>();
            // The labels give the kind heading, the style's own name and its parent's name.
            for (JLabel label : find(panel, JLabel.class)) {
                labels.add(label.getText());
            }
            assertTrue(labels.contains("Node Style Properties"), labels.toString());
            assertTrue(labels.contains("Highlight"));
            assertTrue(labels.contains("Default Node"));

            // Colours, fonts, non-choice texts, then choices and other types, each under a heading.
            String[] expected = {"StyleEditor.label.section.colors", "Border color", "Fill color",
                "Text color", "StyleEditor.label.section.fonts", "Font",
                "StyleEditor.label.section.texts", "Label", "StyleEditor.label.section.miscellaneous",
                "Border style", "Border width", "Label alignment"};
            // Twelve rows: eight properties plus four heading rows, one per section.
            assertEquals(expected.length, model.getRowCount());
            for (int row = 0; row < expected.length; row++) {
                assertEquals(expected[row], model.getValueAt(row, 1));
            }
            // A heading row has null in the own-value column and an empty, non-editable value
            // cell; its name column holds a resource key that renders as Colors for row 0 and
            // Miscellaneous for row 8.
            assertNull(model.getValueAt(0, 0));
            assertFalse(model.isCellEditable(0, 2));
            assertEquals("Colors", rendered(0, 1));
            assertEquals("", rendered(0, 2));
            assertEquals("Miscellaneous", rendered(8, 1));
            assertEquals(Color.YELLOW, model.getValueAt(2, 2));

            // The flat view drops the four headings, leaving the eight properties in name order
            // from Border color to Text color.
            popupItem(0, "View by Name").doClick();
            assertEquals(8, model.getRowCount());
            assertEquals("Border color", model.getValueAt(0, 1));
            assertEquals("Text color", model.getValueAt(7, 1));

            popupItem(0, "View by Type").doClick();
            assertEquals(expected.length, model.getRowCount());
            assertEquals("StyleEditor.label.section.colors", model.getValueAt(0, 1));
        });
    }

    @Test
    void edgeStyleIsFlatListAndNullShowsEmptyCard() throws Exception {
        onEdt(() -> {
            // An edge style without a parent: the panel shows the edge heading and None for the
            // missing parent.
            panel.setStyle(new StyleNode("Default Edge", StyleNode.EDGE, null));
            List<String> labels = new ArrayList<>();
            for (JLabel label : find(panel, JLabel.class)) {
                labels.add(label.getText());
            }
            assertTrue(labels.contains("Edge Style Properties"), labels.toString());
            assertTrue(labels.contains("None"));

            String[] expected = {"Font", "Label", "Line color", "Line style", "Line width",
                "Target arrow"};
            assertEquals(expected.length, model.getRowCount());
            for (int row = 0; row < expected.length; row++) {
                assertEquals(expected[row], model.getValueAt(row, 1));
                // Without a parent every property counts as its own and cannot be inherited.
                assertEquals(Boolean.TRUE, model.getValueAt(row, 0));
                assertFalse(model.isCellEditable(row, 0));
            }
            // The view switch stays disabled for an edge style, and Inherit All has no parent to
            // take values from.
            assertFalse(popupItem(0, "View by Name").isEnabled());
            assertFalse(popupItem(0, "Inherit All Properties").isEnabled());

            // A null style empties the model and swaps the cards: child 0, the empty card, shows
            // and child 1 hides.
            panel.setStyle(null);
            assertEquals(0, model.getRowCount());
            assertTrue(panel.getComponent(0).isVisible());
            assertFalse(panel.getComponent(1).isVisible());
        });
    }

    @Test
    void textAndChoiceEditsReachStyle() throws Exception {
        onEdt(() -> {
            // The Label cell edits in a text field; the typed value reaches the style only once
            // stopCellEditing commits it.
            JTextField text = (JTextField) startEdit("Label");
            text.setText("Start");
            table.getCellEditor().stopCellEditing();
            assertEquals("Start", node.getValue("Label"));

            // Three line styles are offered, drawn by name, with the parent's first style
            // preselected though the child defines none.
            JComboBox combo = (JComboBox) startEdit("Border style");
            assertEquals(3, combo.getItemCount());
            assertInstanceOf(ChoiceStyleRenderer.class, combo.getRenderer());
            assertEquals(StyleNode.LINE_STYLES.get(0), combo.getSelectedItem());
            // Picking an item commits the edit.
            combo.setSelectedIndex(2);
            assertNull(table.getCellEditor());
            // ChoiceStyle has no equals of its own, so the stored value is the very list instance,
            // and the value cell shows its name.
            assertEquals(StyleNode.LINE_STYLES.get(2), node.getValue("Border style"));
            assertEquals("Dotted", rendered(rowOf("Border style"), 2));

            // Label alignment offers plain strings, so the picked item is stored as the text
            // itself.
            combo = (JComboBox) startEdit("Label alignment");
            combo.setSelectedIndex(0);
            assertEquals("Left", node.getValue("Label alignment"));

            // The arrow combo of an edge style uses the option renderer and stores the ARROWS
            // instance at index 2.
            StyleNode edge = new StyleNode("Edge", StyleNode.EDGE, null);
            panel.setStyle(edge);
            combo = (JComboBox) startEdit("Target arrow");
            assertInstanceOf(OptionStyleRenderer.class, combo.getRenderer());
            combo.setSelectedIndex(2);
            assertEquals(StyleNode.ARROWS.get(2), edge.getValue("Target arrow"));
            assertEquals("Filled", rendered(rowOf("Target arrow"), 2));
        });
    }

    @Test
    void byteFieldKeepsDigitsAndClampsToByteRange() throws Exception {
        onEdt(() -> {
            // Border width holds a Byte, so its editor is a filtered text field starting at the
            // inherited 1.
            JTextField field = (JTextField) startEdit("Border width");
            assertEquals("1", field.getText());
            Document doc = field.getDocument();

            // setText passes through the same filter: the spaces and the letter are dropped and
            // the leading minus is kept, giving -12.
            field.setText(" -1a2 ");
            assertEquals("-12", field.getText());
            // A sign is kept only at the start.
            doc.insertString(3, "-5", null);
            assertEquals("-125", field.getText());
            // Inserting 9 at offset 4 would make -1259, below the byte range, so the text is
            // clamped to -128.
            doc.insertString(4, "9", null);
            assertEquals("-128", field.getText());
            // Removing the minus leaves 128, one over the maximum, which clamps to 127.
            doc.remove(0, 1);
            assertEquals("127", field.getText());
            // Whole replacements clamp the same way in both directions: 12345 becomes 127 and -300
            // becomes -128.
            field.setText("12345");
            assertEquals("127", field.getText());
            field.setText("-300");
            assertEquals("-128", field.getText());
            field.setText("100");
            assertEquals("100", field.getText());
            // Committing stores a Byte, not the field's text.
            table.getCellEditor().stopCellEditing();
            assertEquals(Byte.valueOf((byte) 100), node.getValue("Border width"));
        });
    }

    @Test
    void colorAndFontChoosersSetValueAndCancelKeepsIt() throws Exception {
        onEdt(() -> {
            // answer must be armed before doClick, because doClick opens a modal dialog and does
            // not return until it closes; the timer answers from inside that dialog's event loop.
            answer("Text color", dialog -> {
                find(dialog, JColorChooser.class).get(0).setColor(Color.RED);
                // Button texts come from UIManager, so the lookup matches the text the look and
                // feel puts on the dialog.
                button(dialog, UIManager.getString("ColorChooser.okText")).doClick();
            });
            chooserButton("Text color").doClick();
            // The chosen colour becomes the child's own value; the parent keeps black.
            assertEquals(Color.RED, node.getValue("Text color"));
            assertEquals(Color.BLACK, defaults.getValue("Text color"));

            // The font dialog's first list, combo and spinner pick family, style and size; the
            // test expects the style combo's index Font.BOLD to give a bold font.
            answer("Font", dialog -> {
                find(dialog, JList.class).get(0).setSelectedValue(Font.SERIF, false);
                find(dialog, JComboBox.class).get(0).setSelectedIndex(Font.BOLD);
                find(dialog, JSpinner.class).get(0).setValue(20);
                button(dialog, UIManager.getString("OptionPane.okButtonText")).doClick();
            });
            chooserButton("Font").doClick();
            assertEquals(new Font(Font.SERIF, Font.BOLD, 20), node.getValue("Font"));

            // Cancelling leaves the serif bold 20 font in place and still ends the cell edit.
            answer("Font", dialog ->
                    button(dialog, UIManager.getString("OptionPane.cancelButtonText")).doClick());
            chooserButton("Font").doClick();
            assertEquals(new Font(Font.SERIF, Font.BOLD, 20), node.getValue("Font"));
            assertNull(table.getCellEditor());
        });
    }

    @Test
    void clearingCheckboxAndInheritAllRestoreParentValues() throws Exception {
        onEdt(() -> {
            int fill = rowOf("Fill color");
            assertEquals(Boolean.TRUE, model.getValueAt(fill, 0));
            assertTrue(model.isCellEditable(fill, 0));
            // Ticking a box that is already ticked keeps the own value.
            model.setValueAt(Boolean.TRUE, fill, 0);
            assertTrue(node.isDefined("Fill color"));

            // Unticking removes the own value: the row now shows the parent's white and its box
            // becomes read-only.
            model.setValueAt(Boolean.FALSE, fill, 0);
            assertFalse(node.isDefined("Fill color"));
            assertEquals(Boolean.FALSE, model.getValueAt(fill, 0));
            assertEquals(Color.WHITE, model.getValueAt(fill, 2));
            assertFalse(model.isCellEditable(fill, 0));

            // Both own values are set straight on the style; Inherit All from any row's popup
            // clears both, and the Label row falls back to the parent's Node.
            node.setValue("Fill color", Color.RED);
            node.setValue("Label", "Own");
            popupItem(rowOf("Label"), "Inherit All Properties").doClick();
            assertFalse(node.isDefined("Fill color"));
            assertFalse(node.isDefined("Label"));
            assertEquals("Node", model.getValueAt(rowOf("Label"), 2));
        });
    }

    @Test
    void pasteIsOfferedOnlyForCompatibleType() throws Exception {
        onEdt(() -> {
            // With nothing copied yet, Paste is disabled even on a colour row.
            assertFalse(popupItem(rowOf("Text color"), "Paste Value").isEnabled());
            // Copying the yellow fill enables Paste only on rows of a compatible type, so the Font
            // and Label rows stay disabled.
            popupItem(rowOf("Fill color"), "Copy Value").doClick();

            assertFalse(popupItem(rowOf("Font"), "Paste Value").isEnabled());
            assertFalse(popupItem(rowOf("Label"), "Paste Value").isEnabled());

            popupItem(rowOf("Text color"), "Paste Value").doClick();
            assertEquals(Color.YELLOW, node.getValue("Text color"));
            assertEquals(Color.YELLOW, model.getValueAt(rowOf("Text color"), 2));
        });
    }

    /**
     * invokeAndWait would wrap a thrown exception in InvocationTargetException, so the work
     * catches everything itself and the failure is rethrown here unwrapped, keeping JUnit's
     * assertion messages.
     */
    private static void onEdt(final EdtWork work) throws Exception {
        final Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw (Exception) failure[0];
        }
    }

    /**
     * Depth-first search: a match is listed before its own descendants, and a matching container
     * is searched further.
     */
    private static <T extends Component> List<T> find(final Container root, final Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /**
     * Returns the first button in tree order whose text equals the given text, or fails the test.
     */
    private static AbstractButton button(final Container root, final String text) {
        for (AbstractButton button : find(root, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private int rowOf(final String name) {
        for (int row = 0; row < model.getRowCount(); row++) {
            // Heading rows have null in column 0, so only property rows can match, even if a
            // heading key equalled the name.
            if ((model.getValueAt(row, 0) != null) && name.equals(model.getValueAt(row, 1))) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private String rendered(final int row, final int column) {
        // prepareRenderer applies the cell's real renderer and state, so the text is what the cell
        // shows, such as a heading's title or a choice's name.
        return ((JLabel) table.prepareRenderer(table.getCellRenderer(row, column), row, column))
                .getText();
    }

    private Component startEdit(final String name) {
        // editCellAt returns false when the row's value cell cannot be edited, which fails the
        // test here.
        assertTrue(table.editCellAt(rowOf(name), 2));
        return table.getEditorComponent();
    }

    /** The "..." button of the colour and font editor, placed first beside the value. */
    private JButton chooserButton(final String name) {
        // The edit must be started first, since the button lives inside the live editor component.
        return (JButton) ((Container) startEdit(name)).getComponent(0);
    }

    /** Right-clicks the row and returns the popup's item with the text; the popup is then hidden. */
    private JMenuItem popupItem(final int row, final String text) {
        Rectangle cell = table.getCellRect(row, 1, true);
        // A synthetic right click two pixels inside the name cell, dispatched straight to the
        // table, opens the row's popup without a robot.
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, cell.x + 2,
                cell.y + 2, 1, false, MouseEvent.BUTTON3));
        // The open popup is the first element of the menu selection path; hiding it keeps later
        // right clicks from stacking popups, and its items still respond to doClick.
        JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        popup.setVisible(false);
        for (Component item : popup.getComponents()) {
            if ((item instanceof JMenuItem) && text.equals(((JMenuItem) item).getText())) {
                return (JMenuItem) item;
            }
        }
        throw new AssertionError("no popup item " + text);
    }

    /** Answers the next modal dialog with the title, from a timer that runs inside its loop. */
    private static void answer(final String title, final Consumer<JDialog> action) {
        // Polls every 100 ms; Swing timers fire on the event thread, which keeps dispatching while
        // a modal dialog is open.
        Timer timer = new Timer(100, null);
        timer.addActionListener(e -> {
            for (Window window : Window.getWindows()) {
                if ((window instanceof JDialog) && window.isShowing()
                        && title.equals(((JDialog) window).getTitle())) {
                    // Stopping before acting means only the first matching dialog is answered.
                    timer.stop();
                    action.accept((JDialog) window);
                    return;
                }
            }
        });
        timer.start();
    }
}
