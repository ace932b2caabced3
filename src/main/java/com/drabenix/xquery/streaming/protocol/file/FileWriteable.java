package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.TargetOptions;
import com.drabenix.xquery.common.AbstractWriteable;
import com.drabenix.xquery.io.QueryIOException;

import java.io.File;
import java.io.IOException;

/**
 * Writes documents as XML files. The writeable's URI (a file URI or path) names one file or a
 * directory of documents; it may be empty, when every document is named by the call. A document
 * name is a file URI, a path, or a name within the directory. Each document is written to a
 * temporary file that replaces the document's file when the output completes.
 */
public class FileWriteable extends AbstractWriteable {
	private final File m_base;

	public FileWriteable(QueryRuntime runtime, CharArrayReference uri) throws TLException {
		m_base = uri == null || uri.length() == 0 ? null : new File(FileProtocolHandler.getInstance().getPath(uri));
	}

	/** The file of a document: the name resolved against the writeable's directory. */
	protected File resolve(CharSequence name) throws TLException {
		if (name == null || name.length() == 0) {
			if (m_base == null || m_base.isDirectory())
				throw QueryIOException.uriNotDocument(String.valueOf(m_base));
			return m_base;
		}
		final File file = new File(FileProtocolHandler.getInstance().getPath(name));
		return file.isAbsolute() || m_base == null ? file : new File(m_base.isDirectory() ? m_base : m_base.getParentFile(), file.getPath());
	}

	/**
	 * The sink of the document named by uniqueId (or of the writeable's file). An insert into a
	 * directory without a name gets a new one, written back to uniqueId.
	 */
	public OutputSequence getOutputSequence(QueryRuntime runtime, int mode, XSString uniqueId) throws TLException {
		if ((uniqueId == null || uniqueId.isEmpty()) && m_base != null && m_base.isDirectory() && mode != TargetOptions.REPLACE) {
			final String name = String.valueOf(System.nanoTime());
			if (uniqueId != null)
				uniqueId.attach(name);
			return open(runtime, new File(m_base, name), mode);
		}
		return open(runtime, resolve(uniqueId), mode);
	}

	/** The sink replacing (or creating) the named document; a given output is not chained. */
	public OutputSequence targetDocument(QueryRuntime runtime, OutputSequence output, CharArrayReference resourceId,
		TargetOptions options, XSString uniqueId) throws TLException {
		final File file = resolve(resourceId);
		if (uniqueId != null)
			uniqueId.attach(file.getName());
		return open(runtime, file, options == null ? TargetOptions.INSERT_OR_REPLACE : options.getWriteOption());
	}

	private static OutputSequence open(QueryRuntime runtime, File file, int mode) throws TLException {
		if (mode == TargetOptions.INSERT && file.exists())
			throw QueryIOException.fileAlreadyExists(file.getPath());
		if ((mode == TargetOptions.REPLACE || mode == TargetOptions.INDEX) && !file.exists())
			throw QueryIOException.fileNotExists(file.getPath());
		try {
			return new TempFileOutputSequence(runtime, file);
		}
		catch (IOException e) {
			throw QueryIOException.fileCreateFailure(file.getPath());
		}
	}

	public boolean delete(QueryRuntime runtime, CharArrayReference resourceId) throws TLException {
		return resolve(resourceId).delete();
	}

	/** Deletes every document of the directory (or the one file). */
	public boolean clear(QueryRuntime runtime) throws TLException {
		if (m_base == null)
			return false;
		boolean deleted = false;
		final FileDescriptor files = new FileDescriptor(m_base);
		for (int i = 0; i < files.getFileCount(); i++, files.nextFile())
			deleted |= files.getFile().delete();
		return deleted;
	}

	/** A sink that did not complete leaves its file as it was. */
	@Override
	public void release(QueryRuntime runtime, OutputSequence output) {
		if (output instanceof TempFileOutputSequence && !((TempFileOutputSequence)output).isComplete())
			((TempFileOutputSequence)output).discard();
	}

	/** Writes to file URIs and local paths. */
	public boolean isCompatibleWith(QueryRuntime runtime, CharArrayReference uri) {
		return uri != null && (FileProtocolHandler.isFileURI(uri) || uri.toString().indexOf(':') < 0 || new File(uri.toString()).isAbsolute());
	}
}
