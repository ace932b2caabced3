package com.drabenix.server.admin;

import java.util.HashMap;
import java.util.Map;

/**
 * A FunctionGroup represents a high-level collection of
 * administrative functions
 *
 */
public class FunctionGroup
{
	//map of all function groups by name
	private static final Map<String, FunctionGroup> m_functionGroupsByName = new HashMap<String, FunctionGroup>();

	/**
	 * The registry map must stay declared above these constants. Static fields initialise in
	 * source order and each constructor registers itself in the map, so moving it below would
	 * throw NullPointerException while the class loads.
	 */
	public static final FunctionGroup COLLECTION_FUNCTIONS =
		new FunctionGroup("collections", new CollectionAdminFunctions());
	public static final FunctionGroup DATABASE_FUNCTIONS =
		new FunctionGroup("databases", new DatabaseAdminFunctions());
	public static final FunctionGroup USER_FUNCTIONS =
		new FunctionGroup("users", new UserAdminFunctions());
	public static final FunctionGroup GROUP_FUNCTIONS =
		new FunctionGroup("groups", new GroupAdminFunctions());
	public static final FunctionGroup SESSION_FUNCTIONS =
		new FunctionGroup("sessions", new SessionAdminFunctions());
	public static final FunctionGroup DATASOURCE_FUNCTIONS =
		new FunctionGroup("data-sources", new DataSourceAdminFunctions());
	public static final FunctionGroup PATHALIAS_FUNCTIONS =
		new FunctionGroup("path-aliases", new PathAliasAdminFunctions());
	public static final FunctionGroup SERVER_FUNCTIONS =
		new FunctionGroup("server-configuration", new ServerAdminFunctions());
	public static final FunctionGroup ADAPTER_FUNCTIONS =
		new FunctionGroup("adapters", new AdapterAdminFunctions());
	public static final FunctionGroup TRANSACTION_FUNCTIONS =
		new FunctionGroup("transactions", new TransactionAdminFunctions());

	//string naming the type of this function group
	private final String m_functionGroupName;

	//associated admin functions for this function group
	private final AdminFunctions m_associatedAdminFunctions;

	private FunctionGroup(String functionGroupName, AdminFunctions associatedAdminFunctions)
	{
		m_functionGroupName = functionGroupName;
		m_associatedAdminFunctions = associatedAdminFunctions;

		// Groups register themselves here, so only these constants can be found by name. A
		// repeated name would replace the earlier entry.
		m_functionGroupsByName.put(m_functionGroupName, this);
	}

	public String getFunctionGroupName()
	{
		return m_functionGroupName;
	}

	public AdminFunctions getAdminFunctions()
	{
		return m_associatedAdminFunctions;
	}

	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;

		try
		{
			// Any argument that is not a FunctionGroup lands in the catch and yields false.
			return m_functionGroupName.equals(((FunctionGroup)obj).getFunctionGroupName());
		}
		catch (ClassCastException e)
		{
			return false;
		}
	}

	public int hashCode()
	{
		// This matches equals, which compares names only.
		return m_functionGroupName.hashCode();
	}

	/**
	 * Retrieves a FunctionGroup based on its given functionGroupName.
	 * <br>
	 * Throws NoSuchFunctionGroupException if the function group with the given name
	 * does not exist.
	 * @param functionGroupName - name of the function group
	 * @return FunctionGroup for the given function group name.
	 */
	public static FunctionGroup getFunctionGroupByName(String functionGroupName)
		throws NoSuchFunctionGroupException
	{
		// The lookup is exact and case-sensitive. A null name also finds nothing and throws.
		FunctionGroup group = m_functionGroupsByName.get(functionGroupName);

		if (group == null)
		{
			throw new NoSuchFunctionGroupException("Unable to find function-group named " + functionGroupName);
		}

		return group;
	}
}
