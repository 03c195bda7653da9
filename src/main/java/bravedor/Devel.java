/*
 * Bundles routines that drive the rest of the program against live nodes, and main runs only
 * testHelper. The routines show the call orders the code expects. An SSH session is connected
 * before commands or SFTP run. A storage layer is loaded and indexed before nodes are fetched by
 * role or name. The dynamic data singleton gets its layer before node data is refreshed.
 */
package bravedor;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Devel {
    /**
     * Opened by test and disconnected in its finally block; it stays null until test opens a
     * session.
     */
    private Session session;
    
    /**
     * Runs only testHelper; the other routines are reached only by changing this call.
     */
    public static void main (String[] args) {
        Devel dev = new Devel();
        dev.testHelper();
    }
    
    /**
     * Writes a small local config.txt, logs into a node as root on port 22, prints df -h output,
     * then uploads the built jar and that file to /root over SFTP. The file is written first so
     * the upload finds it, and each failure is only logged.
     */
    protected void test () {
        String configFileTest = "test line1\ntest line2\n\n";
        
        try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream("config.txt"))) {
            stream.write(configFileTest.getBytes());
            stream.flush();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Devel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Devel.class.getName()).log(Level.SEVERE, null, ex);
        }

        
        RdIp ip = new RdIp("10.100.100.169");
        
        try {
            JSch jsch = SshCommand.createJSch();
            session = jsch.getSession("root", ip.getIpAddress() , 22);
            session.setPassword("<root-password>");
            // Waits at most 5000 ms for the connection; the command and the SFTP channel below
            // both need a connected session.
            session.connect(5000);
            
            ExtendedOutput eo = new SshCommand().executeCommand(null, session, "df -h");
            
            Iterator<String> it = eo.getStdOut().iterator();
            
            while (it.hasNext()) {
                System.out.println(it.next());
            }
            
            // The SFTP channel rides on the same session, so it has to finish before the finally
            // block disconnects the session.
            ChannelSftp sc = (ChannelSftp)session.openChannel("sftp");
                sc.connect();
                sc.put("dist/BraveDor.jar",
                        "/root/BraveDor.jar");
                sc.put("config.txt",
                        "/root/config.txt");
                sc.exit();

           
            
        } catch (JSchException ex) {
            Logger.getLogger(Devel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SftpException ex) {
            Logger.getLogger(Devel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Also closes the session's channels.
            if (session != null) {
                session.disconnect();
            }
        }
        
    }
    
    private void test2 () {
    }
    
    /**
     * Builds a layer with id 3 and a grinder in memory, then configures the grinder through
     * BraveDorControl. It adds a 10 GiB cache disk (10737418240 = 10 × 1024³ bytes) whose serial
     * comes from the layer. It then adds a network tree with two physical ports under a lagg and a
     * VLAN on top of the lagg.
     */
    private void test3 () {
        BraveDorControl rdc = new BraveDorControl();
        BravedorStorageLayer rsl = new BravedorStorageLayer(3, "test3");
        
        
        
        RdGrinder grinder1 = new RdGrinder("dev3-g01", new RdIp("10.100.100.67"));
        grinder1.setRootPassword("<root-password>");
        grinder1.create(rsl);
        
        System.out.println("MgmtSubnet: " + grinder1.getMgmtIp().getIpMask());
        
        grinder1.setNetGw(new RdIp("10.100.100.1"));
        grinder1.setNetDns(new RdIp("8.8.8.8"));


        
        rdc.setupGrinder(grinder1, new RdIp("10.100.100.67"));
        
        RdDisk disk = new RdDisk ("ada1", RdDisk.Type.CACHEDISK, 0, 10737418240L);
        
        disk.setSerial(rsl.getNewDiskId(grinder1, disk));
        grinder1.addDisk(disk);
        
        rdc.labelDisk(grinder1, disk);
        
        
        RdNic nic1 = new RdNic("xn1", RdNic.Type.PHY, new RdIp("2.2.2.2"));
        RdNic nic2 = new RdNic("xn2", RdNic.Type.PHY, new RdIp("3.3.3.3"));
        RdNic lagg0 = new RdNic("lagg0", RdNic.Type.LAGG, new RdIp("4.4.4.4"));
        // Slaves are linked before the NICs are added to the grinder; the VLAN lists the lagg as
        // its only slave.
        lagg0.addSlave(nic1);
        lagg0.addSlave(nic2);
        RdNic lagg0_5 = new RdNic("lagg0.5", RdNic.Type.VLAN, new RdIp("5.5.5.5"));
        lagg0_5.addSlave(lagg0);
        
        grinder1.addNic(nic1);
        grinder1.addNic(nic2);
        grinder1.addNic(lagg0);
        grinder1.addNic(lagg0_5);
        
        
    }
    
    /**
     * Loads and indexes a layer so nodes can be fetched by role. The lookups need at least one
     * grinder, inspector and zpool and two reapers, otherwise get, next or getFirst throws. The
     * pool's iSCSI initiator is then configured and started, stopped, and configured and started
     * again.
     */
    private void test4 () {
        BraveDorControl rdc = new BraveDorControl();
        BravedorStorageLayer rsl = rdc.loadRsl(new RdIp("10.100.100.67"), "<root-password>");
        
        BraveDorControl.indexNodes(rsl);
        
        RdGrinder grinder = (RdGrinder)rsl.getNodes(RdNode.Role.GRINDER).iterator().next();
        RdReaper reaper1 = (RdReaper)rsl.getNodes(RdNode.Role.REAPER).get(0);
        RdReaper reaper2 = (RdReaper)rsl.getNodes(RdNode.Role.REAPER).get(1);
        RdInspector inspector = (RdInspector)rsl.getNodes(RdNode.Role.INSPECTOR).iterator().next();
        RdZpoolNfs zpool = (RdZpoolNfs)rsl.getNodes(RdNode.Role.ZPOOL).getFirst();
        
        

        rdc.createIscsiInitiatorConf(grinder, zpool);
        rdc.startIscsiInitiatorAll(grinder, zpool);
        rdc.stopIscsiInitiator(grinder, zpool);
        rdc.createIscsiInitiatorConf(grinder, zpool);
        rdc.startIscsiInitiatorAll(grinder, zpool);
        
    }
    
    /**
     * The current password is set on the node before changePassword is called with the new one.
     */
    private void test5 () {
        RdNode node = new RdNode("dev3-t1", new RdIp("10.100.100.160"));
        node.setRootPassword("test");
        
        BraveDorControl rdc = new BraveDorControl();
        rdc.changePassword(node, "test22");
        
    }
    
    /**
     * Loads and indexes a layer, hands it to the singleton and refreshes every node's dynamic
     * data. It then prints the initialized flag of one inspector and one grinder found by name.
     * Found disks are listed only when that grinder is not in maintenance.
     */
    private void testDynamicData () {
        BraveDorControl rdc = new BraveDorControl();
        BravedorStorageLayer rsl = rdc.loadRsl(new RdIp("10.100.100.131"), "<root-password-2>");
        
        BraveDorControl.indexNodes(rsl);
        
        DynamicDataSingleton dds = DynamicDataSingleton.getInstance();
        dds.setRsl(rsl);
        
        dds.updateNodesAll(RdNode.Role.ANY);
        
        RdInspector inspector = (RdInspector)BraveDorControl.findNodeByName("dev3-i02");
        System.out.println("bravedor.Devel.testDynamicData().InMaintenance: " + dds.isNodeInitialized(inspector));
        
        RdGrinder grinder = (RdGrinder)BraveDorControl.findNodeByName("dev3-g02");
        
        System.out.println("bravedor.Devel.testDynamicData().InMaintenance: " + dds.isNodeInitialized(grinder));
        
        if (!grinder.isIsInMaintenance()) {
            Iterator<RdDiskDynamic> rddIt = dds.getFoundDisks(grinder).iterator();
            while (rddIt.hasNext()) {
                RdDiskDynamic rdd = rddIt.next();
                System.out.println("bravedor.Devel.testDynamicData().rdd: " + rdd);
            }
        }
    }
    
    /**
     * Prints what BraveDorHelper returns for advertising indexes 0, 1 and 2 from one address with
     * a netmask.
     */
    private void testHelper () {
        RdIp ip = new RdIp("10.1.1.105", "255.255.255.192");
        BraveDorHelper rdh = BraveDorHelper.getInstance();
        
        System.out.println("bravedor.Devel.testHelper(): 0: " + rdh.getIpForAdvertising(ip, 0));
        System.out.println("bravedor.Devel.testHelper(): 1: " + rdh.getIpForAdvertising(ip, 1));
        System.out.println("bravedor.Devel.testHelper(): 2: " + rdh.getIpForAdvertising(ip, 2));
    }
    
}
