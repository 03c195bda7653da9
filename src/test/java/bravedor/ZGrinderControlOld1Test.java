package bravedor;

import static bravedor.StandIn.imported;
import static bravedor.StandIn.out;
import static bravedor.StandIn.printed;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ZGrinderControlOld1Test {

    @Test
    void moveChecksHostKeysAndMovesThePool() throws Exception {
        try (StandIn standIn = new StandIn()) {
            // the host keys are not known yet: nothing moves
            Path knownHosts = Path.of(System.getProperty("user.home"), ".ssh/known_hosts");
            byte[] keys = Files.readAllBytes(knownHosts);
            Files.write(knownHosts, new byte[0]);
            ZGrinderControlOld1.main(new String[]{"move", GrinderControlTest.CONFIG, "g01", "g02", "g1"});
            // what a user does with ssh-keyscan: record both nodes' keys
            Files.write(knownHosts, keys);
            assertTrue(imported("127.0.0.2", "g1"));

            // the pool runs on g01: cleanup there is refused and leaves pool and targets in place
            assertTrue(printed(() -> ZGrinderControlOld1.main(new String[]{"cleanup", GrinderControlTest.CONFIG, "g01", "g1"}))
                    .contains("ERROR: checking prerequsites ... failed"));
            assertTrue(imported("127.0.0.2", "g1"));
            assertTrue(out("127.0.0.2", "iscsictl -L").contains(":10000001"));

            ZGrinderControlOld1.main(new String[]{"move", GrinderControlTest.CONFIG, "g01", "g02", "g1"});

            assertTrue(imported("127.0.0.3", "g1"));
            assertFalse(imported("127.0.0.2", "g1"));
            assertTrue(out("127.0.0.3", "ifconfig em1").contains("127.0.0.12"));
        }
    }

    @Test
    void configLackingTheNodeEndsAtOnce() {
        assertTrue(printed(() -> ZGrinderControlOld1.main(new String[]{"move", GrinderControlTest.CONFIG, "g01", "g09", "g1"}))
                .contains("ERROR: checking configFile ... failed"));
    }

    @Test
    void noArgumentsOrTooFewPrintTheUsage() {
        assertTrue(printed(() -> ZGrinderControlOld1.main(new String[0])).contains("Usage: bravedor.GrinderControl"));
        assertTrue(printed(() -> ZGrinderControlOld1.main(new String[]{"forceStart", GrinderControlTest.CONFIG, "g01"}))
                .contains("Usage: bravedor.GrinderControl"));
    }
}
