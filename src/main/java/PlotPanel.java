import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

import vtk.vtkPolyDataMapper;
import vtk.vtkSplineWidget;

/**
 * Plots the color and height data along the spline against the distance along it.
 */
public class PlotPanel extends JPanel {

  private static final int MARGIN = 30;
  private static final Color[] COLORS = {Color.RED, Color.BLUE};
  private static final String[] LABELS = {"colour", "height"};

  /** Distance along the spline at each sampled point; null when there is no graph. */
  double[] distance;
  /** values[0] is the color data, values[1] the height data, one entry per point. */
  double[][] values;

  public PlotPanel() {
    setPreferredSize(new Dimension(400, 200));
    setBackground(Color.WHITE);
  }

  /**
   * Samples the two mappers' data along the spline and replaces the last graph. With no spline
   * the graph is cleared.
   */
  public void setUpGraph(vtkSplineWidget spline, vtkPolyDataMapper colorMapper,
                         vtkPolyDataMapper heightMapper) {
    distance = null;
    values = null;
    if (spline != null) {
      double[][] rows = SplineExportWriter.sample(spline,
          new vtkPolyDataMapper[] {colorMapper, heightMapper});
      distance = new double[rows.length];
      values = new double[2][rows.length];
      for (int i = 0; i < rows.length; i++) {
        if (i > 0) {
          double dx = rows[i][0] - rows[i - 1][0];
          double dy = rows[i][1] - rows[i - 1][1];
          double dz = rows[i][2] - rows[i - 1][2];
          distance[i] = distance[i - 1] + Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        values[0][i] = rows[i][3];
        values[1][i] = rows[i][4];
      }
    }
    repaint();
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (distance == null) {
      return;
    }
    int w = getWidth() - 2 * MARGIN, h = getHeight() - 2 * MARGIN;
    g.setColor(Color.BLACK);
    g.drawLine(MARGIN, MARGIN + h, MARGIN + w, MARGIN + h);
    g.drawLine(MARGIN, MARGIN, MARGIN, MARGIN + h);
    g.drawString("distance", MARGIN + w - 50, MARGIN + h + 20);
    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    for (double[] line : values) {
      for (double v : line) {
        min = Math.min(min, v);
        max = Math.max(max, v);
      }
    }
    g.drawString(String.format("%.3g", max), 2, MARGIN);
    g.drawString(String.format("%.3g", min), 2, MARGIN + h);
    double xScale = w / distance[distance.length - 1];
    double yScale = h / (max - min);
    for (int k = 0; k < values.length; k++) {
      g.setColor(COLORS[k]);
      g.drawString(LABELS[k], MARGIN + 10 + 60 * k, MARGIN - 10);
      for (int i = 1; i < distance.length; i++) {
        g.drawLine(MARGIN + (int) (distance[i - 1] * xScale),
                   MARGIN + h - (int) ((values[k][i - 1] - min) * yScale),
                   MARGIN + (int) (distance[i] * xScale),
                   MARGIN + h - (int) ((values[k][i] - min) * yScale));
      }
    }
  }
}
