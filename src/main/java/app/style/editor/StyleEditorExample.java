/*
 * Shows the style editor in a frame: a node style "Highlight" whose parent is a default node
 * style. The default style sets a value for every node property; Highlight defines its own fill
 * colour, font and border style and inherits the rest, ready for editing.
 */
package app.style.editor;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Runs the style editor example.
 */
final class StyleEditorExample {
    private StyleEditorExample() {
    }

    public static void main(final String[] args) {
        StyleNode defaults = new StyleNode("Default Node", StyleNode.NODE, null);

        defaults.setValue("Border color", Color.BLACK);
        defaults.setValue("Border style", StyleNode.LINE_STYLES.get(0));
        defaults.setValue("Border width", Byte.valueOf((byte) 1));
        defaults.setValue("Fill color", Color.WHITE);
        defaults.setValue("Font", new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        defaults.setValue("Label", "Node");
        defaults.setValue("Label alignment", StyleNode.ALIGNMENTS.get(1));
        defaults.setValue("Text color", Color.BLACK);

        final StyleNode style = new StyleNode("Highlight", StyleNode.NODE, defaults);

        style.setValue("Fill color", Color.YELLOW);
        style.setValue("Font", new Font(Font.SANS_SERIF, Font.BOLD, 14));
        style.setValue("Border style", StyleNode.LINE_STYLES.get(1));

        SwingUtilities.invokeLater(() -> {
            StyleEditorPanel panel = new StyleEditorPanel(null);

            panel.setStyle(style);

            JFrame frame = new JFrame("Style Editor");

            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(panel);
            frame.setSize(400, 420);
            frame.setVisible(true);
        });
    }
}
