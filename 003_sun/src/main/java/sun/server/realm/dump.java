/*
 * Command-line tool that prints the realms, users, groups and ACLs to a stream, as plain text or
 * as HTML with a linked table of contents. doCommand parses flags into fields, then calls the
 * per-realm dump, which calls the per-kind dumpers. Those pick the User, Group, Principal or Acl
 * overload by static type, and each overload bumps a counter reported as statistics at the end.
 */
package sun.server.realm;

import java.io.PrintStream;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Group;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class dump {

           /**
            * Set by doCommand's flags and read by every formatting helper, so they must be set
            * before any output is produced.
            */
           private boolean useHTML;
           private String  onlyRealm;
           private boolean doACLs, doGroups, doUsers;
           /**
            * Each counter is incremented only after its item prints, so an exception part-way
            * leaves partial counts.
            */
           private int realmCount, userCount, groupCount, aclCount;

           public static void main (String args[])
           {
		   dump me = new dump ();
                   me.doCommand (args, System.out);
           }

	private void	mutateGroups ()
	{
		try {
			Realm admin = Realm.get ("adminRealm");
			Vector	v = new Vector ();
			Random	r = new Random ();
			String	gn;
			// Masked to a non-negative value, so only bits 0 to 30 can be set.
			int	rbits = r.nextInt () & 0x7fffffff;

		// show persistence works ...

			for (Enumeration e = admin.getUserNames ();
						e.hasMoreElements (); ) {
				gn = (String) e.nextElement ();
				v.addElement (admin.getUser (gn));
			}
			for (Enumeration e = admin.getGroupNames ();
						e.hasMoreElements (); ) {
				gn = (String) e.nextElement ();
				v.addElement (admin.getGroup (gn));
			}

	// create/delete group!

			Group g = admin.makeGroup ("G-" + rbits);

			// Bit i of rbits decides whether collected entry i joins the new group. For example,
			// rbits = 5 (binary 101) adds entries 0 and 2. The 31 limit matches the masked bits.
			for (int i = 0;
				i < v.size () && i < 31;
				i++
				) {
				if ((rbits & (1 << i)) != 0) 
					g.addMember ((Principal)
						v.elementAt (i));
			}

			// Only the last collected entry is considered, and it is a group only when the admin
			// realm lists at least one group.
			Object o = v.lastElement ();
			if (o instanceof Group)
				admin.deleteGroup (o.toString ());

		} catch (Exception e) {
			e.printStackTrace (System.err);
		}
	}

           public void doCommand (String args[], PrintStream out)
           {

		   for (int i = 0; i < args.length; i++) {
		   	if (args[i].equals ("-html")) {
				useHTML = true;
			} else if (args[i].equals ("-acls")) {
				doACLs = true;
			} else if (args[i].equals ("-groups")) {
				doGroups = true;
		   	} else if (args[i].equals ("-users")) {
				doUsers = true;
			} else if (args[i].equals ("-realm")) {
				// -realm consumes the following argument, so a trailing -realm with nothing after
				// it is rejected like an unknown flag.
				if (i + 1 < args.length)
				    onlyRealm = args[++i];
				else
				    throw new IllegalArgumentException (args[i]);
			} else {
			   	throw new IllegalArgumentException (args[i]);
			}
	   	   }
	   
		   if (useHTML) {
		   	out.println ("<HTML><HEAD><TITLE>");
		   	out.println ("REALM DUMP");
		   	out.println ("</TITLE></HEAD><BODY>");
		   	out.println ("<PRE>");
		   }

                   out.println(header(1, "Realm Dump"));
                   out.println("Produced:  " + new Date());

                   try {
                       // Without -realm every listed realm is dumped. In HTML mode a link list is
                       // printed first, and its targets match the anchors written before each
                       // realm.
                       if (onlyRealm == null) {
			   String	realms [] = Realm.list ();

			   if (useHTML) {
			   	int i;

		   		out.println ("</PRE><UL>");
           	       		for (i = 0; i < realms.length; i++)
		   			out.println ("<LI>" + href ("Realm",
						realms [i], realms [i]));
		   		out.println ("</UL><PRE>");
			   }
			   for (int i = 0; i < realms.length; i++) {
			       Realm r = Realm.get (realms [i]);
			       if (useHTML) {
			           out.println("</PRE><hr>");
		   	           out.println (anchor ("Realm", r));
		   	           out.println ("<PRE>");
	   		       }
			       dump (r, out);
			   }
			   if (useHTML) out.println ("</PRE><hr><PRE>");
		   } else
                       dump (Realm.get (onlyRealm), out);

                   } catch (Exception e) {
                       // The stack trace goes to the same output, the HTML is closed, and the
                       // statistics are skipped.
                       e.printStackTrace (out);
		       if (useHTML) out.println ("</PRE></BODY></HTML>");
                       return;
                   }

		   out.println (header (2, "Statistics") );
                   out.println ("  Realms = " + realmCount);
                   out.println ("  Users = " + userCount);
                   out.println ("  Groups = " + groupCount);
                   out.println ("  ACLs = " + aclCount);
		   if (useHTML) out.println ("</PRE></BODY></HTML>");
                   return;
           }

	private String header (int level, String msg)
	{
		StringBuffer	buf = new StringBuffer ();

		// In plain text, level 1 gets no prefix and level 3 becomes "**" plus a tab. In HTML,
		// "</PRE><H3>msg</H3><PRE>" closes and reopens the preformatted block around the heading.
		if (!useHTML) {
			for (int i = 1; i < level; i++)
				buf.append ("*");
			if (level != 1)
				buf.append ("\t");
		} else {
			buf.append ("</PRE><H").append (level).append (">");
		}
		buf.append (msg);
		if (useHTML) {
			buf.append ("</H").append (level).append (">")
			   .append ("<PRE>");
		}
		return buf.toString ();
	}

	private String header (int level, String what, String msg)
	{
		// In plain mode the prefix, an anchor that is then empty, is dropped.
		if (useHTML) msg = what + msg;
		return header (level, msg);
	}

	private String href (String resource, String r, String msg)
	{
		if (!useHTML) return msg;
		StringBuffer	buf = new StringBuffer ();

		// Produces "#Users-name"-style targets, which line up with the NAME values built by anchor
		// for the same resource and realm.
		buf.append ("<A HREF=\"#").append (resource)
		   .append ("-").append (r)
		   .append ("\">").append (msg).append ("</A>");
		return buf.toString ();
	}

	private String anchor (String resource, Realm r)
	{
		StringBuffer	buf = new StringBuffer ();

		if (!useHTML) return "";
		buf.append ("<A NAME=\"").append (resource)
		   .append ("-").append (r.getName ())
		   .append ("\">");
		return buf.toString ();
	}

	private String anchor (String resource, Realm r, String subname)
	{
		StringBuffer	buf = new StringBuffer ();

		if (!useHTML) return "";
		buf.append ("<A NAME=\"").append (resource)
		   .append ("-").append (r.getName ())
		   .append ("-").append (subname)
		   .append ("\">");
		return buf.toString ();
	}

	// exceptions thrown here are reported by doCommand

	private void dump (Realm r, PrintStream out) throws Exception
	{
		// With no selection flag given, all three sections are printed.
		boolean doAll = !doUsers && !doGroups && !doACLs;

		out.println (header (2, "Dump of Realm = " + r));
		if (useHTML) {
			out.println ("</PRE><P>You may click on links to:  ");
			if (doAll || doUsers) out.println (
					href ("Users", r.getName (),
						"individual Users,"));
			if (doAll || doGroups) out.println (
					href ("Groups", r.getName (),
						"Groups of users,"));
			if (doAll || doACLs) out.println (
					href ("ACLs", r.getName (),
						"Access Control Lists"));
			out.println (" in this realm.<PRE>");
		}
		if (doAll || doUsers) {
			out.println (header (3, anchor ("Users", r),
						"Individual Users"));
			dumpUsers (r, out);
		}
		if (doAll || doGroups) {
			out.println (header (3, anchor ("Groups", r),
						"Groups of Users (and other Groups)"));
			dumpGroups (r, out);
		}
		if (doAll || doACLs) {
			out.println (header (3, anchor ("ACLs", r),
						"Access Control Lists (ACLs)"));
			dumpACLs (r, out);
		}

		realmCount++;
	}

	private void dumpUsers (Realm r, PrintStream out)
	throws Exception
	{
		for (Enumeration e = r.getUserNames (); e.hasMoreElements (); ) {
			User	u = r.getUser ((String) e.nextElement ());
			dump (u, out);
		}
	}

	private void dumpGroups (Realm r, PrintStream out)
	throws Exception
	{
		for (Enumeration e = r.getGroupNames (); e.hasMoreElements (); ) {
			Group	g = r.getGroup ((String) e.nextElement ());
			dump (g, out);
		}
	}

	private void dumpACLs (Realm r, PrintStream out)
	throws Exception
	{
		for (Enumeration e = r.getAclNames (); e.hasMoreElements (); ) {
			Acl	a = r.getAcl ((String) e.nextElement ());
			dump (a, out);
		}
	}

        private void dump (User user, PrintStream out) throws Exception
        {
                out.print ("    User:  " + user);
		// Only SharedPasswordUser entries get their stored auth info, the plain password,
		// appended.
		if (user instanceof SharedPasswordUser)
			out.print (", password = "
				+ (String) user.getAuthInfo ());
		out.println ();
		userCount++;
        }

        private void dump (Principal p, PrintStream out) throws Exception
        {
		// Group members reach this overload through a Principal cast, so a nested group prints one
		// line instead of its own member list.
		if (p instanceof Group)
			out.println ("      Group:      " + p);
		else
			out.println ("      Principal:  " + p);
	}

        private void dump (Group g, PrintStream out) throws Exception
        {
		out.println ("    Group:  " + g);
		for (Enumeration e = g.members (); e.hasMoreElements (); )
			dump ((Principal) e.nextElement (), out);
		// Counts only groups listed by the realm, not groups seen as members.
		groupCount++;
        }

        private void dump (Acl a, PrintStream out) throws Exception
        {
		out.println ("    ACL:  " + a.getName ());
		out.println ("          " + a);
		aclCount++;
        }
}
