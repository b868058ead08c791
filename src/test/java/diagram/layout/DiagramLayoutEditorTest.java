/*
 * Checks DiagramLayoutEditor's column and row edits on a layout node that is itself a node's shape
 * on a sheet: attaching one slot into another, moving, inserting and resizing slots, with the
 * content nodes and edge bends shifted so their offsets inside their slots stay the same. JUnit
 * builds a fresh instance per test, and build wires the grid, the content children and the edge
 * before any edit. Further tests cover collecting nodes and bends by slot bounds, edits without
 * auto layout, through a proxy shape, on locked or node-less layout nodes, and hit testing.
 */
package diagram.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import diagram.graph.Edge;
import diagram.graph.IdSet;
import diagram.graph.Node;
import diagram.view.Hit;
import diagram.view.Locator;
import diagram.view.Point;
import diagram.view.PointList;
import diagram.view.ProxyShape;
import diagram.view.Shape;
import diagram.view.Sheet;
import diagram.view.hierarchy.Graph;
import diagram.view.hierarchy.LockState;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The sheet of the example: a layout node at the origin with three columns and two rows (header
 * bands of 20), node i inside column i at x 40 + 100 i, y 30 + 40 i, and an edge from node 0 to
 * node 2 bent at (170, 150) inside column 1 and row 1.
 */
class DiagramLayoutEditorTest {

    private final Sheet sheet = new Sheet();

    /**
     * This layout node is also tableNode's shape, which insertColumn and insertRow need.
     */
    private final LayoutNode table = new LayoutNode(0, 0, 100, 100);

    private final LayoutNode.EndSlot end = table.getEndSlot();

    private final Node[] content = new Node[3];

    private final DiagramLayoutEditor editor = new DiagramLayoutEditor();

    private Node tableNode;

    private Edge edge;

    /** Gives node three columns and two rows. */
    private static LayoutNode grid(LayoutNode node) {
        // Slots added straight on the end slot move no sheet content; with columns 100 wide plus
        // the 20 header band, the node starts 320 wide.
        for (int i = 0; i < 3; i++) {
            node.getEndSlot().addColumn(i);
        }
        node.getEndSlot().addRow(0);
        node.getEndSlot().addRow(1);
        return node;
    }

    @BeforeEach
    void build() {
        grid(table);
        // setNode links the layout node back to its sheet node, so edits can reach that node's
        // children.
        tableNode = sheet.createNode(table);
        table.setNode(tableNode);
        for (int i = 0; i < 3; i++) {
            content[i] = sheet.createNode(new Shape(40 + 100 * i, 30 + 40 * i, 40, 30));
            // Being children of tableNode is what lets slot edits move the content nodes.
            Graph.create(sheet).setParent(content[i], tableNode);
        }
        edge = sheet.createEdge(content[0], content[2]);
        // The bend lies in column 1 and row 1, where content 1 sits, though the edge joins
        // contents 0 and 2.
        sheet.getEdgeList(edge).addPoint(170, 150);
    }

    private Shape shape(int i) {
        return sheet.getShape(content[i]);
    }

    private Point bend(Edge e) {
        return sheet.getEdgeList(e).points().point();
    }

    /** Asserts where content i lies, and so its offset inside its slots. */
    private void assertAt(int i, double x, double y) {
        assertEquals(x, shape(i).getX(), 1e-9, "x of content " + i);
        assertEquals(y, shape(i).getY(), 1e-9, "y of content " + i);
    }

    private static void assertPoint(Point p, double x, double y) {
        assertEquals(x, p.getX(), 1e-9);
        assertEquals(y, p.getY(), 1e-9);
    }

    @Test
    void attachNextCarriesColumnContentAndFollowsTheHeader() {
        LayoutNode.ColumnSlot moved = end.getColumn(0);
        LayoutNode.ColumnSlot target = end.getColumn(1);
        LayoutNode.ColumnSlot last = end.getColumn(2);

        // The column header deepens from 20 to 40, so every y grows by 20; the last column starts
        // 100 further left, taking content 2 from (240, 110) to (140, 130) and the bend from (170,
        // 150) to (70, 170), and the width drops from 320 to 220.
        editor.attachNext(moved, target);

        assertSame(target, moved.getParent());
        assertEquals(40.0, table.getTopInset());
        assertEquals(20.0, shape(0).getX() - moved.getBounds().getX());
        assertEquals(20.0, shape(1).getX() - target.getBounds().getX());
        assertEquals(20.0, shape(2).getX() - last.getBounds().getX());
        assertAt(0, 40, 50);
        assertAt(2, 140, 130);
        assertPoint(bend(edge), 70, 170);
        assertEquals(220.0, table.getWidth());
    }

