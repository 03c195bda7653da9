package bravedor;

/**
 * The current state of a disk as a grinder reports it in its zpool status.
 */
public class RdDiskDynamic {

    private RdDisk disk;
    private String status;
    private RdGrinder grinder;
    private RdZpoolNfs rzn;

    public RdDiskDynamic(RdDisk disk) {
        this.disk = disk;
    }

    public RdDisk getDisk() {
        return disk;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setGrinder(RdGrinder grinder) {
        this.grinder = grinder;
    }

    public void setRdZpoolNfs(RdZpoolNfs rzn) {
        this.rzn = rzn;
    }

    @Override
    public String toString() {
        return disk + " status: " + status + " / grinder: " + grinder + " / zpool: " + rzn;
    }
}
