/*
 * Stand-in (not the real product) for the device library behind com.ralrilor.application.JNI:
 * stubs/native.c hands every JNI call to the static method of the same name here. This class
 * keeps the P2P sessions to the stand-in devices; the server requests go to Server, and the
 * media calls to Live and Push.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

public class Native {
	/** The context PPPPSetCallbackContext registered: video frames are handed to it. */
	public static volatile Object callbackContext;
	public static final Map<Integer, Session> sessions = new LinkedHashMap<Integer, Session>();
	private static int nextHandle = 1;

	public static synchronized Session session(int handle) {
		return sessions.get(handle);
	}

	public static int PPPPSetCallbackContext(Object context) {
		callbackContext = context;
		return 0;
	}

	public static int P2Pinit(String initString) {
		return 0;
	}

	public static int P2PDeinit() {
		return 0;
	}

	/**
	 * Opens a session to the device with that DID: a handle above 0 for a device that answers,
	 * -3 for one that does not. Flag 127 only asks whether the device answers: 0 when it does.
	 * Reaching a device takes a moment, as over a network.
	 */
	public static int P2Pconnect(String did, int flag) {
		try {
			Thread.sleep(CONNECT_MS);
		} catch (InterruptedException e) {
			return -3;
		}
		return connect(did, flag);
	}

	static final int CONNECT_MS = 150;

	private static synchronized int connect(String did, int flag) {
		Dev dev = Server.byDid(did);
		if (dev == null || !dev.online) {
			return -3;
		}
		if (flag == 127) {
			return 0;
		}
		int handle = nextHandle++;
		sessions.put(handle, new Session(handle, dev));
		return handle;
	}

	public static synchronized int P2PDisconnect(int handle) {
		Session s = sessions.remove(handle);
		if (s != null) {
			Live.closed(s);
		}
		return s == null ? -1 : 0;
	}

	/**
	 * 0 while the session is open and its device answers; as the P2P library reports it, -11 for
	 * no such session, -12 once the device closed it (lost), -13 once the device stopped answering.
	 */
	public static synchronized int P2PCheck(int handle) {
		Session s = sessions.get(handle);
		return s == null ? -11 : s.lost ? -12 : !s.dev.online ? -13 : 0;
	}

	/** The app passes (handle, channel, command, body, length): the third argument is the command. */
	public static String cmdFromP2P(int handle, int channel, int cmd, String body, int len) {
		Session s = session(handle);
		if (s == null || s.lost || !s.dev.online) {
			return null;
		}
		synchronized (Server.class) {
			String reply = null;
			for (int i = 0; reply == null && i < Server.AREAS.size(); i++) {
				reply = Server.AREAS.get(i).p2p(s, cmd, body);
			}
			return reply;
		}
	}

	public static byte[] cmdFromP2P0(int handle, int channel, int cmd, String body, int len) {
		String reply = cmdFromP2P(handle, channel, cmd, body, len);
		return reply == null ? null : reply.getBytes();
	}

	public static String getString(String ip, char cmd, String xml, int len) {
		return Server.request(ip, cmd, xml);
	}

	public static int PTZ(int handle, int cmd, int timeout, String body, int len) {
		return session(handle) == null ? -1 : 0;
	}

	public static String peizhi0(char name, String setting, int len) {
		return null;
	}

	public static String peizhi(char name, byte[] buf, int len) {
		return null;
	}

	public static int recvPicFromP2P(int handle, int timeout, Object buffer) {
		return Push.recvPicFromP2P(session(handle), buffer);
	}

	public static int recvVencFromP2P(int handle, int timeout) {
		return -1;
	}

	public static String listFile(String path) {
		return null;
	}

	public static int sendfile(String path) {
		return -1;
	}

	public static int initService() {
		return 0;
	}

	public static int loopRecord() {
		return 0;
	}

	public static int pauseCmd() {
		return Live.pauseCmd();
	}

	public static int getSocket() {
		return -1;
	}

	public static int connectService(String ip) {
		return -1;
	}

	public static int heartBeat(char k, String v, int l) {
		return -1;
	}

	public static int closeSocket() {
		return 0;
	}

	public static int DecodeInit() {
		return 0;
	}

	public static int DecodeRelease() {
		return 0;
	}

	public static int getFrame(Object buffer) {
		return -1;
	}

	/** The last video frame's width and height. */
	public static int[] getFrameSize() {
		return Live.frameSize();
	}

	public static int recvAudioFromP2P(int handle, int timeout, int size) {
		return Live.recvAudioFromP2P(session(handle), timeout, size);
	}

	public static int getAudioFrame(Object buffer) {
		return Live.getAudioFrame(buffer);
	}

	public static int YUV4202RGB565(byte[] yuv, byte[] rgb, int width, int height) {
		return Live.YUV4202RGB565(yuv, rgb, width, height);
	}

	public static int startRecord(String path, int w, int h) {
		return Live.startRecord(path, w, h);
	}

	public static int stopRecord() {
		return Live.stopRecord();
	}

	public static int getffmpegv() {
		return 0;
	}

	public static int RGB2YUV420(byte[] src, byte[] dst, int w, int h, int s) {
		return -1;
	}

	public static String recvBuff(int handle) {
		return null;
	}

	public static int initRecord(String path, int w, int h) {
		return 0;
	}

	public static int encodeAudioG711(int talkId, int handle, byte[] pcm, int count) {
		return count;
	}

	public static int initVencBuf() {
		return 0;
	}

	public static int AudioStart(int handle, int channel, int format, int mode) {
		return Live.AudioStart(handle, channel, format, mode);
	}

	public static int AudioSend(int handle, int on) {
		return Live.AudioSend(handle, on);
	}

	public static int AudioStop() {
		return Live.AudioStop();
	}

	public static int AudioMute(int handle, int mute) {
		return Live.AudioMute(handle, mute);
	}
}
