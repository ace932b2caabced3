/*
 * Declares the metadata for the datasource-level function named by
 * ListLongtermLocks.FUNCTION_NAME. The function takes no arguments and returns an XML result of
 * any type. It is not bound to a collection, so getCollectionURL returns null. Its description is
 * a shared static constant.
 */
package com.drabenix.server.customfunction.lock;

import com.drabenix.error.TLException;
import com.drabenix.server.customfunction.BaseCustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunction;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.SchemaType;

public class ListLongLocksCustomFunctionFactory extends BaseCustomFunctionFactory implements CustomFunctionFactory {
	private static final CharString DESCRIPTION = new CharString(
			"This list-locks used to retrieve the information of all document which currently being " +
			"locked via long-term."
	);

	public ListLongLocksCustomFunctionFactory(CustomFunction function, String name) {
		super(function, name);
	}

	public String getCollectionURL() throws TLException {
		return null;
	}

	@Override
	public String getFunctionName() {
		return ListLongtermLocks.FUNCTION_NAME;
	}

	@Override
	public SchemaType[] getParameterTypes() {
		// An empty array means the function is called with no arguments at all.
		return new SchemaType[0];
	}

	@Override
	public SchemaType getReturnType() {
		// The return type is ANY_TYPE combined with isXmlReturnType returning true. This lets the
		// result carry the lock listing as XML content.
		return SchemaType.ANY_TYPE;
	}

	public boolean isCollectionFunction() {
		return false;
	}

	public boolean isDataSourceFunction() {
		return true;
	}

	public boolean isXmlReturnType() {
		return true;
	}

	public CharString getDescription() {
		return DESCRIPTION;
	}

}
