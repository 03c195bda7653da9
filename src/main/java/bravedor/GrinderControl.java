package bravedor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controls a bravedor Grinder resource
 * 
 * Performs a graceful move of a ressource from one node to another,
 * a cleanup of a ressource on a node and a forceful start of a ressource on a node
 *
 */
public class GrinderControl {

    Properties prop;
    String srcNode;
    String dstNode;
    String grinderRes;

    private GrinderControlThread gct;

    /**
     * 
     * 
     * @param args action {move, evacuate, cleanup, forceStart} followed by its arguments
     */
    public static void main(String[] args) {

        // disable debug output
        LogOut.debugMe = false;

        // An unknown action, no arguments or a wrong argument count falls through to the usage text.
        if (args.length == 5 && args[0].equals("move")) {
            GrinderControl gc = new GrinderControl(args[1], args[2], args[3], args[4]);
            gc.move();
        } else if (args.length == 5 && args[0].equals("evacuate")) {
            // evacuate is accepted but performs no action
        } else if (args.length == 4 && args[0].equals("cleanup")) {
            GrinderControl gc = new GrinderControl(args[1], args[2], args[3]);
            gc.cleanup();
        } else if (args.length == 4 && args[0].equals("forceStart")) {
            GrinderControl gc = new GrinderControl(args[1], args[2], args[3]);
            gc.forceStart();

        } else {
            System.out.println("***************************************************");
            System.out.println("* BraveDor Management Toolbox                        *");
            System.out.println("* Version 2.3.8                                   *");
            System.out.println("* (c) 2018,  Example Widget Co. Ltd, Switzerland  *");
            System.out.println("***************************************************");
            System.out.println("");
            System.out.println("");
            System.out.println("Usage: bravedor.GrinderControl action {start / stop / move / evacuate / cleanup}");

            //move
            System.out.println("");
            System.out.println("move: moves a grinderRessource gracefully between nodes");
            System.out.println("action: move configFile srcNode dstNode grinderRessource");
            System.out.println("configFile: /opt/bravedor/bravedor.config");
            System.out.println("srcNode: dev-g01");
            System.out.println("dstNode: dev-g02");
            System.out.println("grinderRes: g1");

            // forceful move
            System.out.println("");
            System.out.println("evacuate: moves a grinderRessource forcefully away from a node to another and kills network of srcNode");
            System.out.println("action: evacuate configFile srcNode dstNode grinderRessource");
            System.out.println("configFile: /opt/bravedor/bravedor.config");
            System.out.println("srcNode: dev-g01");
            System.out.println("dstNode: dev-g02");
            System.out.println("grinderRes: g1");

            //cleanup
            System.out.println("");
            System.out.println("cleanup: cleanup all ressource of a grinderRes");
            System.out.println("action: cleanup configFile node grinderRessource");
            System.out.println("configFile: /opt/bravedor/bravedor.config");
            System.out.println("node: dev-g01");
            System.out.println("grinderRes: g1");


            //forceStart
            System.out.println("");
            System.out.println("forceStart: start a ressource of a grinderRes forcefully (You must make sure the grinderRes ist not running on antoher node, otherwise this may damage the data permanently)");
            System.out.println("action: forceStart configFile node grinderRessource");
            System.out.println("configFile: /opt/bravedor/bravedor.config");
            System.out.println("node: dev-g01");
            System.out.println("grinderRes: g1");
            System.out.println("");

        }

        // Every path exits with status 0, including failed checks and the usage text. System.exit
        // also ends helper threads that outlived their join timeout.
        System.exit(0);
    }

    /**
     * 
     * @param propfile
     * @param srcNode
     * @param dstNode
     * @param grinderRes
     */
    protected GrinderControl(String propfile, String srcNode, String dstNode, String grinderRes) {
        // The return value is ignored. If the file cannot be opened, prop stays an empty
        // Properties, so checkConfigFile later returns false and the action stops.
        this.loadProperties(propfile);
        this.srcNode = srcNode;
        this.dstNode = dstNode;
        this.grinderRes = grinderRes;
    }

