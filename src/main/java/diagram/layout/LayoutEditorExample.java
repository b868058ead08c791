/*
 * Example: builds a sheet with one layout node of three columns and two rows, three nodes inside
 * the columns and an edge with a bend point, runs each DiagramLayoutEditor job once and prints the
 * slot bounds and node positions after each step. Run with
 * mvn -B -q compile && java -cp target/classes diagram.layout.LayoutEditorExample
 */
package diagram.layout;

import diagram.graph.Edge;
import diagram.graph.IdSet;
import diagram.graph.Node;
import diagram.view.Hit;
import diagram.view.Locator;
import diagram.view.Point;
import diagram.view.PointList;
import diagram.view.Shape;
import diagram.view.Sheet;
import diagram.view.hierarchy.Graph;

import java.awt.geom.Rectangle2D;

/**
 * Node i starts in column i, 20 to the right of the column's left edge and 40 * i lower than node 0.
 */
public class LayoutEditorExample {

    public static void main(String[] args) {
        Sheet sheet = new Sheet();
        LayoutNode table = new LayoutNode(0, 0, 100, 100);
        LayoutNode.EndSlot end = table.getEndSlot();
        // Each added column keeps DEFAULT_SIZE 100 and the frame is refitted, so after the loop
        // the node is 300 wide; with no rows yet there is no left inset and the height stays 100.
        for (int i = 0; i < 3; i++) {
            end.addColumn(i);
        }
        end.addRow(0);
        // Two rows bring one header level on each axis, so both insets become 20 and the frame
        // fits to 20 + 300 = 320 wide and 20 + 200 = 220 high; columns start at x 20, 120 and 220,
        // rows at y 20 and 120.
        end.addRow(1);
        Node tableNode = sheet.createNode(table);
        table.setNode(tableNode);

        Graph hierarchy = Graph.create(sheet);
        Node[] nodes = new Node[3];
        for (int i = 0; i < 3; i++) {
            // Node i lands at x 40 + 100i, which is column i's left edge 20 + 100i plus 20, and at
            // y 30, 70 and 110.
            nodes[i] = sheet.createNode(new Shape(40 + 100 * i, 30 + 40 * i, 40, 30));
            hierarchy.setParent(nodes[i], tableNode);
        }
        Edge edge = sheet.createEdge(nodes[0], nodes[2]);
        // The bend at 170, 150 lies inside column 1 (x 120 to 220) and row 1 (y 120 to 220).
        sheet.getEdgeList(edge).addPoint(170, 150);

        DiagramLayoutEditor editor = new DiagramLayoutEditor();
        print("start", table, sheet, nodes, edge);

        // end.getColumn and end.getRow are read at each call, so an index names whatever slot sits
        // there after the earlier steps.
        editor.attachNext(end.getColumn(0), end.getColumn(1));
        print("attachNext: column 0 into column 1", table, sheet, nodes, edge);

        editor.setColumn(end.getColumn(1), 0);
        print("setColumn: column 1 to index 0", table, sheet, nodes, edge);

        editor.insertColumn(end, 0);
        print("insertColumn at 0", table, sheet, nodes, edge);

        editor.resizeColumn(end.getColumn(0), 60, false);
        print("resizeColumn 0 to 60", table, sheet, nodes, edge);

        editor.insertRow(end, 1);
        editor.resizeRow(end.getRow(0), 150, false);
        print("insertRow at 1, resizeRow 0 to 150", table, sheet, nodes, edge);

        editor.setRow(end.getRow(2), 0);
        editor.attachBelow(end.getRow(1), end.getRow(0));
        print("setRow: row 2 to index 0, attachBelow: row 1 under row 0", table, sheet, nodes, edge);

        IdSet inside = new IdSet();
        PointList bends = new PointList();
        // The same rectangle serves both collections, so nodes and bend points are gathered from
        // one area, the node's frame at this moment.
        Rectangle2D area = frame(table);
        editor.collectWithin(tableNode, area, inside);
        editor.collectWithinModel(sheet, area, bends);
        editor.translate(sheet, inside, bends, 10, 0);
        // The counts printed are the sizes of inside and bends after the two collections.
        print("translate " + inside.size() + " nodes and " + bends.size() + " bend points by 10", table, sheet,
                nodes, edge);

        // Only one bend point was added to the edge, so the first point of its list is that bend.
        Point bend = sheet.getEdgeList(edge).points().point();
        Hit hit = DiagramLayoutEditor.findPoint(new Locator(sheet), bend.getX(), bend.getY());
        // A hit that carries a point means the bend point was found rather than a node.
        System.out.println("findPoint at the bend: " + (hit.getPoint() != null ? "bend point" : "node"));
        Shape first = sheet.getShape(nodes[0]);
        hit = DiagramLayoutEditor.findPointIn(new Locator(sheet), first.getCenterX(), first.getCenterY(), true);
        System.out.println("findPointIn at node 0: " + (hit.getNode() == nodes[0] ? "node 0" : "other"));
    }

    /**
     * Columns are printed down through every nesting level, rows only at the top level.
     */
    private static void print(String step, LayoutNode table, Sheet sheet, Node[] nodes, Edge edge) {
        System.out.println(step);
        System.out.println("  node " + rect(frame(table)));
        printColumns("  column ", table.getEndSlot());
        for (int i = 0; i < table.getEndSlot().getRowCount(); i++) {
            System.out.println("  row " + i + " " + rect(table.getEndSlot().getRow(i).getBounds()));
        }
        for (int i = 0; i < nodes.length; i++) {
            Shape s = sheet.getShape(nodes[i]);
            System.out.println("  content " + i + " at " + s.getX() + ", " + s.getY());
        }
        Point p = sheet.getEdgeList(edge).points().point();
        System.out.println("  bend at " + p.getX() + ", " + p.getY());
    }

    /**
     * Recurses into child columns, and the prefix grows by the index path, so the first child of
     * column 1 prints as "column 1.0".
     */
    private static void printColumns(String prefix, LayoutNode.CellSlot slot) {
        for (int i = 0; i < slot.getColumnCount(); i++) {
            LayoutNode.ColumnSlot c = slot.getColumn(i);
            System.out.println(prefix + i + " " + rect(c.getBounds()));
            printColumns(prefix + i + ".", c);
        }
    }

    /**
     * The values go into a new rectangle, so later frame changes of the shape leave it as it was.
     */
    private static Rectangle2D frame(Shape s) {
        return new Rectangle2D.Double(s.getX(), s.getY(), s.getWidth(), s.getHeight());
    }

    private static String rect(Rectangle2D r) {
        return "x " + r.getX() + " y " + r.getY() + " w " + r.getWidth() + " h " + r.getHeight();
    }
}
