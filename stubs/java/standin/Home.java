/*
 * Stand-in (not the real product): the server and device commands of the home screens.
 */
package standin;

public class Home extends Area {
	/** While set, the key lookup (0x2C) is answered late, as over a slow network: once cleared, or after 10 s. */
	public static volatile boolean slow;

	@Override
	public String server(int cmd, Req req) {
		switch (cmd) {
		case 0x28: // push switch by devId
			return push(req.get("devId"), req, false);
		case 0xBA: // push switch by GID
			return push(req.get("GID"), req, true);
		case 0x2C: // the device's key, which the app compares with the one entered when adding it
			late();
			Dev dev = Server.devices.get(req.get("devId"));
			return dev == null ? Server.result(1) : Server.result(0, Server.tag("devKey", dev.key));
		default:
			return null;
		}
	}

	/** Waits while slow; Server.request holds Server.class, which the wait lets other requests take. */
	private static void late() {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (slow && System.currentTimeMillis() < end) {
				Server.class.wait(50);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Stores the push flag of a device on the token's list; an unknown or unlisted device fails. */
	private static String push(String id, Req req, boolean byGid) {
		Dev dev = id == null ? null : Server.devices.get(id);
		String token = req.get("token");
		if (dev == null || dev.byGid() != byGid || token == null || !Server.list(token).contains(id)) {
			return Server.result(1);
		}
		dev.push = req.get("bPush");
		return Server.result(0);
	}
}
