package sun.security;

import java.awt.Frame;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Dictionary in which each key can be set once and is never removed or enumerated. A missing key
 * may be supplied by trustedGet.
 */
public
class AuthContext extends Dictionary {
    protected AuthContext() {}

    /*
     * Process global default context, made at its first use unless set before.
     */
    private static AuthContext processContext;

    /**
     * Sets the default context object.
     */
    public static synchronized void setDefault(AuthContext context) {
        // Can succeed only once, and only before the first getDefault, because getDefault creates
        // the instance.
        if (processContext != null)
            throw new SecurityException("AuthContext already set");
        if (context == null)
            throw new NullPointerException("AuthContext.setDefault");
        processContext = context;
    }

    /**
     * Returns the default authentication context which will be used by
     * all processes.
     */
    public static synchronized AuthContext getDefault() {
	SecurityManager sm;
	// Needs properties access when a security manager is installed. The first call creates the
	// shared instance.
	if ((sm = System.getSecurityManager()) != null) {
	    sm.checkPropertiesAccess();
	}
        if (processContext == null)
            processContext = new AuthContext();
        return processContext;
    }

    private Hashtable context = new Hashtable();

    public int size() {
        return context.size();
    }

    public boolean isEmpty() {
        return context.isEmpty();
    }

    /**
     * keys, elements and remove always throw, so entries can only be read by key.
     */
    public Enumeration keys() {
        throw new IllegalArgumentException("method unsupported");
    }

    public Enumeration elements() {
        throw new IllegalArgumentException("method unsupported");
    }

    // removing objects from an AuthContext is unsupported.
    public Object remove(Object key) {
        throw new IllegalArgumentException("method unsupported");
    }

    /**
     * The first value stored for a key wins and later puts are ignored. The result is always null,
     * not the previous value. Hashtable throws NullPointerException for a null key or value.
     */
    public final Object put(Object key, Object value) {
        // only allow first set to succeed.
        if (context.get(key) == null)
            context.put(key, value);
        return null;
    }

    /**
     * A value from trustedGet is cached, so the passphrase is prompted for once per key. A null
     * answer is not cached, so the next get prompts again.
     */
    public final Object get(Object key) {
        Object v = context.get(key);
        if (v == null) {
            v = trustedGet(key);
            if (v != null) context.put(key, v);
        }
        return v;
    }


    /** may only be set once **/
    private TrustDecider decider;

    /**
     * Null is ignored, and once a decider is set it cannot be replaced.
     */
    public final void setTrustDecider(TrustDecider td) {
        if (td != null && decider == null)
            decider = td;
    }

    /**
     * Return the TrustDecider, if set
     */
    public final TrustDecider getTrustDecider() {
        return decider;
    }


    /*
     * Returns the key under which the passphrase is looked up.
     * Requires properties access.
     */
    public static Object getPassphraseIndex() {
	SecurityManager sm;
	if ((sm = System.getSecurityManager()) != null) {
	    sm.checkPropertiesAccess();
	}
	return passphraseIndex;
    }

    /**
     * trustedGet compares keys with ==, so only this exact object triggers the prompt.
     */
    private final static Object passphraseIndex = new Object();
    private static boolean useGUI = true;

    protected Object trustedGet(Object key) {
        // prompt for the passphrase when it is asked for
        if (key == passphraseIndex) {
            String prompt = "server keys";
            if (useGUI)
                return getPassphraseGUI(prompt);
            else
                return getPassphraseTTY(prompt);
        }
        return null;
    }


    private Object getPassphraseTTY(String  prompt)
    {
        try {
            System.out.println("Please enter passphrase for " + prompt + ":");
            System.out.print("Enter Passphrase:  ");
	    System.out.flush ();
            // Reads one line. At end of input the result is null.
            return (new DataInputStream(System.in)).readLine();
	} catch (IOException e) {
	    return (null);
	}
    }

    /**
     * This routine allows the user to enter a key password
     */

    private Object getPassphraseGUI(String prompt)
    {
	try {
	    Frame parent = new Frame();
	    PassphraseDialog ppd = new PassphraseDialog(parent,
		"Passphrase for " + prompt + ":");
	    parent.dispose();	// else the window keeps the program running
	    return (ppd.getPassText());
	} catch (Exception e) {
	    System.out.println("unable to get passphrase");
	    e.printStackTrace();
	    return (null);
	}
    }
}
