/*
 * The table of the style editor: one row per style property, or per section heading, with the
 * columns that the panel's model gives. The model also implements PropertyModel, through which
 * the table and the panel's renderers tell heading rows from property rows: past the name column
 * a heading row is drawn as a blank band in the grid colour, so its title stands alone.
 */
package app.style.editor;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Table of style properties over a PropertyModel.
 */
final class PropertyTable extends JTable {
    /**
     * Draws the cells of heading rows after the name column.
     */
    private final TableCellRenderer sectionRenderer = new SectionCellRenderer();

    /**
     * Constructs a new table over the model; its columns are created from the model.
     *
     * @param model the table model, which also implements PropertyModel.
     */
    PropertyTable(final TableModel model) {
        super(model);
    }

    /**
     * Heading rows get the blank band after the name column; other cells use the column's
     * renderer.
     */
    @Override
    public TableCellRenderer getCellRenderer(final int row, final int column) {
        if ((column > 1) && ((PropertyModel) getModel()).isSectionRow(row)) {
            return sectionRenderer;
        }

        return super.getCellRenderer(row, column);
    }

    /**
     * Draws an empty, unselected cell on the grid colour, whatever the value.
     */
    private static final class SectionCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(final JTable table,
                                                       final Object value,
                                                       final boolean isSelected,
                                                       final boolean hasFocus,
                                                       final int row,
                                                       final int column) {
            super.getTableCellRendererComponent(table, "", false, false, row, column);
            setBackground(table.getGridColor());

            return this;
        }
    }

    /**
     * A table model whose rows may be section headings rather than properties.
     */
    interface PropertyModel {
        /**
         * Returns whether the row is a section heading.
         *
         * @param row the row index.
         * @return <code>true</code> for a heading row.
         */
        boolean isSectionRow(int row);
    }
}
