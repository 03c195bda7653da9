/*
 * Runs BraveDorControl and the live-data and iSCSI monitor classes against nodes reached at
 * loopback addresses. A new StandIn is created before each test and closed after it, and its
 * static helpers run commands on a node or report its state. Most tests either store the example
 * layer on g01 and load it back, as the GUI does, or build it locally and add grinder g02.
 * DynamicDataSingleton is one shared instance, so storedLayer resets its layer for each test that
 * needs it.
 */
package bravedor;

import static bravedor.StandIn.imported;
import static bravedor.StandIn.out;
import static bravedor.StandIn.printed;
import static bravedor.StandIn.ssh;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Iterator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BraveDorControlTest {

    /**
     * The target name of the pool's reaper disk. The config, iscsictl and monitor checks look for
     * it.
     */
    static final String IQN = "iqn.2018-01.ch.bravedor:10000001";
    StandIn standIn;
    BraveDorControl rdc = new BraveDorControl();
    DynamicDataSingleton dds = DynamicDataSingleton.getInstance();

    @BeforeEach
    void start() throws Exception {
        standIn = new StandIn();
    }

    @AfterEach
    void stop() {
        standIn.close();
    }

    /** Stores the example layer on g01, then loads and indexes it as the GUI does. */
    BravedorStorageLayer storedLayer() {
        ExampleLayer.main(new String[0]);
        // The load must succeed here, since its result goes straight to indexNodes.
        BravedorStorageLayer rsl = rdc.loadRsl(new RdIp("127.0.0.2"), "bravedor");
        BraveDorControl.indexNodes(rsl);
        // Points the shared dds at the freshly loaded layer.
        dds.setRsl(rsl);
        return rsl;
    }

    /** Grinder g02 (127.0.0.3), created in the layer. */
    static RdGrinder g02(BravedorStorageLayer rsl) {
        RdGrinder grinder = new RdGrinder("g02", new RdIp("127.0.0.3"));
        grinder.setRootPassword("bravedor");
        grinder.create(rsl);
        return grinder;
    }

    @Test
    void setupGrinderStoresTheLayerThatLoadRslReadsBack() {
        BravedorStorageLayer rsl = storedLayer();

        // All four nodes must survive the trip through Java serialization over SFTP.
        assertEquals(4, rsl.getNodes(RdNode.Role.ANY).size());
        RdGrinder grinder = (RdGrinder) BraveDorControl.findNodeByName("g01");
        assertEquals("127.0.0.1", grinder.getNetGw());
        assertEquals(10000002, grinder.getDisks(RdDisk.Type.CACHEPART).getFirst().getSerial());
        assertTrue(BraveDorControl.findNodeByName("g1") instanceof RdZpoolNfs);
        assertEquals("g01", out("127.0.0.2", "hostname"));
        assertTrue(out("127.0.0.2", "cat /etc/resolv.conf").contains("nameserver 127.0.0.1"));
        // setupGrinder writes System.currentTimeMillis() as decimal text, which has 13 digits for
        // present-day clock values.
        assertTrue(out("127.0.0.2", "cat /usr/local/bravedor/config.timestamp").matches("\\d{13}"));
        // the label written by labelDisk is what a cache device is added by
        assertTrue(ssh("127.0.0.2", "zpool add g1 cache label/10000002").getErrOut().isEmpty());

        // A wrong password and a node with no stored layer both end in null, because loadRsl
        // catches and logs the failure.
        assertNull(rdc.loadRsl(new RdIp("127.0.0.2"), "wrong"));
        assertNull(rdc.loadRsl(new RdIp("127.0.0.3"), "bravedor"));
    }

    @Test
    void nodesWhoseHostKeyIsNotKnownAreRefused() throws Exception {
        BravedorStorageLayer rsl = ExampleLayer.build();
        RdZpoolNfs zpool = (RdZpoolNfs) rsl.getNodes(RdNode.Role.ZPOOL).getFirst();
        RdGrinder grinder = g02(rsl);
        // The config is written while the host key is still known.
        rdc.createIscsiInitiatorConf(grinder, zpool);
        // Emptying known_hosts leaves no known host key, and every SSH path below is expected to
        // refuse: execute gives null, the pool action false, the live session null, the thread's
        // session unconnected, and GrinderControl reports a failed prerequisite check.
        Files.write(Path.of(System.getProperty("user.home"), ".ssh/known_hosts"), new byte[0]);

        assertNull(rdc.execute(grinder, "pwd"));
        assertFalse(rdc.startIscsiInitiatorAll(grinder, zpool));
        dds.updateNode(grinder, DynamicDataCollectorThread.DynamicDataCollectorAction.updateReachability);
        assertNull(dds.getSession(grinder));
        SshConnectionThread sct = new SshConnectionThread(grinder);
        // run is called directly, so the connection attempt finishes on this thread.
        sct.run();
        assertFalse(sct.getSession().isConnected());
        assertTrue(printed(() -> new GrinderControl(GrinderControlTest.CONFIG, "g02", "g1").cleanup()).contains("checking prerequsites ... failed"));
    }

    @Test
    void initiatorConfigIsWrittenStartedAndStoppedForThePoolOnly() {
        BravedorStorageLayer rsl = ExampleLayer.build();
        RdZpoolNfs zpool = (RdZpoolNfs) rsl.getNodes(RdNode.Role.ZPOOL).getFirst();
        RdGrinder grinder = g02(rsl);

        rdc.createIscsiInitiatorConf(grinder, zpool);
        // One block per reaper disk, named "disk" plus the IQN's part after its last colon, with
        // the portal address and full IQN.
        assertEquals("disk10000001 {\n\tTargetAddress = 127.0.0.5\n\tTargetName = " + IQN + "\n}", out("127.0.0.3", "cat /etc/iscsi.g1.conf"));
        assertTrue(rdc.startIscsiInitiatorAll(grinder, zpool));
        // (?s) lets .* span the listing's lines; the target must show as connected to some da
        // device.
        assertTrue(out("127.0.0.3", "iscsictl -L").matches("(?s).*" + IQN + "\\s+127.0.0.5\\s+Connected: da\\d.*"));
        assertTrue(ssh("127.0.0.3", "zpool import -f g1").getErrOut().isEmpty());
        ssh("127.0.0.3", "zpool export -f g1");

        assertTrue(rdc.stopIscsiInitiator(grinder, zpool));
        assertFalse(out("127.0.0.3", "iscsictl -L").contains(IQN));
        // Targets ending in another serial stay connected, so the stop disconnects only this
        // pool's targets.
        assertTrue(out("127.0.0.3", "iscsictl -L").contains(":10000011"));
    }

    @Test
    void poolActionsOnTheLayersObjectsMoveThePool() {
        BravedorStorageLayer rsl = ExampleLayer.build();
        RdZpoolNfs zpool = (RdZpoolNfs) rsl.getNodes(RdNode.Role.ZPOOL).getFirst();
        RdGrinder g01 = (RdGrinder) rsl.getNodes(RdNode.Role.GRINDER).getFirst();
        RdGrinder g02 = g02(rsl);

        // g02 connects the pool's targets first, then g01 takes down the pool's NIC and resources
        // without checks on the result, and g01's initiator is stopped.
        assertTrue(rdc.startIscsiInitiatorAll(g02, zpool));
        for (GrinderControlThreadV2.Action action : new GrinderControlThreadV2.Action[]{
            GrinderControlThreadV2.Action.shutdownZpoolNic, GrinderControlThreadV2.Action.shutdownGrinderRes}) {
            runV2(g01, zpool, action);
        }
        assertTrue(rdc.stopIscsiInitiator(g01, zpool));
        for (GrinderControlThreadV2.Action action : new GrinderControlThreadV2.Action[]{
            GrinderControlThreadV2.Action.startGrinderRes, GrinderControlThreadV2.Action.startZpoolNic,
            GrinderControlThreadV2.Action.fixNfsExports, GrinderControlThreadV2.Action.testGrinderOnNode}) {
            // Each takeover step on g02 must succeed; the message names the failing action.
            assertTrue(runV2(g02, zpool, action), action.toString());
        }

        // Afterwards the pool, its service address and its target are gone from g01, while g02
        // holds the address and shares NFS to the network.
        assertFalse(imported("127.0.0.2", "g1"));
        assertFalse(out("127.0.0.2", "ifconfig em1").contains("127.0.0.12"));
        assertFalse(out("127.0.0.2", "iscsictl -L").contains(IQN));
        assertTrue(out("127.0.0.3", "ifconfig em1").contains("127.0.0.12"));
        assertTrue(out("127.0.0.3", "zfs get sharenfs").contains("-maproot=root -alldirs -network 127.0.0.0/255.0.0.0"));
    }

    static boolean runV2(RdGrinder grinder, RdZpoolNfs zpool, GrinderControlThreadV2.Action action) {
        GrinderControlThreadV2 gct = new GrinderControlThreadV2(grinder.getRsl(), grinder, zpool, action);
        // run executes on this thread, so unlike runGrinderAction no 30-second join limit applies.
        gct.run();
        return gct.isActionSuccess();
    }

    @Test
    void changedPasswordReplacesTheOldOne() {
        RdNode reaper = ExampleLayer.build().getNodes(RdNode.Role.REAPER).getFirst();

        rdc.changePassword(reaper, "n3w");

        // The node keeps the new password only because the exit status was 0; calls using the old
        // password now get null.
        assertEquals("n3w", reaper.getRootPassword());
        assertNull(ssh("127.0.0.5", "pwd"));
        assertNull(rdc.loadRsl(new RdIp("127.0.0.5"), "bravedor"));
    }

    @Test
    void commandWithMuchErrorOutputReturnsBothStreams() {
        // cat prints one error line for each of the 40000 missing files; the timeout fails the
        // test instead of letting it hang.
        ExtendedOutput eo = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> ssh("127.0.0.2", "cat /etc/iscsi.g1.conf" + " x".repeat(40000)));
        assertTrue(eo.getStdOut().contains("disk10000001 {"));
        assertEquals(40000, eo.getErrOut().size());
    }

    @Test
    void liveDataScanFillsNodesNicsPoolAndDisks() {
        storedLayer();
        // The cache device makes the pool's second disk next to its reaper disk.
        ssh("127.0.0.2", "zpool add g1 cache label/10000002");
        // g01 also holds g2, a pool outside the layer
        ssh("127.0.0.2", "iscsictl -Aa -c /etc/iscsi.g2.conf");
        // Moves pool g2 from g02 to g01.
        ssh("127.0.0.3", "zpool export -f g2");
        ssh("127.0.0.2", "zpool import -f g2");

        // One synchronous scan of every node in the layer.
        dds.updateNodesAll(RdNode.Role.ANY);

        RdGrinder grinder = (RdGrinder) BraveDorControl.findNodeByName("g01");
        RdZpoolNfs zpool = (RdZpoolNfs) BraveDorControl.findNodeByName("g1");
        assertTrue(dds.isNodeReachable(grinder));
        assertTrue(dds.isNodeInitialized(grinder));
        assertTrue(dds.getNodeConfigTs(grinder) > 0);

        // The NICs come in the grinder's list order and are read in turn.
        Iterator<RdNic> nics = grinder.getNics(RdNic.Type.ANY).iterator();
        RdNicDynamic em0 = dds.getNicDynamic(nics.next());
        assertTrue(em0.isExisting() && em0.isUp() && em0.isConnected());
        RdNicDynamic em3 = dds.getNicDynamic(nics.next());
        RdNicDynamic em4 = dds.getNicDynamic(nics.next());
        RdNicDynamic lagg0 = dds.getNicDynamic(nics.next());
        assertTrue(em3.isConnected());
        assertFalse(em4.isConnected());
        assertTrue(lagg0.isUp() && lagg0.isDegraded());
        assertTrue(dds.getNodeDynamic(grinder).getMultipathDynamic().toString().contains("multipath/10000001: OPTIMAL"));
        assertEquals("/dev/da0", dds.getNodeDynamic(grinder).getIscsiTgtByDevice("/dev/da0").getTargetPath());

        assertEquals("ONLINE", dds.getZpoolExtended(zpool).getStatus());
        assertEquals(grinder, zpool.getCurGrinder());
        assertEquals(2, dds.getZpoolDisks(zpool).size());
        assertTrue(dds.getZpoolDisks(zpool).toString().contains("status: ONLINE"));
        assertEquals(2, dds.getFoundDisks(grinder).size());

        assertTrue(zpool.isHaActive());
        assertEquals("i01", zpool.getCurInspector().getName());
    }

    @Test
    void iscsiMonitorReportsOrphanedNewFaultyAndRemovedTargets() throws Exception {
        RdGrinder grinder = (RdGrinder) storedLayer().getNodes(RdNode.Role.GRINDER).getFirst();
        // LoadIscsiCtl reads the target list through the grinder's live session, so reachability
        // is updated first.
        dds.updateNode(grinder, DynamicDataCollectorThread.DynamicDataCollectorAction.updateReachability);
        // The monitor keys a target by IQN and portal address joined with @.
        String key = IQN + "@127.0.0.5";

        LoadIscsiCtl lit = new LoadIscsiCtl(grinder);
        assertEquals("/dev/da0", lit.getTargetDetails().get(key).getTargetPath());

        ssh("127.0.0.2", "iscsictl -Ra");
        lit.checkIscsiCtl(grinder);
        assertFalse(lit.getTargets().hasNext());

        ssh("127.0.0.2", "iscsictl -Aa -c /etc/iscsi.g1.conf");
        lit.checkIscsiCtl(grinder);
        assertEquals(key, lit.getActiveTargets().next());

        ssh("127.0.0.5", "service netif stop");
        lit.checkIscsiCtl(grinder);
        assertEquals(key, lit.getFaultyTargets().next());
        // The last whitespace-separated token of the listing is the target's state.
        assertEquals("Disconnected", out("127.0.0.2", "iscsictl -L").split("\\s+")[out("127.0.0.2", "iscsictl -L").split("\\s+").length - 1]);

        // Afterwards neither the monitor nor the grinder's listing holds the target.
        lit.removeTarget(key, true, grinder);
        assertFalse(lit.getTargets().hasNext());
        assertFalse(out("127.0.0.2", "iscsictl -L").contains(IQN));

        // a grinder that no longer answers gives no listing
        ssh("127.0.0.2", "service netif stop");
        Thread.sleep(1000);
        lit.checkIscsiCtl(grinder);
        assertFalse(lit.getActiveTargets().hasNext());
        // A new monitor of an unreachable grinder starts with no targets.
        assertFalse(new LoadIscsiCtl(grinder).getTargets().hasNext());
    }

    @Test
    void iscsiMonitorReportsATargetFaultyAgainAfterItReconnected() throws Exception {
        // A grinder outside any layer, with only name, address and password.
        RdGrinder grinder = new RdGrinder("g01", new RdIp("127.0.0.2"));
        grinder.setRootPassword("bravedor");
        dds.updateNode(grinder, DynamicDataCollectorThread.DynamicDataCollectorAction.updateReachability);
        String key = IQN + "@127.0.0.5";
        // The reaper is unreachable before the first load, so the target is listed as disconnected
        // from the start.
        ssh("127.0.0.5", "service netif stop");
        LoadIscsiCtl lit = new LoadIscsiCtl(grinder);
        assertEquals("Disconnected", lit.getTargetDetails().get(key).getTargetStatus());

        // the reaper is back
        standIn.close();
        standIn = new StandIn();
        lit.checkIscsiCtl(grinder);
        assertEquals(key, lit.getActiveTargets().next());

        // A second outage is reported again, so the monitor follows each state change and does not
        // report only the first one.
        ssh("127.0.0.5", "service netif stop");
        lit.checkIscsiCtl(grinder);
        assertEquals(key, lit.getFaultyTargets().next());
    }
}
