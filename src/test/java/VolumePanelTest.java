/*
 * Each test drives VolumePanel or VtkJPanel on the event thread. The tracker and button methods
 * are called directly with a null remote, because the vrpn remotes here emit no events. Tracker
 * updates either move the cut plane or aim the camera at it, depending on setMoveCutPlane.
 * Pressing button 0 flips the interactor's enabled state. Both views turn on stereo when asked,
 * and VtkJPanel calls each initialize listener once before its update listeners.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import fm3d.util.VtkJPanel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import vrpn.ButtonRemote;
import vrpn.TrackerRemote;
import vtk.vtkActor;
import vtk.vtkCamera;

/** The volume view's tracker and buttons, stereo, and the order of its pipeline's listeners. */
public class VolumePanelTest {
	@Test
	public void trackerMovesThePlaneOrTurnsTheCameraAndButtonZeroTogglesTheInteractor()
			throws Throwable {
		TestData.onEventThread(() -> {
			VolumePanel view = new VolumePanel(true, false);
			TestData.show(view);
			// as the start does: initialize, then the axes and the plane
			view.updatePipeline();
			view.InitAxes(new double[] { 0, 20, 0, 20, 0, 20 });
			view.InitCutPlane();
			TrackerRemote.TrackerUpdate update = new TrackerRemote.TrackerUpdate();
			update.pos = new double[] { 1, 2, 3 };
			// a quarter turn about y
			update.quat = new double[] { 0, Math.sqrt(0.5), 0, Math.sqrt(0.5) };

			view.setMoveCutPlane(true);
			vtkActor plane = view.getPlaneActor();
			view.trackerPositionUpdate(update, null);
			// The expected position is the centre 10 of the 0 to 20 axes shifted by +1, -2 and -3.
			assertArrayEquals(new double[] { 11, 8, 7 }, plane.GetPosition(), 1e-9);
			assertArrayEquals(new double[] { 0, 180, 0 }, plane.GetOrientation(), 1e-6);

			view.setMoveCutPlane(false);
			vtkCamera camera = view.getRenderer().GetActiveCamera();
			double[] before = camera.GetPosition();
			view.trackerPositionUpdate(update, null);
			// With plane moving off, the same update turns the camera about the plane's position
			// instead, leaving the plane where it was.
			assertArrayEquals(plane.GetPosition(), camera.GetFocalPoint(), 1e-9);
			assertNotEquals(before[0], camera.GetPosition()[0], 1e-3);

			ButtonRemote.ButtonUpdate press = new ButtonRemote.ButtonUpdate();
			press.button = 0;
			press.state = 1;
			// A press of button 0 disables the interactor, and a second identical press enables it
			// again.
			view.buttonUpdate(press, null);
			assertEquals(0, view.getInteractor().GetEnabled());
			view.buttonUpdate(press, null);
			assertEquals(1, view.getInteractor().GetEnabled());
		});
	}

	@Test
	public void bothViewsAskForCrystalEyesStereo() throws Throwable {
		TestData.onEventThread(() -> {
			for (VtkJPanel view : new VtkJPanel[] { new VolumePanel(false, true),
					new MagicCutPlanePanel(new PlotPanel(), true) }) {
				// A stereo type of 1 is VTK's CrystalEyes mode.
				assertEquals(1, view.getRenderWindow().GetStereoRender());
				assertEquals(1, view.getRenderWindow().GetStereoType());
			}
		});
	}

	@Test
	public void eachListenerIsInitializedOnceBeforeItsFirstUpdate() throws Throwable {
		List<String> calls = new ArrayList<String>();
		// One local class records both kinds of callback into a shared list, so their relative
		// order can be checked.
		class Recorder implements VtkJPanel.VTKGO_InitializeListener, VtkJPanel.VTKGO_UpdateListener {
			public int VTKGO_Initialize(VtkJPanel panel) {
				calls.add("initialize");
				return 1;
			}

			public int VTKGO_Update(VtkJPanel panel) {
				calls.add("update");
				return 1;
			}
		}
		TestData.onEventThread(() -> {
			VtkJPanel panel = new VtkJPanel();
			Recorder recorder = new Recorder();
			// The update listener is registered first, so the expected order shows that
			// initialization does not follow registration order.
			panel.addUpdateListener(recorder);
			panel.addInitializeListener(recorder);
			TestData.show(panel);
			// Two pipeline updates must give one initialization and two updates, not two of each.
			panel.updatePipeline();
			panel.updatePipeline();
		});
		// The list is checked on the test thread only after invokeAndWait has returned, when every
		// callback has run.
		assertEquals(List.of("initialize", "update", "update"), calls);
	}
}