    @Test
    void attachNextForwardIntoAColumnMovesEachBendOnce() {
        // Column 1 now comes first at x 20, so the bend in it moves from 170 to 70 once, not
        // twice, plus 20 down for the deeper header.
        editor.attachNext(end.getColumn(0), end.getColumn(2));

        assertEquals(20.0, end.getColumn(0).getBounds().getX());
        assertPoint(bend(edge), 70, 170);
        assertAt(1, 40, 90);
    }

    @Test
    void attachNextBackwardIntoAColumnMovesEachBendOnce() {
        // The bend in column 1 keeps x 170 and only drops 20 for the deeper header.
        editor.attachNext(end.getColumn(2), end.getColumn(0));

        assertPoint(bend(edge), 170, 170);
    }

    @Test
    void firstSubcolumnTakesItsParentsWidthSoLaterContentKeepsItsOffset() {
        // Shrinking column 0 straight on the slot moves nothing, so column 1 starts at 100, near
        // sits 5 inside it and content 1 sits 40 inside.
        end.getColumn(0).setWidth(80);
        Node near = sheet.createNode(new Shape(105, 60, 10, 10));
        Graph.create(sheet).setParent(near, tableNode);

        editor.insertColumn(end.getColumn(0), 0);

        assertEquals(80.0, end.getColumn(0).getColumn(0).getWidth());
        assertEquals(5.0, sheet.getShape(near).getX() - end.getColumn(1).getBounds().getX());
        assertEquals(40.0, shape(1).getX() - end.getColumn(1).getBounds().getX());
    }

    @Test
    void attachNextIntoANarrowerChildlessColumnKeepsEveryOffset() {
        // Column 1 is narrowed to 80 first; its new first subcolumn keeps those 80, content 0
        // keeps x 40, contents 1 and 2 move 100 left, and all gain 20 in y.
        end.getColumn(1).setWidth(80);

        editor.attachNext(end.getColumn(0), end.getColumn(1));

        assertEquals(80.0, end.getColumn(0).getColumn(0).getWidth());
        assertAt(0, 40, 50);
        assertAt(1, 40, 90);
        assertAt(2, 140, 130);
    }

    @Test
    void attachBelowCarriesRowContentAndFollowsTheRowHeader() {
        LayoutNode.RowSlot moved = end.getRow(0);
        LayoutNode.RowSlot target = end.getRow(1);

        editor.attachBelow(moved, target);

        assertSame(target, moved.getParent());
        assertEquals(40.0, table.getLeftInset());
        // Content 2 belongs to row 1 by its centre at y 125, though its top at 110 lies in row 0,
        // so it keeps its offset of -10 above that row.
        assertEquals(-10.0, shape(2).getY() - target.getBounds().getY());
        assertAt(0, 60, 30);
        assertAt(2, 260, 10);
        assertPoint(bend(edge), 190, 50);
    }

    @Test
    void setColumnAndSetRowMoveContentWithTheirSlots() {
        // Column 2 moves to the front: content 2 goes 200 left, while contents 0 and 1 and the
        // bend go 100 right.
        editor.setColumn(end.getColumn(2), 0);
        assertAt(2, 40, 110);
        assertAt(0, 140, 30);
        assertAt(1, 240, 70);
        assertPoint(bend(edge), 270, 150);

        // Row 1 moves to the top: content 2 and the bend go 100 up, content 0 in row 0 goes 100
        // down.
        editor.setRow(end.getRow(1), 0);
        assertAt(2, 40, 10);
        assertAt(0, 140, 130);
        assertPoint(bend(edge), 270, 50);
    }

    @Test
    void insertColumnPushesLaterContentAndNeedsALayoutShape() {
        // The new column at index 1 shifts contents 1 and 2 by its width of 100 and widens the
        // node from 320 to 420.
        LayoutNode.ColumnSlot added = editor.insertColumn(end, 1);

        assertSame(added, end.getColumn(1));
        assertAt(0, 40, 30);
        assertAt(1, 240, 70);
        assertAt(2, 340, 110);
        assertEquals(420.0, table.getWidth());

        LayoutNode.RowSlot row = editor.insertRow(end, 0);
        assertSame(row, end.getRow(0));
        assertAt(0, 40, 130);
        assertPoint(bend(edge), 270, 250);

        // A layout node whose sheet node has a plain Shape cannot insert slots and throws
        // IllegalStateException.
        LayoutNode plain = new LayoutNode(0, 0, 100, 100);
        plain.setNode(sheet.createNode(new Shape(0, 0, 100, 100)));
        assertThrows(IllegalStateException.class, () -> editor.insertColumn(plain.getEndSlot(), 0));
        assertThrows(IllegalStateException.class, () -> editor.insertRow(plain.getEndSlot(), 0));
    }

