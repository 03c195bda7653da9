/*
 * Checks BravedorStorageLayer as ExampleLayer.build fills it: nodes found by role, disks found by
 * type, and a disk removed from a grinder disappearing from the layer too. It also checks that new
 * disk ids have eight digits and differ, that PortScanThread tells an open port from a closed one,
 * a set of BraveDorHelper rules, and what Devel.main prints.
 */
package bravedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class StorageLayerTest {

    @Test
    void registeredNodesAndDisksAreFoundByRoleAndType() {
        BravedorStorageLayer rsl = ExampleLayer.build();

        // The example layer holds four nodes, with g01 first among the grinders and g1 first among
        // the pools. It holds two disks, one of them a cache partition.
        assertEquals(4, rsl.getNodes(RdNode.Role.ANY).size());
        assertEquals("g01", rsl.getNodes(RdNode.Role.GRINDER).getFirst().getName());
        assertEquals("g1", rsl.getNodes(RdNode.Role.ZPOOL).getFirst().getName());
        assertEquals(1, rsl.getDisks(RdDisk.Type.CACHEPART).size());
        assertEquals(2, rsl.getDisks(RdDisk.Type.ANY).size());

        RdNode grinder = rsl.getNodes(RdNode.Role.GRINDER).getFirst();
        // Removing the grinder's only disk through the node must also drop the layer's count to
        // zero.
        grinder.removeDisk(grinder.getDisks(RdDisk.Type.CACHEPART).getFirst());
        assertEquals(0, rsl.getDisks(RdDisk.Type.CACHEPART).size());
        assertEquals(0, grinder.getDisks(RdDisk.Type.ANY).size());
    }

    @Test
    void diskSerialsHaveEightDigitsAndAreUnique() {
        BravedorStorageLayer rsl = new BravedorStorageLayer(3, "test3");
        RdGrinder grinder = new RdGrinder("g01", new RdIp("127.0.0.2"));
        grinder.create(rsl);
        // Two disks asked for on the same grinder must get distinct eight-digit ids.
        int first = rsl.getNewDiskId(grinder, new RdDisk("ada1", RdDisk.Type.CACHEDISK, 0, 1L));
        int second = rsl.getNewDiskId(grinder, new RdDisk("ada2", RdDisk.Type.CACHEDISK, 0, 1L));

        assertEquals(8, Integer.toString(first).length());
        assertEquals(8, Integer.toString(second).length());
        assertNotEquals(first, second);
    }

    @Test
    void portScanTellsOpenFromClosed() throws Exception {
        // Port 0 makes the server bind to a free port, so the open case never collides with a port
        // already in use.
        try (ServerSocket server = new ServerSocket(0)) {
            PortScanThread open = new PortScanThread("127.0.0.1", server.getLocalPort(), 1000);
            open.start();
            open.join();
            assertTrue(open.isPortOpen());
        }
        // Port 1 on loopback has no listener here, so the scan must report it closed.
        PortScanThread closed = new PortScanThread("127.0.0.1", 1, 1000);
        closed.start();
        closed.join();
        assertFalse(closed.isPortOpen());
    }

    @Test
    void helperRules() {
        BraveDorHelper rdh = BraveDorHelper.getInstance();
        BravedorStorageLayer rsl = ExampleLayer.build();
        DynamicDataSingleton dds = DynamicDataSingleton.getInstance();
        RdNode reaper = rsl.getNodes(RdNode.Role.REAPER).getFirst();
        // Long.MAX_VALUE makes the reaper's timestamp the highest whatever the other nodes hold.
        dds.setNodeConfigTs(reaper, Long.MAX_VALUE);

        assertEquals(reaper, rdh.getNodeWithHighestConfigTs(rsl));
        assertTrue(rdh.isNodeActiveRole(reaper));
        assertFalse(rdh.isNodeActiveRole(rsl.getNodes(RdNode.Role.ZPOOL).getFirst()));
        // The .192 mask puts .105 in the 64-address block .64 to .127. Devel's output gives index
        // 0 as .126, 1 as .125 and 2 as .124, so the index counts down from the address below the
        // block's last.
        assertEquals("10.1.1.124/255.255.255.192", rdh.getIpForAdvertising(new RdIp("10.1.1.105", "255.255.255.192"), 2).toString());
    }

    @Test
    void develPrintsTheAdvertisingAddresses() {
        String printed = StandIn.printed(() -> Devel.main(new String[0]));
        assertTrue(printed.contains("0: 10.1.1.126/255.255.255.192"));
        assertTrue(printed.contains("1: 10.1.1.125/255.255.255.192"));
        assertTrue(printed.contains("2: 10.1.1.124/255.255.255.192"));
    }
}
