package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

/**
 * A data-source custom function: arguments are bound by 1-based position, then call writes the
 * result. Binding and calling run under getSyncObject() when it is not null.
 */
public interface CustomCall {
	void bindArgument(QueryRuntime runtime, int position, TypedValue value) throws TLException;

	void bindArgument(QueryRuntime runtime, int position, InputSequence value) throws TLException;

	void call(QueryRuntime runtime, OutputSequence output) throws TLException;

	Object getSyncObject();
}
