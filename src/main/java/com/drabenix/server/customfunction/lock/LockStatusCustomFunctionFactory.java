/*
 * Declares the metadata for the datasource-level function named by LockStatus.FUNCTION_NAME. The
 * function takes one string argument, the document URI, and returns a plain boolean rather than
 * XML. It has no collection URL, and its description is a shared static constant.
 */
package com.drabenix.server.customfunction.lock;

import com.drabenix.error.TLException;
import com.drabenix.server.customfunction.BaseCustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunction;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.SchemaType;

public class LockStatusCustomFunctionFactory extends BaseCustomFunctionFactory implements CustomFunctionFactory {
	private static final CharString DESCRIPTION = new CharString(
			"This is-locked provides the ability to determine if a document has been locked."
	);

	public LockStatusCustomFunctionFactory(CustomFunction customFunction, String database) {
		super(customFunction, database);
	}

	public boolean isDataSourceFunction() {
		return true;
	}

	public boolean isCollectionFunction() {
		return false;
	}

	public String getCollectionURL() throws TLException {
		return null;
	}

	@Override
	public String getFunctionName() {
		return LockStatus.FUNCTION_NAME;
	}

	@Override
	public SchemaType[] getParameterTypes() {
		// The single string argument matches index 0 in LockStatus.addStringParameter.
		return new SchemaType[] { SchemaType.STRING };
	}

	@Override
	public SchemaType getReturnType() {
		return SchemaType.BOOLEAN;
	}

	public boolean isXmlReturnType() {
		return false;
	}

	public CharString getDescription() {
		return DESCRIPTION;
	}

}
