/*
 * Holds the permission strings for the permission redo header in two forms. On the write path each
 * string is encoded with the platform default charset into the list, and the bytes needed are
 * totalled. On the read path the list starts empty, decoded strings are appended, and a String
 * array is built on demand.
 */
package com.drabenix.server.replication.redo.header;

import java.util.ArrayList;
import java.util.List;

class PermissibleContentHeader
{
	String[] m_permissibleContent;
	List	 m_parsedPermissibleContent;
	/**
	 * Bytes these entries add to the enclosing header: a 2-byte length prefix per entry plus the
	 * encoded bytes.
	 */
	int      m_additionalLength;
	
	PermissibleContentHeader()
{
		m_permissibleContent			= null;
		m_parsedPermissibleContent      = new ArrayList();
		m_additionalLength  = 0;
}
	
	//parse the string into a list of byte arrays
	PermissibleContentHeader(String[] permissibleContent)
	{
		m_permissibleContent = permissibleContent;
		m_parsedPermissibleContent = new ArrayList();
		m_additionalLength = 0;
		parse();
	}
	
	/**
	 * E.g. {"read","write"} in a one-byte-per-char charset gives 2*2 + 4 + 5 = 13.
	 */
	void parse()
	{
		byte[] tempBytes = null;
		if(null != m_permissibleContent && m_permissibleContent.length > 0)
		{
		    // two bytes of length prefix per entry
		    m_additionalLength += m_permissibleContent.length * 2;
			for(int i = 0; i < m_permissibleContent.length; i++)
			{
				tempBytes = m_permissibleContent[i].getBytes();
				// Entries stay byte arrays here, which the header writer casts back when writing
				// each one.
				m_parsedPermissibleContent.add(m_parsedPermissibleContent.size(), tempBytes);
				m_additionalLength+=tempBytes.length;
			}
		}
		
	}
	
	int getAdditionalLength()
	{
		return m_additionalLength;
	}
	//return the list containing the byte arrays of permissible content
	List getPermissibleContent()
	{
		return m_parsedPermissibleContent;
	}
	//add the permission to the list
	void addPermissibleContent(byte[] thePermissibleContent)
	{
		// The read path stores decoded Strings, not byte arrays, and leaves m_additionalLength
		// unchanged.
		m_parsedPermissibleContent.add(m_parsedPermissibleContent.size(), new String(thePermissibleContent));
	}
	
	/**
	 * 
	 * @return String[] of permissible content
	 */
	String[] getPemissibleContent()
	{
	    // The array is built only once; entries added after the first call don't appear in it.
	    if(null == m_permissibleContent)
	    {
	        m_permissibleContent = new String[m_parsedPermissibleContent.size()];
	        for(int i = 0; i < m_parsedPermissibleContent.size(); i++)
	        {
	            m_permissibleContent[i] = m_parsedPermissibleContent.get(i).toString();
	        }
	    }
	    return m_permissibleContent;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nnumber of permissible content: " + m_parsedPermissibleContent.size());
		
		String[] permissibleContent = getPemissibleContent();
		
		if(null != permissibleContent && permissibleContent.length > 0)
		{
			for(int i  = 0; i < permissibleContent.length; i++)
		    {
				sb.append("\npermissible content name = "+permissibleContent[i]);
			}
		}
		return sb.toString();
	}

}
