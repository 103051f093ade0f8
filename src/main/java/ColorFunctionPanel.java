/*
 * Hosts a node-based function editor above a row of four buttons that nudge the selected node, and
 * republishes the editor's changes to this panel's own listeners. Either constructor builds the
 * editor around the given view, then lays out the components and hooks up the listeners. When the
 * editor reports a change, the panel fires its own change event and revalidates the editor.
 * Callers read and replace the node list through the editor, and can set the x range and a
 * histogram along with it.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class ColorFunctionPanel extends JPanel implements ActionListener {
  /**
   * Every public operation delegates to this editor, which is the one component holding the node
   * list and the axis bounds.
   */
  FunctionEditor functionEditor;

  /**
   * Allows us to notify other components when our state changes.
   */
  protected EventListenerList listenerList = new EventListenerList();
  /**
   * Shared event passed to listeners when this panel fires a state change.
   */
  protected ChangeEvent changeEvent = null;

  public ColorFunctionPanel(VolumePanel vp) {
    this.functionEditor = new FunctionEditor(vp);
    init();
  }

  public ColorFunctionPanel(MagicCutPlanePanel mcpp) {
    this.functionEditor = new FunctionEditor(mcpp);
    init();
  }

  /**
   * Exceptions from building the components are printed and swallowed, so construction still
   * returns a panel, possibly only partly laid out.
   */
  private void init() {
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Fixes the editor's y bounds to 0..1. This panel itself registers as the action listener for
   * all four buttons, and actionPerformed tells them apart by their label text.
   */
  void jbInit() throws Exception {
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    functionEditor.setPreferredSize(new Dimension(100, 100));
    functionEditor.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        functionEditor_stateChanged(e);
      }
    });

    functionEditor.setMinimumY(0);
    functionEditor.setMaximumY(1);
    this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    this.add(functionEditor, "functionEditor");

    JPanel buttonPane = new JPanel();
    buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
    buttonPane.add(new JLabel("Bump node: "));
    JButton bup = new JButton("up");
    bup.addActionListener(this);
    buttonPane.add(bup, "up");
    JButton bdown = new JButton("down");
    bdown.addActionListener(this);
    buttonPane.add(bdown, "down");
    JButton bleft = new JButton("left");
    bleft.addActionListener(this);
    buttonPane.add(bleft, "left");
    JButton bright = new JButton("right");
    bright.addActionListener(this);
    buttonPane.add(bright, "right");
    this.add(buttonPane);
  }

  /**
   * Relays an edit upward first, so listeners see the new nodes before the editor is revalidated.
   */
  void functionEditor_stateChanged(ChangeEvent e) {
    fireStateChanged();
    functionEditor.revalidate();
  }

  /**
   * Calls removeNodes before applying the new x bounds.
   */
  public void setScalarRange(double minimum, double maximum) {
    functionEditor.removeNodes();
    functionEditor.setMinimumX(minimum);
    functionEditor.setMaximumX(maximum);
  }

  public Vector<Node> getColorTransferFunction() {
    return functionEditor.getNodes();
  }

  public Vector<Node> setColorTransferFunction(Vector<Node> v) {
    return functionEditor.setNodes(v);
  }

  /**
   * Applies the histogram and the integer x bounds before handing over the nodes. It returns
   * whatever the editor's setNodes returns.
   */
  public Vector<Node> setColorTransferFunction(Vector<Node> v, int[] histogram,
      int min, int max) {
    functionEditor.setHistogram(histogram);
    functionEditor.setMinimumX(min);
    functionEditor.setMaximumX(max);
    return functionEditor.setNodes(v);
  }

  public void addChangeListener(ChangeListener l) {
    listenerList.add(ChangeListener.class, l);
  }

  /**
   * Removes a ChangeListener from this panel.
   * @param l
   */
  public void removeChangeListener(ChangeListener l) {
    listenerList.remove(ChangeListener.class, l);
  }

  /**
   * Run each ChangeListeners stateChanged() method.
   */
  protected void fireStateChanged() {
    Object[] listeners = listenerList.getListenerList();
    // EventListenerList stores alternating class/listener pairs, so stepping by two from the end
    // visits every listener, last registered first.
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ChangeListener.class) {
        // One event is created lazily and reused for every later notification, with this panel as
        // its source.
        if (changeEvent == null) {
          changeEvent = new ChangeEvent(this);
        }
        ( (ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
      }
    }
  }

  /**
   * A JButton's action command defaults to its label, so the commands match the labels "up",
   * "down", "left" and "right". Each command moves the selected node one step as (dx, dy), for
   * example "left" passes (-1, 0). Any other command is ignored.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("up")) {
      this.functionEditor.moveSelectedNode(0, 1);
    }
    else if (e.getActionCommand().equals("down")) {
      this.functionEditor.moveSelectedNode(0, -1);
    }
    else if (e.getActionCommand().equals("left")) {
      this.functionEditor.moveSelectedNode(-1, 0);
    }
    else if (e.getActionCommand().equals("right")) {
      this.functionEditor.moveSelectedNode(1, 0);
    }
  }
}
