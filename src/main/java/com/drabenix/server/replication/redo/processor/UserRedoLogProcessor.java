/*
 * Replays user-administration redo entries by calling a new TLSAdministrative with fields from a
 * UserRedoHeader. The operation type selects create, alter, drop, add groups or remove groups.
 * Only createUser and dropUser receive the query runtime. Any TLException in the try is rewrapped
 * with the user's name and the operation type.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToProcessRedoException;
import com.drabenix.error.server.UserRedoLogProcessorException;
import com.drabenix.server.admin.TLSAdministrative;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.UserRedoHeader;
import com.drabenix.xquery.QueryRuntime;

/**
 * Handles entries whose header is a UserRedoHeader; the constructor accepts only that class.
 */
public class UserRedoLogProcessor extends AbstractRedoLogProcessor
{
    /**
     * Constructor for UserRedoLogProcessor.
     * @param userStatement the statement
     * @param header the redo log entry header
     */
    public UserRedoLogProcessor(String userStatement, UserRedoHeader header)
    {
        super(userStatement, header);
    }

    /**
     * @see com.drabenix.server.replication.redo.processor.AbstractRedoLogProcessor#execute(QueryRuntime)
     */
    public void execute(QueryRuntime queryRuntime) throws TLException
    {
        try
        {
            // A new TLSAdministrative is made for each replayed entry. The header cast sits inside
            // the try, but a ClassCastException is not a TLException and would escape unwrapped.
            TLSAdministrative administrative = new TLSAdministrative();
            UserRedoHeader redoLogEntryHeader = (UserRedoHeader)m_logEntryHeader;
            
            switch (m_operationType)
            {
                case RedoConstants.CREATE: // create user
                    // Besides the header fields, createUser receives the entry's internal id from
                    // the base class and the user's internal id from the header. The fifth
                    // argument is always false.
                    administrative.createUser
                    (
                        queryRuntime,
                        redoLogEntryHeader.getUserId(),
                        redoLogEntryHeader.getName(),
                        redoLogEntryHeader.getPassword(),
                        false,
                        redoLogEntryHeader.getDefaultDatabase(),
                        redoLogEntryHeader.isLocked(),
                        redoLogEntryHeader.getLocale(),
                        redoLogEntryHeader.getGroups(), 
                        getInternalEntryId(), 
                        redoLogEntryHeader.getUserInternalId()
                    );
                    break;
                case RedoConstants.UPDATE: // alter user
                    // alterUser takes no runtime and no groups; groups change only through the add
                    // and remove cases.
                    administrative.alterUser
                    (
                        redoLogEntryHeader.getUserId(),
                        redoLogEntryHeader.getName(),
                        redoLogEntryHeader.getPassword(),
                        redoLogEntryHeader.getDefaultDatabase(),
                        redoLogEntryHeader.isLocked(),
                        redoLogEntryHeader.getLocale()
                    );
                    break;
                case RedoConstants.DELETE: // drop user
                    // Dropping needs only the runtime and the user id.
                    administrative.dropUser
                    (
                        queryRuntime,
                        redoLogEntryHeader.getUserId()
                    );
                    break;
                case RedoConstants.ADD_GROUP_TO_USER: // add groups to user
                    administrative.addGroupsToUser
                    (
                        redoLogEntryHeader.getUserId(),
                        redoLogEntryHeader.getGroups()
                    );
                    break;
                case RedoConstants.REMOVE_GROUP_FROM_USER: // remove groups from user
                    administrative.removeGroupsFromUser
                    (
                        redoLogEntryHeader.getUserId(),
                        redoLogEntryHeader.getGroups()
                    );
                    break;
                default:
                    {
                        // With assertions enabled an AssertionError escapes the catch below.
                        // Otherwise the unknown type is attached as a decimal string.
                        assert false : "warning: unrecognized the user operation type: " + m_operationType;
                        UnableToProcessRedoException ue = new UnableToProcessRedoException();
                        ue.setArguments(Integer.toString(m_operationType));
                        throw ue;
                    }
            }

        }
        catch (TLException te)
        {
            // The user is named in the error by the header's name, not by the user id.
            UserRedoLogProcessorException ex = new UserRedoLogProcessorException(te);
            ex.setArguments(getUserName(),m_operationType);            
            throw ex;
        }        
    }

    /**
     * Read only by execute's catch; it re-casts the header, which already succeeded in the try
     * unless that cast was the failure.
     */
    private String getUserName()
    {
        return ((UserRedoHeader)m_logEntryHeader).getName();
    }

}
