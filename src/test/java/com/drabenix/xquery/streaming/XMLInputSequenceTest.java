package com.drabenix.xquery.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AbstractQueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.IteratingSerializer;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.streaming.protocol.file.FileDescriptor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A directory read as a collection, as the file-system engine reads its collections: each document
 * answers its own properties once the sequence is on it (the start lists data sources by their
 * document-unique-id), a file of no bytes is a document without content, and a sequence already
 * moved to its first document serializes from that document (a document read through a URL), one
 * not moved yet from its first.
 */
public class XMLInputSequenceTest {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private final QueryRuntime m_runtime = new AbstractQueryRuntime() {
		public XQueryEngine getXQueryEngine() {
			return new XQueryEngine();
		}
	};

	private File write(String name, String text) throws Exception {
		File file = m_folder.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private InputSequence collection() throws Exception {
		return new StreamingQueriable(m_runtime, new FileDescriptor(m_folder.getRoot())).loadCollection(m_runtime,
			LoadOptions.DEFAULT);
	}

	@Test
	public void eachDocumentAnswersItsOwnPropertiesAndAnEmptyFileIsAnEmptyDocument() throws Exception {
		write("a", "<a>1</a>");
		write("b", "");
		write("c", "<c/>");
		InputSequence documents = collection();
		StringBuilder ids = new StringBuilder();
		while (documents.next()) {
			XSString id = new XSString();
			documents.getProperty(id, InputSequenceProperties.DOCUMENT_UNIQUE_ID);
			XSString size = new XSString();
			documents.getProperty(size, InputSequenceProperties.DOCUMENT_SIZE);
			ids.append(id).append('=').append(size).append(' ');
		}
		assertEquals("a=8 b=0 c=4 ", ids.toString());
	}

	@Test
	public void aSequenceOnItsFirstDocumentSerializesFromThatDocument() throws Exception {
		write("a", "<a x=\"1\"/>");
		write("b", "<b/>");
		InputSequence documents = collection();
		assertTrue(documents.next());
		String text = new String(new IteratingSerializer(documents, true).readAllBytes(), StandardCharsets.UTF_8);
		assertEquals("<a x=\"1\"/><b/>", text);
		text = new String(new IteratingSerializer(collection(), true).readAllBytes(), StandardCharsets.UTF_8);
		assertEquals("<a x=\"1\"/><b/>", text);
	}
}
