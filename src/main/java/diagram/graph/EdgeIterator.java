/*
 * A forward cursor over a sequence of edges.
 */
package diagram.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Walks a snapshot taken at creation, like ListCursor does for nodes.
 */
public class EdgeIterator {

    /** The edges in walking order. */
    private final List<Edge> edges;

    /** Position of the current edge. */
    private int index;

    public EdgeIterator(Collection<Edge> edges) {
        this.edges = new ArrayList<>(edges);
    }

    /**
     * True while the cursor stands on an edge.
     */
    public boolean isValid() {
        return index < edges.size();
    }

    public Edge edge() {
        return edges.get(index);
    }

    public void next() {
        index++;
    }
}
