package sun.server.security;

import java.io.IOException;
import java.net.URL;
import java.security.Certificate;
import java.security.Identity;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;

import sun.security.pkcs.PKCS7;
import sun.security.x509.X509Cert;
import sun.server.realm.IdentityMap;
import sun.tools.jar.JarVerifierStream;

import sunw.server.util.ExProperties;

/**
 * Handles system managed certificates and its access control list.
 */
public class CertificateManager
{

  private IdentityMap        certificateMap;
  private Vector             nameList;
  private ServletAclInfo     aclInfo;

  public CertificateManager()
  {
    trace ("certpath = " + getCertPath());
    nameList = new Vector();
    aclInfo  = new ServletAclInfo (true, this);
    ServletSecurity sm = (ServletSecurity) System.getSecurityManager();
    // An installed security manager is given this ACL info, so its checks use this manager's
    // certificates.
    if (sm != null)
      sm.setAclInfo (aclInfo);
  }

  /**
   * Load an archive and extract the certificate.
   * @param aname The complete URL of the archive
   */
  public Certificate getCertificate (String aname)
    throws IOException
  {
    URL base = new URL (aname);
    // Once we have a URL, we can create a new JAR-verifying stream
    JarVerifierStream jv = new JarVerifierStream(base.openStream());
    // And we open it as an archive. But we "gobble-down" all the
    // entries without doing anything with them, so that the
    // verifier stream can gather all the blocks.
    ZipEntry ze;
    byte [] bufin = new byte [1024];
    // We read the entire archive. This is not very good on big
    // archives. But to be able to extract the signature blocks,
    // we have to go through the ZipEntries.
    while ((ze=jv.getNextEntry()) != null) {
      int read;
      // Each entry must be read to its end, because the verifier stream only gathers the signature
      // blocks as the archive data passes through it.
      while ((read=jv.read(bufin, 0, bufin.length)) != -1) {
	// gobble
      }
      jv.closeEntry();
    }
    // Use the first signature block.
    Enumeration blocks = jv.getBlocks();
    // An archive with no signature block gives null here, not an exception.
    if (blocks.hasMoreElements()) {
      PKCS7 block = (PKCS7) blocks.nextElement();
      X509Certificate ca[] = block.getCertificates();
      // we return only the first certificate of the block
      try {
	// Only the first certificate of the first block is used. Any later certificates in the block
	// are ignored.
	return new X509Cert(ca[0].getEncoded());
      } catch (CertificateEncodingException e) {
	throw new IOException(e.getMessage());
      }
    }
    return null;
  }

  /**
   * Add a user with its certificate.
   */
  public void addCertificate (String user, Certificate cert)
    throws IOException
  {
    try {
      aclInfo.addUser (user);
      IdentityMap id = new IdentityMap (user, cert, null,
					getCertPath());
      // When no trusted user was loaded, the first added identity becomes the map itself, and
      // later users are added to it. This identity is then added to itself on the next line.
      if (certificateMap == null) // no trusted user loaded: map the directory through this one
	certificateMap = id;
      certificateMap.addIdentity(id);
      nameList.addElement (user);
    } catch (Exception e) {
      throw new IOException (e.getMessage());
    }
  }

  /**
   * Remove certificate
   */
  public void removeCertificate (String user) throws IOException {
    if (user.equals("admin"))
       throw new IOException("admin user cannot be removed");
    trace ("Removing certificate " + user);
    try {
      Identity id = certificateMap.getIdentity (user);
      if (id == null) {
	trace ("Certificate " + user + " not found");
	throw new IOException ("Certificaite '" + user +
			       "' not found");
      }
      // The realm user is removed first. If that throws, the identity and the name list stay
      // unchanged.
      aclInfo.removeUser (user);
      certificateMap.removeIdentity (id);
      nameList.removeElement (user);
    } catch (Exception e) {
      throw new IOException (e.getMessage());
    }
  }

  /**
   * Find user certificate.
   * @return the user name, or null if no user has this certificate
   */
  public String findCertificate (Certificate cert)
  {
    String ret = null;
    trace ("Trying to find certificate: " + cert.toString());
    // This is a linear scan in list order. If two users hold equal certificates, the one listed
    // first is returned.
    for (Enumeration e = nameList.elements(); e.hasMoreElements();) {
      String user = (String) e.nextElement();
      trace ("Fetching " + user);
      IdentityMap id = (IdentityMap) certificateMap.getIdentity (user);
      Certificate c = id.getCertificate();
      trace ("Found " + c.toString());
      if (cert.equals(c))
	{
	  ret = user;
	  break;
	}
    }
    return ret;
  }

  /**
   * List all names.
   */
  public Enumeration
    listNames()
  {
    return (nameList.elements());
  }

  /**
   * List name and Distinguished Name of certificate.
   * @return table with DN (value) indexed by usernames (keys)
   */
  public Hashtable
    listAll()
  {
    Hashtable ret = new Hashtable();
    for (Enumeration e = nameList.elements();
	 e.hasMoreElements();) {
      String key = (String) e.nextElement();
      trace ("Key: " + key);
      Identity id = certificateMap.getIdentity (key);
      Certificate [] cl = id.certificates();
      // Only the principal of the first certificate is reported.
      Principal p = cl[0].getPrincipal();
      String s = p.toString();
      ret.put (key, s);
      trace ("Value: " + s);
    }
    return (ret);
  }

  /**
   * Load certificate properties. Merge with info read from realm
   */
  public void
    load (ExProperties prop)
  {
    String tn;

    // Without cert.trusted nothing is loaded, and the map keeps its current value.
    if ((tn = (String) prop.get ("cert.trusted")) == null) {
      return;
    }
    try {
      trace ("cert.trusted=" + tn);
      // Names are split on commas or spaces, and duplicates are skipped. For example, "admin,
      // bob,admin" gives [admin, bob].
      StringTokenizer st = new StringTokenizer (tn,", ", false);
      while (st.hasMoreTokens()) {
      	String s = st.nextToken();
      	if (!nameList.contains(s))
      		nameList.addElement (s);
      }
      trace ("name list is " + nameList.toString());
      // The first name in the list selects the identity map that covers the whole certificate
      // directory. The other identities it holds are then appended to the name list.
      certificateMap = (IdentityMap)
	IdentityMap.getIdentity ((String) nameList.firstElement(),
				 getCertPath());
      trace ("Cert map is " + certificateMap.toString());
      for (Enumeration e = certificateMap.identities();
	   e.hasMoreElements();) {
	String s = (String) e.nextElement();
	if (!nameList.contains (s))
	  nameList.addElement (s);
      }
    } catch (Exception e) {
      System.out.println ("Error loading property file");
      System.out.println ("cert.trusted=" + tn);
    }
  }

  private String getCertPath() {
    return System.getProperty("java.server.dir.certificate");
  }

  /** Debug output; disabled. */
  private void trace (String s) { }
}
