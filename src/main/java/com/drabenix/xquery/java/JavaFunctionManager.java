package com.drabenix.xquery.java;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

/**
 * Store of deployed Java function descriptors.
 */
public interface JavaFunctionManager {
	/** All stored descriptors, one document each. */
	InputSequence getDescriptors(QueryRuntime runtime) throws TLException;

	/** The sink a new descriptor document with the given id is written to. */
	OutputSequence storeDescriptor(QueryRuntime runtime, CharArrayReference id) throws TLException;

	boolean dropDescriptor(QueryRuntime runtime, CharArrayReference id) throws TLException;
}
