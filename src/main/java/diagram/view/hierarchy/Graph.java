/*
 * The grouping of a sheet's nodes: which group node each node lies in. A sheet has at most one
 * such graph, made by create and found again by forSheet; a sheet without one has no grouping.
 */
package diagram.view.hierarchy;

import diagram.graph.ListCursor;
import diagram.graph.Node;
import diagram.view.Sheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A node becomes a group when it is first given a child, and stays one when its children leave.
 */
public class Graph {

    /** The grouping of each sheet that has one. */
    private static final Map<Sheet, Graph> GRAPHS = new WeakHashMap<>();

    /** The children of each group, in the order they were added. */
    private final Map<Node, List<Node>> children = new HashMap<>();

    /** The group each grouped node lies in. */
    private final Map<Node, Node> parents = new HashMap<>();

    /**
     * The sheet's grouping, or null when it has none.
     */
    public static synchronized Graph forSheet(Sheet sheet) {
        return GRAPHS.get(sheet);
    }

    /**
     * The sheet's grouping, made empty on first use.
     */
    public static synchronized Graph create(Sheet sheet) {
        return GRAPHS.computeIfAbsent(sheet, s -> new Graph());
    }

    /**
     * Puts child into group, taking it out of the group it was in.
     */
    public void setParent(Node child, Node group) {
        Node old = parents.put(child, group);
        if (old != null) {
            children.get(old).remove(child);
        }
        children.computeIfAbsent(group, g -> new ArrayList<>()).add(child);
    }

    /**
     * The group node lies in, or null for a top-level node.
     */
    public Node getParent(Node node) {
        return parents.get(node);
    }

    /**
     * A cursor over the direct children of node; empty for a node that is no group.
     */
    public ListCursor children(Node node) {
        return new ListCursor(children.getOrDefault(node, List.of()));
    }

    public boolean isGroup(Node node) {
        return children.containsKey(node);
    }
}
