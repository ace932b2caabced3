package com.drabenix.xml.parser.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;

/**
 * The attributes of an element start tag.
 */
public interface Attributes {

	/** The value of attribute {@code name}, or null. */
	CharArrayReference getValue(QName name);

	/** Stores the attributes (namespace declarations first) as events of depth {@code depth}. */
	void store(OutputSequence output, int depth) throws TLException;
}
