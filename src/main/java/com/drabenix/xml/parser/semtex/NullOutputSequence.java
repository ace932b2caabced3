package com.drabenix.xml.parser.semtex;

import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;

/**
 * An {@link com.drabenix.xml.io.OutputSequence} that discards everything.
 */
public class NullOutputSequence extends AbstractOutputSequence {

	private static final NullOutputSequence m_instance = new NullOutputSequence();

	/** The shared instance. */
	public static OutputSequence getInstance() {
		return m_instance;
	}
}
