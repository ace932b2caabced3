package com.drabenix.server.replication.redo.header;

import com.drabenix.server.datatypes.ByteExtension;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeShort;

import java.util.List;

/**
* This class is the implementation of user redo entry header.
* This component uses as it native form byte arrays.
* All getters un getXXX methods shoud be called after
* setting XXX header parameter
*
* Structure of the user part, written after the common entry header:
* 
* 1.User id
* 	1.1.Length of user id								2 bytes
* 	1.2.User id  										? bytes
* 2.User name
* 	2.1.Length of user name								2 bytes
* 	2.2.Name											? bytes
* 3.User password
* 	3.1.Length of password								2 bytes
* 	3.2.Password										? bytes
* 4.Default database for user
* 	4.1.Length of default database						2 bytes
* 	4.2.Default database 								? bytes
* 5.User is locked(1) or not (0)						1 byte
* 6.Locale
* 	6.1.Length of locale								2 bytes
* 	6.2.Locale											? bytes
* 7.Number of groups, if > 0 group entries follow		4 bytes
* 8.User internal Id									4 bytes
* 9.Groups, for each group
* 	9.1.Length of group									2 bytes
* 	9.2.Group											? bytes
*/
public class UserRedoHeader extends AbstractRedoLogEntryHeader {
	
	/**
	 * Length of additional data in bytes
	 */
	static final short META_LENGTH = (short)
		(NativeShort.LENGTH_IN_BYTES + /* length of user id length */
		 NativeShort.LENGTH_IN_BYTES + /* length of user name length */
		 NativeShort.LENGTH_IN_BYTES + /* length of password length */
		 NativeShort.LENGTH_IN_BYTES + /* length of default database */
		 ByteExtension.LENGTH_IN_BYTES + /* length of is locked */
		 NativeShort.LENGTH_IN_BYTES + /* length of locale */
		 4 + /* number of groups */
		 4); /* user internal id */
	
	/**
	 * User id 
	 */
	private byte[] m_uid = null;
	
	/**
	 * Possible name(full name) of user
	 */
	private byte[] m_name = null;
	
	/**
	 * User predefined password
	 */
	private byte[] m_password = null;
	
	/**
	 * Possible default database for user 
	 */
	private byte[] m_defaultDatabase = null;
	
	/**
	 * Is user locked
	 */
	private byte m_isLock = 0;
	
	/**
	 * Possible locale setting for user
	 */
	private byte[] m_locale = null;
	/**
	 * Internal id for user
	 */
	private int m_userInternalId;
	
	/**
	 * Number of user groups
	 */
	private int m_numberOfGroups = 0;
	
	private GroupHeader m_groupHeader = null;
	
	/**
	 * Length of header part with groups 
	 */
	private transient int m_additionalLength = UserRedoHeader.META_LENGTH;
		
	/**
	 * Constructs new instance
	 */
	public UserRedoHeader() {
		this((byte) -1, (byte) -1);
	}
	
	/**
	 * @param level
	 * @param type
	 */
	public UserRedoHeader(byte level, byte type) {
		super(level, type);
		// The fixed part of the user section is reserved here. Each setter later adds its payload
		// bytes to both m_headerLength and m_additionalLength, so their difference always marks
		// where the common header ends.
		m_headerLength += m_additionalLength;
		// -1 marks an internal id that was never set or read.
		m_userInternalId = -1;
	}

	/**
	 * @return Returns the uid.
	 */
	public String getUserId() {
		String returnValue = null;
		if (m_uid != null) {
			returnValue = toString(m_uid);
		}
		return returnValue;
	}
	
	public String getInternalId() {
		String returnValue = null;
		if (m_internalEntryId != null) {
			returnValue = toString(m_internalEntryId);
		}
		return returnValue;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		String returnValue = null;
		if (m_name != null) {
			returnValue = toString(m_name);
		}
		return returnValue;
	}
	
	/**
	 * @return Returns the password.
	 */
	public String getPassword() {
		String returnValue = null;
		if (m_password != null) {
			returnValue = toString(m_password);
		}
		return returnValue;
	}

	/**
	 * @return Returns the defaultDatabase.
	 */
	public String getDefaultDatabase() {
		String returnValue = null;
		if (m_defaultDatabase != null) {
			returnValue = toString(m_defaultDatabase);
		}
		return returnValue;
	}
	
	public int getUserInternalId() {
		return this.m_userInternalId; 
	}

	/**
	 * @return Returns the isLock.
	 */
	public boolean isLocked() {
		return m_isLock == 1;
	}

	/**
	 * @return Returns the locale.
	 */
	public String getLocale() {
		String returnValue = null;
		if (m_locale != null) {
			returnValue = toString(m_locale);
		}
		return returnValue;
	}
	
	/**
	 * Never returns null. With no group header the result is an empty array.
	 */
	public String[] getGroups() {
		String[] groups = new String[0];
		if (m_groupHeader != null) {
			groups = m_groupHeader.getStringGroups();
		}
		return groups;
	}

