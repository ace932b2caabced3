package com.drabenix.server.xml;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.database.storage.validation.NodeValidationOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.streaming.XMLInputSequence;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The Class SampleXMLDocument provides the basic mechanisms to build
 * collection node definitions from a sample document, including serialization.
 * 
 */
public class SampleXMLDocument {
	/**
	 * The m_data model.
	 */
	private InputSequence m_dataModel;

	/**
	 * Instantiates a new sample XML document.
	 * 
	 * @param ii
	 *            the input item
	 */
	public SampleXMLDocument(final InputSequence ii) {
		m_dataModel = ii;
	}

	/**
	 * Instantiates a new sample XML document.
	 * 
	 * @param is
	 *            the input stream
	 */
	public SampleXMLDocument(final InputStream is) throws TLException {
		final XMLInputSequence items = new XMLInputSequence(DefaultSystemContext.getInstance(), is);
		// The stream-backed sequence is prepared for reading once, here, before any storeAll.
		InputUtility.setupForRead(items); 
		m_dataModel = items;
	}

	/**
	 * Function to create node definitions from the model bound to this
	 * instance.
	 * 
	 * @param runtime
	 *            the runtime
	 * @param coll
	 *            the collection to populate with nodes
	 */
	public void createCollectionNodeDefinitions(final QueryRuntime runtime, final Collection coll)
	throws TLException {
		OutputSequence oi = null;
		try {
			oi = new NodeValidationOutputSequence(runtime, coll);
			// The whole model is stored, starting at 0, into the collection's validation output.
			m_dataModel.storeAll(oi, 0);
		} finally {
			// The output is completed even when storing fails, but only if it was created.
			if (oi != null) {
				oi.setComplete();
			}
		}
	}

	/**
	 * Serializes the data model into an array of bytes.
	 * 
	 * @throws TLException
	 */
	public final byte[] getBytes() throws TLException {
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		final OutputSequenceSerializer oi = OutputSequenceSerializer.newInstanceUTF8(outStream);
		try {
			m_dataModel.storeAll(oi, 0);
		} finally {
			// The serializer is completed before the buffer is read, so all UTF-8 output is in the
			// bytes returned, and it is completed even on failure.
			oi.setComplete();
		}
		return outStream.toByteArray();
	}
}
