/*
 * Each test loads a temporary TIFF through DataController and checks what the VTK side receives.
 * The first test shows a VolumePanel on the Swing event thread and edits one channel's transfer
 * function and the shared volume of interest. After updatePipeline it reads that channel's
 * opacity, colour, crop extent and actor bounds. The second test expects a 16-bit stack to become
 * a single 8-bit gray channel. The last expects a refusal, as an IOException, for a path that does
 * not exist and for a text file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ShortProcessor;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/** Each channel of a stack as a volume: its transfer function, its region and its file. */
public class VolumeGraphicsObjectTest {
	@Test
	public void aChannelsNodesReachItsColourAndOpacityAndItsRegionIsCroppedInPlace()
			throws Throwable {
		TestData.onEventThread(() -> {
			VolumePanel view = new VolumePanel(false, false);
			TestData.show(view);
			// The stack from rgbStack is 40 x 40 x 10 with a pixel width of 0.5, and channel 1
			// holds 4 x, so its values run from 0 to 156.
			DataController controller = new DataController(TestData.rgbStack());
			VolumeGraphicsObject green = new VolumeGraphicsObject(view, controller, 1);
			controller.getColorTransferFunction(1).add(new Node(100, 0.25, Color.yellow));
			controller.getColorTransferFunction(1).add(new Node(200, 0.75));
			// Entry 0 acts as the lower x fraction and entry 3 as the upper y fraction. For 0.5 of
			// 40 voxels the test expects x 19 to 39 and y 0 to 19, with z left at 0 to 9.
			controller.getVolumeOfInterest()[0] = 0.5;
			controller.getVolumeOfInterest()[3] = 0.5;
			view.updatePipeline();

			assertEquals(0.25, green.opacity.GetValue(100), 1e-9);
			assertEquals(0.75, green.opacity.GetValue(200), 1e-9);
			assertArrayEquals(new double[] { 1, 1, 0 }, green.GetColorTransferFunction().GetColor(100), 1e-2);
			// Scalar 0 lies below both added nodes, where the function still gives the channel's
			// own green.
			assertArrayEquals(new double[] { 0, 1, 0 }, green.GetColorTransferFunction().GetColor(0), 1e-9);
			assertArrayEquals(new int[] { 19, 39, 0, 19, 0, 9 }, green.region.GetVOI());
			// the cropped block stays where it sat: voxel 19 of 0.5 µm
			assertEquals(9.5, green.actor.GetBounds()[0], 1e-9);
		});
	}

	@Test
	public void aStackOfAnotherTypeIsMadeOneGrayChannel() throws Throwable {
		ImageStack stack = new ImageStack(8, 8);
		for (int z = 0; z < 3; z++)
			stack.addSlice(new ShortProcessor(8, 8));
		String file = TestData.save(new ImagePlus("16-bit", stack), 1);
		TestData.onEventThread(() -> {
			new VolumePanel(false, false);
			DataController controller = new DataController(file);
			assertEquals(1, controller.getNumberOfChannels());
			// The 16-bit samples come out as unsigned char, so the image is converted on load.
			assertEquals("unsigned char", controller.getImageSource(0).getOutput().GetScalarTypeAsString());
			assertEquals(Color.white, controller.getColorTransferFunction(0).get(0).color);
		});
	}

	@Test
	public void aMissingOrUnreadableFileIsRefused() throws IOException {
		File notAStack = File.createTempFile("not-a-stack", ".tif");
		notAStack.deleteOnExit();
		Files.writeString(notAStack.toPath(), "not an image");
		// fail(file) names whichever path was accepted without an exception.
		for (String file : new String[] { "/no/such/stack.tif", notAStack.getPath() }) {
			try {
				new DataController(file);
				fail(file);
			} catch (IOException expected) {
			}
		}
	}
}
