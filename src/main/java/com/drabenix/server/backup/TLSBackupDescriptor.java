/*
 * Holds one BackupDescriptor data object and moves it between memory and its XML document in the
 * backup collection. An instance is either loaded from an existing document (the Id constructor
 * calls load) or created in memory with a file name. For an in-memory instance the first write
 * inserts a new document and every later write updates it. Both read and write serialize through
 * writeDescriptorToOutputSequence, which marshals the object as UTF-8 into a writer filter.
 * Schedules receive a default status when set or added, and register hands the active ones to the
 * BackupScheduler under m_backupId.
 */
package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupErrorException;
import com.drabenix.error.server.BackupLoadException;
import com.drabenix.error.server.BackupWriteException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.server.Server;
import com.drabenix.server.TLSQueriable;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.database.filters.PipeOutputStream;
import com.drabenix.server.dataobjects.BackupDescriptor;
import com.drabenix.server.dataobjects.BackupLogType;
import com.drabenix.server.dataobjects.PolicyScheduleType;
import com.drabenix.server.dataobjects.Recurs;
import com.drabenix.server.dataobjects.types.ScheduleStatusType;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.DataSourceFileParameters;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.io.NodeOutputSequenceBridge;
import com.drabenix.server.io.WriterFilter;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.util.io.IO;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.QueryIOException;

import java.io.OutputStreamWriter;
import java.util.Date;

import org.exolab.castor.types.Time;

public class TLSBackupDescriptor
{
	private BackupDescriptor m_backupDescriptor;

	public static final String DEFAULT_BACKUP_DOCUMENT_NAME = "backup";
	private Id m_backupDocumentId;
	/**
	 * True only between in-memory construction and the first write; it selects insert rather than
	 * update in write().
	 */
	private boolean m_onCreation;
	private String m_backupId; // id used to register schedules

	public TLSBackupDescriptor(final QueryRuntime queryRuntime) throws BackupLoadException
	{
		this (queryRuntime, Id.NO_ID);
	}

	public TLSBackupDescriptor(final QueryRuntime queryRuntime, final Id backupDocumentId)
			throws BackupLoadException
	{
		try
		{
			// Id.NO_ID is replaced by the default "backup" document, so loading always targets a
			// concrete document.
			m_backupDocumentId = (backupDocumentId == Id.NO_ID) ? new DocumentId(CollectionId.BACKUP_COLLECTION,
					DEFAULT_BACKUP_DOCUMENT_NAME) : backupDocumentId;
		}
		catch (final IdCreationException e)
		{
			throw new BackupLoadException(DEFAULT_BACKUP_DOCUMENT_NAME);
		}

		// load() throws if the document is missing or unmarshals to null, so a constructed
		// instance always has a descriptor.
		load(queryRuntime);
		m_onCreation = false;

		// the backup id is the id of the backup document
		m_backupId = m_backupDocumentId.getId();
	}

	public TLSBackupDescriptor(BackupDescriptor backupDescriptor)
	{
		this (backupDescriptor, null);
	}

	/**
	 * If this backup decriptor was not yet saved in repository, store it in this memory.
	 * 
	 * @param backupDescriptor
	 * @param filename
	 */
	public TLSBackupDescriptor(BackupDescriptor backupDescriptor, String filename)
	{
		// The document id stays unset until write() derives it from the file name, or from the
		// inserted entry when the name is null.
		m_backupDocumentId = Id.NO_ID;
		m_backupDescriptor = backupDescriptor;
		m_backupId = filename;
		m_onCreation = true;
	}

	public BackupDescriptor getBackupDescriptor()
	{
		return m_backupDescriptor;
	}

	public String getName()
	{
		return m_backupDescriptor.getName();
	}

	public String getPathAlias()
	{
		return m_backupDescriptor.getPathAlias();
	}

	public boolean exists(final QueryRuntime queryRuntime, String backupId) throws TLException
	{
		// Checks whether a document named backupId exists in the backup collection, independently
		// of this instance's own document id.
		final DocumentId documentId = new DocumentId(CollectionId.BACKUP_COLLECTION, backupId);
		Collection collection = CollectionInstanceFactory.getCollection(CollectionId.BACKUP_COLLECTION);
		return collection.documentExists(queryRuntime, documentId);
	}

	public boolean exists(final QueryRuntime queryRuntime) throws TLException
	{
		return exists(queryRuntime, m_backupId);
	}

	/******************************************************************************************************
	 * 
	 * load() is the typical place where the backup descriptor object is created.
	 * 
	 ******************************************************************************************************/
	public void load(final QueryRuntime queryRuntime) throws BackupLoadException
	{
		DataSourceFile source = null;

		try
		{
			source = CollectionInstanceFactory.getCollection(CollectionId.BACKUP_COLLECTION)
					.openFile(queryRuntime, m_backupDocumentId);
			m_backupDescriptor = source.unmarshall(BackupDescriptor.class);
		}
		catch (final QueryIOException e)
		{
			// This error code is reported with only the document id; every other query I/O error
			// keeps its cause.
			if (e.getCode().equals("xq-dynamic-40003"))
			{
				final BackupLoadException exception = new BackupLoadException(m_backupDocumentId.toString());

				throw exception;
			}
			else
			{
				throw new BackupLoadException(e);
			}
		}
		catch (Exception e)
		{
			throw new BackupLoadException(e);
		}
		finally
		{
			// The file is closed on every path, including after a failed unmarshal.
			if (source != null)
				source.close(queryRuntime);
		}

		// An unmarshal that yields no object is treated as a load failure for this document.
		if (m_backupDescriptor == null)
		{
			final BackupLoadException exception = new BackupLoadException(m_backupDocumentId.toString());

			throw exception;
		}
	}

