/*
 * Loads servlet classes from a local directory or from a remote URL, going to the system loader
 * first. URL loaders are cached in a static table keyed by URL, while directory loaders are built
 * new on every request. A class the system cannot supply goes to findClassLocal, which first reads
 * the source as a signed JAR and falls back to a plain class file when that throws an IOException.
 * A class from a JAR is defined only when its entry has a verified signature and checkLoad has
 * passed its certificate to ServletSecurity. Classes that load locally are kept per loader in
 * classes, so each name is defined once per loader.
 */
package sun.server.security;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;

import sun.net.www.MessageHeader;
import sun.security.pkcs.PKCS7;
import sun.security.x509.X509Cert;
import sun.tools.jar.JarVerifierStream;
import sun.tools.jar.SignatureFile;

public class ServletClassLoader extends ClassLoader
{
  /**
   * Keyed by class name with any ".class" suffix removed; findClassLocal adds only classes whose
   * defined name matches the requested one.
   */
  private Hashtable    classes = new Hashtable();
  /**
   * When true, classes come from directory and base is null; when false, they come from base and
   * directory is null.
   */
  boolean              local;
  public URL           base;
  File                 directory;

  // Class loader cache management
  private static Hashtable  classloaders = new Hashtable ();

  /**
   * Only removes the cache entry: the next getClassLoader(url) builds a fresh loader, while the
   * old loader keeps the classes it already defined.
   */
  static synchronized void flushClassLoader (URL url) {
    classloaders.remove (url);
  }

  public static synchronized ServletClassLoader getClassLoader (URL url)
  {
    ServletClassLoader cl = (ServletClassLoader) classloaders.get(url);
    if (cl == null) {
      cl = new ServletClassLoader (url);
      classloaders.put (url, cl);
    }
    return (cl);
  }

  /**
   * Unlike the URL form, this builds a new loader on every call and never caches it, so classes
   * loaded earlier from the same directory are loaded again.
   */
  public static synchronized ServletClassLoader getClassLoader (String dir)
  {
    ServletClassLoader cl;
    cl = new ServletClassLoader (dir);
    return (cl);
  }

  ServletClassLoader (URL url) {
    base      = url;
    directory = null;
    local     = false;
    trace ("ServletClassLoader constructed with base " + base);
  }

  ServletClassLoader (String dir) {
    directory = new File(dir);
    base      = null;
    local     = true;
    trace ("ServletClassLoader constructed with base " + dir);
  }

  /**
   * This form always resolves the class.
   */
  public Class loadClass(String name) throws ClassNotFoundException {
    return (loadClass(name, true));
  }

  /**
   * Loads a class from the system, or a path, resolving it if desired.
   *
   * @param name The name of the class
   * @param resolve Whether or not to resolve the class, linking it to
   * other classes.
   *
   * @return The class, or an exception if it couldn't be loaded
   */
  protected Class loadClass(String name, boolean resolve)
       throws ClassNotFoundException {

    Class c = null;
    // A name such as "pkg.Foo.class" is cut by 6 characters to "pkg.Foo" so that it matches the
    // cache keys.
    if (name.endsWith (".class")) {
      name = name.substring (0, name.length()-6);
    }

    // First, check if the class has already been loaded
    c = (Class)classes.get(name);

    if (c == null) {

      // Look in the system package first. If that fails, try
      // to load the class locally
      SecurityManager sm = System.getSecurityManager();
      // The package-access check is skipped for a class in the default package, whose name has no
      // '.'.
      if (sm != null) {
	int i = name.lastIndexOf('.');
	if (i >= 0) {
	  sm.checkPackageAccess(name.substring(0, i));
	}
      }

      try {
	trace ("calling findSystemClass " + name);
	// A system class is returned at once and never stored in classes; any Throwable from the
	// system lookup, errors included, passes the name on to the local search.
	return findSystemClass(name);
      } catch (Throwable e) {
	trace ("calling findClass " + name);
	c = findClassLocal(name);
      }
    }

    if (c == null) {
      trace ("Throwing exception");
      throw new ClassNotFoundException(name);
    }

    // Also resolve if we're asked to
    if (resolve) {
      trace ("calling resolveClass " + c.getName());
      resolveClass(c);
    }

    return c;
  }

