/*
 * Collects live state of one storage node over SSH in a background thread and publishes it to the
 * shared DynamicDataSingleton and the node's dynamic record. The constructor captures the layer,
 * that record and the node's session from the singleton, and run picks the work by action. For
 * scanAll, port 22 reachability is checked first, and every later scan is skipped when it fails.
 * Grinders, inspectors and reapers then get process, config timestamp, network and multipath
 * scans. Only initialized grinders have pools and disks read, and only initialized inspectors have
 * failover processes read. Each scan runs one shell command and parses its output line by line
 * with regular expressions and whitespace splitting.
 */
package bravedor;

import com.jcraft.jsch.Session;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DynamicDataCollectorThread extends Thread {
    /**
     * run acts on scanAll, updateReachability, scanZpools and scanMultipath; any other constant
     * leaves run without work.
     */
    public enum DynamicDataCollectorAction {
        scanAll, scanZpools, findHaProcesses, scanIscsiInitiator, updateReachability, scanMultipath, scanDisks
    }
    /**
     * Taken from the singleton in the constructor and read again in scanAll after the reachability
     * check; every scan sends its commands through it.
     */
    private Session session;
    private DynamicDataCollectorAction action;
    private RdNode node;
    /**
     * The node's dynamic record, which receives NIC, multipath and iSCSI target state.
     */
    private RdNodeDynamic rNodeD;
    private BravedorStorageLayer rsl;
    DynamicDataSingleton dds = DynamicDataSingleton.getInstance();
    
    /**
     * Everything is read from the singleton here, so it must already hold the layer and this
     * node's data when the thread is built.
     */
    public DynamicDataCollectorThread(DynamicDataCollectorAction action, RdNode node) {
        this.action = action;
        this.node = node;
        rsl = dds.getRsl();
        rNodeD = dds.getNodeDynamic(node);
        session = dds.getSession(node);
    }
    
    @Override
    public void run() {
        // The thread was created without a Runnable target, so this call does nothing.
        super.run();
        
        switch (action) {
            case scanAll:
                // Stored first so the reachability check just below reads this fresh result.
                updateReachability();
                
                if (dds.isNodeReachable(node)) {
                    session = dds.getSession(node);
                    if (node.getRole().equals(RdNode.Role.GRINDER)) {
                        LoadIscsiCtl lit = new LoadIscsiCtl(node);
                        lit.checkIscsiCtl(node);
                        rNodeD.updateIscsiTgt(lit);
                    }
                    
                    if (node.getRole().equals(RdNode.Role.GRINDER) || node.getRole().equals(RdNode.Role.INSPECTOR) || node.getRole().equals(RdNode.Role.REAPER)) {
                        scanInitialized();
                        scanConfigTs();
                        updateNetwork();
                        scanMultipath();
                    }
                    
                    // Grinders and inspectors both passed scanInitialized above, so these checks
                    // use a flag set in this same run.
                    if (dds.isNodeInitialized(node) && node.role.equals(RdNode.Role.GRINDER)) {
                        scanZpoolDisks();
                    }
                    
                    if (dds.isNodeInitialized(node) && node.role.equals(RdNode.Role.INSPECTOR)) {
                        scanHaProcess();
                    }
                }
                break;
                
            case updateReachability:
                updateReachability();
                break;
                
            case scanZpools:
                scanZpoolDisks();
                break;
                
            case scanMultipath:
                scanMultipath(); 
                break;
        }
        
    }
    
    /**
     * Probes port 22 on the management address in its own thread and stores whether the probe
     * reported it open.
     */
    private void updateReachability () {
        PortScanThread pst = new PortScanThread(node.getMgmtIp().getIpAddress(), 22, 2000);

        pst.start();

        try {
            // Waits 100 ms and then at most 5000 ms more; if the probe is still running,
            // isPortOpen is read anyway. An interrupt is logged and the result is still stored.
            Thread.sleep(100);
            pst.join(5000);
        } catch (InterruptedException ex) {
            Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }

        dds.setNodeReachable(node, pst.isPortOpen());
    }
    
    private void updateNetwork () {
        LinkedList<RdNic> nicsPhy = node.getNics(RdNic.Type.PHY);
        LinkedList<RdNic> nicsVlan = node.getNics(RdNic.Type.VLAN);
        // PHY and VLAN NICs are handled before any lagg, so their dynamic records already exist
        // when laggport lines look them up by name.
        nicsPhy.addAll(nicsVlan);
        Iterator<RdNic> nicPhyIt = nicsPhy.iterator();
        
        while (nicPhyIt.hasNext()) {
            RdNic nic = nicPhyIt.next();
            ExtendedOutput eo = new SshCommand().executeCommand(null, session, "ifconfig " + nic.getName());
            RdNicDynamic rnd = new RdNicDynamic(nic);
            
            Iterator<String> it;
            
            // A null command result is read as no output, so only the bare record is stored for
            // this NIC.
            if (eo == null) {
                it = Collections.emptyIterator();
            } else {
                it = eo.getStdOut().iterator();
            }
            
            
            int lineCount = 0;
            
            while (it.hasNext()) {
                lineCount++;
                String line = it.next();                
                
                // The first line decides existence and flags, and 'does not exist' stops parsing.
                // '<UP' matches only when a word character, such as the digit ending a flags
                // value, stands right before the '<'.
                if (lineCount == 1) {
                    if (line.matches(".*\\b(does not exist)\\b.*")) break;
                    
                    rnd.setExisting(true);
                    
                    if (line.matches(".*\\b(<UP)\\b.*")) rnd.setUp(true);
                } else {
                    // Later lines set connected only from a 'status: active' line.
                    if (line.matches(".*\\b(status)\\b.*")) {
                        if (line.matches(".*\\b(status\\: active)\\b.*")) rnd.setConnected(true);
                    }
                }
            }
            rNodeD.setNic(rnd);
        }
        
        Iterator<RdNic> nicLaggIt = node.getNics(RdNic.Type.LAGG).iterator();
        
        while (nicLaggIt.hasNext()) {
            RdNic nic = nicLaggIt.next();
            ExtendedOutput eo = new SshCommand().executeCommand(null, session, "ifconfig " + nic.getName());
            RdNicDynamic rnd = new RdNicDynamic(nic);
            // Starts as not degraded; the slave check below can only set it.
            rnd.setDegraded(false);
            
            Iterator<String> it;
            
            if (eo == null) {
                it = Collections.emptyIterator();
            } else {
                it = eo.getStdOut().iterator();
            }
            
            
            int lineCount = 0;
            
            while (it.hasNext()) {
                lineCount++;
                String line = it.next();                
                
                if (lineCount == 1) {
                    if (line.matches(".*\\b(does not exist)\\b.*")) break;
                    
                    rnd.setExisting(true);
                    
                    if (line.matches(".*\\b(<UP)\\b.*")) rnd.setUp(true);
                } else {
                    if (line.matches(".*\\b(status)\\b.*")) {
                        if (line.matches(".*\\b(status\\: active)\\b.*")) rnd.setConnected(true);
                    } else if (line.matches(".*\\b(laggport\\: )\\b.*")) {
                        rnd.setSlavePort(rNodeD.getNicByName(line.split("\\s+")[2]), line.matches(".*\\b(ACTIVE)\\b.*"));
                    }
                }
            }
            rNodeD.setNic(rnd);
            
            // A lagg is degraded as soon as one of its configured slaves is not an active port
            Iterator<RdNic> slavesIt = nic.getSlaves().iterator();
            
            while (slavesIt.hasNext()) {
                RdNicDynamic slave = rNodeD.getNicByName(slavesIt.next().getName());
                
                if (!rnd.isSlavePortActive(slave)) rnd.setDegraded(true);
            }
        }
    }
    
    /**
     * Hands gmultipath status output to the dynamic record; a null result becomes an empty
     * iterator so updateMultipath still runs.
     */
    protected void scanMultipath () {
        ExtendedOutput eo = new SshCommand().executeCommand(null, session, "gmultipath status");
        Iterator<String> it;
        
        if (eo == null) {
            it = Collections.emptyIterator();
        } else {
            it = eo.getStdOut().iterator();
        }
        
        rNodeD.updateMultipath(it);
    }
    
    protected void scanInitialized () {
        // -ww gives unlimited width, so long command lines are not cut before the name match.
        ExtendedOutput eo = new SshCommand().executeCommand(null, session, "ps -ww -U root");
        Iterator<String> it;
        
        if (eo == null) {
            it = Collections.emptyIterator();
        } else {
            it = eo.getStdOut().iterator();
        }
        
        // The node counts as initialized when BraveDorPathChecker or ctld is running
        dds.setNodeInitialized(node, false);
        
        // The flag is cleared before the loop so a node whose process stopped reads as not
        // initialized; any matching line sets it again.
        while (it.hasNext()) {
            String line = it.next();
            if (line.matches(".*\\b(RawDrPathChecker|ctld)\\b.*")) {
                dds.setNodeInitialized(node, true);
            }
        }
    }
    
    /**
     * Parses the first line of the timestamp file as a long. A null result, empty output or an
     * unparsable line stores 0, so '42' stores 42, while '42 ' and 'abc' store 0.
     */
    protected void scanConfigTs () {
        ExtendedOutput eo = new SshCommand().executeCommand(null, session, "cat " + BraveDorControl.CONFIG_TS_FILE);
        Iterator<String> it;
        
        if (eo == null) {
            it = Collections.emptyIterator();
        } else {
            it = eo.getStdOut().iterator();
        }
        
        if (it.hasNext()) {
            String line = it.next();
            try {
                long ts = Long.parseLong(line);
                dds.setNodeConfigTs(node, ts);
            } catch (NumberFormatException ex) {
                dds.setNodeConfigTs(node, 0);
            }
        } else {
            dds.setNodeConfigTs(node, 0);
        }
    }
    
    /**
     * Runs only for grinders, since the node is cast to RdGrinder. Maps every layer disk's serial
     * to a new dynamic record, then walks zpool status -v. Each device row is attributed to the
     * pool of the last 'pool:' header, and the matched disks are stored for the node at the end.
     */
    protected void scanZpoolDisks () {
        RdGrinder grinder = (RdGrinder)node;
        LinkedList<RdDiskDynamic> foundDisks = new LinkedList<RdDiskDynamic>();
        
        // New records are built on each scan; only disks matched in the output reach the
        // singleton.
        LinkedHashMap<Integer, RdDiskDynamic> serialToRdDisk = new LinkedHashMap<Integer, RdDiskDynamic>();
        Iterator<RdDisk> rslDiskIt = rsl.getDisks(RdDisk.Type.ANY).iterator();
        
        while (rslDiskIt.hasNext()) {
            RdDiskDynamic disk = new RdDiskDynamic(rslDiskIt.next());
            serialToRdDisk.put(disk.getDisk().getSerial(), disk);
        }
        
        ExtendedOutput eo = new SshCommand().executeCommand(null, session, "zpool status -v");
        Iterator<String> it;
        
        if (eo == null) {
            it = Collections.emptyIterator();
        } else {
            it = eo.getStdOut().iterator();
        }
        
        // Hold the pool of the most recent header; device rows before any header see rzn as null.
        RdZpoolNfsDynamic rzne = null;
        RdZpoolNfs rzn = null;
        
        while (it.hasNext()) {
            String line = it.next();
            // Indented lines split with an empty first column, so the meaningful columns start at
            // index 1.
            String[] cols = line.split("\\s+");
            
            if (line.equals("action: Wait for the resilver to complete.") && rzne != null) {
                rzne.setStatus("RESILVERING");
            }
            if (cols.length == 3) {
                // '  pool: p1' splits into '', 'pool:', 'p1', and the name is looked up among the
                // indexed nodes.
                if (cols[1].startsWith("pool:")) {
                    rzn = (RdZpoolNfs)BraveDorControl.findNodeByName(cols[2]);
                    rzne = new RdZpoolNfsDynamic(rzn);
                    // A pool outside the layer is read but not stored.
                    if (rzn != null) {
                        dds.setZpoolExtended(rzne);
                        rzn.setCurGrinder(grinder);
                        // The pool's disk list starts empty on each scan, before its device rows
                        // are added.
                        dds.setZpoolDisks(rzn, new LinkedList<RdDiskDynamic>());
                    }
                } else if (cols[1].startsWith("state") && rzne != null) {
                    rzne.setStatus(cols[2]);
                }
            }
            // A row such as '', 'label/12345678', 'ONLINE', '0', '0', '0' has six columns, or
            // seven with a trailing '(resilvering)'.
            if (cols.length > 4 && cols.length < 8) {

                // Device names are label/<serial> or multipath/<serial>, serials have eight digits
                if (cols[1].startsWith("label") || cols[1].startsWith("multipath")) {
                    String[] deviceSplit = cols[1].split("/");
                    int deviceSerial = 0;
                    // A name part of any length other than eight keeps serial 0, which matches
                    // only a layer disk whose serial is 0.
                    if (deviceSplit[1].length() == 8) {
                        deviceSerial = Integer.parseInt(deviceSplit[1]);
                    }
                    
                    if (serialToRdDisk.get(deviceSerial) != null) {
                        serialToRdDisk.get(deviceSerial).setStatus(cols[2]);
                        // A resilvering device marks both the disk and its pool.
                        if (cols.length == 7 && cols[6].equals("(resilvering)")) {
                            serialToRdDisk.get(deviceSerial).setStatus("RESILVERING");
                            rzne.setStatus("RESILVERING");
                        }
                        serialToRdDisk.get(deviceSerial).setGrinder(grinder);
                        serialToRdDisk.get(deviceSerial).setRdZpoolNfs(rzn);
                        
                        // A matched disk joins the node's found list, is stored in the singleton
                        // and is added to the current pool's disk list.
                        foundDisks.add(serialToRdDisk.get(deviceSerial));
                        dds.setDiskDynamic(serialToRdDisk.get(deviceSerial));
                        dds.getZpoolDisks(rzn).add(serialToRdDisk.get(deviceSerial));
                    }
                }
                
            } else if (cols.length == 8 && (cols[7].startsWith("/dev/label") || cols[7].startsWith("/dev/multipath"))) {
                String[] deviceSplit = cols[7].split("/");
                int deviceSerial = 0;
                if (deviceSplit[3].length() == 8) {
                    deviceSerial = Integer.parseInt(deviceSplit[3]);
                }
                if (serialToRdDisk.get(deviceSerial) != null) {
                    serialToRdDisk.get(deviceSerial).setStatus(cols[2]);
                    serialToRdDisk.get(deviceSerial).setGrinder(grinder);
                    serialToRdDisk.get(deviceSerial).setRdZpoolNfs(rzn);
                    
                    foundDisks.add(serialToRdDisk.get(deviceSerial));
                    dds.setDiskDynamic(serialToRdDisk.get(deviceSerial));
                    dds.getZpoolDisks(rzn).add(serialToRdDisk.get(deviceSerial));
                }
            }
        }
        dds.setFoundDisks(node, foundDisks);
    }
    
    /**
     * Finds failover daemon processes on an inspector and marks each named pool as HA-active under
     * this inspector, with the daemon's process id.
     */
    protected void scanHaProcess () {
        ExtendedOutput eo = new SshCommand().executeCommand(null, session, "ps -ww -U root");
        Iterator<String> it;
        
        if (eo == null) {
            it = Collections.emptyIterator();
        } else {
            it = eo.getStdOut().iterator();
        }
        
        while (it.hasNext()) {
            String line = it.next();

            if (line.matches(".*\\b(rawdr.FailoverDaemonNfs)\\b.*")) {
                // Trimming removes leading padding so the first split column is the process id.
                line = line.trim();
                // The last three arguments are the pool, the active grinder and the standby grinder
                String[] lineSplit = line.split("\\s+");
                RdZpoolNfs rzn = (RdZpoolNfs)BraveDorControl.nodenameToNode.get(lineSplit[lineSplit.length - 3]);
                RdGrinder grinderActive = (RdGrinder)BraveDorControl.nodenameToNode.get(lineSplit[lineSplit.length - 2]);
                RdGrinder grinderStandby = (RdGrinder)BraveDorControl.nodenameToNode.get(lineSplit[lineSplit.length - 1]);
                int processId = Integer.parseInt(lineSplit[0]);
                // Pools not in the index are skipped; the grinder lookups may be null and are
                // passed on as they are.
                if (rzn == null) continue;
                // The node is cast to RdInspector, so this scan must run only for inspectors.
                rzn.setCurInspector((RdInspector)node);
                rzn.setHaActive(true);
                rzn.setHaProcessId(processId);
                RdZpoolNfsDynamic rznd = dds.getZpoolExtended(rzn);
                
                // Active and standby grinders are recorded only when the singleton already holds a
                // record for the pool, such as one stored by scanZpoolDisks.
                if (rznd != null) {
                    rznd.setGrinderActive(grinderActive);
                    rznd.setGrinderStandby(grinderStandby);
                }
            }
        }
    }
    
}
