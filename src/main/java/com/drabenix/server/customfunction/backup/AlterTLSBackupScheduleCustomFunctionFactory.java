/*
 * Describes the schedule-altering function to the registry. It is a data-source-level function,
 * not a collection one, and takes two strings and returns a non-XML boolean. The constructor
 * passes its function and name to the base class, while getFunctionName always reports
 * AlterTLSBackupSchedule's constant.
 */
package com.drabenix.server.customfunction.backup;

import com.drabenix.error.TLException;
import com.drabenix.server.customfunction.BaseCustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunction;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.SchemaType;

public class AlterTLSBackupScheduleCustomFunctionFactory extends
		BaseCustomFunctionFactory implements CustomFunctionFactory {
	private static final CharString DESCRIPTION = new CharString(
			"This datasource level custom function, " + AlterTLSBackupSchedule.FUNCTION_NAME
					+ ", used to change the schedule to run backup "
					+ "the database on the server at desired time.  We call this "
					+ "function, user needs to give the day of the week to run "
					+ "the back, and also the type of the backup to do backup "
					+ "(i.e. full, incremental, or not run.");

	public AlterTLSBackupScheduleCustomFunctionFactory(
			CustomFunction customFunction, String functionName) {
		super(customFunction, functionName);
	}

	@Override
	public String getCollectionURL() throws TLException {
		// No collection URL, since the function is bound to the data source rather than to a
		// collection.
		return null;
	}

	@Override
	public String getFunctionName() {
		return AlterTLSBackupSchedule.FUNCTION_NAME;
	}

	@Override
	public SchemaType[] getParameterTypes() {
		// The two strings line up with the two indexes AlterTLSBackupSchedule accepts: the day
		// name at 0, then the backup type name at 1.
		return new SchemaType[] { SchemaType.STRING, SchemaType.STRING };
	}

	@Override
	public SchemaType getReturnType() {
		return SchemaType.BOOLEAN;
	}

	@Override
	public boolean isCollectionFunction() {
		return false;
	}

	@Override
	public boolean isDataSourceFunction() {
		return true;
	}

	@Override
	public boolean isXmlReturnType() {
		return false;
	}

	@Override
	public CharString getDescription() {
		return DESCRIPTION;
	}
}
