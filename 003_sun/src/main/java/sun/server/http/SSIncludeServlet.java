/*
 * Serves HTML containing server-side servlet includes. The page is read from the request body for
 * the FILTER method, otherwise from the translated file, and copied to the client byte by byte. A
 * <servlet ...> ... </servlet> block is consumed instead: its <param> tags are collected, and the
 * servlet it names or codes runs in its place with a cloned request carrying those parameters. A
 * small scanner made of skipSpace, scanIdentifier and scanTag shares the static lookahead current,
 * so parsing is serialized on the class lock. Any other tag is echoed as read.
 */
package sun.server.http;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.servlet.Servlet;
import java.servlet.ServletConfig;
import java.servlet.ServletException;
import java.servlet.ServletOutputStream;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import sun.server.log.TraceLog;
import sun.servlet.http.HttpRequest;

public class SSIncludeServlet extends HttpServlet {

    /**
     * Last byte read, or -1 at end of stream; each scanner method starts from it and leaves its
     * lookahead here, so callers must prime it before calling.
     */
    static int current;

    HttpServletContext context;
    HttpServletInfo info;
    TraceLog errorLog;
    /**
     * True between a servlet open tag and its close tag; text read in between is dropped, not
     * copied.
     */
    boolean inside = false;

    public void init(ServletConfig sc) throws ServletException {
        context = (HttpServletContext) sc.getServletContext();
        info = context.getService().getServletInfo();
        errorLog = context.getService().errorLog;
    }


    /**
     * Stops on the first byte that is not a space, tab or newline, or at end of stream, leaving
     * that byte in current.
     */
    static void skipSpace(InputStream in) throws IOException {
        while (current >= 0)
            switch (current) {
            case ' ':
            case '\t':
            case '\n':
            case '\r':
                current = in.read();
                continue;

            default:
                return;
            }
    }

    /**
     * Collects letters, digits and underscores starting at current; if current is none of these,
     * it returns an empty string and reads nothing.
     */
    static String scanIdentifier(InputStream in) throws IOException {
        StringBuffer buf = new StringBuffer();
        for ( ; ; current = in.read()) {
            if ((current >= 'a') && (current <= 'z')
                || (current >= 'A') && (current <= 'Z')
                || (current >= '0') && (current <= '9')
                || (current == '_'))
                buf.append((char) current);
            else
                break;
        }
        return buf.toString();
    }

    /**
     * Reads name=value attributes up to '>', which is left unread in current; a name without '='
     * gets an empty value. For example, code=Foo name='a b'> yields code Foo and name a b, because
     * quoted values may contain spaces.
     */
    static Properties scanTag(InputStream in) throws IOException {
        Properties result = new Properties();
        skipSpace(in);
        while ((current >= 0) && (current != '>')) {
            String pname = scanIdentifier(in);
            String pvalue = "";
            skipSpace(in);
            if (current == '=') {
                int quote = -1;
                current = in.read();
                skipSpace(in);
                if ((current == '\'') || (current == '\"')) {
                    quote = current;
                    current = in.read();
                }
                StringBuffer buf = new StringBuffer();
                while ((current > 0)
                       && ((quote < 0)
                           && (current != ' ')
                           && (current != '\t')
                           && (current != '\n')
                           && (current != '\r')
                           && (current != '>')
                           || ((quote >= 0)
                               && (current != quote)))) {
                    buf.append((char) current);
                    current = in.read();
                }
                if (current == quote)
                    current = in.read();
                skipSpace(in);
                pvalue = buf.toString();
            }
            result.put(pname, pvalue);
            skipSpace(in);
        }
        return result;
    }

    /**
     * Request parameters are put last, so they replace a <param> value of the same name.
     */
    static void mergeParams(Properties result, HttpServletRequest req) {
        for (Enumeration e1 = req.getParameterNames(); e1.hasMoreElements(); ) {
            String name = (String)e1.nextElement();
            result.put(name, req.getParameter(name));
        }
    }

