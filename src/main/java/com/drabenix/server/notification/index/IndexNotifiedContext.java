/*
 * Carries one index notification's task state, native exception and error codes, and the info
 * array; the array reference is stored as given, so later changes to its elements show through.
 */
package com.drabenix.server.notification.index;

public class IndexNotifiedContext 
{
	final int m_taskState;
	final int m_exceptionCode;
	final int m_errorCode;
	final String m_info[];
	
	
	IndexNotifiedContext(int taskState, int exceptionCode, int errorCode, String info[])
	{
		m_taskState = taskState;
		m_exceptionCode = exceptionCode;
		m_errorCode = errorCode;
		m_info = info;
	}
	
	int getTaskState() { return m_taskState; }
	int getExceptionCode() { return m_exceptionCode; }
	int getErrorCode() { return m_errorCode; }
	String[] getInfo() { return m_info; }
}
