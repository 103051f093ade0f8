/*
 * Builds the side panel that drives the volume view and the cut-plane surface. Each control writes
 * into the shared DataController or a VolumeGraphicsObject and then asks the VolumePanel or
 * MagicCutPlanePanel to redraw. The transfer function tabs edit the controller's node vectors in
 * place, and the spinners write the controller's volume of interest array. Tab i, combo box entry
 * i and volumes[i] all mean channel i, because the constructor fills them in the same loop.
 */
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import vtk.vtkPNGWriter;
import vtk.vtkWindowToImageFilter;

/**
 * The controls: a transfer function per channel, MIP, the cut-plane mode, the volume of interest,
 * the surface's channels and height scale, export, saving images and resetting the camera.
 */
public class DataPanel extends JPanel {
	private static final String[] VOI_NAMES = { "x min", "x max", "y min", "y max", "z min",
			"z max" };

	DataController controller;

	VolumePanel volumePanel;

	MagicCutPlanePanel magicPanel;

	VolumeGraphicsObject[] volumes;

	JCheckBox mipBox = new JCheckBox("MIP");

	JCheckBox moveCutPlaneBox = new JCheckBox("Move cut plane");

	JSpinner[] voiSpinners = new JSpinner[6];

	JComboBox<String> colorChannel = new JComboBox<String>(), heightChannel = new JComboBox<String>();

	JTextField heightScaleField = new JTextField(5);

	public DataPanel(DataController controller, VolumePanel volumePanel,
			MagicCutPlanePanel magicPanel, VolumeGraphicsObject[] volumes) {
		this.controller = controller;
		this.volumePanel = volumePanel;
		this.magicPanel = magicPanel;
		this.volumes = volumes;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		JTabbedPane functions = new JTabbedPane();
		for (int id = 0; id < volumes.length; id++) {
			ColorFunctionPanel panel = new ColorFunctionPanel(volumePanel);
			// The panel gets the controller's own node vector, so edits land in the controller's
			// state with no copy back. 0 and 255 span the unsigned byte range that the histogram
			// is binned over.
			panel.setColorTransferFunction(controller.getColorTransferFunction(id),
					controller.getHistogram(id), 0, 255);
			functions.addTab(controller.getChannelName(id), panel);
			colorChannel.addItem(controller.getChannelName(id));
			heightChannel.addItem(controller.getChannelName(id));
		}
		add(functions);

		JPanel modes = new JPanel();
		// All volumes switch together, and the view is redrawn once after the loop rather than
		// once per channel.
		mipBox.addActionListener(e -> {
			for (VolumeGraphicsObject volume : volumes)
				volume.SetUseMIP(mipBox.isSelected());
			volumePanel.updatePipeline();
		});
		moveCutPlaneBox.addActionListener(e -> volumePanel.setMoveCutPlane(moveCutPlaneBox.isSelected()));
		modes.add(mipBox);
		modes.add(moveCutPlaneBox);
		add(modes);

		JPanel voi = new JPanel(new GridLayout(3, 4));
		for (int i = 0; i < 6; i++) {
			final int index = i;
			// The model starts from the controller's current fraction and allows 0 to 1 in steps
			// of 0.05. Because the start value is a double, the model yields Double values, which
			// the listener casts.
			voiSpinners[i] = new JSpinner(new SpinnerNumberModel(
					controller.getVolumeOfInterest()[i], 0.0, 1.0, 0.05));
			voiSpinners[i].addChangeListener(e -> setVolumeOfInterest(index,
					(Double) voiSpinners[index].getValue()));
			voi.add(new JLabel(VOI_NAMES[i]));
			voi.add(voiSpinners[i]);
		}
		add(voi);

		JPanel surface = new JPanel(new GridLayout(3, 2));
		surface.add(new JLabel("Colour channel"));
		surface.add(colorChannel);
		surface.add(new JLabel("Height channel"));
		surface.add(heightChannel);
		surface.add(new JLabel("Height scale"));
		surface.add(heightScaleField);
		add(surface);
		heightScaleField.setText(String.valueOf(magicPanel.getHeightScale()));
		heightScaleField.addActionListener(e -> setHeightScale(heightScaleField.getText()));

		JPanel buttons = new JPanel(new GridLayout(2, 2));
		addButton(buttons, "Update surface").addActionListener(e -> updateSurface());
		addButton(buttons, "Export…").addActionListener(e -> {
			File file = chooseFile();
			if (file != null)
				exportData(file);
		});
		addButton(buttons, "Save images…").addActionListener(e -> {
			File file = chooseFile();
			if (file != null)
				saveImages(file.getPath());
		});
		addButton(buttons, "Reset camera").addActionListener(e -> {
			volumePanel.resetCamera();
			volumePanel.updatePipeline();
		});
		add(buttons);
	}

