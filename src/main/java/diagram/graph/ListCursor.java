/*
 * A forward cursor over a sequence of nodes.
 */
package diagram.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Walks a snapshot taken at creation, so the nodes may change while a cursor is open and two
 * cursors over the same nodes move independently.
 */
public class ListCursor {

    /** The nodes in walking order. */
    private final List<Node> nodes;

    /** Position of the current node. */
    private int index;

    public ListCursor(Collection<Node> nodes) {
        this.nodes = new ArrayList<>(nodes);
    }

    /**
     * True while the cursor stands on a node.
     */
    public boolean isValid() {
        return index < nodes.size();
    }

    public Node node() {
        return nodes.get(index);
    }

    public void next() {
        index++;
    }
}
