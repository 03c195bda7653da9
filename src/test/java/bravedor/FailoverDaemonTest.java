/*
 * Runs FailoverDaemon in its own JVM against a copy of GrinderControlTest.CONFIG with shorter
 * timings, then breaks a node over ssh and watches what the daemon does. After a failover, the
 * tests check four things: the pool is imported on the surviving grinder, the NFS port answers on
 * the pool's address, the failed node no longer takes ssh, and the kill-switch log names the
 * failed grinder. Each test gets a new StandIn in start and closes it in stop. The daemon's
 * combined output goes to daemon.log in the StandIn directory.
 */
package bravedor;

import static bravedor.StandIn.imported;
import static bravedor.StandIn.printed;
import static bravedor.StandIn.ssh;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FailoverDaemonTest {

    StandIn standIn;
    Path config;
    /**
     * The daemon is given this path through BRAVEDOR_KILLSWITCH_LOG; it exists only once a kill
     * switch has fired.
     */
    Path killLog;

    @BeforeEach
    void start() throws Exception {
        standIn = new StandIn();
        killLog = standIn.dir.resolve("killswitch.log");
        config = standIn.dir.resolve("bravedor.config");
        // Shortens the check interval, timeout, error limit and runBehind so a failover happens
        // within the tests' waits. String.replace leaves the text unchanged when the exact
        // "key=value" is absent, so a changed stub config would silently keep its slower values.
        String text = Files.readString(Path.of(GrinderControlTest.CONFIG))
                .replace("checkInterval=5", "checkInterval=1")
                .replace("checkTimeout=2000", "checkTimeout=500")
                .replace("maxErrors=3", "maxErrors=2")
                .replace("runBehind=60", "runBehind=2");
        Files.writeString(config, text);
    }

    @AfterEach
    void stop() {
        standIn.close();
    }

    /** The daemon ends in System.exit, so it runs in a JVM of its own. */
    Process daemon(String... args) throws Exception {
        // System properties are not inherited by a child JVM, so user.home is passed explicitly;
        // the child then uses the home whose known_hosts StandIn filled. The config path is the
        // first argument, and the caller's arguments follow it.
        ProcessBuilder pb = new ProcessBuilder("java", "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), "bravedor.FailoverDaemon", config.toString());
        pb.command().addAll(List.of(args));
        pb.environment().put("BRAVEDOR_KILLSWITCH_LOG", killLog.toString());
        Process process = pb.redirectErrorStream(true).redirectOutput(new File(standIn.dir.toFile(), "daemon.log")).start();
        // Waits four seconds before returning, so each test's break comes after the daemon has had
        // time to start.
        Thread.sleep(4000);
        return process;
    }

    @Test
    void oneResourceFailsOverWhenItsAddressStopsAnswering() throws Exception {
        Process process = daemon("g01", "g1", "g02");
        assertTrue(process.isAlive());

        // Stopping nfsd on the source makes the pool's NFS address stop answering, which is the
        // condition the daemon reacts to.
        ssh("127.0.0.2", "service nfsd stop");

        // A true result means the daemon exited by itself within 60 seconds, and the exit value
        // must be 0.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        assertTrue(imported("127.0.0.3", "g1"));
        assertTrue(GrinderControlTest.nfsAnswers("127.0.0.12"));
        // ssh returns null when the node cannot be reached, so this shows the source was cut off.
        assertNull(ssh("127.0.0.2", "pwd"));
        assertTrue(Files.readString(killLog).contains("kill switch: g01"));
    }

    @Test
    void twoResourcesFailOverTheOtherWayToo() throws Exception {
        Process process = daemon("g01", "g1", "g02", "g2", "debug");

        // Here the second grinder loses its interface, so g2 moves to the first grinder, which
        // already holds g1.
        ssh("127.0.0.3", "ifconfig em2 down");

        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(imported("127.0.0.2", "g2"));
        assertTrue(imported("127.0.0.2", "g1"));
        assertTrue(GrinderControlTest.nfsAnswers("127.0.0.13"));
        assertTrue(Files.readString(killLog).contains("kill switch: g02"));
    }

    @Test
    void noFailoverWhileTheOtherNodeIsDown() throws Exception {
        Process process = daemon("g01", "g1", "g02");

        // The other node goes off the network first, so when nfsd then stops there is nowhere to
        // fail over to.
        ssh("127.0.0.3", "service netif stop");
        ssh("127.0.0.2", "service nfsd stop");
        // Six seconds covers several one-second check intervals; the daemon must still be running,
        // g1 must stay put and no kill switch must fire.
        Thread.sleep(6000);

        assertTrue(process.isAlive());
        process.destroy();
        assertTrue(imported("127.0.0.2", "g1"));
        assertFalse(Files.exists(killLog));
    }

    @Test
    void configLackingAKeyIsRefused() throws Exception {
        // Replaces the key name with "#" so the runBehind setting is no longer read. The check is
        // called in this JVM, so it has to print FAILED and return for printed to capture it.
        Files.writeString(config, Files.readString(config).replace("FailoverDaemon.runBehind", "#"));
        assertTrue(printed(() -> new FailoverDaemon().bravedorFailoverDaemon(config.toString(), "g01", "g1", "g02"))
                .contains("checking configFile ... FAILED"));
    }
}
