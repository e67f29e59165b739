/*
 * Stand-in (not the real product) for the cloud server the app calls through JNI.getString: it
 * keeps the devices it knows and each phone token's device list in memory and answers the app's
 * XML requests from that state. It serves only this machine: any address but loopback is
 * unreachable (null), like a server that does not answer.
 */
package standin;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Server {
	/** Devices known to the server, by id. */
	public static final Map<String, Dev> devices = new LinkedHashMap<String, Dev>();
	/** Each phone token's device ids, in the order they were added. */
	public static final Map<String, List<String>> tokens = new LinkedHashMap<String, List<String>>();

	/** The command groups of the program's screens, asked in turn after the core commands. */
	static final List<Area> AREAS = new ArrayList<Area>(Arrays.<Area>asList(
			new Records(), new Lan(), new Scan(), new Alarms(), new Live(), new Push(), new Home()));

	/** Makes a device known to the server (as shipping it would), or returns the known one. */
	public static synchronized Dev device(String id, String key) {
		Dev dev = devices.get(id);
		if (dev == null) {
			dev = new Dev(id, key);
			devices.put(id, dev);
		}
		return dev;
	}

	public static synchronized Dev byDid(String did) {
		for (Dev dev : devices.values()) {
			if (dev.did.equals(did)) {
				return dev;
			}
		}
		return null;
	}

	public static synchronized List<String> list(String token) {
		List<String> ids = tokens.get(token);
		if (ids == null) {
			ids = new ArrayList<String>();
			tokens.put(token, ids);
		}
		return ids;
	}

	/** Forgets every device and token, as a fresh server. */
	public static synchronized void reset() {
		devices.clear();
		tokens.clear();
	}

	static String result(int result) {
		return "<?xml version=\"1.0\"?><RESP><result>" + result + "</result></RESP>";
	}

	static String result(int result, String body) {
		return "<?xml version=\"1.0\"?><RESP><result>" + result + "</result>" + body + "</RESP>";
	}

	static String tag(String name, Object value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	public static String request(String ip, int cmd, String xml) {
		try {
			if (ip == null || !InetAddress.getByName(ip).isLoopbackAddress()) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		Req req = new Req(xml);
		synchronized (Server.class) {
			String reply = core(cmd, req);
			for (int i = 0; reply == null && i < AREAS.size(); i++) {
				reply = AREAS.get(i).server(cmd, req);
			}
			return reply;
		}
	}

	private static String core(int cmd, Req req) {
		switch (cmd) {
		case 0x24: // devices listed by devId
		case 0xB8: // devices listed by GID
			StringBuilder sb = new StringBuilder();
			for (String id : list(req.get("token"))) {
				Dev dev = devices.get(id);
				if (dev == null || dev.byGid() != (cmd == 0xB8)) {
					continue;
				}
				sb.append("<dev>").append(tag(cmd == 0xB8 ? "GID" : "devId", dev.id))
						.append(tag("devName", dev.name)).append(tag("devDID", dev.did))
						.append(tag("devType", dev.type)).append(tag("bind", "1"))
						.append(tag("gateway", "0")).append(tag("devStatus", dev.online ? "1" : "0"))
						.append(tag("devKey", dev.key)).append(tag("check", dev.check))
						.append(tag("bPush", dev.push)).append(tag("version", dev.version)).append("</dev>");
			}
			return result(0, sb.toString());
		case 0x26: // add by devId
			return add(req.get("devId"), req.get("devKey"), req.get("token"), false);
		case 0xB6: // add by GID
			return add(req.get("GID"), req.get("addKey"), req.get("token"), true);
		default:
			return null;
		}
	}

	/** Adds by the 16-character id, or by the id and its 5-character check code (a QR code's 21). */
	private static String add(String id, String key, String token, boolean byGid) {
		String check = null;
		if (id != null && id.length() == 21) {
			check = id.substring(16);
			id = id.substring(0, 16);
		}
		Dev dev = id == null ? null : devices.get(id);
		if (dev == null || token == null || dev.byGid() != byGid || check != null && !check.equals(dev.check)) {
			return result(1);
		}
		if (!dev.key.equals(key)) {
			return result(3);
		}
		List<String> ids = list(token);
		if (ids.contains(id)) {
			return result(2);
		}
		ids.add(id);
		return result(0);
	}
}
