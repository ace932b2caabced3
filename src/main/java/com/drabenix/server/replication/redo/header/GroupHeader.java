package com.drabenix.server.replication.redo.header;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds group names both as the caller's strings and as encoded byte arrays, and tracks how many
 * bytes they add to a redo entry.
 */
class GroupHeader
{
	String[] m_groups;
	List	 m_parsedGroups;
	int      m_additionalLength;
	
	GroupHeader()
{
		m_groups			= null;
		m_parsedGroups      = new ArrayList();
		m_additionalLength  = 0;
}
	
	//parse the string into a list of byte arrays
	GroupHeader(String[] groups)
	{
		m_groups = groups;
		m_parsedGroups = new ArrayList();
		m_additionalLength = 0;
		parse();
	}
	
	void parse()
	{
		byte[] tempBytes = null;
		if(null != m_groups && m_groups.length > 0)
		{
		    // two bytes of length prefix per group
		    m_additionalLength += m_groups.length * 2;
			// Example: groups that encode to 3 and 5 bytes add 2*2 + 3 + 5 = 12.
			for(int i = 0; i < m_groups.length; i++)
			{
				// getBytes uses the platform default charset, so the byte count can exceed the
				// character count.
				tempBytes = m_groups[i].getBytes();
				m_parsedGroups.add(m_parsedGroups.size(), tempBytes);
				m_additionalLength+=tempBytes.length;
			}
		}
		
	}
	
	int getAdditionalLength()
	{
		return m_additionalLength;
	}
	//return the list containing the byte arrays of groups
	List getGroups()
	{
		return m_parsedGroups;
	}
	//add the group to the list
	void addGroup(byte[] theGroup)
	{
		m_parsedGroups.add(m_parsedGroups.size(), new String(theGroup));
	}
	
	/**
	 * 
	 * @return String[] of groups
	 */
	String[] getStringGroups()
	{
	    // Built once and cached; groups added after the first call do not show up in the returned
	    // array.
	    if(null == m_groups)
	    {
	        m_groups = new String[m_parsedGroups.size()];
	        for(int i = 0; i < m_parsedGroups.size(); i++)
	        {
	            m_groups[i] = m_parsedGroups.get(i).toString();
	        }
	    }
	    return m_groups;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nnumber of groups: " + m_parsedGroups.size());
		
		String[] groups = getStringGroups();
		
		if(null != groups && groups.length > 0)
		{
			for(int i  = 0; i < groups.length; i++)
		    {
				sb.append("\ngrp name = "+groups[i]);
			}
		}
		return sb.toString();
	}

}
