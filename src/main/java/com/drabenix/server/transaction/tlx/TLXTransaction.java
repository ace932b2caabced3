/*
 * Declares what one transaction on the query engine offers. This covers its two-phase steps
 * (prepare, commit and rollback), and enlisting and de-enlisting queries of three kinds: native,
 * extended and extended join. It also reads back the enlisted query of each kind and exposes the
 * transaction's status, timeout, handle and release.
 */
package com.drabenix.server.transaction.tlx;

import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.status.BaseStatus;
import com.drabenix.xquery.tlx.jni.JXJoinQuery;
import com.drabenix.xquery.tlx.jni.JXQuery;

import javax.transaction.SystemException;

public interface TLXTransaction {

	void commit() throws TLXAException, SystemException;

	/**
	 * Each enlist variant takes a data model version and a query handle; only this native form
	 * also takes the synchWithDS flag.
	 */
	void enlist(int dataModelVersionNumber, long aQueryHandle, boolean synchWithDS)
			throws TLXAException, SystemException;

	void enlistExtensionQuery(int dataModelVersionNumber, long aQueryHandle)
			throws TLXAException, SystemException;
	
	void enlistExtensionJoinQuery(int dataModelVersionNumber, long aQueryHandle)
			throws TLXAException, SystemException;

	void deenlist(TLXNativeQuery query) throws TLXAException, SystemException;

	void deenlist(JXQuery query) throws TLXAException, SystemException;
	
	void deenlist(JXJoinQuery query) throws TLXAException, SystemException;
	
	TLXNativeQuery getEnlistedQuery() throws TLXAException;
	
	JXQuery getEnlistedExtendedQuery() throws TLXAException;
	
	JXJoinQuery getEnlistedExtendedJoinQuery() throws TLXAException;
	
	void prepare() throws TLXAException, SystemException;

	void rollback() throws TLXAException, SystemException;
	
	int getTransactionTimeOut();

	BaseStatus getCurrentStatus();

	long getHandle();

	void release();
	
	void setCurrentStatus(BaseStatus currentStatus);

}
