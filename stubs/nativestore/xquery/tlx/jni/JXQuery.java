/*
 * Stand-in for the native side (library tljs) of com.drabenix.xquery.tlx.jni.JXQuery, the XML
 * layer's query object: runs over the documents of a file (restricted to one document by its URI)
 * and hands the current document to the result stream.
 */
package nativestore.xquery.tlx.jni;

import com.drabenix.error.TLException;
import com.drabenix.xquery.error.XQueryException;

import java.io.IOException;

import nativestore.Store;
import nativestore.StoreCondition;
import nativestore.StoreDocument;
import nativestore.StoreFile;
import nativestore.StoreQuery;
import nativestore.StoreRecord;

/**
 * The tljs natives of the XML layer's JXQuery.
 */
public final class JXQuery {
	private JXQuery() {
	}

	public static void initStatic() {
	}

	public static long createObjectFromPickFile(com.drabenix.xquery.tlx.jni.JXQuery self, int version, long file) {
		return Store.add(new StoreQuery(self, Store.<StoreFile> get(file)));
	}

	public static void setDataModelVersion(com.drabenix.xquery.tlx.jni.JXQuery self, long object, int version) {
	}

	public static void setLockOption(com.drabenix.xquery.tlx.jni.JXQuery self, long object, int lockType, long position,
			long range, boolean leaveLock) {
	}

	public static void setKeepLock(com.drabenix.xquery.tlx.jni.JXQuery self, long object, boolean keepLock) {
	}

	public static void setLockOwner(com.drabenix.xquery.tlx.jni.JXQuery self, long object, long file) {
	}

	/** A query turned to another file (a pooled one, say) runs over the whole file until told a document. */
	public static void setFile(com.drabenix.xquery.tlx.jni.JXQuery self, long object, long file, int blockSize,
			int lcid, long user) {
		Store.<StoreQuery> get(object).m_file = file == 0 ? null : Store.<StoreFile> get(file);
		Store.<StoreQuery> get(object).m_documentURI = null;
		Store.<StoreQuery> get(object).clearConditions();
	}

	public static void setDocumentURI(com.drabenix.xquery.tlx.jni.JXQuery self, long object, String uri) {
		Store.<StoreQuery> get(object).m_documentURI = uri;
	}

	/** Every field of a document is kept, so a selection changes nothing. */
	public static void addSelections(com.drabenix.xquery.tlx.jni.JXQuery self, long object, int[] selections) {
	}

	public static void prepare(com.drabenix.xquery.tlx.jni.JXQuery self, long object, boolean optimize,
			boolean typeChecking) {
	}

	public static void execute(com.drabenix.xquery.tlx.jni.JXQuery self, long object) throws TLException {
		try {
			Store.<StoreQuery> get(object).execute();
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	/** A step of the query (its candidate field under a parent step): the conditions' documents. */
	public static int addStepUnderParent(com.drabenix.xquery.tlx.jni.JXQuery self, long object, int field,
			int inputMode, int axis, int parent) {
		return Store.<StoreQuery> get(object).m_steps++;
	}

	/**
	 * A condition of a step (as BasicPredicateSet adds it): the documents must have a node of the
	 * candidate field whose value compares with the string value by the operator.
	 */
	public static void addCondition(com.drabenix.xquery.tlx.jni.JXQuery self, long object, int step, int globalSet,
			int localSet, int inputMode, int axis, int field, int candidateType, short valueType, short operator,
			boolean optional, int typeId, byte[] bytes, String value, int direction, byte[] joinPath, String sortFields,
			String index, boolean excluded) {
		Store.<StoreQuery> get(object).m_conditions.add(new StoreCondition(field, operator, value));
	}

	/** The query stops: its next move fails with the native error of a cancelled query. */
	public static void cancel(com.drabenix.xquery.tlx.jni.JXQuery self, long object) {
		Store.<StoreQuery> get(object).m_cancelled = true;
	}

	public static boolean next(com.drabenix.xquery.tlx.jni.JXQuery self, long object) throws TLException {
		StoreQuery query = Store.get(object);
		if (query.m_cancelled) {
			query.m_cancelled = false;
			throw new XQueryException("xq-native-00010", null, "the query was cancelled");
		}
		try {
			return query.next();
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	public static void reset(com.drabenix.xquery.tlx.jni.JXQuery self, long object) {
		Store.<StoreQuery> get(object).reset();
	}

	public static void close(com.drabenix.xquery.tlx.jni.JXQuery self, long object) {
		Store.<StoreQuery> get(object).reset();
		Store.<StoreQuery> get(object).clearConditions();
	}

	public static void deleteNativeObject(com.drabenix.xquery.tlx.jni.JXQuery self, long object) {
		Store.remove(object);
	}

	public static boolean documentExists(long file, String uri) {
		return Store.<StoreFile> get(file).isPresent(StoreQuery.documentName(uri));
	}

	/** The document's last change, 0 if there is no such document. */
	public static long lastModified(long file, String uri) {
		return Store.<StoreFile> get(file).lastModified(StoreQuery.documentName(uri));
	}

	public static long getLastUpdateTime(com.drabenix.xquery.tlx.jni.JXQuery self, long object) {
		return Store.<StoreQuery> get(object).m_current.getLastModified();
	}

	public static long getCreationTime(com.drabenix.xquery.tlx.jni.JXQuery self, long object) {
		return Store.<StoreQuery> get(object).m_current.getCreated();
	}

	/** Writes the current document's name into the buffer (as far as the space left there takes). */
	public static int readUniqueId(com.drabenix.xquery.tlx.jni.JXQuery self, long object, int modifiers, char[] buffer,
			int offset, int space) {
		StoreDocument document = Store.<StoreQuery> get(object).m_current;
		int length = document == null ? 0 : Math.min(document.getName().length(), space);
		if (length > 0)
			document.getName().getChars(0, length, buffer, offset);
		return length;
	}

	/**
	 * Reads a field of the current document's item as the Java side wrote it (field 1: the document
	 * metadata) from a byte offset into the buffer; returns the bytes read.
	 */
	public static long readDataByFieldNumber(com.drabenix.xquery.tlx.jni.JXQuery self, long object, int field,
			int position, int line, int added, byte[] data) throws TLException {
		StoreQuery query = Store.get(object);
		try {
			StoreRecord item = query.m_current == null ? null : query.m_file.readItem(query.m_current.getName());
			return item == null ? 0 : item.read(field, position, data, 0, data.length);
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	/** Reads a field of the current document into the buffer; returns its size in bytes. */
	public static long readDataByFieldNumber(com.drabenix.xquery.tlx.jni.JXQuery self, long object, int field,
			int position, int line, int added, char[] data) {
		StoreQuery query = Store.get(object);
		String value = field == 5 && query.m_current != null ? query.m_current.getPrefixTable() : "";
		int length = Math.min(value.length(), data.length);
		value.getChars(0, length, data, 0);
		return 2L * length;
	}
}
