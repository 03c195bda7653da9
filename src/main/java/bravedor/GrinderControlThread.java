/*
 * Runs one administrative action on a storage node over SSH on its own thread and records whether
 * it worked. The constructor only stores the properties, node prefix, zpool name and action. run()
 * then opens a JSch session whose credentials are read from "<node>.*" keys, calls the one private
 * method chosen by the action, and disconnects. Each action method sends shell commands through
 * SshCommand on the shared session and sets actionSuccess, mostly to whether the ExtendedOutput
 * was returned with an empty stderr, logging through LogOut. killSwitchScript is the exception: it
 * runs locally and uses no session. Callers start the thread, join it, then read isActionSuccess.
 */
package bravedor;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstracts the control actions that grinder nodes have to accept.
 */
public class GrinderControlThread extends Thread {

    /**
     * Actions that can be tested, details are implemented in
     * {@code GrinderControlThread.run()} and private methods of this class.
     */
    public enum Action {

        /**
         * Each constant has exactly one case in run(); testGrinderOnNode is handled by
         * testGrinder().
         */
        shutdownGrinderRes,
        startGrinderRes,
        disconnectIscsiTargets,
        testSshConnection,
        testGrinderOnNode,
        shutdownGrinderNic,
        connectIscsiTargets,
        startGrinderNic,
        checkIscsiCtl,
        shutdownNfs,
        disconnectAllIscsiTargets,
        shutdownNetwork,
        killSwitchScript,
        fixNfsExports
    };
    /**
     * Holds the SSH credentials under the "<node>." prefix, the data NIC settings under the
     * "<grinderRes>." prefix, and the kill switch path and timeout.
     */
    private Properties prop;
    private String node;
    /**
     * Used as the zpool argument of zpool commands, as a property key prefix for ".nic", ".ip" and
     * ".subnet", and in the iSCSI config path /etc/iscsi.<grinderRes>.conf.
     */
    String grinderRes;
    /**
     * Opened in run() and shared by every remote action method, then disconnected at the end of
     * run().
     */
    private Session session;
    private Action action;
    /**
     * Starts false and is overwritten by the action method. Paths that return early or end in a
     * caught exception before assigning it leave it false.
     */
    private boolean actionSuccess = false;

    /**
     * Default constructor that defines some initial settings.
     *
     * @param prop {@code Properties}
     * @param node Name of the node that should perform the action, used as
     * prefix of its entries in {@code prop}.
     * @param grinderRes Name of the zpool on the grinder that should perform
     * the task.
     * @param action Action to be executed.
     */
    public GrinderControlThread(Properties prop,
            String node,
            String grinderRes,
            Action action) {
        // Nothing connects here; all remote work happens in run() on the new thread.
        this.prop = prop;
        this.node = node;
        this.grinderRes = grinderRes;
        this.action = action;
    }

