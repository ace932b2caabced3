package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.error.TLException;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes a document as XML into a hidden temporary file beside its target file, which it replaces
 * when the sequence completes. A producer error (notify with ERROR or FATAL), discard() or a
 * sequence that wrote nothing leaves the target file untouched.
 */
public class TempFileOutputSequence extends DelegatingOutputSequence {
	private final QueryRuntime m_runtime;
	private final File m_target;
	private final File m_temp;
	private final OutputStream m_stream;
	private boolean m_failed;
	private boolean m_done;
	private boolean m_replaced;

	public TempFileOutputSequence(QueryRuntime runtime, File file) throws IOException {
		super(null);
		m_runtime = runtime;
		m_target = file.getAbsoluteFile();
		// The prefix ends in a dot, so a one-letter name still gives the three characters
		// createTempFile asks for.
		m_temp = File.createTempFile("." + m_target.getName() + ".", ".tmp", m_target.getParentFile());
		m_stream = new FileOutputStream(m_temp);
		target(OutputSequenceSerializer.newInstanceUTF8(m_stream));
	}

	/** The file the document replaces. */
	public File getFile() {
		return m_target;
	}

	@Override
	public QNameTable getNameTable() {
		return m_runtime == null ? null : m_runtime.getNameTable();
	}

	/** Errors reported by the producer cancel the replacement of the file. */
	@Override
	public void notify(Priority priority, TLException exception) throws TLException {
		if (priority == ErrorPriority.ERROR || priority == ErrorPriority.FATAL)
			m_failed = true;
		super.notify(priority, exception);
	}

	/** Writes the rest of the document and replaces the target file with it. */
	@Override
	public void setComplete() throws TLException {
		if (m_done)
			return;
		if (m_failed) {
			discard();
			return;
		}
		try {
			super.setComplete();
			m_stream.close();
			// Nothing was written (the producer failed before its first event): the target stays.
			if (m_temp.length() == 0) {
				discard();
				return;
			}
			Files.move(m_temp.toPath(), m_target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			m_done = m_replaced = true;
		}
		catch (IOException e) {
			discard();
			throw QueryIOException.streamError(e);
		}
	}

	/** Whether the target file was replaced. */
	public boolean isComplete() {
		return m_replaced;
	}

	/** Drops what was written; the target file stays as it was. */
	public void discard() {
		m_done = true;
		try {
			m_stream.close();
		}
		catch (IOException e) {
			// the file is deleted anyway
		}
		m_temp.delete();
	}
}