	/**
	 * @see com.drabenix.server.replication.redo.header.AbstractRedoLogEntryHeader#getContextToWrite()
	 */
	public byte[] getContextToWrite() {
		byte [] returnValue =super.getContextToWrite();
		// Example: with a common header of H bytes and a uid encoded to 3 bytes, m_headerLength is
		// H + META_LENGTH + 3 and m_additionalLength is META_LENGTH + 3, so the user part starts
		// at H.
		int offset = 
			m_headerLength - 
			m_additionalLength; 
		// Fields are written in the order of the class layout, and setContextFromRead reads them
		// back in exactly this order, so both must change together.
		offset += writeLengthAndDataShort(m_uid,
				returnValue,
				offset);
		offset += writeLengthAndDataShort(m_name,
				returnValue,
				offset);
		offset += writeLengthAndDataShort(m_password,
				returnValue,
				offset);
		offset += writeLengthAndDataShort(m_defaultDatabase,
				returnValue,
				offset);
		offset += writeByte(m_isLock,
				returnValue,
				offset);
		offset += writeLengthAndDataShort(m_locale,
				returnValue,
				offset);
		offset += writeIntValue(m_numberOfGroups,
				returnValue,
				offset);
		// The internal id comes before the group entries, even though the group count is written
		// ahead of it.
		offset += writeIntValue(m_userInternalId,
				returnValue,
				offset);
		// Group entries are written only when the count is positive. The count and the group
		// header both come from setGroups.
		if (m_numberOfGroups > 0) {
			List groups = m_groupHeader.getGroups();
			for (int i=0; i < groups.size(); i++) {
				offset += writeLengthAndDataShort((byte[])groups.get(i),
					returnValue,
					offset);
			}
		}
		return returnValue;
	}
	
	public int setContextFromRead(byte[] data, int offset, int uniqureLogEntryId) {
		// Each step returns the offset just past what it read. Once the offset reaches the end of
		// data, the remaining steps read nothing and leave their fields unchanged.
		offset = super.setContextFromRead(data, offset, uniqureLogEntryId);
		offset = setUid(data, offset);
		offset = setName(data, offset);
		offset = setPassword(data, offset);
		offset = setDefaultDatabase(data, offset);
		offset = setIsLocked(data, offset);
		offset = setLocale(data, offset);
		offset = setNumberOfGroups(data, offset);
        // The internal id is read before the groups to match the write order.
        offset = setUserInternalId(data, offset); 
		if (m_numberOfGroups > 0) {
			offset = setGroupHeader(data, offset);
		}
		return offset;
	}
	
	/**
	 * @param value The uid to set.
	 */
	public void setUserId(String value) {
		// Null or empty values are ignored, leaving the field null and adding no length.
		if ((value != null) &&
			(value.length() > 0)) {
			m_uid = toByteArray(value);
			m_headerLength+= m_uid.length;
			m_additionalLength+= m_uid.length;
		}
	}

	/**
	 * @param value The name to set.
	 */
	public void setName(String value) {
		if ((value != null) &&
			(value.length() > 0)) {
			m_name = toByteArray(value);
			m_headerLength+= m_name.length;
			m_additionalLength+= m_name.length;
		}
	}	
	
	/**
	 * @param userInternalId The user internal Id to set
	 */
	public void setInternalUserId(int userInternalId) {
		this.m_userInternalId = userInternalId;
	}

	/**
	 * @param value The password to set.
	 */
	public void setPassword(String value) {
		if ((value != null) &&
			(value.length() > 0)) {
			m_password = toByteArray(value);
			m_headerLength+= m_password.length;
			m_additionalLength+= m_password.length;
		}
	}	
	
	/**
	 * @param value The default database to set.
	 */
	public void setDefaultDatabase(String value) {
		if ((value != null) &&
			(value.length() > 0)) {
			m_defaultDatabase = toByteArray(value);
			m_headerLength+= m_defaultDatabase.length;
			m_additionalLength+= m_defaultDatabase.length;
		}
	}

	/**
	 * @param isLocked is lock to set.
	 */
	public void setIsLocked(boolean isLocked) {
		m_isLock = isLocked ? 
			(byte)1 : 
			(byte)0;
	}
	
	/**
	 * @param value the locale to set
	 */
	public void setLocale(String value) {
		if ((value != null) &&
			(value.length() > 0)) {
			m_locale = toByteArray(value);
			m_headerLength+= m_locale.length;
			m_additionalLength+= m_locale.length;
		}
	}
	
	/**
	 * @param groups
	 */
	public void setGroups(String[] groups) {
			// A null array gives a count of zero, but a GroupHeader is still built and its length
			// is still added.
			m_numberOfGroups = groups != null ?
				groups.length:
				0;
			//set group header
			m_groupHeader = new GroupHeader(groups);
			m_additionalLength+= m_groupHeader.getAdditionalLength();
			m_headerLength+= m_groupHeader.getAdditionalLength();
	}

