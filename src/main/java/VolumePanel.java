/*
 * Hosts the VTK view that shows the volume with labelled axes and a movable cutting plane. Input
 * can come from the keyboard ('e' toggles plane mode), the mouse wheel (shifts the plane) and,
 * optionally, VRPN buttons and a tracker. Tracker callbacks only store pending increments and set
 * flags. VTKGO_Update applies those increments to the plane or the camera while holding
 * Lock/Unlock. InitAxes must run before InitCutPlane, which reads the axes bounds. InitCutPlane
 * must run before the wheel handlers and before any plane update, since they use planesrc and
 * planeScale.
 */
import fm3d.util.VtkJPanel;

import java.io.DataInputStream;
import java.io.IOException;

import vrpn.ButtonRemote;
import vrpn.TrackerRemote;

import vtk.vtkActor;
import vtk.vtkBox;
import vtk.vtkCamera;
import vtk.vtkCubeAxesActor2D;
import vtk.vtkCubeSource;
import vtk.vtkInteractorStyleTrackballActor;
import vtk.vtkInteractorStyleTrackballCamera;
import vtk.vtkPlaneSource;
import vtk.vtkPolyDataMapper;
import vtk.vtkProperty;
import vtk.vtkTransform;
import vtk.vtkWindowToImageFilter;

