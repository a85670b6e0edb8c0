package java.servlet;

import java.io.InputStream;

/**
 * The stream a servlet reads request data from.
 */
public abstract class ServletInputStream extends InputStream {
}
