/*
 * Shows a data cut plane in 3D: the plane is probed against a height volume, warped along its
 * normals by the height values, and colored by a second volume through a shared color map.
 * setColorSource and setHeightSource must run before setCutPlane, which builds the whole pipeline,
 * replaces the previous actors, places a new spline widget on the plane and renders. The spline
 * and the two plane mappers built there are then handed to the plot panel (the 'u' key) and to the
 * export writer. Interactor observers route key presses and mouse motion to methods of this class
 * by name.
 */
import fm3d.util.VtkJPanel;

import java.io.File;
import java.io.IOException;

import vtk.vtkActor;
import vtk.vtkCamera;
import vtk.vtkColorTransferFunction;
import vtk.vtkCubeAxesActor2D;
import vtk.vtkImageAlgorithm;
import vtk.vtkImageData;
import vtk.vtkImageToStructuredPoints;
import vtk.vtkLineSource;
import vtk.vtkMatrix4x4;
import vtk.vtkMergeFilter;
import vtk.vtkPlaneSource;
import vtk.vtkPointPicker;
import vtk.vtkPolyDataMapper;
import vtk.vtkPolyDataNormals;
import vtk.vtkProbeFilter;
import vtk.vtkProperty;
import vtk.vtkScalarBarActor;
import vtk.vtkSplineWidget;
import vtk.vtkTransform;
import vtk.vtkTransformPolyDataFilter;
import vtk.vtkWarpScalar;
import vtk.vtkWindowToImageFilter;

/**
 * Panel showing a cut plane warped by a height source and colored by a color
 * source, with a spline widget for sampling data along a path.
 */
class MagicCutPlanePanel extends VtkJPanel {

  protected vtkImageToStructuredPoints colorSource, heightSource;
  private double heightScale = .5;
  /**
   * Multiplied with heightScale to give the warp factor, for example 0.5 × 0.001 = 0.0005 by
   * default.
   */
  private static double HEIGHT_SCALE_FUDGE_FACTOR = .001;
  protected vtkColorTransferFunction colorMap;
  protected vtkScalarBarActor legendact;
  protected vtkCubeAxesActor2D planeaxesact;
  protected vtkActor warpact;

  private vtkLineSource lineSource;
  private vtkActor lineActor;
  private int numPoints;
  private double[] point1, point2;
  private vtkProbeFilter heightProbe;
  private vtkPolyDataMapper warpmap, colorPlaneMapper;
  private vtkActor colorPlaneActor;
  private vtkPolyDataMapper heightPlaneMapper;
  private vtkActor endPoint1;
  private vtkActor endPoint2;
  private PlotPanel plotPanel;
  private vtkSplineWidget spline;

  private final double[] BACKGROUNDCOLOR = {
      .3, .3, .6};
  private int lastX, lastY;

  /**
   *
   *
   * @param plotPanel PlotPanel
   * @param isStereo boolean
   */
  public MagicCutPlanePanel(PlotPanel plotPanel, boolean isStereo) {
    this.plotPanel = plotPanel;
    // The VTK Java binding calls the methods named here on this object whenever the interactor
    // raises those events.
    getInteractor().AddObserver("KeyPressEvent", this, "keyPressed");
    getInteractor().AddObserver("MouseMoveEvent", this, "mouseMoved");
    getInteractor().SetSize(292, 266);
    numPoints = 0;
    // numPoints is 0 at this point, so this call returns at once without drawing anything.
    setUpLine();

    this.getRenderer().SetBackground(BACKGROUNDCOLOR);
    this.getInteractor().SetPicker(new vtkPointPicker());

    if (isStereo) {
      this.getRenderWindow().SetStereoCapableWindow(1);
      this.getRenderWindow().SetStereoTypeToCrystalEyes();
      this.getRenderWindow().StereoRenderOn();
    }
  }