    /**
     * 
     * @param propfile
     * @param node used as both source and destination node
     * @param grinderRes
     */
    protected GrinderControl(String propfile, String node, String grinderRes) {
        // Because source and destination are the same node, checkConfigFile tests that node's keys
        // twice. cleanup reads srcNode and forceStart reads dstNode, and both get this node.
        this.loadProperties(propfile);
        //for single node actions we need only a single node
        this.dstNode = node;
        this.srcNode = node;
        this.grinderRes = grinderRes;
    }

    /**
     * Move something gracefully
     */
    protected void move() {

        // A move needs distinct nodes, SSH to both, the resource detected on srcNode and not on
        // dstNode. The && chains short-circuit, so the four 5 s checks wait at most 20 s in total.
        if (this.checkConfigFile()) {
            LogOut.getInstance().println("checking ConfigFile ... passed");
        } else {
            System.out.println("ERROR: checking configFile ... failed");
            return;
        }

        //test srcNode
        if (!this.srcNode.equals(dstNode)) {
            if (this.testSsh(srcNode, 5000) && this.testSsh(dstNode, 5000)) {
                if (this.testGrinder(srcNode, 5000) && !this.testGrinder(dstNode, 5000)) {
                    LogOut.getInstance().println("checking prerequsites ... passed");
                } else {
                    System.out.println("ERROR: checking prerequsites ... failed");
                    return;
                }
            } else {
                System.out.println("ERROR: checking prerequsites ... failed");
                return;
            }
        } else {
            System.out.println("ERROR: checking prerequsites ... failed");
            return;
        }

        //connect iScsi Devices on dstNode before the network of srcNode is shut down
            this.connectIscsiTargets(dstNode, 10000);

                //give some time for connections
                try {

                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(GrinderControl.class.getName()).log(Level.SEVERE, null, ex);
                }

            // The result of connectIscsiTargets above is not used; this check alone decides
            // whether the move goes on. It runs only after the 5 s pause.
            if (this.checkIscsiCtl(dstNode, 10000)) {
                LogOut.getInstance().println("connecting iSCSI targets ... completed");
            } else {
                System.out.println("ERROR: connecting iSCSI targets");
                return;
            }

        //of the following steps only the export on srcNode is checked

        //shutdown Network on Source Node
        try {
            // Once iSCSI is confirmed, every remaining step runs in this order; only a failed export
            // on srcNode stops the move, since a pool still imported there must not be imported on
            // dstNode too. An interrupted sleep jumps to the catch and skips all later steps, which
            // can leave the resource stopped on srcNode and not started on dstNode. Worst case for
            // this block: 5+3+15+3+5+3+30+2+5+5+2+5 = 83 s.
            this.shutdownGrinderNic(srcNode, 5000);

            //give some time for errors (failure may take some time)
            Thread.sleep(3000);

            //shutdown Ressource Node
            if (!this.shutdownGrinderRes(srcNode, 15000)) {
                System.out.println("ERROR: shutting down grinderRes on srcNode");
                return;
            }

            //give some time for errors (failure may take some time)
            Thread.sleep(3000);

            //disconnect iScsi Devices
            this.disconnectIscsiTargets(srcNode, 5000);

            //give some time for the disconnections
            Thread.sleep(3000);

            //start Ressource
            this.startGrinderRes(dstNode, 30000);

            //wait some  time for connections to get establishe
            Thread.sleep(2000);

            // fixNfsExports runs twice, here before the NIC is up and again after startGrinderNic,
            // with the same arguments both times.
            this.fixNfsExports(dstNode, 5000);


            //start NIC
            this.startGrinderNic(dstNode, 5000);

            // now fix the nfs exports
            Thread.sleep(2000);
            this.fixNfsExports(dstNode, 5000);


        } catch (InterruptedException ex) {
            Logger.getLogger(GrinderControl.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Start something forcefully on a single node
     */
    protected void forceStart() {

        if (this.checkConfigFile()) {
            LogOut.getInstance().println("checking ConfigFile ... passed");
        } else {
            System.out.println("ERROR: checking configFile ... failed");
            return;
        }

        //test dstNode

        if (this.testSsh(dstNode, 5000) ) {

            // Only dstNode is checked. Nothing here verifies that the resource is stopped on any
            // other node, which is what the usage text warns about.
            if (!this.testGrinder(dstNode, 5000)) {
                LogOut.getInstance().println("checking prerequsites ... passed");
            } else {
                System.out.println("ERROR: checking prerequsites ... failed");
                return;
            }
        } else {
            System.out.println("ERROR: checking prerequsites ... failed");
            return;
        }


        //connect iScsi Devices on dstNode
        if (this.connectIscsiTargets(dstNode, 5000)) {

            LogOut.getInstance().println("connecting iSCSI targets ... completed");

            //start Ressource
            try {
                //give some time for connections
                Thread.sleep(3000);
                // The start is allowed 300 s here, against 30 s in move.
                this.startGrinderRes(dstNode, 300000);

                //wait some  time for connections to get establishe
                Thread.sleep(2000);

                // now fix the nfs exports
                this.fixNfsExports(dstNode, 5000);

                //start NIC
                this.startGrinderNic(dstNode, 5000);
                Thread.sleep(2000);

                // now fix the nfs exports
                this.fixNfsExports(dstNode, 5000);

            } catch (InterruptedException ex) {
                Logger.getLogger(GrinderControl.class.getName()).log(Level.SEVERE, null, ex);
            }

            // This line also prints if a sleep above was interrupted and the later steps were
            // skipped.
            LogOut.getInstance().println(" starting NIC on dstNode... completed");

        } else {
            System.out.println("ERROR: connecting iSCSI targets");
            return;
        }

    }

    /**
     * Cleanup all ressources for a single node
     * 
     * 
     */
    protected void cleanup() {
        if (this.checkConfigFile()) {
            LogOut.getInstance().debugln("checking ConfigFile ... passed");
        } else {
            System.out.println("ERROR: checking configFile ... failed");
            return;
        }

        // Cleanup needs SSH to the node and the resource not detected there within 10 s. After
        // that it only disconnects iSCSI, and that result is ignored.
        if (this.testSsh(srcNode, 5000)) {

            if (!this.testGrinder(srcNode, 10000)) {
                LogOut.getInstance().debugln("checking prerequsites ... passed");
            } else {
                System.out.println("ERROR: checking prerequsites ... failed");
                return;
            }
        } else {
            System.out.println("ERROR: checking prerequsites ... failed");
            return;
        }

        this.disconnectIscsiTargets(srcNode, 10000);



    }

    /**
     * 
     * @param configFile
     * @return the loaded properties, or null if the file could not be read
     */
    private Properties loadProperties(String configFile) {
        // prop is assigned before load, so the field is never null after construction, even when
        // reading fails.
        prop = new Properties();
        try (FileInputStream in = new FileInputStream(configFile)) {
            prop.load(in);


        } catch (IOException ex) {
            Logger.getLogger(GrinderControl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return prop;


    }

    /**
     * 
     * 
     * @return true if the config file contains ALL required fields 
     */
    private boolean checkConfigFile() {
        // All nine keys are checked without stopping at the first miss. For node dev-g01 and
        // resource g1 the keys are dev-g01.ip, dev-g01.username, dev-g01.password, g1.ip,
        // g1.subnet and g1.nic. Only presence is tested.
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


        // check some parameters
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
     * Each call starts a new thread sharing prop and waits at most threadTimeout ms. A thread
     * still running after the timeout is not stopped, and its result is read as it stands at that
     * moment. An interrupted join is only logged. The helpers below follow the same pattern with a
     * different Action.
     */
    private boolean testSsh(String node, long threadTimeout) {
        GrinderControlThread gctTmp = new GrinderControlThread(prop, node, grinderRes, GrinderControlThread.Action.testSshConnection);
        gctTmp.start();
        try {
            gctTmp.join(threadTimeout);
        } catch (InterruptedException ex) {
            Logger.getLogger(GrinderControl.class.getName()).log(Level.SEVERE, null, ex);
        }

        return gctTmp.isActionSuccess();

    }

    private boolean testGrinder(String node, long threadTimeout) {

        GrinderControlThread gctTmp = new GrinderControlThread(prop, node, grinderRes, GrinderControlThread.Action.testGrinderOnNode);
        gctTmp.start();
        try {
            gctTmp.join(threadTimeout);

        } catch (InterruptedException ex) {
            Logger.getLogger(GrinderControl.class.getName()).log(Level.SEVERE, null, ex);
        }

        return gctTmp.isActionSuccess();


    }

    private boolean startGrinderRes(String node, long threadTimeout) {

        GrinderControlThread gctTmp = new GrinderControlThread(prop, node, grinderRes, GrinderControlThread.Action.startGrinderRes);
        gctTmp.start();
        try {
            gctTmp.join(threadTimeout);

        } catch (InterruptedException ex) {
            Logger.getLogger(GrinderControl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return gctTmp.isActionSuccess();

    }

    private boolean shutdownGrinderRes(String node, long threadTimeout) {

        GrinderControlThread gctTmp = new GrinderControlThread(prop, node, grinderRes, GrinderControlThread.Action.shutdownGrinderRes);
        gctTmp.start();
        try {
            gctTmp.join(threadTimeout);

        } catch (InterruptedException ex) {
            Logger.getLogger(GrinderControl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return gctTmp.isActionSuccess();

    }

    private boolean startGrinderNic(String node, long threadTimeout) {

        GrinderControlThread gctTmp = new GrinderControlThread(prop, node, grinderRes, GrinderControlThread.Action.startGrinderNic);
        gctTmp.start();
        try {
            gctTmp.join(threadTimeout);

        } catch (InterruptedException ex) {
            Logger.getLogger(GrinderControl.class.getName()).log(Level.SEVERE, null, ex);
        }

        return gctTmp.isActionSuccess();

    }

    private boolean shutdownGrinderNic(String node, long threadTimeout) {

        GrinderControlThread gctTmp = new GrinderControlThread(prop, node, grinderRes, GrinderControlThread.Action.shutdownGrinderNic);
        gctTmp.start();
        try {
            gctTmp.join(threadTimeout);

        } catch (InterruptedException ex) {
            Logger.getLogger(GrinderControl.class.getName()).log(Level.SEVERE, null, ex);
        }

        return gctTmp.isActionSuccess();

    }

    private boolean connectIscsiTargets(String node, long threadTimeout) {

        GrinderControlThread gctTmp = new GrinderControlThread(prop, node, grinderRes, GrinderControlThread.Action.connectIscsiTargets);

        gctTmp.start();
        try {
            gctTmp.join(threadTimeout);

        } catch (InterruptedException ex) {
            Logger.getLogger(GrinderControl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return gctTmp.isActionSuccess();

    }

    private boolean disconnectIscsiTargets(String node, long threadTimeout) {

        GrinderControlThread gctTmp = new GrinderControlThread(prop, node, grinderRes, GrinderControlThread.Action.disconnectIscsiTargets);
        gctTmp.start();
        try {
            gctTmp.join(threadTimeout);

        } catch (InterruptedException ex) {
            Logger.getLogger(GrinderControl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return gctTmp.isActionSuccess();

    }

    private boolean checkIscsiCtl(String node, long threadTimeout) {

        GrinderControlThread gctTmp = new GrinderControlThread(prop, node, grinderRes, GrinderControlThread.Action.checkIscsiCtl);
        gctTmp.start();
        try {
            gctTmp.join(threadTimeout);

        } catch (InterruptedException ex) {
            Logger.getLogger(GrinderControl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return gctTmp.isActionSuccess();

    }

    private boolean fixNfsExports(String node, long threadTimeout) {

        GrinderControlThread gctTmp = new GrinderControlThread(prop, node, grinderRes, GrinderControlThread.Action.fixNfsExports);
        gctTmp.start();
        try {
            gctTmp.join(threadTimeout);

        } catch (InterruptedException ex) {
            Logger.getLogger(GrinderControl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return gctTmp.isActionSuccess();

    }
}
