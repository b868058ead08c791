/*
 * A bend point of an edge on a sheet.
 */
package diagram.view;

import diagram.graph.Edge;

/**
 * A point keeps an id for its whole life: the copy a sheet makes when it backs up the edge has the
 * same id and counts as equal, so a point collected before the backup still finds its copy.
 */
public class Point {

    /** Source of fresh ids. */
    private static long nextId;

    /** Shared by a point and its copies. */
    private final long id;

    /** The edge the point bends. */
    private final Edge edge;

    private double x;

    private double y;

    Point(Edge edge, double x, double y) {
        this(nextId(), edge, x, y);
    }

    private Point(long id, Edge edge, double x, double y) {
        this.id = id;
        this.edge = edge;
        this.x = x;
        this.y = y;
    }

    private static synchronized long nextId() {
        return nextId++;
    }

    /**
     * A new point at the same place with the same id.
     */
    Point copy() {
        return new Point(id, edge, x, y);
    }

    public Edge getEdge() {
        return edge;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
