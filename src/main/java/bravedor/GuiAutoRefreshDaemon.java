package bravedor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Background thread that refreshes zpool status and the cache nodes of the JTree, then waits
 * checkIntervalMillis before the next cycle. It can be paused or made to refresh early with
 * updateNow().
 */
public class GuiAutoRefreshDaemon extends Thread {
  
  private int checkIntervalMillis = 15000;
  private BravedorGui gui;
  private BraveDorControl rdc;
  private BravedorStorageLayer rsl;
  private DynamicDataSingleton dds;
  private BraveDorHelper rdh = BraveDorHelper.getInstance();  
  private AtomicBoolean runThread = new AtomicBoolean(true);
  private AtomicBoolean pauseThread = new AtomicBoolean(false);
  private AtomicBoolean updateNow = new AtomicBoolean(false);
  private AtomicBoolean updateInProgress = new AtomicBoolean(false);
  
  public GuiAutoRefreshDaemon(BravedorGui gui, BraveDorControl rdc, BravedorStorageLayer rsl) {
    super();
    this.gui = gui;
    this.rdc = rdc;
    this.rsl = rsl;    
    dds = DynamicDataSingleton.getInstance();
  }
    
  @Override
  public void run(){    
    super.run();
    Iterator<RdNode> nodesIt;
    long lastRefreshTsMillis = 0;
    // The first cycle starts at once; curMillis then holds the start timestamp of each following
    // cycle.
    long curMillis = System.currentTimeMillis();
    
    // stopThread() takes effect after the current refresh has finished; it also ends the wait,
    // paused or not.
    while (runThread.get()) { // loop until stopThread() is called
      
      updateInProgress.set(true);
      lastRefreshTsMillis = curMillis;
      
      // refresh DynamicDatastorageLayer, BraveDorStorageLayer and iscsi
      rdc.updateZpoolStatus(rsl);  
      
      // when nodes are not reachable these are not updated by rdc.updateZpoolStatus; therefore forced scan all for unreachable active nodes
      nodesIt = rsl.getNodes(RdNode.Role.ANY).iterator();
      while (nodesIt.hasNext()) {
        RdNode node = nodesIt.next();
        // Only active nodes that are unreachable get a forced scanAll.
        if ( rdh.isNodeActiveRole(node) && !dds.isNodeReachable(node) ) {
          dds.updateNode(node, DynamicDataCollectorThread.DynamicDataCollectorAction.scanAll); 
        }
      }
      
      // update the JTree structure: if none was changed: fast no-op and user selects are kept, otherwise nodes are added/removed 
      updateJtreeNodes();
      
      // workaround SwingWorker
      gui.refreshJtree();
      try {
        Thread.sleep(500); // workaround SwingWorker to wait before resetting updateInProgress so that the correct updates and refresh are done
      } catch (InterruptedException ex) {}
      
      // reset updateInProgress, wait a half second and then check whether this GUI instance is still in sync with RSL
      updateInProgress.set(false);
      try {
        Thread.sleep(500);
      } catch (InterruptedException ex) {}      
      // Shown again on every cycle as long as the RSL holds a newer config than the one this GUI
      // loaded.
      if (dds.getNodeConfigTs( rdh.getNodeWithHighestConfigTs(rsl) ) > gui.configTs) {
        gui.showErrorDialog("error: a new config was saved to this RSL by another GUI instance. "
        + "Multi usage is not supported and will lead to config corruption! Please close without saving.");
      }

      // wait for next round        
      curMillis = System.currentTimeMillis();
      // Waits in 50 ms steps until updateNow is set, or until the interval has passed and the
      // thread is not paused. A pause holds past the interval, but updateNow overrides it. The
      // interval counts from the start of the cycle, so the refresh work and both 500 ms sleeps
      // are included. With lastRefreshTsMillis at 100000, the next cycle starts at 115000 at the
      // earliest.
      while ( runThread.get() && !updateNow.get() && ((curMillis < lastRefreshTsMillis + checkIntervalMillis) || pauseThread.get()) ) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException ex) {}
        curMillis = System.currentTimeMillis();
      }
      // Cleared so the next wait runs its full interval again; a request made during this wait is
      // served by the cycle starting now.
      if (updateNow.get()) { updateNow.set(false); }      
      
