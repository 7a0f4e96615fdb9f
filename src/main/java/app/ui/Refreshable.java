package app.ui;

/**
 * Single callback for objects that release their UI when their window is disposed.
 */
public interface Refreshable {
    void release();
}
