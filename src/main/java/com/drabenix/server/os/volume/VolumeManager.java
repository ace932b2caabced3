package com.drabenix.server.os.volume;

import com.drabenix.error.TLException;
import com.drabenix.server.async.AsyncAction;
import com.drabenix.server.async.AsyncManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.protocol.file.FileProtocolHandler;
import com.drabenix.xquery.streaming.protocol.file.VolumeResolutionException;
import com.drabenix.xquery.streaming.protocol.file.VolumeResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listens for native device change notifications, keeps a map of the mounted
 * volumes keyed by serial number and resolves serial numbers to drive literals.
 */
public class VolumeManager extends AsyncAction implements VolumeEventListener, VolumeResolver  {
	/**
	 * The constructor puts the manager first, so its volume map is rebuilt before other listeners
	 * see the event. The list is unsynchronized: add and remove must not run while execute is
	 * iterating it.
	 */
	public List<VolumeEventListener> m_listeners = new ArrayList<VolumeEventListener>();
	/**
	 * Native code writes each event into this buffer, and execute reads it back. The layout is one
	 * char for the event type (0 means none), one char for flags, then two chars for the drive
	 * mask.
	 */
	public char[] m_buffer = new char[1024];
	private long m_eventHookHandle;

	// The map of volumes, in which the key is volume's serial number, as we may have more than 
	// one drive letter for the same volume.
	private final IntObjectMap<Volume>				m_volumes = new IntObjectMap<Volume>();
	
	private static final VolumeManager  INSTANCE = new VolumeManager();

	private VolumeManager() {
		m_listeners.add(this);
	}
	
	/**
	 * Rebuilds the whole map instead of applying the event's drive mask. If the rebuild throws,
	 * the map has already been cleared, so every lookup fails until the next successful rebuild.
	 */
	public final void onDeviceArrival(DeviceArrivalEvent event) {
		try {
			populateDriveMap();
		}
		catch (TLException e) {
			TraceLogMessage.error(
					"Volume Manager is now out of sync.", e);
		}
	}
	
	public final void onDeviceRemovalComplete(DeviceRemovalCompleteEvent event) {
		try {
			populateDriveMap();
		}
		catch (TLException e) {
			TraceLogMessage.error(
					"Volume Manager is now out of sync.", e);
		}
	}
	
	/**
	 * Parses the hex serial from serialNumber[offset, offset + length). Malformed hex and unknown
	 * serials both become VolumeResolutionException; an unknown serial carries its own text as the
	 * message.
	 */
	public CharArrayReference resolve(
		CharSequence	serialNumber,
		int				offset,
		int				length) throws VolumeResolutionException
	{
		// parse outside the synchronized block and report bad input as a resolution failure
		int	sn;
		
		try {
			sn = Strings.parseHex(serialNumber, offset, length);
		}
		catch (NumberFormatException e) {
			throw new VolumeResolutionException(e.getMessage());
		}
		
		Volume  volume = null;
		
		// Same lock as populateDriveMap, so a lookup never sees a half-rebuilt map.
		synchronized (m_volumes) {  
			volume = m_volumes.get(sn);
		}
		
		if (volume == null)
			throw new VolumeResolutionException(
				serialNumber.subSequence(
					offset,
					offset + length).toString());
		
		return volume.m_literal;
	}
	
	/**
	 * Enumerates drives natively rather than reading the map. It therefore emits one volume
	 * element per drive letter, including several letters that share one serial. With no drives
	 * nothing is written.
	 */
	public void listVolumes(QueryRuntime runtime, OutputSequence output)
		throws TLException
	{
		final Iterator				x = VolumeManager.listVolumes();
		
		if (x.hasNext())
		{
			final QNameTable                table  = runtime.getNameTable();
			final QName						vName  = table.get(null, "volume");
			final QName						idName = table.get(null, "id");
			final QName						mn     = table.get(null, "mount");
			final QName						tn     = table.get(null, "type");
			final UnsyncStringBuffer		str    = new UnsyncStringBuffer();
			
			while (x.hasNext())
			{
				final Volume				vol = (Volume)x.next();
				
				// One buffer is reused for every volume's id, so it is cleared first.
				str.clear();
				
				output.storeElement(
					1,
					null,
					vName,
					0,
					null,
					true);
				
				output.storeAttribute(
					2, 
					null, 
					idName, 
					Strings.toHexString(str, vol.m_serialNumber, true), 
					1,
					null,
					null, 
					true);
				
				output.storeAttribute(
					3, 
					null, 
					mn, 
					vol.getLiteral(), 
					1,
					null,
					null, 
					true);
				
				output.storeAttribute(
					4, 
					null, 
					tn, 
					vol.getDriveTypeLiteral(), 
					1,
					null,
					null, 
					true);
			}
		}
	}
	
