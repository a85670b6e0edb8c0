package sun.server.misc;

/**
 * Interface for the Observable aspect of a Model-View-Viewer-StatusReporter
 *
 */
public interface Observable {
    /**
     * Add an observer to be notified of changes on this observable.
     */
    public void addObserver(Observer observer);

    /**
     * Remove an observer that was notified.
     */
    public void deleteObserver(Observer observer);

    /**
     * Notify all of the observers of change on this observable.
     */
    public void notifyObservers();

    /**
     * Notify all of the observers of change on this observable and pass param.
     */
    public void notifyObservers(Object param);

    /**
     * Remove all observers that are notified for this observable.
     */
    public void deleteObservers();
}
