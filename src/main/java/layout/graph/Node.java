/*
 * A node of a Graph: its index and the edges that leave and enter it.
 */
package layout.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * Created only by Graph.createNode, which also gives it its index.
 */
public class Node {

    private final int index;
    /**
     * Edges leaving and entering this node, in the order Graph.createEdge added them.
     */
    final List<Edge> outList = new ArrayList<>();
    final List<Edge> inList = new ArrayList<>();

    Node(int index) {
        this.index = index;
    }

    /**
     * Position of this node in its graph, from 0 to nodeCount - 1.
     */
    public int index() {
        return index;
    }

    /**
     * All incident edges: the outgoing ones first, then the incoming ones.
     */
    public EdgeIterator edges() {
        List<Edge> all = new ArrayList<>(outList);
        all.addAll(inList);
        return new EdgeIterator(all);
    }

    public EdgeIterator outEdges() {
        return new EdgeIterator(outList);
    }

    /**
     * Number of incident edges, the count that edges() yields.
     */
    public int degree() {
        return outList.size() + inList.size();
    }
}
