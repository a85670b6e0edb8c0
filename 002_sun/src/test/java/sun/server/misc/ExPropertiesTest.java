package sun.server.misc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

public class ExPropertiesTest {

	// the open handles of this process on a file (Linux: /proc/self/fd)
	static int handles(File f) throws Exception {
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Paths are compared exactly, so f must be given in the same absolute form the
				// link shows. Entries that close during the listing throw and are skipped.
				if (Files.readSymbolicLink(fd.toPath()).equals(f.toPath())) n++;
			} catch (Exception e) {
			}
		}
		return n;
	}

	// saving over an existing file copies it to .bak and leaves no handle open on it
	@Test
	public void saveOverExistingFileKeepsBackupAndClosesIt() throws Exception {
		Path dir = Files.createTempDirectory("exprops");
		File f = dir.resolve("httpd.properties").toFile();
		ExProperties props = new ExProperties();
		props.put("server.port", "8080");
		props.save(f.getPath(), "first");
		props.put("server.port", "8081");
		// This save finds the file from the first save, so the old content with port 8080 must end
		// up in .bak.
		props.save(f.getPath(), "second");
		assertEquals(0, handles(f));
		ExProperties bak = new ExProperties();
		bak.load(f.getPath() + ".bak");
		assertEquals("8080", bak.getProperty("server.port"));
		f.delete();
		new File(f.getPath() + ".bak").delete();
		dir.toFile().delete();
	}
}
