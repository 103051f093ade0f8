import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageConverter;

import vtk.vtkImageData;
import vtk.vtkUnsignedCharArray;

/**
 * Turns an ImageJ stack into vtkImageData: extent 0..width-1, 0..height-1, 0..slices-1, spacing 1,
 * unsigned char scalars with one component for an 8-bit stack and three (red, green, blue) for an
 * RGB stack. A stack of another type is made 8-bit first.
 */
public class ImageJ2vtk {
	private vtkImageData output = new vtkImageData();

	public ImageJ2vtk(ImagePlus imp) {
		if (imp.getType() != ImagePlus.GRAY8 && imp.getType() != ImagePlus.COLOR_RGB)
			new ImageConverter(imp).convertToGray8();
		boolean rgb = imp.getType() == ImagePlus.COLOR_RGB;
		int components = rgb ? 3 : 1;
		ImageStack stack = imp.getStack();
		int size = imp.getWidth() * imp.getHeight();
		byte[] data = new byte[size * stack.getSize() * components];
		for (int z = 0; z < stack.getSize(); z++) {
			Object pixels = stack.getPixels(z + 1);
			if (!rgb) {
				System.arraycopy(pixels, 0, data, z * size, size);
				continue;
			}
			int[] argb = (int[]) pixels;
			for (int i = 0; i < size; i++) {
				int at = (z * size + i) * 3;
				data[at] = (byte) (argb[i] >> 16);
				data[at + 1] = (byte) (argb[i] >> 8);
				data[at + 2] = (byte) argb[i];
			}
		}
		vtkUnsignedCharArray scalars = new vtkUnsignedCharArray();
		scalars.SetNumberOfComponents(components);
		scalars.SetJavaArray(data);
		output.SetDimensions(imp.getWidth(), imp.getHeight(), stack.getSize());
		output.GetPointData().SetScalars(scalars);
	}

	public vtkImageData getOutput() {
		return output;
	}
}
