/*
 * Lists and reads user documents through AbstractAdminFunctions. This subclass supplies the user
 * collection id and a stored procedure that fetches a user's contents by name. Before each listing
 * it sets a user filter selector built from the caller's runtime, then runs the listing under the
 * server runtime.
 */
package com.drabenix.server.admin;

import com.drabenix.error.TLException;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.query.filter.UserFilterSelector;
import com.drabenix.server.query.storedprocedures.RetrieveUserContentsByNameProcedure;
import com.drabenix.server.query.storedprocedures.StoredProcedure;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;

/**
 * This class defines the admin functions for users
 *
 */
public class UserAdminFunctions  extends AbstractAdminFunctions
{
    /**
     * Default constructor just calls the superclass's constructor.
     */
    public UserAdminFunctions()
    {
    }

    public Queriable listDocuments( QueryRuntime runtime )
            throws AdminOperationException
    {
        try
        {
            // The selector is set on this instance before the superclass listing runs, so each
            // listing call replaces the filter left by the previous one.
            setFilterSelector( new UserFilterSelector( runtime ) );
        }
        catch(TLException e)
        {
            // A TLException from building the filter is wrapped with its cause, and no listing is
            // attempted.
            throw new AdminOperationException("Failed at UserAdminFunctions.setFilterSelector()",
                                              e);
        }

        // The filter is built from the caller's runtime; the listing runs with the server runtime
        return super.listDocuments( ServerRuntime.getInstance() );
    }

    protected StoredProcedure getStoredProcedureForRetrievingDocumentContents(
                                                                    String documentName)
        throws AdminOperationException
    {
        // A new procedure is built for each request, using the document name exactly as given.
        return new RetrieveUserContentsByNameProcedure(documentName);
    }

    protected CollectionId getAdminDocumentCollectionId()
            throws AdminOperationException
    {
        // Places user admin documents in the user collection.
        return CollectionId.USER_COLLECTION;
    }
}
