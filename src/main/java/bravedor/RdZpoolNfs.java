package bravedor;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class defines static data for the ZFS pool and NFS service on a nas
 * node.
 */
public class RdZpoolNfs extends RdNode implements Serializable {

    private static final long serialVersionUID = 1000;
    private LinkedList<RdIscsiTarget> reaperDisks; // disks for datafiles (zvols)
    private boolean haActive;
    private boolean zfsSyncEnabled;
    private int haProcessId = 0;
    private RdInspector curInspector;
    private LinkedList<RdDisk> cacheDisks; // disks for adding cache to zpool
    private RdGrinder curGrinder;
    private RdIscsiTarget syncMemory;
    private LinkedList<RdZpoolDatasetNfs> datasets = new LinkedList<RdZpoolDatasetNfs>();

    public RdZpoolNfs(String nodeName, RdIp nodeIp) {
        super(nodeName, nodeIp);
        role = RdNode.Role.ZPOOL;
        reaperDisks = new LinkedList<RdIscsiTarget>();
        cacheDisks = new LinkedList<RdDisk>();
    }

    public boolean isHaActive() {
        return haActive;
    }

    public void setHaActive(boolean haActive) {
        this.haActive = haActive;
    }

    protected void addReaperDisk(RdIscsiTarget reaperDisk) {
        reaperDisks.add(reaperDisk);
    }

    protected void removeReaperDisk(RdIscsiTarget reaperDisk) {
        reaperDisks.remove(reaperDisk);
    }

    /**
     * Return an iterator of all disk for the pool beeing a datafile
     * we assume them always as reaper disks, knowing that they should be disks from a reaper node,
     * or a generic iscsi disk to not disturb the work of the inspector.
     * @return 
     */
    public Iterator<RdIscsiTarget> getReaperDisks() {
        return reaperDisks.iterator();
    }

    protected void addCachedisk(RdDisk cachedisk) {
        cacheDisks.add(cachedisk);
    }

    protected void removeCachedisk(RdDisk cachedisk) {
        cacheDisks.remove(cachedisk);
    }

    /**
     * Returns an iterator of all cachedisks.
     * @return 
     */
    public Iterator<RdDisk> getCachedisks() {
        return cacheDisks.iterator();
    }

    public boolean isZfsSyncEnabled() {
        return zfsSyncEnabled;
    }

    public void setZfsSyncEnabled(boolean zfsSyncEnabled) {
        this.zfsSyncEnabled = zfsSyncEnabled;
    }

    public RdInspector getCurInspector() {
        return curInspector;
    }

    public void setCurInspector(RdInspector curInspector) {
        this.curInspector = curInspector;
    }

    public RdGrinder getCurGrinder() {
        return curGrinder;
    }

    public void setCurGrinder(RdGrinder curGrinder) {
        this.curGrinder = curGrinder;
    }

    public RdIscsiTarget getSyncmemory() {
        return syncMemory;
    }

    public void setSyncmemory(RdIscsiTarget syncMemory) {
        this.syncMemory = syncMemory;
    }

    public Iterator<RdZpoolDatasetNfs> getDatasets() {
        return datasets.iterator();
    }

    public void addDataset(RdZpoolDatasetNfs dataset) {
        datasets.add(dataset);
    }

    public int getHaProcessId() {
        return haProcessId;
    }

    public void setHaProcessId(int haProcessId) {
        this.haProcessId = haProcessId;
    }
}
