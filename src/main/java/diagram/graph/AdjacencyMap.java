/*
 * A set of edges, kept in the order they were added.
 */
package diagram.graph;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Adding an edge twice keeps it once.
 */
public class AdjacencyMap {

    /** The edges in insertion order. */
    private final Set<Edge> edges = new LinkedHashSet<>();

    public void add(Edge edge) {
        edges.add(edge);
    }

    /**
     * A cursor over the edges in insertion order.
     */
    public EdgeIterator edges() {
        return new EdgeIterator(edges);
    }
}
