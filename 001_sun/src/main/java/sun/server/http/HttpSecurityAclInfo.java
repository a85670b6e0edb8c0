/*
 * Controls HTTP access for a server: at construction it reads a properties file mapping each
 * protected resource to a "scheme:realm:acl" triple and, for each entry, checks the resource,
 * loads the realm's password file, builds a Basic or Digest authenticator, loads the named ACL and
 * registers them in an AccessConfiguration. At request time checkAccess resolves the request to a
 * resource name, looks up its protection and, if there is one, authenticates the user and checks
 * the ACL, sending the scheme's error reply on failure. Realms are directories under admin/realms
 * in the server root holding a keyfile plus .acl and .grp files; password files, groups and ACLs
 * are cached after first read. The synchronized admin methods edit users, groups, ACLs and
 * configuration entries, rewrite the files (keeping a .bak copy) and return "success" or an
 * "Error: " string instead of throwing.
 */
package sun.server.http;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringBufferInputStream;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.NotOwnerException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import sun.misc.BASE64Decoder;
import sun.security.acl.AclEntryImpl;
import sun.security.acl.AclImpl;
import sun.security.acl.GroupImpl;
import sun.security.acl.PermissionImpl;
import sun.security.acl.PrincipalImpl;
import sun.security.acl.WorldGroupImpl;
import sun.server.http.security.AccessConfiguration;
import sun.server.http.security.BasicHttpAuthentication;
import sun.server.http.security.DigestAuthentication;
import sun.server.http.security.HttpAclImpl;
import sun.server.http.security.HttpAuthentication;
import sun.server.http.security.ProtectionAttributes;
import sun.server.misc.ExProperties;
import sun.server.util.PasswordFile;
import sun.server.util.TraceLog;

public class HttpSecurityAclInfo
{

    /**
     * Builds the caches and state, then loads and parses the configuration file; configProperties
     * must be loaded before parseConfiguration walks its entries.
     */
    public HttpSecurityAclInfo(HttpServer server, String configFile)
    {
        groups = new Hashtable();
        passwordFiles = new Hashtable();
        this.server = server;
        params = (HttpServerParameters)server.getServerParameters();
        eventLog = server.eventLog;
        serverRoot = server.getServerRoot();
        // Owner principal handed to every ACL built in parseAclProperties; entries are added under
        // this owner.
        admin = new PrincipalImpl("admin");
        aclMap = new AclMap();
        securityConfig = new AccessConfiguration();
        this.configFile = configFile;
        configProperties = new ExProperties();
        try
        {
            configProperties.load(configFile);
            parseConfiguration();
        }
        catch(Exception e)
        {
            // Any failure while parsing, such as a missing protected file, an unknown scheme or a
            // bad ACL, ends the whole process with status 1 rather than starting with partial
            // protection.
            System.out.println(e.toString());
            e.printStackTrace();
            System.exit(1);
        }
    }

    public AccessConfiguration getAccessConfiguration()
    {
        return securityConfig;
    }

    /**
     * Returns one cached PasswordFile per realm, so authenticators and admin methods share the
     * same object; on a miss the realm's keyfile must exist (else FileNotFoundException) and is
     * read before caching. A realm name containing a path separator, "." or ".." fails in
     * checkName with IllegalArgumentException.
     */
    public synchronized PasswordFile getPasswordFile(String realm)
        throws IOException
    {
        PasswordFile passwordFile = (PasswordFile)passwordFiles.get(realm);
        if(passwordFile == null)
        {
            String keyFileName = null;
            // checkIfExists both verifies the keyfile and returns its absolute path, which is what
            // PasswordFile is opened with.
            keyFileName = checkIfExists((new StringBuffer()).append(getRealmDir(realm)).append("/keyfile").toString());
            passwordFile = new PasswordFile(keyFileName);
            passwordFile.read();
            passwordFiles.put(realm, passwordFile);
        }
        return passwordFile;
    }

    /**
     * Cache lookup uses the "realm/aclName" key; on a miss the .acl file is read, parsed and
     * cached. When parsing yields null (a key without a ".name" part) nothing is cached and null
     * is returned, so callers must check for it.
     */
    public synchronized HttpAclImpl loadAclByName(String realm, String aclName)
        throws AccessConfigurationException, IOException
    {
        HttpAclImpl aclImpl = (HttpAclImpl)aclMap.getAcl(getAclName(realm, aclName));
        if(aclImpl != null)
            return aclImpl;
        String aclFileName = getAclFile(realm, aclName);
        // Throws FileNotFoundException when the .acl file is absent, before any stream is opened.
        checkIfExists(aclFileName);
        File aclFile = new File(aclFileName);
        FileInputStream ips = new FileInputStream(aclFile);
        Properties aclProperties = new Properties();
        aclProperties = loadAclProperties(ips);
        ips.close();
        aclImpl = parseAclProperties(realm, aclName, aclProperties);
        if(aclImpl != null)
            aclMap.addAcl(aclImpl);
        return aclImpl;
    }

