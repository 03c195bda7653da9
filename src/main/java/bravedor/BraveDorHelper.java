package bravedor;

import java.util.Iterator;

/**
 * Rules shared by the control classes and the GUI.
 */
public class BraveDorHelper {

    private static BraveDorHelper instance = new BraveDorHelper();

    private BraveDorHelper() {
    }

    public static BraveDorHelper getInstance() {
        return instance;
    }

    /**
     * Grinders, inspectors and reapers are the active nodes, the ones with their own live data.
     */
    protected boolean isNodeActiveRole(RdNode node) {
        return node.getRole().equals(RdNode.Role.GRINDER)
                || node.getRole().equals(RdNode.Role.INSPECTOR)
                || node.getRole().equals(RdNode.Role.REAPER);
    }

    /**
     * Returns the node whose config timestamp is the newest, null for a layer without nodes.
     */
    protected RdNode getNodeWithHighestConfigTs(BravedorStorageLayer rsl) {
        DynamicDataSingleton dds = DynamicDataSingleton.getInstance();
        RdNode newest = null;
        Iterator<RdNode> it = rsl.getNodes(RdNode.Role.ANY).iterator();
        while (it.hasNext()) {
            RdNode node = it.next();
            if (newest == null || dds.getNodeConfigTs(node) > dds.getNodeConfigTs(newest)) {
                newest = node;
            }
        }
        return newest;
    }

    /**
     * The n-th host address of ip's subnet counted down from the last usable one: n = 0 gives the
     * address below the broadcast address. For 10.1.1.105/255.255.255.192 that is 10.1.1.126.
     */
    protected RdIp getIpForAdvertising(RdIp ip, int n) {
        long mask = toLong(ip.getIpMask());
        long broadcast = (toLong(ip.getIpAddress()) & mask) | (~mask & 0xffffffffL);
        long address = broadcast - 1 - n;
        return new RdIp((address >> 24 & 255) + "." + (address >> 16 & 255) + "."
                + (address >> 8 & 255) + "." + (address & 255), ip.getIpMask());
    }

    private static long toLong(String dotted) {
        long value = 0;
        for (String octet : dotted.split("\\.")) {
            value = value << 8 | Integer.parseInt(octet);
        }
        return value;
    }
}
