/*
 * Checks the marshalled form of an output sequence: what OutputSequenceMarshaller writes and
 * DocumentRedoLogReader replays must serialize to the same text as the items written directly. The
 * same write routine feeds both paths, a parsed document followed by three atomic values. Other
 * tests check that ignored results leave only a protocol header and a few bytes, and that binary
 * content given in parts serializes as one Base64 value.
 */
package com.drabenix.xml.io;

import static org.junit.Assert.assertEquals;

import com.drabenix.error.TLException;
import com.drabenix.server.replication.redo.DocumentRedoLogReader;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NullOutputStream;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.Test;

/**
 * A sequence written by {@link OutputSequenceMarshaller} and read back by the redo log reader (which
 * reads the same protocol) gives the same items.
 */
public class MarshallerRoundTripTest {

	private static final String DOCUMENT = "<?xml version=\"1.0\"?><!DOCTYPE r SYSTEM \"r.dtd\" [<!ELEMENT r ANY>]>"
		+ "<r xmlns:p=\"urn:p\" a=\"&lt;1&gt;\"><!--c--><p:c p:x=\"\u00e9\u20ac\">t<![CDATA[d]]><?pi x?></p:c> </r>";

	/** Writes the test items: a parsed document, then atomic values. */
	private static void write(OutputSequence out) throws Exception {
		// The parser completes its output when the document ends, so setComplete is made a no-op
		// here to keep the sequence open for the atomic values after it.
		new XMLParser(new DelegatingOutputSequence(out) {
			public void setComplete() {
			}
		}, new StringReader(DOCUMENT)).parse();
		out.storeTypedValue(new XSInteger(-42));
		out.storeTypedValue(new XSString("\u00e9t\u00e9 \u4e2d"));
		XSDateTime time = new XSDateTime();
		// Milliseconds since the epoch with an offset of minus five hours in milliseconds; the
		// expected text below shows the resulting local time.
		time.attach(1000000000000L, -5 * 3600000);
		out.storeTypedValue(time);
		out.setComplete();
	}

	private static String serialize(ThrowingConsumer producer) throws Exception {
		UnsyncStringBuffer text = new UnsyncStringBuffer();
		// The byte stream is discarded; only the text the serializer builds is compared.
		producer.accept(new OutputSequenceSerializer(NullOutputStream.getInstance(), text));
		return text.toString();
	}

	private interface ThrowingConsumer {
		void accept(OutputSequence out) throws Exception;
	}

	@Test
	public void marshalledSequenceReadsBackAsTheSameItems() throws Exception {
		String expected = serialize(MarshallerRoundTripTest::write);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		write(new OutputSequenceMarshaller(bytes));
		// Replays the marshalled bytes through the redo log reader into a fresh serializer, so any
		// item the protocol drops or changes shows up as a text difference.
		String actual = serialize(out -> new DocumentRedoLogReader(out, new ByteArrayInputStream(bytes.toByteArray())).process());
		assertEquals(expected, actual);
		// Both sides skip everything up to the end of the XML declaration. The rest must be the
		// document unchanged, followed by the atomic values separated by single spaces.
		assertEquals(DOCUMENT.substring(DOCUMENT.indexOf("?>") + 2) + "-42 \u00e9t\u00e9 \u4e2d 2001-09-08T20:46:40-05:00",
			expected.substring(expected.indexOf("?>") + 2));
	}

	@Test
	public void ignoredResultsLeaveAnEmptyButValidStream() throws TLException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputSequenceMarshaller marshaller = new OutputSequenceMarshaller(bytes);
		marshaller.ignoreResults();
		marshaller.storeTypedValue(new XSInteger(1));
		marshaller.setComplete();
		byte[] data = bytes.toByteArray();
		// After ignoreResults() the stored integer is not written, so the output stays at the
		// protocol header plus a fixed 6 bytes.
		assertEquals(Marshalling.PROTOCOL_HEADER.length + 6, data.length);
	}

	@Test
	public void binaryInPartsIsSerializedAsOneBase64Value() throws Exception {
		// parts as a reader of marshalled content gives them: some bytes each, then an empty last part
		byte[] bytes = "abcd".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		// Two 2-byte parts and an empty part flagged as last must come out as the Base64 of all
		// four bytes together, not as one value per part.
		assertEquals("YWJjZA==", serialize(out -> {
			out.storeBinary(0, null, bytes, 0, 2, 0, false);
			out.storeBinary(0, null, bytes, 2, 2, 0, false);
			out.storeBinary(0, null, bytes, 0, 0, 0, true);
			out.setComplete();
		}));
	}
}
