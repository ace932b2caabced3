/*
 * Identifies a database by its name, with no parent id. Non-internal ids resolve their Name
 * through DatabaseInstanceFactory, turning DatabaseErrorException into
 * DatabaseNameNotFoundException with the id as argument.
 */
package com.drabenix.server.names;

import com.drabenix.error.server.DatabaseErrorException;
import com.drabenix.error.server.DatabaseNameNotFoundException;
import com.drabenix.error.server.NameLookupException;
import com.drabenix.server.database.DatabaseInstanceFactory;

public class DatabaseId extends AbstractId
{
    public DatabaseId(String dbName)
    {
        this(dbName, false);
    }

    public DatabaseId(String dbName, boolean isInternal)
    {
        super(NO_ID, dbName);
        m_isInternal = isInternal;
    }

    @Override
    public Name getAssociatedName() throws NameLookupException
    {
        Name result = Name.NO_NAME;

        // Internal ids skip the lookup and report Name.NO_NAME.
        if (!m_isInternal) {
            try {
                result = DatabaseInstanceFactory.getInstance().getDatabase(this).getName();
            } catch(DatabaseErrorException e) {
                DatabaseNameNotFoundException ex = new DatabaseNameNotFoundException(e);
                ex.setArguments(getId());
                throw ex;
            }
        }

        return result;
    }

    /**
     * Set once per instance; both shared constants below pass false, so they also resolve through
     * the database factory.
     */
    private final boolean m_isInternal;

    public static final DatabaseId DM_DATABASE = new DatabaseId("dm");
    public static final DatabaseId ADMIN_DATABASE = new DatabaseId("admin");
}