	/******************************************************************************************************
	 * 
	 * read() writes an xml representation of the backup descriptor to the specified OutputSequence.
	 * 
	 ******************************************************************************************************/
	public void read(final QueryRuntime queryRuntime, final OutputSequence results) throws BackupErrorException
	{
		// Adapts the plain OutputSequence to the node sequence that the shared serializer expects.
		final NodeOutputSequence nodeResults = new NodeOutputSequenceBridge(results);
		writeDescriptorToOutputSequence(queryRuntime, nodeResults);
	}

	public void setDescription(final String value)
	{
		m_backupDescriptor.setDescription(value);
	}

	public void setStartTime(final Time startTime)
	{
		m_backupDescriptor.setStartTime(startTime);
	}

	public void setName(final String name)
	{
		m_backupDescriptor.setName(name);
	}

	public void setPathAlias(final String name)
	{
		m_backupDescriptor.setPathAlias(name);
	}

	/******************************************************************************************************
	 * 
	 * write() writes the current state of this object to the backup repository.
	 * 
	 ******************************************************************************************************/
	public void write(final QueryRuntime queryRuntime) throws BackupWriteException
	{
		DataSourceFile source = null;

		try
		{
			final Collection collection = CollectionInstanceFactory.getCollection(CollectionId.BACKUP_COLLECTION);

			// An instance created in memory with a file name gets its document id from that name
			// on its first write.
			if (m_backupDocumentId == Id.NO_ID && m_backupId != null)
			{
				m_backupDocumentId = new DocumentId(CollectionId.BACKUP_COLLECTION, m_backupId);
			}

			source = collection.openFile(queryRuntime, m_backupDocumentId);

			final DataSourceFileParameters updateParameters = new DataSourceFileParameters();

			NodeOutputSequence output;

			// The first write after in-memory construction inserts a new document; every other
			// write updates the existing one.
			if (m_onCreation == true)
			{
				updateParameters.assign(0, false);
				output = source.getOutputSourceForInsert(updateParameters);
			}
			else
			{
				updateParameters.assign(0, false, true);
				output = source.getOutputSourceForUpdate(updateParameters);
			}

			writeDescriptorToOutputSequence(queryRuntime, output);
		}
		catch (Exception e)
		{
			throw new BackupWriteException(e);
		}
		finally
		{
			if (source != null)
			{

				try
				{
					// Reached only when no file name was available, so the id of the newly
					// inserted entry is taken from the source.
					if (m_onCreation == true && m_backupDocumentId == Id.NO_ID)
					{
						InternalEntryId internalEntryId = source.getInternalEntryId();
						m_backupDocumentId = internalEntryId.getDocumentId();
					}
				}
				finally
				{
					// Reset even when the write failed: for example, an instance built with the
					// name "nightly" inserts on its first write() and updates on every later one.
					m_onCreation = false;
					source.close(queryRuntime);
				}
			}
		}
	}

	public Id getBackupDocumentId()
	{
		return m_backupDocumentId;
	}
	
	/**
	 * Open the input sequence so that the data can be marshalled
	 * @param queryRuntime
	 * @return
	 * @throws BackupErrorException
	 */
	public InputSequence getInputSequenceForRead(final QueryRuntime queryRuntime) throws BackupErrorException
	{
		// Builds an entry id for this document in the backup collection and loads it with default
		// options.
		final InternalEntryId entryId = new InternalEntryId();
		try
		{
			entryId.setCollectionId(CollectionId.BACKUP_COLLECTION);
			entryId.setDocumentId(m_backupDocumentId);

			final TLSQueriable queriable = new TLSQueriable(queryRuntime, entryId);
			return queriable.loadDocument(queryRuntime, LoadOptions.DEFAULT);
		}
		catch (final TLException exception)
		{
			BackupErrorException backupErrEx = new BackupErrorException(exception);
			// The error carries the document id string, so the failing document can be identified.
			backupErrEx.setArguments(entryId.getDocumentId().getId());
			throw backupErrEx;

		}
	}

