/*
 * Maps URL path prefixes, or proxy scheme names, to string targets. A plain table of normalized
 * names serves get, save and paths, while a RegexpPool of wildcard patterns serves match. put
 * normalizes the name, stores it in both, and appends '*' so that a prefix matches everything
 * below it; match then accepts a hit only at a path-segment boundary. matchAlias handles '/~user'
 * paths by splicing the user name into the target, and load replaces every rule from a properties
 * source.
 */
package sun.server.http;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import sun.server.misc.REException;
import sun.server.misc.RegexpPool;

import sunw.server.util.ExProperties;

/**
 * Rules associate labels with things.
 *
 * Lookups based on regexp pattern match rules.
 */
class Rules {
    
    private Hashtable table = new Hashtable();
    private RegexpPool rules = new RegexpPool();

    public Rules() {}

    public Rules(InputStream is) throws IOException {
        load(is);
    }
    
    public Rules(String filename) throws IOException {
        load(filename);
    }

    public void load(String filename) throws IOException {
        InputStream is;
        is = new BufferedInputStream(new FileInputStream(filename));
        load(is);
        is.close();
    }
    
    public synchronized void load(InputStream is) throws IOException {
        ExProperties p = new ExProperties();
        p.load(is);
        load(p);
    }
    
    // maps proto://host:port/path -> targets
    public synchronized void load(ExProperties p) {
	// Loading replaces rather than adds to the existing rules.
	clear();
        for (Enumeration e = p.keys(); e.hasMoreElements(); ) {
            String name = (String)e.nextElement();
	    String target = (String)p.get(name);
            if (target != null) {
		// An entry whose pattern the pool rejects is skipped silently, so one bad line does not
		// stop the load.
		try {put(name, target.trim());} catch (REException ex) {}
	    }
	}
    }
    
    public synchronized String put(String name, String target) throws REException {
        String nname = normalize(name);
	    Object ntarget = target(target);
	// add name* -> target so that things like /images/x/y.gif match with /images -> ./path
	if (nname.charAt(0) != '*')
		rules.add(nname + "*", new RulesRegexpTarget(nname, ntarget));
	else
		rules.add(nname, new RulesRegexpTarget(nname, ntarget));
        // The table keeps the raw target string, while the pool holds the result of target(); the
        // previous table value is returned.
        return (String)table.put(nname, target);
    }

    public synchronized String get(String name) {
        return (String)table.get(normalize(name));
    }

    public synchronized String remove(String name) {
        name = normalize(name);
        rules.delete(name + "*");
        return (String)table.remove(name);
    }

    /**
     * Lookup the remainder of the url path given a matching path prefix.
     */
    public synchronized RulesOutput match(String path) {
        // Restarts the pool's iteration, so matchNext yields candidates from the beginning.
        rules.reset();
        RulesOutput output;
        while ((output = (RulesOutput)rules.matchNext(path)) != null) {
            if (output.path.equals("/"))
            	return output;
            // do some checking to make sure we match a file or directory name
            String rest = output.rest;
            // Accepts only whole segments. With a rule /images, the path /images/x.gif leaves rest
            // /x.gif and is accepted, but /imagesfoo leaves rest foo and is skipped so the next
            // candidate is tried; the root rule / accepts anything.
            if (rest.length() == 0 || rest.charAt(0) == '/')
            	return output;
            else continue;
        }
        return null;
    }
    
    /**
     * Lookup the remainder of the url path given a matching alias.
     */
    public synchronized RulesOutput matchAlias(String path) {
        rules.reset();
        Object res = null;
        Object macro = null;
        String alias;
        
        // Paths without /~ are handed to the ordinary prefix match.
        if (!path.startsWith("/~")) return match(path); // only match aliases

        // must be an '~' path
        RulesOutput output = (RulesOutput)rules.matchNext(path);
        if (output == null) return null;
        
        // For /~bob/pub/a.html, uname is bob and rest is /pub/a.html; for /~bob, rest is null.
        alias = path.substring(path.indexOf("~")+1, path.length());
        int i = alias.indexOf("/");
        String uname, rest;
        if (i != -1) {
            uname = alias.substring(0, i);
            rest = alias.substring(i, alias.length());
        } else {
            uname = alias.substring(0, alias.length());
            rest = null;
        }
        
        StringBuffer redirectPath = new StringBuffer();
        // place uname into output.rest and unify
        String target = (String)output.target;
        // When the target holds '$', it is rebuilt as the text before '$', then uname, then the
        // text after the five characters starting at '$', then rest; a target without '$' is
        // returned unchanged.
        i = target.indexOf("$");
        if (i != -1) {
            String t1 = target.substring(0, i);
            String t2 = target.substring(i+5, target.length());
            redirectPath.append(t1);
            if(uname != null)
                redirectPath.append(uname);
            redirectPath.append(t2);
            if(rest != null)
                redirectPath.append(rest);
            output.target = redirectPath.toString();
            output.rest = null;
        }
       
	return output;

    }

    public synchronized void save(String filename, String header) throws IOException {
        ExProperties p = new ExProperties();
        for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
            String name = (String)e.nextElement();
            p.put(name, table.get(name));
        }
        p.save(filename, header);
    }

    public Enumeration paths() {
        return table.keys();
    }

    public synchronized void clear() {
        // A fresh pool is built instead of deleting entries one by one.
        rules = new RegexpPool();
	table.clear();
    }
    
    private static String normalize(String path) {
        // Every /~ name collapses to the single key /~, and names ending in :// are kept as given.
        if( path.startsWith("/~"))
            return "/~";
        if(isProxy(path))
            return path;
        int len = path.length();
	if (len == 0) return path;
        char[] start = new char[len];
        path.getChars(0, len, start, 0);
        char[] end = new char[len];
        int e = 0;
        int s = 0;
        char ch = start[s++];
        end[e++] = ch;
        // Runs of slashes collapse to one: //a//b/ yields /a/b/ here, and the trailing slash is
        // dropped below to give /a/b, while a lone / stays /.
        while (s < len) {
            if (ch == '/') { 
                ch = start[s++];
                if (ch != '/') 
                    end[e++] = ch;
            } else 
                end[e++] = ch = start[s++];
        }
        if ((e > 1) && (end[e-1] == '/')) {
            e--;
	}
        return new String(end,0,e);
    }

    public synchronized String toString() {
	return rules.toString();
    }

    // Subclasses may override this to convert the target string;
    // by default the target is the string itself.
    protected Object target(String t) {
	return t;
    }
    /**
     * Names that end in :// are treated as proxy rules and are not normalized.
     */
    private static boolean isProxy(String host)
    {
        if(host.endsWith("://"))
            return true;
        else
            return false;
    }
}
