/*
 * A collection of bend points, possibly of several edges.
 */
package diagram.view;

import java.util.ArrayList;

/**
 * Keeps the points in the order they were added.
 */
public class PointList extends ArrayList<Point> {

    /**
     * A cursor over the points in order.
     */
    public PointIterator points() {
        return new PointIterator(this);
    }
}
