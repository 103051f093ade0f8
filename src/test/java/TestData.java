import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** Test helpers: a small stack saved as TIFF, a shown window, the event thread and buttons. */
class TestData {
	interface Step {
		void run() throws Exception;
	}

	/** An RGB stack of 40 x 40 x 10 voxels of 0.5 x 1 x 1 µm: red 10 z, green 4 x, blue 5 y. */
	static String rgbStack() throws IOException {
		ImageStack stack = new ImageStack(40, 40);
		for (int z = 0; z < 10; z++) {
			ColorProcessor slice = new ColorProcessor(40, 40);
			for (int y = 0; y < 40; y++)
				for (int x = 0; x < 40; x++)
					slice.set(x, y, (10 * z << 16) | (4 * x << 8) | 5 * y);
			stack.addSlice(slice);
		}
		return save(new ImagePlus("rgb", stack), 0.5);
	}

	static String save(ImagePlus image, double pixelWidth) throws IOException {
		image.getCalibration().pixelWidth = pixelWidth;
		File file = File.createTempFile("stack", ".tif");
		file.deleteOnExit();
		IJ.saveAsTiff(image, file.getPath());
		return file.getPath();
	}

	static JFrame show(Component component) {
		JFrame frame = new JFrame();
		frame.add(component);
		frame.setSize(400, 400);
		frame.setVisible(true);
		return frame;
	}

	/** Runs a step on the event thread, as Swing and the VTK views want, and rethrows its failure. */
	static void onEventThread(Step step) throws Throwable {
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					step.run();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			if (c instanceof Container && button((Container) c, text) != null)
				return button((Container) c, text);
		}
		return null;
	}
}
