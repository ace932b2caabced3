/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): a query object of the
 * XML layer, which runs over the documents of a file that pass its conditions (see StoreCondition)
 * and streams the current document's nodes. It holds the depth table its result stream was given
 * (the depth of each field's node); a field beyond it has a node defined since, and the query asks
 * the Java side for the table anew.
 */
package nativestore;

import com.drabenix.error.TLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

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
	/** Set by a cancel: the next move fails. */
	public boolean m_cancelled;
	private final com.drabenix.xquery.tlx.jni.JXQuery m_owner;
	private int[] m_depthTable = new int[0];
	/** The conditions a document must pass, and the number of steps they were added to. */
	public final List<StoreCondition> m_conditions = new ArrayList<StoreCondition>();
	public int m_steps;

	public StoreQuery(com.drabenix.xquery.tlx.jni.JXQuery owner, StoreFile file) {
		m_owner = owner;
		m_file = file;
	}

	public void setDepthTable(int[] depthTable) {
		m_depthTable = depthTable;
	}

	/** The depth of the nodes of a field. */
	public int depth(int field) throws IOException {
		try {
			if (field >= m_depthTable.length)
				m_depthTable = m_owner.reloadDepthTable();
		} catch (TLException e) {
			throw new IOException(e);
		}
		if (field >= m_depthTable.length)
			throw new IOException("No depth for field " + field);
		return m_depthTable[field];
	}

	/** Finds the documents of the file (the one named by the document URI, if set) that pass the conditions. */
	public void execute() throws IOException {
		m_documents = new ArrayList<String>();
		if (m_file != null) {
			Set<String> names = m_documentURI == null ? m_file.getDocumentNames() : new TreeSet<String>();
			if (m_documentURI != null && m_file.isPresent(documentName(m_documentURI)))
				names.add(documentName(m_documentURI));
			for (String name : names)
				if (passes(name))
					m_documents.add(name);
		}
		reset();
	}

	private boolean passes(String name) throws IOException {
		if (m_conditions.isEmpty())
			return true;
		StoreDocument document = m_file.read(name, this);
		for (StoreCondition condition : m_conditions)
			if (!condition.holds(document))
				return false;
		return true;
	}

	/** Drops the conditions (the query is turned to another file or closed). */
	public void clearConditions() {
		m_conditions.clear();
		m_steps = 0;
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
		m_current = m_file.read(m_documents.get(m_position), this);
		return true;
	}
}
