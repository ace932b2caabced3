/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): a file of an account,
 * that is a collection of a database, whose documents lie in the collection's folder.
 */
package nativestore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file of the store: an account's collection.
 */
public final class StoreFile {
	private final String m_account;
	private final String m_name;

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

	/** The folder of the file's documents. */
	public File getFolder() {
		return Store.folder(m_account, m_name);
	}

	/** The names of the file's documents, sorted (files without a leading dot). */
	public List<String> getDocumentNames() {
		List<String> names = new ArrayList<String>();
		File[] files = getFolder().listFiles();
		if (files != null) {
			for (File file : files)
				if (file.isFile() && !file.getName().startsWith("."))
					names.add(file.getName());
		}
		String[] sorted = names.toArray(new String[0]);
		Arrays.sort(sorted);
		return Arrays.asList(sorted);
	}

	/** Reads a document of the file. */
	public StoreDocument read(String name) throws IOException {
		return new StoreDocument(new File(getFolder(), name),
				new NodeDefinitions(Store.folder(m_account, "collection/" + m_name)));
	}
}
