/*
 * Stand-in for the VRPN device client's tracker remote: no connection to a VRPN server and no
 * events of its own. It only lets VolumePanel register; trackerPositionUpdate is called directly.
 */
package vrpn;

public class TrackerRemote {
	public static class TrackerUpdate {
		public double[] pos = new double[3];
		public double[] quat = new double[4];
	}

	public interface PositionChangeListener {
		void trackerPositionUpdate(TrackerUpdate u, TrackerRemote tracker);
	}

	public TrackerRemote(String name, String localInLogfileName, String localOutLogfileName,
			String remoteInLogfileName, String remoteOutLogfileName) throws InstantiationException {
	}

	public void addPositionChangeListener(PositionChangeListener listener) {
	}
}
