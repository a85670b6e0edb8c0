/*
 * Enforces per-resource access control for the HTTP service. Each property in the "acl"
 * configuration group maps a resource, which is either a file path under the service root or a
 * Servlet.name, to a value of the form scheme:realm:aclName. parseConfiguration turns each
 * property into an AccessConfiguration entry that holds a Basic or Digest authenticator and an ACL
 * name. checkAccess resolves the request's handler name to a resource, authenticates the caller
 * with that entry's authenticator, and checks the request method as a permission against the
 * realm's ACL, and also by host when the ACL has host entries. addConfig and deleteConfig change
 * both the live entries and the stored properties, then write the group back.
 */
package sun.server.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import sun.security.acl.PermissionImpl;
import sun.server.http.security.AccessConfiguration;
import sun.server.http.security.AuthBase;
import sun.server.http.security.BasicAuthentication;
import sun.server.http.security.DigestAuthentication;
import sun.server.http.security.ProtectionAttributes;
import sun.server.log.TraceLog;
import sun.server.realm.BadRealmException;
import sun.server.realm.HostAclEntryImpl;
import sun.server.realm.HostImpl;
import sun.server.realm.NoSuchAclException;
import sun.server.realm.NoSuchGroupException;
import sun.server.realm.NoSuchRealmException;
import sun.server.realm.NoSuchUserException;
import sun.server.realm.Realm;
import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

import sunw.server.util.ExProperties;

class HttpSecurity {

  private HttpService service;
  private String serviceRoot;
  private ExProperties configProperties;

  private TraceLog eventLog;

  private AccessConfiguration securityConfig;

  private HttpServiceParameters params;

  /**
   * Keyed by HTTP method name, so each method name gets one PermissionImpl, which is reused across
   * requests.
   */
  private Hashtable permissionCache;

  private static final String ACL_PROPERTY_GROUP = "acl";

  HttpSecurity(HttpService service) throws IOException {

	this.service = service;
	params = (HttpServiceParameters)service.getServiceParameters();

	permissionCache = new Hashtable();

	eventLog = service.eventLog;

	serviceRoot = service.getServiceRoot();

	securityConfig = new AccessConfiguration();

	configProperties = service.getConfiguration().getGroupProperties(ACL_PROPERTY_GROUP);
	// Any parse error in the loaded group makes the constructor fail with an IOException.
	updateProperties(configProperties);
 
  }

  boolean checkAccess(String handle, 
					  HttpRequest req, 
					  HttpResponse resp) throws IOException
  {

	// is security turned on?
	if(!params.getEnableAcls()) return true;

	handle = resolveName(handle, req);

	log("checking for " + handle);

	// is service requesting a resource that requires security?
	ProtectionAttributes pa = securityConfig.getConfig(handle);

	// Resources with no configured protection are allowed through.
	if(pa == null)
	  return true;		//	pass as "irrelevant"
	else {

	  if(!checkAccessConfiguration(pa.authn, pa.aclName, req)) {
		log(1, "Authorization denied for " +
			pa.authn.getRealm() + " " + req.getRemoteUser());

	    // The authenticator writes its own error response; the caller only receives false.
	    pa.authn.sendError(req, resp);

		return false;
	  }

	  log("access check passed");
	  return true;
	}

  }

  void updateProperties(ExProperties props) throws IOException {

  	// Update local configuration

  	configProperties.replace(props);
	// Any parse failure is logged with its cause, then rethrown as a plain IOException.
	try { parseConfiguration(); }
	catch (Exception e) {
		service.error("ACL Config error", e);
		throw new IOException("ACL Config error");
	}

  }

  /**
   * Lists the keys whose second value field equals path. For example, with Servlet.a=Basic:r1:acl1
   * and path "r1", the result is
   * "resources=Servlet.a\nServlet.a.scheme=Basic\nServlet.a.acl=acl1". If nothing matches, the
   * result is just "resources=". Key order follows Hashtable enumeration. A value with fewer than
   * three colon fields throws NoSuchElementException.
   */
  synchronized String getAclConfig(String path) {
	StringBuffer str = new StringBuffer();
	Enumeration e = configProperties.keys();
	StringBuffer resources = new StringBuffer("resources=");
	String comma="";
	String token = "";
	while (e.hasMoreElements()) {
		String key = (String)e.nextElement();
		String val = (String)configProperties.get(key);
		StringTokenizer st = new StringTokenizer(val,":");
		String scheme = (String)st.nextElement();
		String file = (String)st.nextElement();
		String acl = (String)st.nextElement();
		if (path != null && path.equals(file)) {
			resources.append(comma);
			resources.append(key);
			comma=",";
			str.append(token);
			str.append(key);
			str.append(".scheme=");
			str.append(scheme);
			token="\n";
			str.append(token); 	// append a newline
			str.append(key);
			str.append(".acl=");
			str.append(acl);
		}
	}
	resources.append(token);
	resources.append(str);
	return resources.toString();
  }

