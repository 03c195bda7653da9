/*
 * Holds the static configuration of one network interface: its name, type, MTU, IP addresses and,
 * for aggregated types, its member interfaces. It is serializable so it can be stored along with
 * the node configuration.
 */
package bravedor;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * The configuration of a physical or logical nic. Only static data is stored here.
 */

public class RdNic implements Serializable {

    private static final long serialVersionUID = 1003;

    private String name;
    /**
     * Stays at 1500 unless setMtu replaces it.
     */
    private long mtu = 1500;
    private Type type;
    /**
     * getSlaves returns this list itself, not a copy, so changes made by callers show up here.
     */
    LinkedList<RdNic> slaves; // for lagg/lacp nics: contains the slave nics
    LinkedList<RdIp> ips;

    protected enum Type {

        PHY, LAGG, LACP, VLAN, ZPOOL, DUMMY, ANY
    }

    /**
     * The given address becomes the first entry of ips, which is the one toString reports.
     */
    protected RdNic(String name, Type type, RdIp ip) {
        this.name = name;
        this.type = type;
        this.ips = new LinkedList<RdIp>();
        this.slaves = new LinkedList<RdNic>();
        this.ips.add(ip);
    }

    protected void addSlave(RdNic nic) {
        this.slaves.add(nic);
    }

    protected void removeSlave(RdNic nic) {
        // RdNic does not override equals, so this removes the first entry that is the same object.
        this.slaves.remove(nic);
    }

    protected void addIp(RdIp ip) {
        this.ips.add(ip);
    }

    protected void removeIp(RdIp ip) {
        this.ips.remove(ip);
    }

    protected void setMtu(long mtu) {
        this.mtu = mtu;
    }

    protected Type getType() {
        return this.type;
    }

    protected static long getSerialVersionUID() {
        return serialVersionUID;
    }

    protected String getName() {
        return this.name;
    }

    protected long getMtu() {
        return this.mtu;
    }

    public LinkedList<RdNic> getSlaves() {
        return slaves;
    }

    public LinkedList<RdIp> getIps() {
        return this.ips;
    }

    @Override
    public String toString() {
        // If removeIp has emptied ips, getFirst throws NoSuchElementException.
        return this.name + "/" + this.type + " (" + this.ips.getFirst() + ")";
    }
}
