/*
 * Stand-in for the VRPN device client's button remote: no connection to a VRPN server and no
 * events of its own. It only lets VolumePanel register; buttonUpdate is called directly.
 */
package vrpn;

public class ButtonRemote {
	public static class ButtonUpdate {
		public int button;
		public int state;
	}

	public interface ButtonChangeListener {
		void buttonUpdate(ButtonUpdate u, ButtonRemote button);
	}

	public ButtonRemote(String name, String localInLogfileName, String localOutLogfileName,
			String remoteInLogfileName, String remoteOutLogfileName) throws InstantiationException {
	}

	public void addButtonChangeListener(ButtonChangeListener listener) {
	}
}
