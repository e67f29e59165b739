/*
 * Stand-in (not the real product): the server commands of the scan screens. The server list
 * (0x20) is the one server there is, this machine; 0x2B stores the push server a device is
 * told to use. The time zone (0x9B) is served by Lan, the adds and lists by Server.
 */
package standin;

public class Scan extends Area {
	/** The servers the phone may register a device with. */
	static final String[] SERVERS = { "127.0.0.1" };

	@Override
	public String server(int cmd, Req req) {
		switch (cmd) {
		case 0x20: // server list
			StringBuilder sb = new StringBuilder();
			for (String ip : SERVERS) {
				sb.append("<serverIP>").append(Server.tag("ip", ip)).append("</serverIP>");
			}
			return Server.result(0, sb.toString());
		case 0x2B: // the push server of a device on the token's list
			Dev dev = Server.devices.get(req.get("devId"));
			if (dev == null || !Server.list(req.get("token")).contains(dev.id) || req.get("pushIP") == null) {
				return Server.result(1);
			}
			dev.state.put("pushIP", req.get("pushIP"));
			return Server.result(0);
		default:
			return null;
		}
	}
}
