/*
 * Moves, force-starts or cleans up a ZFS pool resource on remote hosts over SSH. main picks the
 * action and builds an instance whose constructor loads a properties file holding per-node login
 * data and per-resource network settings. Each action validates those keys, then a prerequisite
 * check opens the SSH sessions kept in srcSession and dstSession, and the later steps reuse them
 * to run zpool, iscsictl and ifconfig commands. Every remote step counts an empty stderr as
 * success, and the sessions are disconnected when the action ends.
 */
package bravedor;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZGrinderControlOld1 {

    final static String versionString = "1.6.2";
    /**
     * Loaded once in the constructor; every remote command and every key check reads from it, with
     * keys built as node or resource name plus a suffix.
     */
    Properties prop;
    String srcNode;
    String dstNode;
    String grinderRes;
    /**
     * Both sessions stay null until one of the checkPrerequisites methods runs, so those checks
     * must come before any remote step that uses them.
     */
    private Session srcSession;
    private Session dstSession;

    /**
     * Only move, evacuate, cleanup and forceStart are dispatched; start and stop, though shown in
     * the usage text, fall through to the usage output like any other input.
     */
    public static void main(String[] args) {
        LogOut.debugMe = true;
        // Argument counts include the action word, so move needs action, configFile, srcNode,
        // dstNode and grinderRes; no arguments or another count print the usage.
        if (args.length == 5 && args[0].equals("move")) {
            ZGrinderControlOld1 gc = new ZGrinderControlOld1(args[1], args[2], args[3], args[4]);
            gc.move();
        } else if (args.length == 5 && args[0].equals("evacuate")) {
            // evacuate is accepted but not carried out by this version
        } else if (args.length == 4 && args[0].equals("cleanup")) {
            // The three-argument form stores the one node as both source and destination, so
            // cleanup and forceStart act on a single host.
            ZGrinderControlOld1 gc = new ZGrinderControlOld1(args[1], args[2], args[3]);
            gc.cleanup();
        } else if (args.length == 4 && args[0].equals("forceStart")) {
            ZGrinderControlOld1 gc = new ZGrinderControlOld1(args[1], args[2], args[3]);
            gc.forceStart();
        } else {
            System.out.println("***************************************************");
            System.out.println("* BraveDor Management Toolbox                        *");
            System.out.println("* Version "+ versionString + "                                   *");
            System.out.println("* (c) 2015,  Example Software Ltd.                *");
            System.out.println("***************************************************");
            System.out.println("");
            System.out.println("");
            
            System.out.println("Usage: bravedor.GrinderControl action {start / stop / move / evacuate / cleanup}");
            System.out.println("");
            System.out.println("move: moves a grinderRessource gracefully between nodes");
            System.out.println("action: move configFile srcNode dstNode grinderRessource");
            System.out.println("configFile: /opt/bravedor/bravedor.config");
            System.out.println("srcNode: dev-g01");
            System.out.println("dstNode: dev-g02");
            System.out.println("grinderRes: g1");
            System.out.println("");
            System.out.println("evacuate: moves a grinderRessource forcefully away from a node to another and kills network of srcNode");
            System.out.println("action: evacuate configFile srcNode dstNode grinderRessource");
            System.out.println("configFile: /opt/bravedor/bravedor.config");
            System.out.println("srcNode: dev-g01");
            System.out.println("dstNode: dev-g02");
            System.out.println("grinderRes: g1");
            System.out.println("");
            System.out.println("cleanup: cleanup all ressource of a grinderRes");
            System.out.println("action: cleanup configFile node grinderRessource");
            System.out.println("configFile: /opt/bravedor/bravedor.config");
            System.out.println("node: dev-g01");
            System.out.println("grinderRes: g1");
            System.out.println("");
            System.out.println("forceStart: start a ressource of a grinderRes forcefully (You must make sure the grinderRes ist not running on antoher node, otherwise this may damage the data permanently)");
            System.out.println("action: forceStart configFile node grinderRessource");
            System.out.println("configFile: /opt/bravedor/bravedor.config");
            System.out.println("node: dev-g01");
            System.out.println("grinderRes: g1");
            System.out.println("");
        }
    }

    /**
     * Only loads the properties and stores the names; no connection is made until an action runs
     * its prerequisite check.
     */
    public ZGrinderControlOld1(String propfile, String srcNode, String dstNode, String grinderRes) {
        loadProperties(propfile);
        this.srcNode = srcNode;
        this.dstNode = dstNode;
        this.grinderRes = grinderRes;
    }

    public ZGrinderControlOld1(String propfile, String node, String grinderRes) {
        loadProperties(propfile);
        dstNode = node;
        srcNode = node;
        this.grinderRes = grinderRes;
    }

    /**
     * Steps run strictly in order: config keys, SSH and pool checks, iSCSI targets connected on
     * the destination, then the switch-over, so the destination already sees the disks before the
     * source lets go of the pool.
     */
    public void move() {
        if (checkConfigFile()) {
            LogOut.getInstance().println("checking ConfigFile ... passed");
            if (checkPrerequisites()) {
                LogOut.getInstance().println("checking prerequsites ... passed");
                if (connectIscsiTargets()) {
                    LogOut.getInstance().println("connecting iSCSI targets ... completed");
                    try {
                        // The resource's interface goes down on the source first, so its address
                        // is released before the pool is exported.
                        shutdownNic(srcSession);
                        LogOut.getInstance().println(" shutting down NIC on srcNode... completed");
                        // An interrupt during any sleep jumps to the catch below and skips all
                        // remaining switch-over steps.
                        Thread.sleep(3000);
                        if (!shutdownGrinderRes(srcSession)) {
                            // the pool may still be imported on the source: do not import it twice
                            System.out.println("ERROR: shutting down grinderRes on srcNode");
                            srcSession.disconnect();
                            dstSession.disconnect();
                            return;
                        }
                        LogOut.getInstance().println(" shutting down grinderRes on srcNode... completed");
                        Thread.sleep(3000);
                       
                       
                        // The source drops its iSCSI sessions only after the pool is exported
                        // there.
                        removeIscsiTargets(srcSession);
                        Thread.sleep(3000);
                        // The import runs on the destination only after the export succeeded on
                        // the source, which the early return above guarantees.
                        startupGrinderRes(dstSession);
                        LogOut.getInstance().println(" starting grinderRes on dstNode... completed");
                        // The interface is brought up twice with a two second pause, and neither
                        // result is checked.
                        startupNic(dstSession);
                        Thread.sleep(2000);
                        startupNic(dstSession);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(ZGrinderControlOld1.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    LogOut.getInstance().println(" starting NIC on dstNode... completed");
                } else {
                    System.out.println("ERROR: connecting iSCSI targets");
                    srcSession.disconnect();
                    dstSession.disconnect();
                }
            } else {
                System.out.println("ERROR: checking prerequsites ... failed");
                srcSession.disconnect();
                dstSession.disconnect();
            }
        } else {
            System.out.println("ERROR: checking configFile ... failed");
            return;
        }
        srcSession.disconnect();
        dstSession.disconnect();
    }

      /**
       * Same flow as move but without touching the source: no NIC shutdown, no export, no target
       * removal; the pool is imported and the address raised on the single given node.
       */
      public void forceStart() {
        if (checkConfigFile()) {
            LogOut.getInstance().println("checking ConfigFile ... passed");
            if (checkPrerequisitesForceStart()) {
                LogOut.getInstance().println("checking prerequsites ... passed");
                if (connectIscsiTargets()) {
                    LogOut.getInstance().println("connecting iSCSI targets ... completed");
                    try {
                        // Reached only when checkPrerequisitesForceStart saw the pool not imported
                        // on the node.
                        startupGrinderRes(dstSession);
                        LogOut.getInstance().println(" starting grinderRes on dstNode... completed");
                        startupNic(dstSession);
                        Thread.sleep(1000);
                        startupNic(dstSession);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(ZGrinderControlOld1.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    LogOut.getInstance().println(" starting NIC on dstNode... completed");
                } else {
                    System.out.println("ERROR: connecting iSCSI targets");
                     srcSession.disconnect();
                    dstSession.disconnect();
                }
            } else {
                System.out.println("ERROR: checking prerequsites ... failed");
                  srcSession.disconnect();
                dstSession.disconnect();
            }
        } else {
            System.out.println("ERROR: checking configFile ... failed");
            return;
        }
         srcSession.disconnect();
        dstSession.disconnect();
    }

    /**
     * Uses only dstSession, which checkPrerequisitesForRemove opens; the node is both source and
     * destination here.
     */
    public void cleanup() {
        if (checkConfigFile()) {
            LogOut.getInstance().debugln("checking ConfigFile ... passed");
            if (checkPrerequisitesForRemove()) {
                LogOut.getInstance().debugln("checking prerequsites ... passed");
                // Target removal runs only when the pool is not imported on the node, so disks in
                // use are never disconnected by this path.
                if (removeIscsiTargets(dstSession)) {
                    LogOut.getInstance().println("removing iSCSI targets ... completed");
                } else {
                    System.out.println("ERROR: connecting iSCSI targets");
                    dstSession.disconnect();
                }
            } else {
                System.out.println("ERROR: checking prerequsites ... failed");
                dstSession.disconnect();
            }
        } else {
            System.out.println("ERROR: checking configFile ... failed");
            return;
        }
        dstSession.disconnect();
    }

    /**
     * Constructors ignore the return value; when the file cannot be read, prop keeps whatever was
     * loaded, empty if the file could not be opened, so checkConfigFile then reports missing keys.
     */
    private Properties loadProperties(String configFile) {
        prop = new Properties();

        try (FileInputStream in = new FileInputStream(configFile)) {
            prop.load(in);

        } catch (IOException ex) {
            Logger.getLogger(ZGrinderControlOld1.class.getName()).log(Level.SEVERE, null, ex);
            return null;

        }

        return prop;
    }

    /**
     * Checks presence only, not contents, and tests all nine keys even after one is missing. For
     * srcNode dev-g01, dstNode dev-g02 and grinderRes g1 it needs dev-g01.ip, dev-g01.username,
     * dev-g01.password, the same three for dev-g02, and g1.ip, g1.subnet and g1.nic.
     */
    private boolean checkConfigFile() {
        boolean configCorrect = true;
        if (prop.getProperty(srcNode + ".ip") == null) {
            configCorrect = false;
        }
        if (prop.getProperty(srcNode + ".username") == null) {
            configCorrect = false;
        }
        if (prop.getProperty(srcNode + ".password") == null) {
            configCorrect = false;
        }
        if (prop.getProperty(dstNode + ".ip") == null) {
            configCorrect = false;
        }
        if (prop.getProperty(dstNode + ".username") == null) {
            configCorrect = false;
        }
        if (prop.getProperty(dstNode + ".password") == null) {
            configCorrect = false;
        }
        // The resource keys feed the ifconfig commands in startupNic and shutdownNic.
        if (prop.getProperty(grinderRes + ".ip") == null) {
            configCorrect = false;
        }
        if (prop.getProperty(grinderRes + ".subnet") == null) {
            configCorrect = false;
        }
        if (prop.getProperty(grinderRes + ".nic") == null) {
            configCorrect = false;
        }
        return configCorrect;
    }

    /**
     * Opens both SSH sessions on port 22 with a 5000 ms connect timeout and stores them in the
     * fields for the rest of move. A JSchException from getSession or connect is logged and turns
     * into false.
     */
    private boolean checkPrerequisites() {
        JSch jsch;
        try {
            jsch = SshCommand.createJSch();
            srcSession = jsch.getSession(prop.getProperty(srcNode + ".username"), prop.getProperty(srcNode + ".ip"), 22);
            srcSession.setPassword(prop.getProperty(srcNode + ".password"));

            jsch = SshCommand.createJSch();
            dstSession = jsch.getSession(prop.getProperty(dstNode + ".username"), prop.getProperty(dstNode + ".ip"), 22);
            dstSession.setPassword(prop.getProperty(dstNode + ".password"));
            // both sessions exist before either connects, so a refused host key leaves none null
            srcSession.connect(5000);
            dstSession.connect(5000);

            // A null result from the trivial pwd command is taken to mean the node cannot run
            // commands.
            if (new SshCommand().executeCommand(prop, srcSession, "pwd") == null || new SshCommand().executeCommand(prop, dstSession, "pwd") == null) {
                LogOut.getInstance().debugln("could not connect to both nodes");
                return false;
            }
            // Non-empty stderr from zpool status means the pool is not imported on the source, so
            // there is nothing to move.
            if (!new SshCommand().executeCommand(prop, srcSession, "zpool status " + grinderRes).getErrOut().isEmpty()) {
                LogOut.getInstance().debugln("pool not on grinder");
                return false;
            }
            // Checked after connecting, so a move to the same node still opens both sessions
            // before it is refused.
            if (srcNode.equals(dstNode)) {
                LogOut.getInstance().debugln("srcNode and dstNode are the same");
                return false;
            }
            return true;
        } catch (JSchException ex) {
            Logger.getLogger(ZGrinderControlOld1.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

       /**
        * Opens the same two sessions as checkPrerequisites; with the three-argument constructor
        * both point at the same node.
        */
       private boolean checkPrerequisitesForceStart() {
        JSch jsch;
        try {
            jsch = SshCommand.createJSch();
            srcSession = jsch.getSession(prop.getProperty(srcNode + ".username"), prop.getProperty(srcNode + ".ip"), 22);
            srcSession.setPassword(prop.getProperty(srcNode + ".password"));

            jsch = SshCommand.createJSch();
            dstSession = jsch.getSession(prop.getProperty(dstNode + ".username"), prop.getProperty(dstNode + ".ip"), 22);
            dstSession.setPassword(prop.getProperty(dstNode + ".password"));
            // both sessions exist before either connects, so a refused host key leaves none null
            srcSession.connect(5000);
            dstSession.connect(5000);

            if (new SshCommand().executeCommand(prop, srcSession, "pwd") == null || new SshCommand().executeCommand(prop, dstSession, "pwd") == null) {
                LogOut.getInstance().debugln("could not connect to both nodes");
                return false;
            }
            // The pool test is inverted here: an empty stderr means the pool is already imported,
            // and force-starting it again is refused.
            if (new SshCommand().executeCommand(prop, srcSession, "zpool status " + grinderRes).getErrOut().isEmpty()) {
                LogOut.getInstance().debugln("pool already on grinder");
                return false;
            }
          
            return true;
        } catch (JSchException ex) {
            Logger.getLogger(ZGrinderControlOld1.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    
    
    /**
     * Opens only dstSession, as cleanup needs a single host.
     */
    private boolean checkPrerequisitesForRemove() {
        JSch jsch;
        try {
            jsch = SshCommand.createJSch();

            dstSession = jsch.getSession(prop.getProperty(dstNode + ".username"), prop.getProperty(dstNode + ".ip"), 22);
            dstSession.setPassword(prop.getProperty(dstNode + ".password"));
            dstSession.connect(5000);

            if (new SshCommand().executeCommand(prop, dstSession, "pwd") == null) {
                LogOut.getInstance().debugln("could not connect to target node");
                return false;
            }
            // Empty stderr from zpool status means the pool is imported on the node, so its iSCSI
            // targets must stay connected.
            if (new SshCommand().executeCommand(prop, dstSession, "zpool status " + grinderRes).getErrOut().isEmpty()) {
                LogOut.getInstance().debugln("pool running on on grinder");
                return false;
            }
            return true;
        } catch (JSchException ex) {
            Logger.getLogger(ZGrinderControlOld1.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Connects all targets listed in the resource's config file on the destination, waits, then
     * reads the session list to verify them.
     */
    private boolean connectIscsiTargets() {

        // For grinderRes g1 the config file read is /etc/iscsi.g1.conf.
        ExtendedOutput eo = new SshCommand().executeCommand(prop, dstSession, "iscsictl -Aa -c /etc/iscsi." + grinderRes + ".conf");
        if (eo.getErrOut().isEmpty()) {
            try {
                // Gives the sessions time to come up before iscsictl -L is read; an interrupt is
                // logged and the check runs at once.
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                Logger.getLogger(ZGrinderControlOld1.class.getName()).log(Level.SEVERE, null, ex);
            }
            eo = new SshCommand().executeCommand(prop, dstSession, "iscsictl -L");
            if (checkIscsiCtl(eo.getStdOut().iterator())) {
                return true;
            } else {
                // When any target is not connected, the targets just added are removed again
                // before failing, so the destination is not left half-connected.
                removeIscsiTargets(dstSession);
                return false;
            }
        } else {
            LogOut.getInstance().println("could not connect iSCSI targets: " + eo.getErrOut());
            return false;
        }
    }

    /**
     * Works on whichever session is passed: the source in move, the destination in
     * connectIscsiTargets rollback and cleanup.
     */
    private boolean removeIscsiTargets(Session session) {
        ExtendedOutput eo = new SshCommand().executeCommand(prop, session, "cat /etc/iscsi." + grinderRes + ".conf");

        if (eo.getErrOut().isEmpty()) {
            Iterator<String> it = eo.getStdOut().iterator();
            while (it.hasNext()) {
                String line = it.next();
                // A line such as "t0 {" opens a target block in the config; its first
                // whitespace-separated token, t0, is the nickname passed to iscsictl -R -n. The
                // removal results are not checked, so success means only that the config file
                // could be read.
                if (line.endsWith(" {")) {
                    String nickname = line.split("\\s+")[0];
                    new SshCommand().executeCommand(prop, session, "iscsictl -R -n " + nickname + " -c /etc/iscsi." + grinderRes + ".conf");
                }
            }
            return true;
        }
        LogOut.getInstance().println("could not remove iSCSI targets: " + eo.getErrOut());
        return false;
    }

    /**
     * Parses iscsictl -L output. The first line is skipped as a header; an empty listing, or one
     * with only the header, yields no targets and returns true.
     */
    public boolean checkIscsiCtl(Iterator<String> it) {
        HashMap<String, Boolean> targets = new HashMap<>();
        HashMap<String, IscsiTarget> targetDetails = new HashMap<>();
        if (it.hasNext()) {
            it.next();
        }
        while (it.hasNext()) {
            String[] cols = it.next().split("\\s+");
            String[] colsTarget = cols[0].split(":");
            // The part after the first colon of the first column is the map key; a first column
            // with no colon throws ArrayIndexOutOfBoundsException.
            String target = colsTarget[1];
            IscsiTarget ist;
            // Three columns mean no device column, so a placeholder device path is used; four
            // columns give a device under /dev, e.g. da3 becomes /dev/da3.
            if (cols.length == 3) {
                ist = new IscsiTarget(cols[0], cols[1], cols[2], "/dev/nonexisting");
            } else if (cols.length == 4) {
                ist = new IscsiTarget(cols[0], cols[1], cols[2], "/dev/" + cols[3]);
            } else {
                // Any other column count stores ERROR in every text field, which never starts with
                // Connected, so that line makes the whole check fail.
                ist = new IscsiTarget("ERROR", "ERROR", "ERROR", "/dev/nonexisting");
            }
            // A target listed twice keeps only its last line, since put replaces the earlier
            // entry.
            targets.put(target, true);
            targetDetails.put(target, ist);
            LogOut.getInstance().debugln(ist.toString());
        }
        // All targets must report a status starting with Connected; one failing entry makes the
        // result false.
        boolean commandSuccess = true;
        it = targets.keySet().iterator();

        while (it.hasNext()) {
            String target = it.next();
            if (!targetDetails.get(target).getTargetStatus().startsWith("Connected")) {
                commandSuccess = false;
            }
        }
        return commandSuccess;
    }

    /**
     * Builds ifconfig <nic> <ip> netmask <subnet> up from the resource's nic, ip and subnet keys,
     * e.g. g1.nic, g1.ip and g1.subnet for grinderRes g1.
     */
    private boolean startupNic(Session session) {
        ExtendedOutput eo = new SshCommand().executeCommand(prop, session, "ifconfig " + prop.getProperty(grinderRes + ".nic") + " " + prop.getProperty(grinderRes + ".ip") + " netmask " + prop.getProperty(grinderRes + ".subnet") + " up");
        if (eo.getErrOut().isEmpty()) {
            return true;
        } else {
            LogOut.getInstance().println("could not startup nic" + eo.getErrOut());
            return false;
        }
    }

    /**
     * Only the interface is named; the address comes back later through startupNic on the other
     * node.
     */
    private boolean shutdownNic(Session session) {
        ExtendedOutput eo = new SshCommand().executeCommand(prop, session, "ifconfig " + prop.getProperty(grinderRes + ".nic") + " down");
        if (eo.getErrOut().isEmpty()) {
            return true;
        } else {
            LogOut.getInstance().println("could not shut down nic" + eo.getErrOut());
            return false;
        }
    }

    /**
     * The import is forced with -f so a pool last exported or held by another host can still be
     * taken over.
     */
    private boolean startupGrinderRes(Session session) {
        ExtendedOutput eo = new SshCommand().executeCommand(prop, session, "zpool import -f " + grinderRes);
        if (eo.getErrOut().isEmpty()) {
            // zpool clear runs only after a clean import and its output is ignored; success
            // depends on the import alone.
            new SshCommand().executeCommand(prop, session, "zpool clear " + grinderRes);
            return true;
        } else {
            LogOut.getInstance().println("could not startup zpool" + eo.getErrOut());
            return false;
        }
    }

    private boolean shutdownGrinderRes(Session session) {
        // Both cache devices are detached before the export. Their results are not looked at, so
        // only the export's stderr decides success and missing cache devices do not fail the step.
        new SshCommand().executeCommand(prop, session, "zpool remove " + grinderRes + " label/l2arc-1");
        new SshCommand().executeCommand(prop, session, "zpool remove " + grinderRes + " label/l2arc-2");
        // The export is also forced with -f; its stderr alone decides whether move may go on to
        // import on the destination.
        ExtendedOutput eo = new SshCommand().executeCommand(prop, session, "zpool export -f " + grinderRes);
        if (eo.getErrOut().isEmpty()) {
            return true;
        } else {
            LogOut.getInstance().println("could not shut down zpool" + eo.getErrOut());
            return false;
        }
    }
}
