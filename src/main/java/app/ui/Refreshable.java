package app.ui;

/**
 * Single callback for objects that can be told to refresh.
 */
public interface Refreshable {
    void refresh();
}
