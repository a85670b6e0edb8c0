/*
 * Holds one character in a tree where each node's children form a sibling-linked list and depth
 * counts characters from the root, which carries '#' at depth 0. add reuses or creates a child,
 * find looks one up, and print writes the tree in bracketed alternation form.
 */
package sun.server.misc;

import java.io.PrintStream;

//
// This is an internal class: a node in the tree of characters
// built from regular expressions.
//

class RegexpNode {
    char c;
    RegexpNode firstchild;
    RegexpNode nextsibling;
    int depth;
    boolean exact;
    Object result;
    String re;

    // the first node is special (#)
    RegexpNode() {
	c = '#';
	depth = 0;
    }

    RegexpNode(char c, int depth) {
	this.c = c;
	this.depth = depth;
    }

    RegexpNode add(char c) {
	RegexpNode newnode;
	if (firstchild != null) {
	    for (RegexpNode child = firstchild; child != null ; child = child.nextsibling) {
	        if (child.c == c) {
		    return child;
		}
	    }
	    newnode = new RegexpNode(c, depth+1);
	    // New children go at the front of the list, so siblings are listed newest first.
	    newnode.nextsibling = firstchild;
	} else {
	    newnode = new RegexpNode(c, depth+1);
	}
	firstchild = newnode;
	return newnode;
    }

    RegexpNode find(char c) {
	for (RegexpNode child = firstchild; child != null; child = child.nextsibling) {
	    if (child.c == c) {
		return child;
	    }
	}
	return null;
    }

    void print(PrintStream out) {
	if (nextsibling != null) {
	    RegexpNode node = this;
	    out.print('(');
	    while (node != null) {
		out.write(node.c);
		if (node.firstchild != null) {
		    node.firstchild.print(out);
		}
		node = node.nextsibling;
		// A '#' root with children x and y prints as #(x|y).
		out.write((node != null) ? '|' : ')');
	    }
	} else {
	    out.write(c);
	    if (firstchild != null) {
		firstchild.print(out);
	    }
	}
    }
}
