import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import vtk.vtkActor;
import vtk.vtkDataArray;
import vtk.vtkMatrix4x4;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkProbeFilter;
import vtk.vtkSplineWidget;

/**
 * Samples the mappers' data along a spline and writes it as a tab separated table.
 */
class SplineExportWriter {

  /**
   * Returns a row per spline point: x, y, z, then the value of each mapper's input there.
   */
  static double[][] sample(vtkSplineWidget spline, vtkPolyDataMapper[] mappers) {
    vtkPolyData path = new vtkPolyData();
    spline.GetPolyData(path);
    int n = (int) path.GetNumberOfPoints();
    double[][] rows = new double[n][3 + mappers.length];
    for (int i = 0; i < n; i++) {
      System.arraycopy(path.GetPoint(i), 0, rows[i], 0, 3);
    }
    for (int m = 0; m < mappers.length; m++) {
      vtkProbeFilter probe = new vtkProbeFilter();
      probe.SetInputData(path);
      probe.SetSourceConnection(mappers[m].GetInputConnection(0, 0));
      probe.Update();
      vtkDataArray values = probe.GetOutput().GetPointData().GetScalars();
      for (int i = 0; i < n; i++) {
        rows[i][3 + m] = values.GetTuple1(i);
      }
    }
    return rows;
  }

  /**
   * Writes a header of x, y, z and the names, then a line per spline point with its position
   * carried into the volume view by the cut plane's matrix.
   */
  static void write(File file, vtkSplineWidget spline, vtkActor cutPlane,
                    vtkPolyDataMapper[] mappers, String[] names) throws IOException {
    double[][] rows = sample(spline, mappers);
    PrintWriter out = new PrintWriter(new FileWriter(file));
    out.print("x\ty\tz");
    for (String name : names) {
      out.print("\t" + name);
    }
    out.println();
    vtkMatrix4x4 matrix = cutPlane.GetMatrix();
    for (double[] row : rows) {
      double[] p = matrix.MultiplyPoint(new double[] {row[0], row[1], row[2], 1});
      out.print(p[0] + "\t" + p[1] + "\t" + p[2]);
      for (int m = 3; m < row.length; m++) {
        out.print("\t" + row[m]);
      }
      out.println();
    }
    out.close();
  }
}
