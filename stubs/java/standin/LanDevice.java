/*
 * Stand-in (not the real product) for the devices on the phone's LAN during setup: each one
 * listens on this machine's loopback (where runs and tests point Config.broadcastip) as a device
 * on the same broadcast domain would, and answers from its own state:
 * - UDP 10241, answered to the sender's port 10242: the LAN search 0xA5 (answered with
 *   <GID>id</GID> once the device is on a network); 0xA2 + the server's IPv4 bytes (stored,
 *   answered with the id); in setup mode 0xA3 + SSID, 0xA4 + password (answered "0xa3", "0xa4")
 *   and 0xA0, which makes the device join that network;
 * - UDP 7001, the smart-link task's rounds (see com.ralrilor.smartlink.EsptouchTask), decoded
 *   from the datagram lengths; answered to port 18266 with the SSID plus password length, the
 *   device's MAC and IPv4 once it has joined;
 * - UDP 6831, ConfigMulticast's rounds, decoded from the lengths; the password field starts with
 *   the server's address as 8 hex digits; a device waiting for setup joins that network and
 *   answers to port 6830 with the 9 bytes 06 64 04 18 4C 4B 03 01 00 and then the 16-character
 *   id; a device already on a network ignores them.
 * A device that is on a network and was given a loopback server address becomes known to the
 * server stand-in (Server.device) with its key and the SSID it joined (state "ssid"). A test or
 * run powers devices on with powerOn and off with powerOffAll.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LanDevice {
	static final int SETUP_PORT = 10241;
	static final int SETUP_REPLY_PORT = 10242;
	static final int TOUCH_PORT = 7001;
	static final int TOUCH_REPLY_PORT = 18266;
	static final int MULTICAST_PORT = 6831;
	static final int MULTICAST_REPLY_PORT = 6830;
	static final byte[] JOINED = { 0x06, 0x64, 0x04, 0x18, 0x4C, 0x4B, 0x03, 0x01, 0x00 };

	private static final List<LanDevice> powered = new CopyOnWriteArrayList<LanDevice>();
	private static final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
	private static final List<Thread> listeners = new ArrayList<Thread>();

	public final String id;
	/** The password on the device's label: the key the server takes when the device is added. */
	public final String key;
	private final byte[] mac = new byte[6];
	/** The network the device joined; null while it waits to be set up. */
	public volatile String ssid;
	public volatile String wifiPassword;
	/** The server address it was given. */
	public volatile String server;
	private String apSsid;
	private String apPassword;

	private int touchGuide;
	private ByteArrayOutputStream touchData;
	private ByteArrayOutputStream mcSsid;
	private ByteArrayOutputStream mcPassword;

	private LanDevice(String id, String key) {
		this.id = id;
		this.key = key;
		byte[] b = id.getBytes();
		for (int i = 0; i < b.length; i++) {
			mac[i % 6] ^= b[i];
		}
	}

	/** Powers a new device on, waiting to be set up (its access point up, listening for setup). */
	public static synchronized LanDevice powerOn(String id, String key) throws Exception {
		if (sockets.isEmpty()) {
			for (int port : new int[] { SETUP_PORT, TOUCH_PORT, MULTICAST_PORT }) {
				listen(new DatagramSocket(port, InetAddress.getLoopbackAddress()), port);
			}
		}
		LanDevice dev = new LanDevice(id, key);
		powered.add(dev);
		return dev;
	}

	/** As a device already set up: on that network, using that server. */
	public LanDevice onNetwork(String ssid, String server) {
		synchronized (this) {
			this.ssid = ssid;
			this.server = server;
			register();
		}
		return this;
	}

	/** Powers every device off; their ports are free again when this returns. */
	public static synchronized void powerOffAll() throws InterruptedException {
		powered.clear();
		for (DatagramSocket s : sockets) {
			s.close();
		}
		sockets.clear();
		for (Thread t : listeners) {
			t.join(5000);
		}
		listeners.clear();
	}

	private static void listen(final DatagramSocket socket, final int port) {
		sockets.add(socket);
		Thread t = new Thread("lan-device-" + port) {
			@Override
			public void run() {
				byte[] buf = new byte[2048];
				while (!socket.isClosed()) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(p);
						byte[] data = Arrays.copyOf(p.getData(), p.getLength());
						for (LanDevice dev : powered) {
							dev.handle(socket, port, data, p.getAddress());
						}
					} catch (Exception e) {
						// closed: the devices are off
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		listeners.add(t);
	}

	private synchronized void handle(DatagramSocket socket, int port, byte[] data, InetAddress from) throws Exception {
		if (port == SETUP_PORT) {
			setup(socket, data, from);
		} else if (port == TOUCH_PORT) {
			touch(socket, data.length, from);
		} else {
			multicast(socket, data.length, from);
		}
	}

	private void setup(DatagramSocket socket, byte[] data, InetAddress from) throws Exception {
		if (data.length == 0) {
			return;
		}
		String text = new String(data, 1, data.length - 1, "UTF-8");
		switch (data[0] & 0xff) {
		case 0xA5:
			if (ssid != null) {
				reply(socket, from, SETUP_REPLY_PORT, ("<GID>" + id + "</GID>").getBytes());
			}
			break;
		case 0xA2:
			if (data.length == 5) {
				server = (data[1] & 0xff) + "." + (data[2] & 0xff) + "." + (data[3] & 0xff) + "." + (data[4] & 0xff);
				register();
				reply(socket, from, SETUP_REPLY_PORT, ("<GID>" + id + "</GID>").getBytes());
			}
			break;
		case 0xA3:
			if (ssid == null) {
				apSsid = text;
				reply(socket, from, SETUP_REPLY_PORT, "<ACK>0xa3</ACK>".getBytes());
			}
			break;
		case 0xA4:
			if (ssid == null) {
				apPassword = text;
				reply(socket, from, SETUP_REPLY_PORT, "<ACK>0xa4</ACK>".getBytes());
			}
			break;
		case 0xA0:
			if (ssid == null && apSsid != null && apPassword != null) {
				join(apSsid, apPassword);
			}
			break;
		default:
			break;
		}
	}

	/** Smart link: guide lengths 515..512, then 40 + each byte; see EsptouchTask. */
	private void touch(DatagramSocket socket, int len, InetAddress from) throws Exception {
		int[] guide = { 515, 514, 513, 512 };
		if (len == guide[touchGuide]) {
			touchGuide++;
			if (touchGuide == guide.length) {
				touchGuide = 0;
				touchData = new ByteArrayOutputStream();
			}
			return;
		}
		touchGuide = len == guide[0] ? 1 : 0;
		if (touchData == null || len < 40 || len > 40 + 255) {
			touchData = null;
			return;
		}
		touchData.write(len - 40);
		byte[] d = touchData.toByteArray();
		if (d.length < 2 || d.length < 2 + (d[0] & 0xff) + 6 + (d[1] & 0xff) + 1) {
			return;
		}
		touchData = null;
		int ssidLen = d[0] & 0xff;
		int pwdLen = d[1] & 0xff;
		int sum = 0;
		for (int i = 0; i < d.length - 1; i++) {
			sum += d[i] & 0xff;
		}
		if ((sum & 0xff) != (d[d.length - 1] & 0xff)) {
			return;
		}
		String s = new String(d, 2, ssidLen, "UTF-8");
		String pwd = new String(d, 2 + ssidLen + 6, pwdLen, "UTF-8");
		if (ssid == null) {
			join(s, pwd);
		} else if (!ssid.equals(s) || !pwd.equals(wifiPassword)) {
			return;
		}
		byte[] answer = new byte[11];
		answer[0] = (byte) (ssidLen + pwdLen);
		System.arraycopy(mac, 0, answer, 1, 6);
		System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, answer, 7, 4);
		reply(socket, from, TOUCH_REPLY_PORT, answer);
	}

	/** ConfigMulticast: 600, SSID bytes as 100 + b, 601, password bytes, 602. */
	private void multicast(DatagramSocket socket, int len, InetAddress from) throws Exception {
		if (len == 600) {
			mcSsid = new ByteArrayOutputStream();
			mcPassword = null;
		} else if (len == 601 && mcSsid != null) {
			mcPassword = new ByteArrayOutputStream();
		} else if (len >= 100 && len <= 355 && mcSsid != null) {
			(mcPassword != null ? mcPassword : mcSsid).write(len - 100);
		} else if (len == 602 && mcPassword != null) {
			String s = mcSsid.toString("UTF-8");
			String field = mcPassword.toString("UTF-8");
			mcSsid = null;
			mcPassword = null;
			if (field.length() < 8) {
				return;
			}
			String ip;
			try {
				ip = Integer.parseInt(field.substring(0, 2), 16) + "." + Integer.parseInt(field.substring(2, 4), 16)
						+ "." + Integer.parseInt(field.substring(4, 6), 16) + "." + Integer.parseInt(field.substring(6, 8), 16);
			} catch (NumberFormatException e) {
				return;
			}
			if (ssid != null) {
				return; // set up already: no longer waiting for setup rounds
			}
			server = ip;
			join(s, field.substring(8));
			reply(socket, from, MULTICAST_REPLY_PORT, JOINED);
			reply(socket, from, MULTICAST_REPLY_PORT, id.getBytes());
		} else {
			mcSsid = null;
			mcPassword = null;
		}
	}

	private void join(String ssid, String password) {
		this.ssid = ssid;
		this.wifiPassword = password;
		register();
	}

	/** On a network with a server on this machine: the server knows the device from now on. */
	private void register() {
		try {
			if (ssid == null || server == null || !InetAddress.getByName(server).isLoopbackAddress()) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		Dev dev = Server.device(id, key);
		dev.state.put("ssid", ssid);
	}

	private static void reply(DatagramSocket socket, InetAddress to, int port, byte[] data) throws Exception {
		socket.send(new DatagramPacket(data, data.length, to, port));
	}
}
