/*
 * Runs a command-line tool over one key store file: it parses flags, loads the store, runs one
 * command (list, clone, delete, selfcert, csr or certresp) against an entry named by alias, and
 * writes the whole store back only when that command changed it. lookupAlias and doSelfCert fill
 * the shared privateKey and chain fields, which later steps read, so a lookup must come before any
 * step that uses them. Prompts go through inputString, which records end of standard input in
 * endOfInput so that the confirmation loop in getX500Name can stop.
 */
package sun.security;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.util.Enumeration;
import java.util.Vector;

import sun.misc.BASE64Decoder;
import sun.security.pkcs.PKCS10;
import sun.security.ssl.KeyStore;
import sun.security.x509.CertAndKeyGen;
import sun.security.x509.X500Name;
import sun.security.x509.X509Cert;
import sun.security.x509.X509Key;

public final
class CertStore implements ExportControl {
    private CertStore () {}
    /**
     * Any exception from a command is printed, and the process exits with status 1.
     */
    public static void main (String[] args) {
	try {
	    new CertStore ().doCommands (args, System.out);
	} catch (Exception e) {
	    e.printStackTrace ();
	    System.exit (1);
	}
    }

    /* command-line options */

    private String		command = "list";
    private String		sigType = "MD5withRSA";
    private String		keyType = "RSA";
    private boolean		verbose = false;
    private int			keysize = 2048;
    private int			validity = 90;

    /**
     * Every command acts on this alias, except that clone reads its key and chain from original
     * instead.
     */
    private String		keystore, alias = "ssl-RSA-default";
    private String		original, filename;

    /**
     * These hold the entry found by the latest lookupAlias or doSelfCert call and are overwritten
     * on each one.
     */
    PrivateKey			privateKey;
    X509Cert			chain [];
    /**
     * Set by inputString when readLine returns null and never cleared afterwards.
     */
    private boolean		endOfInput;	// standard input has ended

    static final String		beginCert = "-----BEGIN CERTIFICATE-----";
    static final String		endCert = "-----END CERTIFICATE-----";

