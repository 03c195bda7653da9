package bravedor;

import java.io.Serializable;

/**
 * This class defines static data for an inspector node, the node that runs the HA processes.
 */
public class RdInspector extends RdNode implements Serializable {

    private static final long serialVersionUID = 1000;

    public RdInspector(String nodeName, RdIp nodeIp) {
        super(nodeName, nodeIp);
        role = RdNode.Role.INSPECTOR;
    }
}
