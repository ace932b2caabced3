/*
 * A volume event of type 1 that dispatches itself to the listener's onDeviceArrival callback.
 */
package com.drabenix.server.os.volume;

public class DeviceArrivalEvent extends AbstractVolumeEvent {
	
	private static final int DEVICE_ARRIVAL_EVENT = 1;
	
	public DeviceArrivalEvent(int driveMask, int flags) {
		super(driveMask, flags);
	}
	
	/**
	 * This value matches the case in VolumeManager.execute that builds this event.
	 */
	public int getEventType() {
		return DEVICE_ARRIVAL_EVENT;
	}
	
	public void fireEvent(VolumeEventListener listener) {
		listener.onDeviceArrival(this);
	}
}
