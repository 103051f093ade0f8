/*
 * Starts the whole application once on the event thread and keeps its DataPanel in a static field,
 * so every test works on the same window, controller and views. The tests click buttons, set
 * spinners and dispatch synthetic key and mouse events as a user would. They then read state back
 * from the renderers, actors and written files. Because this state is shared, the tests that
 * change the volume of interest or MIP set them back before they end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import vtk.vtkCamera;
import vtk.vtkCanvas;
import vtk.vtkDataSet;
import vtk.vtkInteractorStyleTrackballActor;
import vtk.vtkPlaneSource;
import vtk.vtkRenderer;

/** The start and the controls, as a user runs them, on a small RGB stack. */
public class MainTest {
	static DataPanel dataPanel;

	@BeforeClass
	public static void start() throws Throwable {
		String stack = TestData.rgbStack();
		// Main.start returns the DataPanel it built, which gives the tests a way into the controls
		// and views.
		TestData.onEventThread(() -> dataPanel = Main.start(new String[] { stack }));
	}

	@Test
	public void theWindowHoldsAVolumePerChannelInMicronsThePlaneAndTheAxes() {
		vtkRenderer renderer = dataPanel.volumePanel.getRenderer();
		assertEquals(3, renderer.GetVolumes().GetNumberOfItems());
		assertNotEquals(0, renderer.GetActors().IsItemPresent(dataPanel.volumePanel.getPlaneActor()));
		assertNotEquals(0, renderer.GetViewProps().IsItemPresent(dataPanel.volumePanel.getAxes()));
		// These are the blue channel's volume bounds in µm. The x bound 19.5 is 39 voxels of 0.5
		// µm.
		assertArrayEquals(new double[] { 0, 19.5, 0, 39, 0, 9 },
				dataPanel.volumes[2].actor.GetBounds(), 1e-9);
	}

