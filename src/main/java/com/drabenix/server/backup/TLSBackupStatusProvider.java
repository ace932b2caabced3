package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceProvider;

/**
 * Provides the status of the backup to an <code>OutputSequence</code>.<br>
 * The status is delivered only once per provider instance.
 * @see com.drabenix.server.backup.TLSBackup#getBackupStatus
 */
public class TLSBackupStatusProvider implements OutputSequenceProvider {
	/**
	 * Indicates whether the status has been read or not.
	 * 
	 */
	private boolean m_hasBeenRead = false;

	/**
	 * <code>true</code> is returned as long as no retrieval call has been made,
	 * <code>false</code> afterwards
	 *
	 */
	public boolean next(QueryRuntime queryRuntime) throws TLException {
		// Returns true exactly once per instance. After provide() has run it returns false even if
		// it was never called, so the status is never delivered twice.
		if (m_hasBeenRead == false) {
			m_hasBeenRead = true;
			return true;
		}
		return false;
	}

	/**
	 * Writes the status of the backup to the given output sequence
	 * 
	 * @param queryRuntime runtime aspects of query engine
	 * @param outputSequence to be provided with the backup status
	 * @throws TLException indicates storage exception
	 * 
	 */
	public void provide(QueryRuntime queryRuntime, OutputSequence outputSequence)
			throws com.drabenix.error.TLException {
		TLSBackup.getBackupStatus(outputSequence);
		// The flag is also set here, so a caller that calls provide() without calling next() first
		// still sees the sequence end.
		m_hasBeenRead = true;
	}

	/**
	 * Returns the URI of the provided document
	 * 
	 * @return always <code>null</code>
	 * @throws TLException indicates storage exception to access.
	 * 
	 */
	public CharArrayReference getDocumentURI()
			throws com.drabenix.error.TLException {
		/* Non-materialized document. Hence there is no URI */
		return null;
	}

	/**
	 * Ignored in this context
	 * 
	 * @throws TLException indicates storage exception to access.
	 * 
	 */
	@Override
	public void release() throws TLException {

	}

	/**
	 * Returns <code>false</code> on all conditions
	 */
	@Override
	public boolean isAggregated() {
		return false;
	}

}
