package sun.server.misc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

/**
 * A pool of simple regular expressions, each with a result.  An
 * expression is a string that may hold a '*' at its start ("*.html"),
 * at its end ("/docs/*") or nowhere ("localhost"); the '*' stands for
 * any string.  Expressions are kept in two trees of RegexpNode: one
 * read from the front (plain and "x*" expressions), one read from the
 * back ("*x" expressions).
 * <p>
 * A string is matched against all expressions; the matches are taken
 * in order: a plain expression first, then the others by the length
 * of their fixed part, longest first.  A result that is a RegexpTarget
 * is asked for the value to return, given the part the '*' matched.
 */
public class RegexpPool {
    private RegexpNode prefix = new RegexpNode();
    private RegexpNode suffix = new RegexpNode();
    private int next;

    /**
     * Add an expression with its result; an expression that is
     * already in the pool is an error.
     */
    public void add(String re, Object ret) throws REException {
	// A deleted expression's node keeps a null result, so the expression can be added again.
	RegexpNode node = find(re, true);
	if (node.result != null)
	    throw new REException(re + " is already in the pool");
	node.result = ret;
	node.re = re;
    }

    /**
     * Add an expression with its result, replacing any result it
     * already has.
     */
    public void replace(String re, Object ret) {
	// An expression with a '*' in its middle is ignored here.
	try {
	    RegexpNode node = find(re, true);
	    node.result = ret;
	    node.re = re;
	} catch (REException e) {
	}
    }

    /**
     * Remove an expression; returns its result, or null.
     */
    public Object delete(String re) {
	RegexpNode node;
	try {
	    node = find(re, false);
	} catch (REException e) {
	    return null;
	}
	if (node == null)
	    return null;
	// Only the result is cleared; the nodes stay in the tree.
	Object ret = node.result;
	node.result = null;
	node.re = null;
	return ret;
    }

    /**
     * Return the result of the best match for s, or null.
     */
    public Object match(String s) {
	return result(matches(s), 0, s);
    }

    /**
     * Return the result of the next match for s since reset(), or null
     * when there are no more.
     */
    public Object matchNext(String s) {
	// All matches are found again on every call, and next is one counter for all strings since
	// reset().
	Object ret = result(matches(s), next, s);
	if (ret != null)
	    next++;
	return ret;
    }

    /**
     * Start matchNext() over at the best match.
     */
    public void reset() {
	next = 0;
    }

    public String toString() {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	PrintStream out = new PrintStream(b);
	out.print("RegexpPool[");
	prefix.print(out);
	out.print(",");
	suffix.print(out);
	out.print("]");
	out.flush();
	return b.toString();
    }

    // the node that holds re: the node of its last fixed char, or the
    // '*' node after it; null if it is not there and create is false
    private RegexpNode find(String re, boolean create) throws REException {
	int len = re.length();
	// Only one '*', at one end: "*.html" goes to the back tree with the fixed part ".html", "*"
	// alone to the suffix root's '*' node, and "a*b" throws.
	boolean back = len > 0 && re.charAt(0) == '*';
	boolean star = back || (len > 0 && re.charAt(len - 1) == '*');
	String fixed = !star ? re : back ? re.substring(1) : re.substring(0, len - 1);
	if (fixed.indexOf('*') != -1)
	    throw new REException("bad regular expression: " + re);
	RegexpNode node = back ? suffix : prefix;
	int n = fixed.length();
	for (int i = 0; i < n && node != null; i++) {
	    // Back expressions are stored reversed, so "*.html" is added as l, m, t, h, '.'.
	    char c = fixed.charAt(back ? n - 1 - i : i);
	    node = create ? node.add(c) : node.find(c);
	}
	if (node != null && star)
	    node = create ? node.add('*') : node.find('*');
	// exact marks where a plain expression ends, so "ab" and "ab*" can share nodes.
	if (node != null && !star && create)
	    node.exact = true;
	return node;
    }

    // the nodes matching s, best first
    private Vector matches(String s) {
	Vector v = new Vector();
	int len = s.length();
	RegexpNode node = prefix;
	// Every '*' node passed while reading s from the front is a prefix match. Ending on an exact
	// node is the plain match, which goes first.
	for (int i = 0; node != null; i++) {
	    RegexpNode star = node.find('*');
	    if (star != null && star.result != null)
		insert(v, star);
	    if (i == len) {
		if (node.exact && node.result != null)
		    v.insertElementAt(node, 0);
		break;
	    }
	    node = node.find(s.charAt(i));
	}
	node = suffix;
	// The back tree is walked with s read from its end.
	for (int i = 0; node != null; i++) {
	    RegexpNode star = node.find('*');
	    if (star != null && star.result != null)
		insert(v, star);
	    if (i == len)
		break;
	    node = node.find(s.charAt(len - 1 - i));
	}
	return v;
    }

    // insert a '*' node after the plain match and longer fixed parts
    private static void insert(Vector v, RegexpNode node) {
	int i = 0;
	// Skips the plain match and nodes at the same or greater depth, so at equal depth the earlier
	// insert, the prefix match, stays ahead.
	while (i < v.size() && (((RegexpNode)v.elementAt(i)).exact
		|| ((RegexpNode)v.elementAt(i)).depth >= node.depth))
	    i++;
	v.insertElementAt(node, i);
    }

    // the result of the i-th match, given the part of s the '*' matched
    private static Object result(Vector v, int i, String s) {
	if (i >= v.size())
	    return null;
	RegexpNode node = (RegexpNode)v.elementAt(i);
	String rest = "";
	if (node.c == '*') {
	    int n = s.length() - (node.depth - 1);
	    rest = node.re.charAt(0) == '*' ? s.substring(0, n) : s.substring(s.length() - n);
	}
	// A RegexpTarget works out the value from the matched part on each match.
	if (node.result instanceof RegexpTarget)
	    return ((RegexpTarget)node.result).found(rest);
	return node.result;
    }
}
