/*
 * Hands a servlet its context and init arguments; getInitParameters returns the same Properties
 * object it was built with.
 */
package sun.server.http;

import java.servlet.ServletContext;
import java.servlet.ServletStub;
import java.util.Hashtable;
import java.util.Properties;

public class
HttpServletStub
implements ServletStub
{
private ServletContext  servletContext;
private Properties      props;

HttpServletStub(ServletContext context, Properties props)
{
	this.servletContext     = context;
	this.props              = props;
}

public ServletContext
getServletContext()
{
	return servletContext;
}

public String
getInitParameter(String name)
{
	return props.getProperty(name);
}

public Hashtable
getInitParameters()
{
	return props;
}

}
