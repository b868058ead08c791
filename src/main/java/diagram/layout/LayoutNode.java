/*
 * A diagram node drawn as a table of slots: a tree of column slots and a tree of row slots hang
 * under one end slot. Top-level columns stand side by side from x plus the left inset, a column's
 * children side by side from its own x plus its left margin, and every column spans the node's
 * height; rows mirror this on y from the top inset and span the node's width. The insets are the
 * header bands: one header size per nesting level of the other axis' slots. Sizes are stored per
 * slot. A slot without children of its own that becomes the only child of a column (row), added
 * or moved there, takes that parent's width (height) less its margins, not below the minimum
 * size, so the parent keeps its size; any other added or moved slot keeps its own size and the
 * parent grows around it. Structure edits (add, move, reorder) keep a parent around its children
 * and the node frame around its slots, but never move sheet content; DiagramLayoutEditor does that.
 */
package diagram.layout;

import diagram.geom.Margins;
import diagram.graph.Node;
import diagram.view.Shape;
import diagram.view.hierarchy.LockState;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * While locked, every slot edit throws IllegalStateException. While validating, a frame change
 * of the node is taken up by its last top-level column (width) and last top-level row (height).
 */
public class LayoutNode extends Shape {

    /** Height of one column header level, and width of one row header level. */
    public static final double HEADER_SIZE = 20.0;

    /** Width of a new column and height of a new row. */
    public static final double DEFAULT_SIZE = 100.0;

    /** Smallest width of a column and height of a row. */
    public static final double MIN_SIZE = 20.0;

    /** A slot that can hold columns: the end slot or a column. */
    public interface CellSlot {
        ColumnSlot getColumn(int index);

        int getColumnCount();

        /** Adds a new column at index and returns it. */
        ColumnSlot addColumn(int index);
    }

    /** A slot that can hold rows: the end slot or a row. */
    public interface RowCellSlot {
        RowSlot getRow(int index);

        int getRowCount();

        /** Adds a new row at index and returns it. */
        RowSlot addRow(int index);
    }

    /** The root of both slot trees. */
    private final EndSlot endSlot = new EndSlot();

    /** The sheet node drawn by this shape, or null when it is on no sheet. */
    private Node node;

    /** The lock of this node, or null when it cannot be locked. */
    private LockState lockState;

    /** Whether a frame change resizes the last top-level slots. */
    private boolean validating = true;

    public LayoutNode(double x, double y, double width, double height) {
        super(x, y, width, height);
    }

    /**
     * The layout node the column slot belongs to.
     */
    public static LayoutNode ownerOf(CellSlot slot) {
        return slot instanceof EndSlot ? ((EndSlot) slot).owner() : ((Slot) slot).owner();
    }

    /**
     * The layout node the row slot belongs to; the same as rowOwnerOf.
     */
    public static LayoutNode ownerOf(RowCellSlot slot) {
        return rowOwnerOf(slot);
    }

    /**
     * The layout node the row slot belongs to.
     */
    public static LayoutNode rowOwnerOf(RowCellSlot slot) {
        return slot instanceof EndSlot ? ((EndSlot) slot).owner() : ((Slot) slot).owner();
    }

