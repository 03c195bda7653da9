/*
 * Watches two nodes and the grinderRes endpoints on them with repeated TCP port probes. When a
 * grinderRes stops answering while the other side stays healthy, it runs a failover to the
 * surviving node. main picks one-pool or two-pool mode from the argument count. Each
 * bravedorFailoverDaemon overload loads the properties file into prop, stores the node names,
 * checks that the required keys exist, parses the timing values and enters its scan loop. Each
 * loop pass starts one PortScanThread per target and keeps a bounded error counter for it; once a
 * counter reaches maxErrors, initiateFailover fences the failed node and starts the resource on
 * the other node, and the JVM then exits.
 */
package bravedor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FailoverDaemon {
    /**
     * Configuration shared by every method. Keys are built as a node or grinderRes name plus a
     * suffix such as ".ip", so prop must be loaded before any check, scan or failover step reads
     * it.
     */
    Properties prop;
    /**
     * Kept so initiateFailover can hand the same file path to GrinderControl, which is built from
     * the path rather than from prop.
     */
    String propfile;
    /**
     * Node and grinderRes names are used only as key prefixes into prop. For example, node1 "n1"
     * makes the probe address come from "n1.ip".
     */
    String node1;
    String node1GrinderRes;
    String node2;
    String node2GrinderRes;
    /**
     * Set by initiateFailover to the node being fenced.
     */
    String crashedNode;
    /**
     * Seconds. The wait loops sleep until the epoch second is a multiple of this value, so a value
     * of zero makes the modulo throw ArithmeticException.
     */
    int checkInterval;
    /**
     * Passed to each PortScanThread and also used as the millisecond bound for joining those
     * threads.
     */
    int checkTimeout;
    /**
     * Upper bound for every error counter and the level that triggers failover. With zero, the
     * counters never grow, so the failover condition holds on the first pass.
     */
    int maxErrors;


     /**
     * @param args the command line arguments
     * @param args[0] is the properties file
     * @param args[1] is the 1st node
     * @param args[2] is grinderRes on the 1st node
     * @param args[3] is the 2nd node
     * @param optional args[4] is the grinderRes on the 2nd node
     * @param optional args[5] "debug"
     */
    public static void main(String[] args) {
        printHeadline();
        LogOut.debugMe = false;
        // "debug" is recognised only as the sixth argument, so it needs the full five-name form.
        if ( args.length > 5 ) {
            if ( args[5].equals("debug") )
                    LogOut.debugMe = true;
        }             //for debug
        // Five or more arguments select the two-pool mode, where either grinderRes can fail over
        // to the other node.
        if (args.length > 4) {     //reads from a properties file
            FailoverDaemon wd = new FailoverDaemon();
            wd.bravedorFailoverDaemon(args[0], args[1], args[2], args[3], args[4]);
        }
        // Exactly four arguments select the one-pool mode: only node1's grinderRes is watched, and
        // node2 serves purely as the failover target.
        if (args.length == 4) {     //reads from a properties file
            FailoverDaemon wd = new FailoverDaemon();
            wd.bravedorFailoverDaemon(args[0], args[1], args[2], args[3]);
        } else {
            System.out.println("Usage: bravedor.FailoverDaemon configFile Node1 GrinderResNode1 Node2 GrinderResNode2 {|debug}");
            System.out.println("Usage: bravedor.FailoverDaemon configFile Node1 GrinderResNode1 FailoverNode");
            System.out.println("each node may contain max 1 grinderRes");
            System.out.println("");
            System.out.println("");
            System.out.println("");
        }
    }

    public static void printHeadline() {
        LogOut.getInstance().println("***************************************************");
        LogOut.getInstance().println("* starting BraveDor Management FailoverDaemon        *");
        LogOut.getInstance().println("* Version 2.3.8                                   *");
        LogOut.getInstance().println("* (c) 2018,  Sample Software AG, Switzerland      *");
        LogOut.getInstance().println("***************************************************");
    }

    /**
     * One-pool setup. The name fields must be assigned before checkConfigFileOnePool, because it
     * builds its keys from them. Numbers are parsed only after validation, so a missing key logs
     * FAILED instead of parseInt failing on null. A value that is present but not numeric still
     * throws NumberFormatException here.
     */
    public void bravedorFailoverDaemon(String propfile, String node1, String node1GrinderRes, String node2) {
        loadProperties(propfile);
        this.propfile = propfile;
        this.node1 = node1;
        this.node1GrinderRes = node1GrinderRes;
        this.node2 = node2;
        if ( checkConfigFileOnePool() ) {
            checkInterval = Integer.parseInt(prop.getProperty("FailoverDaemon.checkInterval"));
            checkTimeout = Integer.parseInt(prop.getProperty("FailoverDaemon.checkTimeout"));
            maxErrors = Integer.parseInt(prop.getProperty("FailoverDaemon.maxErrors"));
            startDaemon();
        } else {
            LogOut.getInstance().println("checking configFile ... FAILED");
        }
    }

    /**
     * Two-pool setup, in the same order as the one-pool form. It validates both grinderRes key
     * sets through checkConfigFile before starting the four-target loop.
     */
    public void bravedorFailoverDaemon(String propfile, String node1, String node1GrinderRes, String node2, String node2GrinderRes) {
        loadProperties(propfile);
        this.propfile = propfile;
        this.node1 = node1;
        this.node1GrinderRes = node1GrinderRes;
        this.node2 = node2;
        this.node2GrinderRes = node2GrinderRes;
        if ( checkConfigFile() ) {
            checkInterval = Integer.parseInt(prop.getProperty("FailoverDaemon.checkInterval"));
            checkTimeout = Integer.parseInt(prop.getProperty("FailoverDaemon.checkTimeout"));
            maxErrors = Integer.parseInt(prop.getProperty("FailoverDaemon.maxErrors"));
            startDaemonTwoPools();
        } else {
            LogOut.getInstance().println("checking configFile ... FAILED");
        }
    }

    /**
     * Runs until a failover happens. It probes both nodes and both grinderRes endpoints on each
     * pass, and counters persist across passes.
     */
    private void startDaemonTwoPools() {
        boolean runCheck = true;
        int errorCountNode1 = 0;
        int errorCountNode2 = 0;
        int errorCountNode1Grinder = 0;
        int errorCountNode2Grinder = 0;
        PortScanThread pstN1;
        PortScanThread pstN2;
        PortScanThread pstN1Grinder;
        PortScanThread pstN2Grinder;
        long curMillis;

        //start scanning nodes
        while(runCheck) {
            // Nodes are probed on port 22 (the standard SSH port), grinderRes addresses on 2049
            // (the standard NFS port). New thread objects are needed on every pass because a Java
            // Thread can be started only once.
            pstN1 = new PortScanThread(prop.getProperty(node1 + ".ip"),22,checkTimeout);
            pstN2 = new PortScanThread(prop.getProperty(node2 + ".ip"),22,checkTimeout);
            pstN1Grinder = new PortScanThread(prop.getProperty(node1GrinderRes + ".ip"),2049,checkTimeout);
            pstN2Grinder = new PortScanThread(prop.getProperty(node2GrinderRes + ".ip"),2049,checkTimeout);
            pstN1.start();
            pstN2.start();
            pstN1Grinder.start();
            pstN2Grinder.start();
            try {
                // The fixed one-second sleep gives all probes a head start. Each join then waits
                // at most checkTimeout milliseconds more, so a hung probe delays the pass but
                // cannot block it forever.
                Thread.sleep(1000);
                pstN1.join(checkTimeout);
                pstN2.join(checkTimeout);
                pstN1Grinder.join(checkTimeout);
                pstN2Grinder.join(checkTimeout);
            } catch (InterruptedException ex) {
                Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);
            }

            //check node1
            if (pstN1.isPortOpen()) {
                if(errorCountNode1 > 0)
                    errorCountNode1--;
            } else
                if(errorCountNode1 < maxErrors) {
                    errorCountNode1++;
                    LogOut.getInstance().println("timeout #" + errorCountNode1 + " of " + node1);
                }
            //check node2
            if (pstN2.isPortOpen()) {
                if(errorCountNode2 > 0)
                    errorCountNode2--;
            } else
                if(errorCountNode2 < maxErrors) {
                    errorCountNode2++;
                    LogOut.getInstance().println("timeout #" + errorCountNode2 + " of " + node2);
                }
            //check node 1 grinderRes
            if (pstN1Grinder.isPortOpen()) {
                if(errorCountNode1Grinder > 0)
                    errorCountNode1Grinder--;
            } else
                if(errorCountNode1Grinder < maxErrors) {
                    errorCountNode1Grinder++;
                    LogOut.getInstance().println("timeout #" + errorCountNode1Grinder + " of " + node1GrinderRes);
                }
            //check node 2 grinderRes
            if (pstN2Grinder.isPortOpen()) {
                if(errorCountNode2Grinder > 0)
                    errorCountNode2Grinder--;
            } else
                if(errorCountNode2Grinder < maxErrors) {
                    errorCountNode2Grinder++;
                    LogOut.getInstance().println("timeout #" + errorCountNode2Grinder + " of " + node2GrinderRes);
                }
            //check for node1 grinderRes
            if (errorCountNode1Grinder >= maxErrors && errorCountNode2 == 0 && errorCountNode2Grinder == 0) {
                initiateFailover(node1,node2,node1GrinderRes);
                runCheck=false;
            }
            //check for node2 grinderRes
            if (errorCountNode2Grinder >= maxErrors && errorCountNode1 == 0 && errorCountNode1Grinder == 0) {
                initiateFailover(node2,node1,node2GrinderRes);
                runCheck=false;
            }

            //wait some time for the next scan
            curMillis = System.currentTimeMillis() / 1000;
            while ( (curMillis % checkInterval) != 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);
                }
                curMillis = System.currentTimeMillis() / 1000;
            }
        }
        // Reached only after a failover has run. System.exit ends the whole JVM with status 0
        // rather than just returning.
        LogOut.getInstance().println("exiting daemon ... ");
        LogOut.getInstance().println("NOTE: please start the daemon again, after you have fixed the failed node and moved its resource back to the node");
    System.exit(0);
    }
    /**
     * One-pool loop: same counting and timing as the two-pool loop, but with three probes and only
     * node1's resource able to move.
     */
    private void startDaemon() {
        boolean runCheck = true;
        int errorCountNode1 = 0;
        int errorCountNode2 = 0;
        int errorCountNode1Grinder = 0;
        PortScanThread pstN1;
        PortScanThread pstN2;
        PortScanThread pstN1Grinder;
        long curMillis;

        //start scanning nodes
        while(runCheck) {
            pstN1 = new PortScanThread(prop.getProperty(node1 + ".ip"),22,checkTimeout);
            pstN2 = new PortScanThread(prop.getProperty(node2 + ".ip"),22,checkTimeout);
            pstN1Grinder = new PortScanThread(prop.getProperty(node1GrinderRes + ".ip"),2049,checkTimeout);
            pstN1.start();
            pstN2.start();
            pstN1Grinder.start();
            try {
                Thread.sleep(1000);
                pstN1.join(checkTimeout);
                pstN2.join(checkTimeout);
                pstN1Grinder.join(checkTimeout);
            } catch (InterruptedException ex) {
                Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);
            }

            //check node1
            if (pstN1.isPortOpen()) {
                if(errorCountNode1 > 0)
                    errorCountNode1--;
            } else
                if(errorCountNode1 < maxErrors) {
                    errorCountNode1++;
                    LogOut.getInstance().println("timeout #" + errorCountNode1 + " of " + node1);
                }
            //check node2
            if (pstN2.isPortOpen()) {
                if(errorCountNode2 > 0)
                    errorCountNode2--;
            } else
                if(errorCountNode2 < maxErrors) {
                    errorCountNode2++;
                    LogOut.getInstance().println("timeout #" + errorCountNode2 + " of " + node2);
                }
            //check node 1 grinderRes
            if (pstN1Grinder.isPortOpen()) {
                if(errorCountNode1Grinder > 0)
                    errorCountNode1Grinder--;
            } else
                if(errorCountNode1Grinder < maxErrors) {
                    errorCountNode1Grinder++;
                    LogOut.getInstance().println("timeout #" + errorCountNode1Grinder + " of " + node1GrinderRes);
                }
            //check for node1 grinderRes
            if (errorCountNode1Grinder >= maxErrors && errorCountNode2 == 0) {
                initiateFailover(node1,node2,node1GrinderRes);
                runCheck=false;
            }

            //wait some time for the next scan
            curMillis = System.currentTimeMillis() / 1000;
            while ( (curMillis % checkInterval) != 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);
                }
                curMillis = System.currentTimeMillis() / 1000;
            }
        }
        LogOut.getInstance().println("exiting daemon ... ");
        LogOut.getInstance().println("NOTE: please start the daemon again, after you have fixed the failed node and moved its resource back to the node");
    System.exit(0);
    }

    /**
     * shuts down the grinderRes and all accesses on the failed node, runs its
     * killswitch command, starts the grinderRes on the target node and keeps
     * the failed node down for the configured runBehind time
     * @param failedNode
     * @param targetNode
     * @param failedGrinderRes
     */
    private void initiateFailover(String failedNode, String targetNode, String failedGrinderRes) {
        GrinderControlThread shutdownNetwork;
        GrinderControlThread shutdownGrinderNic;
        GrinderControlThread shutdownGrinderRes;
        GrinderControlThread shutdownNfs;
        GrinderControlThread disconnectIscsi;
        GrinderControlThread killSwitchScript;
        GrinderControl gcNewNode;
        long startSec;
        long curSec;

        // Recorded before any shutdown step starts, so the field names the fenced node for the
        // rest of the run.
        this.crashedNode = failedNode;
        
        //shutdown all accesses on the old node
        LogOut.getInstance().println("initiating shutdown of grinderRes " + failedGrinderRes + " on node " + failedNode + " ... ");
        // All shutdown threads target the failed node and are built up front. They then run one at
        // a time in the order below.
        shutdownGrinderNic = new GrinderControlThread(prop,failedNode,failedGrinderRes,GrinderControlThread.Action.shutdownGrinderNic);
        shutdownGrinderRes = new GrinderControlThread(prop,failedNode,failedGrinderRes,GrinderControlThread.Action.shutdownGrinderRes);
        shutdownNfs = new GrinderControlThread(prop,failedNode,failedGrinderRes,GrinderControlThread.Action.shutdownNfs);
        disconnectIscsi = new GrinderControlThread(prop,failedNode,failedGrinderRes,GrinderControlThread.Action.disconnectAllIscsiTargets);
        shutdownNetwork = new GrinderControlThread(prop,failedNode,failedGrinderRes,GrinderControlThread.Action.shutdownNetwork);

        // Each join is bounded (1 s per step, 5 s for the grinderRes shutdown). A step that
        // overruns keeps running in the background while the next one starts.
        shutdownGrinderNic.start();
        try { shutdownGrinderNic.join(1000); } catch (InterruptedException ex) { Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);  }
        shutdownNfs.start();
        try { shutdownNfs.join(1000); } catch (InterruptedException ex) { Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);  }
        shutdownGrinderRes.start();
        try { shutdownGrinderRes.join(5000); } catch (InterruptedException ex) { Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);  }
        disconnectIscsi.start();
        try { disconnectIscsi.join(1000); } catch (InterruptedException ex) { Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);  }
        shutdownNetwork.start();
        try { shutdownNetwork.join(1000); } catch (InterruptedException ex) { Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);  }

        //now really kill the node
        LogOut.getInstance().println("initiating external killswitchCmd of grinderRes " + prop.getProperty(failedNode + ".killSwitchCmdPath") + " ... ");
        killSwitchScript = new GrinderControlThread(prop,failedNode,failedGrinderRes,GrinderControlThread.Action.killSwitchScript);
        killSwitchScript.start();
        //make sure the other node starts only after the previous one finished by waiting for the script to end
        try { killSwitchScript.join( Integer.parseInt(prop.getProperty(failedNode + ".killSwitchCmdTimeout")) * 1000); } catch (InterruptedException ex) { Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);  }

        LogOut.getInstance().println("starting grinderRes " + failedGrinderRes + " on node " + targetNode + " ... ");
        // The target node is driven synchronously through GrinderControl, which loads its own
        // properties from propfile.
        gcNewNode = new GrinderControl(propfile,targetNode,failedGrinderRes);
        gcNewNode.forceStart();

        //keep running while the crashedNode stays down
        startSec = System.currentTimeMillis() / 1000;
        curSec = System.currentTimeMillis() / 1000;
        LogOut.getInstance().println("keeping daemon " + prop.getProperty("FailoverDaemon.runBehind") +"s active to keep node " + failedNode + " down ... ");
        // runBehind is read and parsed on every check. Elapsed time is measured only at the end of
        // a round, so the loop can overrun runBehind by up to one round.
        while (curSec - startSec < Long.parseLong(prop.getProperty("FailoverDaemon.runBehind")) ) {
            //kill the old node from time to time
            disconnectIscsi = new GrinderControlThread(prop,failedNode,failedGrinderRes,GrinderControlThread.Action.disconnectAllIscsiTargets);
            shutdownNetwork = new GrinderControlThread(prop,failedNode,failedGrinderRes,GrinderControlThread.Action.shutdownNetwork);
            disconnectIscsi.start();
            shutdownNetwork.start();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);
            }

            //wait some time for the next kill
            curSec = System.currentTimeMillis() / 1000;
            while ( (curSec % checkInterval) != 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);
                }
                curSec = System.currentTimeMillis() / 1000;
            }
        }
    }

     /**
     * loads the properties from the File passed in
     * @param configFile The complete Config file with path.
     * @return {@link Properties} The loaded properties.
     */
    private Properties loadProperties(String configFile) {
        // prop is replaced before reading. A missing or unreadable file therefore leaves it empty
        // rather than stale, every key check then fails, and the caller logs "checking configFile
        // ... FAILED". Callers read prop directly and do not use the return value.
        prop = new Properties();
        try (FileInputStream in = new FileInputStream(configFile)) {
            prop.load(in);
        } catch (IOException ex) {
            // Logged under GrinderControl's logger name, not this class's.
            Logger.getLogger(GrinderControl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return prop;
    }

    /**
     * do some parameter tests to get errors early
     * @return true if no problems have been found
     */
    private boolean checkConfigFile() {
        // Only checks that keys exist; values are not parsed here. All checks run even after a
        // failure, but nothing records which key was missing.
        boolean configCorrect=true;
        //node1 and node2 parameters
        if (prop.getProperty(node1 + ".ip") == null) configCorrect=false;
        if (prop.getProperty(node1 + ".username") == null) configCorrect=false;
        if (prop.getProperty(node1 + ".password") == null) configCorrect=false;
        if (prop.getProperty(node2 + ".ip") == null) configCorrect=false;
        if (prop.getProperty(node2 + ".username") == null) configCorrect=false;
        if (prop.getProperty(node2 + ".password") == null) configCorrect=false;
        if (prop.getProperty(node1GrinderRes + ".ip") == null) configCorrect=false;
        if (prop.getProperty(node1GrinderRes + ".subnet") == null) configCorrect=false;
        if (prop.getProperty(node1GrinderRes + ".nic") == null) configCorrect=false;
        if (prop.getProperty(node1 + ".killSwitchCmdPath") == null) configCorrect=false;
        if (prop.getProperty(node1 + ".killSwitchCmdTimeout") == null) configCorrect=false;
        if (prop.getProperty(node2GrinderRes + ".ip") == null) configCorrect=false;
        if (prop.getProperty(node2GrinderRes + ".subnet") == null) configCorrect=false;
        if (prop.getProperty(node2GrinderRes + ".nic") == null) configCorrect=false;
        if (prop.getProperty(node2 + ".killSwitchCmdPath") == null) configCorrect=false;
        if (prop.getProperty(node2 + ".killSwitchCmdTimeout") == null) configCorrect=false;
        //global daemon parameters
        if (prop.getProperty("FailoverDaemon.checkInterval") == null) configCorrect=false;
        if (prop.getProperty("FailoverDaemon.checkTimeout") == null) configCorrect=false;
        if (prop.getProperty("FailoverDaemon.maxErrors") == null) configCorrect=false;
        if (prop.getProperty("FailoverDaemon.runBehind") == null) configCorrect=false;
        return configCorrect;
    }

    /**
     * Same checks as checkConfigFile minus the three node2GrinderRes keys, which are never read in
     * one-pool mode.
     */
    private boolean checkConfigFileOnePool() {
        boolean configCorrect=true;
        //node1 and node2 parameters
        if (prop.getProperty(node1 + ".ip") == null) configCorrect=false;
        if (prop.getProperty(node1 + ".username") == null) configCorrect=false;
        if (prop.getProperty(node1 + ".password") == null) configCorrect=false;
        if (prop.getProperty(node2 + ".ip") == null) configCorrect=false;
        if (prop.getProperty(node2 + ".username") == null) configCorrect=false;
        if (prop.getProperty(node2 + ".password") == null) configCorrect=false;
        if (prop.getProperty(node1GrinderRes + ".ip") == null) configCorrect=false;
        if (prop.getProperty(node1GrinderRes + ".subnet") == null) configCorrect=false;
        if (prop.getProperty(node1GrinderRes + ".nic") == null) configCorrect=false;
        if (prop.getProperty(node1 + ".killSwitchCmdPath") == null) configCorrect=false;
        if (prop.getProperty(node1 + ".killSwitchCmdTimeout") == null) configCorrect=false;
        if (prop.getProperty(node2 + ".killSwitchCmdPath") == null) configCorrect=false;
        if (prop.getProperty(node2 + ".killSwitchCmdTimeout") == null) configCorrect=false;
        //global daemon parameters
        if (prop.getProperty("FailoverDaemon.checkInterval") == null) configCorrect=false;
        if (prop.getProperty("FailoverDaemon.checkTimeout") == null) configCorrect=false;
        if (prop.getProperty("FailoverDaemon.maxErrors") == null) configCorrect=false;
        if (prop.getProperty("FailoverDaemon.runBehind") == null) configCorrect=false;
        return configCorrect;
    }
}
