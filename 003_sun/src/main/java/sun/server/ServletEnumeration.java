package sun.server;

import java.util.Enumeration;

/**
 * Enumerates the servlets held in an enumeration of Containers.
 */
class ServletEnumeration implements Enumeration {
    private Enumeration containers;

    ServletEnumeration(Enumeration containers) {
	this.containers = containers;
    }

    public boolean hasMoreElements() {
	return containers.hasMoreElements();
    }

    public Object nextElement() {
	// Elements must be Containers, and the end of the enumeration is reported by the wrapped one.
	return ((Container) containers.nextElement()).servlet;
    }
}
