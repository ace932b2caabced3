package com.drabenix.server.admin;

import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;

/**
 * AdminURL contains String values that specify something that
 * is administrative in nature.
 *
 * On a high level, a given String is either an administrative URL or it isn't.  An
 * administrative URL has the prefix of "admin://" and after this prefix
 * it can contain some more standard elements to specify data.
 *
 */
public class AdminURL
{
	/**
	 * This prefix is eight characters long. The constructor strips exactly that many characters
	 * without checking what they are.
	 */
	public static final String ADMIN_URL = "admin://";

	//pre defined url prefix
	public static final String USERS_TYPE = "users";
	public static final String GROUPS_TYPE = "groups";
	public static final String SESSIONS_TYPE = "sessions";

	private static final int NUMBER_OF_SLASHES = 2;

	// The underlying String that holds the Administrative URL
	private String m_adminURL;

	// This particular administrative URL's function group
	private FunctionGroup m_functionGroup;

	// Gets the document name that is embedded within this administrative URL
	// This will be null if no such document name is supplied.  For example:
	// "admin://users/someuser" has a document name of "someuser"
	// While "admin://users" has no document name and will return null
	private String m_documentName;

	/**
	 * Parsing happens here, so an unknown group fails at construction. A string shorter than the
	 * prefix throws StringIndexOutOfBoundsException, so call isAdminURL first.
	 */
	public AdminURL(String adminURL) throws NoSuchFunctionGroupException
	{
		m_adminURL = adminURL;
		extractFunctionGroupAndDocumentName();
	}

	/**
	 * Returns true if the given string is an administrative URL, and false otherwise
	 */
	public static boolean isAdminURL(String uriToCheck)
	{
		// The match is case-sensitive, and a null argument throws NullPointerException.
		return uriToCheck.startsWith(ADMIN_URL);	//admin://
	}

	public String getUserId(){
		String fullPath = m_adminURL.substring(m_adminURL.indexOf("/") + NUMBER_OF_SLASHES);
		return fullPath.substring(fullPath.indexOf("/") + NUMBER_OF_SLASHES - 1);
	}

	public FunctionGroup getFunctionGroup()
	{
		return m_functionGroup;
	}

	/**
	 * Returns the document name that was embedded within this AdminURL.
	 * For example:
	 * <br>
	 * "admin://users/someuser" has a document name of "someuser"
	 * <br>
	 * While "admin://users" has no document name and will return null
	 */
	public String getDocumentName()
	{
		return m_documentName;
	}

	/**
	 * Returns true if this AdminURL contains a document name
	 */
	public boolean hasDocumentName()
	{
		return getDocumentName() != null;
	}

	/**
	 * Sets function group and document name, if they exist.
	 *
	 * Throws NoSuchFunctionGroupException if the function group is not valid
	 */
	private void extractFunctionGroupAndDocumentName()
		throws NoSuchFunctionGroupException
	{
		//now have a prefix without admin://
		String fullPath = m_adminURL.substring(ADMIN_URL.length());	//string after admin://

		//find first slash
		//usersGroup/parentGroup
		int slashIndex = fullPath.indexOf('/');
		if (slashIndex >= 0)
		{
			//there is at least one more slash, so we have data type and uri
			//split the data type & uri
			m_functionGroup = FunctionGroup.getFunctionGroupByName(fullPath.substring(0, slashIndex));
			m_documentName = fullPath.substring(slashIndex + 1);
		}
		else
		{
			//there is only a data type remaining
			m_functionGroup = FunctionGroup.getFunctionGroupByName(fullPath);
			m_documentName = null;
		}
	}

	public String toString()
	{
		return m_adminURL;
	}

	public Queriable getQueriable(QueryRuntime runtime)
		throws AdminOperationException
	{
		AdminFunctions adminFunctions = getFunctionGroup().getAdminFunctions();

		if (hasDocumentName())
		{
			//we have a document name, so return a queriable on
			//the specified document
			return adminFunctions.getDocument(runtime, this);
		}
		else
		{
			//we don't have a document name, so return a queriable
			//on all the documents
			return adminFunctions.listDocuments(runtime);
		}
	}

}