	/** A file chosen in a save dialog, or null. */
	private File chooseFile() {
		JFileChooser chooser = new JFileChooser();
		return chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	private static JButton addButton(JPanel panel, String text) {
		JButton button = new JButton(text);
		panel.add(button);
		return button;
	}

	/** Key 'e' in the volume view has flipped the mode: the box follows and the mode is applied. */
	public void switchControlMode() {
		moveCutPlaneBox.setSelected(volumePanel.getMoveCutPlane());
		// Applies the mode the view already holds, so the view's interaction and the box end up in
		// the same state.
		volumePanel.setMoveCutPlane(volumePanel.getMoveCutPlane());
	}

	void setVolumeOfInterest(int index, double fraction) {
		// Writes into the controller's array in place, and getBounds reads that array, so this
		// step must come first. Example: x min 0.5 on an x extent ending at 39 with 0.5 µm pixels
		// gives (int) 19.5 = 19 voxels, a bound of 9.5 µm.
		controller.getVolumeOfInterest()[index] = fraction;
		double[] bounds = controller.getBounds();
		volumePanel.updateAxes(bounds, bounds);
		volumePanel.updatePipeline();
	}

	void updateSurface() {
		magicPanel.setColorSource(volumes[colorChannel.getSelectedIndex()].component.GetOutput());
		magicPanel.setHeightSource(volumes[heightChannel.getSelectedIndex()].component.GetOutput());
		// false means the camera is not kept; setHeightScale passes true instead.
		makeSurface(false);
	}

	private void makeSurface(boolean keepCamera) {
		magicPanel.setCutPlane(volumePanel.getPlaneActor(), volumePanel.getPlaneSource(),
				volumes[colorChannel.getSelectedIndex()].GetColorTransferFunction(),
				controller.getScaleFactors(), keepCamera);
	}

	/** A positive scale remakes the surface at once, keeping the camera; others are ignored. */
	void setHeightScale(String text) {
		// The field is rewritten with the value setHeightScale returns. After a refused entry it
		// therefore shows the scale still in use, not the typed text.
		heightScaleField.setText(String.valueOf(magicPanel.setHeightScale(Double.parseDouble(text))));
		// A null colour source means Update surface has not run yet, so there is no surface to
		// remake.
		if (magicPanel.getColorSource() != null)
			makeSurface(true);
	}

	void exportData(File file) {
		try {
			// The names go height first, then colour. With height green and colour blue, the table
			// header ends in green and then blue.
			magicPanel.exportDataAlongSpline(file, volumePanel.getPlaneActor(), new String[] {
					(String) heightChannel.getSelectedItem(), (String) colorChannel.getSelectedItem() });
		} catch (IOException ex) {
			// A failed write is reported in a dialog with the exception's message and is not
			// rethrown.
			JOptionPane.showMessageDialog(this, ex.getMessage());
		}
	}

	void saveImages(String name) {
		// name is a path prefix: choosing "shot" writes shot-volume.png and shot-surface.png side
		// by side.
		writePNG(volumePanel.getImage(), name + "-volume.png");
		writePNG(magicPanel.getImage(), name + "-surface.png");
	}

	private static void writePNG(vtkWindowToImageFilter image, String fileName) {
		vtkPNGWriter writer = new vtkPNGWriter();
		writer.SetInputConnection(image.GetOutputPort());
		writer.SetFileName(fileName);
		writer.Write();
	}
}
