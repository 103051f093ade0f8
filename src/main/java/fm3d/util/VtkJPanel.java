package fm3d.util;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.Timer;

import vtk.vtkCanvas;
import vtk.vtkGenericRenderWindowInteractor;
import vtk.vtkNativeLibrary;
import vtk.vtkRenderWindow;
import vtk.vtkRenderer;

/**
 * A Swing panel around a vtkCanvas. Graphics objects register as initialize and update listeners;
 * updatePipeline initializes the new ones once, updates them all, then renders.
 */
public class VtkJPanel extends JPanel {
	static {
		// VTK's JNI libraries need the JDK's AWT bridge loaded first.
		System.loadLibrary("jawt");
		vtkNativeLibrary.LoadAllNativeLibraries();
	}

	public interface VTKGO_InitializeListener {
		int VTKGO_Initialize(VtkJPanel panel);
	}

	public interface VTKGO_UpdateListener {
		int VTKGO_Update(VtkJPanel panel);
	}

	protected vtkCanvas renCanvas = new vtkCanvas();

	private Vector<VTKGO_InitializeListener> initializeListeners = new Vector<VTKGO_InitializeListener>();

	private Vector<VTKGO_UpdateListener> updateListeners = new Vector<VTKGO_UpdateListener>();

	public VtkJPanel() {
		super(new BorderLayout());
		add(renCanvas, BorderLayout.CENTER);
	}

	public vtkCanvas getCanvas() {
		return renCanvas;
	}

	public vtkRenderer getRenderer() {
		return renCanvas.GetRenderer();
	}

	public vtkRenderWindow getRenderWindow() {
		return renCanvas.GetRenderWindow();
	}

	public vtkGenericRenderWindowInteractor getInteractor() {
		return renCanvas.getRenderWindowInteractor();
	}

	/** Listeners added here wait for the next updatePipeline to be initialized, once. */
	public void addInitializeListener(VTKGO_InitializeListener l) {
		initializeListeners.add(l);
	}

	public void removeInitializeListener(VTKGO_InitializeListener l) {
		initializeListeners.remove(l);
	}

	public void addUpdateListener(VTKGO_UpdateListener l) {
		updateListeners.add(l);
	}

	public void removeUpdateListener(VTKGO_UpdateListener l) {
		updateListeners.remove(l);
	}

	public synchronized int updatePipeline() {
		while (!initializeListeners.isEmpty())
			initializeListeners.remove(0).VTKGO_Initialize(this);
		for (VTKGO_UpdateListener l : new Vector<VTKGO_UpdateListener>(updateListeners))
			l.VTKGO_Update(this);
		renCanvas.Render();
		return 1;
	}

	/** Runs updatePipeline every delay milliseconds on the event thread, frames times at most. */
	public void startFrameTimer(final int frames, int delay) {
		final int[] count = { 0 };
		new Timer(delay, e -> {
			if (++count[0] >= frames)
				((Timer) e.getSource()).stop();
			updatePipeline();
		}).start();
	}

	/** 0 gives a perspective camera, 1 a parallel projection. */
	public void setCameraMode(int mode) {
		getRenderer().GetActiveCamera().SetParallelProjection(mode);
	}

	public void Lock() {
		renCanvas.lock();
	}

	public void Unlock() {
		renCanvas.unlock();
	}
}
