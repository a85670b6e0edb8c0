/*
 * Keeps a table of user names and passwords loaded from a text file whose lines hold a name and a
 * Base64-encoded password separated by "::". read() builds the table from the file, and getPasswd
 * loads it lazily on the first lookup. setPasswd changes the table and then rewrites the whole
 * file through a temporary file. writePassword instead appends one encoded entry to the file after
 * checking that the name is new.
 */
package sun.server.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;
import sun.misc.CharacterDecoder;
import sun.misc.CharacterEncoder;

public
class PasswordFile {

	String		keyFileName;
	Hashtable	table;
	File		file;

	/**
	 * Construct a new password file object pointing to simpleFileName.
	 * @param simpleFileName String
	 */
	public PasswordFile(String simpleFileName) {
		try {
			keyFileName = simpleFileName;
			file = new File(simpleFileName);
		} catch (Exception e) {
			file = null;			// If we catch an exception, just don't do anything
			java.lang.System.out.println("Caught " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Load data by reading the password file.
	 * Can throw an IOException
	 * @exception java.io.IOException
	 */
	public void read() throws IOException {
		FileInputStream		f			= null;
		DataInputStream		in			= null;
		String				userName	= null;
		String				pass64		= null;
		String				password	= null;
		CharacterDecoder	bd			= new BASE64Decoder();

		f = new java.io.FileInputStream(file);
		table = new Hashtable();
		in = new DataInputStream(f);
		{
			String line;

			while ((line = in.readLine()) != null) {
				// Each ':' counts as a delimiter and empty fields are skipped, so "bob::abc" gives
				// "bob" then "abc"; any later tokens are ignored.
				StringTokenizer	str		= new StringTokenizer(line,"::");
				userName = pass64 = password = null;

				if (str.hasMoreTokens()) userName = str.nextToken();
				if (str.hasMoreTokens()) pass64   = str.nextToken();
				if (pass64 != null) {
					byte buffer[] = bd.decodeBuffer(pass64);

					// Each decoded byte becomes one char with a zero high byte, the inverse of
					// getBytes in rewrite and writePassword.
					password = new String(buffer,0);
				}
				// Lines without a password are dropped, and a repeated name keeps its last
				// password.
				if (userName != null && password != null) table.put(userName,password);
			}
		}
		f.close();
	}

	/**
	 * Unload database into a file, not synchronized
	 */
	private void rewrite() throws IOException {
		// The temporary file sits in the same directory, or the current one when the path has no
		// parent.
		File						nf			= new File(file.getParent(),"passwd.tmp");
		FileOutputStream			nout		= new FileOutputStream(nf);
		PrintStream					out			= new PrintStream(nout);
		CharacterEncoder			encoder		= new BASE64Encoder();
		Enumeration					keys;

		keys = table.keys();
		while (keys.hasMoreElements()) {
			String		key			= (String)keys.nextElement();
			String		password	= (String) table.get(key);
			byte		data[]		= new byte[password.length()];
			String		pass64;

			password.getBytes(0,password.length(),data,0);
			pass64 = encoder.encodeBuffer(data);
			out.print(key + "::" + pass64);
		}
		// If renaming over the old file fails, the old file is deleted and the rename retried; a
		// print error or a second failure raises IOException.
		nout.close();

		// Slam it into place!!
		if (out.checkError() || !nf.renameTo(file) && !(file.delete() && nf.renameTo(file)))
			throw new IOException("Cannot replace " + file);
	}

	public synchronized String getPasswd(String userName) {
		try {
			// Any failure, including a missing file, makes the lookup return null.
			if (table == null) {
				read();
			}
			return (String) table.get(userName);
		} catch (Exception e) {}

		return null;
	}

	public synchronized void setPasswd(String userName, String passwd)
		throws NullPointerException, IOException
	{
		// A null password removes the user's entry.
		if (passwd == null) {
			table.remove(userName);
		}
		else {
			table.put(userName, passwd);
		}

		/* Change below to modify the file using RandomAccessFile()'s */

		rewrite();
	}

	public synchronized void writePassword(String userName, String password) throws IOException, PasswdEntryException {
		RandomAccessFile		randomFile;
		CharacterEncoder		be		= new BASE64Encoder();
		byte					data[]	= new byte[password.length()];

		password.getBytes(0,password.length(),data,0);
		password = be.encodeBuffer(data);
		password = userName + "::" + password;
		if (!file.exists()) {
			java.lang.System.out.println("Creating new password file: " + keyFileName);
		}
		// Opening in "rw" mode creates the file if it does not exist.
		randomFile = new RandomAccessFile(file,"rw");
		if (file.exists()) {
			// The table is reloaded from disk so the duplicate check sees the file's current
			// entries.
			read();
			if (getPasswd(userName) != null) {
				throw new PasswdEntryException();
			} else randomFile.seek(randomFile.length());
		}
		randomFile.writeBytes(password);
		// A newline is added only when the encoded entry does not already end with one.
		if (password.charAt(password.length() - 1) != '\n')
			randomFile.writeByte('\n');
		randomFile.close();
	}

	public synchronized Enumeration users() {
		return table.keys();
	}

}
