/*
 * Declares the metadata for the datasource-level custom function "run-server-backup". The function
 * takes one boolean argument and returns a plain boolean rather than XML. It is not tied to any
 * collection, so getCollectionURL returns null. The description text is a shared static constant,
 * so every instance of this factory returns the same object.
 */
package com.drabenix.server.customfunction.backup;

import com.drabenix.error.TLException;
import com.drabenix.server.customfunction.BaseCustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunction;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.SchemaType;

public class RunBackupNowCustomFunctionFactory extends BaseCustomFunctionFactory implements CustomFunctionFactory {
	private static final CharString DESCRIPTION = new CharString(
			"This datasource level custom function, run-server-backup, used to run the backup immediately."
	);


	public RunBackupNowCustomFunctionFactory(CustomFunction customFunction, String database) {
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
		return "run-server-backup";
	}

	@Override
	public SchemaType[] getParameterTypes() {
		// Exactly one argument is declared, and it is typed as boolean. Callers must match this
		// signature for the function to resolve.
		return new SchemaType[] { SchemaType.BOOLEAN };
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
