/*
 * Keeps process-wide runtime state about nodes, NICs, disks and pools in maps keyed by the
 * configuration objects, and starts per-node worker threads that fill that state. Each map is
 * guarded by locking the map itself, so unrelated maps never block one another. Flag getters
 * return false and the timestamp getter returns 0 for nodes never recorded. The bulk update
 * methods start one collector thread per selected node and poll them, then join them. Cached SSH
 * sessions are shared per node, and a dropped session is reopened on the next request if the node
 * is marked reachable.
 */
package bravedor;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reached through getInstance, since the constructor is private; setRsl must be called before any
 * method that lists nodes through the field.
 */
public class DynamicDataSingleton {

    /**
     * Per-node flags; a node with no key reads as false through the accessors below.
     */
    private final LinkedHashMap<RdNode, Boolean> nodeScanFinished = new LinkedHashMap<RdNode, Boolean>();
    private final LinkedHashMap<RdNode, Boolean> nodeReachable = new LinkedHashMap<RdNode, Boolean>();
    private final LinkedHashMap<RdNode, Boolean> nodeInitialized = new LinkedHashMap<RdNode, Boolean>();
    /**
     * Cached SSH sessions, written by getSession and by createSessionsThreaded, both while holding
     * this map's lock.
     */
    private final LinkedHashMap<RdNode, Session> nodeSessions = new LinkedHashMap<RdNode, Session>();
    private final LinkedHashMap<RdNode, Long> nodeConfigTs = new LinkedHashMap<RdNode, Long>();
    private final LinkedHashMap<RdZpoolNfs, RdZpoolNfsDynamic> zpoolNfsextended = new LinkedHashMap<RdZpoolNfs, RdZpoolNfsDynamic>();
    /**
     * Disk entries per pool; getZpoolDisks hands out the stored list itself, so callers share it.
     */
    private final LinkedHashMap<RdZpoolNfs, LinkedList<RdDiskDynamic>> zpoolDisks = new LinkedHashMap<RdZpoolNfs, LinkedList<RdDiskDynamic>>();
    private final LinkedHashMap<RdDisk, RdDiskDynamic> diskDynamic = new LinkedHashMap<RdDisk, RdDiskDynamic>();
    private final LinkedHashMap<RdNode, LinkedList<RdDiskDynamic>> foundDisks = new LinkedHashMap<RdNode, LinkedList<RdDiskDynamic>>();
    private final LinkedHashMap<RdNode, RdNodeDynamic> nodeDynamic = new LinkedHashMap<RdNode, RdNodeDynamic>();
    private final LinkedHashMap<RdNic, RdNicDynamic> nicDynamic = new LinkedHashMap<RdNic, RdNicDynamic>();

    /**
     * Source of node lists for the bulk update methods; while it is null, calling getNodes on it
     * throws NullPointerException.
     */
    private BravedorStorageLayer rsl;
    private static DynamicDataSingleton instance;

    private DynamicDataSingleton() {
    }

    /**
     * Creates the instance on the first call; later calls return that stored object.
     */
    public static DynamicDataSingleton getInstance() {

        if (DynamicDataSingleton.instance == null) {
            DynamicDataSingleton.instance = new DynamicDataSingleton();
        }

        return (DynamicDataSingleton.instance);

    }

    protected BravedorStorageLayer getRsl() {
        return (rsl);
    }

    protected void setRsl(BravedorStorageLayer rsl) {
        this.rsl = rsl;
    }

    /**
     * Checks for a missing key before returning, because auto-unboxing a null Boolean would throw
     * NullPointerException.
     */
    protected boolean isNodeReady(RdNode node) {
        synchronized (nodeScanFinished) {
            if (null == nodeScanFinished.get(node)) {
                return (false);
            }

            return (nodeScanFinished.get(node));
        }
    }

    protected void setNodeReady(RdNode node, boolean ready) {
        synchronized (nodeScanFinished) {
            nodeScanFinished.put(node, ready);
        }
    }

    protected boolean isNodeReachable(RdNode node) {
        synchronized (nodeReachable) {
            if (null == nodeReachable.get(node)) {
                return (false);
            } else {
                return (nodeReachable.get(node));
            }
        }
    }

    protected void setNodeReachable(RdNode node, boolean reachable) {
        synchronized (nodeReachable) {
            nodeReachable.put(node, reachable);
        }
    }

