/*
 * Custom function that creates a named backup descriptor document pointing at a path alias and
 * writes the server backup, all inside one internal transaction. It binds three strings by 0-based
 * index: name, path alias and description. On a publisher server each value is also copied into a
 * redo header, and execute later records the new document's entry id there. Before opening its
 * transaction, execute checks the transaction context, the read-only state, name uniqueness and
 * alias existence. On exit it clears every bound field, so each invocation needs its arguments
 * bound again.
 */
package com.drabenix.server.customfunction.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupNameAlreadyExistsException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.error.server.PathAliasNameNotFoundException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.server.Server;
import com.drabenix.server.backup.BackupManager;
import com.drabenix.server.backup.TLSBackup;
import com.drabenix.server.backup.TLSBackupDescriptor;
import com.drabenix.server.customfunction.AbstractCustomFunctionAdapter;
import com.drabenix.server.dataobjects.BackupDescriptor;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.BackupNameInstanceFactory;
import com.drabenix.server.names.PathAliasNameInstanceFactory;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.BackupRedoHeader;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;

import java.security.AccessControlException;

import org.exolab.castor.types.Time;

public class CreateTLSBackup extends AbstractCustomFunctionAdapter {

	private String m_backupName;

	private String m_pathAliasName;

	private String m_description;

	/**
	 * Marked transient, so Java serialization skips it; it is only built when the server is a
	 * publisher.
	 */
	private transient BackupRedoHeader m_redoHeader;

	/**
	 * The start time given to every new descriptor, parsed by castor's Time in
	 * constructBackupDescriptor.
	 */
	public static final String DEFAULT_STARTTIME = "23:00:00";

	public CreateTLSBackup() {
		m_backupName = null;
		m_pathAliasName = null;
		m_description = null;
		m_redoHeader = null;
	}

	/**
	 * This constructor leaves m_redoHeader at its default of null.
	 */
	public CreateTLSBackup(String backupName, String pathAliasName,
			String description) {
		m_backupName = backupName;
		m_pathAliasName = pathAliasName;
		m_description = description;
	}

	@Override
	public void addStringParameter(QueryRuntime queryRuntime, int index, String value)
			throws TLException {

		switch (index) {
		case 0:
			m_backupName = value;
			// The header is created only at index 0, and indexes 1 and 2 just fill it in, so on a
			// publisher the name must be bound before the other two.
			if (Server.isPublisher()) {
				m_redoHeader = new BackupRedoHeader(RedoConstants.BACKUP_LEVEL, RedoConstants.BACKUP_CREATE);
				m_redoHeader.setBackupName(m_backupName);
			}
			break;
		case 1:
			m_pathAliasName = value;
			if (Server.isPublisher()) {
				m_redoHeader.setPathaliasName(m_pathAliasName);
			}
			break;
		case 2:
			m_description = value;
			if (Server.isPublisher()) {
				m_redoHeader.setDescription(m_description);
			}
			break;
		default:
			CustomFunctionException e = new CustomFunctionException();

			e.setArguments("Invalid index. Expected value = 0, 1, or 2, but found = "
					+ index);

			throw e;
		}
	}

	@Override
	public void execute(QueryRuntime queryRuntime, OutputSequence sequence)
			throws TLException {

		// These checks run before the transaction begins, so their failures need no rollback.
		assertRequestBoundedInTransactionRequired();
		ReplicationImpl.assertIfSystemIsInReadOnlyState();

		// Name uniqueness is checked before the alias, so a duplicate name is reported even when
		// the alias is also unknown.
		validateNonDuplicateBackupName();

		validatePathaliasName();

		try {
			InternalTransactionHandler.getInstance().begin();

			BackupDescriptor desc = constructBackupDescriptor();

			TLSBackupDescriptor backupDesc = new TLSBackupDescriptor(desc);
			// The descriptor is written before the backup inside the same transaction, so a later
			// failure rolls both back.
			backupDesc.write(queryRuntime);

			TLSBackup backup = BackupManager.getInstance().create(queryRuntime);
			backup.write();

			// The descriptor's document id only exists after backupDesc.write, which is why the
			// redo header gets its entry id here.
			if (Server.isPublisher()) {
				m_redoHeader.setInternalEntryId(new InternalEntryId(
						backupDesc.getBackupDocumentId()).toString());
			}

			sequence.storeTypedValue(XSBoolean.TRUE);
			sequence.setComplete();

			// Commit follows the stored result. The deregister and register steps run only after a
			// successful commit, since a failing commit throws into the rollback handlers.
			InternalTransactionHandler.getInstance().commit();

			backup.deRegister();
			backup.register();
		} catch (ClassCastException cce) {
			// Each failure path rolls back. An AccessControlException surfaces as
			// TLSAccessDeniedException, a TLException is rethrown as is, and anything else is
			// wrapped in a TLException.
			InternalTransactionHandler.getInstance().rollback();
			throw new TLException(cce);
		} catch (TLException tle) {
			InternalTransactionHandler.getInstance().rollback();
			throw tle;
		} catch (AccessControlException ace) {
			InternalTransactionHandler.getInstance().rollback();
			throw new TLSAccessDeniedException();
		} catch (Throwable t) {
			InternalTransactionHandler.getInstance().rollback();
			throw new TLException(t);
		} finally {
			// Runs on success and failure alike, so no argument or header carries over into the
			// next invocation.
			m_redoHeader = null;
			m_backupName = null;
			m_pathAliasName = null;
			m_description = null;
		}

	}

	private void validatePathaliasName() throws TLException {
		// A path alias name with no associated id counts as not found.
		if (!PathAliasNameInstanceFactory.getName(m_pathAliasName).hasAssocatedId()) {
			PathAliasNameNotFoundException pathaliasNotFoundEx = new PathAliasNameNotFoundException(
					m_pathAliasName);
			pathaliasNotFoundEx.setArguments(m_pathAliasName);
			throw pathaliasNotFoundEx;
		}

	}

	private void validateNonDuplicateBackupName() throws TLException {
		if (BackupNameInstanceFactory.getInstance().getName(m_backupName).hasAssocatedId()) {
			BackupNameAlreadyExistsException e = new BackupNameAlreadyExistsException();
			e.setArguments(m_backupName);
			throw e;
		}
	}

	private BackupDescriptor constructBackupDescriptor() throws TLException {
		BackupDescriptor backupDesc = new BackupDescriptor();
		backupDesc.setName(m_backupName);
		backupDesc.setPathAlias(m_pathAliasName);
		backupDesc.setDescription(m_description);
		try {
			// Any parse failure from Time is wrapped in a TLException.
			backupDesc.setStartTime(new Time(DEFAULT_STARTTIME));
		} catch (Exception ctse) {
			throw new TLException(ctse);
		}

		return backupDesc;

	}
}
