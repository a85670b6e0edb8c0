package sun.server;

import java.net.URL;
import java.security.Certificate;

/**
 * Every method here refuses with SecurityException; a subclass must override them to permit class
 * loading.
 */
public abstract class ServiceSecurity extends SecurityManager {

    public void checkLoad(String s, Certificate certificate) {
	throw new SecurityException();
    }

    public ClassLoader getClassLoader(URL url) {
	throw new SecurityException();
    }

    public ClassLoader getClassLoader(String localRoot, String codebase) {
	throw new SecurityException();
    }

}
