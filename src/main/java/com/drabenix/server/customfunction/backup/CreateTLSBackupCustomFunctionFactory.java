/*
 * Registers the create-backup function as a data-source-level function with a non-XML result. It
 * publishes two overloads, both returning boolean: one takes a name and a path alias, and the
 * other also takes a description. getFunctionName reports this class's own constant rather than
 * the name passed to the constructor, which goes to the base class.
 */
package com.drabenix.server.customfunction.backup;

import com.drabenix.error.TLException;
import com.drabenix.server.customfunction.BaseCustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunction;
import com.drabenix.server.customfunction.CustomFunctionArgument;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunctionReturnType;
import com.drabenix.server.customfunction.CustomFunctionSignature;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.xquery.compile.types.SequenceType;

public class CreateTLSBackupCustomFunctionFactory extends
		BaseCustomFunctionFactory implements CustomFunctionFactory {
	private static final String FUNCTION_NAME = "create-backup";
	private static final CharString DESCRIPTION = new CharString(
			"Creates a native backup document to describe a backup data.");

	public CreateTLSBackupCustomFunctionFactory(CustomFunction customFunction,
			String functionName) {
		super(customFunction, functionName);
	}

	@Override
	public String getCollectionURL() throws TLException {
		return null;
	}

	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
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
	public CharString getDescription() {
		return DESCRIPTION;
	}

	@Override
	public boolean isXmlReturnType() {
		return false;
	}

	/**
	 * Each call builds fresh arrays. Every argument is exactly one string, so the two-argument
	 * form binds only indexes 0 and 1 of CreateTLSBackup and leaves the description unset.
	 */
	@Override
	public CustomFunctionSignature[] getSignatures() {
		// two argument signature
		CustomFunctionArgument[] twoArguments = new CustomFunctionArgument[] {
				new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
				new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE) };
		CustomFunctionSignature twoArgumentSignature = new CustomFunctionSignature(
				new CustomFunctionReturnType(SchemaType.BOOLEAN), twoArguments);
		// three argument signature
		CustomFunctionArgument[] threeArguments = new CustomFunctionArgument[] {
				new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
				new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
				new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE) };
		CustomFunctionSignature threeArgumentSignature = new CustomFunctionSignature(
				new CustomFunctionReturnType(SchemaType.BOOLEAN), threeArguments);

		return new CustomFunctionSignature[] { twoArgumentSignature, threeArgumentSignature };
	}
}