    /**
     * Executes the task defined via {@code GrinderControlThread.action}. The
     * public {@code boolean isActionSuccess} indicates the result.
     */
    @Override
    public void run() {
        // Thread.run() does nothing here, because the thread was built without a Runnable.
        super.run();
        try {
            JSch jsch = SshCommand.createJSch();
            // For node "n1" the keys are "n1.username", "n1.ip" and "n1.password". The SSH port is
            // always 22.
            session = jsch.
                    getSession(prop.getProperty(node + ".username"),
                    prop.getProperty(node + ".ip"),
                    22);
            session.setPassword(prop.getProperty(node + ".password"));
            // The connect timeout is 5000 ms.
            session.connect(5000);
        } catch (JSchException ex) {
            Logger.getLogger(GrinderControlThread.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
        switch (action) {
            case disconnectIscsiTargets:
                disconnectIscsiTargets();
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
            case shutdownGrinderNic:
                shutdownGrinderNic();
                break;
            case connectIscsiTargets:
                connectIscsiTargets();
                break;
            case startGrinderNic:
                startGrinderNic();
                break;
            case checkIscsiCtl:
                checkIscsiCtl();
                break;
            case shutdownNfs:
                shutdownNfs();
                break;
            case disconnectAllIscsiTargets:
                disconnectAllIscsiTargets();
                break;
            case shutdownNetwork:
                shutdownNetwork();
                break;
            case killSwitchScript:
                killSwitchScript();
                break;
            case fixNfsExports:
                fixNfsExports();
                break;
        }
        // The session is still null if getSession threw, so the check avoids a
        // NullPointerException.
        if (session != null) {
            session.disconnect();
        }
    }

    /**
     * Shuts down the network interface card that carries the data connections.
     */
    private void shutdownGrinderNic() {
        // Sends "ifconfig <nic> down", with the interface name read from "<grinderRes>.nic".
        ExtendedOutput eo = new SshCommand().
                executeCommand(prop,
                session,
                "ifconfig " + prop.getProperty(grinderRes + ".nic") + " down");
        // Success requires a returned output with nothing on stderr. A null output counts as
        // failure and logs no detail.
        if (eo != null && eo.getErrOut().isEmpty()) {
            actionSuccess = true;
            LogOut.getInstance().println("shutting down NIC  "
                    + prop.getProperty(grinderRes + ".nic")
                    + " on " + node + " ... completed");

        } else {
            actionSuccess = false;
            LogOut.getInstance().println("could not shut down NIC "
                    + prop.getProperty(grinderRes + ".nic")
                    + " on " + node);
            if (eo != null) {
                LogOut.getInstance().debugln(eo.getErrOut().toString());
            }
        }
    }

    /**
     * Removes the l2arc's and tries to export the zpool.
     */
    private void shutdownGrinderRes() {
        // Removes the two labelled L2ARC cache devices before exporting. Both results are ignored,
        // so a pool without these devices still goes on to the export.
        new SshCommand().executeCommand(prop,
                session,
                "zpool remove " + grinderRes + " label/l2arc-1");

        new SshCommand().executeCommand(prop,
                session,
                "zpool remove " + grinderRes + " label/l2arc-2");

        // Only the export result decides success. -f forces the export even if datasets are busy.
        ExtendedOutput eo = new SshCommand().
                executeCommand(prop, session, "zpool export -f " + grinderRes);

        if (eo != null && eo.getErrOut().isEmpty()) {
            actionSuccess = true;
            LogOut.getInstance().println("shutting down " + grinderRes + " on "
                    + node + " ... completed");
        } else {
            actionSuccess = false;
            LogOut.getInstance().println("could not shut down zpool "
                    + grinderRes + " on " + node + ": ");
            if (eo != null) {
                LogOut.getInstance().debugln(eo.getErrOut().toString());
            }
        }
    }

    /**
     * Tries to import the zpool
     */
    private void startGrinderRes() {
        // -f imports the pool even if it appears to be in use by another system.
        ExtendedOutput eo = new SshCommand().
                executeCommand(prop, session, "zpool import -f " + grinderRes);
        if (eo != null && eo.getErrOut().isEmpty()) {
            actionSuccess = true;
            LogOut.getInstance().println("starting " + grinderRes + " on "
                    + node + " ... completed");
        } else {
            actionSuccess = false;
            LogOut.getInstance().println("could not start zpool  "
                    + grinderRes + " on " + node);
            if (eo != null) {
                LogOut.getInstance().debugln(eo.getErrOut().toString());
            }
        }
    }

    /**
     * Tries to bring the data interface up.
     */
    private void startGrinderNic() {
        // Builds "ifconfig <nic> <ip> netmask <subnet> up" from the "<grinderRes>.nic", ".ip" and
        // ".subnet" properties. This sets the address and raises the interface in one command.
        ExtendedOutput eo = new SshCommand().
                executeCommand(prop,
                session, "ifconfig " + prop.getProperty(grinderRes + ".nic")
                + " "
                + prop.getProperty(grinderRes + ".ip")
                + " netmask "
                + prop.getProperty(grinderRes + ".subnet") + " up");

        if (eo != null && eo.getErrOut().isEmpty()) {
            actionSuccess = true;
            LogOut.getInstance().println("starting NIC  "
                    + prop.getProperty(grinderRes + ".nic")
                    + " on " + node + " ... completed");
        } else {
            actionSuccess = false;
            LogOut.getInstance().println("could not start NIC "
                    + prop.getProperty(grinderRes + ".nic")
                    + " on " + node);
            if (eo != null) {
                LogOut.getInstance().debugln(eo.getErrOut().toString());
            }
        }
    }

    /**
     * Disconnects all iSCSI connections that are part of the zpool using the
     * iSCSI targets.
     */
    private void disconnectIscsiTargets() {
        // Reads the pool's iscsictl config file. Each line ending in " {" opens a target block,
        // and that line's first whitespace-separated token is the nickname passed to iscsictl -R
        // -n.
        ExtendedOutput eo = new SshCommand().
                executeCommand(prop,
                session,
                "cat /etc/iscsi." + grinderRes + ".conf");
        // Starts as whether the file was read. Each removal below ANDs its own result into it.
        boolean removed = eo != null && eo.getErrOut().isEmpty();
        if (removed) {
            Iterator<String> it = eo.getStdOut().iterator();
            while (it.hasNext()) {
                String line = it.next();
                // For example, the line "disk0 {" yields the nickname "disk0". Lines inside a
                // block are skipped.
                if (line.endsWith(" {")) {
                    String nickname = line.split("\\s+")[0];
                    ExtendedOutput eoRemove = new SshCommand().
                            executeCommand(prop,
                            session,
                            "iscsictl -R -n "
                            + nickname
                            + " -c /etc/iscsi."
                            + grinderRes
                            + ".conf");
                    // The removal command runs before this test, so every nickname is still
                    // removed even after an earlier failure. A single failure makes the whole
                    // action fail.
                    removed = removed && eoRemove != null && eoRemove.getErrOut().isEmpty();
                }
            }
        }
        if (removed) {
            LogOut.getInstance().println("removing iSCSI targets of "
                    + grinderRes + " on " + node + " ... completed");
            actionSuccess = true;
        } else {
            LogOut.getInstance().println("could not remove iSCSI targets of "
                    + grinderRes + " on " + node);
            actionSuccess = false;
            // Only the stderr of the cat command is logged here; errors from individual removals
            // are not.
            if (eo != null) {
                LogOut.getInstance().debugln(eo.getErrOut().toString());
            }
        }
    }

    /**
     * Tests the SSH connection on the node.
     */
    private void testSshConnection() {
        // Success needs only a non-null output; stderr is not inspected, because the command
        // itself just proves the session works.
        if (new SshCommand().executeCommand(prop, session, "pwd") != null) {
            LogOut.getInstance().println("testing SSH connection for "
                    + grinderRes + " on " + node + " ... completed");
            actionSuccess = true;
        } else {
            LogOut.getInstance().debugln("could not connect to node "
                    + node);
            actionSuccess = false;
        }
    }

    /**
     * Tests if the zpool status can be returned.
     */
    private void testGrinder() {
        // Failure is logged without the stderr detail.
        ExtendedOutput eo = new SshCommand().executeCommand(prop, session,
                "zpool status " + grinderRes);
        if (eo != null && eo.getErrOut().isEmpty()) {
            LogOut.getInstance().println("testing "
                    + grinderRes + " on " + node + " ... completed");
            actionSuccess = true;
        } else {
            LogOut.getInstance().println("could not find "
                    + grinderRes + " on " + node);
            actionSuccess = false;
        }

    }

    /**
     * Tries to connect iSCSI targets of the zpool.
     */
    private void connectIscsiTargets() {
        // -Aa with -c adds every target defined in the pool's config file in one call.
        ExtendedOutput eo = new SshCommand().
                executeCommand(prop,
                session,
                "iscsictl -Aa -c /etc/iscsi." + grinderRes + ".conf");
        if (eo != null && eo.getErrOut().isEmpty()) {
            LogOut.getInstance().println("connecting iSCSI targets of "
                    + grinderRes + " on " + node + " ... completed");
            actionSuccess = true;
        } else {
            LogOut.getInstance().println(
                    "could not onnect iSCSI targets of "
                    + grinderRes + " on " + node);
            actionSuccess = false;
            if (eo != null) {
                LogOut.getInstance().debugln(eo.getErrOut().toString());
            }
        }
    }

    /**
     * Shuts down Network File System daemon.
     */
    private void shutdownNfs() {
        // Stops the NFS daemon through the service framework, which affects all exports on the
        // node.
        ExtendedOutput eo = new SshCommand().
                executeCommand(prop, session, "service nfsd stop");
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

    /**
     * Disconnects all iSCSI connections.
     */
    private void disconnectAllIscsiTargets() {
        // -Ra removes every iSCSI session on the node, not only this pool's.
        ExtendedOutput eo = new SshCommand().
                executeCommand(prop, session, "iscsictl -Ra");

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

    /**
     * Shuts down the network of the node.
     */
    private void shutdownNetwork() {
        // Stops all network interfaces on the node, including, by the nature of the command, the
        // one the SSH session may be using.
        ExtendedOutput eo = new SshCommand().
                executeCommand(prop, session, "service netif stop");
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

    /**
     * Executes the configured kill switch command locally and waits for it up
     * to the configured timeout in seconds.
     */
    private void killSwitchScript() {
        // Runs on the local machine through Runtime.exec, not over the session. The timeout comes
        // from "<node>.killSwitchCmdTimeout" in seconds. A missing or non-numeric timeout throws
        // NumberFormatException, which is not caught here.
        String command = prop.getProperty(node + ".killSwitchCmdPath");
        LogOut.getInstance().println("executing killSwitchScript: " + command);
        Runtime runtime = Runtime.getRuntime();
        try {
            // Runtime.exec(String) splits the command on whitespace into the program and its
            // arguments.
            Process process = runtime.exec(command);
            // waitFor with a timeout returns true if the process ended in time, whatever its exit
            // code. So success means "finished within the timeout", not "exited with status 0".
            actionSuccess = process.waitFor(Integer.
                    parseInt(prop.getProperty(node + ".killSwitchCmdTimeout")),
                    TimeUnit.SECONDS);
            if (!actionSuccess) {
                // On timeout the process is destroyed and actionSuccess stays false.
                process.destroy();
            }
        } catch (IOException ex) {
            Logger.getLogger(GrinderControlThread.class.getName()).
                    log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            Logger.getLogger(GrinderControlThread.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Tries to verify that all iSCSI targets listed on the node are
     * connected.
     */
    private void checkIscsiCtl() {
        // Lists the node's iSCSI sessions. The first line is a header and is skipped below.
        ExtendedOutput eo = new SshCommand().
                executeCommand(prop, session, "iscsictl -L");
        // Returns with actionSuccess still false.
        if (eo == null) {
            return;
        }
        Iterator<String> it = eo.getStdOut().iterator();
        HashMap<String, Boolean> targets = new HashMap<String, Boolean>();
        HashMap<String, IscsiTarget> targetDetails = new HashMap<String, IscsiTarget>();
        if (it.hasNext()) {
            // header that should be skipped later
            it.next();
        }
        while (it.hasNext()) {
            // Columns are split on runs of whitespace, and the key is the second ":"-separated
            // piece of column 0. For example, "a:b:c" yields "b". A first column without a colon
            // throws ArrayIndexOutOfBoundsException.
            String[] cols = it.next().split("\\s+");
            String[] colsTarget = cols[0].split(":");
            // selects the first column and only takes the part after the
            // first colon as target name
            String target = colsTarget[1];
            IscsiTarget ist = null;
            // Three columns means no device is attached, so a placeholder device path is used.
            // Four columns give /dev/<fourth column>. Any other count records ERROR for the first
            // three fields.
            if (cols.length == 3) {
                ist = new IscsiTarget(cols[0], cols[1], cols[2], "/dev/nonexisting");
            } else if (cols.length == 4) {
                ist = new IscsiTarget(cols[0], cols[1], cols[2], "/dev/" + cols[3]);
            } else {
                ist = new IscsiTarget("ERROR", "ERROR", "ERROR", "/dev/nonexisting");
            }
            // A repeated target key overwrites the earlier entry, so the last listed line for that
            // key decides its status.
            targets.put(target, true);
            targetDetails.put(target, ist);
            LogOut.getInstance().debugln(ist.toString());
        }
        // Every recorded target must have a status starting with "Connected". If only the header
        // was returned, no target is checked and the result is true.
        boolean commandSuccess = true;
        it = targets.keySet().iterator();
        while (it.hasNext()) {
            String target = it.next();
            if (!targetDetails.get(target).getTargetStatus().startsWith("Connected")) {
                commandSuccess = false;
            }
        }

        actionSuccess = commandSuccess;
    }

    /**
     * Sets the sharenfs property again on every dataset that has it set
     * locally or inherited to a value other than "off".
     */
    private void fixNfsExports() {

        // Expects "zfs get" rows of the form NAME PROPERTY VALUE SOURCE after a header line.
        ExtendedOutput eo = new SshCommand().executeCommand(prop, session, "zfs get sharenfs");
        if (eo == null) {
            LogOut.getInstance().println("could not fix nfs exports on " + node);
            // Returns with actionSuccess still false.
            return;
        }
        Iterator<String> it = eo.getStdOut().iterator();
        HashMap<String, Boolean> silos = new HashMap<String, Boolean>();
        HashMap<String, ZfsProperty> siloDetails = new HashMap<String, ZfsProperty>();
        if (it.hasNext()) {
            // header that should be skipped later
            it.next();
        }

        while (it.hasNext()) {
            // Splitting on two or more spaces keeps values with single spaces whole. For example,
            // "-maproot=root -alldirs" stays one column. Rows that do not give exactly four
            // columns are ignored.
            String[] cols = it.next().split("\\s\\s+");
            if (cols.length == 4) {
                ZfsProperty zp = new ZfsProperty(cols[0], cols[1], cols[2], cols[3]);
                // Keyed by dataset name; a repeated name overwrites the earlier row.
                silos.put(cols[0], true);
                siloDetails.put(cols[0], zp);
                LogOut.getInstance().debugln(zp.toString());
            }
        }

        boolean fixed = true;
        it = silos.keySet().iterator();
        while (it.hasNext()) {
            String silo = it.next();
            // Re-sets the property only where the source is not "-" and the value is neither "-"
            // nor "off". For example, value "-alldirs" with source "local" on "tank/a" sends: zfs
            // set sharenfs="-alldirs" tank/a.
            if (!siloDetails.get(silo).getSource().equals("-")
                    && !siloDetails.get(silo).getValue().equals("-")
                    && !siloDetails.get(silo).getValue().equals("off")) {
                eo = new SshCommand().executeCommand(prop, session, "zfs set sharenfs=\""
                        + siloDetails.get(silo).getValue() + "\" "
                        + siloDetails.get(silo).getName());
                // Each command runs even after an earlier failure. Any failure makes the result
                // false, and no qualifying dataset leaves it true.
                fixed = fixed && eo != null && eo.getErrOut().isEmpty();
            }

        }
        if (fixed) {
            LogOut.getInstance().println("fixing nfs exports on "
                    + node + " ... completed");
        } else {
            LogOut.getInstance().println("could not fix nfs exports on " + node);
        }
        actionSuccess = fixed;
    }

    /**
     * @return {@code boolean} that is {@code true} if the task completed
     * successfull. If there was an error it is {@code false}.
     */
    public boolean isActionSuccess() {
        // The field is not volatile, so read it after join() on this thread, which makes the
        // thread's writes visible.
        return actionSuccess;
    }
}
