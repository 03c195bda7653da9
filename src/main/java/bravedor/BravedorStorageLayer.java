package bravedor;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The BraveDor storage layer (RSL): all nodes and disks of one installation. It hands out node
 * ids and disk serials; disk serials have eight digits.
 */
public class BravedorStorageLayer implements Serializable {

    private static final long serialVersionUID = 1000;
    private static final int FIRST_DISK_SERIAL = 10000000;

    private long serialNo;
    private String name;
    private LinkedList<RdNode> nodes = new LinkedList<RdNode>();
    private LinkedList<RdDisk> disks = new LinkedList<RdDisk>();
    private int lastDiskSerial = FIRST_DISK_SERIAL;

    public BravedorStorageLayer(int serialNo, String name) {
        this.serialNo = serialNo;
        this.name = name;
    }

    protected long getSerialNo() {
        return serialNo;
    }

    /**
     * Registers the node and returns its id, counted from 1.
     */
    protected int getNewNodeId(RdNode node) {
        nodes.add(node);
        return nodes.size();
    }

    /**
     * Lists the nodes with a role, all of them for ANY.
     */
    protected LinkedList<RdNode> getNodes(RdNode.Role role) {
        LinkedList<RdNode> filteredList = new LinkedList<RdNode>();
        Iterator<RdNode> it = nodes.iterator();
        while (it.hasNext()) {
            RdNode itNode = it.next();
            if (itNode.getRole().equals(role) || role.equals(RdNode.Role.ANY)) {
                filteredList.add(itNode);
            }
        }
        return filteredList;
    }

    /**
     * Registers the disk of a node and returns a new serial for it.
     */
    protected int getNewDiskId(RdNode node, RdDisk disk) {
        disks.add(disk);
        lastDiskSerial++;
        return lastDiskSerial;
    }

    protected LinkedList<RdDisk> getDisks(RdDisk.Type type) {
        LinkedList<RdDisk> filteredList = new LinkedList<RdDisk>();
        Iterator<RdDisk> it = disks.iterator();
        while (it.hasNext()) {
            RdDisk itDisk = it.next();
            if (itDisk.getType().equals(type) || type.equals(RdDisk.Type.ANY)) {
                filteredList.add(itDisk);
            }
        }
        return filteredList;
    }

    protected void removeDisk(RdDisk disk) {
        disks.remove(disk);
    }

    @Override
    public String toString() {
        return name + " (" + serialNo + ")";
    }
}
