/*
 * The bend points of one edge, from its source to its target.
 */
package diagram.view;

import diagram.graph.Edge;

import java.util.ArrayList;
import java.util.List;

/**
 * Owned by the sheet; a backup replaces the whole list with a copy.
 */
public class EdgeList {

    /** The edge these points bend. */
    private final Edge edge;

    /** The bend points in order. */
    private final List<Point> points = new ArrayList<>();

    EdgeList(Edge edge) {
        this.edge = edge;
    }

    /**
     * Appends a bend point at (x, y) and returns it.
     */
    public Point addPoint(double x, double y) {
        Point p = new Point(edge, x, y);
        points.add(p);
        return p;
    }

    public PointIterator points() {
        return new PointIterator(points);
    }

    /**
     * A list of the same edge with a copy of each point.
     */
    EdgeList copy() {
        EdgeList c = new EdgeList(edge);
        for (Point p : points) {
            c.points.add(p.copy());
        }
        return c;
    }
}
