package sun.server.misc;

/**
 * Interface for the Observer of a Model-View-Viewer-StatusReporter
 *
 */
public interface Observer {
    /**
     * Updates the view.
     */
    public void update(Observable observable, Object param);
}