    private void doCommands (String argv[], PrintStream out) throws Exception
    {
	// Flags are read left to right, and later ones win, so "-list -delete" runs delete. A flag
	// that takes a value consumes the next argument through ++i. If that argument is missing, the
	// array access throws, and main reports it.
	for (int i = 0; i < argv.length; i++) {
	    if (argv[i].equalsIgnoreCase ("-list"))
		command = "list";
	    else if (argv[i].equalsIgnoreCase ("-certresp"))
	      { command = "certresp"; filename = argv[++i]; }
	    else if (argv[i].equalsIgnoreCase ("-clone"))
	      { command = "clone"; original = argv[++i]; }
	    else if (argv[i].equalsIgnoreCase ("-csr"))
	      { command = "csr"; filename = argv[++i]; }
	    else if (argv[i].equalsIgnoreCase ("-delete"))
		command = "delete";
	    else if (argv[i].equalsIgnoreCase ("-help"))
	      { usage (); return; }
	    else if (argv[i].equalsIgnoreCase ("-selfcert"))
		command = "selfcert";
	    else if (argv[i].equalsIgnoreCase ("-verbose"))
		verbose = true;
	    else if (argv[i].equalsIgnoreCase ("-keysize"))
		keysize = Integer.parseInt (argv[++i]);
	    else if (argv[i].equalsIgnoreCase ("-keytype"))
		keyType = argv[++i];
	    else if (argv[i].equalsIgnoreCase ("-signature"))
		sigType = argv[++i];
	    else if (argv[i].equalsIgnoreCase ("-validity"))
		validity = Integer.parseInt (argv[++i]);
	    else if (argv[i].equalsIgnoreCase ("-keystore"))
		keystore = argv[++i];
	    else if (argv[i].equalsIgnoreCase ("-alias"))
		alias = argv[++i];
	    else {
		// An unknown flag prints usage and exits with status 1 before the key store is touched.
		out.println ("Unrecognized flag:  " + argv [i]);
		usage ();
		System.exit (1);
	    }
	}

	// This check runs after the loop, so -keystore may appear anywhere among the flags.
	if (keystore == null) {
	    out.println ("must specify keystore");
	    System.exit (1);
	}

	boolean		storeIt = false;
	KeyStore	db = new KeyStore (
					AuthContext.getDefault (),
					AuthContext.getPassphraseIndex ());
	// Only a missing file is tolerated, and only for selfcert, which then starts from an empty
	// store. Other I/O errors propagate.
	try {
	    InputStream in = new FileInputStream (keystore);
	    db.load (in);
	    in.close ();
	} catch (FileNotFoundException e) {
	    if (!command.equals ("selfcert")) {
		System.out.println ("Keystore file does not exist:  "
										+ keystore);
		System.exit (1);
	    }
	}

	// Dump Database in long form to stdout
	if (command.equals ("list")) {
	    out.println ("** Dumping Key Store:  " + keystore);
	    out.println ("** " + db.size () + " entr"
		+ ((db.size () == 1) ? "y" : "ies"));

	    // Each alias is looked up in turn. An entry without a key or chain throws and ends the
	    // whole listing.
	    for (Enumeration e = db.listAliases ();
		    e.hasMoreElements ();
		    /* null */) {
		String	s = (String) e.nextElement ();

		lookupAlias (db, s);
		out.println ("ALIAS:  " + s);
		out.println ("CERT CHAIN, length = " + chain.length + ":");
		for (int i = 0; i < chain.length; i++) {
		    if (verbose)
			out.println ("chain [" + i + "] = "
				+ chain [i].toString (verbose));
		    else
			out.println (
				  chain [i].getPublicKey ().getAlgorithm ()
				+ " key\n" + "  for <"
				+ chain [i].getSubjectName ()
				+ ">\n  by <"
				+ chain [i].getIssuerName ()
				+ ">");
		}
		out.println ("PRIVATE KEY:  " + privateKey);
		out.println ();
	    }
	} else if (command.equals ("clone")) {
	    // Copies the key and chain of original under alias, replacing whatever alias held before.
	    lookupAlias (db, original);
	    db.replaceAlias (alias, privateKey, chain);
	    storeIt = true;

	} else if (command.equals ("delete")) {
	    // The lookup runs before the prompt, so a missing alias fails without asking. The "no"
	    // default means an empty line or closed input keeps the entry.
	    lookupAlias (db, alias);

	    // Need to be conservative, lest we delete by accident
	    String s = inputString (new DataInputStream (System.in),
		    "Please type \"yes\" to delete alias <" + alias + ">",
		    "no");
	    if (s.equalsIgnoreCase ("yes")) {
		db.deleteAlias (alias);
		storeIt = true;
	    } else
		System.out.println ("... alias not deleted.");

	} else if (command.equals ("selfcert")) {
	    // Any exception from lookupAlias is taken to mean the alias is absent, and that triggers
	    // key generation.
	    try {
		lookupAlias (db, alias);
		System.out.println (
			" ... selfcert not created, alias already exists");
	    } catch (Exception e) {
		// then we need to self-cert
		doSelfCert ();
		db.replaceAlias (alias, privateKey, chain);
		storeIt = true;
	    }
	} else if (command.equals ("csr")) {
	    // The request is signed with this entry's private key and built from its first
	    // certificate.
	    lookupAlias (db, alias);
	    doCertReq (filename);

	} else if (command.equals ("certresp")) {
	    // doCertResponse compares against chain[0], so this lookup must come first to load the
	    // entry's current public key.
	    lookupAlias (db, alias);
	    db.replaceAlias (alias, privateKey, doCertResponse (filename));
	    storeIt = true;
	}

	// The file is rewritten in full. list and csr never set storeIt, so they leave it unchanged.
	if (storeIt) {
	    System.out.println ("[Saving " + keystore + "]");
	    OutputStream storeOut = new FileOutputStream (keystore);
	    db.store (storeOut);
	    storeOut.close ();
	}
    }

    private void usage () throws Exception
    {
	System.out.println ("usage [command] [options] "
			+ " [-alias name] -keystore /path/to/keystore.db");
	System.out.println ("  commands are -list (default) -clone "
			+ "-csr -delete -selfcert -certresp");
	System.out.println ("  options are -keysize -keytype "
			+ "-verbose -signature");
    }

