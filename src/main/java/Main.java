import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The start: {@code <stack file> [-tracker] [-stereo]} opens one window with the volume view, the
 * surface view, the plot and the controls.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				start(args);
			} catch (IOException e) {
				System.err.println(e.getMessage());
				System.exit(1);
			}
		});
	}

	/** Builds and shows the window; a missing or unreadable stack is an IOException. */
	static DataPanel start(String[] args) throws IOException {
		if (args.length == 0 || args[0].startsWith("-"))
			throw new IOException("Usage: <stack file> [-tracker] [-stereo]");
		boolean isTracker = Arrays.asList(args).contains("-tracker");
		boolean isStereo = Arrays.asList(args).contains("-stereo");
		// The first view loads VTK's native libraries, which the controller's image needs.
		VolumePanel volumePanel = new VolumePanel(isTracker, isStereo);
		DataController controller = new DataController(args[0]);
		PlotPanel plotPanel = new PlotPanel();
		MagicCutPlanePanel magicPanel = new MagicCutPlanePanel(plotPanel, isStereo);
		VolumeGraphicsObject[] volumes = new VolumeGraphicsObject[controller.getNumberOfChannels()];
		for (int id = 0; id < volumes.length; id++)
			volumes[id] = new VolumeGraphicsObject(volumePanel, controller, id);
		DataPanel dataPanel = new DataPanel(controller, volumePanel, magicPanel, volumes);
		volumePanel.setDataPanel(dataPanel);

		JPanel views = new JPanel(new GridLayout(1, 2));
		views.setPreferredSize(new Dimension(900, 450));
		views.add(volumePanel);
		views.add(magicPanel);
		JFrame frame = new JFrame(args[0]);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(views, BorderLayout.CENTER);
		frame.add(plotPanel, BorderLayout.SOUTH);
		frame.add(dataPanel, BorderLayout.EAST);
		frame.pack();
		frame.setVisible(true);

		// The volumes are added by the first update, so that the axes' camera reset frames them.
		volumePanel.updatePipeline();
		double[] bounds = controller.getBounds();
		volumePanel.InitAxes(bounds, bounds);
		volumePanel.InitCutPlane();
		volumePanel.updatePipeline();
		return dataPanel;
	}
}