    public void service(HttpServletRequest req, HttpServletResponse resp)
         throws ServletException, IOException
    {
        resp.setContentType("text/html");
        ((HttpRequest) req).setKeepAlive(false);
        InputStream in;
        Properties servletParams = null;
        Properties inParams = null;
        if (req.getMethod().equals("FILTER"))
            in = req.getInputStream();
        else {
            String path = req.getPathTranslated();
            in = new FileInputStream(path);
        }
        ServletOutputStream out = resp.getOutputStream();
        // the read cursor and the inside flag are shared: one page at a time
        synchronized (SSIncludeServlet.class) {
        // Each page starts outside any servlet block.
        inside = false;
        current = in.read();
        while (current >= 0) {
            if (current == '<') {
                current = in.read();
                if (current == '/') {
                    current = in.read();
                    // </servlet>
                    String tag = scanIdentifier(in);
                    // A </servlet> without a valid open tag (servletParams null) only ends the
                    // block.
                    if (tag.equalsIgnoreCase("servlet")) {
                        if (servletParams != null) {
                            // Actually try to load the servlet.
                            Servlet servlet = null;
                            // A servlet already known by name is reused; otherwise it is loaded
                            // from code and codebase with the tag attributes as its parameters,
                            // and a load failure is logged so the block produces no output.
                            String name = (String) servletParams.get("name");
                            if (name != null)
                                servlet = info.getServlet(name);
                            if (servlet == null)
                                try {
                                    servlet = info.loadServlet(name, (String) servletParams.get("code"), (String) servletParams.get("codebase"), servletParams);
                                    if (servlet == null)
                                        throw new Exception();
                                } catch (Exception e1) {
                                    errorLog.write("ssinclude failed to load servlet name=" + name + "code=" + servletParams.get("code") + "codebase=" 
                                                   + servletParams.get("codebase"));
                                }
                            // Actually run the servlet.
                            if (servlet != null) {
                                if (inParams == null)
                                    inParams = new Properties();
                                mergeParams(inParams, req);
                                HttpServiceRequest sreq =
                                    (HttpServiceRequest)((HttpServiceRequest)req).clone();
                                sreq.setParameters(inParams);
                                try {
                                    servlet.service(sreq, resp);
                                } catch (Exception e1) {
                                    errorLog.write(servlet.getClass().getName() + " servlet threw exception: ");
                                    errorLog.write(e1);
                                }
                                // Cleared so the next block starts with no parameters.
                                inParams = null;
                            }
                        }
                        // Advance past the terminating '>' in the close servlet tag.
                        current = in.read();
                        inside = false;
                    } else
                        out.print("</" + tag);
                } else {
                    // <servlet> or <param>
                    String tag = scanIdentifier(in);
                    // A param tag counts only inside a servlet block; outside one it falls through
                    // to the final else and is echoed like any other tag.
                    if (inside && tag.equalsIgnoreCase("param")) {
                        if (inParams == null)
                            inParams = new Properties();
                        Hashtable props = scanTag(in);
                        String name = (String) props.get("name");
                        if (name == null)
                            errorLog.write("Warning: <param name=... value=...> tag requires name attribute.");
                        else {
                            String value = (String) props.get("value");
                            if (value == null)
                                errorLog.write("Warning: <param name=... value=...> tag requires value attribute.");
                            else if (inParams != null) {
                                // Param names are lowercased, while request parameter names merged
                                // later keep their own case.
                                name = name.toLowerCase();
                                inParams.put(name, value);
                            } else
                                errorLog.write("Warning: <param> tag outside <servlet> ... </servlet>.");
                        }
                        // Advance past the terminating '>' in the param tag.
                        current = in.read();
                        continue;
                    } else if (tag.equalsIgnoreCase("servlet")) {
                        // A servlet tag needs a name or a code attribute; without either,
                        // servletParams is cleared, but the block still suppresses text and its
                        // close tag runs nothing.
                        servletParams = scanTag(in);
                        if ((servletParams.get("code") == null)
                            && (servletParams.get("name") == null)) {
                            errorLog.write("Warning: <servlet> tag requires either a name or code attribute.");
                            servletParams = null;
                        }
                        // Advance past the terminating '>' in the servlet tag.
                        current = in.read();
                        inside = true;
                    } else
                        out.print("<" + tag);
                }
            } else {
                // Bytes outside tags are copied only when not inside a servlet block.
                if (!inside)
                    out.write(current);
                current = in.read();
            }
        }
        }
        // Both streams are closed only after the whole page has been processed.
        out.close();
        in.close();
    }
}
