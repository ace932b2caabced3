/*
 * Plain string names for privileges. Each value equals the name of a constant registered in
 * TLSPermissionConstant, so it can be passed to TLSPermissionConstant.get or verifyExists to
 * obtain that constant.
 */
package com.drabenix.server.security;

/**
 * Lists fifteen of the registered names; None, Allocate_CacheMemory, Create_Webservice,
 * Send_Message, Receive_Message and Listen have no entry here.
 */
public interface TLSPrivilegeConstant {
	public static final String ADAPTER_MANAGE_PRIVILEGE = "Manage_Adapters";
	public static final String DATASOURCE_MANAGE_PRIVILEGE = "Manage_Datasources";
	public static final String DATABASE_CREATE_PRIVILEGE = "Create_Database";
	public static final String DATABASE_READ_PRIVILEGE = "Read_Database";
	public static final String DATABASE_UPDATE_PRIVILEGE = "Update_Database";
	public static final String DATABASE_DELETE_PRIVILEGE = "Delete_Database";
	public static final String COLLECTION_CREATE_PRIVILEGE = "Create_Collection";
	public static final String COLLECTION_READ_PRIVILEGE = "Read_Collection";
	public static final String COLLECTION_UPDATE_PRIVILEGE = "Update_Collection";
	public static final String COLLECTION_DELETE_PRIVILEGE = "Delete_Collection";
	public static final String DOCUMENT_CREATE_PRIVILEGE = "Create_Document";
	public static final String DOCUMENT_READ_PRIVILEGE = "Read_Document";
	public static final String DOCUMENT_UPDATE_PRIVILEGE = "Update_Document";
	public static final String DOCUMENT_DELETE_PRIVILEGE = "Delete_Document";
	public static final String CUSTOM_FUNCTION_EXECUTE_PRIVILEGE = "Execute_Function";
}