  /**
   * spline and the two plane mappers are only set by setCutPlane, so that must have run first. The
   * mappers are passed in height-then-color order.
   */
  public void exportDataAlongSpline(File file, vtkActor cutPlane, String[] names) throws
      IOException {
    vtkPolyDataMapper[] mappers = {
        heightPlaneMapper, colorPlaneMapper};
    SplineExportWriter.write(file, spline, cutPlane, mappers, names);
  }

  public void keyPressed() {
    if ( (this.getInteractor().GetKeyCode() == 'u')) {
      captureGraph();
    }
  }

  /**
   * setHeightScale
   *
   * @param scale double
   * @return double
   */
  public double setHeightScale(double scale) {
    // Zero or negative scales are ignored and the current value is returned: with the default,
    // setHeightScale(-2) returns 0.5. The new scale only affects the warp built by the next
    // setCutPlane call.
    if (scale > 0) {
      heightScale = scale;
    }
    return heightScale;
  }

  public double getHeightScale() {
    return heightScale;
  }

  /** Captures a graph of the data along the spline. */
  public void captureGraph() {
    plotPanel.setUpGraph(spline, colorPlaneMapper, heightPlaneMapper);
  }

  /** Records the last mouse position. */
  public void mouseMoved() {
    // Stores the interactor's display coordinates of the most recent mouse event.
    lastX = this.getInteractor().GetEventPosition()[0];
    lastY = this.getInteractor().GetEventPosition()[1];
  }

  /** This method creates a line between the two points upon request. */
  private void setUpLine() {
    // Two endpoints are needed before a line can be drawn. Once there are enough, the old line and
    // endpoint actors are removed first so that redrawing never stacks duplicates.
    if (numPoints < 2) {
      return; //don't draw if you don't know what to draw yet!
    }
    this.getCanvas().GetRenderer().RemoveActor(lineActor);
    this.getCanvas().GetRenderer().RemoveActor(endPoint1);
    this.getCanvas().GetRenderer().RemoveActor(endPoint2);
    lineSource = new vtkLineSource();
    lineSource.SetResolution(30);
    lineSource.SetPoint1(point1);
    lineSource.SetPoint2(point2);

    vtkPolyDataMapper lineMapper = new vtkPolyDataMapper();
    lineMapper.SetInputConnection(lineSource.GetOutputPort());
    lineActor = new vtkActor();
    lineActor.SetMapper(lineMapper);
    this.getCanvas().GetRenderer().AddActor(lineActor);
  }

  /**
   * updatePipeline
   *
   * @return int
   */
  public synchronized int updatePipeline() {
    // The background is set again after the parent update so it always ends up with this panel's
    // color.
    super.updatePipeline();
    this.getRenderer().SetBackground(BACKGROUNDCOLOR);
    this.repaint();
    return 1;
  }

  /**
   * setColorMap
   *
   * @param map vtkColorTransferFunction
   */
  public void setColorMap(vtkColorTransferFunction map) {
    this.colorMap = map;
  }

  public vtkColorTransferFunction getColorMap() {
    return this.colorMap;

  }

  /**
   * setColorSource
   *
   * @param s vtkImageData
   */
  public void setColorSource(vtkImageData s) {
    // Each call builds a new wrapper. The output spacing is forced to (1, 1, 3), which stretches z
    // threefold relative to x and y for the probes in setCutPlane.
    colorSource = new vtkImageToStructuredPoints();
    colorSource.SetInputData(s);
    colorSource.Update();
    colorSource.GetOutput().SetSpacing(1, 1, 3);
  }

  public vtkImageAlgorithm getColorSource() {
    return colorSource;
  }

  /**
   * setHeightSource
   *
   * @param s vtkImageData
   */
  public void setHeightSource(vtkImageData s) {
    heightSource = new vtkImageToStructuredPoints();
    heightSource.SetInputData(s);
    heightSource.Update();
    heightSource.GetOutput().SetSpacing(1, 1, 3);
  }

  public vtkImageAlgorithm getHeightSource() {
    return heightSource;
  }

