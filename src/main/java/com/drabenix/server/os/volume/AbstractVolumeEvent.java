package com.drabenix.server.os.volume;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

public abstract class AbstractVolumeEvent implements VolumeEvent {

    private int m_driveMask;
    private int m_flags;

    private static final int DBTF_MEDIA   = 0x0001;       // media comings and goings
    private static final int DBTF_NET     = 0x0002;       // network volume

    public AbstractVolumeEvent() {
		m_driveMask = 0;
		m_flags     = 0;
	}

	public AbstractVolumeEvent(int driveMask, int flags) {
		m_driveMask = driveMask;
		m_flags     = flags;
	}

	/**
	 * Only the lowest set drive is reported, even when the mask holds several drives.
	 */
	public CharArrayReference getAffectedDrives() { 
		return new UnsyncStringBuffer().append(firstDriveFromMask()); 
	}
	/**
	 * These compare for equality, so flags with both DBTF_MEDIA and DBTF_NET set count as neither
	 * a media event nor a network event.
	 */
	public boolean isMediaEvent()   { return m_flags == DBTF_MEDIA;   }
	public boolean isNetworkEvent() { return m_flags == DBTF_NET;     }

	public int getEventType() { return 0; }
	
	public void fireEvent(VolumeEventListener listener) {}
	
	// shifts a copy of the drive bitmask down to its lowest set bit and returns that drive letter
	private char firstDriveFromMask() {
		char i;
		int mask = m_driveMask;

		/* Convert the bitmask to the volume letter */
		for (i = 0; i < 26; ++i) {
			if ((mask & 0x1) != 0) {
				break;
			}
			mask = mask >> 1;
		}
		// Example: a mask of 0b100 is shifted twice, giving 'A' + 2 = 'C'.
		return (char)('A' + i);
	}
}