	/**
	 * @see com.drabenix.server.replication.redo.header.AbstractRedoLogEntryHeader#toString()
	 */
	public String toString() {
		UnsyncStringBuffer returnValue = 
			new UnsyncStringBuffer(super.toString());
		returnValue.append("\nuid = " + 
			(m_uid != null ?
				toString(m_uid) :
				null));
		returnValue.append("\nname = " +
			(m_name != null ?
				toString(m_name) :
				null));
		// the password itself is never shown
		returnValue.append("\npassword = " +
			(m_password != null ?
				"****" :
				null));
		returnValue.append("\ndefault db = " +
			(m_defaultDatabase != null ?
				toString(m_defaultDatabase) :
				null));
		returnValue.append("\nis locked = " + m_isLock);
		returnValue.append("\nlocale = " + 
			(m_locale != null ?
				toString(m_locale) :
				null));
		returnValue.append("\ngroups = " + 
			(m_groupHeader != null ?
				m_groupHeader.toString() :
				null));
		return returnValue.toString();
	}

	/**
	 * @param data
	 * @param offset
	 * @return offset after the read value
	 */
	private int setUid(byte[] data, int offset) {
		// At or past the end of data the field stays as it was and the offset is returned as
		// given. The readers below use the same guard.
		if (offset < data.length) {
			short length = getShortValueOfCanonicalForm(data, offset);
			offset+=NativeShort.LENGTH_IN_BYTES;
			m_uid = getBytes(data, offset, length);
			offset+=length;
		}
		return offset;
	}

	/**
	 * @param data
	 * @param offset
	 * @return offset after the read value
	 */
	private int setName(byte[] data, int offset) {
		if (offset < data.length) {
			short length = getShortValueOfCanonicalForm(data, offset);
			offset+=NativeShort.LENGTH_IN_BYTES;
			m_name = getBytes(data, offset, length);
			offset+=length;
		}
		return offset;
	}

	/**
	 * @param data
	 * @param offset
	 * @return offset after the read value
	 */
	private int setPassword(byte[] data, int offset) {
		if (offset < data.length) {
			short length = getShortValueOfCanonicalForm(data, offset);
			offset+=NativeShort.LENGTH_IN_BYTES;
			m_password = getBytes(data, offset, length);
			offset+=length;
		}
		return offset;
	}

	/**
	 * @param data
	 * @param offset
	 * @return offset after the read value
	 */
	private int setDefaultDatabase(byte[] data, int offset) {
		if (offset < data.length) {
			short length = getShortValueOfCanonicalForm(data, offset);
			offset+=NativeShort.LENGTH_IN_BYTES;
			m_defaultDatabase = getBytes(data, offset, length);
			offset+=length;
		}
		return offset;
	}

	/**
	 * @param data
	 * @param offset
	 * @return offset after the read value
	 */
	private int setIsLocked(byte[] data, int offset) {
		if (offset < data.length) {
			// One byte with no length prefix. Only the value 1 later counts as locked.
			m_isLock = data[offset];
			offset+=1;
		}
		return offset;
	}

	/**
	 * @param data
	 * @param offset
	 * @return offset after the read value
	 */
	private int setLocale(byte[] data, int offset) {
		if (offset < data.length) {
			short length = getShortValueOfCanonicalForm(data, offset);
			offset+=NativeShort.LENGTH_IN_BYTES;
			m_locale = getBytes(data, offset, length);
			offset+=length;
		}
		return offset;
	}

	/**
	 * @param data
	 * @param offset
	 * @return offset after the read value
	 */
	private int setNumberOfGroups(byte[] data, int offset) {
		if (offset < data.length) {
			m_numberOfGroups = NativeInteger.byteToInt(getBytes(data, offset, 4));
			offset+=4;
		}
		return offset;
	}
	
	/**
	 * @param data
	 * @param offset
	 * @return offset after the read groups
	 */
	private int setGroupHeader(byte[] data, int offset) {
		// Reads exactly m_numberOfGroups length-prefixed entries, but only the first is checked
		// against the end of data.
		if (offset < data.length &&
			m_numberOfGroups > 0) {
			m_groupHeader = new GroupHeader();
			short length;
			for (int i=0; i < m_numberOfGroups; i++) {
				length = getShortValueOfCanonicalForm(data, offset);
				offset+=NativeShort.LENGTH_IN_BYTES;
				m_groupHeader.addGroup(getBytes(data, 
										offset, 
										length));
				offset+=length;
			}
		}
		return offset;
	}
	
	/**
	 * @param data
	 * @param offset
	 * @return offset after the read value
	 */
	private int setUserInternalId(byte[] data, int offset) {
		if (offset < data.length) {
			this.m_userInternalId = NativeInteger.byteToInt(getBytes(data, offset, 4));
			offset+=4;
		}
		return offset;
	}
}
