/*
 * Sends Wi-Fi credentials to a device as UDP datagrams whose lengths carry the data. The
 * constructor only stores the strings and the pauses, and startConfig does all the work on the
 * calling thread, blocking it for the three pauses. Each round opens a fresh socket and closes it
 * again, so every further round needs its own call.
 */
package com.ralrilor.util;

import android.util.Log;

import com.ralrilor.application.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Multicast Wi-Fi setup: a device that is not on the network yet sees only the lengths of the
 * phone's datagrams, so one round sends the SSID and the password coded in lengths to the
 * broadcast address: a 600-byte start mark, one datagram of 100 + value bytes per SSID byte, a
 * 601-byte mark, the same for each password byte, and a 602-byte end mark. The three numbers
 * are pauses in ms after the start mark, after the SSID and after the password.
 */
public class ConfigMulticast {

	private static final int PORT = 6831;
	private static final int MARK_START = 600;
	private static final int MARK_PWD = 601;
	private static final int MARK_END = 602;
	private static final int DATA_BASE = 100;

	private final String mSsid;
	private final String mPwd;
	private final int mPauseStart;
	private final int mPauseSsid;
	private final int mPausePwd;

	public ConfigMulticast(String ssid, String pwd, int pauseStart, int pauseSsid, int pausePwd) {
		mSsid = ssid;
		mPwd = pwd;
		mPauseStart = pauseStart;
		mPauseSsid = pauseSsid;
		mPausePwd = pausePwd;
	}

	/** Sends one round of the SSID and password. */
	public void startConfig() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			// The address is resolved again on every round.
			InetAddress address = InetAddress.getByName(Config.broadcastip);
			send(socket, address, MARK_START);
			Thread.sleep(mPauseStart);
			for (byte b : mSsid.getBytes("UTF-8")) {
				// Masking with 0xff turns a signed byte into 0 to 255, so byte -1 gives a 355-byte
				// datagram; data lengths run from 100 to 355, below the 600 to 602 marks.
				send(socket, address, DATA_BASE + (b & 0xff));
			}
			Thread.sleep(mPauseSsid);
			send(socket, address, MARK_PWD);
			for (byte b : mPwd.getBytes("UTF-8")) {
				send(socket, address, DATA_BASE + (b & 0xff));
			}
			Thread.sleep(mPausePwd);
			send(socket, address, MARK_END);
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the round stops where it was, so the device may
			// see only part of it.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			// Socket and lookup errors are only logged, so the caller is not told the round
			// failed.
			Log.i("woan", "startConfig " + e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	private static void send(DatagramSocket socket, InetAddress address, int length) throws Exception {
		// The payload is a zeroed array; only its length carries the value.
		socket.send(new DatagramPacket(new byte[length], length, address, PORT));
	}
}
