/*
 * Stand-in (not the real product): the server commands of the door contact, PIR and gateway
 * screens (settings, firmware, gateway sub-devices and defence mode, event records), answered from
 * the state of the stand-in devices. A test or run plays what happens at a device through the
 * static methods (a door opening, a sub-device asking to pair, a sensor tripping), which records
 * that device's events as a gateway's mode changes do.
 */
package standin;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Records extends Area {
	/** Slots a gateway pairs sub-devices into (SlaveAddActivity shows six). */
	static final int SLOTS = 6;
	/** The newest firmware the server offers, by device id prefix (MC, GW, PR). */
	static final Map<String, String> latest = new HashMap<String, String>();

	/** A sub-device of a gateway. */
	static class Slave {
		final String id;
		final String type;
		String name;
		int push = 1;

		Slave(String id, String type) {
			this.id = id;
			this.type = type;
			this.name = id;
		}
	}

	/** The server publishes a firmware version for devices of that id prefix. */
	public static void release(String prefix, String version) {
		synchronized (Server.class) {
			latest.put(prefix, version);
		}
	}

	/** A door contact opens or closes: it records event 1 (open) or 0 (closed). */
	public static void door(String mcId, boolean open) {
		synchronized (Server.class) {
			event(Server.devices.get(mcId), open ? "1" : "0", "");
		}
	}

	/** A sub-device in pairing mode near the gateway, waiting for the app to pick a slot. */
	public static void pairing(String gwId, String slaveId, String devType) {
		synchronized (Server.class) {
			Server.devices.get(gwId).state.put("pairing", new Slave(slaveId, devType));
		}
	}

	/**
	 * A sensor trips: a PIR records an alarm (12); a gateway's sub-device in that slot records an
	 * alarm (22) with its name when the gateway is armed, or in custom mode with its push flag on.
	 */
	public static void trigger(String id, int slot) {
		synchronized (Server.class) {
			Dev dev = Server.devices.get(id);
			if (id.startsWith("PR")) {
				event(dev, "12", "");
				return;
			}
			Slave s = slaves(dev)[slot];
			String mode = defense(dev);
			if (s != null && (mode.equals("01") || mode.equals("02") && s.push == 1)) {
				event(dev, "22", s.name);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static List<String[]> events(Dev dev) {
		List<String[]> events = (List<String[]>) dev.state.get("events");
		if (events == null) {
			events = new LinkedList<String[]>();
			dev.state.put("events", events);
		}
		return events;
	}

	/** Records an event, newest first: time "date#time", event code, sub-device name. */
	private static void event(Dev dev, String code, String name) {
		String time = new SimpleDateFormat("yyyy-MM-dd#HH:mm:ss").format(new Date());
		events(dev).add(0, new String[] { time, code, name });
	}

	private static Slave[] slaves(Dev dev) {
		Slave[] slaves = (Slave[]) dev.state.get("slaves");
		if (slaves == null) {
			slaves = new Slave[SLOTS];
			dev.state.put("slaves", slaves);
		}
		return slaves;
	}

	private static String defense(Dev dev) {
		String mode = (String) dev.state.get("defense");
		return mode == null ? "00" : mode;
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	@Override
	public String server(int cmd, Req req) {
		Dev dev = req.get("GID") == null ? null : Server.devices.get(req.get("GID"));
		String token = req.get("token");
		boolean owned = dev != null && token != null && Server.list(token).contains(dev.id);
		switch (cmd) {
		case 0xbb: { // firmware versions
			if (dev == null) {
				return Server.result(1);
			}
			String newest = latest.get(dev.id.substring(0, 2));
			if (newest == null || newest.compareTo(dev.version) < 0) {
				newest = dev.version;
			}
			return Server.result(0, Server.tag("version", dev.version) + Server.tag("versionnew", newest));
		}
		case 0xc6: { // update the firmware: the device takes the newest version
			String newest = dev == null ? null : latest.get(dev.id.substring(0, 2));
			if (!owned || newest == null || newest.compareTo(dev.version) <= 0) {
				return Server.result(1);
			}
			dev.version = newest;
			return Server.result(0);
		}
		case 0xB7: // delete from the token's list
			if (!owned) {
				return Server.result(1);
			}
			Server.list(token).remove(dev.id);
			return Server.result(0);
		case 0xb9: // password change
			if (dev == null) {
				return Server.result(2);
			}
			if (!dev.key.equals(req.get("addKeyOld"))) {
				return Server.result(3);
			}
			dev.key = req.get("addKeyNew");
			return Server.result(0);
		case 0xa2: { // defence mode and sub-devices
			if (!owned) {
				return Server.result(1);
			}
			StringBuilder sb = new StringBuilder(Server.tag("defense", defense(dev)));
			Slave[] slaves = slaves(dev);
			for (int i = 0; i < SLOTS; i++) {
				if (slaves[i] != null) {
					try {
						sb.append("<dev>").append(Server.tag("devId", slaves[i].id))
								.append(Server.tag("position", i)).append(Server.tag("bPush", slaves[i].push))
								.append(Server.tag("devName", URLEncoder.encode(slaves[i].name, "gb2312")))
								.append(Server.tag("devType", slaves[i].type)).append("</dev>");
					} catch (java.io.UnsupportedEncodingException e) {
						throw new IllegalStateException(e);
					}
				}
			}
			return Server.result(0, sb.toString());
		}
		case 0xca: { // defence mode: 00 disarmed, 01 armed, 02 custom
			String mode = req.get("GPush");
			if (!owned || !"00".equals(mode) && !"01".equals(mode) && !"02".equals(mode)) {
				return Server.result(1);
			}
			dev.state.put("defense", mode);
			if (!mode.equals("02")) {
				event(dev, mode.equals("01") ? "21" : "20", "");
			}
			return Server.result(0);
		}
		case 0xa7: // a sub-device's push flag
		case 0xa4: // rename a sub-device
		case 0xa3: { // delete a sub-device
			Slave[] slaves = dev == null ? new Slave[SLOTS] : slaves(dev);
			int slot = -1;
			for (int i = 0; i < SLOTS; i++) {
				if (slaves[i] != null && slaves[i].id.equals(req.get("devId"))) {
					slot = i;
				}
			}
			if (slot < 0) {
				return Server.result(1);
			}
			if (cmd == 0xa7) {
				int push = number(req.get("bPush"), -1);
				if (push != 0 && push != 1) {
					return Server.result(1);
				}
				slaves[slot].push = push;
			} else if (cmd == 0xa4) {
				String name = req.get("devName");
				if (name == null || name.trim().length() == 0) {
					return Server.result(1);
				}
				slaves[slot].name = name;
			} else {
				if (number(req.get("position"), -1) != slot || !slaves[slot].type.equals(req.get("devType"))) {
					return Server.result(1);
				}
				slaves[slot] = null;
			}
			return Server.result(0);
		}
		case 0xC7: { // pair the waiting sub-device into a slot
			int slot = number(req.get("position"), -1);
			Slave waiting = dev == null ? null : (Slave) dev.state.get("pairing");
			if (!owned || waiting == null || slot < 0 || slot >= SLOTS) {
				return Server.result(1);
			}
			dev.state.remove("pairing");
			slaves(dev)[slot] = waiting;
			return Server.result(0, Server.tag("GID", dev.id) + Server.tag("devId", waiting.id)
					+ Server.tag("position", slot) + Server.tag("devType", waiting.type));
		}
		case 176: { // events, newest first: count from offset num; 1 when none are left
			if (!owned) {
				return Server.result(2);
			}
			List<String[]> events = events(dev);
			int num = Math.max(0, number(req.get("num"), 0));
			int end = Math.min(events.size(), num + Math.max(0, number(req.get("count"), 0)));
			if (num >= end) {
				return Server.result(1);
			}
			StringBuilder sb = new StringBuilder();
			for (String[] e : new ArrayList<String[]>(events.subList(num, end))) {
				sb.append("<dev>").append(Server.tag("time", e[0])).append(Server.tag("event", e[1]))
						.append(Server.tag("devName", xml(e[2]))).append("</dev>");
			}
			return Server.result(0, sb.toString());
		}
		case 180: // delete all events
			if (!owned) {
				return Server.result(1);
			}
			events(dev).clear();
			return Server.result(0);
		default:
			return null;
		}
	}
}
