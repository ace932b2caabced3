/*
 * Writes small XML documents into a temporary folder, builds an update processor over that folder
 * through a FileWriteable, and queues renames, value replacements, inserts and deletes. Each
 * update addresses its target node by the document's path and the node's ordinal. After end() the
 * tests read each file back and compare its whole text. Both tests share the runtime field and the
 * per-test folder, and start() fixes the order initialize, start, updates, end.
 */
package com.drabenix.xquery.update;

import static org.junit.Assert.assertEquals;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AbstractQueryRuntime;
import com.drabenix.xquery.io.AbstractInputSequence;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.io.NodeOrdinal;
import com.drabenix.xquery.streaming.StreamingQueriable;
import com.drabenix.xquery.streaming.XMLInputSequence;
import com.drabenix.xquery.streaming.protocol.file.FileDescriptor;
import com.drabenix.xquery.streaming.protocol.file.FileWriteable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Updates of the file-system engine: a DefaultUpdateProcessor over a directory of documents and a
 * FileWriteable rewrites each changed document with its updates applied.
 */
public class DefaultUpdateProcessorTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards; start() uses its root as the
	 * collection, so every file created there is a document of it.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Shared by the helpers and the processor; each call of getXQueryEngine builds a new
	 * XQueryEngine.
	 */
	private final QueryRuntime m_runtime = new AbstractQueryRuntime() {
		public XQueryEngine getXQueryEngine() {
			return new XQueryEngine();
		}
	};

	/** A target node: the document's path and the node's ordinal (elements and attributes count from 1). */
	private static InputItem node(final File document, final int ordinal) {
		// Only getUniqueId is overridden, so the item carries nothing but the document path and
		// the node ordinal.
		return new AbstractInputSequence() {
			@Override
			public UniqueId getUniqueId() {
				// A new id is built on each call: the path first, then the ordinal as its inner
				// id.
				final UniqueId id = new UniqueId(new CharString(document.getPath()));
				id.setUniqueId(new NodeOrdinal(ordinal));
				return id;
			}
		};
	}

	/** Content as the engine hands it over: positioned on its first item. */
	private XMLInputSequence xml(String text) throws Exception {
		final XMLInputSequence content = new XMLInputSequence(m_runtime, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		content.next();
		return content;
	}

	private static String read(File file) throws Exception {
		// Decoded as UTF-8, the charset the tests write with, so the comparison is on the same
		// text.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** An update processor over the folder's documents, started as a request starts it. */
	private UpdateProcessor start() throws Exception {
		final StreamingQueriable collection = new StreamingQueriable(m_runtime, new FileDescriptor(m_folder.getRoot()));
		final UpdateProcessor processor = new FileWriteable(m_runtime, CharArrayReference.NULL_REFERENCE)
			.getUpdateProcessor(m_runtime, collection);
		// The lock model is set before start, the order every test follows through this helper.
		processor.initialize(m_runtime, LockModel.PESSIMISTIC);
		processor.start();
		return processor;
	}

	@Test
	public void updatesRewriteEachChangedDocument() throws Exception {
		final File first = m_folder.newFile("one");
		final File second = m_folder.newFile("two");
		Files.write(first.toPath(), "<a><b x=\"1\">t</b><c/></a>".getBytes(StandardCharsets.UTF_8));
		Files.write(second.toPath(), "<r><s/><t>old</t></r>".getBytes(StandardCharsets.UTF_8));

		// Started after both files are written, so both documents are in the folder it is built
		// over.
		final UpdateProcessor processor = start();
		// <a>1 <b>2 @x3 t4 <c>5
		final XSQName renamed = new XSQName();
		// The name "d" is taken from the runtime's name table with a null namespace.
		renamed.attach(null, m_runtime.getNameTable().get(null, "d"));
		// Ordinal 2 is <b>, which the expected text shows renamed to d with its attribute and text
		// kept.
		processor.rename(node(first, 2), renamed);
		processor.replaceValue(node(first, 3), new XSString("2"));
		// Ordinal 5 is <c>; the expected text has <e f="g"/> as its only child.
		processor.insertChild(node(first, 5), xml("<e f='g'/>"), true);
		// <r>1 <s>2 <t>3 old4
		processor.delete(node(second, 2));
		processor.replaceValue(node(second, 3), new XSString("new"));
		// Ordinal 3 is <t>; with false, the expected text puts <u/> before it, where the deleted
		// <s> stood.
		processor.insert(node(second, 3), xml("<u/>"), false);
		// The files are read only after end, when the rewritten text is expected.
		processor.end();

		assertEquals("<a><d x=\"2\">t</d><c><e f=\"g\"/></c></a>", read(first));
		assertEquals("<r><u/><t>new</t></r>", read(second));
		assertEquals(0, processor.countFailedUpdates());
	}

	@Test
	public void insertAfterADeletedNodeIsKept() throws Exception {
		final File document = m_folder.newFile("one");
		Files.write(document.toPath(), "<a><b/><c/></a>".getBytes(StandardCharsets.UTF_8));

		final UpdateProcessor processor = start();
		// <a>1 <b>2 <c>3
		processor.insert(node(document, 2), xml("<e/>"), true);
		processor.delete(node(document, 2));
		processor.end();

		assertEquals("<a><e/><c/></a>", read(document));
	}
}
