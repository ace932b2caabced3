package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * A write target named by a URI: documents are written into the OutputSequence it gives, deleted,
 * or updated through its UpdateProcessor.
 */
public interface Writeable {
	/**
	 * The sink a new document is written to; mode is a TargetOptions write option. The document's
	 * id is read from uniqueId when given and written back to it.
	 */
	OutputSequence getOutputSequence(QueryRuntime runtime, int mode, XSString uniqueId) throws TLException;

	/** The sink for the document resourceId, chained after the given output when not null. */
	OutputSequence targetDocument(QueryRuntime runtime, OutputSequence output, CharArrayReference resourceId,
		TargetOptions options, XSString uniqueId) throws TLException;

	/** Deletes the named document (or the target itself when null); true when something was deleted. */
	boolean delete(QueryRuntime runtime, CharArrayReference resourceId) throws TLException;

	/** Deletes every document of the target. */
	boolean clear(QueryRuntime runtime) throws TLException;

	/** Releases a sink obtained from this writeable. */
	void release(QueryRuntime runtime, OutputSequence output);

	/** Ends the use of this writeable, committing what was written. */
	void end(QueryRuntime runtime);

	/** The processor applying XQuery updates to the documents of the queriable. */
	UpdateProcessor getUpdateProcessor(QueryRuntime runtime, Queriable queriable) throws TLException;

	Object discover(QName capability) throws TLException;

	boolean isFeatureSupported(QName feature, QName subFeature, Object context);

	/** Whether writes to the URI can go through this writeable. */
	boolean isCompatibleWith(QueryRuntime runtime, CharArrayReference uri) throws TLException;
}