  /**
   * Synchronized so that two threads asking for the same class cannot both define it; the cache is
   * checked again under the lock.
   */
  private synchronized Class findClassLocal(String className) {
    Class newClass = null;
    newClass = (Class)classes.get(className);
    if (newClass != null)
       return newClass;

    trace (Thread.currentThread().getName() +
	   " find class " + className);

    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      int i = className.lastIndexOf('.');
      if (i >= 0) {
	sm.checkPackageDefinition(className.substring(0, i));
      }
    }

    try {
      try {
	// An IOException here covers both a source that is not a readable JAR and a JAR with no
	// matching entry; a JAR whose signature check fails returns null instead and does not fall
	// back.
	newClass = fetchJar (className);
      } catch (IOException e) {
	// IOException => not a jar file => regular class
	trace ("Got exception loading jar archive");
	newClass = fetchClass (className);
      }

      // A null result is turned into an exception, so it is logged and null is returned.
      if (newClass == null) {
	throw new Exception();
      }

      // A file whose defined name differs from the requested one, e.g. "Foo" read for "pkg.Foo",
      // is thrown away and not cached.
      if (!className.equals(newClass.getName())) {
	Class loaded = newClass;
	newClass = null;
	throw new ClassFormatError (className + " != " +
		   loaded.getName());
      }
      classes.put (className, newClass);
    }
    catch (FileNotFoundException e) {
      log ("File not found when looking for: " + className);
    }
    catch (ClassFormatError e) {
      log ("File format exception when loading: " + className);
    }
    catch (IOException e) {
      log ("I/O exception when loading: " + className);
    }
    catch (Exception e) {
      log (e + " exception when loading: " + className);
    }
    catch (ThreadDeath death) {
      log (death + " killed when loading: " + className);
      throw death;
    }
    catch (Error e) {
      log (e + " error when loading: " + className);
    }
    return newClass;
  }

  /**
   * For a remote base the file's own URL is tried first; if opening it fails or it reports a
   * length of zero, the base URL itself is opened in its place.
   */
  private InputStream getInputStream(String fileName) throws IOException {

    if (local) {
      if (directory.isDirectory()) {
	return (new FileInputStream (new File (directory, fileName)));
      } else {
	throw (new IOException ("Base " +  directory.toString() +
				"is not a directory"));
      }
    } else {
      try {
	URL classurl = new URL (base, fileName);
	URLConnection uc = classurl.openConnection();
	if (uc.getContentLength() != 0) {
	  return (uc.getInputStream());
	}
      } catch (IOException e) {
      }
      return base.openStream();
    }
  }

  private Class fetchClass (String className) throws IOException {
    InputStream inputStream = null;
    // "pkg.Foo" becomes "pkg/Foo.class" where File.separatorChar is '/'.
    String fileName = className.replace('.', File.separatorChar) + ".class";
    Class ret = null;

    /*
     * getInputStream () reads from the local directory, or, for a
     * remote base, tries the class URL first and falls back to the
     * base URL itself.
     */
    try {
      trace ("Now try for a regular class file");
      inputStream = getInputStream(fileName);

      //
      // Read the whole class file, growing the buffer as needed.
      //
      byte[] b = new byte[4096];
      int n, total = 0;
      // The buffer doubles each time it fills: a 5000-byte file fills the first 4096 bytes, grows
      // to 8192, takes the last 904 bytes, and then read returns -1 with total at 5000.
      while ((n = inputStream.read(b, total, b.length - total)) >= 0) {
	if ((total += n) == b.length) {
	  byte[] b2 = new byte[total * 2];
	  System.arraycopy(b, 0, b2, 0, total);
	  b = b2;
	}
      }
      // This form takes no class name, so the name is checked afterwards in findClassLocal.
      ret = defineClass(b, 0, total);
    } finally {
      trace ("Finally.. cleanup");
      if (inputStream != null)
	inputStream.close();
      // Throwing from finally replaces any exception raised while reading or defining, so every
      // failure reaches the caller as this IOException.
      if (ret == null)
	throw new IOException("class not loaded: " + fileName);
    }
    return ret;
  }

  /**
   * The class name itself, not a file name, is passed to getInputStream, so what gets opened is
   * decided by getInputStream's fallbacks.
   */
  private Class fetchJar (String className) throws IOException {
    // Now we retrieve the blocks
    JarVerifierStream stream =
      new JarVerifierStream(getInputStream(className));

    ZipEntry ze = null;
    byte keep[] = null;
    Class retClass = null;

    byte [] bufin = null;
    // Every entry has to be read to its end so the verifier stream can collect the signature
    // blocks; only the bytes of the entry named after the class are kept.
    while ((ze=stream.getNextEntry()) != null) {
      String cname = ze.getName();
      trace ("Trying to load " + cname);
      ByteArrayOutputStream bo = new ByteArrayOutputStream ();
      BufferedInputStream bi = new BufferedInputStream (stream);
      bufin = new byte [4096];
      int read;
      while ((read=bi.read(bufin, 0, 256)) != -1) {
	bo.write (bufin,0,read);
      }
      bufin = bo.toByteArray();
      int len = bufin.length;
      trace ("Read from URL, length = " + len);
      if (cname.equals (className.replace('.', '/') + ".class")) {
	trace ("Found a class " + cname);
	keep = bufin;
      }
      stream.closeEntry();
    }
    // The IOException makes findClassLocal fall back to reading a plain class file.
    if (keep == null) {
      trace ("No class found!");
      throw new IOException ("No class found");
    }
    // The file is downloaded. Now we check the signatures
    Hashtable ht = stream.getVerifiedSignatures();
    for (Enumeration stn = ht.keys(); stn.hasMoreElements(); ) {
      String fname = (String) stn.nextElement();
      Vector users = (Vector) ht.get (fname);
      trace (fname + ": " + users.toString());
      if (fname.equals(className.replace('.', '/') + ".class")) {
	trace ("Signature verified for " + className);
	if (checkLoad (className, stream)) {
	  retClass = defineClass(className, keep, 0, keep.length);
	}
      }
    }
    return (retClass);

  }

  /**
   * Returns true if any PKCS7 block's signature file lists the class; for each such block the
   * block's first certificate is passed to ServletSecurity.checkLoad, and an error while parsing a
   * block or its certificate returns false at once.
   */
  private boolean checkLoad (String className,
			     JarVerifierStream strm) {
    ServletSecurity sm = (ServletSecurity) System.getSecurityManager();
    boolean signed = false;
    for (Enumeration e = strm.getBlocks(); e.hasMoreElements(); ) {
      trace ("For a PKCS7 block.");
      PKCS7 p7 = (PKCS7) e.nextElement();
      SignatureFile r = null;
      try {
	r = new SignatureFile(p7.getContentInfo().getData());
      } catch (IOException re) {
	System.err.println ("Error processing Jar archive");
	return (false);
      }
      trace ("Trying to find class " + className + ".class");
      MessageHeader mh = r.getEntry(className.replace('.', '/')+".class");
      if (mh != null) {
	trace ("Got message header " + mh.toString());
	X509Cert cert;
	try {
	  cert = new X509Cert(p7.getCertificates()[0].getEncoded());
	} catch (Exception ce) {
	  System.err.println ("Error processing Jar archive");
	  return (false);
	}
	sm.checkLoad(className, cert);
	signed = true;
      }
    }
    return (signed);
  }

  private void log (String s) {
  }
  private static void trace (String s) {
  }
}
