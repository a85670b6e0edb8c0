package sun.server.realm;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;
import sun.misc.CharacterDecoder;
import sun.misc.CharacterEncoder;

/**
 * Format of each line is:
 * <p>
 * username'::'password
 * <p>
 * The password is base64 encoded.
 *
 * Some methods in this class are synchronized for consistency of the in-memory
 * image, but this does not interlock with other instances of this class or any other
 * program's access to a file in any way.  These methods should therefore be successful
 * only if the underlying files are rigorously protected with the same permissions as
 * those that own the realm directory.
 */
final
class FilePassword {
    private Hashtable table;
    private File file;

    public FilePassword(String key_file_name) throws BadRealmException {
            try{
                    file = new File(key_file_name);
                    read();
            } catch (Exception e) {
                    Realm.logError(e, "Realm "+key_file_name+" is bad");
                    throw new BadRealmException(key_file_name);
                }
    }
    private void read() throws IOException {
            String line;
            String user = null;
            String pass64 = null;
            String password = null;
            CharacterDecoder dec64 = new BASE64Decoder();
            FileInputStream FIS = new FileInputStream(file);
            table = new Hashtable();
            DataInputStream in = new DataInputStream(FIS);
            while ((line = in.readLine()) != null) {
                    StringTokenizer tkn = new StringTokenizer(line, "::");
                    user = pass64 = password = null;
                    if (tkn.hasMoreTokens())
                            user = tkn.nextToken();
                    if (tkn.hasMoreTokens())
                            pass64 = tkn.nextToken();
                    if (pass64 != null) {
                            byte[] bytes = dec64.decodeBuffer(pass64);
                            password = new String(bytes, 0);
                    }
                    if (user != null && password != null) {
                            table.put(user, password);
                    }
            }
            FIS.close();
    }
    private void rewrite() throws IOException {
            /*
             * This is done so that "file" always contains a consistent image of the realm.
             * "passwd.tmp" will be overwritten even if leftover from a previous crash.
             */
            File tmpFile = new File(file.getParent(), "passwd.tmp");
            FileOutputStream outStr = new FileOutputStream(tmpFile);
            PrintStream out = new PrintStream(outStr);
            CharacterEncoder enc64 = new BASE64Encoder();
            Enumeration eUsers;
            for (eUsers = table.keys(); eUsers.hasMoreElements();) {
                    String user = (String)eUsers.nextElement();
                    String password = (String)table.get(user);
                    int len = password.length();
                    byte[] bytes = new byte[len];
                    password.getBytes(0, len, bytes, 0);
                    String pass64 = enc64.encodeBuffer(bytes);
                    out.print(user+"::"+pass64);
            }
            outStr.close();
            if (out.checkError() || !tmpFile.renameTo(file) && !(file.delete() && tmpFile.renameTo(file)))
                    throw new IOException("Cannot replace " + file);
    }
    public synchronized String getPasswd(String username) throws NoSuchUserException {
            return (String)table.get(username);
    }
    /**
     * @param passwd null to remove the user
     */
    public synchronized void setPasswd(String username, String passwd) throws NullPointerException, BadRealmException {
            if (passwd == null)
                    table.remove(username);
            else
                    table.put(username, passwd);
            try { rewrite(); } catch (IOException e) {
                    throw new BadRealmException(file.toString());
                }
    }
    public synchronized Enumeration users() {
            return table.keys();
    }
}
