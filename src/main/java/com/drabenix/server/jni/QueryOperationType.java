/*
 * Integer codes naming the kind of query operation, from 1 to 13, with -1 reserved as the invalid
 * operation code.
 */
package com.drabenix.server.jni;

public interface QueryOperationType
{
	int QUERY_SELECTING_OPERATION = 1;
	int QUERY_INSERTING_OPERATION = 2;
	int QUERY_UPDATING_OPERATION = 3;
	int QUERY_DELETING_OPERATION = 4;
	int QUERY_INSERTING_DPTR = 5;
	int QUERY_DELETING_DPTR = 6;
	int QUERY_INSERTING_CORR = 7;
	int QUERY_DELETING_CORR = 8;
	int QUERY_UPDATING_CORR = 9;
	int QUERY_LOCK = 10;
	int QUERY_UNLOCK = 11;
	int QUERY_OVERWRITING_OPERATION = 12;
	int QUERY_UPDATE_INDEX_OPERATION = 13;
	
	int  QUERY_INVALID_OPERATION = -1;
}