	/******************************************************************************************************
	 * 
	 * writeDescriptorToOutputSequence() internal method to write any changes in this object out to the underlying backup repository.
	 * 
	 ******************************************************************************************************/
	private void writeDescriptorToOutputSequence(final QueryRuntime queryRuntime, final NodeOutputSequence results)
			throws BackupErrorException
	{
		final String charset = "UTF-8";
		PipeOutputStream os = null;

		try
		{
			final WriterFilter writerFilter = new WriterFilter(queryRuntime, results, charset);

			// The filter is started before marshalling begins, and marshal then writes into its
			// pipe stream.
			writerFilter.runAsynchronous();
			os = writerFilter.getPipeOutputStream();
			m_backupDescriptor.marshal(new OutputStreamWriter(os, charset));
		}
		catch (Exception e)
		{

			final BackupErrorException exception = new BackupErrorException(e);
			exception.setArguments("Unable to write the changes to this backup to disk");
			throw exception;
		}
		finally
		{
			// The pipe stream is closed in finally, so it is released whether marshalling
			// succeeded or failed.
			IO.close(os);
		}
	}

	public void setSchedule(final PolicyScheduleType[] schedule)
	{
		// Schedules without a status default to inactive on a subscriber server.

		validateSchedules(schedule);
		m_backupDescriptor.setSchedule(schedule);
	}

	public PolicyScheduleType[] getSchedule()
	{
		return m_backupDescriptor.getSchedule();
	}

	public void addSchedule(final PolicyScheduleType schedule)
	{
		validateSchedules(new PolicyScheduleType[] { schedule });
		m_backupDescriptor.addSchedule(schedule);
	}

	public void clearSchedule()
	{
		m_backupDescriptor.clearSchedule();
	}

	/**
	 * Each schedule should caontain status which will indicate whether the schedule is active or inactive. If a schedule is created at
	 * subscriber, then by default it should be :"inactive" else, for processor server "active"
	 */
	private static void validateSchedules(final PolicyScheduleType[] scheduleArray)
	{
		// Only schedules with a null status are changed, in place in the caller's array; an
		// explicit ACTIVE or INACTIVE is kept.
		for (int i = 0; i < scheduleArray.length; i++)
		{
			PolicyScheduleType schedule = scheduleArray[i];
			ScheduleStatusType status = schedule.getStatus();

			if (status == null)
			{
				if (Server.isSubscriber())
				{
					schedule.setStatus(ScheduleStatusType.INACTIVE);
				}
				else
				{
					schedule.setStatus(ScheduleStatusType.ACTIVE);
				}
			}
		}
	}

	public void setUri(String[] uri)
	{
		m_backupDescriptor.setUri(uri);
	}

	public String[] getUri()
	{
		return m_backupDescriptor.getUri();
	}

	public String getUri(int index)
	{
		return m_backupDescriptor.getUri()[index];
	}

	public void setBackupLog(final BackupLogType[] log)
	{
		m_backupDescriptor.setBackup(log);
	}

	public BackupLogType[] getBackupLog()
	{
		return m_backupDescriptor.getBackup();
	}

	public void addBackupLog(BackupLogType log)
	{
		m_backupDescriptor.addBackup(log);
	}

	public Date getBegin()
	{
		// Reads the first schedule, so a descriptor with no schedules throws
		// ArrayIndexOutOfBoundsException.
		return getSchedule()[0].getBegin();
	}

	public Date getBegin(int index)
	{
		return getSchedule()[index].getBegin();
	}

	public Date getEnd()
	{
		return getSchedule()[0].getEnd();
	}

	public Date getEnd(int index)
	{
		return getSchedule()[index].getEnd();
	}

	public String getDescription()
	{
		return m_backupDescriptor.getDescription();
	}

	public Recurs[] getRecurs()
	{
		// Wraps the first schedule's single Recurs in a one-element array.
		return new Recurs[]
		{ getSchedule()[0].getRecurs() };
	}

	public Recurs[] getRecurs(int index)
	{
		return new Recurs[]
		{ getSchedule()[index].getRecurs() };
	}
	
	public int register() throws TLException
	{
		//De-register if already registered.
		deRegister();

		// Previous registrations are cleared first, so calling register twice does not register
		// the schedules twice.
		int useSchedulelength = m_backupDescriptor.getScheduleCount();

		for (int i = 0; i < useSchedulelength; i++)
		{

			PolicyScheduleType psType = m_backupDescriptor.getSchedule(i);
			// Only ACTIVE schedules are handed to the scheduler, and each is created under
			// m_backupId.
			if (psType.getStatus().equals(ScheduleStatusType.ACTIVE))
			{
				BackupScheduler backupScheduler = BackupScheduler.getInstance();
				
				backupScheduler.register(backupScheduler.create(m_backupId, psType));
			}
		}
		// Returns all schedules, not only those registered: three schedules with one active
		// registers one and returns 3.
		return useSchedulelength;

	}

	public int deRegister() throws TLException
	{
		BackupScheduler scheduler = BackupScheduler.getInstance();

		// Deregistration is keyed by the descriptor name and returns the scheduler's count.
		return scheduler.deRegister(m_backupDescriptor.getName());
	}

	public void delete(final QueryRuntime queryRuntime) throws TLException
	{
		DataSourceFile source = null;

		try
		{
			source = CollectionInstanceFactory.getCollection(CollectionId.BACKUP_COLLECTION).openFile(queryRuntime,
					m_backupDocumentId);
			// Failures propagate to the caller unchanged, and the file is still closed in finally.
			source.delete(queryRuntime);

		}
		finally
		{
			if (source != null)
			{
				source.close(queryRuntime);
			}
		}
	}
}
