/*
 * A diagram sheet: its nodes with their shapes and its edges with their bend points. Changes are
 * bracketed by nested beginEdit/endEdit calls; inside an edit, backupNodes and backupEdges keep the
 * state from before the change.
 */
package diagram.view;

import diagram.graph.Edge;
import diagram.graph.EdgeIterator;
import diagram.graph.ListCursor;
import diagram.graph.Node;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Nodes and edges are kept in creation order, which is also the drawing order.
 */
public class Sheet {

    /** Nodes in creation order. */
    private final List<Node> nodes = new ArrayList<>();

    /** The shape of each node. */
    private final Map<Node, Shape> shapes = new HashMap<>();

    /** Each edge with its bend points, in creation order. */
    private final Map<Edge, EdgeList> edges = new LinkedHashMap<>();

    /** Depth of the open edits; 0 when no edit is open. */
    private int editDepth;

    /** Frames of the nodes backed up in the open edit, as they were before it. */
    private final Map<Node, Rectangle2D> nodeBackups = new HashMap<>();

    /** Bend points of the edges backed up in the open edit, as they were before it. */
    private final Map<Edge, EdgeList> edgeBackups = new HashMap<>();

    /**
     * Adds a node drawn with the given shape.
     */
    public Node createNode(Shape shape) {
        Node node = new Node(this);
        nodes.add(node);
        shapes.put(node, shape);
        return node;
    }

    /**
     * Adds an edge without bend points.
     */
    public Edge createEdge(Node source, Node target) {
        Edge edge = new Edge(source, target);
        edges.put(edge, new EdgeList(edge));
        return edge;
    }

    public Shape getShape(Node node) {
        return shapes.get(node);
    }

    public EdgeList getEdgeList(Edge edge) {
        return edges.get(edge);
    }

    public EdgeIterator edges() {
        return new EdgeIterator(edges.keySet());
    }

    /**
     * Nodes in drawing order, for hit tests.
     */
    List<Node> nodeList() {
        return nodes;
    }

    /**
     * Opens an edit; edits nest, and the outermost one holds the backups.
     */
    public void beginEdit() {
        editDepth++;
    }

    /**
     * Closes the innermost edit; closing the outermost one ends the change and drops its backups.
     */
    public void endEdit() {
        editDepth--;
        if (editDepth == 0) {
            nodeBackups.clear();
            edgeBackups.clear();
        }
    }

    /**
     * Keeps the frame of each node's shape; the shapes themselves stay in place. A node backed up
     * twice in one edit keeps its first frame.
     */
    public void backupNodes(ListCursor cursor) {
        while (cursor.isValid()) {
            Shape s = shapes.get(cursor.node());
            if (s != null) {
                nodeBackups.putIfAbsent(cursor.node(),
                        new Rectangle2D.Double(s.getX(), s.getY(), s.getWidth(), s.getHeight()));
            }
            cursor.next();
        }
    }

    /**
     * Keeps each edge's current bend point list and gives the edge a fresh copy, so later changes
     * go to new point objects at the same places. An edge backed up twice in one edit keeps its
     * first list.
     */
    public void backupEdges(EdgeIterator cursor) {
        while (cursor.isValid()) {
            Edge e = cursor.edge();
            EdgeList old = edges.get(e);
            edgeBackups.putIfAbsent(e, old);
            edges.put(e, old.copy());
            cursor.next();
        }
    }
}