    /**
     * Generate a self-signed certificate.  Default options are for RSA-2048
     * keys with MD5withRSA signatures.
     */
    private void doSelfCert () throws Exception
    {
	// The name is prompted for before the keys are generated, so the user may spend time answering
	// before a slow generation runs.
	X500Name	n = getX500Name ();
	CertAndKeyGen	akg = new CertAndKeyGen (keyType, sigType);

	System.out.println ("Generating " + keysize
	    + " bit " + keyType + " keys for "
	    + sigType + " self-signed certificate");
	akg.generate (keysize);

	privateKey = akg.getPrivateKey ();
	chain = new X509Cert [1];

	// For example, the default of 90 days becomes 90 * 86400 = 7,776,000 seconds. The product is
	// an int, so values above 24855 days overflow.
	chain [0] = akg.getSelfCert (n,
	  /* the validity period is passed in seconds; "validity" is in days */
	    validity * (24 * 60 * 60));
    }

    /**
     * Generate a CSR for a self-signed certificate.  Reads a bunch of
     * data to form the header, and writes it to a file which can then
     * be submitted to some certificate authority for signing.
    */
    private void doCertReq (String keyfile) throws Exception
    {
	DataInputStream	in = new DataInputStream (System.in);
	// The output file is created, or truncated, before any prompt is shown.
	PrintStream		out = new PrintStream (
				new FileOutputStream (keyfile));
        // The certificate's public key must be an X509Key, or this cast throws.
        PKCS10		request =
            new PKCS10 ((X509Key) chain [0].getPublicKey ());
	X500Name		x500Name;
	String			webmaster, webmasterName, webmasterEmail,
				webmasterPhone;

	// first sign the name and public key.
	request.encodeAndSign (chain[0].getSigner (
		chain[0].getIssuerAlgorithmId (), privateKey));

	// Get some info about the user -- we don't know what fields
	// the CA requires, so this should be generous!
	x500Name = chain [0].getSubjectName ();

	webmasterName =
		inputString (in, "Who is the Webmaster for this site?",
		    "unknown");
	// The default e-mail is "webmaster@" followed by the certificate's common name.
	webmaster = "webmaster@" + x500Name.getCommonName ();
	webmasterEmail = inputString (in,
		"What is the E-Mail address of this webmaster?", webmaster);
	webmasterPhone =
		inputString (in, "What is the phone number of this webmaster?",
		    "unknown");

	out.println ("Webmaster Name:\t\t" + webmasterName);
	out.println ("Webmaster E-Mail:\t" + webmasterEmail);
	out.println ("Webmaster Telephone:\t" + webmasterPhone);
	out.println ();

	// server software headers
	out.println ("Server Software:\tJava Web Server");
	out.println ("Server Version:\t\t1.0 Alpha4");
	out.println ();

	out.println ("Common Name:\t\t" + x500Name.getCommonName ());
	out.println ("Organizational Unit:\t" + 
					x500Name.getOrganizationalUnit ());
	out.println ("Organization:\t\t" + x500Name.getOrganization ());
	out.println ("Locality:\t\t" + x500Name.getLocality ());
	out.println ("State:\t\t\t" + x500Name.getState ());
	out.println ("Country:\t\t" + x500Name.getCountry ());
	out.println ();

	// The encoded request is printed after the plain-text header lines.
	request.print (out);
	out.close ();

	System.out.println ("... wrote cert request into " + keyfile);
	System.out.println ("Submit this to your certificate authority.");
    }

    /**
     * Import a reply to a certificate signing request and move beyond
     * the CSR state.  Use the public part of the key pair to verify
     * the signature.
     */
    private X509Cert [] doCertResponse (String keyfile) throws IOException
    {
        // Only the first PEM certificate block in the file is read.
        X509Cert topCert = importPEM (new FileInputStream (keyfile));
	Vector v = new Vector (2);

	v.addElement (topCert);

	// Now verify CA chain up to a self-signed root, using only
	// issuer certificates known to VeriSign.

	X509Cert t, issuer;
	// Walks from the imported certificate up to a self-signed root, where subject equals issuer.
	// Each issuer is found by name in a fixed list, and the child's signature is checked with that
	// issuer's key. For example, a leaf signed by an intermediate signed by a root yields [leaf,
	// intermediate, root]. A self-signed top certificate skips the loop and yields a chain of one.
	for (t = topCert;
	    !t.getSubjectName ().equals (t.getIssuerName ());
	    t = issuer) {

	    // verify names match.
	    issuer = VeriSign.getCert (t.getIssuerName ());
	    // An issuer name missing from the list ends the import with a SecurityException.
	    if (issuer == null)
		throw new SecurityException ("unsupported CA, "
			+ t.getIssuerName ());

	    // verify certificate/public key?
	    t.verify (issuer.getPublicKey ());

	    // it's OK too
	    v.addElement (issuer);
	}

	X509Cert result[] = new X509Cert [v.size ()];

	for (int i = 0; i < v.size (); i++)
		result [i] = (X509Cert) v.elementAt (i);
	
	// The reply must certify the same public key as the stored entry, so that the key pair in the
	// store matches the new chain.
	if (!result [0].getPublicKey ().equals (chain [0].getPublicKey ()))
		throw new SecurityException (
			"imported cert chain does not use the right public key");
	return result;
    }


