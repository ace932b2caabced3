/*
 * Bundles what node writing shares: the native field file, a shared character buffer, an optional
 * shared byte buffer, a running instance number and field types taken from a FieldTypeFactory. The
 * factory-taking constructor fetches the meta-data, prefix-table and junk field types once, up
 * front. The two-argument constructor sets only the file and the character buffer, so the
 * field-type getters and getUserDataFieldType need an object built with the factory. setComplete
 * closes the three fetched field types once writing ends.
 */
package com.drabenix.server.dsa.tlx;

import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.UnknownFieldException;
import com.drabenix.server.dsa.tlx.fieldtypes.FieldTypeFactory;
import com.drabenix.server.dsa.tlx.fieldtypes.MetaDataFieldType;
import com.drabenix.server.dsa.tlx.fieldtypes.PrefixTableFieldType;
import com.drabenix.server.dsa.tlx.fieldtypes.UserDataFieldType;
import com.drabenix.server.query.metanodes.TLSMetaNode;

import java.io.IOException;

/**
 * Holds the contextual information for writing nodes to the file.
 */

public class NodeWriteContext
{

	//=================================================================
	// Fields
	private NativeFieldFile m_nativeFile;
	private int m_instanceNumber;
	protected final char []	m_sharedContentBuffer;	
	private byte[] m_sharedByteBuffer;

	//=================================================================
	// Field Reader Fields
	private FieldTypeFactory m_fieldTypeFactory;
	private MetaDataFieldType m_metaDataType;
	private PrefixTableFieldType m_prefixDataType;
	private UserDataFieldType m_junkDataType;

	//=================================================================
	// Constructors
	public NodeWriteContext(NativeFieldFile nativeFile,char[]	m_sharedContentBuffer)
		throws FieldReadException
	{
		m_nativeFile = nativeFile;
		this.m_sharedContentBuffer = m_sharedContentBuffer;
	}

	public NodeWriteContext(NativeFieldFile nativeFile, char[] sharedContentBuffer,
			FieldTypeFactory fieldTypeFactory) throws FieldReadException
	{
		// arbitrary, but assume that if it is being used to read, we
		// are at document start
		m_nativeFile = nativeFile;
		// Numbering starts at 1 here, while the two-argument constructor leaves it at 0.
		m_instanceNumber = 1;
		m_sharedContentBuffer = sharedContentBuffer;
		m_fieldTypeFactory = fieldTypeFactory;

		// get the fields
		try
		{
			m_metaDataType = m_fieldTypeFactory.getMetaDataFieldType();
		}
		catch (UnknownFieldException e)
		{
			// With assertions enabled, a missing field type stops construction; with them
			// disabled, the field stays null and construction goes on to the next lookup.
			assert(false):"meta-data field unknown.";
		}
		try
		{
			m_prefixDataType = m_fieldTypeFactory.getPrefixTableFieldType();
		}
		catch (UnknownFieldException e)
		{
			assert(false):"prefix field unknown.";
		}
		try
		{
			m_junkDataType = m_fieldTypeFactory.getJunkFieldType();
		}
		catch (UnknownFieldException e)
		{
			assert(false):"Junk field unknown.";
		}
	}
	
	//=================================================================
	// Public Methods
	public void setComplete()
	{
		try
		{
			// The nested finally blocks make sure each of the three closes is attempted even when
			// an earlier one throws; IOExceptions from any of them are dropped.
			m_metaDataType.close();
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				m_prefixDataType.close();
			}
			catch (IOException e1)
			{
			}
			finally
			{
				try
				{
					m_junkDataType.close();
				}
				catch (IOException e2)
				{
					//  do nothing
				}
			}
		}
	}

	public int getNextInstanceNumber()
	{
		// Post-increment returns the current number and then advances it, so on a factory-built
		// context the first call returns 1 and getInstanceNumber then reports 2.
		return m_instanceNumber++;
	}

	public int getInstanceNumber()
	{
		return m_instanceNumber;
	}

	public NativeFieldFile getNativeFile()
	{
		return m_nativeFile;
	}

	public char[] getSharedContentBuffer()
	{
		return m_sharedContentBuffer;
	}

	public MetaDataFieldType getMetaDataFieldType()
	{
		return m_metaDataType;
	}

	public PrefixTableFieldType getPrefixTableFieldType()
	{
		return m_prefixDataType;
	}

	public UserDataFieldType getJunkDataFieldType()
	{
		return m_junkDataType;
	}

	public UserDataFieldType getUserDataFieldType(int fieldNumber, TLSMetaNode node)
		throws FieldReadException
	{
		try
		{
			return m_fieldTypeFactory.getUserDataField(fieldNumber, node);
		}
		catch (UnknownFieldException e)
		{
			// With assertions enabled the AssertionError propagates; otherwise the
			// UnknownFieldException reaches the caller wrapped in a FieldReadException.
			assert(false):"User field "+fieldNumber+" unknown.";
			throw new FieldReadException(e);
		}
	}

	/**
	 * The byte buffer is set only here, so getBinaryBuffer returns null until this is called.
	 */
	public void setBinaryBuffer(byte[] byteBuffer) {
		m_sharedByteBuffer = byteBuffer;
	}

	public byte[] getBinaryBuffer() {
		return m_sharedByteBuffer;
	}

}
