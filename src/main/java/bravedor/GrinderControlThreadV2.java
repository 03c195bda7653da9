/*
 * Runs one administrative action on a storage node over SSH on its own thread, taking its targets
 * from model objects instead of properties. The node object supplies the management IP and root
 * password, and the pool object supplies the zpool name, its ZPOOL-type NICs, its datasets and its
 * iSCSI disks. run() connects as root on port 22 and dispatches to one private method inside the
 * same try. A connection failure therefore skips the action and leaves actionSuccess false, and
 * the finally block disconnects in every case. Action methods send commands through SshCommand
 * with null properties and set actionSuccess, which callers read through isActionSuccess after
 * joining the thread.
 */
package bravedor;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GrinderControlThreadV2 extends Thread {

    /**
     * sendPoisenPill panics the node's kernel; see sendPoisenPill() below.
     */
    public enum Action {

        shutdownGrinderRes,
        startGrinderRes,
        disconnectZpoolIscsiTargets,
        testSshConnection,
        testGrinderOnNode,
        shutdownZpoolNic,
        connectIscsiTargets,
        startZpoolNic,
        checkIscsiCtl,
        shutdownNfs,
        disconnectAllIscsiTargets,
        shutdownNetwork,
        killSwitchScript,
        fixNfsExports,
        sendPoisenPill
    };
    private BravedorStorageLayer rsl;
    /**
     * Provides the management IP and root password for the session. Its toString appears in every
     * log line.
     */
    private RdGrinder node;
    /**
     * Its name is the zpool argument and the config file stem. Its NICs, datasets and disks drive
     * the NIC, NFS and iSCSI actions.
     */
    private RdZpoolNfs rzn;
    private Session session;
    private Action action;
    private boolean actionSuccess = false;

    public GrinderControlThreadV2(BravedorStorageLayer rsl,
            RdGrinder node,
            RdZpoolNfs rzn,
            Action action) {
        this.rsl = rsl;
        this.node = node;
        this.rzn = rzn;
        this.action = action;
    }

    @Override
    public void run() {
        super.run();
        // Because the switch is inside the try, a JSchException from getSession or connect jumps
        // straight to the catch and no command is sent.
        try {
            JSch jsch = SshCommand.createJSch();
            session = jsch.
                    getSession("root",
                    node.getMgmtIp().getIpAddress(),
                    22);
            session.setPassword(node.getRootPassword());
            // The connect timeout is 5000 ms.
            session.connect(5000);
            switch (action) {
                case disconnectAllIscsiTargets:
                    disconnectAllIscsiTargets();
                    break;
                case disconnectZpoolIscsiTargets:
                    disconnectZpoolIscsiTargets();
                    break;
                case shutdownGrinderRes:
                    shutdownGrinderRes();
                    break;
                case startGrinderRes:
                    startGrinderRes();
                    break;
                case testSshConnection:
                    testSshConnection();
                    break;
                case testGrinderOnNode:
                    testGrinder();
                    break;
                case shutdownZpoolNic:
                    shutdownZpoolNic();
                    break;
                case connectIscsiTargets:
                    connectIscsiTargets();
                    break;
                case startZpoolNic:
                    startZpoolNic();
                    break;
                case shutdownNfs:
                    shutdownNfs();
                    break;
                case sendPoisenPill:
                    sendPoisenPill();
                    break;
                case shutdownNetwork:
                    shutdownNetwork();
                    break;
                case fixNfsExports:
                    fixNfsExports();
                    break;
            }
        } catch (JSchException ex) {
            Logger.getLogger(GrinderControlThreadV2.class.getName()).
                    log(Level.SEVERE, null, ex);
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
    }

    private void shutdownZpoolNic() {
        // Uses the first ZPOOL-type NIC and its first IP. An empty list throws
        // IndexOutOfBoundsException. "-alias" removes just that address from the interface and
        // leaves any other addresses in place.
        RdNic zpoolNic = rzn.getNics(RdNic.Type.ZPOOL).get(0);
        String zpoolIfconfigCmd = "ifconfig "
                + zpoolNic.getName()
                + " "
                + zpoolNic.getIps().get(0).getIpAddress()
                + " netmask "
                + zpoolNic.getIps().get(0).getIpMask()
                + " -alias";
        // Passes null for the properties argument, since all values here come from the model
        // objects.
        ExtendedOutput eo = new SshCommand().
                executeCommand(null,
                session,
                zpoolIfconfigCmd);
        if (eo != null && eo.getErrOut().isEmpty()) {
            actionSuccess = true;
            LogOut.getInstance().println("shutting down IP "
                    + zpoolNic.getIps().get(0).getIpAddress()
                    + " on " + node + " ... completed");

        } else {
            actionSuccess = false;
            LogOut.getInstance().println("could not shut down IP "
                    + zpoolNic.getIps().get(0).getIpAddress()
                    + " on " + node);
            if (eo != null) {
                LogOut.getInstance().debugln(eo.getErrOut().toString());
            }
        }
    }

    private void shutdownGrinderRes() {
        // -f forces the export even if datasets are busy. The log prints rzn through its toString,
        // not just its name.
        ExtendedOutput eo = new SshCommand().
                executeCommand(null, session, "zpool export -f " + rzn.getName());

        if (eo != null && eo.getErrOut().isEmpty()) {
            actionSuccess = true;
            LogOut.getInstance().println("shutting down " + rzn + " on "
                    + node + " ... completed");
        } else {
            actionSuccess = false;
            LogOut.getInstance().println("could not shut down zpool "
                    + rzn + " on " + node + ": ");
            if (eo != null) {
                LogOut.getInstance().debugln(eo.getErrOut().toString());
            }
        }
    }

    private void startGrinderRes() {
        ExtendedOutput eo = new SshCommand().
                executeCommand(null, session, "zpool import -f " + rzn.getName());
        if (eo != null && eo.getErrOut().isEmpty()) {
            actionSuccess = true;
            LogOut.getInstance().println("starting " + rzn + " on "
                    + node + " ... completed");
        } else {
            actionSuccess = false;
            LogOut.getInstance().println("could not start zpool  "
                    + rzn + " on " + node);
            if (eo != null) {
                LogOut.getInstance().debugln(eo.getErrOut().toString());
            }
        }
    }

    private void startZpoolNic() {
        RdNic zpoolNic = rzn.getNics(RdNic.Type.ZPOOL).get(0);
        String zpoolIfconfigCmd = "ifconfig "
                + zpoolNic.getName()
                + " "
                + zpoolNic.getIps().get(0).getIpAddress()
                + " netmask "
                + zpoolNic.getIps().get(0).getIpMask()
                + " alias";
        ExtendedOutput eo = new SshCommand().
                executeCommand(null,
                session,
                zpoolIfconfigCmd);
        if (eo != null && eo.getErrOut().isEmpty()) {
            actionSuccess = true;
            LogOut.getInstance().println("starting IP  "
                    + zpoolNic.getIps().get(0).getIpAddress()
                    + " on " + node + " ... completed");

        } else {
            actionSuccess = false;
            LogOut.getInstance().println("could not start IP "
                    + zpoolNic.getIps().get(0).getIpAddress()
                    + " on " + node);
            if (eo != null) {
                LogOut.getInstance().debugln(eo.getErrOut().toString());
            }
        }
    }

    private void testSshConnection() {
        // Success needs only a non-null output; stderr is not inspected.
        if (new SshCommand().executeCommand(null, session, "pwd") != null) {
            LogOut.getInstance().println("testing SSH connection for node "
                    + node + " ... successfull");
            actionSuccess = true;
        } else {
            LogOut.getInstance().debugln("could not connect to node "
                    + node);
            actionSuccess = false;
        }
    }

    private void testGrinder() {
        // Failure is logged without the stderr detail.
        ExtendedOutput eo = new SshCommand().executeCommand(null, session,
                "zpool status " + rzn.getName());
        if (eo != null && eo.getErrOut().isEmpty()) {
            LogOut.getInstance().println("testing "
                    + rzn + " on " + node + " ... completed");
            actionSuccess = true;
        } else {
            LogOut.getInstance().println("could not find "
                    + rzn + " on " + node);
            actionSuccess = false;
        }

    }

    private void connectIscsiTargets() {
        // Adds every target in /etc/iscsi.<pool name>.conf in one call.
        ExtendedOutput eo = new SshCommand().
                executeCommand(null,
                session,
                "iscsictl -Aa -c /etc/iscsi." + rzn.getName() + ".conf");
        if (eo != null && eo.getErrOut().isEmpty()) {
            LogOut.getInstance().println("connecting iSCSI targets of "
                    + rzn + " on " + node + " ... completed");
            actionSuccess = true;
        } else {
            LogOut.getInstance().println(
                    "could not onnect iSCSI targets of "
                    + rzn + " on " + node);
            actionSuccess = false;
            if (eo != null) {
                LogOut.getInstance().debugln(eo.getErrOut().toString());
            }
        }
    }

    private void shutdownNfs() {
        ExtendedOutput eo = new SshCommand().
                executeCommand(null, session, "service nfsd stop");
        if (eo != null && eo.getErrOut().isEmpty()) {
            LogOut.getInstance().println("shutting down NFSd on "
                    + node + " ... completed");
            actionSuccess = true;
        } else {
            LogOut.getInstance().println("could not shutdown NFSd on "
                    + node);
            actionSuccess = false;
            if (eo != null) {
                LogOut.getInstance().debugln(eo.getErrOut().toString());
            }
        }
    }

    private void disconnectAllIscsiTargets() {
        // -Ra removes every iSCSI session on the node, not only this pool's.
        ExtendedOutput eo = new SshCommand().
                executeCommand(null, session, "iscsictl -Ra");

        if (eo != null && eo.getErrOut().isEmpty()) {
            LogOut.getInstance().
                    println("disconnecting all iSCSI targets on " + node
                    + " ... completed");
            actionSuccess = true;
        } else {
            LogOut.getInstance().
                    println("could not disconnect iSCSI targets on " + node);
            actionSuccess = false;
            if (eo != null) {
                LogOut.getInstance().debugln(eo.getErrOut().toString());
            }
        }
    }

    private void disconnectZpoolIscsiTargets() {
        // Takes the node's current iSCSI sessions from LoadIscsiCtl and compares each session's
        // IQN with the IQNs of the pool's disks.
        LoadIscsiCtl lit = new LoadIscsiCtl(node);
        Iterator<String> litIt = lit.getTargets();
        HashMap<String, IscsiTarget> litHash = lit.getTargetDetails();
        boolean disconnected = true;

        while (litIt.hasNext()) {
            IscsiTarget tgt = litHash.get(litIt.next());
            // target names have the form <iqn>@<portal>
            String[] tgtSplit = tgt.getTargetName().split("@");
            String iscsiIqn = tgtSplit[0];
            // A target name without "@" makes this index throw ArrayIndexOutOfBoundsException. For
            // example, "iqnA@portalP" gives portalP here.
            String iscsiPortal = tgtSplit[1];

            // A fresh iterator is fetched for each session, because an Iterator cannot be rewound.
            Iterator<RdIscsiTarget> zpoolTgtIt = rzn.getReaperDisks();
            while (zpoolTgtIt.hasNext()) {
                if (iscsiIqn.equals(zpoolTgtIt.next().getTargetIqn())) {
                    // Removes the matching session by portal and IQN. If several pool disks share
                    // the IQN, the command is sent once per match.
                    ExtendedOutput eo = new SshCommand().executeCommand(null,
                            session,
                            "iscsictl -R -p " + iscsiPortal
                            + " -t " + iscsiIqn);
                    // Every match is still attempted after a failure. No matches at all leaves the
                    // result true.
                    disconnected = disconnected && eo != null && eo.getErrOut().isEmpty();
                }
            }
        }
        if (disconnected) {
            LogOut.getInstance().println("disconnecting iSCSI targets of "
                    + rzn + " on " + node + " ... completed");
        } else {
            LogOut.getInstance().println("could not disconnect iSCSI targets of "
                    + rzn + " on " + node);
        }
        actionSuccess = disconnected;
    }

    private void shutdownNetwork() {
        ExtendedOutput eo = new SshCommand().
                executeCommand(null, session, "service netif stop");
        if (eo != null && eo.getErrOut().isEmpty()) {
            LogOut.getInstance().println("stopping network on "
                    + node + " ... completed");
            actionSuccess = true;
        } else {
            LogOut.getInstance().println("could not stop network on "
                    + node);
            actionSuccess = false;
            if (eo != null) {
                LogOut.getInstance().debugln(eo.getErrOut().toString());
            }
        }
    }

    // triggers a kernel panic on the node
    private void sendPoisenPill() {
        // The output of "sysctl -a" is discarded. Setting debug.kdb.panic=1 then panics the
        // kernel, and success is set to true whatever either command returned.
        new SshCommand().executeCommand(null, session, "sysctl -a");
        new SshCommand().executeCommand(null, session, "sysctl debug.kdb.panic=1");
        actionSuccess = true;

    }

    private void fixNfsExports() {
        // Sets, for every dataset in the model, the export to the dataset's allowed network. For
        // example, pool "tank", dataset "home", net N and subnet M send: zfs set
        // sharenfs="-maproot=root -alldirs -network N/M" tank/home.
        Iterator<RdZpoolDatasetNfs> rzdnIt = rzn.getDatasets();
        boolean fixed = true;
        while (rzdnIt.hasNext()) {
            RdZpoolDatasetNfs rzdn = rzdnIt.next();
            ExtendedOutput eo = new SshCommand().executeCommand(null, session,
                    "zfs set sharenfs=\"-maproot=root -alldirs -network "
                    + rzdn.getAllowedNetsIp() + "/"
                    + rzdn.getAllowedNetsSubnet() + "\" "
                    + rzn.getName() + "/" + rzdn.getName());
            // Each dataset is still tried after a failure. A pool with no datasets leaves the
            // result true.
            fixed = fixed && eo != null && eo.getErrOut().isEmpty();
        }
        if (fixed) {
            LogOut.getInstance().println("fixing nfs exports on "
                    + node + " ... completed");
        } else {
            LogOut.getInstance().println("could not fix nfs exports on " + node);
        }
        actionSuccess = fixed;
    }

    public boolean isActionSuccess() {
        // Read it only after join() on this thread, because the field is not volatile.
        return actionSuccess;
    }
}
