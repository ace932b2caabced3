/*
 * Replays backup redo entries on this server. Create and alter both go through persist, which
 * writes the backup descriptor, URIs and schedule inside one internal transaction, commits it, and
 * only then registers the new schedule again. Drop deregisters the backup and deletes it inside
 * its own transaction. execute catches any TLException, logs it to the redo logger, calls rollback
 * on the internal transaction and rethrows it wrapped with the backup tag and operation type.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToProcessRedoException;
import com.drabenix.error.server.BackupCommitException;
import com.drabenix.error.server.BackupLoadException;
import com.drabenix.error.server.BackupNameAlreadyExistsException;
import com.drabenix.error.server.BackupNotFoundException;
import com.drabenix.error.server.BackupRedoLogProcessorException;
import com.drabenix.error.server.ScheduleValidationException;
import com.drabenix.server.Server;
import com.drabenix.server.backup.BackupManager;
import com.drabenix.server.backup.BackupRestoreFunctions;
import com.drabenix.server.backup.TLSBackup;
import com.drabenix.server.backup.TLSBackupDescriptor;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.BackupDescriptor;
import com.drabenix.server.dataobjects.PolicyScheduleType;
import com.drabenix.server.datasources.AbstractNativeDataSource;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.NameValidation;
import com.drabenix.server.names.PathAliasNameInstanceFactory;
import com.drabenix.server.pathalias.PathAlias;
import com.drabenix.server.replication.log.RedoLogger;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.BackupRedoHeader;
import com.drabenix.server.schedule.Schedule;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.util.scheduler.SchedulerException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * This class processes backup related redo log entries
 */
public class BackupRedoLogProcessor extends AbstractRedoLogProcessor
{
	/**
	 * The same object as m_logEntryHeader, cast once so every helper can read backup fields.
	 */
	private BackupRedoHeader m_backupHeader;
	public BackupRedoLogProcessor(String entryId, BackupRedoHeader header)
	{
		super(entryId, header);
		m_backupHeader = (BackupRedoHeader)m_logEntryHeader;
	}

	/**
	 * Any TLException from an operation is logged to the redo logger, and the internal transaction
	 * the operation began is rolled back. It is then wrapped with the backup tag and operation type.
	 */
	public void execute(QueryRuntime rt) throws TLException
	{
		// Starts at zero so the wrapped exception still has a tag value if reading the header
		// fails.
		long backupTag = 0L;
    	try
    	{
    		backupTag = ((BackupRedoHeader)m_logEntryHeader).getBackupTag();
    		switch( m_operationType )
    		{
    			// A create entry whose alter flag is set loads the existing descriptor, the same
    			// as BACKUP_ALTER.
    			case RedoConstants.BACKUP_CREATE: // create, or alter when the header's alter flag is set
    				if (m_backupHeader.isAlter())
    					alter(rt);
    				else
    					create(rt);
    				break;
				case RedoConstants.BACKUP_START:
				case RedoConstants.BACKUP_COMPLETION:
					// nothing to redo for these operations
					break;
    			case RedoConstants.BACKUP_ALTER: // alter
    				alter(rt);
    				break;
    			case RedoConstants.BACKUP_DROP: // drop
    				drop(rt);
    				break;
    			default:
    				// The assertion only runs with assertions enabled; otherwise the exception
    				// below carries the unknown type.
    				assert( false ) : "warning: unrecognized the backup operation type: " + m_operationType;
    				UnableToProcessRedoException exception = new UnableToProcessRedoException();
    				exception.setArguments( Integer.toString(m_operationType));
    				throw exception;
    		}
    	}
		catch( TLException tle )
		{
			RedoLogger.getInstance().logError( tle.getMessage() );
			InternalTransactionHandler.getInstance().rollback();
			BackupRedoLogProcessorException exception = new BackupRedoLogProcessorException( tle );
			exception.setArguments( backupTag, m_operationType );
			throw exception;
		}
	}

