/*
 * The listener is read during the run, so set it before calling executeForResults if every result
 * should reach it.
 */
package com.ralrilor.smartlink;

import java.util.List;

/**
 * A smart-link run: hands the Wi-Fi settings to a device that is not on the network yet.
 */
public interface IEsptouchTask {

	void setEsptouchListener(IEsptouchListener esptouchListener);

	/**
	 * Sends the settings until expectTaskResultCount devices have answered or the time is up;
	 * blocks, and returns at least one result (a failed or cancelled one when none answered).
	 */
	List<IEsptouchResult> executeForResults(int expectTaskResultCount);
}
