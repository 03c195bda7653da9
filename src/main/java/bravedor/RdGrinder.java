package bravedor;

import java.io.Serializable;

/**
 * This class defines static data for a grinder node, the node that imports zpools.
 */
public class RdGrinder extends RdNode implements Serializable {

    private static final long serialVersionUID = 1000;

    public RdGrinder(String nodeName, RdIp nodeIp) {
        super(nodeName, nodeIp);
        role = RdNode.Role.GRINDER;
    }
}
