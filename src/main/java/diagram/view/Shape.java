/*
 * The frame a node occupies on a sheet: a position and a size.
 */
package diagram.view;

/**
 * Every change of the frame goes through setFrame, so subclasses can react to it in one place.
 */
public class Shape {

    /** Left edge. */
    private double x;

    /** Top edge. */
    private double y;

    private double width;

    private double height;

    public Shape(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getCenterX() {
        return x + width / 2;
    }

    public double getCenterY() {
        return y + height / 2;
    }

    /**
     * True when the point lies inside the frame, edges included.
     */
    public boolean contains(double px, double py) {
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }

    /**
     * Moves the frame without changing its size.
     */
    public void moveBy(double dx, double dy) {
        setFrame(x + dx, y + dy, width, height);
    }

    public void setFrame(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
