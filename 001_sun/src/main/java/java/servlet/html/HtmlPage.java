package java.servlet.html;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class to generate a whole HTML page: the title goes in its head and
 * the elements added go in its body.
 */
public class HtmlPage extends HtmlContainer {

    String title;

    public HtmlPage(String title) {
	this.title = title;
    }

    public void write(OutputStream ostream) throws IOException {
	// The head is written before super.write, so tags wrapped around the page land inside body.
	HtmlText.print(ostream, "<html>\n<head><title>" + title +
	    "</title></head>\n<body>\n");
	super.write(ostream);
	HtmlText.print(ostream, "\n</body>\n</html>\n");
    }
}