    /**
     * Returns 0 for a node with no recorded timestamp, so any stored timestamp compares as newer.
     */
    protected long getNodeConfigTs(RdNode node) {
        synchronized (nodeConfigTs) {
            if (null == nodeConfigTs.get(node)) {
                return (0L);
            }

            return (nodeConfigTs.get(node));
        }
    }

    protected void setNodeConfigTs(RdNode node, long ts) {
        synchronized (nodeConfigTs) {
            nodeConfigTs.put(node, ts);
        }
    }

    protected boolean isNodeInitialized(RdNode node) {
        synchronized (nodeInitialized) {
            if (null == nodeInitialized.get(node)) {
                return (false);
            }

            return (nodeInitialized.get(node));
        }
    }

    protected void setNodeInitialized(RdNode node, boolean initialized) {
        synchronized (nodeInitialized) {
            nodeInitialized.put(node, initialized);
        }
    }

    /**
     * Keyed by rnd.getNic(), so a later entry for the same NIC replaces the earlier one.
     */
    protected void setNicDynamic(RdNicDynamic rnd) {
        synchronized (nicDynamic) {
            nicDynamic.put(rnd.getNic(), rnd);
        }

    }

    protected RdNicDynamic getNicDynamic(RdNic nic) {

        synchronized (nicDynamic) {
            return (nicDynamic.get(nic));
        }

    }

    /**
     * Creates and stores an empty RdNodeDynamic on first request, so this never returns null and
     * repeated calls for one node return the same object.
     */
    protected RdNodeDynamic getNodeDynamic(RdNode node) {
        synchronized (nodeDynamic) {
            if (null == nodeDynamic.get(node)) {
                nodeDynamic.put(node, new RdNodeDynamic(node));
            }

            return (nodeDynamic.get(node));
        }
    }

    /**
     * Runs one action on its own thread, waits 100 ms, then waits at most 10 s more; returns true
     * even if the thread is still running after that, and false only when interrupted.
     */
    protected boolean updateNode(RdNode node, DynamicDataCollectorThread.DynamicDataCollectorAction action) {
        DynamicDataCollectorThread ddct = new DynamicDataCollectorThread(action, node);

        ddct.start();

        try {
            Thread.sleep(100);
            ddct.join(10000);
            return (true);
        } catch (InterruptedException ex) {
            return (false);
        }

    }

