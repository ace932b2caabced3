package com.drabenix.server.datasources.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.error.server.DataSourceFileDeleteException;
import com.drabenix.server.URLRouter;
import com.drabenix.server.collections.CollectionImpl;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AbstractQueryRuntime;
import com.drabenix.xquery.fulltext.model.FullTextModel;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.filter.DefaultPropertyModel;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.XMLInputSequence;
import com.drabenix.xquery.streaming.XMLParserProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A collection directory read as the file-system streaming queriable reads it (its sequence over a
 * copy of the collection's file descriptor, with the admin stream filter): each document is XML and
 * has no custom full-text model unless the collection has a semantic model, and in the admin
 * collections holding descriptors only files without an extension are documents. The queriable
 * itself takes its collection from the collection factory, which registers a local session with
 * the request's session, so it is not built here.
 */
public class FileSystemDocumentsTest {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private final QueryRuntime m_runtime = new AbstractQueryRuntime() {
		public XQueryEngine getXQueryEngine() {
			return new XQueryEngine();
		}
	};

	private File directory(String name, String... files) throws Exception {
		File directory = m_folder.newFolder(name);
		for (String file : files)
			Files.write(new File(directory, file).toPath(), ("<" + file.replace('.', '-') + "/>").getBytes(StandardCharsets.UTF_8));
		return directory;
	}

	/** The sequence FileSystemStreamingQueriable.newInputSequence makes (no filter selector). */
	private InputSequence documents(File directory) throws Exception {
		CollectionImpl collection = new CollectionImpl(new CollectionId(CollectionId.USER_COLLECTION.getParentId(),
			directory.getName()), false);
		StreamDescriptor descriptor = new FileSystemDescriptor(collection, directory.getPath()).newInstance(m_runtime, true);
		XMLInputSequence sequence = new FileSystemInputSequence(m_runtime, collection, new GenericSchemaDefinition(),
			new XMLParserProvider(descriptor), descriptor, ContentType.AUTO);
		sequence.applyFilter(AdminStreamFilter.ADMIN_STREAM_FILTER);
		sequence.associate(new DefaultPropertyModel());
		return sequence;
	}

	private String read(File directory) throws Exception {
		InputSequence documents = documents(directory);
		StringBuilder read = new StringBuilder();
		while (documents.next()) {
			XSString id = new XSString();
			documents.getProperty(id, InputSequenceProperties.DOCUMENT_UNIQUE_ID);
			XSString type = new XSString();
			documents.getProperty(type, InputSequenceProperties.ORIGINAL_CONTENT_TYPE);
			XSString model = new XSString();
			documents.getProperty(model, FullTextModel.CUSTOM);
			read.append(id).append(' ').append(type).append(' ').append(model.isEmpty()).append(';');
		}
		return read.toString();
	}

	/** A document whose file stays (here a folder holding a file) is not reported deleted. */
	@Test
	public void aDocumentWhoseFileStaysIsNotDeleted() throws Exception {
		System.setProperty("tigerlogic.home", m_folder.getRoot().getPath());
		File stays = new File(URLRouter.ALL_COLLECTIONS_PATH, "orders/a.xml");
		assertTrue(new File(stays, "kept").mkdirs());
		try {
			new FileSystemDataSourceFile(null, null, 3, null, new InternalEntryId("db", "orders", "a.xml"), null).delete(m_runtime, false);
			fail("deleted");
		} catch (DataSourceFileDeleteException expected) {
			assertTrue(stays.exists());
		}
	}

	@Test
	public void documentsAreXMLAndAdminCollectionsSkipFilesWithExtensions() throws Exception {
		assertEquals("a.xml text/xml true;b text/xml true;", read(directory("orders", "a.xml", "b")));
		assertEquals("root text/xml true;", read(directory(CollectionId.DATASOURCE_COLLECTION.getId(), "root", "root.tmp")));
	}
}