	public static VolumeManager getInstance() {
    	return INSTANCE;
    }
	
	/**
	 * Add listeners for device event, maintained as a simple list.
	 * @param listener VolumeEventListener
	 */
	public void add(VolumeEventListener listener) {
		m_listeners.add(listener);
	}
	
	/**
	 * Create the native event hook handle.
	 * @return eventHookHandle
	 * @exception TLException
	 */
	private static long createEventHook() throws TLException{
		return VolumeManagerNative.createCEventHookObjectNative();
	}

	/**
	 * Delete the hookHandle, after de-registering notification listeners.
	 * @throws TLException
	 */
	private void deleteEventHook() throws TLException {
		VolumeManagerNative.deleteCEventHookObjectNative(m_eventHookHandle);
	}
	
	/**
	 * Initialization creates the hookHandle, registers for device notifications,
	 * populates the drive map and associates this resolver with the file protocol handler.
	 * Must be called before the manager is used.
	 * @throws TLException
	 */
	public void initialize() throws TLException {
		// Order matters. The hook handle must exist before registering, because newNativeAction
		// and nativeListenNative both pass it. The map is filled before associating, so resolve
		// can answer from the first request.
		m_eventHookHandle = createEventHook();
		
		regiterForDeviceNotification();
		populateDriveMap();
		FileProtocolHandler.getInstance().associate(this);
	}

	/**
	 * @param sn hexadecimal volume serial number
	 * @return the volume with that serial number, or null
	 */
	public Volume getVolumeBySerialNumber(CharSequence sn)
	{
		final int					i = Strings.parseHex(sn);
		final Volume				v;
		
		synchronized (m_volumes) {  
			v = m_volumes.get(i);
		}
		
		return v;
	}
	
	/**
	 * Unregister notification listener and delete the event hook.
	 * @throws TLException
	 */
	public void uninitialize() throws TLException {
		// Reverse of initialize: the native action goes before the hook it was created with.
		unregisterDeviceNotification();
		deleteEventHook();
	}

	/**
	 * Creates the native action, registers it with the async manager and
	 * starts listening for device changes.
	 * @throws TLException
	 */
	private void regiterForDeviceNotification() throws TLException {
		create();
		AsyncManager.getInstance().add(this);
		VolumeManagerNative.nativeListenNative(
			getNativeAction(), 
			m_eventHookHandle);
	}

	/**
	 * De-registers from the device event listeners.
	 * @param listener VolumeEventListener
	 */
	public void remove(VolumeEventListener listener) {
		m_listeners.remove(listener);
	}
	
	/**
	 * Removes this action from the async manager and destroys the native action.
	 * @throws TLException
	 */
	public void unregisterDeviceNotification() throws TLException {
    	AsyncManager.getInstance().remove(this);
    	destroy();
	}

	/**
	 * Hands m_buffer to the native handler, which is where execute reads events from.
	 */
	protected long newNativeAction() throws TLException {
		return VolumeManagerNative.createCDeviceChangeHandlerNative(m_eventHookHandle, m_buffer);
	}
	
	protected void deleteNativeAction(long nativeAction) throws TLException {
		VolumeManagerNative.deleteCDeviceChangeHandlerNative(nativeAction, m_eventHookHandle);
	}
	
