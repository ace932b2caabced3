/*
 * Holds the options for a document write: a direction flag and a timestamp-reservation flag that
 * are fixed at creation, two timestamps, a read-only bypass flag, an internal-update flag and two
 * URIs. Instances come from create or copyFrom. create returns the shared DEFAULT whenever the
 * direction is XSBoolean.EMPTY. On that shared instance the timestamp setters do nothing, but
 * setOriginalURI and setSourceCollectionURI change it for every holder. copyFrom gives a separate
 * instance.
 */
package com.drabenix.server.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.XSBoolean;

/**
 * This class handles the options for writing documents to the TL
 */
public final class WriteOptions
{
	/**
	 * Compared by identity with XSBoolean.TRUE to decide whether the timestamp setters take
	 * effect.
	 */
	private final XSBoolean m_direction;
	private final XSBoolean m_isTimestampReservedOnUpdate;
	/**
	 * -1 means not set. It stays at -1 unless a setter is called while the direction is TRUE.
	 */
	private long            m_documentLastUpdateTimestamp;
	private long            m_documentTimeToLive;
	private boolean         m_allowToWriteOnReadOnly;
	private CharArrayReference m_originalURI;
	private boolean         m_isInternalUpdate;
	private CharArrayReference m_sourceCollectionURI;
	
	/**
	 * Both flags are EMPTY and all the other fields keep their constructor defaults.
	 */
	public static final WriteOptions DEFAULT = 
		new WriteOptions(XSBoolean.EMPTY, XSBoolean.EMPTY);
	
	private WriteOptions(XSBoolean direction, 
			             XSBoolean isTimestampReservedOnUpdate)
	{
		m_direction                  = direction;
		m_isTimestampReservedOnUpdate = isTimestampReservedOnUpdate;
		m_documentLastUpdateTimestamp = -1L;
		m_documentTimeToLive         = -1L;
		m_allowToWriteOnReadOnly     = false;
		m_isInternalUpdate           = false;
	}
	
	public XSBoolean getDirection()
	{
		return m_direction;
	}
	
	public XSBoolean isTimestampReservedOnUpdate()
	{
		return m_isTimestampReservedOnUpdate;
	}	
	
	public void setDocumentLastUpdateTimestamp(final long documentLastUpdateTimestamp)
	{
		// With any direction other than the TRUE instance, the value is ignored. For example, on
		// DEFAULT a call with 5000 leaves the timestamp at -1.
		if (m_direction == XSBoolean.TRUE)
		{
			m_documentLastUpdateTimestamp = documentLastUpdateTimestamp;
		}
	}

	public long getDocumentLastUpdateTimestamp()
	{
		return m_documentLastUpdateTimestamp;
	}

	public void setDocumentTTLTimestamp(final long documentTimeToLive)
	{
		// Same guard as setDocumentLastUpdateTimestamp, so the time-to-live stays -1 unless the
		// direction is TRUE.
		if (m_direction == XSBoolean.TRUE)
		{
			m_documentTimeToLive = documentTimeToLive;
		}
	}

	public long getDocumentTTLTimestamp()
	{
		return m_documentTimeToLive;
	}
	
	public void setOriginalURI(final CharArrayReference originalURI)
	{
		m_originalURI = originalURI;		
	}
	
	public CharArrayReference getOriginalURI()
	{
		return m_originalURI;
	}

	public void setSourceCollectionURI(final CharArrayReference sourceCollectionURI)
	{
		m_sourceCollectionURI = sourceCollectionURI;
	}

	public CharArrayReference getSourceCollectionURI()
	{
		return m_sourceCollectionURI;
	}
	
	public boolean isAllowedToByPassReadOnly()
	{
		return m_allowToWriteOnReadOnly;
	}
	
	public boolean isInternalUpdate()
	{
		return m_isInternalUpdate;
	}
	
	/**
	 * The two URIs are left out. ts-reserved prints the XSBoolean object itself, while dir prints
	 * its boolean value.
	 */
	public String toString()
	{
		final StringBuffer result = new StringBuffer("WriteOptions[");
		
		result.append("dir(").append(m_direction.getBooleanValue()).append("):");
		result.append("ts-reserved(").append(m_isTimestampReservedOnUpdate).append(")");
		result.append("LUTs(").append(m_documentLastUpdateTimestamp).append("):");
		result.append("TTLs(").append(m_documentTimeToLive).append("):");
		result.append("rdo-allowed(").append(m_allowToWriteOnReadOnly).append("):");
		result.append("internal-upadte(").append(m_isInternalUpdate).append("):");
		result.append("]");
		
		return result.toString();
	}
	
	public static WriteOptions create(XSBoolean direction, 
	                                  XSBoolean isTimestampReservedOnUpdate)
	{
		// Delegates with the read-only bypass turned off.
		return WriteOptions.create(direction, isTimestampReservedOnUpdate, false);
	}	

	public static WriteOptions create(XSBoolean direction, 
	                                  XSBoolean isTimestampReservedOnUpdate,
			                          boolean   allowToWriteOnReadOnly)
	{
		// An EMPTY direction returns DEFAULT and ignores the other arguments. For example,
		// create(EMPTY, TRUE, true) still gives a bypass flag of false.
		if (direction == XSBoolean.EMPTY) return DEFAULT;
		
		final WriteOptions result = 
			new WriteOptions(direction, isTimestampReservedOnUpdate);
		
		result.m_allowToWriteOnReadOnly = allowToWriteOnReadOnly;
		
		return result;		
	}

	public static WriteOptions create(XSBoolean direction, 
	                                  XSBoolean isTimestampReservedOnUpdate,
			                          boolean   allowToWriteOnReadOnly,
			                          boolean   isInternalUpdate)
	{
		// Same EMPTY shortcut as the three-argument overload, so isInternalUpdate is dropped as
		// well.
		if (direction == XSBoolean.EMPTY) return DEFAULT;
		
		final WriteOptions result = 
			new WriteOptions(direction, isTimestampReservedOnUpdate);
		
		result.m_allowToWriteOnReadOnly = allowToWriteOnReadOnly;
		result.m_isInternalUpdate       = isInternalUpdate;
		
		return result;		
	}
	
	/**
	 * Copies every field, including the timestamps and URIs, and never returns DEFAULT, even when
	 * the source has an EMPTY direction. The URI fields are assigned by reference, so the copy
	 * refers to the same CharArrayReference objects as the source.
	 */
	public static WriteOptions copyFrom(final WriteOptions copyFromOptions)
	{
		final WriteOptions result = new WriteOptions(copyFromOptions.m_direction, 
				                              copyFromOptions.m_isTimestampReservedOnUpdate);
		
		result.m_documentLastUpdateTimestamp = copyFromOptions.m_documentLastUpdateTimestamp;
		result.m_documentTimeToLive          = copyFromOptions.m_documentTimeToLive;
		result.m_allowToWriteOnReadOnly      = copyFromOptions.m_allowToWriteOnReadOnly;
		result.m_originalURI                 = copyFromOptions.m_originalURI;
		result.m_isInternalUpdate            = copyFromOptions.m_isInternalUpdate;
		result.m_sourceCollectionURI         = copyFromOptions.m_sourceCollectionURI;
		
		return result;
	}
}