    public EndSlot getEndSlot() {
        return endSlot;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public LockState getLockState() {
        return lockState;
    }

    public void setLockState(LockState lockState) {
        this.lockState = lockState;
    }

    public boolean isValidating() {
        return validating;
    }

    public void setValidating(boolean validating) {
        this.validating = validating;
    }

    /**
     * The column header band: one header size per column nesting level.
     */
    public double getTopInset() {
        return HEADER_SIZE * depth(endSlot.columns);
    }

    /**
     * The row header band: one header size per row nesting level.
     */
    public double getLeftInset() {
        return HEADER_SIZE * depth(endSlot.rows);
    }

    @Override
    public void setFrame(double x, double y, double width, double height) {
        if (validating) {
            if (!endSlot.columns.isEmpty()) {
                endSlot.columns.get(endSlot.columns.size() - 1).size += width - getWidth();
            }
            if (!endSlot.rows.isEmpty()) {
                endSlot.rows.get(endSlot.rows.size() - 1).size += height - getHeight();
            }
        }
        super.setFrame(x, y, width, height);
    }

    private static int depth(List<Slot> slots) {
        int d = 0;
        for (Slot s : slots) {
            d = Math.max(d, depth(s.children));
        }
        return slots.isEmpty() ? 0 : d + 1;
    }

    private static double sum(List<Slot> slots) {
        double total = 0.0;
        for (Slot s : slots) {
            total += s.size;
        }
        return total;
    }

    /**
     * Fits the frame around the slots after a structure edit: the width to the left inset plus
     * the top-level columns, the height to the top inset plus the top-level rows.
     */
    private void fit() {
        double w = endSlot.columns.isEmpty() ? getWidth() : getLeftInset() + sum(endSlot.columns);
        double h = endSlot.rows.isEmpty() ? getHeight() : getTopInset() + sum(endSlot.rows);
        super.setFrame(getX(), getY(), w, h);
    }

    private void checkUnlocked() {
        if (lockState != null && lockState.isLocked()) {
            throw new IllegalStateException("layout node is locked");
        }
    }

    /**
     * The root of both trees; it has no size and no place of its own.
     */
    public class EndSlot implements CellSlot, RowCellSlot {

        /** Top-level columns, left to right. */
        final List<Slot> columns = new ArrayList<>();

        /** Top-level rows, top to bottom. */
        final List<Slot> rows = new ArrayList<>();

        LayoutNode owner() {
            return LayoutNode.this;
        }

        @Override
        public ColumnSlot getColumn(int index) {
            return (ColumnSlot) columns.get(index);
        }

        @Override
        public int getColumnCount() {
            return columns.size();
        }

        @Override
        public ColumnSlot addColumn(int index) {
            ColumnSlot s = new ColumnSlot();
            s.insert(this, index);
            return s;
        }

        @Override
        public RowSlot getRow(int index) {
            return (RowSlot) rows.get(index);
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public RowSlot addRow(int index) {
            RowSlot s = new RowSlot();
            s.insert(this, index);
            return s;
        }
    }

    /**
     * What columns and rows share; horizontal tells which axis the slot lies on.
     */
    abstract class Slot {

        /** True for a column, false for a row. */
        private final boolean horizontal;

        /** The end slot or the parent slot. */
        Object parent;

        /** Child slots in order. */
        final List<Slot> children = new ArrayList<>();

        /** Width of a column, height of a row. */
        double size = DEFAULT_SIZE;

        /** Space kept around the children. */
        final Margins margins = new Margins();

        Slot(boolean horizontal) {
            this.horizontal = horizontal;
        }

        LayoutNode owner() {
            return LayoutNode.this;
        }

        /** The list this slot stands in. */
        List<Slot> siblings() {
            if (parent instanceof Slot) {
                return ((Slot) parent).children;
            }
            return horizontal ? endSlot.columns : endSlot.rows;
        }

        private double lead() {
            return horizontal ? margins.left : margins.top;
        }

        private double trail() {
            return horizontal ? margins.right : margins.bottom;
        }

        /** x of a column, y of a row. */
        double start() {
            double pos;
            if (parent instanceof Slot) {
                Slot p = (Slot) parent;
                pos = p.start() + p.lead();
            } else {
                pos = horizontal ? getX() + getLeftInset() : getY() + getTopInset();
            }
            for (Slot s : siblings()) {
                if (s == this) {
                    break;
                }
                pos += s.size;
            }
            return pos;
        }

        Rectangle2D bounds() {
            return horizontal
                    ? new Rectangle2D.Double(start(), getY(), size, getHeight())
                    : new Rectangle2D.Double(getX(), start(), getWidth(), size);
        }

        /** Adds d to this slot and every ancestor slot. */
        private void growChain(double d) {
            for (Object s = this; s instanceof Slot; s = ((Slot) s).parent) {
                ((Slot) s).size += d;
            }
        }

        /**
         * Puts this slot under newParent at index. A parent with other children grows by this
         * slot's size. A slot without children that becomes a parent's only child takes the
         * parent's size less its margins, not below the minimum size, and the parent keeps its
         * size; a slot with children grows such a parent only as far as the slot needs.
         */
        void insert(Object newParent, int index) {
            checkUnlocked();
            parent = newParent;
            List<Slot> list = siblings();
            list.add(index, this);
            if (newParent instanceof Slot) {
                Slot p = (Slot) newParent;
                if (list.size() == 1 && children.isEmpty()) {
                    size = Math.max(MIN_SIZE, p.size - p.lead() - p.trail());
                }
                p.growChain(list.size() > 1 ? size : Math.max(0.0, size + p.lead() + p.trail() - p.size));
            }
            fit();
        }

        /**
         * Moves this slot to the end of newParent's children. A parent left with other children
         * shrinks by this slot's size; one left empty keeps its size.
         */
        void move(Object newParent) {
            checkUnlocked();
            List<Slot> list = siblings();
            list.remove(this);
            if (parent instanceof Slot && !list.isEmpty()) {
                ((Slot) parent).growChain(-size);
            }
            int count = newParent instanceof Slot ? ((Slot) newParent).children.size()
                    : (horizontal ? endSlot.columns : endSlot.rows).size();
            insert(newParent, count);
        }

        /**
         * Moves this slot to index among its siblings; an index out of range throws before any
         * change.
         */
        void reorder(int index) {
            checkUnlocked();
            List<Slot> list = siblings();
            if (index < 0 || index >= list.size()) {
                throw new IndexOutOfBoundsException("index " + index + ", size " + list.size());
            }
            list.remove(this);
            list.add(index, this);
            fit();
        }

        void resize(double newSize) {
            checkUnlocked();
            size = newSize;
        }
    }

    /**
     * A column: its width is stored, its x follows from the columns before it.
     */
    public class ColumnSlot extends Slot implements CellSlot {

        ColumnSlot() {
            super(true);
        }

        /** The end slot or the parent column. */
        public CellSlot getParent() {
            return (CellSlot) parent;
        }

        public int getIndex() {
            return siblings().indexOf(this);
        }

        public void setIndex(int index) {
            reorder(index);
        }

        /** Moves this column to the end of to's columns. */
        public void moveTo(CellSlot to) {
            move(to);
        }

        public double getWidth() {
            return size;
        }

        /** Changes the width of this column only. */
        public void setWidth(double width) {
            resize(width);
        }

        public double getMinWidth() {
            return MIN_SIZE;
        }

        public Margins getMargins() {
            return margins;
        }

        public Rectangle2D getBounds() {
            return bounds();
        }

        @SuppressWarnings("unchecked")
        public List<ColumnSlot> getColumns() {
            return (List<ColumnSlot>) (List<?>) Collections.unmodifiableList(children);
        }

        @Override
        public ColumnSlot getColumn(int index) {
            return (ColumnSlot) children.get(index);
        }

        @Override
        public int getColumnCount() {
            return children.size();
        }

        @Override
        public ColumnSlot addColumn(int index) {
            ColumnSlot s = new ColumnSlot();
            s.insert(this, index);
            return s;
        }
    }

    /**
     * A row: its height is stored, its y follows from the rows above it.
     */
    public class RowSlot extends Slot implements RowCellSlot {

        RowSlot() {
            super(false);
        }

        /** The end slot or the parent row. */
        public RowCellSlot getParent() {
            return (RowCellSlot) parent;
        }

        public int getIndex() {
            return siblings().indexOf(this);
        }

        public void setIndex(int index) {
            reorder(index);
        }

        /** Moves this row to the end of to's rows. */
        public void moveTo(RowCellSlot to) {
            move(to);
        }

        public double getHeight() {
            return size;
        }

        /** Changes the height of this row only. */
        public void setHeight(double height) {
            resize(height);
        }

        public double getMinHeight() {
            return MIN_SIZE;
        }

        public Margins getMargins() {
            return margins;
        }

        public Rectangle2D getBounds() {
            return bounds();
        }

        @SuppressWarnings("unchecked")
        public List<RowSlot> getRows() {
            return (List<RowSlot>) (List<?>) Collections.unmodifiableList(children);
        }

        @Override
        public RowSlot getRow(int index) {
            return (RowSlot) children.get(index);
        }

        @Override
        public int getRowCount() {
            return children.size();
        }

        @Override
        public RowSlot addRow(int index) {
            RowSlot s = new RowSlot();
            s.insert(this, index);
            return s;
        }
    }
}
