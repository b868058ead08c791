/*
 * A small modal dialog for picking a font: a list of font families, a style (plain, bold,
 * italic, bold italic) and a point size. showDialog starts on the given font, or on the default
 * 12-point Dialog font when there is none, and returns the font picked, or null on cancel.
 */
package app.style.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

/**
 * Font chooser dialog.
 */
final class FontChooser {
    /**
     * Style names in the order of the Font style constants PLAIN, BOLD, ITALIC, BOLD|ITALIC.
     */
    private static final String[] STYLES = {"Plain", "Bold", "Italic", "Bold Italic"};

    private FontChooser() {
    }

    /**
     * Shows a modal font dialog over the component.
     *
     * @param component the component the dialog belongs to.
     * @param title the dialog title.
     * @param font the font to start from, may be <code>null</code>.
     * @return the chosen font, or <code>null</code> when the dialog was cancelled.
     */
    static Font showDialog(final Component component, final String title, final Font font) {
        Font start = (font != null) ? font : new Font(Font.DIALOG, Font.PLAIN, 12);
        JList families = new JList(GraphicsEnvironment.getLocalGraphicsEnvironment()
                                                      .getAvailableFontFamilyNames());

        families.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        families.setSelectedValue(start.getFamily(), true);

        JComboBox styles = new JComboBox(STYLES);

        styles.setSelectedIndex(start.getStyle());

        JSpinner size = new JSpinner(new SpinnerNumberModel(start.getSize(), 1, 400, 1));
        JPanel options = new JPanel(new BorderLayout(4, 0));

        options.add(styles, BorderLayout.CENTER);
        options.add(size, BorderLayout.EAST);

        JPanel pane = new JPanel(new BorderLayout(0, 4));

        pane.add(new JScrollPane(families), BorderLayout.CENTER);
        pane.add(options, BorderLayout.SOUTH);

        int result = JOptionPane.showConfirmDialog(component, pane, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        if (result != JOptionPane.OK_OPTION) {
            return null;
        }

        String family = (String) families.getSelectedValue();

        return new Font((family != null) ? family : start.getFamily(),
                        styles.getSelectedIndex(),
                        ((Number) size.getValue()).intValue());
    }
}
