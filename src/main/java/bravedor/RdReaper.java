/*
 * Static configuration for a node in the reaper role. The constructor sets the role and starts an
 * empty iSCSI target list, which addIscsiTarget extends and getIscsiTargets walks in insertion
 * order.
 */
package bravedor;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class defines static data for a reaper node.
 */
public class RdReaper extends RdNode implements Serializable {

    private static final long serialVersionUID = 1000;

    private LinkedList<RdIscsiTarget> iscsiTargets;

    public RdReaper(String nodeName, RdIp nodeIp) {
        super(nodeName, nodeIp);
        // Replaces the NEW role that the RdNode constructor assigns.
        role = RdNode.Role.REAPER;
        iscsiTargets = new LinkedList<RdIscsiTarget>();
    }

    protected void addIscsiTarget(RdIscsiTarget tgt) {
        iscsiTargets.add(tgt);
    }

    protected Iterator<RdIscsiTarget> getIscsiTargets() {
        return iscsiTargets.iterator();
    }
}
