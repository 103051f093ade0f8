/*
 * Checks that the mouse and the up and left buttons of a ColorFunctionPanel edit the controller's
 * own node vector. Each edit must fire the change listener and reach the red volume's opacity
 * function.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.event.MouseEvent;

import org.junit.Test;

/** Editing a channel's transfer function with the mouse and the bump buttons. */
public class ColorFunctionPanelTest {
	@Test
	public void pressDragAndBumpEditTheNodesTellTheListenersAndRedrawTheVolume() throws Throwable {
		TestData.onEventThread(() -> {
			VolumePanel view = new VolumePanel(false, false);
			TestData.show(view);
			DataController controller = new DataController(TestData.rgbStack());
			VolumeGraphicsObject red = new VolumeGraphicsObject(view, controller, 0);
			ColorFunctionPanel panel = new ColorFunctionPanel(view);
			panel.setColorTransferFunction(controller.getColorTransferFunction(0),
					controller.getHistogram(0), 0, 255);
			int[] changes = { 0 };
			panel.addChangeListener(e -> changes[0]++);
			// one pixel is one value across and 0.01 of opacity down
			FunctionEditor editor = panel.functionEditor;
			editor.setSize(256, 101);

			mouse(editor, MouseEvent.MOUSE_PRESSED, 128, 80);
			assertSame(controller.getColorTransferFunction(0), panel.getColorTransferFunction());
			// The new node is at index 2, because the controller starts each channel with two
			// nodes, at 0 and 255.
			Node added = panel.getColorTransferFunction().get(2);
			assertEquals(128, added.x, 1e-9);
			assertEquals(0.2, added.y, 1e-9);
			assertEquals(0.2, red.opacity.GetValue(128), 1e-9);

			// Pixel y 70 on this 101-pixel-high panel is opacity 1 - 70/100 = 0.3.
			mouse(editor, MouseEvent.MOUSE_DRAGGED, 150, 70);
			assertEquals(150, added.x, 1e-9);
			assertEquals(0.3, red.opacity.GetValue(150), 1e-9);

			TestData.button(panel, "up").doClick();
			TestData.button(panel, "left").doClick();
			assertEquals(149, added.x, 1e-9);
			assertEquals(0.31, added.y, 1e-9);
			// Press, drag, up and left make four changes.
			assertEquals(4, changes[0]);

			// Both coordinates lie outside the panel, so the node is clamped to 255 and full
			// opacity.
			mouse(editor, MouseEvent.MOUSE_DRAGGED, 400, -30);
			assertEquals(255, added.x, 1e-9);
			assertEquals(1, added.y, 1e-9);
		});
	}

	/**
	 * Sends a synthetic left-button event straight to the editor's listeners.
	 */
	private static void mouse(FunctionEditor editor, int id, int x, int y) {
		editor.dispatchEvent(new MouseEvent(editor, id, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1,
				false, MouseEvent.BUTTON1));
	}
}
