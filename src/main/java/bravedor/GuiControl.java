/*
 * Keeps references to the main frame and to dialogs, popups and a progress bar built elsewhere,
 * and shows, centers, fills or hides them on request. Each window field is set only by its
 * matching init or set method (initErrWin, initDialogPanelWin, initPopupEditdel, initLoadingWin,
 * setdialogWin), so that call has to come before the show, refresh or release methods that use the
 * field. Several methods center a window on the main frame by subtracting half the window's size
 * from the frame's center point.
 */
package bravedor;

import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.jdesktop.layout.GroupLayout;

public class GuiControl {

  JFrame mainGui;
  Properties prop;
  JDialog errWin;
  JDialog dialogWin;
  JDialog dialogPanelWin;
  JDialog loadingWin;
  JProgressBar loadingWinProgBar;
  JTextArea errWinText;
  JButton errWinButton;
  JPopupMenu dialogPopup;
  String dialogPopupValue;
  private JMenuBar nav;
  JPopupMenu dialogPopupCustomer;
  JPopupMenu dialogPopupMachine;
  JPopupMenu dialogPopupProduct;
  JPopupMenu dialogPopupTestPrint;
  BravedorStorageLayer rsl;

  public GuiControl(JFrame frame) {
    mainGui = frame;
  }
  
  protected void setBravedorStorageLayer(BravedorStorageLayer bravedorStorageLayer) {
    rsl = bravedorStorageLayer;
  }

  public int getGuiX() {
    return mainGui.getX();
  }

  public int getGuiY() {
    return mainGui.getY();
  }

  public int getGuiWidth() {
    return mainGui.getWidth();
  }

  public int getGuiHeight() {
    return mainGui.getHeight();
  }

  public JFrame getJFrame() {
    return mainGui;
  }
  // error window methods

  public void showError(String errText) {
    // Fixed 320x140 size, set first because the centering on the next line reads the dialog's
    // width and height; e.g. a frame at x=100 with width 800 puts the dialog at 100 + 400 - 160 =
    // 340.
    errWin.setSize(320, 140);
    errWin.setLocation(mainGui.getX() + (mainGui.getWidth() / 2) - (errWin.getWidth() / 2),
    mainGui.getY() + (mainGui.getHeight() / 2) - (errWin.getHeight() / 2));
    // Wrapping keeps long messages inside the fixed-width dialog rather than adding horizontal
    // overflow.
    errWinText.setLineWrap(true);
    errWinText.setText(errText);
    errWin.requestFocus();
    errWin.setAlwaysOnTop(true);
    errWin.setVisible(true);
  }

  public void initDialogPanelWin(JDialog dialogPanel) {
    dialogPanelWin = dialogPanel;
    dialogPanelWin.setAlwaysOnTop(false);
  }

  public void showDialogPanel(JPanel jPan, int width, int height) {
    dialogPanelWin.setTitle(jPan.getName());
    // Clears whatever panel an earlier call added, so each call shows only the given panel.
    dialogPanelWin.getContentPane().removeAll();
    dialogPanelWin.repaint();
    // A single parallel group per axis with maximum size Short.MAX_VALUE lets the panel stretch to
    // fill the dialog in both directions.
    GroupLayout layout = new GroupLayout(dialogPanelWin.getContentPane());
    dialogPanelWin.getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
    layout.createParallelGroup(GroupLayout.LEADING).add(jPan,
    GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
    layout.setVerticalGroup(
    layout.createParallelGroup(GroupLayout.LEADING).add(jPan,
    GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
    dialogPanelWin.pack();
    // The requested size replaces the one pack() computed; centering uses it.
    dialogPanelWin.setSize(width, height);
    dialogPanelWin.setLocation(mainGui.getX() + (mainGui.getWidth() / 2) - (dialogPanelWin.getWidth() / 2),
    mainGui.getY() + (mainGui.getHeight() / 2) - (dialogPanelWin.getHeight() / 2));
    // modal while shown, so setVisible(true) blocks until the dialog is closed
    dialogPanelWin.setModal(true);
    dialogPanelWin.setEnabled(true);
    dialogPanelWin.setVisible(true);
    // Runs only after the modal dialog has been closed; modality and enabled state are reset so
    // the shared dialog starts neutral for the next call.
    dialogPanelWin.setModal(false);
    dialogPanelWin.setEnabled(false);
  }

  public void releaseDialogPanel(JPanel jPan) {
    dialogPanelWin.getContentPane().removeAll();
    dialogPanelWin.repaint();
  }

  public void closeDialogPanel() {
    dialogPanelWin.getContentPane().removeAll();
    dialogPanelWin.setVisible(false);
    dialogPanelWin.setEnabled(false);
  }

  public void initPopupEditdel(JPopupMenu popup) {
    dialogPopup = popup;
  }

  /**
   * Opens the popup at the mouse position, relative to the component that received the click.
   */
  public void showPopupEditdel(MouseEvent e) {
    dialogPopup.show(e.getComponent(), e.getX(), e.getY());
    dialogPopup.setEnabled(true);
  }

  public void setPopupValueEditdel(String value) {
    // Stored so that whichever handler reacts to the popup can read it back through
    // getPopupValueEditdel.
    dialogPopupValue = value;
    dialogPopup.setEnabled(true);
  }

  public String getPopupValueEditdel() {
    return dialogPopupValue;
  }

  public void releaseDialogPopup(JPanel jPan, int width, int height) {
    dialogWin.getContentPane().removeAll();
    dialogWin.repaint();
  }

  public void initErrWin(JDialog win, JTextArea text, JButton button) {
    errWin = win;
    errWinText = text;
    errWinButton = button;
  }

  public void initLoadingWin(JDialog win, JProgressBar progBar) {
    loadingWin = win;
    loadingWinProgBar = progBar;
  }

  // active = true will re-position and paint loading win
  // active = false will remove loading win from screen and make it non-visible
  public void setLoadingWinActive(boolean active) {
    // Size and centering are applied on every call, hiding included, so the window follows the
    // main frame if it has moved.
    loadingWin.setSize(170, 70);
    loadingWin.setLocation(mainGui.getX() + (mainGui.getWidth() / 2) - (loadingWin.getWidth() / 2),
    mainGui.getY() + (mainGui.getHeight() / 2) - (loadingWin.getHeight() / 2));
    if (active) {
      loadingWin.setVisible(true);
      // Painting directly through getGraphics draws at once on the calling thread, without waiting
      // for a queued repaint.
      loadingWin.paint(loadingWin.getGraphics());
      loadingWinProgBar.paint(loadingWinProgBar.getGraphics());
    } else {
      loadingWin.setVisible(false);
    }
  }

  public void refreshLoadingWin(int progress) {
    loadingWin.paint(loadingWin.getGraphics());
    // The value is set before the bar is painted so the drawn bar already shows the new progress.
    loadingWinProgBar.setValue(progress);
    loadingWinProgBar.paint(loadingWinProgBar.getGraphics());    
  }

  public void setdialogWin(JDialog dialog, JTextArea text, JButton button) {
    dialogWin = dialog;
  }

  public void setVisible(boolean visible) {
    mainGui.setVisible(visible);
  }

}
