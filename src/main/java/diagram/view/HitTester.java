/*
 * Finds what lies at a point of a sheet. Bend points are drawn on top and tested first, within a
 * small radius; then nodes, the last drawn first. Nodes inside groups are found by descending from
 * the top-level node through the sheet's grouping.
 */
package diagram.view;

import diagram.graph.EdgeIterator;
import diagram.graph.ListCursor;
import diagram.graph.Node;
import diagram.view.hierarchy.Graph;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the sheet at each test, so it always sees the current drawing.
 */
public class HitTester {

    /** How far from a bend point a hit still counts, along each axis. */
    public static final double POINT_RADIUS = 3.0;

    /** The sheet tested. */
    private final Sheet sheet;

    public HitTester(Sheet sheet) {
        this.sheet = sheet;
    }

    /**
     * Returns what lies at (x, y), or null when nothing does. types is a mask of Hit.POINT and
     * Hit.NODE, -1 for all; recurse descends from a hit group to the child at the point.
     */
    public Hit hitTest(double x, double y, int types, boolean recurse) {
        if ((types & Hit.POINT) != 0) {
            EdgeIterator i = sheet.edges();
            while (i.isValid()) {
                PointIterator j = sheet.getEdgeList(i.edge()).points();
                while (j.isValid()) {
                    Point p = j.point();
                    if (Math.abs(p.getX() - x) <= POINT_RADIUS && Math.abs(p.getY() - y) <= POINT_RADIUS) {
                        return new Hit(null, null, p);
                    }
                    j.next();
                }
                i.next();
            }
        }
        if ((types & Hit.NODE) != 0) {
            Graph graph = Graph.forSheet(sheet);
            List<Node> roots = new ArrayList<>();
            for (Node n : sheet.nodeList()) {
                if (graph == null || graph.getParent(n) == null) {
                    roots.add(n);
                }
            }
            Node found = topmost(new ListCursor(roots), x, y);
            while (recurse && found != null && graph != null) {
                Node inner = topmost(graph.children(found), x, y);
                if (inner == null) {
                    break;
                }
                found = inner;
            }
            if (found != null) {
                return new Hit(found, sheet.getShape(found), null);
            }
        }
        return null;
    }

    /**
     * The last node of the cursor whose shape contains the point, or null.
     */
    private Node topmost(ListCursor i, double x, double y) {
        Node found = null;
        while (i.isValid()) {
            if (sheet.getShape(i.node()).contains(x, y)) {
                found = i.node();
            }
            i.next();
        }
        return found;
    }
}
