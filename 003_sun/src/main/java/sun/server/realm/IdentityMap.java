/*
 * Keeps each identity as one file in a directory. addIdentity writes the name, the info, a
 * "Properties:" line, one key=value line per entry of this map's own hashtable, a "Certificate:"
 * line and then the encoded first certificate. The static getIdentity reads these back in the same
 * order and builds a new IdentityMap around the decoded certificate. identities and size list the
 * directory on each call, so they reflect whatever files are there rather than any cached state.
 */
package sun.server.realm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Certificate;
import java.security.Identity;
import java.security.IdentityScope;
import java.security.KeyManagementException;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import sun.security.x509.X509Cert;

/**
 *
 * For each Identity there will be a file in the dir directory.
 * The name of the file is derived from the name of the identity, and the file
 * holds the name, info and properties, followed by the encoded certificate.
 * Letters and digits of the name are kept in the file name; other characters
 * are replaced by two hex characters.
 *
 */
public
class IdentityMap
extends IdentityScope {
    File dir;
    Hashtable hashtable;
    protected
    IdentityMap(String name) { super(name); }
    public
    IdentityMap(String name, Certificate cert, Hashtable hash, String dirnm)
    throws IOException, KeyManagementException {
            super(name);
            // The directory is assigned inside the test, so a null or non-directory name fails
            // before the hashtable is stored or the certificate added.
            if ((dirnm == null) || (!((dir = new File(dirnm)).isDirectory()))) {
                    throw new IOException(dirnm + " is not a directory.");
            } else {
                    hashtable = hash;
                    addCertificate(cert);
            }
    }
    public
    Enumeration identities() {
            Vector here = new Vector();
            String [] files = dir.list();
            // Files that cannot be read or are empty throw here and are skipped, so this can
            // return fewer names than size() counts.
            for (int i = 0; i < files.length; i++) {
                    try {
                            File f = new File(dir, files[i]);
                            FileInputStream fis = new FileInputStream(f);
                            DataInputStream dis = new DataInputStream(fis);
                            here.addElement(dis.readLine().trim()); // this is the name
                            dis.close(); fis.close();
                    } catch (Exception E) { ;}
            }
            return here.elements();
    }
    public
    int size() {
            // Counts every entry in the directory, readable identity file or not.
            return dir.list().length;
    }
    public
    Certificate getCertificate() { return certificates()[0]; }
    public
    Hashtable getHashtable() {
            return hashtable;
    }
    public
    void addIdentity(Identity id)
    throws KeyManagementException {
            File idf = new File(dir, idToFile(id.getName()));
            FileOutputStream fos = null;
            DataOutputStream dos = null;
            // Names whose encoded forms agree up to the 30-character limit map to the same file,
            // so a second such name is rejected here.
            if (idf.exists()) {
                    throw new KeyManagementException("Identity already exists.");
            } else {
                    try {
                            fos = new FileOutputStream(idf);
                            dos = new DataOutputStream(fos);
                            dos.writeBytes(id.getName()+"\n");
                            dos.writeBytes(id.getInfo()+"\n");
                            dos.writeBytes("Properties:\n");
                            if (hashtable != null) {
                                    Enumeration enumn = hashtable.keys();
                                    while (enumn.hasMoreElements()) {
                                            Object key;
                                            // The properties written come from this map's
                                            // hashtable, not from the identity being added.
                                            dos.writeBytes((key=enumn.nextElement())+"="+ hashtable.get(key) + "\n");
                                    }
                            }
                            Certificate certs[] = id.certificates();
                            dos.writeBytes("Certificate:\n");
                            // Only the first certificate is stored; an identity with none raises
                            // an index error, which becomes the KeyManagementException below.
                            certs[0].encode(dos);
                            fos.flush(); fos.close();
                            dos.flush(); dos.close();
                    } catch (Exception E) {
                            Realm.logError(E, "Failed to write Identity file " + idf);
                            throw new KeyManagementException("Failed to write Identity file successfully.");
                    }
            }
    }
    public
    Identity getIdentity(String name) {
            // Any failure, including a directory that no longer exists, is reported as a null
            // result.
            try { return getIdentity(name, dir.toString()); }
            catch (Exception E) { return null; }
    }
    public static
    Identity getIdentity(String name, String dirName)
    throws IOException {
            if ((dirName == null) || (!((new File(dirName)).isDirectory()))) {
                    throw new IOException(dirName + " is not a directory.");
            }
            Identity id = null;
            File idf = new File(new File(dirName), idToFile(name));
            if (!idf.exists()) {
                    return id;
            } else {
                    FileInputStream fis = null;
                    try {
                            fis = new FileInputStream(idf);
                            DataInputStream dis = new DataInputStream(fis);
                            X509Cert cert = new X509Cert();
                            // Check to make sure that name is what we think it is.
                            String line;
                            // Guards against a file reached through a shared encoded name but
                            // holding a different identity.
                            if (!(line = dis.readLine().trim()).equals(name)) {
                                    return null;
                            } else {
                                    IdentityMap idn = new IdentityMap(name);
                                    idn.setInfo(dis.readLine());
                                    dis.readLine(); // Properties
                                    idn.hashtable = new Hashtable();
                                    int eq = 0;
                                    // eq starts at 0 only to enter the loop, which stops at the
                                    // first line without '=', normally the "Certificate:" line, so
                                    // the certificate decode starts right after it. Reaching end
                                    // of file first gives a null line and the exception handler
                                    // returns null.
                                    while (eq != -1) {
                                            line = dis.readLine();
                                            // Splitting at the first '=' keeps any later '='
                                            // inside the value.
                                            eq = line.indexOf("=");
                                            if (eq != -1)
                                                    idn.hashtable.put(line.substring(0, eq),
                                                    line.substring(eq+1, line.length()));
                                    }
                                    cert.decode(dis);
                                    idn.addCertificate(cert);
                                    // Setting dir lets the returned map act as a scope over the
                                    // same directory.
                                    idn.dir = new File(dirName);
                                    return idn;
                            }
                    }  catch (Exception E) {
                            Realm.logError(E, "failed to get identity " + idf.toString());
                            return null;
                    } finally {
                            if (fis != null) fis.close();
                    }
            }
    }
    public
    Identity getIdentity(PublicKey key) { return null; }
    public
    void removeIdentity(Identity id) {
            File idf = new File(dir, idToFile(id.getName()));
            // An identity with no file is ignored.
            if (idf.exists()) idf.delete();
    }
    /**
     * Builds the file name used by both addIdentity and getIdentity.
     */
    private static String idToFile(String name) {
            char[] here = name.toCharArray();
            int len = name.length();
            char[] there = new char[30];
            int t = 0;
            for (int x = 0; x < len; x++) {
                    if (Character.isLetterOrDigit(here[x])) {
                            there[t++] = here[x];
                    } else {
                            // OR-ing 0x100 forces three hex digits so substring(1) always leaves
                            // exactly two, keeping the leading zero; for '.' (0x2e) this gives
                            // "12e" then "2e", so "a.b" becomes "a2eb".
                            char[] bits = Integer.toHexString(0x100 | (here[x] & 0xff)).substring(1).toCharArray();
                            there[t++] = bits[0];
                            there[t++] = bits[1];
                    }
                    // Stopping once t passes 28 leaves room for at most one more two-character
                    // escape, so t never exceeds 30.
                    if (t > 28) x = len;
            }
            // Padding with spaces then trimming returns only the characters written.
            for (; t < 30; t++) there[t] = ' ';
            return String.valueOf(there).trim();
    }
}