	/**
	 * The admin check runs before the transaction begins, so a permission failure leaves no
	 * transaction open.
	 */
	private void drop(QueryRuntime rt) throws TLException
	{
		// drop the backup, must be admin user
		BackupRestoreFunctions.checkAdminPermission();

		InternalTransactionHandler tHandler = InternalTransactionHandler.getInstance();
		tHandler.begin();
		TLSBackup backup = getBackup(rt, m_backupHeader.getBackupName());
		// "de-register" before deletion
		backup.deRegister();
		backup.delete();
		// Each of the three commit failures is wrapped the same way, as a BackupCommitException.
		try
		{
			tHandler.commit();
		}
		catch (javax.transaction.RollbackException e)
		{
			throw new BackupCommitException(e);
		}
		catch (javax.transaction.HeuristicMixedException e)
		{
			throw new BackupCommitException(e);
		}
		catch (javax.transaction.HeuristicRollbackException e)
		{
			throw new BackupCommitException(e);
		}
	}

	private void alter(QueryRuntime rt) throws TLException
	{
		persist(rt, true);
	}

	private void create(QueryRuntime rt) throws TLException
	{
		persist(rt, false);
	}

	/**
	 * Steps run in this order: permission check, begin, descriptor write, backup load, URI and
	 * schedule updates, backup write, commit, and last of all re-registration of the schedule.
	 * isAlter picks between loading the existing descriptor and creating a new one.
	 */
	private void persist(QueryRuntime rt, boolean isAlter) throws TLException
	{
		// alter or create the backup, must be admin user
		BackupRestoreFunctions.checkAdminPermission();

		InternalTransactionHandler tHandler = InternalTransactionHandler.getInstance();
		tHandler.begin();
	    // Only the create branch uses this empty descriptor.
	    BackupDescriptor backupDescriptor = new BackupDescriptor();

		String targetBackupName = m_backupHeader.getBackupName();
		TLSBackupDescriptor descriptor = null;
		if (isAlter)
		{
			// get the backup descriptor
			descriptor = new TLSBackupDescriptor(rt, new DocumentId(CollectionId.BACKUP_COLLECTION, targetBackupName));
		}
		else
		{
			// On create an existing backup with the same name is rejected with
			// BackupNameAlreadyExistsException.
			descriptor = new TLSBackupDescriptor(backupDescriptor, targetBackupName);
			// make sure the backup doesn't already exist
			if (descriptor.exists(rt))
			{
				throw new BackupNameAlreadyExistsException(targetBackupName);
			}
		}

		// set backup name
		descriptor.setName(targetBackupName);
		
		// set backup description
		String backupDescription = m_backupHeader.getBackupDescription();
		// A null description leaves the stored one as it is, so an alter can omit it.
		if(backupDescription != null)
			descriptor.setDescription(backupDescription);

		// set path alias if specified
		String pathaliasName = m_backupHeader.getPathaliasName();
		if(pathaliasName != null)
		{
			// make sure the instance to be passed to the
			// getName method is a valid pathalias name
			NameValidation.getInstance().validate( "pathalias", pathaliasName );
			// Built only for whatever check its construction performs; the PathAlias object is not
			// kept.
			new PathAlias( rt, PathAliasNameInstanceFactory.getName(pathaliasName));
			descriptor.setPathAlias(pathaliasName);
		} else {
			// set the path alias to null, if it was being unset
			String oldPathAlias = descriptor.getPathAlias();
			// A null alias in the header clears an existing non-empty alias; if none is stored,
			// nothing changes.
			if (oldPathAlias != null && oldPathAlias.length() > 0) {
				descriptor.setPathAlias(null);
			}
		}
		
		// The descriptor is written in the current transaction before the backup is loaded by name
		// below.
		descriptor.write(rt);

		TLSBackup backup = getBackup(rt, targetBackupName);
		// update backup uris if specified
		InputSequence backupUris = m_backupHeader.getUris();
		// A null or empty URI sequence keeps the backup's current URIs.
		if ((backupUris != null) && (!backupUris.isEmpty()))
		{
			// The URIs are built, then validated, then stripped of overlaps, and then copied into
			// an array for setUri.
			List uriList = BackupRestoreFunctions.buildURIList(rt, backupUris);

			uriList = BackupRestoreFunctions.validateURIs(rt, uriList);
			uriList = BackupRestoreFunctions.eliminateOverlapURIs(uriList);
			String[] uriArray = new String[uriList.size()];
			uriArray = (String[]) uriList.toArray(uriArray);

			backup.setUri(uriArray);
		}

		// set schedule if specified
		boolean isRescheduled = false;
		InputSequence schedule = m_backupHeader.getSchedule();
		// A null or empty schedule leaves the current schedule in place, and isRescheduled stays
		// false.
		if ((schedule != null) && (!schedule.isEmpty()))
		{
			PolicyScheduleType[] policies = null;
			try
			{
				// Schedule validation and marshal errors are logged and become
				// ScheduleValidationException with a prefixed message. A TLException becomes one
				// with its own message, and any other exception is wrapped in a plain TLException.
				policies = Schedule.getSchedule(schedule, true);
			}
			catch (ValidationException e)
			{
				String msg = "Schedule validation error: " + e.getMessage();
				TraceLogMessage.error(msg, e);
				ScheduleValidationException exception = new ScheduleValidationException(e);
	            exception.setArguments(msg);
	            throw exception;
			}
			catch (MarshalException e)
			{
				String msg = "Schedule marshal error: " + e.getMessage();
				TraceLogMessage.error(msg, e);
				ScheduleValidationException exception = new ScheduleValidationException(e);
	            exception.setArguments(msg);
	            throw exception;
			}
			catch (TLException e)
			{
				ScheduleValidationException exception = new ScheduleValidationException(e);
				exception.setArguments(e.getMessage());
				throw exception;
			}
			catch (Exception e)
			{
				throw new TLException(e);
			}

			BackupRestoreFunctions.setSchedule(backup, policies);
			isRescheduled = true;
		}

		// The backup is written before commit so that its URI and schedule changes are in the same
		// transaction as the descriptor.
		backup.write();
		// commit the transaction before re-registering the schedule
		try
		{
			tHandler.commit();
		}
		catch (RollbackException e)
		{
			throw new BackupCommitException(e);
		}
		catch (HeuristicMixedException e)
		{
			throw new BackupCommitException(e);
		}
		catch (HeuristicRollbackException e)
		{
			throw new BackupCommitException(e);
		}

		// Registration runs after commit. A SchedulerException here is raised after the data has
		// already been committed.
		if (isRescheduled)
		{
			// "de-register" then "register"
			backup.deRegister();
	        try
	        {
				backup.register();
	        }
	        catch( SchedulerException e )
	        {
	    		ScheduleValidationException exception = new ScheduleValidationException(e);
	    		exception.setArguments(e.getMessage());
	    		throw exception;
	        }
		}
	}

	/**
	 * A BackupLoadException is turned into BackupNotFoundException, with the requested name as its
	 * argument.
	 */
	private TLSBackup getBackup(QueryRuntime rt, String name) throws TLException, BackupNotFoundException
	{
		TLSBackup backup = null;
		try
		{
			backup = BackupManager.getInstance().create(rt, name, getBackupPathaliasName());
		}
		catch (BackupLoadException e)
		{
			BackupNotFoundException nfe = new BackupNotFoundException();
			nfe.setArguments(name);
			throw nfe;
		}
		return backup;
	}
	
	private String getBackupPathaliasName() throws TLException
	{
		// The last path segment of the data source's backup location; "/data/backups/bk1" gives
		// "bk1", and a location with no '/' is returned whole.
		String backupLocation = ((AbstractNativeDataSource)Server.getDatasource(m_backupHeader.getDataSourceName()).getDelegatingDataSource()).getBackupLocation();
			int lastSepIdx = backupLocation.lastIndexOf('/');
			return backupLocation.substring(lastSepIdx + 1);
	}
}
