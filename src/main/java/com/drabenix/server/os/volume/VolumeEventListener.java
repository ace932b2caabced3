package com.drabenix.server.os.volume;

/**
 * Receives device arrival and removal events for volumes.
 */
public interface VolumeEventListener {
	/**
	 * Called synchronously from VolumeManager.execute, once for each registered listener.
	 */
	public void onDeviceArrival(DeviceArrivalEvent event);
	public void onDeviceRemovalComplete(DeviceRemovalCompleteEvent event);
}
