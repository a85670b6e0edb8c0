/*
 * Output stream that discards every byte; backs NullTraceLog.
 */
package sun.server.log;

import java.io.OutputStream;

class NullOutputStream extends OutputStream {
    public void write(int b) {
    }
}
