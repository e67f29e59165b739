package com.ralrilor.smartlink;

/**
 * What a smart-link run gave for one device.
 */
public interface IEsptouchResult {

	/** Whether a device answered that it took the settings. */
	boolean isSuc();

	/** Whether the run was stopped before a device answered. */
	boolean isCancelled();
}
