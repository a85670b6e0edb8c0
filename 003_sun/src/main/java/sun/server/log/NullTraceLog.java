/*
 * Placeholder log whose writes vanish; marks Log's unset error and event slots.
 */
package sun.server.log;

class NullTraceLog extends TraceLog {
    NullTraceLog() {
	super(new NullOutputStream());
    }
}
