/*
 * A directed edge between two nodes of the same graph.
 */
package diagram.graph;

/**
 * Edges compare by identity; their bend points are kept by the graph.
 */
public class Edge {

    /** The node the edge starts at. */
    private final Node source;

    /** The node the edge ends at. */
    private final Node target;

    public Edge(Node source, Node target) {
        this.source = source;
        this.target = target;
    }

    public Node source() {
        return source;
    }

    public Node target() {
        return target;
    }
}
