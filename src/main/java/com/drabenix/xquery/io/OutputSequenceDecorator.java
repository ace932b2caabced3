package com.drabenix.xquery.io;

import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;

/**
 * Base of OutputSequences that pass events on to another, changing some (subclasses override the
 * events they change).
 */
public class OutputSequenceDecorator extends DelegatingOutputSequence {
	/** reserved is kept for the decorators' own use (0: none). */
	public OutputSequenceDecorator(OutputSequence output, int reserved) {
		super(output);
	}
}
