/*
 * Called from inside executeForResults, once for each newly answering device.
 */
package com.ralrilor.smartlink;

/**
 * Told of each device that answers a smart-link run, on the run's own thread.
 */
public interface IEsptouchListener {

	void onEsptouchResultAdded(IEsptouchResult result);
}
