/*
 * Walks a list of nodes: ok() tells whether node() is valid, next() moves on.
 */
package layout.graph;

import java.util.List;

/**
 * Starts at the first node of the list it is given.
 */
public class ListCursor {

    private final List<Node> nodes;
    private int position;

    public ListCursor(List<Node> nodes) {
        this.nodes = nodes;
    }

    public boolean ok() {
        return position < nodes.size();
    }

    public Node node() {
        return nodes.get(position);
    }

    public void next() {
        position++;
    }
}
