import ij.IJ;
import ij.ImagePlus;
import ij.measure.Calibration;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import vtk.vtkUnsignedCharArray;

/**
 * Opens a stack with ImageJ and hands its channels to the views: one channel for gray, red, green
 * and blue for RGB. Holds the volume of interest and each channel's transfer function nodes.
 */
public class DataController {
	private static final String[] RGB_NAMES = { "red", "green", "blue" };

	private static final Color[] RGB_COLORS = { Color.red, Color.green, Color.blue };

	private ImageJ2vtk source;

	private Calibration calibration;

	/** xmin, xmax, ymin, ymax, zmin, zmax as fractions of the extent; the controls set them. */
	private double[] volumeOfInterest = { 0, 1, 0, 1, 0, 1 };

	private Vector<Vector<Node>> functions = new Vector<Vector<Node>>();

	public DataController(String fileName) throws IOException {
		ImagePlus imp = new File(fileName).isFile() ? IJ.openImage(fileName) : null;
		if (imp == null)
			throw new IOException("Can't read the stack " + fileName);
		calibration = imp.getCalibration();
		source = new ImageJ2vtk(imp);
		for (int id = 0; id < getNumberOfChannels(); id++) {
			Color color = getNumberOfChannels() == 1 ? Color.white : RGB_COLORS[id];
			Vector<Node> nodes = new Vector<Node>();
			nodes.add(new Node(0, 0, color));
			nodes.add(new Node(255, 1, color));
			functions.add(nodes);
		}
	}

	public int getNumberOfChannels() {
		return source.getOutput().GetNumberOfScalarComponents();
	}

	public String getChannelName(int id) {
		return getNumberOfChannels() == 1 ? "gray" : RGB_NAMES[id];
	}

	public ImageJ2vtk getImageSource(int id) {
		return source;
	}

	public int getComponent(int id) {
		return id;
	}

	public double[] getScaleFactors() {
		return new double[] { calibration.pixelWidth, calibration.pixelHeight,
				calibration.pixelDepth };
	}

	public double[] getVolumeOfInterest() {
		return volumeOfInterest;
	}

	/** The very vector that the channel's ColorFunctionPanel edits. */
	public Vector<Node> getColorTransferFunction(int id) {
		return functions.get(id);
	}

	/** The channel's 256-bin histogram. */
	public int[] getHistogram(int id) {
		byte[] data = ((vtkUnsignedCharArray) source.getOutput().GetPointData().GetScalars())
				.GetJavaArray();
		int[] histogram = new int[256];
		int channels = getNumberOfChannels();
		for (int i = id; i < data.length; i += channels)
			histogram[data[i] & 0xff]++;
		return histogram;
	}

	/** The bounds in µm of the block that the volume of interest keeps. */
	public double[] getBounds() {
		int[] extent = source.getOutput().GetExtent();
		double[] scale = getScaleFactors();
		double[] bounds = new double[6];
		for (int i = 0; i < 6; i++)
			bounds[i] = (int) (extent[i | 1] * volumeOfInterest[i]) * scale[i / 2];
		return bounds;
	}
}
