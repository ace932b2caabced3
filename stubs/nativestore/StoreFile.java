/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): a file of an account,
 * that is a collection of a database. Its documents are the XML documents in the collection's
 * folder of the dataset, as it was created, and the items the record layer wrote since, which the
 * store keeps as written (as the real store does: the node records name no node, the Java side
 * knows each by its field number); an item stands in place of the XML document of its name. The XML
 * documents get their field numbers from their collection's descriptor as it was created, which
 * holds every node they have (the Java side only ever adds node definitions). A file opened in a
 * transaction sees the items the transaction wrote and has not kept yet.
 */
package nativestore;

import com.drabenix.server.dsa.tlx.MetaData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

/**
 * A file of the store: an account's collection.
 */
public final class StoreFile {
	private final String m_account;
	private final String m_name;
	/** The transaction the file was opened in, whose pending writes it sees; null for none. */
	private StoreTransaction m_transaction;

	public StoreFile(String account, String name) {
		m_account = account;
		m_name = name;
	}

	public String getAccount() {
		return m_account;
	}

	public String getName() {
		return m_name;
	}

	public void setTransaction(StoreTransaction transaction) {
		m_transaction = transaction;
	}

	/** The item the file's transaction wrote under the name and has not kept yet, or null. */
	private StoreRecord pending(String name) {
		return m_transaction == null ? null : m_transaction.find(m_account, m_name, name);
	}

	/** The folder of the file's XML documents. */
	public File getFolder() {
		return Store.folder("collections", m_account, m_name);
	}

	/** The file that keeps a written item. */
	private File recordFile(String name) {
		return new File(Store.folder("records", m_account, m_name), name);
	}

	/** The names of the file's documents, sorted (files without a leading dot). */
	public Set<String> getDocumentNames() {
		Set<String> names = new TreeSet<String>();
		for (File folder : new File[] { getFolder(), recordFile("x").getParentFile() }) {
			File[] files = folder.listFiles();
			if (files != null) {
				for (File file : files)
					if (file.isFile() && !file.getName().startsWith("."))
						names.add(file.getName());
			}
		}
		if (m_transaction != null)
			m_transaction.pendingNames(m_account, m_name, names);
		return names;
	}

	/** Whether the file holds a document of that name. */
	public boolean isPresent(String name) {
		if (StoreDebug.isDebugFile(this))
			return true;
		StoreRecord pending = pending(name);
		if (pending != null)
			return !pending.isDeleted();
		return recordFile(name).isFile() || new File(getFolder(), name).isFile();
	}

	/**
	 * Copies the file's documents, as XML documents and as written items (those its transaction
	 * has not kept yet as well), into another file: over its documents of the same names, or,
	 * without overwrite, where it has none. Returns the number of documents copied.
	 */
	public long copyTo(StoreFile target, boolean overwrite) throws IOException {
		long count = 0;
		for (String name : getDocumentNames()) {
			if (!overwrite && target.isPresent(name))
				continue;
			File document = new File(target.getFolder(), name), item = target.recordFile(name);
			Files.deleteIfExists(document.toPath());
			Files.deleteIfExists(item.toPath());
			StoreRecord pending = pending(name);
			if (pending != null)
				pending.save(item);
			else {
				copy(new File(getFolder(), name), document);
				copy(recordFile(name), item);
			}
			count++;
		}
		return count;
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isFile()) {
			Files.createDirectories(to.getParentFile().toPath());
			Files.copy(from.toPath(), to.toPath());
		}
	}

	/** A new item id, of no document of the file. */
	public String newId() {
		String id;
		do
			id = Long.toString(System.nanoTime(), 36);
		while (isPresent(id));
		return id;
	}

	/** The time of the document's last change, 0 if there is no such document. */
	public long lastModified(String name) {
		return recordFile(name).isFile() ? recordFile(name).lastModified() : new File(getFolder(), name).lastModified();
	}

	/** Reads a document of the file, the depths of a written item's nodes from the query. */
	public StoreDocument read(String name, StoreQuery query) throws IOException {
		if (StoreDebug.isDebugFile(this))
			return StoreDebug.read(name);
		StoreDebug.noteRead(this, name);
		StoreRecord record = readRecord(name);
		if (record != null)
			return new StoreDocument(recordFile(name), record, query);
		return new StoreDocument(new File(getFolder(), name), getNodeDefinitions());
	}

	/** The item the record layer wrote under the name, or null. */
	private StoreRecord readRecord(String name) throws IOException {
		StoreRecord pending = pending(name);
		if (pending != null)
			return pending.isDeleted() ? null : pending.copy();
		File file = recordFile(name);
		return file.isFile() ? StoreRecord.load(this, name, file) : null;
	}

	/**
	 * The item of a document for the record layer: as written, or, for an XML document, one whose
	 * document metadata (field 1, com.drabenix.server.dsa.tlx.MetaData) is blank; null if there is
	 * no such document.
	 */
	public StoreRecord readItem(String name) throws IOException {
		StoreRecord record = readRecord(name);
		if (record == null && isPresent(name)) {
			record = new StoreRecord(this, name);
			ByteArrayOutputStream metaData = new ByteArrayOutputStream();
			new MetaData().write(metaData);
			record.write(1, metaData.toByteArray(), 0, metaData.size(), 0);
		}
		return record;
	}

	/** The node definitions of the file's collection. */
	private NodeDefinitions getNodeDefinitions() throws IOException {
		return new NodeDefinitions(new File(Store.folder("collections", m_account, "collection"), m_name));
	}

	/** Keeps a written item, or drops a deleted one (and the XML document of its name). */
	public void keep(StoreRecord record) throws IOException {
		if (record.isDeleted()) {
			Files.deleteIfExists(new File(getFolder(), record.getId()).toPath());
			Files.deleteIfExists(recordFile(record.getId()).toPath());
		} else {
			record.save(recordFile(record.getId()));
			StoreIndexBuild.kept(record);
		}
	}

	/** Deletes an item: in the file's transaction, or at once. */
	public void delete(String id) throws IOException {
		StoreRecord record = new StoreRecord(this, id);
		record.setDeleted();
		if (m_transaction != null)
			m_transaction.add(record);
		else
			keep(record);
	}
}
