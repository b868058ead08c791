/*
 * Walks a list of edges: ok() tells whether edge() is valid, next() moves on.
 */
package layout.graph;

import java.util.List;

/**
 * Starts at the first edge of the list it is given.
 */
public class EdgeIterator {

    private final List<Edge> edges;
    private int position;

    EdgeIterator(List<Edge> edges) {
        this.edges = edges;
    }

    public boolean ok() {
        return position < edges.size();
    }

    public Edge edge() {
        return edges.get(position);
    }

    public void next() {
        position++;
    }
}
