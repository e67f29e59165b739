/*
 * The constructor builds the payload bytes once. executeForResults sends them as datagram lengths,
 * and after each datagram it waits up to GAP ms for an answer, so sending and listening alternate
 * on one thread. Answers are matched by their first byte and counted once per MAC until enough
 * devices answer or the time runs out.
 */
package com.ralrilor.smartlink;

import android.content.Context;
import android.util.Log;

import com.ralrilor.application.Config;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Smart link: a device that is not on the network yet cannot read the phone's packets, only see
 * their lengths. The task sends the SSID, BSSID and password coded in the lengths of UDP
 * datagrams to the broadcast address, round after round, and waits for the device to answer
 * on UDP once it has joined the network.
 * A round: four guide datagrams of 515, 514, 513 and 512 bytes, then one datagram of
 * 40 + value bytes for each byte of [SSID length, password length, SSID, BSSID (6 bytes),
 * password, sum of the bytes before].
 * The answer: the SSID length plus the password length (one byte), the device's MAC (6 bytes)
 * and its IP (4 bytes).
 */
public class EsptouchTask implements IEsptouchTask {

	private static final int TARGET_PORT = 7001;
	private static final int LISTEN_PORT = 18266;
	/**
	 * Limit of the whole run in milliseconds, i.e. 58 s.
	 */
	private static final int TIMEOUT = 58000;
	/**
	 * Wait in milliseconds for an answer after each datagram; it also sets the sending pace.
	 */
	private static final int GAP = 5;
	private static final int[] GUIDE = { 515, 514, 513, 512 };
	private static final int DATA_BASE = 40;

	private final byte[] mData;
	private IEsptouchListener mListener;

	public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Null strings count as empty.
			byte[] ssid = apSsid == null ? new byte[0] : apSsid.getBytes("UTF-8");
			byte[] pwd = apPassword == null ? new byte[0] : apPassword.getBytes("UTF-8");
			// Each length is written as one byte, keeping only its low 8 bits.
			out.write(ssid.length);
			out.write(pwd.length);
			out.write(ssid);
			out.write(parseBssid(apBssid));
			out.write(pwd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The checksum is the low byte of the sum of all bytes before it. For example, bytes 3, 4
		// and 250 sum to 257, which gives 1.
		int sum = 0;
		for (byte b : out.toByteArray()) {
			sum += b & 0xff;
		}
		out.write(sum & 0xff);
		mData = out.toByteArray();
	}

	private static byte[] parseBssid(String bssid) {
		// Parts that are missing or do not parse stay 0. A null BSSID gives six zero bytes, and
		// "aa:bb" fills only the first two.
		byte[] mac = new byte[6];
		if (bssid != null) {
			String[] parts = bssid.split(":");
			for (int i = 0; i < parts.length && i < 6; i++) {
				try {
					mac[i] = (byte) Integer.parseInt(parts[i], 16);
				} catch (NumberFormatException e) {
					mac[i] = 0;
				}
			}
		}
		return mac;
	}

	@Override
	public void setEsptouchListener(IEsptouchListener esptouchListener) {
		mListener = esptouchListener;
	}

	@Override
	public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
		List<IEsptouchResult> results = new ArrayList<IEsptouchResult>();
		Set<String> answered = new HashSet<String>();
		boolean cancelled = false;
		DatagramSocket listen = null;
		DatagramSocket send = null;
		try {
			listen = new DatagramSocket(LISTEN_PORT);
			listen.setSoTimeout(GAP);
			send = new DatagramSocket();
			InetAddress target = InetAddress.getByName(Config.broadcastip);
			long end = System.currentTimeMillis() + TIMEOUT;
			byte[] buf = new byte[64];
			// An answer's first byte must equal the SSID and password lengths added mod 256, e.g.
			// 4 and 8 give 12.
			int expectFirst = (mData[0] + mData[1]) & 0xff;
			while (results.size() < expectTaskResultCount && System.currentTimeMillis() < end) {
				if (Thread.currentThread().isInterrupted()) {
					cancelled = true;
					break;
				}
				// One round is the guide datagrams followed by one datagram per payload byte, e.g.
				// 4 + 20 = 24 sends for a 20-byte payload.
				int n = GUIDE.length + mData.length;
				for (int i = 0; i < n && results.size() < expectTaskResultCount; i++) {
					// Datagrams carry only zeros and the length alone codes the data, e.g. a
					// payload byte of 65 goes out as 105 bytes.
					int len = i < GUIDE.length ? GUIDE[i] : DATA_BASE + (mData[i - GUIDE.length] & 0xff);
					send.send(new DatagramPacket(new byte[len], len, target, TARGET_PORT));
					DatagramPacket answer = new DatagramPacket(buf, buf.length);
					try {
						listen.receive(answer);
					} catch (SocketTimeoutException e) {
						continue;
					}
					// Short packets and packets with a wrong first byte are ignored. Bytes 1 to 6
					// become a lowercase hex MAC; the IP bytes are not read.
					if (answer.getLength() < 11 || (buf[0] & 0xff) != expectFirst) {
						continue;
					}
					StringBuilder mac = new StringBuilder();
					for (int j = 1; j <= 6; j++) {
						mac.append(String.format("%02x", buf[j] & 0xff));
					}
					// The set stops a device that answers several times from counting more than
					// once toward expectTaskResultCount.
					if (answered.add(mac.toString())) {
						Log.i("url", "smart link answer from " + mac);
						IEsptouchResult result = new EsptouchResult(true, false);
						results.add(result);
						if (mListener != null) {
							mListener.onEsptouchResultAdded(result);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (listen != null) {
				listen.close();
			}
			if (send != null) {
				send.close();
			}
		}
		// With no answers, the single result is a failure. It is marked cancelled only when the
		// thread was interrupted, which is checked at the start of each round.
		if (results.isEmpty()) {
			results.add(new EsptouchResult(false, cancelled));
		}
		return results;
	}

	private static class EsptouchResult implements IEsptouchResult {
		private final boolean mSuc;
		private final boolean mCancelled;

		EsptouchResult(boolean suc, boolean cancelled) {
			mSuc = suc;
			mCancelled = cancelled;
		}

		@Override
		public boolean isSuc() {
			return mSuc;
		}

		@Override
		public boolean isCancelled() {
			return mCancelled;
		}
	}
}
