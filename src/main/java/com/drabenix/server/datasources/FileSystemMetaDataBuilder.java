package com.drabenix.server.datasources;

import com.drabenix.error.TLException;
import com.drabenix.server.URLRouter;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.entryid.EntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.io.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * FileSystemMetaDataBuilder Implements MetaDataBuilder, reading and writing
 * document metadata through files in persistent storage.
 * 
 */

public class FileSystemMetaDataBuilder implements MetaDataBuilder
{
	private static MetaDataBuilder INSTANCE = new FileSystemMetaDataBuilder();

	/** FileSystemMetaDataBuilder ctor. */
	private FileSystemMetaDataBuilder()
	{
	}

	/** factory method */
	public static MetaDataBuilder getInstance()
	{
	        return INSTANCE;
	}

	/**
	 * @see com.drabenix.server.datasources.MetaDataBuilder#readDocumentMetaData(com.drabenix.server.dsa.tlx.MetaData,
     *         com.drabenix.server.entryid.InternalEntryId)
	 */
	public MetaData readDocumentMetaData(MetaData metaData, InternalEntryId entryId) throws TLException
	{
		FileInputStream fis = null;

		try
		{
			// The translated URL's path is used directly as a local file path.
			URL url = URLRouter.translate(entryId.toUrl(), true);
			File file = new File(url.getPath());
			// Checked only when assertions are enabled. Otherwise a missing file makes
			// FileInputStream throw FileNotFoundException, which is caught below.
			assert file.exists() : "File should exist to be read.";

			fis = new FileInputStream(file);
			// Only a document written for index population holds its metadata alone; any other
			// file holds the document, which reads as other metadata or none, and leaves the
			// caller's metadata unread.
			MetaData stored = MetaData.newInstance();
			stored.read(fis);
			if (stored.asByteArrayReference().getLength() == file.length())
				stored.copy(metaData);
		}
		catch (IOException e)
		{
			// I/O failures are logged, not thrown, so the caller gets back the same metaData,
			// unread.
			TraceLogMessage.error("readDocumentMetaData:" + EntryId.swap(entryId), e);
		}
		catch (RuntimeException e)
		{
			// A document shorter than the metadata its first bytes announce: no metadata.
		}
		finally
		{
			// fis is still null here if the file could not be opened.
			IO.close(fis);
		}

		return metaData;
	}

	/**
	 * @see com.drabenix.server.datasources.MetaDataBuilder#writeDocumentMetaData(com.drabenix.server.entryid.InternalEntryId,
     *         com.drabenix.server.dsa.tlx.MetaData)
	 */
	public void writeDocumentMetaData(InternalEntryId entryId, MetaData metaData) throws TLException
	{
		OutputStream os = null;

		try
		{
			URL url = URLRouter.translate(entryId.toUrl(), true);
			File file = new File(url.getPath());
			assert file.exists() : "File should exist to be written.";
			assert file.length() == 0 : "File is expected to be empty, but found size: " + file.length();

			// Writes only into an empty file. With assertions off, a non-empty file is left
			// untouched and no error is reported.
			if (file.length() == 0)
			{
				os = new FileOutputStream(file);
				metaData.write(os);
				os.flush();
			}
		}
		catch (IOException e)
		{
			// Logged, not thrown: the caller cannot tell that the metadata was not persisted.
			TraceLogMessage.error("writeDocumentMetaData: " + EntryId.swap(entryId), e);
		}
		finally
		{
			IO.close(os);
		}
	}
}
