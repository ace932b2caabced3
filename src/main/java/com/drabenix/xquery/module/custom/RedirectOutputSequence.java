package com.drabenix.xquery.module.custom;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;

/**
 * An OutputSequence a plan step redirects results into: target() names where the results go on,
 * end() closes the redirection.
 */
public interface RedirectOutputSequence extends OutputSequence {
	/** Forwards to the output from now on; id identifies the redirection. */
	void target(OutputSequence output, int id) throws TLException;

	void end() throws TLException;
}
