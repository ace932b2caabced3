package com.drabenix.xquery.io;

import static org.junit.Assert.assertEquals;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequenceSerializer;

import org.junit.Test;

/**
 * storeAll as the server's code uses it: on a sequence moved onto an item it stores that item
 * (NativeLogReader serializes a log collection document by document, server functions store their
 * positioned argument), on one not positioned yet every item (SampleXMLDocument after
 * setupForRead, InputUtility.read of a stored descriptor); a sequence targeted before a document is
 * not on the one before it.
 */
public class StoreAllTest {

	/** A collection of the documents a and b. */
	private static InputSequence collection() throws TLException {
		NodeBuffer buffer = new NodeBuffer();
		for (String name : new String[] { "a", "b" }) {
			buffer.storeDocument(new CharString("c/" + name));
			buffer.storeElement(1, null, new QName(null, name), 0, null, true);
			buffer.endDocument();
		}
		buffer.setComplete();
		return buffer.newSequence();
	}

	private static String storeAll(InputSequence sequence) throws TLException {
		UnsyncStringBuffer text = new UnsyncStringBuffer();
		OutputSequenceSerializer serializer = new OutputSequenceSerializer(null, text);
		sequence.storeAll(serializer, 0);
		serializer.setComplete();
		return text.toString();
	}

	@Test
	public void aPositionedSequenceStoresItsCurrentItemAndAnUnpositionedOneAll() throws TLException {
		InputSequence documents = InputUtility.setupForRead(collection());
		assertEquals("<a/><b/>", storeAll(documents));

		documents.reset();
		StringBuilder each = new StringBuilder();
		while (documents.next())
			each.append('[').append(storeAll(documents)).append(']');
		assertEquals("[<a/>][<b/>]", each.toString());

		documents.reset();
		documents.next();
		documents.targetDocument(new CharString("b"));
		assertEquals("<b/>", storeAll(documents));

		UnsyncStringBuffer read = new UnsyncStringBuffer();
		InputUtility.read(collection(), new OutputSequenceSerializer(null, read));
		assertEquals("<a/><b/>", read.toString());
	}
}
