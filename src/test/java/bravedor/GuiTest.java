/*
 * Opens BravedorGui on the first node after ExampleLayer.main has run. The first test checks the
 * tree, that a cache disk added and then removed over ssh appears and disappears after a refresh,
 * that a later saved config raises the error window, and that closing the window ends the refresh
 * thread. The second test checks that a rejected login shows the error and starts no refresh.
 * waitFor turns asynchronous refreshes into bounded polls.
 */
package bravedor;

import static bravedor.StandIn.ssh;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

/** Runs the window on a display; .ci/run starts the tests under xvfb-run. */
class GuiTest {

    /**
     * Polls up to 100 times at 200 ms, about 20 seconds, then asserts once more so a condition
     * that never became true fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void windowShowsTheLayerFollowsTheCacheAndWarnsOfANewerConfig() throws Exception {
        try (StandIn standIn = new StandIn()) {
            ExampleLayer.main(new String[0]);
            BravedorGui gui = new BravedorGui();
            assertTrue(gui.load("127.0.0.2", "bravedor"));

            DefaultMutableTreeNode pool = BraveDorControl.getTreenodeToRdnode(BraveDorControl.findNodeByName("g1"));
            // The pool's parent holds four children, and the fourth, at index 3, is the "Cache"
            // node.
            assertEquals(4, pool.getParent().getChildCount());
            DefaultMutableTreeNode cache = (DefaultMutableTreeNode) pool.getChildAt(3);
            assertEquals("Cache", cache.getUserObject());

            ssh("127.0.0.2", "zpool add g1 cache label/10000002");
            // updateNow asks for a refresh at once instead of waiting for the next scheduled one.
            gui.refreshDaemon.updateNow();
            waitFor(() -> cache.getChildCount() == 1);
            assertEquals(10000002, ((RdDisk) ((DefaultMutableTreeNode) cache.getChildAt(0)).getUserObject()).getSerial());

            ssh("127.0.0.2", "zpool remove g1 label/10000002");
            gui.refreshDaemon.updateNow();
            waitFor(() -> cache.getChildCount() == 0);
            // Adding and removing the cache disk must not raise the error window; only the second
            // saved config below does.
            assertFalse(gui.guiControl.errWin.isVisible());

            Thread.sleep(5);
            ExampleLayer.main(new String[0]);
            gui.refreshDaemon.updateNow();
            waitFor(() -> gui.guiControl.errWin.isVisible());
            assertTrue(gui.guiControl.errWinText.getText().contains("a new config was saved"));

            // The close event is dispatched on the Swing event thread. updateNow is then called,
            // and the refresh thread must end within the 20-second join.
            SwingUtilities.invokeAndWait(() -> gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING)));
            gui.refreshDaemon.updateNow();
            gui.refreshDaemon.join(20000);
            assertFalse(gui.refreshDaemon.isAlive());
        }
    }

    @Test
    void refusedLoadShowsTheErrorAndStartsNoRefresh() throws Exception {
        try (StandIn standIn = new StandIn()) {
            ExampleLayer.main(new String[0]);
            BravedorGui gui = new BravedorGui();

            // load returns false for the wrong password, and refreshDaemon is then never created.
            assertFalse(gui.load("127.0.0.2", "wrong"));

            waitFor(() -> gui.guiControl.errWin.isVisible());
            assertNull(gui.refreshDaemon);
            // The window was never closed through a WINDOW_CLOSING event, so it is disposed here.
            gui.dispose();
        }
    }
}
