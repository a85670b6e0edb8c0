/*
 * Checks the small regexp tools through their main methods and through direct matcher calls. run
 * swaps System.out for a buffer, invokes the named class's main with the pattern and the input,
 * then restores the old stream and returns the trimmed output.
 */
package sun.server.regexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class RegexpToolsTest {

	static String run(String tool, String pattern, String input) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Class.forName("sun.server.regexp." + tool)
				.getMethod("main", String[].class)
				.invoke(null, (Object) new String[] {pattern, input});
		} finally {
			System.setOut(old);
		}
		return buf.toString().trim();
	}

	@Test
	public void charSetTool() throws Exception {
		assertEquals("It matches:  b", run("CharSetRegexp", "a-c", "b"));
		assertEquals("\"x\" not matched by regexp \"a-c\"", run("CharSetRegexp", "a-c", "x"));
		// A leading ^ negates the set, so x matches.
		assertEquals("It matches:  x", run("CharSetRegexp", "^a-c", "x"));
	}

	// a char above 255 in the input or the set is matched, not out of bounds
	@Test
	public void charSetAboveLatin1() {
		assertFalse(new CharSetRegexp("a-c").matches("\u20ac", 0, 1));
		assertTrue(new CharSetRegexp("^a-c").matches("\u20ac", 0, 1));
		assertTrue(new CharSetRegexp("x\u20ac").matches("\u20ac", 0, 1));
	}

	@Test
	public void onePlusTool() throws Exception {
		assertEquals("It matches:  abab", run("OnePlusRegexp", "ab", "ababx"));
		// Matching is tried only at the start of the input, so the leading x fails.
		assertEquals("\"xab\" not matched by \"ab\"", run("OnePlusRegexp", "ab", "xab"));
	}

	@Test
	public void zeroOneTool() throws Exception {
		assertEquals("It matches:  ab", run("ZeroOneRegexp", "ab", "abab"));
		// Zero repeats is a match, so the output is empty after the label.
		assertEquals("It matches:", run("ZeroOneRegexp", "ab", "xx"));
	}

	@Test
	public void zeroPlusTool() throws Exception {
		assertEquals("It matches:  abab", run("ZeroPlusRegexp", "ab", "ababx"));
		assertEquals("It matches:", run("ZeroPlusRegexp", "ab", "x"));
	}

	@Test
	public void wordBoundaries() {
		// Index 2 follows a space, which is the start of a word; index 1 in ab is inside a word.
		assertTrue(new BowRegexp().matches("a b", 2, 1));
		assertFalse(new BowRegexp().matches("ab", 1, 1));
		assertTrue(new EowRegexp().matches("ab c", 2, 2));
		assertFalse(new EowRegexp().matches("ab", 1, 1));
	}

	// the repeat goes on while the rest of the input can hold a shorter match than the last one
	@Test
	public void onePlusTakesShorterLastRepeat() {
		TopRegexp r = RegexpParser.parse("\\(ab?\\)+");
		// aba is the repeat ab followed by a shorter last repeat a, with b? taking nothing.
		assertTrue(r.matches("aba", 0));
		assertEquals("aba", r.bestMatch());
		r = RegexpParser.parse("\\(ab?\\)*");
		assertTrue(r.matches("aba", 0));
		assertEquals("aba", r.bestMatch());
	}

	// a pattern ending in an opening group marker is a syntax error
	@Test
	public void openGroupAtEndIsSyntaxError() {
		// parse returns null on a syntax error instead of throwing.
		assertNull(RegexpParser.parse("a\\("));
	}
}
