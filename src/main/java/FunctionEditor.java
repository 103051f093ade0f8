/*
 * Edits a vector of Node objects that other code also holds, mapping the panel's pixels onto
 * minX..maxX across and minY..maxY up. The mouse handlers and moveSelectedNode change nodes and
 * then call changed. changed notifies the listeners, repaints and updates the VTK view's pipeline,
 * so the rendering picks up the new nodes. Painting draws a log-scaled histogram, then the nodes
 * joined in x order.
 */
import fm3d.util.VtkJPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edits a transfer function drawn over a histogram: x is the data value, y the opacity. A press
 * adds or selects a node, a drag moves it, a double click picks its colour. Each change is sent to
 * the change listeners and the view's pipeline is updated.
 */
public class FunctionEditor extends JPanel {
  private VtkJPanel view;
  private Vector<Node> nodes = new Vector<Node>();
  /**
   * The node that drags and moveSelectedNode act on. It is reset whenever the node vector is
   * replaced or cleared.
   */
  private Node selected = null;
  private int[] histogram = null;
  private double minX = 0, maxX = 255, minY = 0, maxY = 1;

  private Vector<ChangeListener> listeners = new Vector<ChangeListener>();

  public FunctionEditor(VtkJPanel view) {
    this.view = view;
    setBackground(Color.white);
    MouseAdapter mouse = new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // A press on an empty spot appends a node and counts as a change. A press on an existing
        // node only selects it and repaints to show the black outline.
        selected = nodeAt(e.getX(), e.getY());
        if (selected == null) {
          selected = new Node(toX(e.getX()), toY(e.getY()));
          nodes.add(selected);
          changed();
        }
        else {
          repaint();
        }
      }

      public void mouseDragged(MouseEvent e) {
        if (selected == null) {
          return;
        }
        // Dragging clamps to the axis ranges, so a drag past the panel pins the node to the edge,
        // at 255 or 1 by default.
        selected.x = clamp(toX(e.getX()), minX, maxX);
        selected.y = clamp(toY(e.getY()), minY, maxY);
        changed();
      }

      public void mouseClicked(MouseEvent e) {
        Node n = nodeAt(e.getX(), e.getY());
        // Cancelling the colour dialog returns null and leaves the node unchanged.
        if (e.getClickCount() == 2 && n != null) {
          Color c = JColorChooser.showDialog(FunctionEditor.this, "Node colour", n.color);
          if (c != null) {
            n.color = c;
            changed();
          }
        }
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
  }

  public void addChangeListener(ChangeListener l) {
    listeners.add(l);
  }

  public void setMinimumX(double min) { minX = min; repaint(); }

  public void setMaximumX(double max) { maxX = max; repaint(); }

  public void setMinimumY(double min) { minY = min; repaint(); }

  public void setMaximumY(double max) { maxY = max; repaint(); }

  public void setHistogram(int[] histogram) {
    this.histogram = histogram;
    repaint();
  }

  /** Keeps v itself, so edits reach whoever holds it. */
  public Vector<Node> setNodes(Vector<Node> v) {
    // Clearing the selection stops drags from moving a node of the previous vector.
    nodes = v;
    selected = null;
    repaint();
    return nodes;
  }

  public Vector<Node> getNodes() {
    return nodes;
  }

  public void removeNodes() {
    nodes.clear();
    selected = null;
    repaint();
  }

  /** dx and dy are in pixels; a positive dy means more opacity. */
  public void moveSelectedNode(int dx, int dy) {
    if (selected == null) {
      return;
    }
    // Pixels are scaled by the same factor as toX and toY. On a 256 by 101 panel with the default
    // ranges, one pixel is 1 across and 0.01 up.
    selected.x = clamp(selected.x + dx * (maxX - minX) / (getWidth() - 1), minX, maxX);
    selected.y = clamp(selected.y + dy * (maxY - minY) / (getHeight() - 1), minY, maxY);
    changed();
  }

  private void changed() {
    for (ChangeListener l : listeners) {
      // Listeners run before the pipeline update, each with a fresh event.
      l.stateChanged(new ChangeEvent(this));
    }
    repaint();
    view.updatePipeline();
  }

  private static double clamp(double v, double min, double max) {
    return Math.max(min, Math.min(max, v));
  }

  private int toPixelX(double x) {
    // minX maps to pixel 0 and maxX to width-1. y is inverted, so maxY lands on the top row.
    return (int) Math.round((x - minX) / (maxX - minX) * (getWidth() - 1));
  }

  private int toPixelY(double y) {
    return (int) Math.round((maxY - y) / (maxY - minY) * (getHeight() - 1));
  }

  private double toX(int px) {
    // Example on a 256 by 101 panel with the default ranges: pixel (128, 80) gives x = 128*255/255
    // = 128 and y = 1 - 80*1/100 = 0.2.
    return minX + px * (maxX - minX) / (getWidth() - 1);
  }

  private double toY(int py) {
    return maxY - py * (maxY - minY) / (getHeight() - 1);
  }

  /** The topmost node within its size/2 of the point, or null. */
  private Node nodeAt(int px, int py) {
    // Scanning from the end lets the most recently added node win where nodes overlap.
    for (int i = nodes.size() - 1; i >= 0; i--) {
      Node n = nodes.get(i);
      if (Math.hypot(toPixelX(n.x) - px, toPixelY(n.y) - py) <= n.size / 2.0) {
        return n;
      }
    }
    return null;
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    int w = getWidth(), h = getHeight();
    if (histogram != null && histogram.length > 0) {
      double top = 0;
      for (int c : histogram) {
        // Bars use log(1+count), so one large bin does not flatten the rest. The top > 0 test
        // below skips drawing when every bin is empty.
        top = Math.max(top, Math.log1p(c));
      }
      g.setColor(Color.lightGray);
      for (int i = 0; top > 0 && i < histogram.length; i++) {
        // Bin edges come from integer division of the width. Each bar is at least one pixel wide,
        // so with more bins than pixels, neighbouring bars overlap.
        int x0 = i * w / histogram.length, x1 = (i + 1) * w / histogram.length;
        int bar = (int) (Math.log1p(histogram[i]) / top * h);
        g.fillRect(x0, h - bar, Math.max(1, x1 - x0), bar);
      }
    }
    // A sorted copy is drawn, so the shared vector keeps its own order.
    Vector<Node> sorted = new Vector<Node>(nodes);
    sorted.sort((a, b) -> Double.compare(a.x, b.x));
    g.setColor(Color.darkGray);
    for (int i = 1; i < sorted.size(); i++) {
      Node a = sorted.get(i - 1), b = sorted.get(i);
      g.drawLine(toPixelX(a.x), toPixelY(a.y), toPixelX(b.x), toPixelY(b.y));
    }
    for (Node n : sorted) {
      int s = n.size, x = toPixelX(n.x) - s / 2, y = toPixelY(n.y) - s / 2;
      int[] tx = { x, x + s / 2, x + s }, ty = { y + s, y, y + s };
      if (n.color != null) {
        g.setColor(n.color);
        if (n.shape == Node.SQUARE) g.fillRect(x, y, s, s);
        else if (n.shape == Node.TRIANGLE) g.fillPolygon(tx, ty, 3);
        else g.fillOval(x, y, s, s);
      }
      // The outline colour marks the selection. A node with a null colour gets only the outline.
      g.setColor(n == selected ? Color.black : Color.gray);
      if (n.shape == Node.SQUARE) g.drawRect(x, y, s, s);
      else if (n.shape == Node.TRIANGLE) g.drawPolygon(tx, ty, 3);
      else g.drawOval(x, y, s, s);
    }
  }
}