      System.out.println("bravedor.GuiAutoRefreshDaemon.run(): starting new update cycle at TS " + curMillis);
    }    
  }
  
  public void stopThread() {
    runThread.set(false);
  }
  
  /**
   * A null argument throws NullPointerException on unboxing.
   */
  public void pauseThread(Boolean pauseThread) {
    this.pauseThread.set(pauseThread);
  }
  
  public boolean isThreadPaused() {
    return pauseThread.get();
  }
  
  public boolean isUpdateInProgress() {
    return updateInProgress.get();
  }
  
  public void updateNow() {
    // Set here and not by run(), so isUpdateInProgress() already reports true for the pending
    // refresh.
    updateInProgress.set(true);
    updateNow.set(true);
  }
  
 /**
  * compares the caches of each zpool in JTree with current caches in RSL
  * if update of JTree node is necessary then
  * <ul>
  * <li>remove zpool-cache
  * <li>add zpool-cache
  * </ul>
  */ 
  private void updateJtreeNodes() {
    RdZpoolNfs rzn;
    DefaultMutableTreeNode dmt, cacheTreenode, diskTreenode;
    RdDisk disk;
    LinkedHashMap<Integer, Integer> comp; // cached RdDisk-serial to 0 = node only, 1 = treenode only
    LinkedHashMap<Integer, RdDisk> serialToDisk; // RdDisk-serial to RdDisk, helper structure only needed to add RdDisk
    LinkedHashMap<Integer, DefaultMutableTreeNode> serialToTreenode; // RdDisk-serial to DefaultMutableTreeNode, helper structure only needed to remove DefaultMutableTreeNode
    Iterator<RdDiskDynamic> rdeIt;
    Iterator<Map.Entry<Integer, Integer>> compIt;
   
    // for each zpool add missing nodes from RDSL and remove no longer available nodes from RDSL
    Iterator<RdNode> zpoolsIt = rsl.getNodes(RdNode.Role.ZPOOL).iterator();
    while (zpoolsIt.hasNext()) {
      
      // Every node with role ZPOOL must be an RdZpoolNfs, else the cast throws.
      rzn = (RdZpoolNfs)zpoolsIt.next();
      
      // compare RSL node cache with JTree cache and create a compare struct
      comp = new LinkedHashMap<>();
      serialToDisk = new LinkedHashMap<>();
      serialToTreenode = new LinkedHashMap<>();
      
      // load a compare structure with map(serial -> nodeState) with nodeState: 0 = node only, 1 = treenode only
      rdeIt = dds.getZpoolDisks(rzn).iterator();
      while (rdeIt.hasNext()) {
        RdDiskDynamic rde = rdeIt.next();
        if (rde.getDisk().getType().equals(RdDisk.Type.CACHEPART)) {
          comp.put(rde.getDisk().getSerial(), 0);
          serialToDisk.put(rde.getDisk().getSerial(), rde.getDisk());
        }
      }

      dmt = BraveDorControl.getTreenodeToRdnode(rzn);
      // Child 3 of a zpool tree node is taken as the cache folder; a node with fewer than four
      // children throws.
      cacheTreenode = (DefaultMutableTreeNode)dmt.getChildAt(3);

      for (int i = 0; i < cacheTreenode.getChildCount(); i++) {
        diskTreenode = (DefaultMutableTreeNode)cacheTreenode.getChildAt(i);
        disk = (RdDisk)diskTreenode.getUserObject();
            
        if ( disk.getType().equals(RdDisk.Type.CACHEPART) ) {
          // A serial found in both RSL and tree is dropped from comp, so only differences remain.
          // RSL {5, 7} against tree {7, 9} leaves 5 -> 0 (add) and 9 -> 1 (remove).
          if (comp.get(disk.getSerial()) == null) {
            comp.put(disk.getSerial(), 1);
            serialToTreenode.put(disk.getSerial(), diskTreenode);
          } else { // nodeState 0 + 1 = equal;  remove no matter what the state is!
            comp.remove(disk.getSerial());
          }
        }
      }

      // compare lists: finally determine difference and update each treenode accordingly
      compIt = comp.entrySet().iterator();
      // An empty comp makes no tree calls, which keeps the user's selection.
      while (compIt.hasNext()) {
        Map.Entry<Integer, Integer> entry = compIt.next();
        if (entry.getValue() == 0) {
          // add node
          gui.addRdcomponentToTree( dmt, serialToDisk.get( entry.getKey() ), "Cache" );          
        } else if (entry.getValue() == 1) {
          // remove node
          gui.removeRdcomponentFromTree( serialToTreenode.get( entry.getKey() ), "Cache" );          
        }
      }      
    }
  }
}
