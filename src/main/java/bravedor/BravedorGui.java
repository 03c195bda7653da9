/*
 * Loads a storage layer from one node and shows it as a tree beside a details pane. load fetches
 * the layer with BraveDorControl.loadRsl, hands it to the node index, DynamicDataSingleton and
 * guiControl, scans every node once, then builds the tree and starts a GuiAutoRefreshDaemon. Tree
 * labels and details are read from the live data each time they are painted, so a repaint shows
 * new state without any change to the model. Methods that other threads may call post their Swing
 * work with invokeLater. Closing the window stops the daemon when one is running.
 */
package bravedor;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Main window of the management GUI: loads the storage layer from a node, shows its nodes as a
 * tree with their live data and keeps both fresh with a GuiAutoRefreshDaemon.
 */
public class BravedorGui extends JFrame {

    /**
     * Set by load to the config timestamp of the layer's node with the newest one.
     */
    long configTs;
    /**
     * Stays null until load succeeds, which is why windowClosing checks it.
     */
    GuiAutoRefreshDaemon refreshDaemon;
    /**
     * Receives the error and loading dialogs in the constructor and the layer in load.
     */
    GuiControl guiControl = new GuiControl(this);
    private BraveDorControl rdc = new BraveDorControl();
    private DynamicDataSingleton dds = DynamicDataSingleton.getInstance();
    private BravedorStorageLayer rsl;
    /**
     * This placeholder root stays in place when load fails; a successful load swaps it out with
     * setRoot.
     */
    private DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("no storage layer"));
    private JTextArea details = new JTextArea();
    /**
     * Labels of RdNode entries come from their live data; folders, disks and the layer root fall
     * back to the default text from toString.
     */
    private JTree tree = new JTree(treeModel) {
        @Override
        public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
            if (userObject instanceof RdNode) {
                return dds.getNodeDynamic((RdNode) userObject).getJtreeText();
            }
            return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
        }
    };

    /**
     * @param args node address and its root password
     */
    public static void main(String[] args) {
        // Exactly two arguments are needed; otherwise the usage is printed and no window opens.
        if (args.length != 2) {
            System.out.println("Usage: bravedor.BravedorGui nodeAddress rootPassword");
            return;
        }
        BravedorGui gui = new BravedorGui();
        // Replaces the constructor's DISPOSE_ON_CLOSE, so closing the window ends the JVM when the
        // GUI was started from main.
        gui.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // load runs here on the main thread, not on the event thread.
        gui.load(args[0], args[1]);
    }

    public BravedorGui() {
        super("BraveDor");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        details.setEditable(false);
        tree.addTreeSelectionListener(e -> showDetails());
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JScrollPane(details));
        split.setDividerLocation(300);
        getContentPane().add(split);
        setSize(900, 600);

        // The error dialog is built once and handed to guiControl; OK only hides it, so the same
        // dialog can show later errors.
        JDialog errWin = new JDialog(this, "Error");
        JTextArea errText = new JTextArea();
        JButton errButton = new JButton("OK");
        errButton.addActionListener(e -> errWin.setVisible(false));
        errWin.add(new JScrollPane(errText), BorderLayout.CENTER);
        errWin.add(errButton, BorderLayout.SOUTH);
        guiControl.initErrWin(errWin, errText, errButton);

        // The progress bar runs from 0 to 100; load reports 30 after the layer is read and 90
        // after the first scan.
        JDialog loadingWin = new JDialog(this, "loading ...");
        JProgressBar progBar = new JProgressBar(0, 100);
        loadingWin.add(progBar);
        guiControl.initLoadingWin(loadingWin, progBar);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // A daemon exists only when load got that far.
                if (refreshDaemon != null) {
                    refreshDaemon.stopThread();
                }
            }
        });
    }

    /**
     * Loads the layer from the node, shows it and starts the refresh. A layer that cannot be
     * loaded shows the error window and starts nothing.
     */
    protected boolean load(String address, String rootPassword) {
        // The frame is shown first because it owns the loading dialog.
        setVisible(true);
        guiControl.setLoadingWinActive(true);
        // loadRsl returns null for any SSH, SFTP, stream or class failure.
        rsl = rdc.loadRsl(new RdIp(address), rootPassword);
        if (rsl == null) {
            // The loading dialog goes away before the error is shown; the tree keeps its
            // placeholder and no daemon starts.
            guiControl.setLoadingWinActive(false);
            showErrorDialog("error: could not load the storage layer from " + address);
            return false;
        }
        guiControl.refreshLoadingWin(30);
        // The index, dds and guiControl receive the layer before the scan of all nodes below.
        BraveDorControl.indexNodes(rsl);
        dds.setRsl(rsl);
        guiControl.setBravedorStorageLayer(rsl);
        // This first scan of every node runs synchronously, so the tree has live text when it
        // first paints.
        dds.updateNodesAll(RdNode.Role.ANY);
        guiControl.refreshLoadingWin(90);
        // The helper keeps the first node on ties because it only replaces on a strictly greater
        // timestamp.
        configTs = dds.getNodeConfigTs(BraveDorHelper.getInstance().getNodeWithHighestConfigTs(rsl));

        // The root shows the layer as "name (serialNo)".
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(rsl);
        Iterator<RdNode> it = rsl.getNodes(RdNode.Role.ANY).iterator();
        while (it.hasNext()) {
            RdNode node = it.next();
            DefaultMutableTreeNode treenode = new DefaultMutableTreeNode(node);
            // Only zpools get sub-folders; all other nodes are leaves.
            if (node.getRole().equals(RdNode.Role.ZPOOL)) {
                RdZpoolNfs rzn = (RdZpoolNfs) node;
                // addRdcomponentToTree finds folders by these exact names.
                treenode.add(folder("Datasets", rzn.getDatasets()));
                treenode.add(folder("Reaper disks", rzn.getReaperDisks()));
                treenode.add(folder("Nics", rzn.getNics(RdNic.Type.ANY).iterator()));
                // filled from the live data by the refresh daemon
                treenode.add(new DefaultMutableTreeNode("Cache"));
            }
            // This entry is what BraveDorControl.getTreenodeToRdnode returns for the node.
            BraveDorControl.rdnodeToTreenode.put(node, treenode);
            root.add(treenode);
        }
        // setRoot replaces the placeholder and tells the tree its whole structure changed.
        treeModel.setRoot(root);
        guiControl.setLoadingWinActive(false);

        // The daemon starts only once the tree and all maps are filled.
        refreshDaemon = new GuiAutoRefreshDaemon(this, rdc, rsl);
        refreshDaemon.start();
        return true;
    }

    /**
     * Each element becomes one child that holds the element itself and shows via toString; an
     * empty iterator gives an empty folder.
     */
    private DefaultMutableTreeNode folder(String name, Iterator<?> children) {
        DefaultMutableTreeNode folder = new DefaultMutableTreeNode(name);
        while (children.hasNext()) {
            folder.add(new DefaultMutableTreeNode(children.next()));
        }
        return folder;
    }

    protected void refreshJtree() {
        // Safe to call from the daemon's thread: repaint re-reads every label, and the details are
        // rebuilt for the current selection.
        SwingUtilities.invokeLater(() -> {
            tree.repaint();
            showDetails();
        });
    }

    protected void showErrorDialog(String errText) {
        SwingUtilities.invokeLater(() -> guiControl.showError(errText));
    }

    /**
     * Adds the disk to the named folder below the node.
     */
    protected void addRdcomponentToTree(DefaultMutableTreeNode node, RdDisk disk, String folder) {
        // Every direct child whose user object equals the folder name gets the disk; when none
        // matches, nothing is added. insertNodeInto notifies the tree.
        SwingUtilities.invokeLater(() -> {
            for (int i = 0; i < node.getChildCount(); i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
                if (folder.equals(child.getUserObject())) {
                    treeModel.insertNodeInto(new DefaultMutableTreeNode(disk), child, child.getChildCount());
                }
            }
        });
    }

    /**
     * Removes the tree node of a component from its folder.
     */
    protected void removeRdcomponentFromTree(DefaultMutableTreeNode treenode, String folder) {
        // removeNodeFromParent detaches the node from whatever parent it has and notifies the
        // tree; the node must have a parent.
        SwingUtilities.invokeLater(() -> treeModel.removeNodeFromParent(treenode));
    }

    /**
     * Shows what the live data holds of the selected node.
     */
    private void showDetails() {
        // Null when nothing is selected.
        DefaultMutableTreeNode selected = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        // Folders, disks and the layer root clear the pane.
        if (selected == null || !(selected.getUserObject() instanceof RdNode)) {
            details.setText("");
            return;
        }
        RdNode node = (RdNode) selected.getUserObject();
        StringBuilder text = new StringBuilder(node + " " + node.getRole() + "\n");
        text.append("reachable: ").append(dds.isNodeReachable(node)).append('\n');
        text.append("initialized: ").append(dds.isNodeInitialized(node)).append('\n');
        text.append("config timestamp: ").append(dds.getNodeConfigTs(node)).append('\n');
        // Each NIC gets one line, either its live data or "no data" when dds holds none.
        for (RdNic nic : node.getNics(RdNic.Type.ANY)) {
            text.append(dds.getNicDynamic(nic) != null ? dds.getNicDynamic(nic) : nic + " / no data").append('\n');
        }
        text.append(dds.getNodeDynamic(node).getMultipathDynamic());
        if (node instanceof RdZpoolNfs) {
            text.append(dds.getZpoolExtended((RdZpoolNfs) node)).append('\n');
            // Each disk of the pool as the grinder reports it, with status, grinder and zpool.
            for (RdDiskDynamic rdd : dds.getZpoolDisks((RdZpoolNfs) node)) {
                text.append(rdd).append('\n');
            }
        }
        details.setText(text.toString());
    }
}