  /**
   * Sets the cutting plane for the surface views.
   *
   * @param planeAct vtkActor
   * @param planeSrc vtkPlaneSource
   * @param colorTransFunc vtkColorTransferFunction
   */
  public void setCutPlane(vtkActor planeAct, vtkPlaneSource planeSrc,
                          vtkColorTransferFunction colorTransFunc, double[] dataScales,
                          boolean keepCamera) {

    // Removes the actors from any earlier plane so that repeated calls replace the scene rather
    // than adding to it.
    this.getRenderer().RemoveActor(colorPlaneActor);
    this.getRenderer().RemoveActor(warpact);
    this.getRenderer().RemoveActor(legendact);
    this.getRenderer().RemoveActor(planeaxesact);
    vtkTransformPolyDataFilter planeFilt = new vtkTransformPolyDataFilter();
    planeFilt.SetInputConnection(planeSrc.GetOutputPort());
    vtkTransform planeTrans = new vtkTransform();
    planeTrans.SetMatrix(planeAct.GetMatrix());
    // PostMultiply makes the following Scale apply after the actor's matrix, so a point is first
    // placed as the actor shows it and then divided per axis by dataScales. This maps it into the
    // volumes' sampling space; for example, dataScales {2, 2, 1} halves x and y. Every entry must
    // be nonzero.
    planeTrans.PostMultiply();
    planeTrans.Scale( (1.0 / dataScales[0]), (1.0 / dataScales[1]),
                     (1.0 / dataScales[2]));
    double[] origin = planeSrc.GetOrigin(); //Find the corner points for the axes
    planeSrc.GetCenter(); //of the xy extents and find the xy
    double[] point1 = planeSrc.GetPoint1(); //extents for the planeaxes below.
    double[] point2 = planeSrc.GetPoint2();
    origin = planeTrans.TransformPoint(origin);
    point1 = planeTrans.TransformPoint(point1);
    point2 = planeTrans.TransformPoint(point2);
    // Length of the plane's first edge in that space, used as the x axis extent: origin (0, 0, 0)
    // and point1 (3, 4, 0) give 5. yrange does the same with point2.
    double xrange = Math.sqrt( (point1[0] - origin[0]) * (point1[0] - origin[0]) +
                              (point1[1] - origin[1]) * (point1[1] - origin[1]) +
                              (point1[2] - origin[2]) * (point1[2] - origin[2]));
    double yrange = Math.sqrt( (point2[0] - origin[0]) * (point2[0] - origin[0]) +
                              (point2[1] - origin[1]) * (point2[1] - origin[1]) +
                              (point2[2] - origin[2]) * (point2[2] - origin[2]));
    planeFilt.SetTransform(planeTrans);
    planeFilt.Update();
    // The height volume is sampled at the plane's points, so the probe output carries height
    // values as scalars over the plane geometry.
    heightProbe = new vtkProbeFilter();
    heightProbe.SetSourceConnection(heightSource.GetOutputPort());
    heightProbe.SetInputConnection(planeFilt.GetOutputPort());
    heightProbe.Update();
    vtkPolyDataNormals warpnorm = new vtkPolyDataNormals();
    warpnorm.SetInputConnection(heightProbe.GetOutputPort());
    warpnorm.FlipNormalsOn();
    warpnorm.Update();
    // Displaces each point along its flipped normal by its height value times heightScale ×
    // HEIGHT_SCALE_FUDGE_FACTOR.
    vtkWarpScalar warp = new vtkWarpScalar();
    warp.SetInputConnection(warpnorm.GetOutputPort());
    warp.SetScaleFactor(heightScale * HEIGHT_SCALE_FUDGE_FACTOR);

    // The color volume is sampled on the same, unwarped plane, so its points correspond one to one
    // with those of the height probe.
    vtkProbeFilter colorProbe = new vtkProbeFilter();
    colorProbe.SetSourceConnection(colorSource.GetOutputPort());
    colorProbe.SetInputConnection(planeFilt.GetOutputPort());
    colorProbe.Update();
    // Combines the color scalars with the warped geometry, so the surface is shaped by height but
    // colored by the color source.
    vtkMergeFilter mergefilt = new vtkMergeFilter();
    mergefilt.SetScalarsConnection(colorProbe.GetOutputPort());
    mergefilt.SetGeometryConnection(warp.GetOutputPort());
    mergefilt.Update(); //Done merging

    /*Undo the plane transformation so the output is back in the
      coordinates of the displayed plane. */
    vtkTransform undotrans = new vtkTransform();
    // The inverse of planeTrans maps results from volume space back onto the plane as displayed.
    // The same inverse is reused for the height and color planes below.
    vtkMatrix4x4 ipm = new vtkMatrix4x4();
    planeTrans.GetInverse(ipm);
    undotrans.SetMatrix(ipm);
    vtkTransformPolyDataFilter undofilt = new vtkTransformPolyDataFilter();
    undofilt.SetInputConnection(mergefilt.GetOutputPort());
    undofilt.SetTransform(undotrans);
    undofilt.Update();
    vtkPolyDataNormals norms = new vtkPolyDataNormals();
    norms.SetInputConnection(undofilt.GetOutputPort());
    norms.SetFeatureAngle(80); //Edges sharper than 80 degrees count as
    norms.Update(); //feature edges.

    // Scalar range of the probed height data. It is passed to the z axis as max then min.
    double[] r = heightProbe.GetOutput().GetScalarRange();

    this.colorMap = colorTransFunc;

    /*Map the height-probed plane (colored but not warped out in Z) */
    vtkTransformPolyDataFilter heightFilt = new vtkTransformPolyDataFilter();
    heightFilt.SetInputConnection(heightProbe.GetOutputPort());
    heightFilt.SetTransform(undotrans);
    heightFilt.Update();
    // This mapper is never attached to an actor here; it is kept for the plot panel and for
    // export.
    this.heightPlaneMapper = new vtkPolyDataMapper();
    this.heightPlaneMapper.SetInputConnection(heightFilt.GetOutputPort());
    this.heightPlaneMapper.SetColorModeToMapScalars();
    this.heightPlaneMapper.SetLookupTable(this.colorMap);
    this.heightPlaneMapper.ScalarVisibilityOn();
    this.heightPlaneMapper.UseLookupTableScalarRangeOn();

    /*Map the color-probed plane */
    vtkTransformPolyDataFilter colorFilt = new vtkTransformPolyDataFilter();
    colorFilt.SetInputConnection(colorProbe.GetOutputPort());
    colorFilt.SetTransform(undotrans);
    colorFilt.Update();
    // Both plane mappers, and warpmap below, use the color map's own range, so the same scalar
    // gets the same color in every view and in the legend.
    this.colorPlaneMapper = new vtkPolyDataMapper();
    this.colorPlaneMapper.SetInputConnection(colorFilt.GetOutputPort());
    this.colorPlaneMapper.SetColorModeToMapScalars();
    this.colorPlaneMapper.SetLookupTable(this.colorMap);
    this.colorPlaneMapper.ScalarVisibilityOn();
    this.colorPlaneMapper.UseLookupTableScalarRangeOn();

    /*Set up a colored actor and a property for it */
    colorPlaneActor = new vtkActor();
    // colorPlaneActor is the flat, color-probed plane. It is added to the scene, and the spline
    // widget below is placed on it.
    colorPlaneActor.SetMapper(colorPlaneMapper);
    vtkProperty colorPlaneProperty = new vtkProperty();
    colorPlaneProperty.SetAmbient(.6);
    colorPlaneProperty.SetDiffuse(.3);
    colorPlaneActor.SetProperty(colorPlaneProperty);

    this.warpmap = new vtkPolyDataMapper();
    this.warpmap.SetInputConnection(norms.GetOutputPort());
    this.warpmap.SetColorModeToMapScalars();
    this.warpmap.SetLookupTable(this.colorMap);
    this.warpmap.ScalarVisibilityOn();
    this.warpmap.UseLookupTableScalarRangeOn();
    vtkProperty warpProperty = new vtkProperty();
    warpProperty.SetAmbient(.2);
    warpProperty.SetDiffuse(.7);
    this.warpact = new vtkActor();
    this.warpact.SetMapper(this.warpmap);
    this.warpact.SetProperty(warpProperty);
    this.legendact = new vtkScalarBarActor();
    this.legendact.SetOrientationToVertical();
    this.legendact.SetLookupTable(warpmap.GetLookupTable());
    this.legendact.SetTitle("Color Source Intensity");
    this.legendact.SetNumberOfLabels(3);
    // The second orientation call wins, so the legend is drawn horizontally near the bottom,
    // spanning 80% of the width.
    this.legendact.SetOrientationToHorizontal();
    this.legendact.SetPosition(.1, .1);
    this.legendact.SetWidth(.8);
    this.legendact.SetHeight(.1);
    this.planeaxesact = new vtkCubeAxesActor2D();
    this.planeaxesact.ScalingOff();
    this.planeaxesact.SetInputConnection(norms.GetOutputPort());
    this.planeaxesact.SetCamera(this.getRenderer().GetActiveCamera());
    this.planeaxesact.SetZLabel("Height Source Intensity");
    this.planeaxesact.SetFontFactor(1.3);
    // The z labels are given as the larger then the smaller value of the probed height range, so
    // the axis reads max to min.
    this.planeaxesact.SetRanges(0, xrange, 0, yrange, Math.max(r[1], r[0]),
                                Math.min(r[1], r[0]));
    this.planeaxesact.UseRangesOn();
    this.planeaxesact.SetInertia(150);
    if (!keepCamera) {
      // Looks at the warped surface along +z from one unit below its center and rolls by -90
      // degrees. Dolly with a factor below 1 moves the camera away from the focal point.
      // ResetCamera at the end keeps this view direction but refits the distance to the scene.
      double[] wCenter = warpact.GetCenter();
      vtkCamera cam = getRenderer().GetActiveCamera();
      cam.SetClippingRange(.1, 500);
      cam.SetFocalPoint(wCenter);
      cam.SetPosition(wCenter[0], wCenter[1], wCenter[2] - 1.0);
      cam.Roll( -90);
      cam.Dolly(.01);
    }

    // The old widget is switched off before it is replaced, so it no longer reacts to the
    // interactor.
    if(spline != null)
	spline.Off();

    double[] pCenter = colorPlaneActor.GetCenter();
    // Projection normal 2 is the z axis, so the spline is held flat at the z of the color plane's
    // center, within the bounds of that actor.
    spline = new vtkSplineWidget();
    spline.SetInteractor(this.getInteractor());
    spline.SetProjectionPosition(pCenter[2]);
    spline.SetProjectionNormal(2);
    spline.SetProp3D(colorPlaneActor);
    spline.PlaceWidget();
    spline.ProjectToPlaneOn();
    spline.On();

    this.getRenderer().AddActor(colorPlaneActor);
    this.getRenderer().AddActor(this.warpact);
    this.getRenderer().AddActor(this.legendact);
    this.getRenderer().AddActor(this.planeaxesact);
    // Keeping the camera only refreshes its clipping range for the new geometry, while a full
    // reset refits the view.
    if (keepCamera)
      this.getRenderer().ResetCameraClippingRange();
    else
      this.getRenderer().ResetCamera();
    this.getCanvas().Render();

  }

  /**
   * getImage
   *
   * @return vtkWindowToImageFilter
   */
  public vtkWindowToImageFilter getImage() { //returns image of a screenshot
    // The filter is returned without Update, so callers must update it to capture the current
    // window contents.
    vtkWindowToImageFilter w2i = new vtkWindowToImageFilter();
    w2i.SetInput(this.getCanvas().GetRenderWindow());
    return w2i;
  }
}
