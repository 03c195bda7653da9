package bravedor;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Controls the storage layer on its nodes: stores and loads it, sets up grinders, labels disks,
 * writes and runs the iSCSI initiator config of a zpool and changes root passwords. All steps run
 * over SSH/SFTP as root.
 */
public class BraveDorControl {

    static LinkedHashMap<String, RdNode> nodenameToNode = new LinkedHashMap<String, RdNode>();
    static LinkedHashMap<RdNode, DefaultMutableTreeNode> rdnodeToTreenode = new LinkedHashMap<RdNode, DefaultMutableTreeNode>();

    private static final String RSL_FILE = "/usr/local/bravedor/bravedor.rsl";
    static final String CONFIG_TS_FILE = "/usr/local/bravedor/config.timestamp";

    /**
     * Indexes all nodes of the layer, zpools included, by their names.
     */
    protected static void indexNodes(BravedorStorageLayer rsl) {
        nodenameToNode.clear();
        Iterator<RdNode> it = rsl.getNodes(RdNode.Role.ANY).iterator();
        while (it.hasNext()) {
            RdNode node = it.next();
            nodenameToNode.put(node.getName(), node);
        }
    }

    protected static RdNode findNodeByName(String name) {
        return nodenameToNode.get(name);
    }

    /**
     * Returns the GUI's tree node of a node.
     */
    protected static DefaultMutableTreeNode getTreenodeToRdnode(RdNode node) {
        return rdnodeToTreenode.get(node);
    }

