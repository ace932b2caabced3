/*
 * Replays database redo entries: create, drop and alter are passed to TLSAdministrative using
 * names from the header. Any TLException, including the one raised for an unknown type, is wrapped
 * in DatabaseRedoLogProcessorException along with the entry id and the operation type.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToProcessRedoException;
import com.drabenix.error.server.DatabaseRedoLogProcessorException;
import com.drabenix.server.admin.TLSAdministrative;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.DatabaseRedoHeader;
import com.drabenix.xquery.QueryRuntime;

public class DatabaseRedoLogProcessor extends AbstractRedoLogProcessor {


    /**
     * Constructs the database redo processor.
     *
     * @param urn
     * @param entryHeader
     */
    public DatabaseRedoLogProcessor(String urn, DatabaseRedoHeader entryHeader) {
        super(urn, entryHeader);
    }

	/**
     * Executes the redo log
     *
	 * @param queryRuntime
	 * @throws com.drabenix.error.TLException
	 */
    public void execute(QueryRuntime queryRuntime) throws TLException {
	    try {
			TLSAdministrative tlsAdministrative = new TLSAdministrative();
			DatabaseRedoHeader entryHeader = (DatabaseRedoHeader) m_logEntryHeader;
	        switch (m_operationType) {

	            // Create passes the database id from the logged entry id, so the new database gets
	            // the id recorded in the log.
	            case RedoConstants.CREATE: // create database
					tlsAdministrative.createDatabase(queryRuntime,
							entryHeader.getDatabaseName(),
							entryHeader.getDescription(),
							getInternalEntryId().getDatabaseId().getId());
	                break;

	            // Drop identifies the database only by the name in the header.
	            case RedoConstants.DELETE: // drop database
					tlsAdministrative.dropDatabase(queryRuntime,
							entryHeader.getDatabaseName());
	                break;

	            // Alter renames the database from the header's name to its new name and also
	            // updates the description.
	            case RedoConstants.UPDATE: // alter database
					tlsAdministrative.alterDatabase(queryRuntime,
							entryHeader.getDatabaseName(),
							entryHeader.getDatabaseNewName(),
							entryHeader.getDescription());
	                break;

	            default:
	                assert(false) : "warning: unrecognized the database operation type: " + m_operationType;
	                UnableToProcessRedoException exception = new UnableToProcessRedoException();
                    exception.setArguments( Integer.toString(m_operationType));
                    throw exception;
	        }
		 }
		catch( TLException tle )
		 {
			 // The entry id is read again for the message; the original error is kept as the
			 // cause.
			 DatabaseRedoLogProcessorException exception = new DatabaseRedoLogProcessorException( tle );
			 exception.setArguments( getInternalEntryId().toString(), m_operationType );
			 throw exception;
		 }

    }

}
