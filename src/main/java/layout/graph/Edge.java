/*
 * A directed edge of a Graph, from its source node to its target node.
 */
package layout.graph;

/**
 * Created only by Graph.createEdge, which also gives it its index.
 */
public class Edge {

    private final int index;
    private final Node source;
    private final Node target;

    Edge(int index, Node source, Node target) {
        this.index = index;
        this.source = source;
        this.target = target;
    }

    /**
     * Position of this edge in its graph, from 0 to edgeCount - 1.
     */
    public int index() {
        return index;
    }

    public Node source() {
        return source;
    }

    public Node target() {
        return target;
    }

    /**
     * The end that is not node: the target when node is the source, otherwise the source.
     */
    public Node opposite(Node node) {
        return node == source ? target : source;
    }
}