	/**
	 * The index counts chars: a short takes one char and an int takes two. Event type 0 dispatches
	 * nothing, and types other than 1 and 2 are ignored. Listeners run on this thread in
	 * registration order.
	 */
	public void execute() {
    	int index = 0;
    	short eventType = NativeReader.readShort(m_buffer, index);
    	index++;
    	if(eventType != 0) {
	    	short flags = NativeReader.readShort(m_buffer, index);
	    	index++;
	    	int driveMask = NativeReader.readInt(m_buffer, index);
	    	index += 2;
	
	    	switch (eventType) {
	    	case 1:
	    	{
	    		DeviceArrivalEvent event = new DeviceArrivalEvent(driveMask, flags);
	    		if (m_listeners != null) {
	    			for (VolumeEventListener listener : m_listeners) {
	    				event.fireEvent(listener);
	    			}
	    		}
	    		break;
	    	}
	    	case 2:
	    	{
	    		DeviceRemovalCompleteEvent event = new DeviceRemovalCompleteEvent(driveMask, flags);
	    		if (m_listeners != null) {
	    			for (VolumeEventListener listener : m_listeners) {
	    				event.fireEvent(listener);
	    			}
	    		}
	    		break;
	    	}
	    	}
    	}
    }
	
	/* The drive bitmask set by listVolumes() and consumed bit by bit by driveFromMask(). */
	static private int unitMask;
	
	/**
	 * unitMask is static and shared with driveFromMask, so this method must not run on two threads
	 * at once. Each pass clears one bit, and drives whose info call returns false are skipped.
	 * Example: mask 0b1100 yields C and then D.
	 */
	public static synchronized Iterator<Volume> listVolumes() throws TLException {
		final ArrayList<Volume> volumeList = new ArrayList<Volume>();
		// the bitmask is zero if no drive is found
		unitMask = VolumeManagerNative.getVolumesNative();
		
		while (unitMask != 0) {
			// The native call writes the serial into chars 0-1 and the drive type into chars 2-3.
			char[] driveType = new char[1024];
			Volume volume = new Volume();
			volume.m_drive = driveFromMask();
			
			volume.m_literal 
				= (new UnsyncStringBuffer(2)).append(volume.m_drive).append(':');
			
			if (VolumeManagerNative.getVolumeInfoNative(volume.m_drive, driveType)) {
				int index = 0;
				volume.m_serialNumber = NativeReader.readInt(driveType, index);
				index += 2;
				volume.m_driveType = NativeReader.readInt(driveType, index);
				index += 2;

				volumeList.add(volume);
			}

		}
		
		return volumeList.iterator();
	}

	/**
	 * Get the logical drive letter of the lowest set bit of unitMask and clear that bit.
	 * If no bit is set within the first 26 bits, unitMask is reset to zero.
	 * @return the drive letter
	 */
	private static char driveFromMask() {
		// j ends as 1 << i. Example: unitMask 0b1010 finds bit 1, j = 2, unitMask becomes 0b1000,
		// and 'B' is returned. Zeroing unitMask when no low bit is set ends the caller's loop.
		int i;
		int j;
		int mask = unitMask;
		char drive = 0;
		for (i = 0; i < 26; i++) {
			if ((mask & 0x1) != 0x0) {
				j = 1; // factor
				for (int k = 0; k < i; k++) {
					j <<= 1;
				}
				unitMask &= ~j;
				break;
			}
			mask >>= 1;
		}

		if (i == 26) {
			unitMask = 0;
		}

		drive = (char)('A' + i);

		return drive;
	}

	/**
	 * Enumerate the existing volumes and map each serial number to its volume.
	 * 
	 * Note: this function is called every time when we have a deviceArrival or deviceRemovalComplete event.
	 * Since it is possible to have multiple drive letters for the same volume, the key is the serial
	 * number of the volume, as the drive letter may change or may be duplicated.
	 * 
	 * @throws TLException 
	 */
	private void populateDriveMap() throws TLException {
		// Clear and rebuild happen under one lock so readers never see a partial map.
		synchronized (m_volumes) {
			m_volumes.clear();
			
			// Drives arrive in letter order from A upward, so the entry kept for a serial is its
			// lowest letter.
			Iterator iterator = listVolumes();

			while (iterator.hasNext()) {
				Volume volume = (Volume)iterator.next();

				// keep the first drive found for each serial number
				if (m_volumes.get(volume.m_serialNumber) == null) {
					m_volumes.put(volume.m_serialNumber, volume);
				}							
			}
		}
	}
	
}
