/*
 * Runs PathChecker.main on path lists of temporary files and checks the output file. It must hold
 * one "path=t;t;t" line per non-empty path. A path that cannot be read gets zeros in the default
 * mode and the timeout value in BSD mode. The tests also check that no descriptor to a checked
 * file stays open, that PathCheckThreadV1 reads a sparse file larger than 2 GiB, and that a dd
 * stuck on a FIFO is killed.
 */
package bravedor;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class PathCheckerTest {

    @Test
    void writesTimingsPerPathAndZerosForAPathThatCannotBeRead() throws Exception {
        Path dir = Files.createTempDirectory("paths");
        Path disk = Files.write(dir.resolve("disk"), new byte[512 * 1024]);
        // The empty line is skipped, so three entries give two output lines.
        Path config = Files.write(dir.resolve("paths.conf"), List.of(disk.toString(), "", dir + "/missing"));
        Path out = dir.resolve("perf.txt");

        PathChecker.main(new String[]{config.toString(), out.toString(), "10", "1024", "1"});

        List<String> lines = Files.readAllLines(out);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).matches(disk + "=\\d+;\\d+;\\d+"));
        assertEquals(dir + "/missing=0;0;0", lines.get(1));
        // Each entry in /proc/self/fd links to a file this JVM holds open; none may resolve to the
        // checked disk.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals(disk.toRealPath().toString(), fd.getCanonicalPath(), "path left open");
    }

    @Test
    void earlierThreadReadsADeviceAbove2GB() throws Exception {
        Path disk = Files.createTempDirectory("paths").resolve("disk");
        try (RandomAccessFile f = new RandomAccessFile(disk.toFile(), "rw")) {
            // 3L << 30 is 3221225472 bytes, past Integer.MAX_VALUE, so an int offset would
            // overflow. setLength makes the file without writing its bytes.
            f.setLength(3L << 30);
        }
        // run is called on the test thread, and the test passes if it throws nothing.
        assertDoesNotThrow(new PathCheckThreadV1(disk.toString(), 3, 6291456)::run);
        Files.delete(disk);
    }

    @Test
    void bsdModeTimesDdReadsAndCountsFailuresAsTheTimeout() throws Exception {
        Path dir = Files.createTempDirectory("paths");
        Path disk = Files.write(dir.resolve("disk"), new byte[512 * 1024]);
        Path config = Files.write(dir.resolve("paths.conf"), List.of(disk.toString(), dir + "/missing"));
        Path out = dir.resolve("perf.txt");

        PathChecker.main(new String[]{config.toString(), out.toString(), "3", "100", "2", "BSD"});

        List<String> lines = Files.readAllLines(out);
        // Strips "path=" and splits the three timings.
        String[] timings = lines.get(0).substring(disk.toString().length() + 1).split(";");
        // With the last argument 2, a failed read is written as 2000000, so a real read must be
        // nonzero and under that value.
        assertTrue(Integer.parseInt(timings[0]) > 0 && Integer.parseInt(timings[1]) < 2000000);
        assertEquals(dir + "/missing=2000000;2000000;2000000", lines.get(1));
    }

    @Test
    void bsdModeKillsADdThatHangs() throws Exception {
        Path dir = Files.createTempDirectory("paths");
        Path fifo = dir.resolve("fifo");
        // Reading a FIFO that has no writer blocks, so dd on it hangs until killed.
        new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor();
        // the empty lines space out the start, so the first dd times out before the wait ends
        Path config = Files.write(dir.resolve("paths.conf"), List.of(fifo.toString(), "", "", "", "", ""));
        Path out = dir.resolve("perf.txt");

        new PathCheckThreadBsd(fifo.toString(), 1, 1, 1).interrupt();
        PathChecker.main(new String[]{config.toString(), out.toString(), "3", "100", "1", "BSD"});
        Thread.sleep(500);

        // Any child process whose command line names the FIFO is a dd that was not killed. Such
        // processes are destroyed before the assert, so a failure leaves nothing running.
        List<ProcessHandle> hung = ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains(fifo.toString())).toList();
        hung.forEach(ProcessHandle::destroyForcibly);
        assertEquals(List.of(), hung);
        // With the last argument 1, the timeout is written as 1000000 for each of the three
        // timings.
        assertEquals(fifo + "=1000000;1000000;1000000", Files.readAllLines(out).get(0));
    }
}