    // Look up Java Security objects
    private void lookupAlias (KeyStore db, String alias) throws Exception
    {
	// Both fields are assigned before the null check, so a failed lookup still leaves them
	// overwritten.
	privateKey = db.getPrivateKey (alias);
	chain = db.getCertificateChain (alias);
	if (privateKey == null || chain == null)
		throw new Exception ("Alias <" + alias + "> has no value");
    }

    // Prompt for the parts of the X.500 name until the user confirms them or input ends
    private X500Name getX500Name () throws IOException
    {
	// Each pass reuses the previous answers as defaults, so the user only retypes the wrong
	// fields.
	DataInputStream	in = new DataInputStream (System.in);
	X500Name		n;
	String		s;

	String		OU = "Test and Evaluation Only";
	String		O = "Unknown";
	String		L = "Unknown";
	String		S = "Unknown";
	String		C = "Unknown";
	// Looking up the local host name can throw UnknownHostException, which leaves this method as
	// an IOException.
	String		guess = InetAddress.getLocalHost ().getHostName ();

	for (;;) {
	    guess = inputString (in,
			"What is the fully qualified DNS name of the SSL server?",
			guess);
	    O = inputString (in, "What is the name of your organization?", O);
	    OU = inputString (in,
			"What is the name of your organizational unit?", OU);
	    L = inputString (in, "What is the name of your City or Locality?",
		L);
	    S = inputString (in, "What is the name of your State or Province?",
		S);
	    C = inputString (in,
		"What is the two-letter country code for this unit?", C);

	    n = new X500Name (guess, OU, O, L, S, C);

	    // Only "yes", in any case, accepts the name. An empty line gives "no" and repeats every
	    // prompt.
	    s = inputString (in, "Is <" + n + "> correct?", "no");
	    if (s.equalsIgnoreCase ("yes"))
		break;
	    // Without this check, closed input would loop forever, because every prompt returns its
	    // default and the confirmation defaults to "no".
	    if (endOfInput)
		throw new EOFException ("input ended before <" + n
			+ "> was confirmed");
	}
	System.out.println ();
	return n;
    }


    // Prompt for a value:  returns the value, or the specified default
    private String inputString (DataInputStream in, String prompt,
	String defaultValue)
    throws IOException
    {
	System.out.println (prompt);
	System.out.print ("  [" + defaultValue + "]:  ");
	System.out.flush ();
	String s = in.readLine ();
	// A null from readLine marks end of input. Both null and an empty line fall back to the
	// default.
	if (s == null)
		endOfInput = true;
	if (s == null || s.equals (""))
		s = defaultValue;
	return s;
    }



    /**
     * Skips lines until one equals the BEGIN marker exactly, with no trimming. It then
     * concatenates lines until the END marker and decodes them as base64 into one certificate.
     */
    static X509Cert importPEM (InputStream in0) throws IOException
    {
	StringBuffer sb = new StringBuffer (1024);
        DataInputStream in = new DataInputStream (in0);
	String s;

	while ((s = in.readLine ()) != null) {
	    if (s.equals (beginCert))
		break;
	}
	// Reaching end of input before either marker throws, so a truncated file is rejected.
	if (s == null)
	    throw new IOException ("missing BEGIN CERTIFICATE");
	while ((s = in.readLine ()) != null) {
	    if (s.equals (endCert))
		break;
	    sb.append (s);
	}
	if (s == null)
	    throw new IOException ("missing END CERTIFICATE");

	byte data [] = (new BASE64Decoder ()).decodeBuffer (sb.toString ());
	return new X509Cert (data);
    }
}
