/*
 * Checks query-string parsing: empty pairs are skipped, values of a repeated key are joined with
 * commas, and '+' and %xx escapes are decoded. A pair without '=', a bad escape and a null query
 * are each refused.
 */
package java.servlet.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import org.junit.Test;

public class HttpUtilsTest {

	@Test
	public void parsesFormEncodedPairs() {
		Hashtable t = HttpUtils.parseQueryString("a=1&&b=x+y%41&a=2");
		assertEquals(2, t.size());
		assertEquals("1,2", t.get("a"));
		assertEquals("x yA", t.get("b"));
	}

	@Test
	public void refusesMalformedQueries() {
		String[] bad = { "a&b=1", "a=%zz", null };
		for (String q : bad) {
			try {
				HttpUtils.parseQueryString(q);
				fail(q);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
