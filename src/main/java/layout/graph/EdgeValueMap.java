/*
 * Holds one value per edge, read as an int (weights, minimum lengths) or as a boolean (tree edge
 * marks). The caller fills it before handing it to the ranking.
 */
package layout.graph;

import java.util.HashMap;
import java.util.Map;

/**
 * An edge with no value set reads as 0 and false; a boolean is held as 1 or 0.
 */
public class EdgeValueMap {

    private final Map<Edge, Integer> values = new HashMap<>();

    public void setInt(Edge edge, int value) {
        values.put(edge, value);
    }

    public int getInt(Edge edge) {
        Integer value = values.get(edge);
        return value == null ? 0 : value;
    }

    public void setBool(Edge edge, boolean value) {
        values.put(edge, value ? 1 : 0);
    }

    public boolean getBool(Edge edge) {
        return getInt(edge) != 0;
    }
}
