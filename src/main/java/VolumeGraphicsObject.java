/*
 * Renders one data channel, selected by id, as a volume actor. The data flows from the
 * controller's image source through a component extraction, then a region-of-interest crop, then
 * one of two mappers. The constructor registers the object with the panel. VTKGO_Initialize wires
 * the crop, mappers, property and actor and adds the actor to the renderer. Each VTKGO_Update
 * re-reads the region, transfer-function nodes and scale from the controller. useMIP picks the
 * mapper and whether opacity comes from the nodes or is flat.
 */
import fm3d.util.VtkJPanel;

import java.util.Vector;

import vtk.vtkColorTransferFunction;
import vtk.vtkExtractVOI;
import vtk.vtkFixedPointVolumeRayCastMapper;
import vtk.vtkImageExtractComponents;
import vtk.vtkPiecewiseFunction;
import vtk.vtkSmartVolumeMapper;
import vtk.vtkVolume;
import vtk.vtkVolumeProperty;

/**
 * Shows one data channel (id) as a volume actor: image source, then component extraction, then the
 * region of interest, then either the smart volume mapper or the MIP ray cast mapper, picked from
 * useMIP.
 */
class VolumeGraphicsObject implements VtkJPanel.VTKGO_InitializeListener,
		VtkJPanel.VTKGO_UpdateListener {
	private VtkJPanel panel;
	private DataController controller;
	private int id;

	protected ImageJ2vtk volume;

	protected vtkImageExtractComponents component = new vtkImageExtractComponents();

	protected vtkExtractVOI region = new vtkExtractVOI();

	protected vtkPiecewiseFunction opacity = new vtkPiecewiseFunction();

	protected vtkColorTransferFunction color = new vtkColorTransferFunction();

	protected vtkVolumeProperty property = new vtkVolumeProperty();

	protected vtkSmartVolumeMapper mapper = new vtkSmartVolumeMapper();

	protected vtkVolume actor = new vtkVolume();

	/**
	 * Set up once in the constructor for maximum-intensity blending with cropping off; switching
	 * modes only changes which mapper the actor holds.
	 */
	protected vtkFixedPointVolumeRayCastMapper volumeRayCastMapper = new vtkFixedPointVolumeRayCastMapper();


	/**
	 * Read by VTKGO_Initialize, VTKGO_Update and setupColorTransferFunction, so a change through
	 * SetUseMIP takes effect on the next of those calls.
	 */
	protected boolean useMIP = false;

	public VolumeGraphicsObject(VtkJPanel panel, DataController controller,
			int id) {
		this.panel = panel;
		this.controller = controller;
		this.id = id;

		volumeRayCastMapper.SetBlendModeToMaximumIntensity();
		volumeRayCastMapper.CroppingOff();

		// The controller must already hold a source and a component index for this id when the
		// object is constructed.
		volume = controller.getImageSource(id);
		component.SetInputData(volume.getOutput());
		component.SetComponents(controller.getComponent(id));
		component.Update();

		panel.addInitializeListener(this);
		panel.addUpdateListener(this);
	}

	/**
	 * Detaches the panel callbacks only; the actor leaves the renderer through
	 * VTKGO_RendererLocked.
	 */
	protected void remove() {
		panel.removeInitializeListener(this);
		panel.removeUpdateListener(this);
	}

	protected void finalize() throws Throwable {
		panel.removeInitializeListener(this);
		panel.removeUpdateListener(this);
		super.finalize();
	}

	public void VTKGO_RendererLocked(VtkJPanel panel, Object value) {
		panel.getRenderer().RemoveActor(actor);
	}

	public int VTKGO_Initialize(VtkJPanel panel) {

		int[] desired = calcROI();
		region.SetInputConnection(component.GetOutputPort());
		region.SetSampleRate(1, 1, 1);
		region.SetVOI(desired);

		// With clamping off, scalars outside the first and last points get zero opacity instead of
		// the end values.
		opacity.ClampingOff();
		setupColorTransferFunction();

		if(useMIP) {
			opacity.AddPoint( 0.0, 1.0 );
			opacity.AddPoint( 255.0, 1.0 );
		}

		// Create properties, mappers, volume actors, and ray cast function.
		property.SetInterpolationTypeToLinear();
		property.SetColor(color);
		property.SetScalarOpacity(opacity);
		property.SetAmbient(0.2);
		property.SetDiffuse(0.4);
		property.SetSpecular(0.5);
		property.SetSpecularPower(250);

		// Both mappers read the cropped output, so switching between them needs no reconnection.
		mapper.SetInputConnection(region.GetOutputPort());
		volumeRayCastMapper.SetInputConnection(region.GetOutputPort());
		if(!useMIP)
			actor.SetMapper(mapper);
		else
			actor.SetMapper(volumeRayCastMapper);
		actor.SetProperty(property);
		actor.SetScale(controller.getScaleFactors());
		actor.PickableOn();
		panel.getRenderer().AddViewProp(actor);

		return 1;
	}

	public int VTKGO_Update(VtkJPanel panel) {
		// A hidden actor skips the whole refresh; region and transfer-function changes are picked
		// up once it is visible again.
		if(actor.GetVisibility() == 0)
			return 1;
			
		if(!useMIP)
			actor.SetMapper(mapper);
		else
			actor.SetMapper(volumeRayCastMapper);
			
		// When the region changes, the extracted block keeps its index coordinates, so it stays
		// where it sat in the full volume and the actor does not move.
		int[] desired = calcROI();
		int[] current = region.GetVOI();
		if (current[0] != desired[0] || current[1] != desired[1]
				|| current[2] != desired[2] || current[3] != desired[3]
				|| current[4] != desired[4] || current[5] != desired[5]) {
			region.SetVOI(desired);
		}

		// setupColorTransferFunction only adds points, so both functions are emptied first;
		// otherwise old nodes would pile up each frame.
		opacity.RemoveAllPoints();
		color.RemoveAllPoints();

		setupColorTransferFunction();
		if(useMIP) {
			opacity.AddPoint( 0.0, 1.0 );
			opacity.AddPoint( 255.0, 1.0 );
		}

		actor.SetScale(controller.getScaleFactors());
		actor.GetProperty().SetScalarOpacity(opacity);

		return 1;
	}

	/**
	 * Scales each fraction by the extent's span (max minus min) and truncates. For example, an x
	 * extent of 0..511 with fractions 0.25 and 0.5 gives 127 and 255.
	 */
	private int[] calcROI() {
		double[] fractions = controller.getVolumeOfInterest();
		int desired[] = new int[6];
		int[] extent = volume.getOutput().GetExtent();
		int imageWidth = extent[1] - extent[0];
		int imageLength = extent[3] - extent[2];
		int imageHeight = extent[5] - extent[4];
		desired[0] = (int) (imageWidth * fractions[0]);
		desired[1] = (int) (imageWidth * fractions[1]);
		desired[2] = (int) (imageLength * fractions[2]);
		desired[3] = (int) (imageLength * fractions[3]);
		desired[4] = (int) (imageHeight * fractions[4]);
		desired[5] = (int) (imageHeight * fractions[5]);
		return desired;
	}

	/**
	 * Colour channels are scaled from 0..255 to 0..1; for example, 128 becomes about 0.502. A node
	 * with no colour still adds an opacity point. In MIP mode the node y values are ignored.
	 */
	private void setupColorTransferFunction() {
		Vector<Node> v = controller.getColorTransferFunction(id);
		for(int i = 0; i < v.size(); i++) {
			Node node = v.get(i);
			if(node.color != null) {
				double r = node.color.getRed() / 255.0;
				double g = node.color.getGreen() / 255.0;
				double b = node.color.getBlue() / 255.0;
				color.AddRGBPoint(node.x, r, g, b);
			}
			if(!useMIP)
				opacity.AddPoint(node.x, node.y);
		}
	}

	public void SetUseMIP( boolean b ) {
		useMIP = b;
	}

	public vtkColorTransferFunction GetColorTransferFunction() {
		return color;
	}

}