    @Test
    void insertingTheFirstSubcolumnDeepensTheHeader() {
        LayoutNode.ColumnSlot parent = end.getColumn(1);

        editor.insertColumn(parent, 0);

        assertEquals(100.0, parent.getWidth());
        assertAt(1, 140, 90);
        assertAt(2, 240, 130);
    }

    @Test
    void resizeColumnAndRowRefuseToShrinkBelowTheirExtent() {
        LayoutNode.ColumnSlot parent = end.getColumn(1);
        // Subcolumns added straight on the slot widen column 1 to 200 but move no content.
        parent.addColumn(0);
        parent.addColumn(1);
        assertEquals(200.0, parent.getWidth());

        // Each shrink is refused and changes nothing: 150 is below the subcolumns' 200, and 10 is
        // too small for content 0 in column 0 or row 0.
        assertFalse(editor.resizeColumn(parent, 150, false));
        assertFalse(editor.resizeColumn(end.getColumn(0), 10, false));
        assertFalse(editor.resizeRow(end.getRow(0), 10, false));
        assertEquals(200.0, parent.getWidth());
        assertEquals(100.0, end.getRow(0).getHeight());
        assertAt(2, 240, 110);
    }

    @Test
    void resizeColumnGrowsAncestorsShiftsContentAndWidensTheNode() {
        LayoutNode.ColumnSlot parent = end.getColumn(1);
        LayoutNode.ColumnSlot child = editor.insertColumn(parent, 0);
        double width = table.getWidth();

        // Growing the child by 50 grows its parent and the node by 50 and moves content 2 right by
        // 50; content 0, to the left, stays.
        assertTrue(editor.resizeColumn(child, 150, false));

        assertEquals(150.0, parent.getWidth());
        assertEquals(width + 50, table.getWidth());
        assertAt(0, 40, 50);
        assertAt(2, 290, 130);

        // Shrinking row 0 from 100 to 60 pulls row 1 up 40, taking content 2 from y 130 to 90 and
        // the bend from 170 to 130.
        assertTrue(editor.resizeRow(end.getRow(0), 60, false));
        assertEquals(60.0, end.getRow(0).getHeight());
        assertAt(0, 40, 50);
        assertAt(2, 290, 90);
        assertPoint(bend(edge), 170, 130);
    }

    @Test
    void collectWithinTakesChildrenByCentreAndGroupsOnlyWhole() {
        // The centres of group (70, 170) and inner (40, 150) lie in column 0; outer's centre (210,
        // 150) lies in column 1.
        Node group = sheet.createNode(new Shape(20, 130, 100, 80));
        Node inner = sheet.createNode(new Shape(30, 140, 20, 20));
        Node outer = sheet.createNode(new Shape(200, 140, 20, 20));
        Graph hierarchy = Graph.forSheet(sheet);
        hierarchy.setParent(group, tableNode);
        hierarchy.setParent(inner, group);

        List<Node> found = new ArrayList<>();
        editor.collectWithin(tableNode, end.getColumn(0).getBounds(), found);
        assertEquals(List.of(content[0], group, inner), found);

        // With outer in it, group is no longer wholly inside, so it is left out while its child
        // inner is still taken.
        hierarchy.setParent(outer, group);
        found.clear();
        editor.collectWithin(tableNode, end.getColumn(0).getBounds(), found);
        assertEquals(List.of(content[0], inner), found);

        PointList points = new PointList();
        // Only bend points inside the bounds are collected: none in column 0, the one bend in
        // column 1.
        editor.collectWithinModel(sheet, end.getColumn(0).getBounds(), points);
        assertTrue(points.isEmpty());
        editor.collectWithinModel(sheet, end.getColumn(1).getBounds(), points);
        assertEquals(List.of(bend(edge)), points);

        editor.translate(sheet, new IdSet(content[0]), points, 5, -5);
        assertAt(0, 45, 25);
        assertPoint(bend(edge), 175, 145);
    }

