/*
 * Holds one lazily created instance; getInstance is synchronized so that concurrent first calls
 * still share one object.
 */
package com.ralrilor.util;

/**
 * The process's one network helper, handed to the Wi-Fi setup screen.
 */
public class MyNetManager {

	private static MyNetManager instance;

	private MyNetManager() {
	}

	public static synchronized MyNetManager getInstance() {
		if (instance == null) {
			instance = new MyNetManager();
		}
		return instance;
	}
}
