package com.drabenix.server.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.drabenix.error.server.CollectionValidationDocumentCompilationException;
import com.drabenix.server.database.storage.validation.ValidationDocumentCachingHandler;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType;
import com.drabenix.server.io.NodeOutputSequenceBridge;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.xml.Schema;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.util.log.NullLog;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.xml.io.OutputSequenceBridge;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AbstractExecutionContext;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.streaming.XMLInputSequence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A collection's XML Schema as a write validates with it: compiled when it is set and kept by the
 * collection for its validation version, taken from there for a write and wrapped round the write's
 * output as the rules data source file wraps it; a document that fits passes on, one that breaks
 * the schema is refused, and a schema with errors is refused when compiled for a write. (Caching a
 * schema compiled for a write names the collection, which needs the admin database.)
 */
public class CollectionValidationTest {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private static QueryRuntime m_runtime;

	@BeforeClass
	public static void engine() {
		XQueryEngine engine = new XQueryEngine();
		engine.initialize(new AbstractExecutionContext() {
			public Log getLog() {
				return NullLog.getInstance();
			}
		}, new FunctionRegistry());
		ServerRuntime.getInstance().initialize(engine);
		m_runtime = ServerRuntime.getInstance();
	}

	private List<ValidationDocumentUri> schema(String text) throws Exception {
		File file = m_folder.newFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		ValidationDocumentUri uri = new ValidationDocumentUri();
		uri.setType(ValidationDocumentUriTypeType.SCHEMA);
		uri.setContent(file.toURI().toString());
		return Collections.singletonList(uri);
	}

	private String write(CollectionValidationDocument schema, String document) throws Exception {
		UnsyncStringBuffer text = new UnsyncStringBuffer();
		ValidatingOutputSequence validating = new ValidatingOutputSequence(m_runtime, schema,
			new NodeOutputSequenceBridge(new OutputSequenceSerializer(null, text)));
		validating.remapNames(true);
		XMLInputSequence parsed = new XMLInputSequence(m_runtime,
			new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
		parsed.storeAll(new OutputSequenceBridge(validating), 0);
		validating.setComplete();
		return text.toString();
	}

	@Test
	public void writesFittingTheSchemaPassAndOthersAreRefused() throws Exception {
		CollectionImpl collection = new CollectionImpl(new CollectionId(CollectionId.USER_COLLECTION.getParentId(), "orders"), false);
		// as setting the schema does: compiled, and kept by the collection for its version
		List<ValidationDocumentUri> uris = schema("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
			+ "<xs:element name='order'><xs:complexType><xs:sequence><xs:element name='item' type='xs:int' "
			+ "maxOccurs='unbounded'/></xs:sequence></xs:complexType></xs:element></xs:schema>");
		ValidationDocument compiled = new Schema(uris).compileSchema(m_runtime);
		collection.setCompiledValidationDocument(new CompiledValidationDocumentCache(compiled, 1,
			new ValidationDocumentCachingHandler(uris).getLastModified()), 1);

		CollectionValidationDocument schema = new CollectionValidationDocument(m_runtime, uris, collection, 1);
		assertSame(compiled, schema.getDelegate());
		assertEquals("<order><item>1</item><item>2</item></order>", write(schema, "<order><item>1</item><item>2</item></order>"));
		for (String wrong : new String[] { "<order><item>one</item></order>", "<order/>", "<order><note/></order>", "<item>1</item>" }) {
			try {
				write(schema, wrong);
				fail("accepted " + wrong);
			} catch (ValidationConstraint expected) {
				// refused
			}
		}
		try {
			new CollectionValidationDocument(m_runtime, schema("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
				+ "<xs:element name='order' type='missing'/></xs:schema>"), collection, 2);
			fail("a schema with errors compiled");
		} catch (CollectionValidationDocumentCompilationException expected) {
			// refused
		}
	}

	/** A source holding no document (an empty folder) has no update time, after another source too. */
	@Test
	public void aSourceWithoutADocumentIsNotCacheable() throws Exception {
		List<ValidationDocumentUri> uris = new ArrayList<ValidationDocumentUri>(schema("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'/>"));
		uris.add(schema("").get(0));
		uris.get(1).setContent(m_folder.newFolder().toURI().toString());
		ValidationDocumentCachingHandler handler = new ValidationDocumentCachingHandler(uris);
		assertFalse(handler.isCacheable());
		assertEquals(-1, handler.getLastModified());
	}

	/** Without a base URI, a schema named by a relative path is read from that path: resolved once. */
	@Test
	public void schemaNamedByARelativePathCompiles() throws Exception {
		File file = File.createTempFile("person", ".xsd", new File("target"));
		file.deleteOnExit();
		Files.write(file.toPath(), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
			+ "<xs:element name='person' type='xs:string'/></xs:schema>").getBytes(StandardCharsets.UTF_8));
		ValidationDocumentUri uri = new ValidationDocumentUri();
		uri.setType(ValidationDocumentUriTypeType.SCHEMA);
		uri.setContent("target/" + file.getName());
		assertFalse(new Schema(Collections.singletonList(uri)).compileSchema(m_runtime).containsErrors());
	}
}
