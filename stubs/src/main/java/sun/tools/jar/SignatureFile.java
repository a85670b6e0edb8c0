package sun.tools.jar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import sun.net.www.MessageHeader;

/**
 * Stand-in for sun.tools.jar.SignatureFile of JDK 1.1, which JDK 17 lacks: the signature file
 * of a JAR archive, its sections read on the JDK's Manifest.
 */
public class SignatureFile {
    private Manifest sf;

    public SignatureFile(byte[] data) throws IOException {
	if (data == null)
	    throw new IOException("no signature file");
	sf = new Manifest(new ByteArrayInputStream(data));
    }

    /**
     * The section of the named entry, or null.
     */
    public MessageHeader getEntry(String name) {
	Attributes a = sf.getAttributes(name);
	if (a == null)
	    return null;
	MessageHeader mh = new MessageHeader();
	mh.add("Name", name);
	for (Iterator i = a.entrySet().iterator(); i.hasNext(); ) {
	    Map.Entry e = (Map.Entry)i.next();
	    mh.add(e.getKey().toString(), (String)e.getValue());
	}
	return mh;
    }
}
