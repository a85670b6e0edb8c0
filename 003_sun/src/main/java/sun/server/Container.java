package sun.server;

import java.servlet.Servlet;

/**
 * A loaded servlet and the date of the class file it was loaded from
 * (0 when it was not loaded from the local servlets directory).
 */
class Container {
    Servlet servlet;
    long birthDate;

    Container(Servlet servlet, long birthDate) {
	this.servlet = servlet;
	this.birthDate = birthDate;
    }
}
