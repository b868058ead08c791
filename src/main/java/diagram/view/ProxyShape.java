/*
 * A shape that stands on a sheet for another shape, which holds the real content.
 */
package diagram.view;

/**
 * The proxy has its own frame, taken from the delegate when it is made; edits of the content go
 * to the delegate.
 */
public class ProxyShape extends Shape {

    /** The shape this proxy stands for. */
    private final Shape delegate;

    public ProxyShape(Shape delegate) {
        super(delegate.getX(), delegate.getY(), delegate.getWidth(), delegate.getHeight());
        this.delegate = delegate;
    }

    public Shape getDelegate() {
        return delegate;
    }
}
