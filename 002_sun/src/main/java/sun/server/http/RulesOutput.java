package sun.server.http;

/**
 * The outcome of a rules lookup: the rule's path, the rest of the
 * looked-up path after it, and the rule's target.
 */
public class RulesOutput {
    /**
     * The fields are public and mutable. rest holds what the looked-up path has past the rule's
     * path.
     */
    public String path;
    public String rest;
    public Object target;

    public RulesOutput(String path, String rest, Object target) {
	this.path = path;
	this.rest = rest;
	this.target = target;
    }
}