    @Test
    void withoutAutoLayoutOnlyBendsOfCollectedEdgesMove() {
        // The loose edge runs from content 1 to a node outside the layout node, with a bend inside
        // column 1.
        Node free = sheet.createNode(new Shape(500, 500, 20, 20));
        Edge loose = sheet.createEdge(content[1], free);
        sheet.getEdgeList(loose).addPoint(160, 100);

        // Without auto layout the new column moves the bend between contents 0 and 2 by 100 but
        // not the loose bend, though content 1 moves to 240.
        editor.setAutoLayout(false);
        editor.insertColumn(end, 0);

        assertPoint(bend(edge), 270, 150);
        assertPoint(bend(loose), 160, 100);
        assertAt(1, 240, 70);

        editor.setAutoLayout(true);
        editor.insertColumn(end, 0);
        assertPoint(bend(edge), 370, 150);
        assertPoint(bend(loose), 260, 100);
    }

    @Test
    void proxyEditsLandOnTheDelegate() {
        LayoutNode delegate = grid(new LayoutNode(0, 0, 100, 100));
        LayoutNode view = grid(new LayoutNode(0, 0, 100, 100));
        Node proxied = sheet.createNode(new ProxyShape(delegate));
        view.setNode(proxied);
        delegate.setNode(proxied);

        // Edits addressed through view land on delegate: its top level drops to two columns with
        // one subcolumn under column 0, while view keeps three.
        editor.attachNext(view.getEndSlot().getColumn(2), view.getEndSlot().getColumn(0));
        assertEquals(3, view.getEndSlot().getColumnCount());
        assertEquals(2, delegate.getEndSlot().getColumnCount());
        assertEquals(1, delegate.getEndSlot().getColumn(0).getColumnCount());

        assertTrue(editor.resizeRow(view.getEndSlot().getRow(1), 150, false));
        assertEquals(150.0, delegate.getEndSlot().getRow(1).getHeight());
        assertEquals(100.0, view.getEndSlot().getRow(1).getHeight());

        // Moving view's column 1 first moves delegate's childless column 1 to the front.
        editor.setColumn(view.getEndSlot().getColumn(1), 0);
        assertEquals(0, delegate.getEndSlot().getColumn(0).getColumnCount());
    }

    @Test
    void lockedNodeIsUnlockedForTheEditAndLockedAgain() {
        LockState lock = new LockState(true);
        table.setLockState(lock);
        assertThrows(IllegalStateException.class, () -> end.addColumn(0));

        // Each edit runs unlocked and the node is locked again afterwards; the new column resized
        // to 50 moves content 0 right by 50, and moving row 1 first moves it down 100.
        editor.insertColumn(end, 0);
        assertTrue(editor.resizeColumn(end.getColumn(0), 50, false));
        editor.setRow(end.getRow(1), 0);

        assertTrue(lock.isLocked());
        assertEquals(4, end.getColumnCount());
        assertEquals(50.0, end.getColumn(0).getWidth());
        assertAt(0, 90, 130);
    }

    @Test
    void slotOnlyNodeChangesItsSlots() {
        // A layout node with no sheet node, locked after adding two columns; the editor still
        // changes its slots.
        LayoutNode alone = new LayoutNode(0, 0, 100, 100);
        LayoutNode.ColumnSlot first = alone.getEndSlot().addColumn(0);
        LayoutNode.ColumnSlot second = alone.getEndSlot().addColumn(1);
        alone.setLockState(new LockState(true));

        editor.setColumn(second, 0);
        assertEquals(0, second.getIndex());
        // An index past the end throws IndexOutOfBoundsException and leaves first at index 1.
        assertThrows(IndexOutOfBoundsException.class, () -> editor.setColumn(first, 5));
        assertEquals(1, first.getIndex());
        editor.attachNext(first, second);
        assertSame(second, first.getParent());
        editor.insertRow(alone.getEndSlot(), 0);
        assertEquals(1, alone.getEndSlot().getRowCount());
        assertTrue(editor.resizeColumn(second, 130, false));
        assertEquals(150.0, alone.getWidth());
        assertTrue(alone.getLockState().isLocked());
        assertAt(0, 40, 30);
    }

    @Test
    void findPointHitsBendPointsFirstAndDescendsWhenAsked() {
        Locator locator = new Locator(sheet);

        // A point within a pixel of the bend hits the bend and no node.
        Hit hit = DiagramLayoutEditor.findPoint(locator, 171, 149);
        assertSame(bend(edge), hit.getPoint());
        assertNull(hit.getNode());

        hit = DiagramLayoutEditor.findPoint(locator, 60, 45);
        assertSame(content[0], hit.getNode());
        assertSame(shape(0), hit.getShape());

        // With false the search stops at the top-level layout node; with true a point outside
        // every shape yields null.
        hit = DiagramLayoutEditor.findPointIn(locator, 60, 45, false);
        assertSame(tableNode, hit.getNode());
        assertNull(DiagramLayoutEditor.findPointIn(locator, 900, 900, true));
    }
}
