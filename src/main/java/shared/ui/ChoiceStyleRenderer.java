/*
 * Draws a ChoiceStyle value by its name, both as a list cell (the items of a choice combo box)
 * and as a table cell (the value column of a style table). Each form delegates to the matching
 * Swing default renderer, so selection colours and borders follow the look and feel; values that
 * are not ChoiceStyle, null included, are passed on as they are.
 */
package shared.ui;

import shared.model.ChoiceStyle;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * List and table renderer that shows the name of a ChoiceStyle.
 */
public class ChoiceStyleRenderer implements ListCellRenderer, TableCellRenderer {
    private final DefaultListCellRenderer listRenderer = new DefaultListCellRenderer();
    private final DefaultTableCellRenderer tableRenderer = new DefaultTableCellRenderer();

    @Override
    public Component getListCellRendererComponent(final JList list,
                                                  final Object value,
                                                  final int index,
                                                  final boolean isSelected,
                                                  final boolean cellHasFocus) {
        return listRenderer.getListCellRendererComponent(list, displayValue(value), index,
                isSelected, cellHasFocus);
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table,
                                                   final Object value,
                                                   final boolean isSelected,
                                                   final boolean hasFocus,
                                                   final int row,
                                                   final int column) {
        return tableRenderer.getTableCellRendererComponent(table, displayValue(value),
                isSelected, hasFocus, row, column);
    }

    private static Object displayValue(final Object value) {
        return (value instanceof ChoiceStyle) ? ((ChoiceStyle) value).getName() : value;
    }
}