    AclMap getAclMap()
    {
        return aclMap;
    }

    void setAclMap(AclMap aclMap)
    {
        this.aclMap = aclMap;
    }

    /**
     * Validates one configuration entry and registers it; called for every entry at startup and by
     * addConfig, so both paths apply the same checks.
     */
    void addAccessConfiguration(String fileName, String httpAuth, String realmName, String aclName)
        throws AccessConfigurationException, IOException
    {
        HttpAuthentication authn = null;
        // Null parts arise when a configuration value has fewer than three colon-separated parts,
        // since getNextToken returns null once tokens run out.
        if(httpAuth == null || realmName == null || aclName == null)
        {
            throw new AccessConfigurationException((new StringBuffer()).append("AclConfig: syntax error").toString());
        } else
        {
            // Names starting with "Servlet." are kept as given; other names become absolute paths
            // that must exist, and that absolute form is the key checkAccess later looks up.
            String configName = checkIfExists(fileName);
            log((new StringBuffer()).append("Protecting ").append(configName).toString());
            // Called only for its side effect: it forces the realm's keyfile to be read now, so a
            // realm without a keyfile fails at configuration time rather than on the first
            // request.
            getPasswordFile(realmName);
            // Scheme names are compared exactly, so "basic" in lower case is rejected as
            // unsupported.
            if(httpAuth.equals("Basic"))
                authn = new BasicHttpAuthentication(realmName, this);
            else
            if(httpAuth.equals("Digest"))
                authn = new DigestAuthentication(realmName, this);
            else
                throw new AccessConfigurationException((new StringBuffer()).append("Unsupported scheme: ").append(httpAuth).toString());
            AclImpl aclImpl = loadAclByName(realmName, aclName);
            if(aclImpl == null)
                throw new AccessConfigurationException((new StringBuffer()).append(aclName).append(" syntax error").toString());
            // Only the ACL's name is stored, so each request fetches the ACL from aclMap by that
            // name and sees a version replaced by addAcl.
            securityConfig.addConfig(configName, authn, aclImpl.getName());
            return;
        }
    }

