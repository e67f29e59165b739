/*
 * Stand-in (not the real product): the server and device commands of the home screens.
 */
package standin;

public class Home extends Area {
	@Override
	public String server(int cmd, Req req) {
		switch (cmd) {
		case 0x28: // push switch by devId
			return push(req.get("devId"), req, false);
		case 0xBA: // push switch by GID
			return push(req.get("GID"), req, true);
		case 0x2C: // the device's key, which the app compares with the one entered when adding it
			Dev dev = Server.devices.get(req.get("devId"));
			return dev == null ? Server.result(1) : Server.result(0, Server.tag("devKey", dev.key));
		default:
			return null;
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
