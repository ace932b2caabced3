/*
 * Exposes the list of transactions as one admin queriable under TRANSACTIONS_URI, backed by
 * ListTransactionsProvider; single transactions cannot be fetched.
 */
package com.drabenix.server.admin;

import com.drabenix.server.transaction.ListTransactionsProvider;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericQueriable;

/**
 * This class provides administrative functions for transactions
 *
 */
public class TransactionAdminFunctions implements AdminFunctions
{
    public Queriable getDocument ( final QueryRuntime runtime,
                                   final AdminURL url )
        throws AdminOperationException
    {
        // This is an unchecked exception, not the declared AdminOperationException, so callers
        // that catch only the declared type do not handle it.
        throw new UnsupportedOperationException("retrieving a single transaction is not supported");
    }
    
  
    public Queriable listDocuments( QueryRuntime runtime )
        throws AdminOperationException
    {
        try
        {
            return new GenericQueriable( TRANSACTIONS_URI,
                                         new ListTransactionsProvider() );
        }
        catch (Exception e )
        {
            // Wraps any failure building the provider or queriable, keeping the cause.
            throw new AdminOperationException( "Unable to generate list of transactions",e );
        }
    }
}
