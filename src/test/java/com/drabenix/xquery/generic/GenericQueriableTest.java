/*
 * Checks that a GenericQueriable turns an OutputSequenceProvider into documents: loadCollection
 * gives one document per provider step, each under the URI the provider reports, and loadDocument
 * joins every step into a single document. The provider's m_current index is the state shared by
 * its methods: next moves it, getDocumentURI and provide read the user it points at, and release
 * puts it back before the first user. documentExists is tried with the queriable's own URI, its
 * last segment, a bare suffix and an empty name.
 */
package com.drabenix.xquery.generic;

import static org.junit.Assert.assertEquals;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AbstractQueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.OutputSequenceProvider;

import org.junit.Test;

/**
 * An admin view: a GenericQueriable over a provider is read as InputSequence (a collection of one
 * document per provided document, or one document) and stored into an OutputSequence.
 */
public class GenericQueriableTest {
	/**
	 * Each call to getXQueryEngine returns a new engine; the runtime also supplies the name table
	 * that provide uses.
	 */
	private final QueryRuntime m_runtime = new AbstractQueryRuntime() {
		public XQueryEngine getXQueryEngine() {
			return new XQueryEngine();
		}
	};

	/** Lists two users, one document each, as ListSessionsProvider-style providers do. */
	private final class UsersProvider implements OutputSequenceProvider {
		private final String[] m_users = { "admin", "guest" };
		private int m_current = -1;

		public boolean next(QueryRuntime runtime) {
			// Starting from -1, the pre-increment lands on index 0 for the first call; the third
			// call reaches 2 and returns false.
			return ++m_current < m_users.length;
		}

		public boolean isAggregated() {
			return false;
		}

		/**
		 * Valid only while the last next returned true; at -1 or 2 the index is outside m_users.
		 */
		public CharArrayReference getDocumentURI() {
			return new CharString("admin://users/" + m_users[m_current]);
		}

		public void provide(QueryRuntime runtime, OutputSequence output) throws TLException {
			// Writes the current user as a user element carrying a name attribute, serialized as
			// <user name="admin"/> for the first step.
			output.storeElement(1, null, runtime.getNameTable().get(null, "user"), 0, null, false);
			output.storeAttribute(2, null, runtime.getNameTable().get(null, "name"), new CharString(m_users[m_current]), 1,
				null, null, true);
		}

		/**
		 * Rewinds the index so the same provider can be walked again from its first user.
		 */
		public void release() {
			m_current = -1;
		}
	}

	/**
	 * Serializes whatever storeAll stores for the sequence's current position; the text is read
	 * only after setComplete ends the output.
	 */
	private static String serialize(InputSequence sequence) throws TLException {
		final UnsyncStringBuffer text = new UnsyncStringBuffer();
		final OutputSequenceSerializer serializer = new OutputSequenceSerializer(null, text);
		sequence.storeAll(serializer, 0);
		serializer.setComplete();
		return text.toString();
	}

	@Test
	public void providerContentIsReadAsDocuments() throws Exception {
		final GenericQueriable users = new GenericQueriable(new CharString("admin://users"), new UsersProvider());

		final InputSequence collection = users.loadCollection(m_runtime, LoadOptions.DEFAULT);
		final UnsyncStringBuffer uris = new UnsyncStringBuffer();
		// One XSString is reused as the holder that each getDocumentURI call fills.
		final com.drabenix.xml.types.XSString uri = new com.drabenix.xml.types.XSString();
		int documents = 0;
		while (collection.next()) {
			documents++;
			collection.getDocumentURI(uri);
			uris.append(uri).append(' ');
		}
		assertEquals(2, documents);
		assertEquals("admin://users/admin admin://users/guest ", uris.toString());
		// Rewinds the collection so storeAll, on a sequence not yet moved, stores both documents.
		collection.reset();
		assertEquals("<user name=\"admin\"/><user name=\"guest\"/>", serialize(collection));

		final InputSequence document = users.loadDocument(m_runtime, LoadOptions.DEFAULT);
		// The same two user elements come back, now as the content of one document rather than
		// two.
		assertEquals("<user name=\"admin\"/><user name=\"guest\"/>", serialize(document));
		document.reset();
		document.next();
		// After reset and one next the sequence is on its only item, checked by node type; the
		// following next returns false.
		assertEquals(9, document.getItemType().getNodeType());
		assertEquals(false, document.next());
	}

	@Test
	public void onlyItsOwnDocumentExists() throws Exception {
		final GenericQueriable joe = new GenericQueriable(new CharString("admin://users/joe"), new UsersProvider());
		assertEquals(DocumentStatus.AVAILABLE, joe.documentExists(m_runtime, new CharString("admin://users/joe")));
		// "joe" is accepted as the last segment of the URI, while "oe" is only a suffix of that
		// segment and "" matches nothing.
		assertEquals(DocumentStatus.AVAILABLE, joe.documentExists(m_runtime, new CharString("joe")));
		assertEquals(DocumentStatus.DOES_NOT_EXIST, joe.documentExists(m_runtime, new CharString("oe")));
		assertEquals(DocumentStatus.DOES_NOT_EXIST, joe.documentExists(m_runtime, new CharString("")));
	}
}
