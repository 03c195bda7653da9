package bravedor;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import standin.StandInNodes;

/**
 * Starts the stand-in nodes of stubs/cluster on a copy, and talks to them as root. While it runs,
 * user.home is a home of its own whose ~/.ssh/known_hosts holds every node's host key.
 */
class StandIn implements AutoCloseable {

    final Path dir;
    private final StandInNodes nodes;
    private final String oldHome = System.getProperty("user.home");

    StandIn() throws IOException {
        dir = Files.createTempDirectory("cluster");
        Path source = Paths.get("stubs/cluster");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, dir.resolve(source.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        nodes = StandInNodes.start(dir);
        Path home = Files.createTempDirectory("home");
        Path knownHosts = Files.createFile(Files.createDirectories(home.resolve(".ssh")).resolve("known_hosts"));
        try {
            for (String ip : new String[]{"127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5", "127.0.0.6"}) {
                // what a user does with ssh-keyscan: record the node's key
                JSch jsch = new JSch();
                jsch.setKnownHosts(knownHosts.toString());
                Session session = jsch.getSession("root", ip, 22);
                session.setPassword("bravedor");
                session.setConfig("StrictHostKeyChecking", "no");
                session.connect(5000);
                session.disconnect();
            }
        } catch (JSchException ex) {
            throw new IOException(ex);
        }
        System.setProperty("user.home", home.toString());
    }

    /** Runs a command as root on the node at ip; null when the node cannot be reached. */
    static ExtendedOutput ssh(String ip, String command) {
        RdNode node = new RdNode(ip, new RdIp(ip));
        node.setRootPassword("bravedor");
        return new BraveDorControl().execute(node, command);
    }

    static String out(String ip, String command) {
        return String.join("\n", ssh(ip, command).getStdOut());
    }

    static boolean imported(String ip, String pool) {
        return ssh(ip, "zpool status " + pool).getErrOut().isEmpty();
    }

    /** Runs the action and returns what it printed on System.out. */
    static String printed(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        old.print(bytes);
        return bytes.toString();
    }

    @Override
    public void close() {
        nodes.stop();
        System.setProperty("user.home", oldHome);
    }
}
