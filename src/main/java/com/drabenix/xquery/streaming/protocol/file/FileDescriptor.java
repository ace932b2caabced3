package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.AbstractStreamDescriptor;
import com.drabenix.xquery.streaming.StreamDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Describes the files a URI names: one file, the documents of a directory (its files but hidden
 * ones and ".lg1" backups, by name) or the files matching a wildcard name. The descriptor is on one
 * file at a time (nextFile moves on); the document URI is that file's local path.
 */
public class FileDescriptor extends AbstractStreamDescriptor {
	private static final PropertyDefinition[] PROPERTIES = {
		InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.DOCUMENT_UNIQUE_ID),
		InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.LAST_UPDATE_TIME),
		InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.DOCUMENT_SIZE) };

	private final CharArrayReference m_uri;
	private final File[] m_files;
	private final boolean m_isDirectory;
	private int m_current;

	/** The files a file URI or a local path names. */
	public FileDescriptor(String uri) throws TLException {
		this(new File(FileProtocolHandler.getInstance().getPath(uri)));
	}

	public FileDescriptor(CharArrayReference uri) throws TLException {
		this(uri.toString());
	}

	public FileDescriptor(File file) {
		m_uri = new CharString(file.getPath());
		m_isDirectory = file.isDirectory();
		m_files = list(file);
	}

	/** The given files, in that order. */
	public FileDescriptor(File[] files) {
		m_uri = files.length == 0 ? null : new CharString(files[0].getPath());
		m_isDirectory = false;
		m_files = files.clone();
	}

	/** A copy of source for another reader: on the same file when stateful, else on the first. */
	protected FileDescriptor(QueryRuntime runtime, FileDescriptor source, boolean stateful) {
		m_uri = source.m_uri;
		m_isDirectory = source.m_isDirectory;
		m_files = source.m_files;
		m_current = stateful ? source.m_current : 0;
	}

	private static File[] list(File file) {
		File[] files;
		if (file.isDirectory())
			files = file.listFiles(f -> f.isFile() && !f.getName().startsWith(".") && !f.getName().endsWith(".lg1"));
		else if (WildcardFilter.isWildcard(file.getName()) && file.getParentFile() != null)
			files = file.getParentFile().listFiles(new WildcardFilter(file.getName()));
		else
			return new File[] { file };
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	/** True when the descriptor names a directory of documents. */
	public boolean isDirectory() {
		return m_isDirectory;
	}

	/** The number of files described. */
	public int getFileCount() {
		return m_files.length;
	}

	/** The file the descriptor is on, or null when there is none. */
	public File getFile() {
		return m_current < m_files.length ? m_files[m_current] : null;
	}

	/** The index of the file the descriptor is on. */
	public int getPosition() {
		return m_current;
	}

	/** Puts the descriptor on the file of that index. */
	public void setPosition(int index) {
		m_current = index;
	}

	/** Moves to the next file; false when there is none. */
	public boolean nextFile() {
		if (m_current >= m_files.length)
			return false;
		return ++m_current < m_files.length;
	}

	/** The path the descriptor was made from (the directory for a collection). */
	@Override
	public CharArrayReference getOriginatingURI() {
		return m_uri;
	}

	public CharArrayReference getDocumentURI() {
		final File file = getFile();
		return file == null ? null : new CharString(file.getPath());
	}

	public InputStream getStream(QueryRuntime runtime) throws TLException {
		final File file = getFile();
		try {
			if (file == null)
				throw new IOException("no file");
			return new FileInputStream(file);
		}
		catch (IOException e) {
			throw QueryIOException.uriNotLoaded(e, String.valueOf(file == null ? m_uri : file.getPath()));
		}
	}

	public StreamDescriptor newInstance(QueryRuntime runtime, boolean stateful) {
		return new FileDescriptor(runtime, this, stateful);
	}

	@Override
	public Iterator<PropertyDefinition> getProperties() {
		return Arrays.asList(PROPERTIES).iterator();
	}

	/** The file's name, modification time and size; anything else as for any stream. */
	@Override
	public void getProperty(TypedValue result, QName name) throws TLException {
		final File file = getFile();
		if (file != null && file.exists() && name == InputSequenceProperties.LAST_UPDATE_TIME)
			result.attach(Instant.ofEpochMilli(file.lastModified()).toString());
		else if (file != null && file.exists() && name == InputSequenceProperties.DOCUMENT_SIZE)
			result.attach(Long.toString(file.length()));
		else
			super.getProperty(result, name);
	}
}
