/*
 * Holds the settings of one NFS-exported dataset on a ZFS pool node, with a back-reference to its
 * owning RdZpoolNfs. Only the name and the pool are fixed at construction. Mode, compression,
 * deduplication, recordsize and the allowed network stay null, and quota stays 0, until their
 * setters are called. toString combines the pool and dataset names into the export path.
 */
package bravedor;

import java.io.Serializable;

/**
 * This class holds data for a NFS export on a ZFS pool.
 */
public class RdZpoolDatasetNfs implements Serializable {

    private static final long serialVersionUID = 1000;
    private String name;
    /**
     * svdev, v = volatile, s = stabile, dev = development/test no HA
     */
    private String mode;
    private String compression;
    private String deduplication;
    private String recordsize;
    /**
     * Plain int with no unit recorded here, and 0 until setQuota is called.
     */
    private int quota;
    /**
     * The allowed network is kept as two strings, an address and a subnet, with no check that they
     * agree.
     */
    private String allowedNetsIp;
    private String allowedNetsSubnet;
    private RdZpoolNfs rzn;

    /**
     * Protected, so only classes in this package can create datasets.
     */
    protected RdZpoolDatasetNfs(String name, RdZpoolNfs rzn) {
        this.name = name;
        this.rzn = rzn;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getCompression() {
        return compression;
    }

    public void setCompression(String compression) {
        this.compression = compression;
    }

    public String getDeduplication() {
        return deduplication;
    }

    public void setDeduplication(String deduplication) {
        this.deduplication = deduplication;
    }

    public String getRecordsize() {
        return recordsize;
    }

    public void setRecordsize(String recordsize) {
        this.recordsize = recordsize;
    }

    public int getQuota() {
        return quota;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

    public String getAllowedNetsIp() {
        return allowedNetsIp;
    }

    public void setAllowedNetsIp(String allowedNetsIp) {
        this.allowedNetsIp = allowedNetsIp;
    }

    public String getAllowedNetsSubnet() {
        return allowedNetsSubnet;
    }

    public void setAllowedNetsSubnet(String allowedNetsSubnet) {
        this.allowedNetsSubnet = allowedNetsSubnet;
    }

    public String getName() {
        return name;
    }

    public RdZpoolNfs getRdZpoolNfs() {
        return rzn;
    }

    @Override
    public String toString() {
        // Builds the path from the pool's name and this name. For example, pool "nas1" and dataset
        // "data" give "data at /nfsexport/nas1-data (mode=null)" while mode is unset.
        return this.name + " at /nfsexport/" + this.rzn.getName() + "-" + this.name + " (mode=" + this.mode + ')';
    }
}
