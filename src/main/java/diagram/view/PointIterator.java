/*
 * A forward cursor over a sequence of bend points.
 */
package diagram.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Walks a snapshot taken at creation.
 */
public class PointIterator {

    /** The points in walking order. */
    private final List<Point> points;

    /** Position of the current point. */
    private int index;

    public PointIterator(Collection<Point> points) {
        this.points = new ArrayList<>(points);
    }

    /**
     * True while the cursor stands on a point.
     */
    public boolean isValid() {
        return index < points.size();
    }

    public Point point() {
        return points.get(index);
    }

    public void next() {
        index++;
    }
}
