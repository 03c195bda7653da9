/*
 * Drives GrinderControl's move, cleanup and forceStart against the nodes StandIn starts. It then
 * inspects the cluster over ssh: where the pool is imported, which iSCSI sessions are listed,
 * which address em1 carries and whether NFS answers. nfsAnswers is also used by
 * FailoverDaemonTest. runMain runs the command-line entry in a child JVM so that its System.exit
 * does not end the test run.
 */
package bravedor;

import static bravedor.StandIn.imported;
import static bravedor.StandIn.out;
import static bravedor.StandIn.printed;
import static bravedor.StandIn.ssh;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GrinderControlTest {

    /**
     * A relative path, resolved against the working directory in which the tests run.
     */
    static final String CONFIG = "stubs/bravedor.config";
    StandIn standIn;

    @BeforeEach
    void start() throws IOException {
        standIn = new StandIn();
    }

    @AfterEach
    void stop() {
        standIn.close();
    }

    /**
     * Scans TCP port 2049 with a 1000 timeout; join waits for the scan thread to finish so
     * isPortOpen reads a settled result.
     */
    static boolean nfsAnswers(String ip) throws InterruptedException {
        PortScanThread pst = new PortScanThread(ip, 2049, 1000);
        pst.start();
        pst.join();
        return pst.isPortOpen();
    }

    @Test
    void moveTakesPoolSessionsAndAddressToTheOtherGrinder() throws Exception {
        // Arguments are config, source grinder, target grinder and pool.
        new GrinderControl(CONFIG, "g01", "g02", "g1").move();

        assertTrue(imported("127.0.0.3", "g1"));
        assertFalse(imported("127.0.0.2", "g1"));
        assertTrue(out("127.0.0.3", "iscsictl -L").contains("iqn.2018-01.ch.bravedor:10000001"));
        assertFalse(out("127.0.0.2", "iscsictl -L").contains("iqn.2018-01.ch.bravedor:10000001"));
        assertTrue(out("127.0.0.3", "ifconfig em1").contains("127.0.0.12"));
        assertTrue(nfsAnswers("127.0.0.12"));
        // (?s) lets .* span the newlines of the multi-line zfs output.
        assertTrue(out("127.0.0.3", "zfs get sharenfs").matches("(?s).*g1/data\\s+sharenfs\\s+-maproot=root.*"));
    }

    @Test
    void moveStopsWhenTheSourceCannotExportThePool() throws Exception {
        // move runs on its own thread so the test can break the source partway through.
        Thread move = new Thread(() -> new GrinderControl(CONFIG, "g01", "g02", "g1").move());
        move.start();
        // the source drops off the network once its service address is down
        while (out("127.0.0.2", "ifconfig em1").contains("<UP,")) {
            Thread.sleep(200);
        }
        ssh("127.0.0.2", "service netif stop");
        // After the join, the pool must not be imported on the target: the move gave up instead of
        // importing a pool the source never exported.
        move.join();
        assertFalse(imported("127.0.0.3", "g1"));
    }

    @Test
    void moveIsRefusedForTheSameNodeOrAPoolAlreadyOnTheTarget() {
        // The first call names the same node as source and target. The second asks to move g1 to
        // g01, where it already is. Both must be refused and g1 must stay where it was.
        assertTrue(printed(() -> new GrinderControl(CONFIG, "g01", "g01", "g1").move()).contains("checking prerequsites ... failed"));
        assertTrue(printed(() -> new GrinderControl(CONFIG, "g02", "g01", "g1").move()).contains("checking prerequsites ... failed"));
        assertTrue(imported("127.0.0.2", "g1"));
    }

    @Test
    void configLackingAKeyIsRefused() throws IOException {
        Path config = Files.createTempFile("bravedor", ".config");
        // Drops every line starting with "g1.nic" from a temporary copy, so the config check fails
        // before anything moves.
        Files.write(config, Files.readAllLines(new File(CONFIG).toPath()).stream().filter(l -> !l.startsWith("g1.nic")).toList());
        assertTrue(printed(() -> new GrinderControl(config.toString(), "g01", "g02", "g1").move()).contains("checking configFile ... failed"));
        assertTrue(imported("127.0.0.2", "g1"));
    }

    @Test
    void cleanupDisconnectsTargetsOnlyWhereThePoolIsNotImported() throws Exception {
        // Logs in the target's sessions by hand, so the second node holds iSCSI sessions for a
        // pool it has not imported.
        ssh("127.0.0.3", "iscsictl -Aa -c /etc/iscsi.g1.conf");
        assertTrue(out("127.0.0.3", "iscsictl -L").contains(":10000001"));

        new GrinderControl(CONFIG, "g02", "g1").cleanup();
        assertFalse(out("127.0.0.3", "iscsictl -L").contains(":10000001"));
        // every step's session to the node is closed once the step has run
        Thread.sleep(500);
        // JSch names its session threads "Connect thread <host> session", so any such thread left
        // over means a session to this node is still open.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Connect thread 127.0.0.3")));

        // On g01 the pool is imported, so cleanup is refused there and its sessions stay listed.
        assertTrue(printed(() -> new GrinderControl(CONFIG, "g01", "g1").cleanup()).contains("checking prerequsites ... failed"));
        assertTrue(out("127.0.0.2", "iscsictl -L").contains(":10000001"));
    }

    @Test
    void forceStartBringsThePoolUpOnlyWhereItIsNotRunning() throws Exception {
        assertTrue(printed(() -> new GrinderControl(CONFIG, "g01", "g1").forceStart()).contains("checking prerequsites ... failed"));

        // Setting debug.kdb.panic panics the source's kernel, so g1 stops running there. The
        // following sleep gives the panic a moment before forceStart on g02.
        ssh("127.0.0.2", "sysctl debug.kdb.panic=1");
        Thread.sleep(1000);
        new GrinderControl(CONFIG, "g02", "g1").forceStart();

        assertTrue(imported("127.0.0.3", "g1"));
        assertTrue(nfsAnswers("127.0.0.12"));
    }

    @Test
    void wrongActionPrintsUsageAndEvacuateDoesNothing() throws Exception {
        // The first three calls use an unknown action or the wrong number of arguments for the
        // action, and the fourth passes none; each prints usage. runMain still requires exit code
        // 0.
        assertTrue(runMain("stop", CONFIG, "g01").contains("Usage: bravedor.GrinderControl"));
        assertTrue(runMain("move", CONFIG, "g01", "g02").contains("Usage: bravedor.GrinderControl"));
        assertTrue(runMain("forceStart", CONFIG, "g01").contains("Usage: bravedor.GrinderControl"));
        assertTrue(runMain().contains("Usage: bravedor.GrinderControl"));
        // evacuate with a full argument list prints nothing and leaves g1 on the source.
        assertEquals("", runMain("evacuate", CONFIG, "g01", "g02", "g1"));
        assertTrue(imported("127.0.0.2", "g1"));
    }

    /** main ends in System.exit, so it runs in a JVM of its own. */
    static String runMain(String... args) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "bravedor.GrinderControl");
        pb.command().addAll(java.util.List.of(args));
        Process process = pb.redirectErrorStream(true).start();
        // Reads all output before waitFor so the child cannot block on a full output pipe.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        return output;
    }
}
