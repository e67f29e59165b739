/*
 * Stand-in (not the real product): an open P2P session from the phone to one device.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

public class Session {
	public final int handle;
	public final Dev dev;
	/** Set when the device drops the session; P2PCheck then reports it lost. */
	public volatile boolean lost;
	public final Map<String, Object> state = new HashMap<String, Object>();

	public Session(int handle, Dev dev) {
		this.handle = handle;
		this.dev = dev;
	}
}
