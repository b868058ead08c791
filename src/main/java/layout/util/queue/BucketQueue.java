/*
 * A priority queue of nodes under small integer keys from 0 to keyCount - 1, kept as one bucket
 * per key. removeMin hands out a node of the smallest key present; nodes of equal key come out in
 * the order they were inserted.
 */
package layout.util.queue;

import layout.graph.Graph;
import layout.graph.Node;
import java.util.ArrayDeque;

/**
 * minKey only moves up between inserts, so a run of removals scans each bucket at most once.
 */
public class BucketQueue {

    /**
     * Nodes per key; null once dispose has run.
     */
    private ArrayDeque<Node>[] buckets;
    /**
     * No bucket below this key holds a node.
     */
    private int minKey;
    private int size;

    @SuppressWarnings("unchecked")
    public BucketQueue(Graph graph, int keyCount) {
        buckets = new ArrayDeque[keyCount];
        for (int i = 0; i < keyCount; i++) {
            buckets[i] = new ArrayDeque<>();
        }
        minKey = keyCount;
    }

    /**
     * key must lie in 0..keyCount - 1.
     */
    public void insert(Node node, int key) {
        buckets[key].addLast(node);
        if (key < minKey) minKey = key;
        size++;
    }

    /**
     * Removes and returns a node of the smallest key; the queue must not be empty.
     */
    public Node removeMin() {
        while (buckets[minKey].isEmpty()) minKey++;
        size--;
        return buckets[minKey].pollFirst();
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Drops all buckets; the queue is not used afterwards.
     */
    public void dispose() {
        buckets = null;
        size = 0;
    }
}
