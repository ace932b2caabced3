package com.drabenix.xquery.io;

import com.drabenix.xml.io.OutputSequence;

/**
 * An OutputSequence that takes nodes at a depth of its own (the depth stored nodes start at).
 */
public interface RawOutputSequence extends OutputSequence {
	int getDepth();
}
