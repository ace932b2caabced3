package com.drabenix.server.replication.redo.header;

import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeShort;

import java.util.List;

/** header for the entry in the redo log for create permission
 *  for the uri, permissions and groups parts.
 *  The permission entry will have now a header and the rest od the data
 */
public class PermissionRedoHeader extends
		AbstractRedoLogEntryHeader {

    /**
     * base on the following member meta data we can add the meta length of this entry
     * a. length of uri's length
     * b. number of permissions
     * c. number of groups with permissions
     * total meta data is the sum of the above items
     */
    final static short META_LENGTH = (short)(NativeShort.LENGTH_IN_BYTES  + (Integer.SIZE/Byte.SIZE + ( Integer.SIZE/ Byte.SIZE)));
    //Integer.SIZE and Byte.SIZE is used since this is how the numberOfPermissoins and numberOfGroups are read and written
    
	private byte[]	m_uri		= null;
	/**
	 * Written as a 4-byte int ahead of the entries; zero means no permission entries follow.
	 */
	private int	m_numberOfPermissions	= 0;
	/**
	 * Null until setPermissions is called, or until a positive count is read.
	 */
	private PermissibleContentHeader m_permissibleContentHeader = null;
	private int m_numberOfGroups = 0;
	private GroupHeader	m_groupHeader		= null;
	
    /**
     * used during marshalling and unmarshalling
     * by transient we mean the field is not to be written to the log and
     * during read must be adjusted for proper offsets into bytes[]
     */
	
	private transient int 	m_additionalLength	= META_LENGTH;	
    
	
	/**
	 *  default constructor
	 */
	public PermissionRedoHeader() {
		this((byte)-1, (byte)-1);
	}
	
	public PermissionRedoHeader(byte level, byte operation) {
		super(level, operation);
		// The meta bytes for the uri length and both counts are counted here even when no entries
		// are set.
		m_headerLength += m_additionalLength;
	}
	
	public String getUri() {
		String name = null;
		if(null != m_uri) {
			name = toString(m_uri);
		}
		return name;
	}
	
	public String[] getPermissions()
	{
	    // An empty array is returned instead of null when no permissions were set or read.
	    String permissions[] = new String[0];
	    if(m_permissibleContentHeader != null)
	    {
	        permissions = m_permissibleContentHeader.getPemissibleContent();
	    }
	    return permissions;
	}
	
	public String[] getGroups()
	{
	    String[] groups = new String[0];
	    if(null != m_groupHeader)
	    {
	        groups = m_groupHeader.getStringGroups();
	    }
	    return groups;
	}
	
	/**
	  * get the context to write as a byte[]
	  */
	public byte[] getContextToWrite() {
		byte[] toWriteBytes = super.getContextToWrite();
		// Example: a 20-byte base header plus 30 added bytes gives a start offset of 20.
		int offset = m_headerLength - m_additionalLength;
		offset += writeLengthAndDataShort(m_uri, toWriteBytes, offset);
		// The layout is uri, permission count, permissions, group count, groups;
		// setContextFromRead reads in the same order.
		offset += writeIntValue(m_numberOfPermissions, toWriteBytes, offset);
		List permissions;
		// A count of zero or less writes no entries, and reading skips entries for such a count,
		// so offsets stay aligned.
		if(m_numberOfPermissions <=0)
		{
		    //no permissions do nothing
		}
		else
		{
		    permissions  = m_permissibleContentHeader.getPermissibleContent();
		    for(int i = 0; i < permissions.size(); i++)
		    {
		        // Each entry gets its own short length prefix, matching the 2 bytes per entry
		        // counted in PermissibleContentHeader.parse.
		        offset += writeLengthAndDataShort((byte[])permissions.get(i), toWriteBytes, offset);
		    }
		}
		
		offset += writeIntValue(m_numberOfGroups, toWriteBytes, offset);
		List groups;
		if(m_numberOfGroups <=0)
		{
		    //no groups do nothing
		}
		else
		{
		    groups  = m_groupHeader.getGroups();
		    for(int i = 0; i < groups.size(); i++)
		    {
		        offset += writeLengthAndDataShort((byte[])groups.get(i), toWriteBytes, offset);
		    }
		}
		
		return toWriteBytes;
	}
	
	/**
	  * set the context from read bytes
	  */
	public int setContextFromRead(byte[] readBytes, int offset, int length) {
		int nextOffset = super.setContextFromRead(readBytes, offset, length);
		nextOffset = setUri(readBytes, nextOffset);
		nextOffset = setNumberOfPermissions(readBytes, nextOffset);
		// Entries are read only for a positive count; otherwise the group count follows the
		// permission count directly.
		if(m_numberOfPermissions > 0)
		{
		    nextOffset = setPermissibleContentHeader(readBytes, nextOffset);
		}
		
		nextOffset = setNumberOfGroups(readBytes, nextOffset);
		if(m_numberOfGroups > 0)
		{
		    nextOffset = setGroupHeader(readBytes, nextOffset);
		}
		
		return nextOffset;
	}
	
	public void setUri(String theUri) {
		if(null != theUri && theUri.length() > 0) {
			m_uri = toByteArray(theUri);
			m_headerLength += m_uri.length;
			m_additionalLength += m_uri.length;
		}
	}
	
	public void setPermissions(String[] permissions)
	{
	    // A null array gives a count of 0 but still creates a header, so getPermissions returns an
	    // empty array.
	    m_numberOfPermissions = (permissions != null ? permissions.length : 0);
	    m_permissibleContentHeader = new PermissibleContentHeader(permissions);
	    // Each call adds to both lengths, so set the permissions at most once.
	    m_additionalLength += m_permissibleContentHeader.getAdditionalLength();
	    m_headerLength += m_permissibleContentHeader.getAdditionalLength();
	        
	}
	
	public void setGroups(String[] groups)
	{
	    m_numberOfGroups = (groups != null ? groups.length : 0);
	    // The same as setPermissions: null gives a count of 0, and each call adds to both lengths.
	    m_groupHeader = new GroupHeader(groups);
	    m_additionalLength += m_groupHeader.getAdditionalLength();
	    m_headerLength += m_groupHeader.getAdditionalLength();
	        
	}
	
	/**
	 * print the values of the HeaderContextReportable fields
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("\nuri = " + ((null != m_uri) ? toString(m_uri) : null));
		sb.append("\npermissions = " + ((null != m_permissibleContentHeader) ? m_permissibleContentHeader.toString() : null));
		sb.append("\ngroups = " + ((null != m_groupHeader) ? m_groupHeader.toString() : null));
		return sb.toString();
	}
    
	
	/**
	 * set the uri
	 * @param readBytes
	 * @param offset
	 * @return
	 */
	private int setUri(byte[] readBytes, int offset) {
		short uriLength = 0;
        if(offset < readBytes.length) {
    		checkLength(readBytes, offset, NativeShort.LENGTH_IN_BYTES);
    		uriLength = getShortValueOfCanonicalForm(readBytes, offset);
    		offset += NativeShort.LENGTH_IN_BYTES;
    		checkLength(readBytes, offset, uriLength);
    		m_uri = getBytes(readBytes, offset, uriLength);
    		offset += uriLength;
    	}
        return offset;
	}
	
	private int setNumberOfGroups(byte[] readBytes, int offset)
	{
	    if(offset < readBytes.length)
	    {
	        checkLength(readBytes, offset, (Integer.SIZE/ Byte.SIZE));
	        // The count is read with NativeInteger, so its byte order must match the one
	        // writeIntValue uses.
	        m_numberOfGroups = NativeInteger.byteToInt(getBytes(readBytes, offset, (Integer.SIZE/ Byte.SIZE)));
	        offset += (Integer.SIZE/ Byte.SIZE);
	    }
	    return offset;
	}
	
	private int setGroupHeader(byte[] readBytes, int offset)
	{
		short groupLength = 0;
        // A zero or negative count skips the loop and leaves m_groupHeader null.
        if(offset < readBytes.length && m_numberOfGroups > 0)
        {
            m_groupHeader = new GroupHeader();
            for(int i = 0; i < m_numberOfGroups; i++)
            {
                // Every group has its own short length; a bad length throws
                // IndexOutOfBoundsException instead of reading past the buffer.
                checkLength(readBytes, offset, NativeShort.LENGTH_IN_BYTES);
                groupLength = getShortValueOfCanonicalForm(readBytes, offset);
        		offset += NativeShort.LENGTH_IN_BYTES;
        		checkLength(readBytes, offset, groupLength);
        		m_groupHeader.addGroup(getBytes(readBytes, offset, groupLength));
        		offset += groupLength;
            }
        }
        return offset;
	}
	
	/**
	 * set the number of permissions
	 * @param readBytes
	 * @param offset
	 * @return
	 */
	private int setNumberOfPermissions(byte[] readBytes, int offset) {
	    
        if(offset < readBytes.length) {
            checkLength(readBytes, offset, (Integer.SIZE/Byte.SIZE));
            // The permission count is read as a 4-byte int, in the byte order that writeIntValue
            // uses.
            m_numberOfPermissions = NativeInteger.byteToInt(getBytes(readBytes, offset, (Integer.SIZE/Byte.SIZE)));
    		offset += (Integer.SIZE/ Byte.SIZE);
    	}
        return offset;
	}
	
	private int setPermissibleContentHeader(byte[] readBytes, int offset)
	{
	    short permissionLength = 0;
        if(offset < readBytes.length && m_numberOfPermissions > 0)
        {
            m_permissibleContentHeader = new PermissibleContentHeader();
            // The loop runs exactly as many times as the stored count, so a count larger than the
            // data ends in IndexOutOfBoundsException.
            for(int i = 0; i < m_numberOfPermissions; i++)
            {
                checkLength(readBytes, offset, NativeShort.LENGTH_IN_BYTES);
                permissionLength = getShortValueOfCanonicalForm(readBytes, offset);
        		offset += NativeShort.LENGTH_IN_BYTES;
        		checkLength(readBytes, offset, permissionLength);
        		m_permissibleContentHeader.addPermissibleContent(getBytes(readBytes, offset, permissionLength));
        		offset += permissionLength;
            }
        }
        return offset;
	}

	private static void checkLength(byte[] readBytes, int offset, int length) {
		// The subtraction form keeps the bound check free of int overflow.
		if(length < 0 || offset < 0 || length > readBytes.length - offset) {
			throw new IndexOutOfBoundsException("length " + length + " at offset " + offset + " exceeds " + readBytes.length);
		}
	}
}
