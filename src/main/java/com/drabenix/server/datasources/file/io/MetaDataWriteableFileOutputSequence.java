package com.drabenix.server.datasources.file.io;

import com.drabenix.error.TLException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.IO;
import com.drabenix.util.log.Priority;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.streaming.protocol.file.TempFileOutputSequence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output sequence used to store stream provider to file.
 */
public class MetaDataWriteableFileOutputSequence
	extends
		TempFileOutputSequence
{
	/**
	 * Metadata to be filled up.
	 */
	private final MetaData				m_metaData;

	/**
	 * Entity to point to the content type of this document.
	 */
	private final XSString				m_contentType;

	/**
	 * File where we will write it to.
	 */
	private final File					m_file;

	/**
	 * Indicate whether the meta data should be written to file.
	 */
	private final boolean				m_shouldStoreMetaData;

	/**
	 * Indicate whether saving a copy of the original is required
	 */
	private final boolean 			m_isSaveOriginalRequired;

	/**
	 * Constructor.
	 */
	public MetaDataWriteableFileOutputSequence(
		QueryRuntime	runtime,
		MetaData		metaData,
		File			file,
		boolean			shouldStoreMetaData,
		boolean 		isSaveOriginalRequired)
		throws
			IOException
	{
		super(runtime, file);

		m_metaData = metaData;
		// One content type holder is reused across documents and refilled in storeDocument.
		m_contentType = new XSString();
		m_file = file;
		m_shouldStoreMetaData = shouldStoreMetaData;
		m_isSaveOriginalRequired = isSaveOriginalRequired;
	}

	/**
	 * @see com.drabenix.xquery.streaming.protocol.file.TempFileOutputSequence#storeDocument(com.drabenix.util.CharArrayReference, com.drabenix.xml.io.PropertyAccessor)
	 */
	public void storeDocument(CharArrayReference uri, PropertyAccessor properties)
		throws TLException {
		
		// With a null or NullPropertyAccessor, the last content type is kept. Otherwise the holder
		// is emptied first, so a missing property leaves it empty rather than holding an earlier
		// document's value.
		if (	properties != null &&
				!(properties instanceof NullPropertyAccessor) )
		{
			m_contentType.makeEmpty();
			properties.getProperty( m_contentType, InputSequenceProperties.ORIGINAL_CONTENT_TYPE );
		}

		super.storeDocument(uri, properties);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#setComplete()
	 */
	public void setComplete() throws TLException
	{
		// The base completes its output first, then the metadata is written, and only then is the
		// copy made. The copy therefore reflects the file as storeMetaData left it.
		super.setComplete();

		storeMetaData();
		saveLastGoodOne();
	}

	/**
	 * Notifications are ignored.
	 */
	public void notify(Priority priority, TLException cause) throws TLException
	{
		// empty implementation
	}
	
	/**
	 * Store meta data to file if required.
	 */
	private void storeMetaData() throws TLException
	{
		if (	!m_shouldStoreMetaData ||
				m_file == null )
			return;

		OutputStream output = null;
		
		try
		{
			// Opening m_file truncates it, so the metadata replaces whatever the base wrote to
			// that file.
			output = new FileOutputStream(m_file);
			m_metaData.write(output);
			output.flush();
		}
		catch (IOException ex)
		{
			// I/O failures surface as TLException. The stream is closed either way.
			throw new TLException(ex);
		}
		finally
		{
			IO.close(output);
		}
	}

	/**
	 * Save last good one.
	 */
	private void saveLastGoodOne()
	{
		if (	m_file != null &&
				m_isSaveOriginalRequired)
		{
			// The copy sits beside the file with ".lg1" appended, e.g. "data.xml" becomes
			// "data.xml.lg1".
			File lastGoodOne = new File(m_file.getParent(), m_file.getName() + ".lg1");
			
			try
			{
				IO.copyFile(m_file, lastGoodOne);
			}
			catch (IOException ex)
			{
				// A failed copy is only logged, so completion still succeeds.
				TraceLogMessage.error("Copy files failed (from, to): (" + m_file.getPath() + ", " + lastGoodOne.getPath() + ")", ex);
			}
		}
	}
}
