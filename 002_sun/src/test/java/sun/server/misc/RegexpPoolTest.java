/*
 * Checks the order in which RegexpPool returns matches and the rules add applies. reset followed
 * by matchNext walks every match: the plain entry first, then wildcards with the longest fixed
 * part first. A RegexpTarget receives the text that its star covered.
 */
package sun.server.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RegexpPoolTest {

    static RegexpTarget rest = new RegexpTarget() {
	public Object found(String matched) {
	    return "[" + matched + "]";
	}
    };

    @Test
    public void matchesComePlainFirstThenByLongestFixedPart() throws Exception {
	RegexpPool p = new RegexpPool();
	p.add("/*", "root");
	p.add("*.html", rest);
	p.add("/docs/*", rest);
	p.add("/docs/a.html", "plain");
	p.reset();
	assertEquals("plain", p.matchNext("/docs/a.html"));
	assertEquals("[a.html]", p.matchNext("/docs/a.html"));
	assertEquals("[/docs/a]", p.matchNext("/docs/a.html"));
	assertEquals("root", p.matchNext("/docs/a.html"));
	assertNull(p.matchNext("/docs/a.html"));
	assertEquals("[/b]", p.match("/b.html"));
	// No leading slash and no .html ending, so no entry matches.
	assertNull(p.match("docs/a.txt"));
    }

    @Test
    public void addRefusesTakenAndBadExpressions() throws Exception {
	RegexpPool p = new RegexpPool();
	p.add("*.example.com", "a");
	try {
	    p.add("*.example.com", "b");
	    fail();
	} catch (REException e) { }
	try {
	    // A star in the middle is refused, while a star at the start or the end is accepted.
	    p.add("www.*.com", "b");
	    fail();
	} catch (REException e) { }
	p.replace("*.example.com", "b");
	assertEquals("b", p.match("www.example.com"));
	// delete returns the value that was removed.
	assertEquals("b", p.delete("*.example.com"));
	assertNull(p.match("www.example.com"));
    }
}
