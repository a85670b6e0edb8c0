package java.servlet.html;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An element of an HTML page: it writes its HTML to a stream, and
 * toString gives the same HTML.
 */
public interface HtmlElement {

    /**
     * Containers call this on each child in turn, so the output nests.
     */
    public void write(OutputStream ostream) throws IOException;
}
