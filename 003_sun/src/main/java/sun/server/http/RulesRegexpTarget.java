/*
 * Pool entry that, when its pattern matches, pairs the rule's path and target with the unmatched
 * rest of the path.
 */
package sun.server.http;

import sun.server.misc.RegexpTarget;

class RulesRegexpTarget implements RegexpTarget {
    
    private String path;
    private Object target;
	
    RulesRegexpTarget(String p, Object t) {
        path   = p;
        target = t;
    }
	
    public Object found(String rest) {
        return new RulesOutput(path, rest, target);
    }
}
