/*
 * Stand-in (not the real product): the server and device commands of the alarms screens. A
 * stand-in camera (id CL…) keeps eight alarm slots, its daylight-saving flag and the time of its
 * last clock sync, and answers P2P command 112 (list) and 105 (set, delete, daylight saving, sync).
 */
package standin;

import java.util.TreeMap;

public class Alarms extends Area {

	/** One alarm slot: time, repeat days (bit j = day j of the app's week) and switch. */
	static class Alarm {
		int hour, min, days;
		boolean on;
	}

	@SuppressWarnings("unchecked")
	static TreeMap<Integer, Alarm> alarms(Dev dev) {
		TreeMap<Integer, Alarm> alarms = (TreeMap<Integer, Alarm>) dev.state.get("alarms");
		if (alarms == null) {
			alarms = new TreeMap<Integer, Alarm>();
			dev.state.put("alarms", alarms);
		}
		return alarms;
	}

	@Override
	public String p2p(Session session, int cmd, String body) {
		Dev dev = session.dev;
		if (!dev.id.startsWith("CL") || (cmd != 112 && cmd != 105)) {
			return null;
		}
		if (cmd == 112) {
			return "<?xml version=\"1.0\"?><RESP>" + Server.tag("result", list(dev)) + "</RESP>";
		}
		Req req = new Req(body.replaceFirst("^<\\?xml.*?\\?>", ""));
		String clock = req.get("clock");
		String type = req.get("type");
		try {
			if ("0".equals(type)) {
				// "0" + slot + HHMM + one "01"/"00" pair per day + switch ("1"/"01" on, "00" off)
				int slot = Integer.parseInt(clock.substring(0, 2));
				Alarm a = new Alarm();
				a.hour = Integer.parseInt(clock.substring(2, 4));
				a.min = Integer.parseInt(clock.substring(4, 6));
				for (int j = 0; j < 7; j++) {
					if (clock.substring(6 + j * 2, 8 + j * 2).equals("01")) {
						a.days |= 1 << j;
					}
				}
				a.on = Integer.parseInt(clock.substring(20)) == 1;
				if (slot < 1 || slot > 8 || a.hour > 23 || a.min > 59) {
					return Server.result(0);
				}
				alarms(dev).put(slot, a);
			} else if ("1".equals(type)) {
				if (alarms(dev).remove(Integer.parseInt(clock)) == null) {
					return Server.result(0);
				}
			} else if ("2".equals(type)) {
				if (!clock.equals("00") && !clock.equals("01")) {
					return Server.result(0);
				}
				dev.state.put("summerTime", clock.equals("00"));
			} else if ("3".equals(type)) {
				dev.state.put("clockSynced", System.currentTimeMillis());
			} else {
				return Server.result(0);
			}
		} catch (RuntimeException e) {
			return Server.result(0);
		}
		return Server.result(1);
	}

	/**
	 * The alarm table as hex pairs: used slots, switches, one pair not used, repeat days per
	 * slot, hours per slot, minutes per slot, daylight saving ("00" on, "01" off), one more pair.
	 */
	private static String list(Dev dev) {
		int used = 0, on = 0;
		int[] days = new int[8], hours = new int[8], mins = new int[8];
		for (java.util.Map.Entry<Integer, Alarm> e : alarms(dev).entrySet()) {
			int i = e.getKey() - 1;
			Alarm a = e.getValue();
			used |= 1 << i;
			if (a.on) {
				on |= 1 << i;
			}
			days[i] = a.days;
			hours[i] = a.hour;
			mins[i] = a.min;
		}
		StringBuilder sb = new StringBuilder(String.format("%02X%02X00", used, on));
		for (int[] table : new int[][] { days, hours, mins }) {
			for (int v : table) {
				sb.append(String.format("%02X", v));
			}
		}
		return sb.append(Boolean.TRUE.equals(dev.state.get("summerTime")) ? "00" : "01").append("00").toString();
	}
}