    /**
     * Reads the storage layer stored on the node at ip. Returns null when it cannot.
     */
    protected BravedorStorageLayer loadRsl(RdIp ip, String rootPassword) {
        try {
            Session session = openSession(ip, rootPassword);
            try {
                ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
                sftp.connect(5000);
                try (ObjectInputStream in = new ObjectInputStream(sftp.get(RSL_FILE))) {
                    return (BravedorStorageLayer) in.readObject();
                }
            } finally {
                session.disconnect();
            }
        } catch (JSchException | SftpException | IOException | ClassNotFoundException ex) {
            LogOut.getInstance().println("could not load storage layer from " + ip.getIpAddress() + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * Sets up the node at ip as the grinder: host name, default gateway and DNS, then stores the
     * grinder's storage layer and a new config timestamp on it.
     */
    protected void setupGrinder(RdGrinder grinder, RdIp ip) {
        try {
            Session session = openSession(ip, grinder.getRootPassword());
            try {
                new SshCommand().executeCommand(null, session, "hostname " + grinder.getName());
                new SshCommand().executeCommand(null, session, "sysrc hostname=" + grinder.getName()
                        + " defaultrouter=" + grinder.getNetGw());
                ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
                sftp.connect(5000);
                sftp.put(new ByteArrayInputStream(("nameserver " + grinder.getNetDns() + "\n").getBytes()), "/etc/resolv.conf");
                for (String dir : new String[]{"/usr", "/usr/local", "/usr/local/bravedor"}) {
                    try {
                        sftp.mkdir(dir);
                    } catch (SftpException ex) {
                        // already there
                    }
                }
                ByteArrayOutputStream rslBytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(rslBytes)) {
                    out.writeObject(grinder.getRsl());
                }
                sftp.put(new ByteArrayInputStream(rslBytes.toByteArray()), RSL_FILE);
                sftp.put(new ByteArrayInputStream(Long.toString(System.currentTimeMillis()).getBytes()), CONFIG_TS_FILE);
                sftp.disconnect();
            } finally {
                session.disconnect();
            }
            LogOut.getInstance().println("setting up grinder " + grinder.getName() + " ... completed");
        } catch (JSchException | SftpException | IOException ex) {
            LogOut.getInstance().println("could not set up grinder " + grinder.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Labels the disk on the grinder with its serial, so that it shows as label/&lt;serial&gt;.
     */
    protected void labelDisk(RdGrinder grinder, RdDisk disk) {
        ExtendedOutput eo = execute(grinder, "glabel label " + disk.getSerial() + " " + disk.getName());
        if (eo != null && eo.getErrOut().isEmpty()) {
            LogOut.getInstance().println("labelling " + disk.getName() + " on " + grinder.getName() + " ... completed");
        } else {
            LogOut.getInstance().println("could not label " + disk.getName() + " on " + grinder.getName());
        }
    }

    /**
     * Writes /etc/iscsi.&lt;pool&gt;.conf on the grinder with one block per reaper disk of the pool.
     */
    protected void createIscsiInitiatorConf(RdGrinder grinder, RdZpoolNfs zpool) {
        StringBuilder conf = new StringBuilder();
        Iterator<RdIscsiTarget> it = zpool.getReaperDisks();
        while (it.hasNext()) {
            RdIscsiTarget tgt = it.next();
            String iqn = tgt.getTargetIqn();
            conf.append("disk").append(iqn.substring(iqn.lastIndexOf(':') + 1)).append(" {\n")
                    .append("\tTargetAddress = ").append(tgt.getPortal().getIpAddress()).append('\n')
                    .append("\tTargetName = ").append(iqn).append("\n}\n");
        }
        try {
            Session session = openSession(grinder.getMgmtIp(), grinder.getRootPassword());
            try {
                ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
                sftp.connect(5000);
                sftp.put(new ByteArrayInputStream(conf.toString().getBytes()), "/etc/iscsi." + zpool.getName() + ".conf");
                sftp.disconnect();
            } finally {
                session.disconnect();
            }
            LogOut.getInstance().println("writing iSCSI config of " + zpool.getName() + " on " + grinder.getName() + " ... completed");
        } catch (JSchException | SftpException ex) {
            LogOut.getInstance().println("could not write iSCSI config of " + zpool.getName() + " on " + grinder.getName());
        }
    }

    protected boolean startIscsiInitiatorAll(RdGrinder grinder, RdZpoolNfs zpool) {
        return runGrinderAction(grinder, zpool, GrinderControlThreadV2.Action.connectIscsiTargets);
    }

    protected boolean stopIscsiInitiator(RdGrinder grinder, RdZpoolNfs zpool) {
        // the target list is read through the grinder's live data session
        DynamicDataSingleton.getInstance().updateNode(grinder, DynamicDataCollectorThread.DynamicDataCollectorAction.updateReachability);
        return runGrinderAction(grinder, zpool, GrinderControlThreadV2.Action.disconnectZpoolIscsiTargets);
    }

    /**
     * Sets root's password on the node; the node keeps the new one only when that worked.
     */
    protected void changePassword(RdNode node, String newPassword) {
        try {
            Session session = openSession(node.getMgmtIp(), node.getRootPassword());
            try {
                ChannelExec channel = (ChannelExec) session.openChannel("exec");
                channel.setCommand("pw usermod root -h 0");
                channel.setInputStream(new ByteArrayInputStream((newPassword + "\n").getBytes()));
                channel.connect(5000);
                while (!channel.isClosed()) {
                    Thread.sleep(50);
                }
                if (channel.getExitStatus() == 0) {
                    node.setRootPassword(newPassword);
                    LogOut.getInstance().println("changing password on " + node.getName() + " ... completed");
                } else {
                    LogOut.getInstance().println("could not change password on " + node.getName());
                }
            } finally {
                session.disconnect();
            }
        } catch (JSchException | InterruptedException ex) {
            LogOut.getInstance().println("could not change password on " + node.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Refreshes the live data of the reachable active nodes; unreachable ones are left to the
     * caller's forced scans.
     */
    protected void updateZpoolStatus(BravedorStorageLayer rsl) {
        DynamicDataSingleton.getInstance().updateOnlineNodesActive();
    }

    private boolean runGrinderAction(RdGrinder grinder, RdZpoolNfs zpool, GrinderControlThreadV2.Action action) {
        GrinderControlThreadV2 gct = new GrinderControlThreadV2(grinder.getRsl(), grinder, zpool, action);
        gct.start();
        try {
            gct.join(30000);
        } catch (InterruptedException ex) {
            LogOut.getInstance().println(ex.toString());
        }
        return gct.isActionSuccess();
    }

    /**
     * Runs one command on the node; null when the node cannot be reached.
     */
    protected ExtendedOutput execute(RdNode node, String command) {
        try {
            Session session = openSession(node.getMgmtIp(), node.getRootPassword());
            try {
                return new SshCommand().executeCommand(null, session, command);
            } finally {
                session.disconnect();
            }
        } catch (JSchException ex) {
            return null;
        }
    }

    private Session openSession(RdIp ip, String rootPassword) throws JSchException {
        JSch jsch = SshCommand.createJSch();
        Session session = jsch.getSession("root", ip.getIpAddress(), 22);
        session.setPassword(rootPassword);
        session.connect(5000);
        return session;
    }
}
