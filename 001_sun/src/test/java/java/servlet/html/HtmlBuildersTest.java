/*
 * Checks the output of the HTML builders: nested tags around text, characters past Latin-1 written
 * as numeric references, and a table whose caption, header row and data rows appear in order.
 */
package java.servlet.html;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class HtmlBuildersTest {

	@Test
	public void textPrintsNestedTags() throws Exception {
		HtmlText text = new HtmlText("Hi ");
		// A comma-separated list of tags nests with the first one outermost, and each tag keeps
		// its attributes, giving <b><font size=+1>.
		text.add("you", "b, font size=+1");
		text.wrap("p");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		text.write(out);
		assertEquals("<p>Hi <b><font size=+1>you</font></b></p>", out.toString("ISO-8859-1"));
		assertEquals(out.toString("ISO-8859-1"), text.toString());
	}

	@Test
	public void textWritesCharactersAbove255AsReferences() throws Exception {
		HtmlText text = new HtmlText("caf\u00e9 \u0416\u0438\u0442\u044c");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		text.write(out);
		// é fits in one ISO-8859-1 byte and is written as is; each character above 255 becomes a
		// decimal character reference.
		assertEquals("caf\u00e9 &#1046;&#1080;&#1090;&#1100;", out.toString("ISO-8859-1"));
	}

	@Test
	public void tablePrintsRowsInOrder() {
		HtmlTable table = new HtmlTable("border=1");
		table.addCaption("Sizes");
		table.addHeaders("name size");
		table.newRow("align=left");
		table.addData("a");
		table.addData(new HtmlText("1", "b"), "width=9");
		assertEquals("<table border=1>\n<caption>Sizes</caption>\n"
			+ "<tr><th>name</th><th>size</th></tr>\n"
			+ "<tr align=left><td>a</td><td width=9><b>1</b></td></tr>\n</table>",
			table.toString());
	}
}
