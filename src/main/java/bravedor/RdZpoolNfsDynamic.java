/*
 * Holds the changing runtime state of a ZFS/NFS node: its status string and which grinders are
 * currently active and on standby. It wraps the static RdZpoolNfs configuration, which is fixed at
 * construction.
 */
package bravedor;

/**
 * Contains dynamic data for a ZFS/NFS nas.
 */
public class RdZpoolNfsDynamic {

    private RdZpoolNfs rzn;
    /**
     * Null until setStatus is called, so toString then prints "status: null".
     */
    private String status = null;
    private RdGrinder grinderActive;
    private RdGrinder grinderStandby;

    public RdZpoolNfsDynamic(RdZpoolNfs rzn) {
        this.rzn = rzn;
    }

    public RdZpoolNfs getRzn() {
        return rzn;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public RdGrinder getGrinderActive() {
        return grinderActive;
    }

    public void setGrinderActive(RdGrinder grinderActive) {
        this.grinderActive = grinderActive;
    }

    public RdGrinder getGrinderStandby() {
        return grinderStandby;
    }

    public void setGrinderStandby(RdGrinder grinderStandby) {
        this.grinderStandby = grinderStandby;
    }

    @Override
    public String toString() {
        return this.rzn.toString() + " status: " + this.status;
    }
}
