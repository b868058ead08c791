/*
 * Orders the nodes of a directed acyclic graph so that every edge runs from an earlier node to a
 * later one: nodes without incoming edges come first, in graph order, and a node follows once all
 * its predecessors have been placed. Nodes on a cycle are never placed and are left out.
 */
package layout.simplex;

import layout.graph.Edge;
import layout.graph.EdgeIterator;
import layout.graph.Graph;
import layout.graph.ListCursor;
import layout.graph.Node;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the order that compute found; cursor walks it from the start.
 */
final class TopologicalOrder {

    private final List<Node> order;

    private TopologicalOrder(List<Node> order) {
        this.order = order;
    }

    static TopologicalOrder compute(Graph graph) {
        int[] pending = new int[graph.nodeCount()];
        List<Node> order = new ArrayList<>(graph.nodeCount());
        EdgeIterator edges = graph.edges();
        while (edges.ok()) {
            pending[edges.edge().target().index()]++;
            edges.next();
        }
        ListCursor cursor = graph.nodes();
        while (cursor.ok()) {
            if (pending[cursor.node().index()] == 0) order.add(cursor.node());
            cursor.next();
        }
        // order grows while it is read: a target is appended when its last incoming edge is seen.
        for (int i = 0; i < order.size(); i++) {
            EdgeIterator iter = order.get(i).outEdges();
            while (iter.ok()) {
                Edge edge = iter.edge();
                if (--pending[edge.target().index()] == 0) order.add(edge.target());
                iter.next();
            }
        }
        return new TopologicalOrder(order);
    }

    ListCursor cursor() {
        return new ListCursor(order);
    }
}
