/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): a query object of the
 * XML layer, which runs over the documents of a file and streams the current document's nodes.
 */
package nativestore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An XML-layer query: its file, the document it is restricted to, and its position in the
 * documents it found.
 */
public final class StoreQuery {
	public StoreFile m_file;
	public String m_documentURI;
	private List<String> m_documents = new ArrayList<String>();
	private int m_position = -1;
	public StoreDocument m_current;

	public StoreQuery(StoreFile file) {
		m_file = file;
	}

	/** Finds the documents of the file (the one named by the document URI, if set). */
	public void execute() {
		m_documents = new ArrayList<String>();
		if (m_file != null) {
			for (String name : m_file.getDocumentNames())
				if (m_documentURI == null || name.equals(documentName(m_documentURI)))
					m_documents.add(name);
		}
		reset();
	}

	/** The last segment of a document URI. */
	public static String documentName(String uri) {
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	public void reset() {
		m_position = -1;
		m_current = null;
	}

	/** Moves to the next document. */
	public boolean next() throws IOException {
		m_current = null;
		if (++m_position >= m_documents.size())
			return false;
		m_current = m_file.read(m_documents.get(m_position));
		return true;
	}
}
