/*
 * A node of a diagram graph. It only knows the graph it lives on; its shape, edges and grouping
 * are kept by that graph.
 */
package diagram.graph;

/**
 * Nodes compare by identity.
 */
public class Node {

    /** The graph (for a diagram, its sheet) that created this node. */
    private final Object graph;

    public Node(Object graph) {
        this.graph = graph;
    }

    /**
     * The graph this node lives on; callers cast it to the graph type they work with.
     */
    public Object getGraph() {
        return graph;
    }
}
