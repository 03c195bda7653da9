package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for FreeBSD storage nodes, for running and testing the tools here. Plays the nodes
 * that a cluster folder describes (cluster.properties plus one folder per node) on loopback
 * addresses: per node an SSH server on port 22 (password login as root, exec commands answered
 * by {@link Node}, SFTP inside the node's folder), and port 2049 on the interface addresses of
 * the nodes whose nfsd runs. All nodes share one state in this process.
 */
public final class StandInNodes {

    private static final int SSH_PORT = 22;
    private static final int NFS_PORT = 2049;

    final Map<String, Node> nodes = new LinkedHashMap<>();
    final Map<String, Pool> pools = new LinkedHashMap<>();
    private final Map<Node, SshServer> servers = new HashMap<>();
    private final Map<String, ServerSocket> nfs = new HashMap<>();
    private final Map<String, Node> nfsOwner = new HashMap<>();
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-later");
        t.setDaemon(true);
        return t;
    });
    private boolean stopped;

    private StandInNodes() {
    }

    /**
     * Starts the nodes that clusterDir describes; its node folders (with etc/ and root/) are
     * created when missing, and its hostkey.ser when it does not exist yet.
     */
    public static StandInNodes start(Path clusterDir) throws IOException {
        StandInNodes cluster = new StandInNodes();
        Path dir = clusterDir.toAbsolutePath().normalize();
        try {
            cluster.load(dir);
            cluster.startServers(dir);
        } catch (IOException | RuntimeException e) {
            cluster.stop();
            throw e;
        }
        synchronized (cluster) {
            cluster.updateNfs();
        }
        return cluster;
    }

    /** Stops every node at once and releases all its ports. */
    public void stop() {
        List<SshServer> all;
        synchronized (this) {
            stopped = true;
            updateNfs();
            all = new ArrayList<>(servers.values());
        }
        later.shutdownNow();
        for (SshServer server : all) {
            stopQuietly(server);
        }
    }

    /** Starts the cluster of the folder given as the one argument and runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java standin.StandInNodes CLUSTER_DIR");
            System.exit(2);
        }
        StandInNodes cluster = start(Path.of(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(cluster::stop));
        for (Node node : cluster.nodes.values()) {
            System.out.println(node.name + " " + node.address);
        }
        new CountDownLatch(1).await();
    }

    // ---- the description ----

    private static List<String> list(Properties p, String key) {
        List<String> items = new ArrayList<>();
        for (String item : p.getProperty(key, "").split(",")) {
            if (!item.isBlank()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private static String required(Properties p, String key) {
        String value = p.getProperty(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("cluster.properties: " + key + " is missing");
        }
        return value.trim();
    }

    private void load(Path dir) throws IOException {
        Properties p = new Properties();
        try (Reader reader = Files.newBufferedReader(dir.resolve("cluster.properties"), StandardCharsets.UTF_8)) {
            p.load(reader);
        }
        for (String name : list(p, "pools")) {
            Pool pool = new Pool(name);
            pool.data.addAll(list(p, "pool." + name + ".data"));
            pool.cache.addAll(list(p, "pool." + name + ".cache"));
            for (String dataset : list(p, "pool." + name + ".datasets")) {
                pool.sharenfs.put(dataset, p.getProperty("pool." + name + ".sharenfs." + dataset, "off").trim());
                if (!pool.sharenfs.get(dataset).equals("off")) {
                    pool.setLocally.add(dataset);
                }
            }
            pools.put(name, pool);
        }
        for (String name : list(p, "nodes")) {
            String key = "node." + name + ".";
            Path nodeDir = dir.resolve(name);
            Files.createDirectories(nodeDir.resolve("etc"));
            Files.createDirectories(nodeDir.resolve("root"));
            Node node = new Node(this, name, required(p, key + "address"), nodeDir);
            node.password = required(p, key + "password");
            for (String nicName : list(p, key + "nics")) {
                Node.Nic nic = new Node.Nic(nicName);
                for (String in : list(p, key + "nic." + nicName + ".inet")) {
                    String mask = in.contains("/") ? Node.dotted(in.substring(in.indexOf('/') + 1)) : "255.0.0.0";
                    if (mask == null) {
                        throw new IllegalArgumentException("cluster.properties: bad netmask in " + in);
                    }
                    nic.inet.add(new String[] {in.contains("/") ? in.substring(0, in.indexOf('/')) : in, mask});
                }
                nic.carrier = !"no".equals(p.getProperty(key + "nic." + nicName + ".carrier", "").trim());
                nic.ports.addAll(list(p, key + "nic." + nicName + ".ports"));
                node.nics.put(nicName, nic);
            }
            node.disks.addAll(list(p, key + "disks"));
            // Process ids are fixed here rather than given out by a kernel: the node at index i
            // starts from 604 + 100·i and each listed process adds 37. For example, the first node
            // with two processes gets 641 and 678, and its nfsd gets 715.
            int pid = 604 + 100 * nodes.size();
            for (int k = 1; p.getProperty(key + "process." + k) != null; k++) {
                pid += 37;
                node.processes.add(new Node.Proc(pid, p.getProperty(key + "process." + k).trim()));
            }
            node.nfsdPid = pid + 37;
            node.targets.addAll(list(p, key + "targets"));
            for (String poolName : list(p, key + "pools")) {
                Pool pool = pools.get(poolName);
                if (pool == null || pool.holder != null) {
                    throw new IllegalArgumentException("cluster.properties: pool " + poolName
                            + " of " + name + " is unknown or imported twice");
                }
                pool.holder = node;
            }
            nodes.put(name, node);
        }
        for (Pool pool : pools.values()) {
            if (pool.holder != null) {
                List<Node.Target> targets = pool.holder.readConf("/etc/iscsi." + pool.name + ".conf");
                if (targets != null) {
                    pool.holder.connectAll(targets);
                }
            }
        }
    }

    /** The running node at the host part of an iSCSI portal: its own address or an up interface's. */
    Node nodeAt(String portal) {
        String host = portal.contains(":") ? portal.substring(0, portal.indexOf(':')) : portal;
        for (Node node : nodes.values()) {
            if (node.address.equals(host)) {
                return node;
            }
        }
        for (Node node : nodes.values()) {
            for (Node.Nic nic : node.nics.values()) {
                if (nic.up && nic.inet.stream().anyMatch(in -> in[0].equals(host))) {
                    return node;
                }
            }
        }
        return null;
    }

    // ---- SSH ----

    private void startServers(Path dir) throws IOException {
        // All nodes share one EC host key kept in hostkey.ser, unlike real hosts, which each have
        // their own, so a client sees the same host key fingerprint at every node address.
        SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser"));
        hostKeys.setAlgorithm(KeyUtils.EC_ALGORITHM);
        hostKeys.setKeySize(256);
        hostKeys.loadKeys(null);
        for (Node node : nodes.values()) {
            SshServer sshd = SshServer.setUpDefaultServer();
            sshd.setHost(node.address);
            sshd.setPort(SSH_PORT);
            sshd.setKeyPairProvider(hostKeys);
            sshd.setPasswordAuthenticator((user, password, session) -> {
                synchronized (this) {
                    return !stopped && "root".equals(user) && node.password.equals(password);
                }
            });
            sshd.setCommandFactory((channel, command) -> new Exec(node, command));
            sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory.Builder().build()));
            // SFTP here sees only the node's folder as its root, whereas an SFTP login on a real
            // node sees that node's whole file system.
            sshd.setFileSystemFactory(new VirtualFileSystemFactory(node.dir));
            synchronized (this) {
                servers.put(node, sshd);
            }
            sshd.start();
        }
    }

    private static void stopQuietly(SshServer server) {
        try {
            server.stop(true);
        } catch (IOException e) {
            // already closing
        }
    }

    /** After its network stopped, the node's SSH server and NFS ports close about 300 ms later. */
    void shutDownLater(Node node) {
        try {
            later.schedule(() -> {
                SshServer server;
                synchronized (this) {
                    updateNfs();
                    server = servers.get(node);
                }
                if (server != null) {
                    stopQuietly(server);
                }
            }, 300, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // the stand-in is stopping
        }
    }

    /** Runs one command line on a node and brings the NFS ports up to date. */
    private synchronized int execute(Node node, String line, String stdinLine, Node.Reply reply) {
        if (stopped) {
            return reply.err("stand-in stopped");
        }
        int status;
        try {
            status = node.run(line, stdinLine, reply);
        } catch (RuntimeException e) {
            status = reply.err("stand-in: " + e);
        }
        updateNfs();
        return status;
    }

    /** One exec channel: runs its command on its own thread. */
    private final class Exec implements Command {
        private final Node node;
        private final String line;
        private InputStream in;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exit;

        Exec(Node node, String line) {
            this.node = node;
            this.line = line;
        }

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            Thread thread = new Thread(this::runCommand, "standin-" + node.name);
            thread.setDaemon(true);
            thread.start();
        }

        private void runCommand() {
            int status;
            try {
                // Only the first line of stdin is read, and only for commands that Node.readsStdin
                // picks. A real exec channel hands the process its whole input stream.
                String stdinLine = Node.readsStdin(line) ? readLine(in) : null;
                Node.Reply reply = new Node.Reply();
                status = execute(node, line, stdinLine, reply);
                // Output and error are sent only after the command has finished, each in one
                // piece, whereas a real node streams them while the command runs.
                out.write(reply.out.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                err.write(reply.err.toString().getBytes(StandardCharsets.UTF_8));
                err.flush();
            } catch (IOException e) {
                status = 1;
            }
            exit.onExit(status);
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }

    /** The first line of a stream without its line end, or null at once at its end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c = in.read();
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n') {
            if (c != '\r') {
                bytes.write(c);
            }
            c = in.read();
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    // ---- NFS ----

    /**
     * Opens port 2049 on every address of an up interface of a node whose network and nfsd run,
     * and closes it everywhere else. An address another node already listens on is left to it.
     */
    private void updateNfs() {
        Map<String, List<Node>> wanted = new LinkedHashMap<>();
        for (Node node : stopped ? List.<Node>of() : nodes.values()) {
            if (node.networkRunning && node.nfsdRunning) {
                for (Node.Nic nic : node.nics.values()) {
                    for (String[] in : nic.up ? nic.inet : List.<String[]>of()) {
                        if (in[0].startsWith("127.")) {
                            wanted.computeIfAbsent(in[0], k -> new ArrayList<>()).add(node);
                        }
                    }
                }
            }
        }
        for (String address : new ArrayList<>(nfs.keySet())) {
            if (!wanted.getOrDefault(address, List.of()).contains(nfsOwner.get(address))) {
                try {
                    nfs.remove(address).close();
                } catch (IOException e) {
                    // closed anyway
                }
                nfsOwner.remove(address);
            }
        }
        for (Map.Entry<String, List<Node>> e : wanted.entrySet()) {
            if (!nfs.containsKey(e.getKey())) {
                listen(e.getKey(), e.getValue().get(0));
            }
        }
    }

    private void listen(String address, Node owner) {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName(address), NFS_PORT));
        } catch (IOException e) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
                // nothing bound
            }
            return;
        }
        ServerSocket listening = socket;
        nfs.put(address, listening);
        nfsOwner.put(address, owner);
        Thread thread = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    // Each connection is accepted and closed at once. The port only shows that
                    // nfsd is reachable and speaks no NFS protocol, unlike a real nfsd.
                    listening.accept().close();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "standin-nfs-" + address);
        thread.setDaemon(true);
        thread.start();
    }
}
