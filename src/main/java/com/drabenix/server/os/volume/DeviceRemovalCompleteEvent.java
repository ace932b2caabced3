/*
 * A volume event of type 2 that dispatches itself to the listener's onDeviceRemovalComplete
 * callback, in the same way as the arrival event.
 */
package com.drabenix.server.os.volume;

public class DeviceRemovalCompleteEvent extends AbstractVolumeEvent {
	
	private static final int DEVICE_REMOVAL_COMPLETE_EVENT = 2;
	
	public DeviceRemovalCompleteEvent(int driveMask, int flags) {
		super(driveMask, flags);
	}
	
	/**
	 * This value matches the case in VolumeManager.execute that builds this event.
	 */
	public int getEventType() {
		return DEVICE_REMOVAL_COMPLETE_EVENT;
	}
	
	public void fireEvent(VolumeEventListener listener) {
		listener.onDeviceRemovalComplete(this);
	}
}
