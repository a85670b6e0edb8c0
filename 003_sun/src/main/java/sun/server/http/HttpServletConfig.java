package sun.server.http;

import java.servlet.ServletConfig;
import java.servlet.ServletContext;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A servlet's ServletConfig.
 * See javadoc for java.servlet.ServletConfig for more details.
 */
class HttpServletConfig implements ServletConfig {
    private ServletContext sc;
    private Properties props;
    
    /** Construct a servlet config */
    HttpServletConfig(ServletContext _sc, Properties _props) {
	sc = _sc;
	props = _props;
    }

    public ServletContext getServletContext() {
	return sc;
    }

    public String getInitParameter(String name) {
	// Returns null for a name that is not an init parameter.
	return props.getProperty(name);
    }

    public Enumeration getInitParameterNames() {
	// Lists only keys set directly in props, not keys from any defaults table behind it.
	return props.keys();
    }
}
