/*
 * Receives the rank of each node; the ranking can also read ranks from it as its start.
 */
package layout.graph;

import java.util.HashMap;
import java.util.Map;

/**
 * A node with no rank set reads as 0.
 */
public class RankSink {

    private final Map<Node, Integer> ranks = new HashMap<>();

    public void setInt(Node node, int value) {
        ranks.put(node, value);
    }

    public int getInt(Node node) {
        Integer value = ranks.get(node);
        return value == null ? 0 : value;
    }
}
