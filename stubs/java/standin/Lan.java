/*
 * Stand-in (not the real product): the server and device commands of the lan screens. The LAN
 * devices themselves are LanDevice.
 */
package standin;

public class Lan extends Area {
	@Override
	public String server(int cmd, Req req) {
		switch (cmd) {
		case 0xC9: // a device's time zone, by GID
		case 0x9B: // a device's time zone, by devId
			Dev dev = Server.devices.get(req.get(cmd == 0xC9 ? "GID" : "devId"));
			if (dev == null || req.get("utc") == null) {
				return Server.result(1);
			}
			dev.state.put("utc", Double.valueOf(req.get("utc")));
			return Server.result(0);
		default:
			return null;
		}
	}
}
