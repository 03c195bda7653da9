package bravedor;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

/**
 * Contains static properties for a node.
 */
public class RdNode implements Serializable {

    private static final long serialVersionUID = 1002;

    private BravedorStorageLayer rsl;
    private long serialNo;
    private long storageLayerId;
    private int nodeId;
    private String name;
    private RdIp mgmtIp;
    private boolean isInMaintenance;
    private LinkedList<RdNic> nics;
    private LinkedList<RdDisk> disks;
    private String rootPassword;

    private RdIp netGw;
    private RdIp netDns;
    private RdIp netNtp;

    protected Role role;

    protected enum Role {

        NEW, GRINDER, REAPER, INSPECTOR, ZPOOL, GENERICISCSI, WAREHOUSE, API, ANY
    }

    /**
     * constructor. Only nodeName and mngmtIp. Another initalisation method is
     * needed when other attributes are filled. Those will be set later via
     * create().
     *
     * @param nodeName
     * @param nodeIp
     */
    protected RdNode(String nodeName, RdIp nodeIp) {
        this.name = nodeName;
        this.storageLayerId = 0;
        this.mgmtIp = nodeIp;
        this.isInMaintenance = true;
        this.nics = new LinkedList<RdNic>();
        this.disks = new LinkedList<RdDisk>();
        this.role = Role.NEW;

        // draw random serial numbers until one has at least 19 digits
        Random r = new Random();
        long rand = r.nextLong();

        while (rand < 1000000000000000000L) {
            rand = r.nextLong();
        }
        serialNo = rand;
    }

    /**
     * Gets rsl from calling object.
     *
     * @param rsl
     */
    protected void create(BravedorStorageLayer rsl) {
        storageLayerId = rsl.getSerialNo();
        this.rsl = rsl;
        nodeId = rsl.getNewNodeId(this);
    }

    protected void remove() {
    }

    protected void start() {
        isInMaintenance = false;
    }

    protected void stop() {
        isInMaintenance = true;
    }

    /**
     * Looks for a certain NIC type int node properties and returns a list of
     * nics matching the type.
     *
     * @param type
     * @return
     */
    protected LinkedList<RdNic> getNics(RdNic.Type type) {
        LinkedList<RdNic> filteredList = new LinkedList<RdNic>();
        Iterator<RdNic> it = this.nics.iterator();
        while (it.hasNext()) {
            RdNic itNic = it.next();
            if (itNic.getType().equals(type) || type.equals(RdNic.Type.ANY)) {
                filteredList.add(itNic);
            }
        }
        return filteredList;
    }

    /**
     * lIsts disks with a certain type configured on that node.
     *
     * @param type
     * @return
     */
    protected LinkedList<RdDisk> getDisks(RdDisk.Type type) {
        LinkedList<RdDisk> filteredList = new LinkedList<RdDisk>();
        Iterator<RdDisk> it = this.disks.iterator();
        while (it.hasNext()) {
            RdDisk itDisk = it.next();
            if (itDisk.getType().equals(type) || type.equals(RdDisk.Type.ANY)) {
                filteredList.add(itDisk);
            }
        }
        return filteredList;
    }

    /**
     * set IP for management access.
     *
     * @param ip
     */
    protected void setMgmtIp(RdIp ip) {
        mgmtIp = ip;
    }

    protected void setMaintenance(boolean isInMaintenance) {
        this.isInMaintenance = isInMaintenance;
    }

    protected void addNic(RdNic nic) {
        nics.add(nic);
    }

    protected void removeNic(RdNic nic) {
        nics.remove(nic);
    }

    /**
     * adds a disk locally to the node.
     *
     * @param disk
     */
    protected void addDisk(RdDisk disk) {
        disks.add(disk); // localy add disk to the node
    }

    protected void removeDisk(RdDisk disk) {
        rsl.removeDisk(disk); // remove from RSL
        disks.remove(disk); // localy remove disk from node
    }

    protected void setRootPassword(String rootPassword) {
        this.rootPassword = rootPassword;
    }

    public void setNetGw(RdIp netGw) {
        this.netGw = netGw;
    }

    public void setNetDns(RdIp netDns) {
        this.netDns = netDns;
    }

    public void setNetNtp(RdIp netNtp) {
        this.netNtp = netNtp;
    }

    protected long getSerialNo() {
        return serialNo;
    }

    protected BravedorStorageLayer getRsl() {
        return rsl;
    }

    protected long getStorageLayerId() {
        return storageLayerId;
    }

    protected int getNodeId() {
        return nodeId;
    }

    protected String getNodeIdAsString() {
        String nodeIdString = Integer.toString(nodeId);
        if (nodeId < 10) {
            nodeIdString = "00" + nodeId;
        }
        if (nodeId >= 10 && nodeId < 100) {
            nodeIdString = "0" + nodeId;
        }
        return nodeIdString;
    }

    protected String getName() {
        return name;
    }

    protected RdIp getMgmtIp() {
        return mgmtIp;
    }

    protected boolean isIsInMaintenance() {
        return isInMaintenance;
    }

    protected String getRootPassword() {
        return rootPassword;
    }

    protected Role getRole() {
        return role;
    }

    public String getNetGw() {
        return netGw.getIpAddress();
    }

    public String getNetDns() {
        return netDns.getIpAddress();
    }

    public String getNetNtp() {
        return netNtp.getIpAddress();
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + (int) (this.serialNo ^ (this.serialNo >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RdNode other = (RdNode) obj;
        if (this.serialNo != other.serialNo) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "RdNode{" + "nodeId=" + nodeId + ", name=" + name + '}';
    }
}