public class VolumePanel extends VtkJPanel implements
		ButtonRemote.ButtonChangeListener,
		TrackerRemote.PositionChangeListener,
		VtkJPanel.VTKGO_InitializeListener,
		VtkJPanel.VTKGO_UpdateListener {

	private vtkPlaneSource planesrc;

	private vtkBox boxfunction;

	private vtkCubeSource cubesrc;

	/**
	 * Button toggles kept by buttonUpdate.
	 */
	private boolean isButton0Depressed = false;

	private boolean isButton1Depressed = false;

	private boolean isButton2Depressed = false;

	private boolean isButton3Depressed = false;

	private boolean isButtonChanged = false;

	private DataPanel dataPanel;

	/**
	 * Its rotation maps tracker motion from view space into world space. SetInverse makes it
	 * follow the active camera's view transform.
	 */
	protected vtkTransform inverseCameraTransform = new vtkTransform();

	/**
	 * Pending plane and camera increments. Tracker callbacks overwrite them, and VTKGO_Update
	 * consumes them and zeroes them.
	 */
	private double[] diffPlanePosition = new double[3];

	private double[] diffPlaneOrientation = new double[3];

	private double[] diffCamOrientation = new double[3];

	private double diffPlaneTheta = 0.0;

	private double diffCamTheta = 0;

	/**
	 * Any value other than 1 makes the next camera update zoom instead of rotate. It is set back
	 * to 1 after each camera update.
	 */
	private double camZoom = 1.0;

	private boolean isCamUpdate = false;

	private boolean isCamUpdated = true;

	private boolean isPlaneUpdate = false;

	private boolean isPlaneUpdated = true;

	/**
	 * Plane actor scale captured by InitCutPlane; VTKGO_Update uses it as the reference for its
	 * scale check.
	 */
	private double[] planeScale;

	private vtkActor planeact;

	private vtkActor cubeact;

	private vtkCubeAxesActor2D volaxesact;

	private boolean movePlane = false;

	private double[] initCameraPosition;

	public VolumePanel( boolean isTracker, boolean isStereo ) {

		planeact = new vtkActor();
		cubeact = new vtkActor();
		volaxesact = new vtkCubeAxesActor2D();
		initCameraPosition = new double[3];



		getInteractor().SetSize(392, 366);

		// detect key presses (see keyPressed).
		getInteractor().AddObserver("KeyPressEvent", this, "keyPressed");
		// the mouse wheel moves the cutting plane along its normal.
		getInteractor().AddObserver("MouseWheelForwardEvent", this, "OnMouseWheelForward");
		getInteractor().AddObserver("MouseWheelBackwardEvent", this, "OnMouseWheelBackward");





		if (isTracker) {

			//
			// Set up our button updates to listen to
			//
			try {
				// A failed button connection is only printed; the tracker connection is still
				// attempted.
				ButtonRemote btnRemote = new ButtonRemote("Navigator0@localhost", null,
						null, null, null);
				btnRemote.addButtonChangeListener(this);

			} catch (InstantiationException e) {
				System.out.println("caught an exception...");
				e.printStackTrace();
			}

			//
			// Set up our tracker updates to listen to.
			//
			TrackerRemote tracker = null;
			String trackerName = "Tracker0@localhost";
			try {
				tracker = new TrackerRemote(trackerName, null, null, null,
						null);
			} catch (InstantiationException e) {
				// On failure the constructor waits for a line on standard input. The tracker
				// listeners below are then skipped; the stereo setup still runs.
				System.out
						.println("We couldn't connect to tracker " + trackerName
								+ ".");
				System.out.println(e.getMessage());

				DataInputStream in = new DataInputStream(System.in);
				try {
					in.readLine();
				} catch (IOException e1) {
				}
			}

			// Only a connected tracker makes the panel register its own initialize callback. That
			// callback adds the update listener and starts the frame timer, so queued tracker
			// moves are applied only in that case.
			if (tracker != null) {
				tracker.addPositionChangeListener(this);
				inverseCameraTransform.SetInverse(getRenderer().GetActiveCamera()
						.GetViewTransformObject());

				this.addInitializeListener(this);
			}

		}

		if (isStereo) {
			getRenderWindow().SetStereoCapableWindow(1);
			getRenderWindow().SetStereoTypeToCrystalEyes();
			getRenderWindow().StereoRenderOn();
		}

	}

	/**
	 * Toggles movePlane directly without changing the interactor style; the style changes only
	 * through setMoveCutPlane.
	 */
	public void keyPressed() {
		// toggle the plane-moving mode when the user presses 'e'.
		if (getInteractor().GetKeyCode() == 'e') {
			movePlane = !movePlane;

			if (dataPanel != null) {
				dataPanel.switchControlMode();
			} else {
				System.out.println("DataPanel not set.  Call setDataPanel.");
			}
		}
	}

	public void setDataPanel(DataPanel dp) {
		dataPanel = dp;
	}

	/**
	 * Transform display coordinate (x,y,z) into world coordinates.
	 */
	void ComputeDisplayToWorld(double x, double y, double z, double[] worldPt) {
		getRenderer().SetDisplayPoint(x, y, z);
		getRenderer().DisplayToWorld();
		double[] world = getRenderer().GetWorldPoint();
		if (world[3] != 0.0) {
			world[0] /= world[3];
			world[1] /= world[3];
			world[2] /= world[3];
			world[3] = 1.0;
		}
		if (worldPt != null) {
			System.arraycopy(world, 0, worldPt, 0, Math.min(world.length, worldPt.length));
		}
	}

	/**
	 * Transform world coordinate (x,y,z) into display coordinates.
	 */
	void ComputeWorldToDisplay(double x, double y, double z, double[] dispPt) {
		getRenderer().SetWorldPoint(x, y, z, 1);
		getRenderer().WorldToDisplay();
		double[] display = getRenderer().GetDisplayPoint();
		if (dispPt != null) {
			System.arraycopy(display, 0, dispPt, 0, Math.min(display.length, dispPt.length));
		}
	}

	/** Enable or disable the mode of moving the cutting plane. */
	public void setMoveCutPlane(boolean b) {
		// In plane mode the trackball-actor style drags the picked prop, and only the plane is
		// made pickable. Leaving the mode re-enables the interactor in case tracker button 0
		// disabled it.
		movePlane = b;
		isButtonChanged = true;

		if (b) {
			vtkInteractorStyleTrackballActor is = new vtkInteractorStyleTrackballActor();
			getInteractor().SetInteractorStyle(is);
			planeact.PickableOn();
		} else {
			getInteractor().Enable();
			getInteractor().SetInteractorStyle(
					new vtkInteractorStyleTrackballCamera());
			planeact.PickableOff();
		}
	}

	/**
	 * Shifts the origin and both corner points by 2 units against the plane normal, in
	 * plane-source coordinates before the actor's transform. For example, with normal (0,0,1) an
	 * origin at z=0 moves to z=-2.
	 */
	public void OnMouseWheelForward() {

		// move the plane coordinates (points 1,2,3) along the negative
		// plane normal
		double[] o, pt1, pt2, n;
		o = planesrc.GetOrigin();
		pt1 = planesrc.GetPoint1();
		pt2 = planesrc.GetPoint2();
		n = planesrc.GetNormal();

		for (int i = 0; i < 3; ++i) {
			o[i] = o[i] - 2.0 * n[i];
			pt1[i] = pt1[i] - 2.0 * n[i];
			pt2[i] = pt2[i] - 2.0 * n[i];
		}

		planesrc.SetOrigin(o);
		planesrc.SetPoint1(pt1);
		planesrc.SetPoint2(pt2);
		planesrc.Modified();

		renCanvas.Render();
	}

	/**
	 * Mirror of OnMouseWheelForward: each point moves 2 units along the normal.
	 */
	public void OnMouseWheelBackward() {
		// move the plane coordinates (points 1,2,3) along the plane
		// normal
		double[] o, pt1, pt2, n;
		o = planesrc.GetOrigin();
		pt1 = planesrc.GetPoint1();
		pt2 = planesrc.GetPoint2();
		n = planesrc.GetNormal();

		for (int i = 0; i < 3; ++i) {
			o[i] = o[i] + 2.0 * n[i];
			pt1[i] = pt1[i] + 2.0 * n[i];
			pt2[i] = pt2[i] + 2.0 * n[i];
		}

		planesrc.SetOrigin(o);
		planesrc.SetPoint1(pt1);
		planesrc.SetPoint2(pt2);
		planesrc.Modified();

		renCanvas.Render();
	}

	public boolean getMoveCutPlane() {
		return movePlane;
	}

	public vtkCubeAxesActor2D getAxes() {
		return volaxesact;
	}

	public vtkPlaneSource getPlaneSource() {
		return planesrc;
	}

	public vtkBox getBoxFunction() {
		return boxfunction;
	}

	public vtkCubeSource getCubeSource() {
		return cubesrc;
	}

	public vtkActor getPlaneActor() {
		return planeact;
	}

	public void updateAxes(double[] bounds, double[] range) {
		volaxesact.SetBounds(bounds);
		volaxesact.SetRanges(range);
	}

	public void InitAxes(double[] bounds) {
		volaxesact.PickableOff();
		volaxesact.SetFlyModeToClosestTriad();
		volaxesact.ScalingOff();
		volaxesact.SetBounds(bounds);
		volaxesact.SetCamera(getRenderer().GetActiveCamera());
		volaxesact.SetXLabel("X (um)");
		volaxesact.SetYLabel("Y (um)");
		volaxesact.SetZLabel("Z (um)");
		volaxesact.SetInertia(100);
		volaxesact.PickableOff();
		// The membership check keeps repeated calls from adding the axes twice.
		if (getRenderer().GetActors().IsItemPresent(volaxesact) == 0)
			getRenderer().AddActor(volaxesact);
	}

	/**
	 * Resets the camera onto the scene and records the resulting position for resetCamera.
	 */
	public void InitAxes(double[] bounds, double[] db) {
		InitAxes(bounds);
		volaxesact.SetRanges(db);
		volaxesact.UseRangesOn();
		getCanvas().GetRenderer().ResetCamera();
		initCameraPosition = getCanvas().GetRenderer().GetActiveCamera()
				.GetPosition();
	}

	public void resetCamera() {
		getCanvas().GetRenderer().GetActiveCamera()
				.SetPosition(initCameraPosition);
		// Restores the recorded position, then ResetCamera re-fits the view around the visible
		// props.
		getCanvas().GetRenderer().ResetCamera();
	}

	/**
	 * The returned filter has not executed yet. Marking the window modified makes the filter
	 * capture the current frame when it next updates.
	 */
	public vtkWindowToImageFilter getImage() {
		vtkWindowToImageFilter w2i = new vtkWindowToImageFilter();
		getCanvas().GetRenderWindow().Modified();
		w2i.SetInput(getCanvas().GetRenderWindow());
		return w2i;
	}

	public void InitCutPlane() {

		// Centre from the axes bounds; for example, x bounds 0..100 give 50.
		double[] b = volaxesact.GetBounds();
		double[] center = { (b[0] + b[1]) / 2.0, (b[2] + b[3]) / 2.0,
				(b[4] + b[5]) / 2.0 };

		// widget init
		planesrc = new vtkPlaneSource();
		planesrc.SetResolution(100, 100);

		cubesrc = new vtkCubeSource();
		// A unit cube centred at x=0.5 spans x 0..1, the same region as the box function's bounds.
		cubesrc.SetCenter(0.5, 0.0, 0.0);

		boxfunction = new vtkBox();
		boxfunction.SetBounds(0.0, 1.0, -0.5, .5, -.5, .5);

		// The smaller of the x and z spans. After the 90-degree Y rotation, the plane's local x
		// and y lie roughly along world z and y. For example, x 0..200 and z 0..50 give 50.
		double scaleFactor = Math.min((b[5]-b[4]), (b[1]-b[0]));
			
		vtkPolyDataMapper planeMapper = new vtkPolyDataMapper();
		planeMapper.SetInputConnection(planesrc.GetOutputPort());
		planeact.SetMapper(planeMapper);
		planeact.SetPosition(center);
		planeact.SetOrientation(0.0, 90, 0.0);
		planeact.SetScale(scaleFactor, scaleFactor, 1.0);

		vtkPolyDataMapper cubeMapper = new vtkPolyDataMapper();
		cubeMapper.SetInputConnection(cubesrc.GetOutputPort());
		cubeact.SetMapper(cubeMapper);
		cubeact.SetPosition(center);
		cubeact.SetScale(scaleFactor, scaleFactor, scaleFactor);
		cubeact.PickableOff();

		vtkProperty planeActProperty = new vtkProperty();
		planeActProperty.SetAmbient(1.0);
		planeActProperty.SetDiffuse(1.0);
		planeact.SetProperty(planeActProperty);

		vtkProperty cubeActProperty = new vtkProperty();
		cubeActProperty.SetAmbient(1.0);
		cubeActProperty.SetDiffuse(1.0);
		cubeActProperty.SetRepresentationToWireframe();
		cubeact.SetProperty(cubeActProperty);

		if (getRenderer().GetActors().IsItemPresent(planeact) == 0)
			getCanvas().GetRenderer().AddActor(planeact);

		// Kept as the reference scale that VTKGO_Update's ±0.2 check compares against.
		planeScale = planeact.GetScale();
	}

	public void setSize(int x, int y) {
		super.setSize(x, y);
	}

	public synchronized void buttonUpdate(
			ButtonRemote.ButtonUpdate buttonUpdate, ButtonRemote remote) {
		// Button 0 acts only on press (state 1): it flips its flag and toggles the interactor.
		// Buttons 1 and 2 flip on every event, so a press and release together leave them
		// unchanged. Button 3 follows the reported state.
		if (buttonUpdate.button == 0) {
			if (buttonUpdate.state == 1) {
				isButton0Depressed = !isButton0Depressed;
				isButtonChanged = true;

				if (getInteractor().GetEnabled() > 0)
					getInteractor().Disable();
				else
					getInteractor().Enable();
			}
		} else if (buttonUpdate.button == 1) {
			isButton1Depressed = !isButton1Depressed;
		} else if (buttonUpdate.button == 2) {
			isButton2Depressed = !isButton2Depressed;
		} else if (buttonUpdate.button == 3) {
			if (buttonUpdate.state == 1) {
				isButton3Depressed = true;
			} else {
				isButton3Depressed = false;
			}
		}
	}

	public synchronized void trackerPositionUpdate(
			TrackerRemote.TrackerUpdate trackerUpdate,
			TrackerRemote remoteTracker) {

		//
		// Get the tracker's position and rotation quaternion.
		//

		// 1: start with the tracker's translation (y and z flipped).
		double[] trackerPosition = new double[3];
		double[] trackerOrientation = new double[4];
		trackerPosition[0] = trackerUpdate.pos[0];
		trackerPosition[1] = -trackerUpdate.pos[1];
		trackerPosition[2] = -trackerUpdate.pos[2];

		// 2: tracker's rotation quaternion.
		trackerOrientation[0] = trackerUpdate.quat[0];
		trackerOrientation[1] = trackerUpdate.quat[1];
		trackerOrientation[2] = trackerUpdate.quat[2];
		trackerOrientation[3] = trackerUpdate.quat[3];

		//
		// Redirect the tracker movements into the world by applying the
		// rotation of the inverse camera view transform.
		//

		// 1: take the orientation of the inverse view transform
		double[] orient = inverseCameraTransform.GetOrientationWXYZ();

		// 2: make a transform with that rotation, and apply it to the
		// tracker's position value.
		vtkTransform rotation = new vtkTransform();
		// The transform holds only a rotation, so TransformPoint rotates the position and the
		// quaternion's axis as plain vectors.
		rotation.RotateWXYZ(orient[0], orient[1], orient[2], orient[3]);
		double[] totalPosition = rotation.TransformPoint(trackerPosition);

		// 3: apply the same rotation to the quaternion's axis part.
		double[] tmpOrt = rotation.TransformPoint(trackerOrientation[0],
				trackerOrientation[1], trackerOrientation[2]);
		trackerOrientation[0] = tmpOrt[0];
		trackerOrientation[1] = tmpOrt[1];
		trackerOrientation[2] = tmpOrt[2];

		// 4: a normalized quaternion means that its angle is
		// 2*acos( q[3] ), and magnitude of the axis vector is
		// sqrt( 1 - q[3]^2),
		double ax = trackerOrientation[0], ay = trackerOrientation[1], az = trackerOrientation[2];
		final double w = trackerOrientation[3];
		final double axislength = Math.sqrt(ax * ax + ay * ay + az * az);
		// A zero axis keeps a factor of 1, leaving the axis at zero rather than dividing by zero.
		final double axisinv = axislength == 0 ? 1 : 1 / axislength;
		// The angle comes from w; for example, w = cos(15°) ≈ 0.966 gives a theta of 30 degrees,
		// and w = 1 gives 0.
		final double theta = Math.toDegrees(2 * Math.acos(w));
		ax *= axisinv;
		ay *= axisinv;
		az *= axisinv;

		if (movePlane) {
			trackPlane(totalPosition, ax, ay, az, theta);
		} else {
			trackCamera(ax, ay, az, theta);
		}
	}

	private void trackCamera(double ax, double ay, double az, double theta) {

		// A zero angle is dropped. Later callbacks overwrite the pending values, so only the
		// latest one before a frame is applied.
		if (theta > 0) {
			diffCamOrientation[0] = ax;
			diffCamOrientation[1] = ay;
			diffCamOrientation[2] = az;

			diffCamTheta = theta;
			isCamUpdate = true;

			updatePipeline();
		}
	}

	private void trackPlane(double[] totalPosition, double ax, double ay,
			double az, double theta) {
		if (movePlane) {
			// The rotated absolute tracker position is stored and later added to the plane's
			// position as an offset.
			diffPlanePosition[0] = totalPosition[0];
			diffPlanePosition[1] = totalPosition[1];
			diffPlanePosition[2] = totalPosition[2];

			diffPlaneOrientation[0] = ax;
			diffPlaneOrientation[1] = ay;
			diffPlaneOrientation[2] = az;
			diffPlaneTheta = theta;

			isPlaneUpdate = true;

			updatePipeline();
		}
	}

	public int VTKGO_Initialize(VtkJPanel whichPanel) {
		getRenderer().Render();

		// The update listener is added only after this first initialize callback, so pending
		// tracker moves are applied only from then on.
		this.addUpdateListener(this);
		startFrameTimer(2000000000, 2000);

		setCameraMode(0);

		return 1;
	}

	public int VTKGO_Update(VtkJPanel whichPanel) {
		if (isPlaneUpdate) {
			Lock();

			// Movement is applied only while the plane's x scale stays within 0.2 of planeScale.
			// Otherwise the scale is restored and this frame's pending move is discarded.
			if (planeScale[0] - 0.2 < planeact.GetScale()[0]
					&& planeact.GetScale()[0] < planeScale[0] + 0.2) {
				planeact.AddPosition(diffPlanePosition);
				planeact.RotateWXYZ(diffPlaneTheta, diffPlaneOrientation[0],
						diffPlaneOrientation[1], diffPlaneOrientation[2]);
				cubeact.AddPosition(diffPlanePosition);
				cubeact.RotateWXYZ(diffPlaneTheta, diffPlaneOrientation[0],
						diffPlaneOrientation[1], diffPlaneOrientation[2]);
			} else
				planeact.SetScale(planeScale[0]);

			// reset the incremental rotations to zero.
			diffPlaneOrientation[0] = 0;
			diffPlaneOrientation[1] = 0;
			diffPlaneOrientation[2] = 0;
			diffPlaneTheta = 0;
			diffPlanePosition[0] = 0;
			diffPlanePosition[1] = 0;
			diffPlanePosition[2] = 0;

			isPlaneUpdate = false;
			isPlaneUpdated = true;

			updateUI();
			Unlock();
		}
		if (isCamUpdate) {
			Lock();

			vtkCamera camera = getRenderer().GetActiveCamera();

			camera.SetFocalPoint(planeact.GetPosition());
			if (camZoom == 1.0) {
				// rotate the camera position and view-up by the tracker rotation
				vtkTransform trans = new vtkTransform();
				trans.PostMultiply();
				trans.RotateWXYZ(diffCamTheta, diffCamOrientation);

				double[] posNew = { 0.0, 0.0, 0.0, 1.0 };
				double[] vuNew = { 0.0, 0.0, 0.0, 1.0 };

				double[] posOld = { 0.0, 0.0, 0.0, 1.0 };
				double[] vuOld = { 0.0, 0.0, 0.0, 1.0 };

				posOld[0] = camera.GetPosition()[0];
				posOld[1] = camera.GetPosition()[1];
				posOld[2] = camera.GetPosition()[2];
				vuOld[0] = camera.GetViewUp()[0];
				vuOld[1] = camera.GetViewUp()[1];
				vuOld[2] = camera.GetViewUp()[2];
				
				// The view-up is turned into a point by adding the position. Rotating both points
				// and subtracting again yields the rotated view-up direction.
				vuOld[0] += posOld[0];
				vuOld[1] += posOld[1];
				vuOld[2] += posOld[2];

				// The transform has no translation, so the camera rotates about the world origin.
				trans.MultiplyPoint(posOld, posNew);
				trans.MultiplyPoint(vuOld, vuNew);
				vuNew[0] -= posNew[0];
				vuNew[1] -= posNew[1];
				vuNew[2] -= posNew[2];

				double dist1 = camera.GetDistance();
				camera.SetPosition(posNew[0], posNew[1], posNew[2]);
				camera.SetViewUp(vuNew[0], vuNew[1], vuNew[2]);
				double dist2 = camera.GetDistance();
				// The zoom uses the ratio of the focal distance after and before the move.
				camera.Zoom(dist2 / dist1);

				camera.SetFocalPoint(planeact.GetPosition());

				// reset the incremental rotations to zero.
				diffCamTheta = 0;
				diffCamOrientation[0] = 0;
				diffCamOrientation[1] = 0;
				diffCamOrientation[2] = 0;
			} else {
				camera.Zoom(camZoom);
				camera.SetFocalPoint(planeact.GetPosition());
			}

			isCamUpdate = false;
			isCamUpdated = true;
			camZoom = 1.0;
			
			// The camera moved, so the clipping range is recomputed to keep the scene unclipped.
			getRenderer().ResetCameraClippingRange();

			updateUI();

			Unlock();
		}

		return 1;
	}

}
