/*
 * Describes list-server-backup-status to the registry as a data-source-level function with no
 * parameters. Its result is XML of any type. The name passed to the constructor goes to the base
 * class, while getFunctionName returns the constant defined on ListBackupStatus.
 */
package com.drabenix.server.customfunction.backup;

import com.drabenix.error.TLException;
import com.drabenix.server.customfunction.BaseCustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunction;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.SchemaType;

public class ListBackupStatusCustomFunctionFactory extends
		BaseCustomFunctionFactory implements CustomFunctionFactory {
	private static final CharString DESCRIPTION = new CharString(
			"This datasource level custom function, "
					+ ListBackupStatus.FUNCTION_NAME
					+ ", reports the status of the backup in multiple "
					+ "pieces of xml records. Each of the record contains the "
					+ "information of when the backup is ran, whether it was "
					+ "successful, what type of the backup, it ran.");

	public ListBackupStatusCustomFunctionFactory(CustomFunction customFunction,
			String functionName) {
		super(customFunction, functionName);
	}

	public String getCollectionURL() throws TLException {
		return null;
	}

	public String getFunctionName() {
		return ListBackupStatus.FUNCTION_NAME;
	}

	public SchemaType[] getParameterTypes() {
		// Empty, which matches ListBackupStatus: it overrides no add method and binds nothing.
		return new SchemaType[] {};
	}

	public SchemaType getReturnType() {
		return SchemaType.ANY_TYPE;
	}

	public boolean isCollectionFunction() {
		return false;
	}

	public boolean isDataSourceFunction() {
		return true;
	}

	public boolean isXmlReturnType() {
		// Pairs with ANY_TYPE, because the output is the XML status records TLSBackup writes into
		// the sequence.
		return true;
	}

	public CharString getDescription() {
		return DESCRIPTION;
	}
}
