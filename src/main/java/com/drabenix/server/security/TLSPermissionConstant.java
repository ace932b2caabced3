/*
 * A registry of named permission constants, with one shared instance per name and a sequential id
 * for each. Instances are made only through add, which looks the name up in a static map and
 * creates and registers a constant only when the name is absent. get and verifyExists read the
 * same map; for an unknown name get returns null and verifyExists throws
 * InvalidPrivilegeException. The methods that touch the map and the counter are synchronized on
 * the class, so a name registered later at run time gets the next id.
 */
package com.drabenix.server.security;

import com.drabenix.error.TLException;
import com.drabenix.error.server.InvalidPrivilegeException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

final public class TLSPermissionConstant implements Serializable {
	// Declared before the constants so that add() can use them during static initialization
	private static int counter = 0;
	private static final Map PERMISSIONS = new HashMap();

	/**
	 * Registered first, so its id is 0; the constants below get ids 1 through 20 in declaration
	 * order, ending with Listen at 20.
	 */
	public static final TLSPermissionConstant NONE_PERMISSION = add("None");
	
	public static final TLSPermissionConstant ADAPTER_MANAGE_PERMISSION = add("Manage_Adapters");
	public static final TLSPermissionConstant DATASOURCE_MANAGE_PERMISSION = add("Manage_Datasources");
	public static final TLSPermissionConstant DATABASE_CREATE_PERMISSION = add("Create_Database");
	public static final TLSPermissionConstant DATABASE_READ_PERMISSION = add("Read_Database");
	public static final TLSPermissionConstant DATABASE_UPDATE_PERMISSION = add("Update_Database");
	public static final TLSPermissionConstant DATABASE_DELETE_PERMISSION = add("Delete_Database");
	public static final TLSPermissionConstant COLLECTION_CREATE_PERMISSION = add("Create_Collection");
	public static final TLSPermissionConstant COLLECTION_READ_PERMISSION = add("Read_Collection");
	public static final TLSPermissionConstant COLLECTION_UPDATE_PERMISSION = add("Update_Collection");
	public static final TLSPermissionConstant COLLECTION_DELETE_PERMISSION = add("Delete_Collection");
	public static final TLSPermissionConstant DOCUMENT_CREATE_PERMISSION = add("Create_Document");
	public static final TLSPermissionConstant DOCUMENT_READ_PERMISSION = add("Read_Document");
	public static final TLSPermissionConstant DOCUMENT_UPDATE_PERMISSION = add("Update_Document");
	public static final TLSPermissionConstant DOCUMENT_DELETE_PERMISSION = add("Delete_Document");
	public static final TLSPermissionConstant CUSTOM_FUNCTION_EXECUTE_PERMISSION = add("Execute_Function");
	public static final TLSPermissionConstant MEMORY_RESIDENT_PERMISSION = add("Allocate_CacheMemory");
	public static final TLSPermissionConstant CREATE_WEBSERVICE_PERMISSION = add("Create_Webservice");
	public static final TLSPermissionConstant SEND_MESSAGE_PERMISSION = add("Send_Message");
	public static final TLSPermissionConstant RECEIVE_MESSAGE_PERMISSION = add("Receive_Message");
        public static final TLSPermissionConstant LISTEN_PERMISSION = add("Listen");

	private final int m_uniqueId;
	private final String m_name;
 
	private TLSPermissionConstant(int uniqueId, String permissionConstant) {
		m_uniqueId = uniqueId;
		m_name = permissionConstant; 
	}

	/**
	 * Overloads Object.equals rather than overriding it, so comparing two constants with equals
	 * falls back to identity.
	 */
	public final boolean equals(String name) {
		return m_name.equals(name);
	}
	
	public final int getUniqueId() {
		return m_uniqueId;
	}
	
	public final String getName() {
		return m_name;
	}
	
	/**
	 * Returns null for an unregistered name, where verifyExists throws instead.
	 */
	public synchronized static TLSPermissionConstant get(String permissionConstantName) {
		return (TLSPermissionConstant) PERMISSIONS.get(permissionConstantName);
	}

	public synchronized static TLSPermissionConstant verifyExists(String privilegeName) throws TLException {
		TLSPermissionConstant constant = (TLSPermissionConstant)PERMISSIONS.get(privilegeName);
		if( constant == null )
			throw new InvalidPrivilegeException(privilegeName);
			
		return constant;
	}

	/**
	 * Calling add twice with the same name returns the first instance and leaves counter
	 * unchanged, so the ids have no gaps. For example, after None, adding "Manage_Adapters" gives
	 * id 1, and adding it again returns that same constant with id 1.
	 */
	public static synchronized TLSPermissionConstant add(String permissionConstantName) {
		TLSPermissionConstant permission = (TLSPermissionConstant) PERMISSIONS.get(permissionConstantName);
		if (permission == null) {
			permission = new TLSPermissionConstant(counter, permissionConstantName);
			counter++;
			PERMISSIONS.put(permissionConstantName, permission);
		}
			
		return permission;
	}
	
	public String toString() {
		return m_name;
	}
}
