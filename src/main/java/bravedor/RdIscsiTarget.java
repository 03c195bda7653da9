package bravedor;

import java.io.Serializable;

/**
 * A reaper disk served as iSCSI target to the grinders. Its IQN ends in the disk's serial, so the
 * grinder sees it as multipath/&lt;serial&gt;.
 */
public class RdIscsiTarget implements Serializable {

    private static final long serialVersionUID = 1000;
    private static final String IQN_PREFIX = "iqn.2018-01.ch.bravedor:";

    private RdDisk disk;
    private RdIp portal;

    protected RdIscsiTarget(RdDisk disk, RdIp portal) {
        this.disk = disk;
        this.portal = portal;
    }

    protected String getTargetIqn() {
        return IQN_PREFIX + disk.getSerial();
    }

    protected RdIp getPortal() {
        return portal;
    }

    @Override
    public String toString() {
        return getTargetIqn() + " at " + portal.getIpAddress();
    }
}
