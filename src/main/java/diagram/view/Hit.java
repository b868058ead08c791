/*
 * The result of a hit test: what lies at a point of a sheet, either a node with its shape or a
 * bend point.
 */
package diagram.view;

import diagram.graph.Node;

/**
 * Exactly one of the node and the point is set.
 */
public class Hit {

    /** Type bit for bend points, used in hit test masks. */
    public static final int POINT = 1;

    /** Type bit for nodes, used in hit test masks. */
    public static final int NODE = 2;

    /** The node hit, or null for a bend point. */
    private final Node node;

    /** The shape of the node hit, or null for a bend point. */
    private final Shape shape;

    /** The bend point hit, or null for a node. */
    private final Point point;

    Hit(Node node, Shape shape, Point point) {
        this.node = node;
        this.shape = shape;
        this.point = point;
    }

    public Node getNode() {
        return node;
    }

    public Shape getShape() {
        return shape;
    }

    public Point getPoint() {
        return point;
    }
}
