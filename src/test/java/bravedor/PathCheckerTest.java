package bravedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class PathCheckerTest {

    @Test
    void writesTimingsPerPathAndZerosForAPathThatCannotBeRead() throws Exception {
        Path dir = Files.createTempDirectory("paths");
        Path disk = Files.write(dir.resolve("disk"), new byte[512 * 1024]);
        Path config = Files.write(dir.resolve("paths.conf"), List.of(disk.toString(), "", dir + "/missing"));
        Path out = dir.resolve("perf.txt");

        PathChecker.main(new String[]{config.toString(), out.toString(), "10", "1024", "1"});

        List<String> lines = Files.readAllLines(out);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).matches(disk + "=\\d+;\\d+;\\d+"));
        assertEquals(dir + "/missing=0;0;0", lines.get(1));
    }

    @Test
    void bsdModeTimesDdReadsAndCountsFailuresAsTheTimeout() throws Exception {
        Path dir = Files.createTempDirectory("paths");
        Path disk = Files.write(dir.resolve("disk"), new byte[512 * 1024]);
        Path config = Files.write(dir.resolve("paths.conf"), List.of(disk.toString(), dir + "/missing"));
        Path out = dir.resolve("perf.txt");

        PathChecker.main(new String[]{config.toString(), out.toString(), "3", "100", "2", "BSD"});

        List<String> lines = Files.readAllLines(out);
        String[] timings = lines.get(0).substring(disk.toString().length() + 1).split(";");
        assertTrue(Integer.parseInt(timings[0]) > 0 && Integer.parseInt(timings[1]) < 2000000);
        assertEquals(dir + "/missing=2000000;2000000;2000000", lines.get(1));
    }
}
