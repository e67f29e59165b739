/*
 * Stand-in (not the real product): the live-view commands of the stand-in cameras and doorbells,
 * and the media calls of the device library (video frames, conversion, recording, audio).
 *
 * A device keeps in its state: "resolution" ("0" VGA, "1" HD), "lockNum" (locks wired: "0" none,
 * "1" big gate, "2" small gate, "3" both; doorbells ML/TW default to "1"), "battery" (default
 * "100"), "sd" (TF card, default "0"), "ssid", "holder" (the session that took the call) and
 * "unlocked" (the gates opened, "1" big, "0" small, in order). A session keeps "video", "audio",
 * "mode", "send" (phone's voice sent) and "mute" (device's sound muted).
 */
package standin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Live extends Area {

	/** Video frames per second while video is on. */
	static final int FPS = 5;
	/** A slow network: while set, the server's answer to 0xA9 waits (at most ten seconds). */
	public static volatile boolean slow;
	/** The 0xA9 answers waiting for the network now. */
	public static volatile int held;
	/** The latest firmware the server offers, by the id's first two letters (none: no update). */
	public static final Map<String, String> latestFirmware = new HashMap<String, String>();

	private static final Map<Session, Thread> videoThreads = new HashMap<Session, Thread>();
	private static volatile int[] lastSize = { 0, 0 };
	private static FileOutputStream recorder;
	private static Session audioSession;

	@Override
	public String server(int cmd, Req req) {
		if (cmd == 0xA9) { // is the device's call answered?
			held++;
			try {
				for (int i = 0; slow && i < 200; i++) {
					Server.class.wait(50); // the server's other requests go on meanwhile
				}
			} catch (InterruptedException e) {
				return null;
			} finally {
				held--;
			}
			Dev dev = Server.devices.get(req.get("devId"));
			if (dev == null) {
				return Server.result(1);
			}
			return Server.result(0, Server.tag("bAnswer", dev.state.get("holder") != null ? 1 : 0));
		}
		if (cmd == 0x35) { // latest firmware version of a device
			Dev dev = Server.devices.get(req.get("devId"));
			if (dev == null) {
				return Server.result(1);
			}
			return Server.result(0, Server.tag("version", latest(dev)));
		}
		return null;
	}

	private static String latest(Dev dev) {
		String v = latestFirmware.get(dev.id.substring(0, 2).toLowerCase());
		return v != null ? v : dev.version;
	}

	@Override
	public String p2p(Session s, int cmd, String body) {
		Dev dev = s.dev;
		switch (cmd) {
		case 0x30: // video on
			s.state.put("video", true);
			startVideo(s);
			return "1";
		case 0x29: // video off
			s.state.put("video", false);
			return "1";
		case 0x31: // audio on
			s.state.put("audio", true);
			return "1";
		case 0x32: // audio off
			s.state.put("audio", false);
			return "1";
		case 0x35: // firmware version
			return dev.version;
		case 0x34: // upgrade to the server's latest firmware
			dev.version = latest(dev);
			return "1";
		case 0x49: // battery, locks, TF card, Wi-Fi: XML for "2", else bat#locknum#SD#ssid
			String bat = get(dev, "battery", "100");
			String locks = get(dev, "lockNum", dev.id.startsWith("ML") || dev.id.startsWith("TW") ? "1" : "0");
			String sd = get(dev, "sd", "0");
			String ssid = get(dev, "ssid", "-1");
			if ("2".equals(body)) {
				return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><RESP>" + Server.tag("bat", bat)
						+ Server.tag("locknum", locks) + Server.tag("SD", sd) + Server.tag("ssid", ssid) + "</RESP>";
			}
			return bat + "#" + locks + "#" + sd + "#" + ssid;
		case 0x61: // this phone takes the call: "0" when another phone holds it
			Object holder = dev.state.get("holder");
			if (holder != null && holder != s) {
				return "0";
			}
			dev.state.put("holder", s);
			return "1";
		case 0x68: // answered elsewhere?
			Object h = dev.state.get("holder");
			return "<?xml version=\"1.0\"?><RESP>" + Server.tag("talk", h != null && h != s ? 1 : 0) + "</RESP>";
		case 0x56: // unlock gate "1" (big) or "0" (small)
			String n = get(dev, "lockNum", dev.id.startsWith("ML") || dev.id.startsWith("TW") ? "1" : "0");
			boolean ok = ("1".equals(body) && (n.equals("1") || n.equals("3")))
					|| ("0".equals(body) && (n.equals("2") || n.equals("3")));
			if (ok) {
				unlocked(dev).add(body);
			}
			return ok ? "1" : "0";
		case 0x67: // resolution
			String r = new Req(body).get("setResolution");
			if (!"0".equals(r) && !"1".equals(r)) {
				return Server.result(0);
			}
			dev.state.put("resolution", r);
			return Server.result(1);
		default:
			return null;
		}
	}

	private static String get(Dev dev, String key, String def) {
		Object v = dev.state.get(key);
		return v != null ? v.toString() : def;
	}

	@SuppressWarnings("unchecked")
	public static List<String> unlocked(Dev dev) {
		List<String> list = (List<String>) dev.state.get("unlocked");
		if (list == null) {
			list = new ArrayList<String>();
			dev.state.put("unlocked", list);
		}
		return list;
	}

	/** Sends generated I420 frames (a moving gradient) to the registered context while video is on. */
	private static void startVideo(final Session s) {
		Thread running = videoThreads.get(s);
		if (running != null && running.isAlive()) {
			return;
		}
		Thread t = new Thread("standin-video-" + s.handle) {
			public void run() {
				for (int n = 0;; n++) {
					boolean hd;
					synchronized (Server.class) {
						if (!Boolean.TRUE.equals(s.state.get("video")) || s.lost || !s.dev.online) {
							return;
						}
						hd = "1".equals(s.dev.state.get("resolution"));
					}
					int w = hd ? 1280 : 640, h = hd ? 720 : 480;
					byte[] frame = new byte[w * h * 3 / 2];
					for (int y = 0; y < h; y++) {
						for (int x = 0; x < w; x++) {
							frame[y * w + x] = (byte) (x + y + n * 8);
						}
					}
					Arrays.fill(frame, w * h, frame.length, (byte) 128);
					lastSize = new int[] { w, h };
					record(frame);
					deliver(s, frame, w, h, n);
					try {
						Thread.sleep(1000 / FPS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		videoThreads.put(s, t);
		t.start();
	}

	private static void deliver(Session s, byte[] frame, int w, int h, int n) {
		Object context = Native.callbackContext;
		if (context == null) {
			return;
		}
		try {
			Method m = context.getClass().getDeclaredMethod("VideoData", String.class, byte[].class, int.class,
					int.class, int.class, int.class, int.class, int.class, int.class);
			m.setAccessible(true);
			m.invoke(context, s.dev.did, frame, 1, frame.length, w, h, n * 1000 / FPS, n, 0);
		} catch (NoSuchMethodException e) {
			// a context without VideoData takes no frames
		} catch (java.lang.reflect.InvocationTargetException e) {
			e.getCause().printStackTrace();
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static void closed(Session s) {
		synchronized (Server.class) {
			s.state.put("video", false);
			videoThreads.remove(s);
			if (s.dev.state.get("holder") == s) {
				s.dev.state.remove("holder");
			}
			if (audioSession == s) {
				audioSession = null;
			}
		}
	}

	static int pauseCmd() {
		return 0;
	}

	static int[] frameSize() {
		return lastSize;
	}

	static int recvAudioFromP2P(Session s, int timeout, int size) {
		return -1;
	}

	static int getAudioFrame(Object buffer) {
		return -1;
	}

	/** I420 to RGB565 (little-endian, as Bitmap.copyPixelsFromBuffer reads it). */
	static int YUV4202RGB565(byte[] yuv, byte[] rgb, int width, int height) {
		if (yuv == null || rgb == null || yuv.length < width * height * 3 / 2 || rgb.length < width * height * 2) {
			return -1;
		}
		int uBase = width * height, vBase = uBase + uBase / 4;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = (yuv[y * width + x] & 0xFF) - 16;
				int i = (y / 2) * (width / 2) + x / 2;
				int d = (yuv[uBase + i] & 0xFF) - 128, e = (yuv[vBase + i] & 0xFF) - 128;
				int r = clamp((298 * c + 409 * e + 128) >> 8);
				int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
				int b = clamp((298 * c + 516 * d + 128) >> 8);
				int p = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				rgb[(y * width + x) * 2] = (byte) p;
				rgb[(y * width + x) * 2 + 1] = (byte) (p >> 8);
			}
		}
		return 0;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	/** Records the video stream's raw I420 frames into the file until stopRecord. */
	static synchronized int startRecord(String path, int w, int h) {
		if (recorder != null) {
			return -1;
		}
		try {
			recorder = new FileOutputStream(path);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	private static synchronized void record(byte[] frame) {
		if (recorder != null) {
			try {
				recorder.write(frame);
			} catch (IOException e) {
				stopRecord();
			}
		}
	}

	static synchronized int stopRecord() {
		if (recorder == null) {
			return -1;
		}
		try {
			recorder.close();
		} catch (IOException e) {
			// closed anyway
		}
		recorder = null;
		return 0;
	}

	/** The app passes (session, 1, 2, mode): opens the phone's audio with that session. */
	static int AudioStart(int handle, int channel, int format, int mode) {
		Session s = Native.session(handle);
		synchronized (Server.class) {
			if (s == null) {
				return -1;
			}
			audioSession = s;
			s.state.put("mode", mode);
			return 0;
		}
	}

	/** The app passes (session, 1/0): the phone's voice is sent to the device or not. */
	static int AudioSend(int handle, int on) {
		Session s = Native.session(handle);
		synchronized (Server.class) {
			if (s == null || s != audioSession) {
				return -1;
			}
			s.state.put("send", on == 1);
			return 0;
		}
	}

	static int AudioStop() {
		synchronized (Server.class) {
			if (audioSession != null) {
				audioSession.state.remove("send");
				audioSession.state.remove("mute");
				audioSession.state.remove("mode");
				audioSession = null;
			}
			return 0;
		}
	}

	/** The app passes (session, 1/0): the device's sound is muted on the phone or not. */
	static int AudioMute(int handle, int mute) {
		Session s = Native.session(handle);
		synchronized (Server.class) {
			if (s == null || s != audioSession) {
				return -1;
			}
			s.state.put("mute", mute == 1);
			return 0;
		}
	}
}
