/*
 * Holds the backup-specific fields of a redo log entry and turns them into bytes, and back, placed
 * after the base header's own section. Setters store strings as byte arrays and add their sizes to
 * both the inherited m_headerLength and m_additionalLength, so getContextToWrite can start at
 * m_headerLength - m_additionalLength. setContextFromRead reads the same fields in the same order
 * the writer emits them, and each private reader returns the next offset. URIs are kept as byte
 * arrays in a UriHeader and handed back through UriProvider as a sequence of string values. The
 * schedule is kept as bytes and parsed again as XML on each getSchedule call.
 */
package com.drabenix.server.replication.redo.header;

import com.drabenix.error.TLException;
import com.drabenix.server.datatypes.ByteExtension;
import com.drabenix.server.replication.redo.processor.ReplicationBackupScheduleInputSequenceDecorator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeLong;
import com.drabenix.util.jni.NativeShort;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.streaming.XMLInputSequence;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class BackupRedoHeader extends AbstractRedoLogEntryHeader {
	/**
	 * Fixed part of this header: the scalar fields plus every length prefix and count, with the
	 * two bare 4s being int-sized. Variable-length bytes are added to m_additionalLength as values
	 * are set or read. The terms are only summed, so their order here need not match the byte
	 * order that getContextToWrite produces.
	 */
	static final short META_LENGTH = (short) (
			ByteExtension.LENGTH_IN_BYTES +				// m_backupState
			NativeLong.LENGTH_IN_BYTES +				// m_timestamp
			NativeLong.LENGTH_IN_BYTES +				// m_lastCommittedId
			NativeLong.LENGTH_IN_BYTES +				// m_backupTag
			NativeShort.LENGTH_IN_BYTES +				// m_datasourceName_length
			NativeShort.LENGTH_IN_BYTES +				// m_backupName_length
			NativeShort.LENGTH_IN_BYTES +				// m_pathalias_length
			NativeShort.LENGTH_IN_BYTES +				// m_description_length
			ByteExtension.LENGTH_IN_BYTES +				// m_isAlter
			4 +											// m_schedule_length
			NativeShort.LENGTH_IN_BYTES +				// m_uri_length
			4);											// m_numberOfUris
		
	private byte  m_backupState = 82;
	/**
	 * Defaults to construction time; stampTime resets it to the current time.
	 */
	private long  m_timestamp = System.currentTimeMillis();
	private long  m_lastCommittedId = -1;
	private long  m_backupTag   = -1;
	/**
	 * Variable-length values are kept as encoded bytes, and null means never set. The setters
	 * leave a field null when given a null or empty string.
	 */
	private byte[] m_backupName = null;
	private byte[] m_datasourceName = null;
	private byte[] m_pathaliasName = null;
	private byte[] m_description = null;
	/**
	 * Stored as a byte, 0x01 for true and 0x00 for false; see isAlter.
	 */
	private byte  m_isAlter = 0;
	private byte[] m_schedule = null;
	
	/**
	 * This class's share of m_headerLength: META_LENGTH plus every variable-length byte count set
	 * or read. Subtracting it from m_headerLength gives the offset where this class's fields
	 * begin.
	 */
	private transient int m_additionalLength = META_LENGTH;
	
	// m_numberOfUris is the number of Uris in m_uriList
	private int m_numberOfUris = 0;
	/**
	 * Null until setUris is called or a read reaches the URI section.
	 */
	private UriHeader m_uriHeader = null;
		
	public BackupRedoHeader() {
		this((byte) -1, (byte) -1);
	}
	
	public BackupRedoHeader(byte level, byte operation) {
		super(level, operation);
		// Reserves the fixed part in the inherited total length; the setters add the variable
		// parts later.
		m_headerLength += m_additionalLength;
	}
	
	public byte getState() {
		return m_backupState;
	}
	
	public long getLastCommittedId() {
		return m_lastCommittedId;
	}
		
	public long getTimestamp() {
		return m_timestamp;
	}

	public long getBackupTag() {
		return m_backupTag;
	}
	
	public String getDataSourceName() {
		String name = null;
		if (m_datasourceName != null) {
			name = toString(m_datasourceName);
		}
		return name;
	}
	
	public String getBackupName() {
		String name = null;
		if (m_backupName != null) {
			name = toString(m_backupName);
		}
		return name;
	}
	
	public String getPathaliasName() {
		String name = null;
		if (m_pathaliasName != null) {
			name = toString(m_pathaliasName);
		}
		return name;
	}
	
	public String getBackupDescription() {
		String description = null;
		if (m_description != null) {
			description = toString(m_description);
		}
		return description;
	}
		
	/**
	 * Returns the stored URIs as a lazily provided sequence of string values. When none are held,
	 * for example after setUris(null), which leaves an empty list, it returns the shared empty
	 * sequence.
	 */
	public InputSequence getUris() throws TLException {	
		if ((m_uriHeader != null)&&(m_uriHeader.getUris().size())>0) {
			return new ProxiedIOSequence(
					DefaultSystemContext.getInstance(), 
					new UriProvider(m_uriHeader.getUris()),
					null);

		} else {
			return EmptySequence.getInstance();	
		}
	}
	
	public InputSequence getSchedule() throws TLException{
		InputSequence schedule = null;
		
		if (m_schedule != null) {
			// The stored bytes are parsed again as XML on every call, so each caller gets a fresh
			// sequence.
			schedule = new ReplicationBackupScheduleInputSequenceDecorator(new XMLInputSequence(
					DefaultSystemContext.getInstance(),
					new ByteArrayInputStream(m_schedule)));	
			// Prepares the sequence and advances it once, so the caller receives it positioned on
			// its first item.
			InputUtility.setupForRead(schedule);
            schedule.next();
		} else {
			schedule = EmptySequence.getInstance();
		}
		
		return schedule;
	}
	
	@Override
	public byte[] getContextToWrite() {
		byte[] context = super.getContextToWrite();		

		// Start of this class's section. Example: if the base part is B bytes and a 10-byte name
		// was set, m_headerLength is B + META_LENGTH + 10, m_additionalLength is META_LENGTH + 10,
		// and index starts at B.
		int index = m_headerLength-m_additionalLength;

		// The field order here must match setContextFromRead exactly, because the reader has no
		// tags and relies on position alone.
		index += writeByte(m_backupState, context, index);
		index += writeLongValue(m_timestamp, context, index);
		index += writeLongValue(m_lastCommittedId, context, index);
		index += writeLongValue(m_backupTag, context, index);
		
		// Each string is written as a short length followed by its bytes.
		index += writeLengthAndDataShort(m_datasourceName, context, index);
		index += writeLengthAndDataShort(m_backupName, context, index);
		index += writeLengthAndDataShort(m_pathaliasName, context, index);
		index += writeLengthAndDataShort(m_description, context, index);
		
				
		index += writeByte(m_isAlter, context, index);

		// write number of uris
		index += writeIntValue(m_numberOfUris, context, index);
		// write uri
		if (m_numberOfUris > 0) {
			List uriList = m_uriHeader.getUris();
			int len=uriList.size();
			for (int i=0; i<len; i++) {
				index += writeLengthAndDataShort((byte[]) uriList.get(i), context, index);
			}
		}
						
		// The schedule comes last; the reader takes its length as a 4-byte int, unlike the short
		// prefixes used above.
		index += writeLengthAndData(m_schedule, context, index);
		
		return context;
	}

	@Override
	public int setContextFromRead(
			byte[] buf, 
			int    offset, 
			int    length) {
		// The base class reads its own section first and returns the offset where the backup
		// fields start.
		int retOffset = super.setContextFromRead(buf, offset, length);
		
		// Each reader returns the offset after what it read, so these calls must stay in the
		// writer's order.
		retOffset = setBackupState(buf, retOffset);
		retOffset = setTimestamp(buf, retOffset);
		retOffset = setlastCommittedId(buf, retOffset);
		retOffset = setBackupTag(buf, retOffset);
		
		retOffset = setDataSourceName(buf, retOffset);
		retOffset = setBackupName(buf, retOffset);
		retOffset = setPathaliasName(buf, retOffset);
		retOffset = setDescripton(buf, retOffset);
		
		retOffset = setIsAlter(buf, retOffset);
		retOffset = setNumberOfUris(buf, retOffset);
		retOffset = setUriHeader(buf, retOffset);
		retOffset = setSchedule(buf, retOffset);
		
		return retOffset;
	}

	public void setBackupState(byte backupState) {
		this.m_backupState = backupState;
	}
	
	public void stampTime() {
		this.m_timestamp = System.currentTimeMillis();
	}
	
	public void setLastCommittedId(long lastCommittedId) {
		this.m_lastCommittedId = lastCommittedId;
	}
	
	public void setBackupTag(long backupTag) {
		this.m_backupTag = backupTag;		
	}	
	
	public void setDataSourceName(String dataSourceName) {
		// Null or empty names are ignored, so the field keeps its value and no length is added.
		// Example: if toByteArray returns 3 bytes, both m_headerLength and m_additionalLength grow
		// by 3.
		if ((dataSourceName != null) && (dataSourceName.length() > 0)) {
			m_datasourceName = toByteArray(dataSourceName);
			m_headerLength += m_datasourceName.length;
			m_additionalLength += m_datasourceName.length;
		}
	}
	
	public void setBackupName(String backupName) {
		// Same rule as setDataSourceName.
		if ((backupName != null) && (backupName.length() > 0)) {
			m_backupName = toByteArray(backupName);
			m_headerLength += m_backupName.length;
			m_additionalLength += m_backupName.length;
		}
	}
	
	public void setPathaliasName(String pathaliasName) {
		if ((pathaliasName != null) && (pathaliasName.length() > 0)) {
			m_pathaliasName = toByteArray(pathaliasName);
			m_headerLength += m_pathaliasName.length;
			m_additionalLength += m_pathaliasName.length;
		}
	}
	
	public void setDescription(String description) {
		if ((description != null) && (description.length() > 0)) {
			m_description = toByteArray(description);
			m_headerLength += m_description.length;
			m_additionalLength += m_description.length;
		}
	}
	
	public void setUris(List uris) {
		// For null input, the count is 0 and a UriHeader with an empty list is still built.
		m_numberOfUris = uris != null ? uris.size() : 0;
		m_uriHeader = new UriHeader(uris);
		// Adds the per-URI short prefixes and URI bytes that UriHeader computed.
		m_additionalLength += m_uriHeader.getAdditionalLength();
		m_headerLength += m_uriHeader.getAdditionalLength();
	}
	
	public void setSchedule(InputSequence schedule) throws TLException {
		// convertInputSequenceToBytes produces the bytes, and their length is added to both
		// totals; the 4-byte length prefix is already counted in META_LENGTH.
		m_schedule = convertInputSequenceToBytes(schedule);
		m_headerLength += m_schedule.length;
		m_additionalLength += m_schedule.length;
	}
	
	public void setIsAlter(boolean fAlter) {
		m_isAlter = (byte) (fAlter ? 0x01 : 0x00);
	}
	
	public boolean isAlter() {
		// Only the exact byte 0x01 reads as true; any other value read from a buffer gives false.
		return m_isAlter == (byte) 0x01;
	}
	
	@Override
	public String toString() {
		// Prints only the scalar and name fields; the alter flag, URIs and schedule are left out.
		UnsyncStringBuffer buffer = new UnsyncStringBuffer(super.toString());
		buffer.append("\n" + "backup state" + " = " + m_backupState);
		buffer.append("\n" + "time stamp" + " = " + m_timestamp);
		buffer.append("\n" + "last committed id" + " = " + m_lastCommittedId);
		buffer.append("\n" + "backup tag" + " = " + m_backupTag);
		buffer.append("\n" + "datasource name" + " = " +  (m_datasourceName != null ? toString(m_datasourceName) : null));
		buffer.append("\n" + "backup name" + " = " +  (m_backupName != null ? toString(m_backupName) : null));
		buffer.append("\n" + "pathalias name" + " = " +  (m_pathaliasName != null ? toString(m_pathaliasName) : null));
		buffer.append("\n" + "backup description" + " = " +  (m_description != null ? toString(m_description) : null));

		return buffer.toString();
	}		
	
	private int setBackupState(byte[] buf, int offset) {
		int retOffset = offset;
		// When the buffer ends before this field, the default stays and the offset comes back
		// unchanged. Every later reader then sees offset >= buf.length and skips too, so a short
		// buffer leaves all later fields at their defaults.
		if (offset < buf.length) {
			m_backupState = buf[offset];
			retOffset++;
		}
		return retOffset;
	}
	
	private int setTimestamp(byte[] buf, int offset) {
		int retOffset = offset;
		if (offset < buf.length) {
			// Copies NativeLong.LENGTH_IN_BYTES bytes and decodes them as a long; the next two
			// readers do the same.
			m_timestamp = NativeLong.byteToLong(getBytes(buf, offset, NativeLong.LENGTH_IN_BYTES));
			retOffset += NativeLong.LENGTH_IN_BYTES;
		}
		return retOffset;		
	}
	
	private int setlastCommittedId(byte[] buf, int offset) {
		int retOffset = offset;
		if (offset < buf.length) {
			m_lastCommittedId = NativeLong.byteToLong(getBytes(buf, offset, NativeLong.LENGTH_IN_BYTES));
			retOffset += NativeLong.LENGTH_IN_BYTES;
		}
		return retOffset;	
	}
	
	private int setBackupTag(byte[] buf, int offset) {
		int retOffset = offset;
		if (offset < buf.length) {
			m_backupTag = NativeLong.byteToLong(getBytes(buf, offset, NativeLong.LENGTH_IN_BYTES));
			retOffset += NativeLong.LENGTH_IN_BYTES;
		}
		return retOffset;	
	}
	
	/**
	 * Reads a length prefix, then that many bytes. The header length read by the base class
	 * already counts them, so only m_additionalLength grows.
	 */
	private int setDataSourceName(byte[] buf, int offset) {
		int retOffset = offset;
		if (offset < buf.length) {
			short length = getShortValueOfCanonicalForm(buf, retOffset);
			retOffset += NativeShort.LENGTH_IN_BYTES;
			m_datasourceName = getBytes(buf, retOffset, length);
			retOffset += length;
			m_additionalLength += length;
		}
		return retOffset;
	}
	
	/**
	 * Same layout and bookkeeping as setDataSourceName.
	 */
	private int setBackupName(byte[] buf, int offset) {
		int retOffset = offset;
		if (offset < buf.length) {
			short length = getShortValueOfCanonicalForm(buf, retOffset);
			retOffset += NativeShort.LENGTH_IN_BYTES;
			m_backupName = getBytes(buf, retOffset, length);
			retOffset += length;
			m_additionalLength += length;
		}
		return retOffset;
	}
	
	private int setPathaliasName(byte[] buf, int offset) {
		int retOffset = offset;
		if (offset < buf.length) {
			short length = getShortValueOfCanonicalForm(buf, retOffset);
			retOffset += NativeShort.LENGTH_IN_BYTES;
			m_pathaliasName = getBytes(buf, retOffset, length);
			retOffset += length;
			m_additionalLength += length;
		}
		return retOffset;
	}
	
	private int setDescripton(byte[] buf, int offset) {
		int retOffset = offset;
		if (offset < buf.length) {
			short length = getShortValueOfCanonicalForm(buf, retOffset);
			retOffset += NativeShort.LENGTH_IN_BYTES;
			m_description = getBytes(buf, retOffset, length);
			retOffset += length;
			m_additionalLength += length;
		}
		return retOffset;
	}
	
	private int setIsAlter(byte[] buf, int offset) {
		int retOffset = offset;
		if (offset < buf.length) {
			m_isAlter = buf[offset];
			retOffset++;
		}
		return retOffset;
	}
	
	private int setNumberOfUris(byte[] buf, int offset) {
		int retOffset = offset;
		if (offset < buf.length) {
			// The count is a 4-byte int, matching the writer's writeIntValue.
			m_numberOfUris = NativeInteger.byteToInt(getBytes(buf, retOffset, 4));
			retOffset += 4;
		}
		return retOffset;
	}
	
	private int setUriHeader(byte[] buf, int offset) {
		int retOffset = offset;
		if (offset < buf.length) {
			// A new UriHeader replaces any existing one. The loop runs m_numberOfUris times, so
			// the count must be read before this.
			m_uriHeader = new UriHeader();
			short length;
			for (int i=0; i<m_numberOfUris; i++) {
				length = getShortValueOfCanonicalForm(buf, retOffset);
				retOffset += NativeShort.LENGTH_IN_BYTES;
				m_uriHeader.addUri(getBytes(buf, retOffset, length));
				retOffset += length;
				// Counts the prefix and the bytes, the same amount UriHeader.parse adds when a
				// list is set.
				m_additionalLength += NativeShort.LENGTH_IN_BYTES + length;
			}
		}
		return retOffset;
	}
	
	private int setSchedule(byte[] buf, int offset) {
		int retOffset = offset;
		if (offset < buf.length) {
			int length = getIntValueOfCanonicalForm(buf, retOffset);
			retOffset += 4;
			m_schedule = getBytes(buf, retOffset, length);
			retOffset += length;
			m_additionalLength += length;
		}
		return retOffset;
	}
	
	/**
	 * Holds the URI byte arrays and the number of bytes they take in serialized form.
	 */
	private class UriHeader {
		public UriHeader() {
		}
		
		public UriHeader(List uris) {
			// m_uriList is already initialized here, because field initializers run before the
			// constructor body.
			parse(uris);
		}
		
		private List m_uriList = new ArrayList();
		private int m_additionalLength = 0;
		
		protected int getAdditionalLength() {
			return m_additionalLength;
		}
		
		protected List getUris() {
			return m_uriList;
		}
		
		protected void addUri(byte[] uri) {
			m_uriList.add(m_uriList.size(), uri);
		}
		
		private void parse(List uris) {
			if ((uris != null) && (uris.size() > 0)) {

				// Example: two URIs encoding to 3 and 1 bytes give 2 × NativeShort.LENGTH_IN_BYTES
				// + 4.
				m_additionalLength += uris.size()*NativeShort.LENGTH_IN_BYTES;

				int len = uris.size();
				byte[] uri;
				for (int i=0; i<len; i++) {
					// Any element type is accepted; its toString() is encoded with the platform
					// default charset, the same charset UriProvider uses to decode.
					uri = uris.get(i).toString().getBytes();
					m_uriList.add(m_uriList.size(), uri);
					m_additionalLength += uri.length;
				}

			}
		}
	}
	
	/**
	 * Feeds the URI list to ProxiedIOSequence one item at a time. next reports whether items
	 * remain, and provide emits the current item and advances m_counter, so the two are called in
	 * turn.
	 */
	private class UriProvider implements OutputSequenceProvider {		
		private List m_uriList;
		private int m_numberOfUris;
		private int m_counter;
		
		public UriProvider(List uris) {
			m_uriList = uris;
			// The size is taken once; the list is the same object UriHeader holds, not a copy.
			m_numberOfUris = m_uriList.size();
			m_counter = 0;
		}

		public boolean isAggregated() {
			return false;
		}

		public boolean next(QueryRuntime queryRuntime) throws TLException {
			return m_counter < m_numberOfUris;
		}

		public void provide(QueryRuntime queryRuntime, OutputSequence result) throws TLException {
			// provide expects next to have returned true first; the size check only covers an
			// empty list.
			if (m_uriList.size()>0) {
				result.storeTypedValue(new XSString(new String((byte[]) m_uriList.get(m_counter++))));				
			}
		}

		public CharArrayReference getDocumentURI() throws TLException {
			return null;
		}

		public void release() throws TLException {			
		}		
	}
}