  synchronized void addConfig(String resource, String scheme, Realm realm,
				String aclName) 
				throws IOException, BadRealmException, 
				AccessConfigurationException, NoSuchSchemeException,
				NoSuchRealmException, NoSuchAclException {
  	addAccessConfiguration(resource, scheme, realm, aclName);
	// The realm is stored in its string form, which parseConfiguration later hands back to
	// Realm.get. The live entry is added before the property is stored.
	configProperties.put(resource,
			scheme + ":" + realm + ":" + aclName);
	saveAclConfig();
  }
	
  synchronized void deleteConfig(String resource) 
	throws AccessConfigurationException {
	try {
		// The property is removed under the raw name, but the live entry is removed under the name
		// from checkIfExists. If that lookup throws, the property has already been removed, and
		// the error surfaces as AccessConfigurationException.
		configProperties.remove(resource);
		securityConfig.deleteConfig(checkIfExists(resource));
		saveAclConfig();
	} catch (Exception e) {
		throw new AccessConfigurationException(e.getMessage());
	}

  }

  synchronized void saveAclConfig() throws AccessConfigurationException {
	try {
		service.getConfiguration().setGroupProperties(ACL_PROPERTY_GROUP, configProperties);
	} catch (Exception e) {
		throw new AccessConfigurationException(e.getMessage());
	}
  }

  private boolean checkAuthz(Principal p, 
			  HttpRequest req, 
			  Acl  acl) {

	Permission perm = null;

	String reqMethod = req.getMethod();

	// Reuses the cached Permission for this method name, or creates one and caches it.
	if(permissionCache.containsKey(reqMethod))
		perm = (Permission)permissionCache.get(reqMethod);
	else {
		perm = new PermissionImpl(reqMethod);
		permissionCache.put(reqMethod, perm);
	}
  
	// If any ACL entry is a HostAclEntryImpl, the remote host name or the remote address must be
	// permitted before the principal check runs. Failing on both denies access.
	boolean useHostAcl = false;
	Enumeration e = acl.entries();
	while (e.hasMoreElements()) {
		AclEntry entry = (AclEntry)e.nextElement();
		if (entry instanceof HostAclEntryImpl) {
			useHostAcl = true;
			break;
		}
	}
	if (useHostAcl) {
		if (!acl.checkPermission(new HostImpl(
		     req.getRemoteHost()), perm) && !acl.checkPermission(
		     new HostImpl(req.getRemoteAddr()), perm))
			return false;
	}
	return acl.checkPermission(p, perm);
  }

  private boolean checkAccessConfiguration(AuthBase base, String aclName, HttpRequest req) {
	  
	// Any exception during authentication or ACL lookup, such as missing credentials, yields false
	// and therefore a denial. The auth type and remote user are set on the request before
	// authorization is checked.
	try {

	  Realm realm = base.getRealm();
	  Principal p = base.getAuthenticatedPrincipal(req);
	  req.setAuthType(base.getScheme());
	  req.setRemoteUser(p.getName());
	  log(1, "authenticated user " + req.getRemoteUser());
	  return checkAuthz(p, req, realm.getAcl(aclName));

	} catch (Exception e){
	}	  

	return false;
  }

  private void addAccessConfiguration(String resource, 
			   					   	  String scheme, 
					   				  Realm realm, 
									  String aclName)
	throws IOException,
	BadRealmException,
	AccessConfigurationException,
	NoSuchSchemeException,
	NoSuchRealmException,
	NoSuchAclException {

	if(scheme == null || realm == null || aclName == null)
	  throw new AccessConfigurationException("AclConfig: syntax error");

	// File resources are made absolute and must exist when the configuration is loaded; otherwise
	// FileNotFoundException is thrown.
	resource = checkIfExists(resource);

	log("Protecting " + resource);

	AuthBase authn = getAuthentication(realm, scheme);
	Acl acl = realm.getAcl(aclName);
	if (acl == null)
			throw new AccessConfigurationException(aclName + " syntax error");

	securityConfig.addConfig(resource, authn, acl.getName());

  }

