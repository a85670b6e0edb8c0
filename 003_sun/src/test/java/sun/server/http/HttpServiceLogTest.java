package sun.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

import sun.server.SampleRoot;
import sun.server.ServiceConfiguration;
import sun.server.util.FormattedDate;

/**
 * The logs of the HTTP service, built from a copy of the sample root; each request goes over a
 * real loopback connection to a handler from createHandler(), as the service's accept loop hands
 * it.
 */
public class HttpServiceLogTest {
    String serverRoot = System.getProperty("server.root");

    @After
    public void restoreServerRoot() {
	SampleRoot.restoreServerRoot(serverRoot);
    }

    static void request(HttpService service, String request) throws Exception {
	HttpServiceHandlerTest.request(service, request);
    }

    static String read(File f) throws Exception {
	return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    /**
     * Each log goes to the rolling log file that log.* names, in its own format; the access log
     * rolls over to access_log.1 when it reaches its size.
     */
    @Test
    public void logsAreWrittenToTheirDestinations() throws Exception {
	File root = SampleRoot.copy();
	ServiceConfiguration config = SampleRoot.serviceConfiguration(root);
	config.setProperty("log.access.rolling_logfile.rollover", "150");
	System.setProperty("server.root", root.getPath());
	HttpService service = new HttpService();
	service.init(config);

	request(service, "GET /index.html HTTP/1.0\r\nUser-Agent: Tester/1.0\r\n"
	    + "Referer: http://127.0.0.1/from.html\r\n\r\n");
	request(service, "GET /nothere.html?x=1 HTTP/1.0\r\nReferer: http://127.0.0.1/from.html\r\n\r\n");
	request(service, "GET /index.html HTTP/1.0\r\n\r\n");
	request(service, "GET\r\n\r\n");

	File logs = new File(root, "logs/web");
	String date = "\\[\\d\\d/[A-Z][a-z][a-z]/\\d{4}:\\d\\d:\\d\\d:\\d\\d [-+]\\d{4}\\]";
	String rolled = read(new File(logs, "access_log.1"));
	long length = new File(root, "public_html/index.html").length();
	assertTrue(rolled, rolled.matches("127\\.0\\.0\\.1 - - " + date
	    + " \"GET /index\\.html HTTP/1\\.0\" 200 " + length + "\n"
	    + "127\\.0\\.0\\.1 - - " + date + " \"GET /nothere\\.html\\?x=1 HTTP/1\\.0\" 404 \\d+\n"));
	String access = read(new File(logs, "access_log"));
	assertTrue(access, access.matches("127\\.0\\.0\\.1 - - " + date
	    + " \"GET /index\\.html HTTP/1\\.0\" 200 " + length + "\n(.*\n)?"));

	String nl = System.getProperty("line.separator");
	assertEquals("Tester/1.0" + nl, read(new File(logs, "agent_log")));
	assertEquals("http://127.0.0.1/from.html -> /index.html" + nl
	    + "http://127.0.0.1/from.html -> /nothere.html" + nl, read(new File(logs, "referer_log")));
	String errors = read(new File(logs, "error_log"));
	assertTrue(errors, errors.contains("] Invalid request from /127.0.0.1" + nl));
	String events = read(new File(logs, "event_log"));
	assertTrue(events, events.contains("] ServletInfo.loadServlet: file sun.server.http.FileServlet"));
    }

    /**
     * A log to "file" writes that file; a log at level 0 writes nothing.
     */
    @Test
    public void fileDestinationAndLevelZero() throws Exception {
	File root = SampleRoot.copy();
	ServiceConfiguration config = SampleRoot.serviceConfiguration(root);
	config.setProperty("log.error.destination", "file");
	config.setGroupProperty("service", "log.error.file.filename", "logs/web/errors.txt");
	config.setProperty("log.event.level", "0");
	System.setProperty("server.root", root.getPath());
	HttpService service = new HttpService();
	service.init(SampleRoot.serviceConfiguration(root));

	request(service, "GET\r\n\r\n");

	File logs = new File(root, "logs/web");
	String errors = read(new File(logs, "errors.txt"));
	assertTrue(errors, errors.contains("] Invalid request from /127.0.0.1"));
	assertFalse(new File(logs, "error_log").exists());
	assertFalse(new File(logs, "event_log").exists());
    }

    /**
     * The local time of the common log format carries the zone's offset for that date, summer
     * time included.
     */
    @Test
    public void commonLogFormatLocalTimeTakesTheSummerOffset() throws Exception {
	Field zone = CommonLogFormatDate.class.getDeclaredField("time_zone");
	zone.setAccessible(true);
	Object before = zone.get(null);
	zone.set(null, TimeZone.getTimeZone("America/New_York"));
	try {
	    FormattedDate.setTime(Date.UTC(126, 6, 15, 12, 0, 0));
	    assertEquals("[15/Jul/2026:08:00:00 -0400]", CommonLogFormatDate.currentLocalTime());
	    assertEquals("[15/Jul/2026:12:00:00 -0000]", CommonLogFormatDate.currentGmtTime());
	} finally {
	    zone.set(null, before);
	    FormattedDate.setTime(System.currentTimeMillis());
	}
    }
}
