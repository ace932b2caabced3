package com.drabenix.server.dsa.tlx.writernodes;

/**
 * Pairs a prefix with two offsets. All three are set only in the constructor, and no setters
 * exist.
 */
public class NamespacePrefixMetaData
{

	private String m_prefix;
	private int m_onDiskOffset;
	private int m_prefixOffset;

	public NamespacePrefixMetaData( String prefix, int onDiskOffset, int prefixOffset )
	{
		m_prefix = prefix;
		m_onDiskOffset = onDiskOffset;
		m_prefixOffset = prefixOffset;
	}

	/**
	* Retrieve the m_prefix value.
	*
	* @return Returns the m_prefix.
	*/
	public String getPrefix()
	{
		return m_prefix;
	}

	/**
	* Retrieve the m_onDiskOffset value.
	*
	* @return Returns the m_onDiskOffset.
	*/
	public int getOnDiskOffset()
	{
		return m_onDiskOffset;
	}

	/**
	* Retrieve the m_prefixOffset value.
	*
	* @return Returns the m_prefixOffset.
	*/
	public int getPrefixOffset()
	{
		return m_prefixOffset;
	}

}