  private String checkIfExists(String resource) throws FileNotFoundException {

	// Names starting with "Servlet." skip the file check. Only one trailing '/' is stripped, so
	// "Servlet.x/" becomes "Servlet.x".
	if(!resource.startsWith("Servlet.")) {
	  // *file* was sucked in raw
	  resource = getCanonicalName(serviceRoot, resource);
	  if(!(new File(resource)).exists())
		throw new FileNotFoundException("Cannot find " + resource);
	}
	// cannot have a trailing '/'
	if(resource.endsWith("/"))
	  return resource.substring(0, resource.length() -1);

	return resource;
  }

  private void parseConfiguration() throws AccessConfigurationException,
										   IOException,
										   BadRealmException,
										   NoSuchRealmException,
										   NoSuchGroupException,
										   NoSuchUserException,
	                                       AccessConfigurationException,
	                                       NoSuchSchemeException,
	                                       NoSuchAclException{ 

	Enumeration e = configProperties.propertyNames();
	while(e.hasMoreElements()) {
	  String resource = (String)e.nextElement();
	  String val = (String)configProperties.get(resource);
	  
	  String scheme = null;
	  Realm realm = null;
	  String aclName = null;


	  try {
		StringTokenizer st = new StringTokenizer(val, ":");

		// A value with fewer than three fields throws NoSuchElementException, which is logged and
		// rethrown. This stops the parse, and entries added before it stay in place.
		scheme = st.nextToken();
		String r = st.nextToken();

		realm = Realm.get(r);

		aclName = st.nextToken();
		addAccessConfiguration(resource, scheme, realm, aclName);
	  } catch (NoSuchElementException nsee) {
		service.error("ACL Configuration syntax error", nsee);
		throw nsee;
	  }
	}
  }



  /**
   * Examples: "file" becomes the translated path. "invoker" with path info "/foo" becomes
   * "Servlet.foo", and without path info stays "Servlet.invoker". Any other name "x" becomes
   * "Servlet.x". A result ending in '/' gets the welcome file name appended.
   */
  private String resolveName(String handle, HttpRequest req){

	String handleResolved = "Servlet." + handle;
	if(handleResolved.equals("Servlet.file"))
	  handleResolved = req.getPathTranslated();
	else if(handleResolved.equals("Servlet.invoker")) {
	  if(req.getPathInfo() != null) {
	  	String serv = req.getPathInfo().substring(1);	// remove leading '/'
		handleResolved = "Servlet." + serv;
	  }
	} 
	if(handleResolved.endsWith("/"))
	  handleResolved += params.getWelcome();

		
	log("Returning resolved name: " + handleResolved);
	return handleResolved;
  }

  /**
   * A relative name has '/' replaced by the platform separator and is resolved under root. An
   * absolute name is kept as given.
   */
  private static String getCanonicalName(String root, String filename) { 
	File f = new File(filename);
	boolean relative = !f.isAbsolute();

	if (relative) {
	  filename = filename.replace('/', File.separatorChar);
	  f = new File(root, filename);
	}
	
	return f.getAbsolutePath();
  }
  

  private AuthBase getAuthentication(Realm realm, String scheme) throws NoSuchSchemeException {

	AuthBase authn = null;

	if(scheme == null)
	  throw new NoSuchSchemeException("Unsupported scheme: " + scheme);

	// Scheme names are matched case-insensitively; anything other than Basic or Digest is
	// rejected.
	if(scheme.equalsIgnoreCase("Basic")) 
	  authn = new BasicAuthentication(realm);
	else if(scheme.equalsIgnoreCase("Digest"))
	  authn = new DigestAuthentication(realm);
	else
	  throw new NoSuchSchemeException("Unsupported scheme: " + scheme);

	return authn;
  }

  /**
   * Messages without an explicit level are written at event log level 3.
   */
  private void log(String msg){
	eventLog.write(3, msg);
  }

  private void log(int level, String msg){
	eventLog.write(level, msg);
  }

}