	@Test
	public void aMissingFileOrNoneIsRefusedWithOneLineAndStatusOne() throws Exception {
		// A missing file fails in the DataController constructor, and an empty argument list fails
		// in the usage check. Both surface as IOException.
		for (String[] args : new String[][] { { "/no/such/stack.tif" }, {} }) {
			try {
				Main.start(args);
				fail();
			} catch (IOException expected) {
			}
		}
		// main ends with System.exit(1), so it runs in a child JVM, keeping the test JVM alive. It
		// gets the same class path and library path, so VTK's native libraries load there too.
		Process main = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"), "Main",
				"/no/such/stack.tif").start();
		assertEquals(1, main.waitFor());
		// Only the exception's message is printed, so standard error holds exactly one line.
		assertEquals(1, new String(main.getErrorStream().readAllBytes()).trim().split("\n").length);
	}

	@Test
	public void keyEInTheVolumeViewSwitchesThePlaneModeAndTheBoxFollows() throws Throwable {
		TestData.onEventThread(() -> {
			vtkCanvas canvas = dataPanel.volumePanel.getCanvas();
			canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_E, 'e'));
			assertTrue(dataPanel.volumePanel.getMoveCutPlane());
			assertTrue(dataPanel.moveCutPlaneBox.isSelected());
			assertTrue(dataPanel.volumePanel.getInteractor().GetInteractorStyle() instanceof vtkInteractorStyleTrackballActor);
			// A second press returns to the first mode, leaving the shared window in the state the
			// other tests expect.
			canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_E, 'e'));
			assertFalse(dataPanel.moveCutPlaneBox.isSelected());
		});
	}

	@Test
	public void theMouseWheelMovesThePlaneAlongItsNormal() throws Throwable {
		TestData.onEventThread(() -> {
			vtkCanvas canvas = dataPanel.volumePanel.getCanvas();
			vtkPlaneSource plane = dataPanel.volumePanel.getPlaneSource();
			double[] origin = plane.GetOrigin(), normal = plane.GetNormal();
			canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 50, 50,
					0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
			double[] moved = plane.GetOrigin();
			for (int i = 0; i < 3; i++)
				assertEquals(2 * normal[i], Math.abs(moved[i] - origin[i]), 1e-9);
		});
	}

	@Test
	public void mipSwitchesEveryChannelToMaximumIntensityAndBack() throws Throwable {
		TestData.onEventThread(() -> {
			// The box is toggled twice, so the shared volumes end with their usual mapper.
			dataPanel.mipBox.doClick();
			for (VolumeGraphicsObject volume : dataPanel.volumes) {
				assertSame(volume.volumeRayCastMapper, volume.actor.GetMapper());
				assertEquals(1.0, volume.opacity.GetValue(100), 1e-9);
			}
			dataPanel.mipBox.doClick();
			for (VolumeGraphicsObject volume : dataPanel.volumes)
				assertSame(volume.mapper, volume.actor.GetMapper());
		});
	}

	@Test
	public void aVolumeOfInterestKeepsTheBlockInPlaceAndTheAxesFollow() throws Throwable {
		TestData.onEventThread(() -> {
			// setValue fires the spinner's listener, which goes through setVolumeOfInterest.
			dataPanel.voiSpinners[0].setValue(0.5);
			// 39 voxels of 0.5 µm: the block starts at voxel 19, 9.5 µm
			assertEquals(9.5, dataPanel.volumePanel.getAxes().GetBounds()[0], 1e-9);
			assertEquals(9.5, dataPanel.volumes[0].actor.GetBounds()[0], 1e-9);
			// The value is reset so later tests see the full volume.
			dataPanel.voiSpinners[0].setValue(0.0);
		});
	}

	@Test
	public void updateSurfaceWarpsTheCutAndTheHeightScaleRemakesItKeepingTheCamera()
			throws Throwable {
		TestData.onEventThread(() -> {
			MagicCutPlanePanel surface = dataPanel.magicPanel;
			dataPanel.colorChannel.setSelectedIndex(0);
			dataPanel.heightChannel.setSelectedIndex(0);
			TestData.button(dataPanel, "Update surface").doClick();
			assertNotEquals(0, surface.getRenderer().GetActors().IsItemPresent(surface.warpact));
			vtkDataSet warped = surface.warpact.GetMapper().GetInputAsDataSet();
			assertEquals(101 * 101, warped.GetNumberOfPoints());
			// red is 10 a slice; the cut spans slices 0 to 9, which both sources read at a z spacing of 3
			assertEquals(30, warped.GetScalarRange()[1], 1e-9);
			assertEquals(30, surface.planeaxesact.GetRanges()[4], 1e-9);
			double[] camera = surface.getRenderer().GetActiveCamera().GetDirectionOfProjection();
			Object warp = surface.warpact;

			// "2" is accepted and shown as "2.0", the string form of a double. The warp actor is
			// replaced, but the camera direction stays.
			dataPanel.setHeightScale("2");
			assertEquals("2.0", dataPanel.heightScaleField.getText());
			assertNotSame(warp, surface.warpact);
			assertArrayEquals(camera, surface.getRenderer().GetActiveCamera().GetDirectionOfProjection(), 1e-9);
			// 0 is refused, and the field goes back to the scale still in effect.
			dataPanel.setHeightScale("0");
			assertEquals("2.0", dataPanel.heightScaleField.getText());
		});
	}

	@Test
	public void theSplineIsPlottedAndExportedWithTheDataUnderIt() throws Throwable {
		File table = File.createTempFile("spline", ".txt");
		table.deleteOnExit();
		TestData.onEventThread(() -> {
			dataPanel.colorChannel.setSelectedIndex(2);
			dataPanel.heightChannel.setSelectedIndex(1);
			// Called directly instead of through the button, with colour blue and height green.
			dataPanel.updateSurface();
			vtkCanvas canvas = dataPanel.magicPanel.getCanvas();
			canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_U, 'u'));
			dataPanel.exportData(table);
		});
		// The plot is found where Main placed it, in the frame's south region.
		JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(dataPanel);
		PlotPanel plot = (PlotPanel) ((BorderLayout) frame.getContentPane().getLayout())
				.getLayoutComponent(BorderLayout.SOUTH);
		assertEquals(2, plot.values.length);
		List<String> lines = Files.readAllLines(table.toPath());
		// The table has one header line plus one line per sampled point, the same points the plot
		// holds.
		assertEquals(plot.distance.length + 1, lines.size());
		assertEquals("x\ty\tz\tgreen\tblue", lines.get(0));
		for (int i = 1; i < lines.size(); i++) {
			String[] row = lines.get(i).split("\t");
			double x = Double.parseDouble(row[0]), y = Double.parseDouble(row[1]);
			// green is 4 per voxel of 0.5 µm in x, blue 5 per µm in y; the values are bytes
			assertEquals(8 * x, Double.parseDouble(row[3]), 1.0);
			assertEquals(5 * y, Double.parseDouble(row[4]), 1.0);
			// values[0] is the colour curve, here blue, so it follows the same rule as the table's
			// last column.
			assertEquals(5 * y, plot.values[0][i - 1], 1.0);
		}
	}

	@Test
	public void bothViewsAreSavedAsPngFiles() throws Throwable {
		File folder = Files.createTempDirectory("images").toFile();
		// The path is a prefix; saveImages appends -volume.png and -surface.png.
		TestData.onEventThread(() -> dataPanel.saveImages(folder + "/shot"));
		for (String view : new String[] { "volume", "surface" })
			assertNotNull(ImageIO.read(new File(folder, "shot-" + view + ".png")));
	}

	@Test
	public void resetCameraReturnsToTheFirstView() throws Throwable {
		TestData.onEventThread(() -> {
			vtkCamera camera = dataPanel.volumePanel.getRenderer().GetActiveCamera();
			// The first reset sets the baseline, since earlier tests may have moved the camera.
			TestData.button(dataPanel, "Reset camera").doClick();
			double[] first = camera.GetPosition();
			camera.Azimuth(40);
			camera.Elevation(20);
			TestData.button(dataPanel, "Reset camera").doClick();
			assertArrayEquals(first, camera.GetPosition(), 1e-6);
		});
	}
}