    /**
     * Scans every node of the role, whatever its reachability flag says.
     */
    protected void updateNodesAll(RdNode.Role role) {

        LinkedList<DynamicDataCollectorThread> ddcThreads = new LinkedList<DynamicDataCollectorThread>();
        Iterator<RdNode> nodeIt = rsl.getNodes(role).iterator();

        while (nodeIt.hasNext()) {

            RdNode node = nodeIt.next();
            DynamicDataCollectorThread ddct = new DynamicDataCollectorThread(DynamicDataCollectorThread.DynamicDataCollectorAction.scanAll, node);
            ddcThreads.add(ddct);
            ddct.start();

        }

        try {

            // Brief pause so the just-started threads get a chance to run before the first check.
            Thread.sleep(100);

            // Runs all 20 rounds without breaking early; a round sleeps 500 ms only if some thread
            // was alive, so polling lasts up to about 10 s, and in round 19 each thread is joined
            // with no timeout, so the method returns only after every thread has ended.
            for (int i = 0; i < 20; i++) {
                Iterator<DynamicDataCollectorThread> ddctIt = ddcThreads.iterator();

                boolean allFinished = true;

                while (ddctIt.hasNext()) {

                    DynamicDataCollectorThread ddct = ddctIt.next();

                    if (ddct.isAlive()) {
                        allFinished = false;
                    }

                    if (i == 19) {
                        ddct.join();
                    }

                }

                if (allFinished == false) {
                    Thread.sleep(500);
                }

            }

        } catch (InterruptedException ex) {
            // On interruption the wait is abandoned and logged; threads still running keep going.
            Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Merges the GRINDER, INSPECTOR and REAPER node lists and passes them on to the iterator-based
     * overload.
     */
    protected void updateOnlineNodesActive() {

        LinkedList<RdNode> nodes = new LinkedList<RdNode>();

        nodes.addAll(rsl.getNodes(RdNode.Role.GRINDER));
        nodes.addAll(rsl.getNodes(RdNode.Role.INSPECTOR));
        nodes.addAll(rsl.getNodes(RdNode.Role.REAPER));

        Iterator<RdNode> nodeIt = nodes.iterator();

        updateOnlineNodesAll(nodeIt);

    }

    protected void updateOnlineNodesAll(RdNode.Role role) {

        Iterator<RdNode> nodeIt = rsl.getNodes(role).iterator();

        updateOnlineNodesAll(nodeIt);

    }

    /**
     * Starts a scan only for nodes currently marked reachable; the others are skipped.
     */
    protected void updateOnlineNodesAll(Iterator<RdNode> nodeIt) {

        LinkedList<DynamicDataCollectorThread> ddcThreads = new LinkedList<DynamicDataCollectorThread>();

        while (nodeIt.hasNext()) {

            RdNode node = nodeIt.next();

            if (isNodeReachable(node) == true) {
                DynamicDataCollectorThread ddct = new DynamicDataCollectorThread(DynamicDataCollectorThread.DynamicDataCollectorAction.scanAll, node);
                ddcThreads.add(ddct);
                ddct.start();
            }

        }

        try {

            Thread.sleep(100);

            // Same wait as in updateNodesAll: 20 rounds, 500 ms sleeps while any thread lives, and
            // a final untimed join of each thread in round 19.
            for (int i = 0; i < 20; i++) {
                Iterator<DynamicDataCollectorThread> ddctIt = ddcThreads.iterator();
                boolean allFinished = true;

                while (ddctIt.hasNext()) {

                    DynamicDataCollectorThread ddct = ddctIt.next();

                    if (ddct.isAlive()) {
                        allFinished = false;
                    }

                    if (i == 19) {
                        ddct.join();
                    }

                }

                if (allFinished == false) {
                    Thread.sleep(500);
                }

            }
        } catch (InterruptedException ex) {
            Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Starts a reachability check for every node of the role, whether or not it is currently
     * marked reachable.
     */
    protected void updateNodeReachabilityAll(RdNode.Role role) {

        LinkedList<DynamicDataCollectorThread> ddcThreads = new LinkedList<DynamicDataCollectorThread>();
        Iterator<RdNode> nodeIt = rsl.getNodes(role).iterator();

        while (nodeIt.hasNext()) {

            RdNode node = nodeIt.next();
            DynamicDataCollectorThread ddct = new DynamicDataCollectorThread(DynamicDataCollectorThread.DynamicDataCollectorAction.updateReachability, node);
            ddcThreads.add(ddct);
            ddct.start();

        }

        try {

            Thread.sleep(100);

            // Same polling and final untimed join as in updateNodesAll.
            for (int i = 0; i < 20; i++) {
                Iterator<DynamicDataCollectorThread> ddctIt = ddcThreads.iterator();
                boolean allFinished = true;

                while (ddctIt.hasNext()) {

                    DynamicDataCollectorThread ddct = ddctIt.next();

                    if (ddct.isAlive()) {
                        allFinished = false;
                    }

                    if (i == 19) {
                        ddct.join();
                    }

                }

                if (allFinished == false) {
                    Thread.sleep(500);
                }

            }
        } catch (InterruptedException ex) {
            Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    protected void setZpoolExtended(RdZpoolNfsDynamic rzne) {

        synchronized (zpoolNfsextended) {
            zpoolNfsextended.put(rzne.getRzn(), rzne);
        }


    }

    protected RdZpoolNfsDynamic getZpoolExtended(RdZpoolNfs rzn) {

        synchronized (zpoolNfsextended) {
            return (zpoolNfsextended.get(rzn));
        }


    }

    /**
     * After removal, getZpoolExtended returns null for this pool until a new entry is set.
     */
    protected void releaseZpoolExtended(RdZpoolNfs rzn) {


        synchronized (zpoolNfsextended) {
            zpoolNfsextended.remove(rzn);
        }

    }

    protected void setZpoolDisks(RdZpoolNfs rzn, LinkedList<RdDiskDynamic> rdeList) {


        synchronized (zpoolDisks) {
            zpoolDisks.put(rzn, rdeList);
        }

    }

    /**
     * An unknown pool gets a fresh empty list that is not stored, so adding to it registers
     * nothing; a known pool gets the stored list itself.
     */
    protected LinkedList<RdDiskDynamic> getZpoolDisks(RdZpoolNfs rzn) {

        synchronized (zpoolDisks) {

            if (null == zpoolDisks.get(rzn)) {
                return (new LinkedList<RdDiskDynamic>());
            }

            return (zpoolDisks.get(rzn));
        }

    }

    protected void setDiskDynamic(RdDiskDynamic rdd) {
        synchronized (diskDynamic) {
            diskDynamic.put(rdd.getDisk(), rdd);
        }
    }

    protected RdDiskDynamic getDiskDynamic(RdDisk rd) {

        synchronized (diskDynamic) {

            return (diskDynamic.get(rd));

        }

    }

    protected void setFoundDisks(RdNode node, LinkedList<RdDiskDynamic> disks) {
        synchronized (foundDisks) {
            foundDisks.put(node, disks);
        }
    }

    /**
     * Returns null for a node with no recorded disks, unlike getZpoolDisks.
     */
    protected LinkedList<RdDiskDynamic> getFoundDisks(RdNode node) {

        synchronized (foundDisks) {
            return (foundDisks.get(node));
        }

    }

    /**
     * The whole lookup and connect run while holding nodeSessions, so callers wait while any
     * connect is in progress, for up to timeout ms. A session logs in as root on port 22 of the
     * management IP with the node's stored password. Returns null if the node has no session and
     * is unreachable or the connect throws; a dropped cached session is returned as it stands when
     * the node is marked unreachable.
     */
    protected Session getSession(RdNode node, int timeout) {

        synchronized (nodeSessions) {
            Session session;

            if (null == nodeSessions.get(node)) {
                session = null;

                if (isNodeReachable(node)) {
                    try {
                        JSch jsch = SshCommand.createJSch();
                        session = jsch.getSession("root",
                                node.getMgmtIp().getIpAddress(), 22);
                        session.setPassword(node.getRootPassword());
                        session.connect(timeout);
                        nodeSessions.put(node, session);
                    } catch (JSchException e) {
                        // A failed connect stores nothing, so the next call tries again from
                        // scratch.
                        session = null;
                    }
                }
            } else {
                session = nodeSessions.get(node);

                // reconnect when the cached session has dropped
                if (!session.isConnected() && isNodeReachable(node)) {
                    try {
                        JSch jsch = SshCommand.createJSch();
                        session = jsch.getSession("root",
                                node.getMgmtIp().getIpAddress(), 22);
                        session.setPassword(node.getRootPassword());
                        session.connect(timeout);
                        nodeSessions.put(node, session);
                    } catch (JSchException e) {
                        session = null;
                    }
                }

            }

            return (session);
        }
    }

    /**
     * Uses a 5000 ms connect timeout.
     */
    protected Session getSession(RdNode node) {
        return (getSession(node, 5000));
    }

    /**
     * Opens sessions in parallel for reachable GRINDER, REAPER and INSPECTOR nodes, listing nodes
     * through the argument rather than the field.
     */
    protected void createSessionsThreaded(BravedorStorageLayer rsl) {
        LinkedList<SshConnectionThread> scThreads = new LinkedList<SshConnectionThread>();
        Iterator<RdNode> nodesIt = rsl.getNodes(RdNode.Role.ANY).iterator();

        while (nodesIt.hasNext()) {
            RdNode node = nodesIt.next();
            if ((node.getRole().equals(RdNode.Role.GRINDER)
                    || node.getRole().equals(RdNode.Role.REAPER)
                    || node.getRole().equals(RdNode.Role.INSPECTOR))
                    && (isNodeReachable(node))) {

                SshConnectionThread sct = new SshConnectionThread(node);
                scThreads.add(sct);
                sct.start();

            }
        }

        try {
            Thread.sleep(100);
            // Polls up to 20 rounds with 250 ms sleeps while any thread lives, joining each thread
            // without a timeout in round 19.
            for (int i = 0; i < 20; i++) {
                Iterator<SshConnectionThread> sctIt = scThreads.iterator();
                boolean allFinished = true;

                while (sctIt.hasNext()) {
                    SshConnectionThread sct = sctIt.next();

                    if (sct.isAlive()) {
                        allFinished = false;
                    }

                    if (i == 19) {
                        sct.join();
                    }
                }

                if (allFinished == false) {
                    Thread.sleep(250);
                }

            }
        } catch (InterruptedException ex) {
            Logger.getLogger(FailoverDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Copies each thread's session into the cache in one pass under its lock, replacing any
        // entry already stored for that node.
        Iterator<SshConnectionThread> sctIt = scThreads.iterator();

        synchronized (nodeSessions) {
            while (sctIt.hasNext()) {
                SshConnectionThread sct = sctIt.next();
                nodeSessions.put(sct.getNode(), sct.getSession());
            }
        }

    }
}
