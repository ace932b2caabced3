/*
 * Answers whether one document is locked and returns the answer as a boolean. The document URI
 * comes in as argument 0 and is stored as an internal entry id. execute then requires admin
 * rights, opens the document's file, reads the lock flag through the file's first custom function
 * and closes the file. The flag is written to the output as an xs:boolean.
 */
package com.drabenix.server.customfunction.lock;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.customfunction.AbstractCustomFunctionAdapter;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;

public class LockStatus extends AbstractCustomFunctionAdapter {
	public static final String FUNCTION_NAME = "is-locked";

	/**
	 * This stays null until addStringParameter receives index 0. If execute runs before that, the
	 * toString call in its log line fails.
	 */
	private InternalEntryId m_documentInternalEntryId = null;

	public LockStatus() {
	}

	/**
	 ** @see com.drabenix.server.customfunction.AbstractCustomFunctionAdapter#addStringParameter(com.drabenix.xquery.QueryRuntime,
	 **		int, java.lang.String)
	 */
	@Override
	public void addStringParameter(QueryRuntime runtime, int index, String value) throws TLException {
		// Only index 0 is accepted. Any other position throws a CustomFunctionException.
		if (index == 0)
			setDocumentInternalEntryId(runtime, value);
		else {
			CustomFunctionException exception = new CustomFunctionException();
			exception.setArguments("Invalid index. Expected value = 0. But found = " +
				index);
			throw exception;
		}

	}

	public void execute(QueryRuntime runtime, OutputSequence ostm) throws TLException {
		// only admin can execute this function
		TLSPermission.checkAdminPermission();

		// The trace line is written to standard output rather than through a logger.
		System.out.println("Executing custom function '" + FUNCTION_NAME + "' on given document entry id: " + m_documentInternalEntryId.toString());
		// The flag becomes the characters "true" or "false", and those characters are wrapped as
		// an XSBoolean value.
		char[] charResult = String.valueOf(isLocked(runtime)).toCharArray();
		ostm.storeTypedValue(new XSBoolean(charResult, 0, charResult.length));
		ostm.setComplete();
	}

	private boolean isLocked(QueryRuntime runtime) throws TLException {
		boolean isLocked = true;
		Collection collection;
		DataSourceFile dsFile = null;

		collection = CollectionInstanceFactory.getCollection(m_documentInternalEntryId.getCollectionId());
		try {
			dsFile = collection.openFile(runtime, m_documentInternalEntryId.getDocumentId());
			// Element 0 of the file's custom functions is cast to TLXDataSourceFileCustomFunction
			// to reach the file object that holds the lock flag. Any other type at that position
			// fails the cast.
			isLocked = ((TLXDataSourceFileCustomFunction)(dsFile.getCustomFunctions()[0].getCustomFunction())).getTLXDataSourceFile().isLocked();
		} finally {
			// The file is closed only if openFile returned it, and it is closed even when reading
			// the flag throws.
			if (dsFile != null)
				dsFile.close(runtime);
		}

		return isLocked;
	}

	/**
	 * The URI is resolved through ExternalEntryId and then converted to an InternalEntryId.
	 */
	private void setDocumentInternalEntryId(QueryRuntime runtime, String documentUri) throws TLException {
		m_documentInternalEntryId = new InternalEntryId(new ExternalEntryId(runtime, documentUri));
	}

}
