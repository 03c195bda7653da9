package bravedor;

import static bravedor.StandIn.imported;
import static bravedor.StandIn.out;
import static bravedor.StandIn.printed;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ZGrinderControlOld1Test {

    @Test
    void moveChecksHostKeysAndMovesThePool() throws Exception {
        Path home = Files.createTempDirectory("home");
        Files.createDirectories(home.resolve(".ssh"));
        Path knownHosts = Files.createFile(home.resolve(".ssh/known_hosts"));
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try (StandIn standIn = new StandIn()) {
            // the host keys are not known yet: nothing moves
            ZGrinderControlOld1.main(new String[]{"move", GrinderControlTest.CONFIG, "g01", "g02", "g1"});
            assertTrue(imported("127.0.0.2", "g1"));

            // what a user does with ssh-keyscan: record both nodes' keys
            for (String ip : new String[]{"127.0.0.2", "127.0.0.3"}) {
                JSch jsch = new JSch();
                jsch.setKnownHosts(knownHosts.toString());
                Session session = jsch.getSession("root", ip, 22);
                session.setPassword("bravedor");
                session.setConfig("StrictHostKeyChecking", "no");
                session.connect(5000);
                session.disconnect();
            }
            // the pool runs on g01: cleanup there is refused and leaves pool and targets in place
            assertTrue(printed(() -> ZGrinderControlOld1.main(new String[]{"cleanup", GrinderControlTest.CONFIG, "g01", "g1"}))
                    .contains("ERROR: checking prerequsites ... failed"));
            assertTrue(imported("127.0.0.2", "g1"));
            assertTrue(out("127.0.0.2", "iscsictl -L").contains(":10000001"));

            ZGrinderControlOld1.main(new String[]{"move", GrinderControlTest.CONFIG, "g01", "g02", "g1"});

            assertTrue(imported("127.0.0.3", "g1"));
            assertFalse(imported("127.0.0.2", "g1"));
            assertTrue(out("127.0.0.3", "ifconfig em1").contains("127.0.0.12"));
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }

    @Test
    void configLackingTheNodeEndsAtOnce() {
        assertTrue(printed(() -> ZGrinderControlOld1.main(new String[]{"move", GrinderControlTest.CONFIG, "g01", "g09", "g1"}))
                .contains("ERROR: checking configFile ... failed"));
    }
}