    /**
     * Returns true only when a protection entry exists, its ACL is still in aclMap, authentication
     * succeeds and the ACL grants the request; any exception from authenticate or checkPermission
     * counts as denial.
     */
    boolean checkAccessConfiguration(String name, HttpRequest req)
    {
        ProtectionAttributes attrs = securityConfig.getConfig(name);
        if(attrs == null)
            return false;
        HttpAuthentication authn = attrs.authn;
        HttpAclImpl acl = (HttpAclImpl)aclMap.getAcl(attrs.aclName);
        if(acl == null)
            return false;
        // authType is set before authenticating, so it is filled in on the request even when
        // authentication then fails.
        req.authType = authn.getScheme();
        try
        {
            req.remoteUser = authn.authenticate(req);
            log((new StringBuffer()).append("authenticated user ").append(req.getRemoteUser()).toString());
            return acl.checkPermission(req);
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Returns true when ACLs are disabled or the resolved name has no protection entry; otherwise
     * it delegates to checkAccessConfiguration and, on denial, lets the scheme write its error
     * reply before returning false.
     */
    boolean checkAccess(String uri, HttpRequest req, HttpResponse res)
        throws IOException
    {
        String name = null;
        if(!params.getEnableAcls())
            return true;
        name = resolveName(uri, req);
        log((new StringBuffer()).append("checking for ").append(name).toString());
        ProtectionAttributes attrs = securityConfig.getConfig(name);
        if(attrs == null)
            return true;
        HttpAuthentication authn = attrs.authn;
        String realm = authn.getRealm();
        String authType = authn.getScheme();
        if(!checkAccessConfiguration(name, req))
        {
            log((new StringBuffer()).append("Authorization denied for ").append(realm).append(" ").append(req.getRemoteUser()).toString());
            authn.sendError(req, res);
            return false;
        }
        log("access check passed");
        return true;
    }

    /**
     * True when the realm's directory path exists; the name still passes through checkName first.
     */
    synchronized boolean isRealmValid(String realm)
    {
        File f = new File(getRealmDir(realm));
        return f.exists();
    }

    /**
     * Emits four lines per configured resource: the resource name, then the scheme, realm and ACL
     * name split from its "scheme:realm:acl" value, in the properties table's enumeration order.
     */
    synchronized String getAclConfig()
    {
        StringBuffer buf = new StringBuffer();
        Enumeration props = configProperties.keys();
        while(props.hasMoreElements()) 
        {
            String key = (String)props.nextElement();
            String value = (String)configProperties.get(key);
            buf.append((new StringBuffer()).append(key).append("\n").toString());
            StringTokenizer tok = new StringTokenizer(value, ":");
            buf.append((new StringBuffer()).append((String)tok.nextElement()).append("\n").toString());
            buf.append((new StringBuffer()).append((String)tok.nextElement()).append("\n").toString());
            buf.append((new StringBuffer()).append((String)tok.nextElement()).append("\n").toString());
        }
        return buf.toString();
    }

    /**
     * Any load failure, including a missing file, bad syntax or an invalid name, is swallowed and
     * reported as an empty string; otherwise the ACL's text form is returned.
     */
    synchronized String getAcl(String realm, String aclName)
    {
        HttpAclImpl acl = null;
        try
        {
            acl = loadAclByName(realm, aclName);
        }
        catch(Exception e)
        {
            acl = null;
        }
        if(acl == null)
            return "";
        else
            return acl.toString();
    }

    /**
     * Parses aclProps in the same "key=value" line format as an .acl file, swaps the result into
     * aclMap and writes it to disk; invalid text leaves the cached ACL and the file untouched.
     */
    synchronized String addAcl(String realm, String aclName, String aclProps)
    {
        Acl acl = aclMap.getAcl(getAclName(realm, aclName));
        InputStream ips = null;
        Properties props = new Properties();
        try
        {
            ips = new StringBufferInputStream(aclProps);
            props = loadAclProperties(ips);
            AclImpl aclImpl = parseAclProperties(realm, aclName, props);
            if(aclImpl == null)
                throw new AccessConfigurationException("Invalid ACL Syntax");
            if(aclName.equals("adminAcl"))
            {
                // the admin ACL must keep at least one positive principal entry
                boolean found = false;
                Enumeration entries = aclImpl.entries();
                do
                {
                    if(!entries.hasMoreElements())
                        break;
                    AclEntry ace = (AclEntry)entries.nextElement();
                    // Only a non-negative entry naming a principal counts, so an adminAcl made
                    // only of negative entries is refused as well.
                    if(!ace.isNegative() && ace.getPrincipal() != null)
                    {
                        found = true;
                        break;
                    }
                } while(true);
                if(!found)
                    return "Error: Cannot delete last positive entry in adminAcl";
            }
            // The old entry is removed first so the new ACL, which uses the same "realm/aclName"
            // key, replaces it rather than coexisting.
            aclMap.removeAcl(getAclName(realm, aclName));
            aclMap.addAcl(aclImpl);
            return saveAcl(realm, aclName);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return (new StringBuffer()).append("Error: ").append(e.toString()).toString();
        }
    }

    /**
     * Refuses while any configuration entry still refers to the ACL; otherwise drops it from the
     * cache and renames the file to ".bak" instead of deleting it.
     */
    synchronized String deleteAcl(String realm, String aclName)
    {
        String usedByResource = isAclUsed(realm, aclName);
        if(usedByResource != null)
            return (new StringBuffer()).append("Error: Acl is configured for resource ").append(usedByResource).toString();
        aclMap.removeAcl(getAclName(realm, aclName));
        String aclFileName = getAclFile(realm, aclName);
        // The cache entry is already gone at this point, so if the rename fails the next
        // loadAclByName reads the file again.
        if(!(new File(aclFileName)).renameTo(new File((new StringBuffer()).append(aclFileName).append(".bak").toString())))
            return (new StringBuffer()).append("Error: cannot rename ").append(aclFileName).toString();
        return "success";
    }

    /**
     * Lists the ACL names of the realm, one per line, from the ".acl" file names with the suffix
     * removed.
     */
    synchronized String listAcls(String realm)
    {
        return listFiles(realm, ".acl");
    }

    /**
     * Writes the cached ACL's toString() text to its .acl file, the same text getAcl returns,
     * which loadAclByName later reads back as "key=value" lines.
     */
    synchronized String saveAcl(String realm, String aclName)
    {
        try
        {
            String aclFileName = getAclFile(realm, aclName);
            Acl acl = aclMap.getAcl(getAclName(realm, aclName));
            if(acl == null)
                throw new AccessConfigurationException("No such acl");
            InputStream ips = new StringBufferInputStream(acl.toString());
            writeFile(aclFileName, ips);
            return "success";
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return (new StringBuffer()).append("Error: ").append(e.toString()).toString();
        }
    }

    synchronized String addConfig(String fileName, String scheme, String realm, String aclName)
    {
        try
        {
            // The property is stored only after validation, so a failed addAccessConfiguration
            // leaves no entry to be saved later.
            addAccessConfiguration(fileName, scheme, realm, aclName);
            // The value is stored in the same "scheme:realm:acl" form that parseConfiguration
            // splits at startup.
            configProperties.put(fileName, (new StringBuffer()).append(scheme).append(":").append(realm).append(":").append(aclName).toString());
            return saveAclConfig();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return (new StringBuffer()).append("Error: ").append(e.toString()).toString();
        }
    }

    /**
     * The property is keyed by the file name as the caller gave it, while securityConfig is keyed
     * by the absolute name checkIfExists returns.
     */
    synchronized String deleteConfig(String fileName)
    {
        try
        {
            configProperties.remove(fileName);
            securityConfig.deleteConfig(checkIfExists(fileName));
            return saveAclConfig();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return (new StringBuffer()).append("Error: ").append(e.toString()).toString();
        }
    }

    /**
     * Persists configProperties back to the file it was loaded from, so configuration changes
     * survive a restart.
     */
    synchronized String saveAclConfig()
    {
        try
        {
            configProperties.save(configFile, null);
            return "success";
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return (new StringBuffer()).append("Error: ").append(e.toString()).toString();
        }
    }

    /**
     * Returns one line per entry in the server root's admin/realms directory.
     */
    synchronized String listRealms()
    {
        StringBuffer buf = new StringBuffer();
        String realmDirName = getCanonicalName(serverRoot, "admin/realms");
        File realmDir = new File(realmDirName);
        String realmFiles[] = realmDir.list();
        for(int i = 0; i < realmFiles.length; i++)
            buf.append((new StringBuffer()).append(realmFiles[i]).append("\n").toString());

        return buf.toString();
    }

    /**
     * Lists every user in the realm's password file, one name per line; an unreadable keyfile
     * gives an "Error: " string.
     */
    synchronized String listUsers(String realm)
    {
        StringBuffer buf = new StringBuffer();
        try
        {
            PasswordFile pwf = getPasswordFile(realm);
            if(pwf == null)
                return "Error: no users in realm";
            Enumeration users = pwf.users();
            while(users.hasMoreElements()) 
            {
                String name = (String)users.nextElement();
                buf.append((new StringBuffer()).append(name).append("\n").toString());
            }
            return buf.toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return (new StringBuffer()).append("Error: ").append(e.toString()).toString();
        }
    }

    synchronized String listGroups(String realm)
    {
        return listFiles(realm, ".grp");
    }

    /**
     * Any failure to load the group becomes the "group cannot be read" error; otherwise each
     * member's toString() is returned on its own line.
     */
    synchronized String listMembers(String realm, String groupName)
    {
        Group grp = null;
        String principalName = null;
        StringBuffer buf = new StringBuffer();
        try
        {
            grp = getGroup(realm, groupName);
        }
        catch(Exception e)
        {
            grp = null;
        }
        if(grp != null)
        {
            // The line for a member is appended in the loop's update clause, after principalName
            // has been set from that member in the body.
            for(Enumeration members = grp.members(); members.hasMoreElements(); buf.append((new StringBuffer()).append(principalName).append("\n").toString()))
            {
                Principal principal = (Principal)members.nextElement();
                principalName = principal.toString();
            }
    
            return buf.toString();
        } else
        {
            return "Error: group cannot be read";
        }
    }

    /**
     * The duplicate check looks only at the in-memory cache under the same "realm/group" key
     * getGroup uses; the new empty group is cached before its file is written.
     */
    synchronized String addGroup(String realm, String groupName)
    {
        if(groups.get((new StringBuffer()).append(realm).append("/").append(groupName).toString()) != null)
            return "Error: Group already exists";
        Group newGrp = new GroupImpl(groupName);
        groups.put((new StringBuffer()).append(realm).append("/").append(groupName).toString(), newGrp);
        String groupFileName = getGroupFile(realm, groupName);
        try
        {
            writeGroupToFile(newGrp, groupFileName);
        }
        catch(Exception e)
        {
            return (new StringBuffer()).append("Error: Cannot create file in realm ").append(realm).toString();
        }
        return "success";
    }

    /**
     * Only empty groups may be deleted; the group is dropped from the cache and its file removed,
     * and a failed file delete is ignored.
     */
    synchronized String deleteGroup(String realm, String groupName)
    {
        Group grp = null;
        try
        {
            grp = getGroup(realm, groupName);
        }
        catch(Exception e)
        {
            grp = null;
        }
        if(grp == null)
            return "Error: unknown group";
        if(grp.members().hasMoreElements())
            return "Error: non-empty group";
        groups.remove((new StringBuffer()).append(realm).append("/").append(groupName).toString());
        try
        {
            File groupFile = new File(getGroupFile(realm, groupName));
            groupFile.delete();
        }
        catch(Exception exception) { }
        return "success";
    }

    synchronized String modifyUser(String realm, String user, String passwd)
    {
        // When modify is true, the group-membership check is skipped, so a user who is in groups
        // can still have the password replaced. If the delete fails, the add is never tried; if
        // either fails, the old password is put back.
        String oldPasswd = null;
        try
        {
            // The old password is read before the delete so it can be restored if replacing it
            // fails.
            oldPasswd = getPasswordFile(realm).getPasswd(user);
        }
        catch(Exception e) { }
        // Passing true skips the membership check that would otherwise refuse users who belong to
        // groups.
        String result = deleteUser(realm, user, true);
        if(result.equals("success"))
            result = addUser(realm, user, passwd);
        if(!result.equals("success") && oldPasswd != null)
            try
            {
                getPasswordFile(realm).setPasswd(user, oldPasswd);
            }
            catch(Exception e) { }
        return result;
    }

    /**
     * newpass arrives Base64-encoded; it is decoded and stored for newuser, replacing any existing
     * password since no existence check is made.
     */
    synchronized String addUser(String realm, String newuser, String newpass)
    {
        try
        {
            PasswordFile pwf;
            BASE64Decoder b64 = new BASE64Decoder();
            byte buf[] = b64.decodeBuffer(newpass);
            // This deprecated constructor with high byte 0 maps each byte to one char in U+0000 to
            // U+00FF, so bytes 0x61 0xE9 become the two chars "a" and "é".
            String passwordString = new String(buf, 0);
            pwf = getPasswordFile(realm);
            pwf.setPasswd(newuser, passwordString);
            return "success";
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return (new StringBuffer()).append("Error: ").append(e.toString()).toString();
        }
    }

    synchronized String deleteUser(String realm, String userName)
    {
        return deleteUser(realm, userName, false);
    }

    /**
     * Without modify, the user is refused while a member of any group in the realm; removal itself
     * is done by setting the password to null, which checkPrincipal then treats as no such user.
     */
    synchronized String deleteUser(String realm, String userName, boolean modify)
    {
        try
        {
            if(!modify)
            {
                PrincipalImpl principal = new PrincipalImpl(userName);
                // Group names come from the realm's .grp files, so each one is loaded (and cached)
                // by getGroup; an unreadable group file aborts the deletion with an error string.
                String allGroups = listGroups(realm);
                StringTokenizer tok = new StringTokenizer(allGroups, "\n");
                do
                {
                    if(!tok.hasMoreElements())
                        break;
                    String groupName = (String)tok.nextElement();
                    Group group = getGroup(realm, groupName);
                    if(group.isMember(principal))
                        return (new StringBuffer()).append("Error: user ").append(userName).append(" is a member of ").append(groupName).toString();
                } while(true);
            }
            getPasswordFile(realm).setPasswd(userName, null);
            return "success";
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return (new StringBuffer()).append("Error: ").append(e.toString()).toString();
        }
    }

    /**
     * The user must have a password entry in the realm's keyfile before being added; the whole
     * group is then written back to its .grp file.
     */
    synchronized String addToGroup(String realm, String groupName, String userName)
    {
        try
        {
            Group grp = getGroup(realm, groupName);
            if(grp == null)
                return "Error: No such group";
            if(!checkPrincipal(userName, realm))
                return "Error: No such user in realm";
            grp.addMember(new PrincipalImpl(userName));
            writeGroupToFile(grp, getGroupFile(realm, groupName));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return (new StringBuffer()).append("Error: ").append(e.toString()).toString();
        }
        return "success";
    }

    /**
     * No keyfile check is made here, so names already removed from the keyfile can still be taken
     * out of a group.
     */
    synchronized String deleteFromGroup(String realm, String groupName, String userName)
    {
        try
        {
            Group grp = getGroup(realm, groupName);
            if(grp == null)
                return "Error: No such group";
            grp.removeMember(new PrincipalImpl(userName));
            writeGroupToFile(grp, getGroupFile(realm, groupName));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return (new StringBuffer()).append("Error: ").append(e.toString()).toString();
        }
        return "success";
    }

    /**
     * Returns the realm's file names that end with suffix, one per line, with the suffix stripped:
     * "staff.grp" gives "staff", while "staff.grp.bak" and the keyfile are skipped because they do
     * not end with the suffix.
     */
    private String listFiles(String realm, String suffix)
    {
        StringBuffer buf = new StringBuffer();
        String realmName = getRealmDir(realm);
        File f = new File(realmName);
        String files[] = f.list();
        for(int i = 0; i < files.length; i++)
        {
            if(!files[i].endsWith(suffix))
                continue;
            buf.append(files[i].substring(0, files[i].indexOf(suffix)));
            buf.append("\n");
        }

        return buf.toString();
    }

    /**
     * Resolves to serverRoot/admin/realms/<realm>; the realm name is checked first so it cannot
     * leave that directory.
     */
    private String getRealmDir(String realm)
    {
        return getCanonicalName(serverRoot, (new StringBuffer()).append("admin/realms/").append(checkName(realm)).toString());
    }

    /**
     * Rejects names that are "." or ".." or contain '/', '\\' or the platform separator, e.g.
     * "../x" or "a/b", so realm, group and ACL names stay single path components; null is passed
     * through.
     */
    private static String checkName(String name)
    {
        if(name != null && (name.equals(".") || name.equals("..") || name.indexOf('/') != -1 || name.indexOf('\\') != -1 || name.indexOf(File.separatorChar) != -1))
            throw new IllegalArgumentException((new StringBuffer()).append("Invalid name: ").append(name).toString());
        return name;
    }

    private String getGroupFile(String realm, String groupName)
    {
        return (new StringBuffer()).append(getRealmDir(realm)).append("/").append(checkName(groupName)).append(".grp").toString();
    }

    private String getAclFile(String realm, String aclName)
    {
        return (new StringBuffer()).append(getRealmDir(realm)).append("/").append(checkName(aclName)).append(".acl").toString();
    }

    /**
     * Key for aclMap only, never a path, so the names are not checked here.
     */
    private String getAclName(String realm, String aclName)
    {
        return (new StringBuffer()).append(realm).append("/").append(aclName).toString();
    }

    /**
     * Writes one member name per line; the newline is added in the loop's update clause after each
     * member, so two members give "a\nb\n" and an empty group gives an empty file.
     */
    private void writeGroupToFile(Group group, String groupFileName)
        throws IOException
    {
        String contents = "";
        for(Enumeration members = group.members(); members.hasMoreElements(); contents = (new StringBuffer()).append(contents).append("\n").toString())
        {
            Principal principal = (Principal)members.nextElement();
            contents = (new StringBuffer()).append(contents).append(principal.toString()).toString();
        }

        InputStream ips = new StringBufferInputStream(contents);
        writeFile(groupFileName, ips);
    }

    /**
     * Copies line by line: readLine drops line terminators and println writes the platform
     * separator, so both the backup and the new file end every line with that separator.
     */
    private void writeFile(String fileName, InputStream ips)
        throws IOException
    {
        // keep a .bak copy of the existing file before overwriting it
        if((new File(fileName)).exists())
        {
            FileInputStream fips = new FileInputStream(fileName);
            try
            {
            DataInputStream dips = new DataInputStream(fips);
            FileOutputStream fops = new FileOutputStream((new StringBuffer()).append(fileName).append(".bak").toString());
            PrintStream prt = new PrintStream(fops);
            for(String line = null; (line = dips.readLine()) != null; prt.println(line));
            prt.close();
            }
            finally
            {
                // Closing the input in finally releases the old file even when writing the backup
                // fails.
                fips.close();
            }
        }
        DataInputStream dis = new DataInputStream(ips);
        FileOutputStream fops = new FileOutputStream(fileName);
        PrintStream prt = new PrintStream(fops);
        for(String line = null; (line = dis.readLine()) != null; prt.println(line));
        prt.close();
    }

    /**
     * Names starting with "Servlet." name servlets, not files, so they skip the existence check
     * and stay relative; other names are made absolute against serverRoot and must exist.
     */
    String checkIfExists(String pathName)
        throws FileNotFoundException
    {
        if(!pathName.startsWith("Servlet."))
        {
            pathName = getCanonicalName(serverRoot, pathName);
            File f = new File(pathName);
            if(!f.exists())
                throw new FileNotFoundException((new StringBuffer()).append(pathName).append(" not found").toString());
        }
        // Mainly affects servlet names, e.g. "Servlet.foo/" becomes "Servlet.foo"; java.io.File
        // already drops a trailing separator from file paths.
        if(pathName.endsWith("/"))
            pathName = pathName.substring(0, pathName.length() - 1);
        return pathName;
    }

    /**
     * Returns null once the tokenizer is exhausted instead of throwing, so missing parts reach
     * addAccessConfiguration's null check.
     */
    private String getNextToken(StringTokenizer tok)
    {
        if(tok.hasMoreTokens())
            return tok.nextToken();
        else
            return null;
    }

    /**
     * Each key is a protected resource and each value a colon-separated triple, e.g.
     * "Basic:default:siteAcl" gives scheme "Basic", realm "default" and ACL "siteAcl"; the first
     * failing entry aborts and stops the constructor.
     */
    private void parseConfiguration()
        throws AccessConfigurationException, IOException
    {
        Enumeration keys = configProperties.propertyNames();
        while(keys.hasMoreElements()) 
        {
            String key = (String)keys.nextElement();
            String value = (String)configProperties.get(key);
            String scheme = null;
            String realm = null;
            String aclName = null;
            StringTokenizer tok = new StringTokenizer(value, ":");
            scheme = getNextToken(tok);
            realm = getNextToken(tok);
            aclName = getNextToken(tok);
            addAccessConfiguration(key, scheme, realm, aclName);
        }
    }

    /**
     * uri is the servlet name handling the request: "file" maps to the translated file path,
     * "invoker" with path info "/foo" maps to "Servlet.foo", and any other name to
     * "Servlet.<name>".
     */
    private String resolveName(String uri, HttpRequest req)
    {
        String name = null;
        name = (new StringBuffer()).append("Servlet.").append(uri).toString();
        if(name.equals("Servlet.file"))
            name = req.getPathTranslated();
        else
        if(name.equals("Servlet.invoker") && req.getPathInfo() != null)
            name = (new StringBuffer()).append("Servlet.").append(req.getPathInfo().substring(1)).toString();
        // A directory request gets the welcome file appended, e.g. "/docs/" with welcome
        // "index.html" becomes "/docs/index.html", so protection set on the welcome file applies.
        if(name.endsWith("/"))
            name = (new StringBuffer()).append(name).append(params.getWelcome()).toString();
        // absolute, as the configured names are, also when the server root was given relative
        if(uri.equals("file"))
            name = (new File(name)).getAbsolutePath();
        log((new StringBuffer()).append("Returning resolved name: ").append(name).toString());
        return name;
    }

    /**
     * typeName is the part of an ACL key before the first '.', optionally prefixed by '-' for a
     * negative entry; checking from index 1 lets "-Group" and "-User" match after the prefix.
     */
    private AclEntry getAclEntry(String typeName, String name, String realm)
        throws AccessConfigurationException, IOException
    {
        boolean negativeAccess = false;
        AclEntry aclEntry = null;
        Group grp = null;
        if(typeName.startsWith("-"))
            negativeAccess = true;
        if(typeName.startsWith("Group", 1) || typeName.startsWith("Group"))
        {
            // Group entries need a readable .grp file in the realm, except the "world" group,
            // which getGroup builds without a file.
            grp = getGroup(realm, name);
            aclEntry = new AclEntryImpl(grp);
        }
        else
        if(typeName.startsWith("User", 1) || typeName.startsWith("User"))
        {
            // User entries need a password entry in the realm's keyfile, otherwise getPrincipal
            // throws and the whole ACL fails to parse.
            Principal pal = getPrincipal(name, realm);
            aclEntry = new AclEntryImpl(pal);
        } else
        {
            throw new AccessConfigurationException("Invalid ACL syntax");
        }
        if(negativeAccess == true)
        {
            log((new StringBuffer()).append("setting negative access for ").append(name).toString());
            aclEntry.setNegativePermissions();
        }
        return aclEntry;
    }

    /**
     * Caches groups under "realm/group" after a full read; each line of the .grp file is trimmed
     * and becomes one member.
     */
    private synchronized Group getGroup(String realm, String groupName)
        throws IOException
    {
        Group grp = (Group)groups.get((new StringBuffer()).append(realm).append("/").append(groupName).toString());
        if(grp != null)
            return grp;
        // "world" is not read from a file or cached; a new WorldGroupImpl is returned on each
        // call.
        if(groupName.equals("world"))
            return new WorldGroupImpl(groupName);
        String groupFileName = getGroupFile(realm, groupName);
        checkIfExists(groupFileName);
        FileInputStream iis = new FileInputStream(groupFileName);
        try
        {
        DataInputStream ips = new DataInputStream(iis);
        grp = new GroupImpl(groupName);
        for(String newuser = null; (newuser = ips.readLine()) != null;)
        {
            newuser = newuser.trim();
            PrincipalImpl pal = new PrincipalImpl(newuser);
            grp.addMember(pal);
        }
        }
        finally
        {
            iis.close();
        }

        // Caching happens only after the file was read completely, so a read failure leaves no
        // partial group in the cache.
        groups.put((new StringBuffer()).append(realm).append("/").append(groupName).toString(), grp);
        return grp;
    }

    private Principal getPrincipal(String userName, String realm)
        throws AccessConfigurationException, IOException
    {
        if(!checkPrincipal(userName, realm))
            throw new AccessConfigurationException((new StringBuffer()).append("Principal ").append(userName).append(" not found in keyfile in realm").append(realm).toString());
        return new PrincipalImpl(userName);
    }

    /**
     * False when the keyfile cannot be read or holds no password for the user, so removed users
     * (null password) count as absent.
     */
    private boolean checkPrincipal(String userName, String realm)
    {
        boolean result = true;
        try
        {
            PasswordFile pwf = getPasswordFile(realm);
            if(pwf.getPasswd(userName) == null)
                result = false;
        }
        catch(Exception e)
        {
            result = false;
        }
        return result;
    }

    /**
     * "all" and "*" grant only GET and POST, not other HTTP methods.
     */
    private void addAllPermissions(AclEntry aclEntry)
    {
        aclEntry.addPermission(new PermissionImpl("GET"));
        aclEntry.addPermission(new PermissionImpl("POST"));
    }

    /**
     * Builds an ACL owned by admin and named "realm/aclName": "AllowedHosts" keys give a
     * comma-separated host list, and other keys of the form Type.name give a comma-separated
     * permission list for one user or group entry.
     */
    private HttpAclImpl parseAclProperties(String realm, String aclName, Properties props)
        throws AccessConfigurationException, IOException
    {
        AclEntry aclEntry = null;
        HttpAclImpl aclImpl = new HttpAclImpl(admin, getAclName(realm, aclName), props, eventLog);
        Enumeration keys = props.propertyNames();
        while(keys.hasMoreElements()) 
        {
            aclEntry = null;
            String aclKeyName = (String)keys.nextElement();
            String aclPermStr = (String)props.get(aclKeyName);
            aclPermStr = aclPermStr.trim();
            if(aclKeyName.startsWith("AllowedHosts"))
            {
                StringTokenizer hosts = new StringTokenizer(aclPermStr, ",");
                while(hosts.hasMoreTokens()) 
                    aclImpl.addHost(hosts.nextToken());
            } else
            {
                // keys have the form <type>.<name>, e.g. User.name or -Group.name
                String typeName = null;
                String name = null;
                String permission = aclPermStr;
                StringTokenizer tok = new StringTokenizer(aclKeyName, ".");
                if(tok.hasMoreTokens())
                    typeName = tok.nextToken();
                if(tok.hasMoreTokens())
                    name = tok.nextToken();
                // A key with no ".name" part, e.g. "User", makes the whole ACL invalid and null is
                // returned, which callers report as a syntax error.
                if(name == null || permission == null)
                    return null;
                aclEntry = getAclEntry(typeName, name, realm);
                tok = new StringTokenizer(permission, ",");
                while(tok.hasMoreTokens()) 
                {
                    permission = tok.nextToken();
                    if(permission.equals("all") || permission.equals("*"))
                        addAllPermissions(aclEntry);
                    else
                        aclEntry.addPermission(new PermissionImpl(permission));
                    try
                    {
                        // The same entry object is passed to addEntry after each permission is
                        // added; NotOwnerException is ignored.
                        aclImpl.addEntry(admin, aclEntry);
                    }
                    catch(NotOwnerException e) { }
                }
            }
        }
        return aclImpl;
    }

    /**
     * Reads "key=value" lines into Properties, e.g. "User.bob=GET" gives key "User.bob" and value
     * "GET"; blank lines are skipped, and a line with a key but no value makes nextToken throw
     * NoSuchElementException.
     */
    private Properties loadAclProperties(InputStream ips)
        throws IOException
    {
        DataInputStream dis = new DataInputStream(ips);
        Properties properties = new Properties();
        for(String line = null; (line = dis.readLine()) != null;)
        {
            StringTokenizer tok = new StringTokenizer(line, "=");
            String key = null;
            String newValue = null;
            if(tok.hasMoreTokens())
            {
                // repeated keys are merged into one comma-separated value
                key = tok.nextToken();
                String oldValue = (String)properties.get(key);
                if(oldValue == null)
                    newValue = tok.nextToken();
                else
                    newValue = (new StringBuffer()).append(oldValue).append(",").append(tok.nextToken()).toString();
                properties.put(key, newValue);
            }
        }

        return properties;
    }

    private void p(String str)
    {
    }

    private void p2(String str)
    {
        System.out.println(str);
    }

    /**
     * Prints the message and ends the process with status 1.
     */
    static void fatalError(String msg)
    {
        System.out.println(msg);
        System.exit(1);
    }

    /**
     * Absolute names are kept; relative names have '/' turned into the platform separator and are
     * resolved against root, e.g. root "/srv" and "admin/realms" give "/srv/admin/realms".
     */
    static String getCanonicalName(String root, String name)
    {
        File f = new File(name);
        if(!f.isAbsolute())
        {
            char c = File.separatorChar;
            String newPath = name.replace('/', c);
            f = new File(root, newPath);
        }
        return f.getAbsolutePath();
    }

    private void log(String msg)
    {
        // All messages from this class go to the server's event log at level 2.
        eventLog.write(2, msg);
    }

    /**
     * Returns the first resource whose configuration value contains "realm:aclName" as a
     * substring, or null when none does.
     */
    private String isAclUsed(String realm, String aclName)
    {
        String resource = null;
        Enumeration e = configProperties.keys();
        do
        {
            if(!e.hasMoreElements())
                break;
            resource = (String)e.nextElement();
            String val = (String)configProperties.get(resource);
            int pos = val.indexOf((new StringBuffer()).append(realm).append(":").append(aclName).toString());
            if(pos != -1)
                return resource;
        } while(resource != null);
        return null;
    }

    private HttpServer server;
    private String serverRoot;
    private String configFile;
    /**
     * Maps each protected resource name to its "scheme:realm:acl" string; it is the persisted form
     * of what securityConfig holds in memory.
     */
    private ExProperties configProperties;
    private TraceLog eventLog;
    private AccessConfiguration securityConfig;
    private Principal admin;
    /**
     * ACL cache keyed by "realm/aclName"; configuration entries refer to ACLs only by that name.
     */
    private AclMap aclMap;
    private PasswordFile passwordFile;
    /**
     * Group cache keyed by "realm/group", filled by getGroup and addGroup.
     */
    private Hashtable groups;
    /**
     * PasswordFile cache keyed by realm name, filled by getPasswordFile.
     */
    private Hashtable passwordFiles;
    private HttpServerParameters params;
}
