/*
 * Creates, updates and deletes a task record in the "tasks" collection of the "dm" database, with
 * the task name as the key. Constructing a task from backup data first checks whether a document
 * for the name exists. It inserts a new record through a BackupRecordWriter only if none is found,
 * then queues action "S" and error action 1. Setters store a value per attribute id in an
 * id-to-string map and append the id to an ordered list. update() turns that list into an array
 * and passes both to TLXBackupModifier, so setters must run before update().
 */
package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupErrorException;
import com.drabenix.server.backup.common.TLXBackupModifier;
import com.drabenix.server.backup.tlx.BackupOperation;
import com.drabenix.server.backup.tlx.BackupRecordWriter;
import com.drabenix.server.backup.tlx.TasksConstants;
import com.drabenix.server.backup.tlx.dataset.CreateDatasetTLXTasksRecord;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dataobjects.types.BackupTypes;
import com.drabenix.server.dsa.tlx.jni.TLXCollectionOperations;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.JFile;
import com.drabenix.util.IntObjectMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TLXBackupTask implements TasksConstants
{
	/** Task record attribute ids written when a task is created. */
	protected static final int TASKS_ATTRIBUTES[] = new int[] {
		25,
		26,
		27,
		28,
		29, 
		30,
		31,
		32,
		33,
		34,
		38,
		41,
		42,
		43,
		44,
		45,
		46,
		55
	};

	/**
	 * Attribute ids in the order their setters were called; duplicates are kept, so calling
	 * setTime twice sends id 29 twice, each time with the latest value held in m_updateList.
	 */
	private List<Integer> m_attributePositions;
	private IntObjectMap<String> m_updateList;
	
	private String m_taskName;
	private long m_backupTag;
	private boolean m_runAfterCreate;
	
	/**
	 * Only the name is set; the update map and id list stay unset, and delete relies on nothing
	 * but the name.
	 */
	public TLXBackupTask(String name)
	{
		m_taskName = name;
	}

	public TLXBackupTask(String name, BackupData backupData, long backupTag)
	throws BackupErrorException
	{
		this(name, backupData, backupTag, true);
	}

	public TLXBackupTask(String name, BackupData backupData, long backupTag, boolean runAfterCreate)
	throws BackupErrorException
	{
		this(
			name, 
			backupData.getBackupType(),
			backupData.getBackupPathAndFile(),
			backupTag,
			runAfterCreate);
	}

	protected TLXBackupTask(
		String name, 
		BackupTypes backupType,
		String fileAndPathName,
		long backupTag,
		boolean runAfterCreate)
	throws BackupErrorException
	{
		m_taskName = name;
		m_updateList = new IntObjectMap<String>();
		m_attributePositions = new ArrayList<Integer>();
		m_backupTag = backupTag;
		m_runAfterCreate = runAfterCreate;

		// Because existence is checked first, constructing a task for a name already stored keeps
		// the stored record and only queues the action updates below.
		if (!testExistance())
		{
			createTask(backupType, fileAndPathName);
		}

		// These values are only queued here; nothing reaches storage until update() is called.
		setAction("S");	
		setErrorAction(1);
		
	}
	
	private void createTask(BackupTypes backupType, String fileAndPathName)
	throws BackupErrorException
	{
		try
		{
			BackupOperation op = new BackupRecordWriter(TASKS_ATTRIBUTES);
			// The same entry id supplies both the record's key and its document id, tying the
			// inserted record to m_taskName.
			InternalEntryId entryId = getInternalEntryId();
	
			op.insert(
				new CreateDatasetTLXTasksRecord(
					entryId,
					"tasks",
					fileAndPathName,
					null,
					entryId.getDocumentId(),
					m_backupTag,
					backupType,
					m_runAfterCreate));
		}
		catch (Exception e)
		{
			// Any failure while building or inserting the record is wrapped, with the task name
			// added as the argument.
			BackupErrorException bex = new BackupErrorException(e);

			bex.setArguments("Unable to create the backup task called[" + m_taskName + "]");

			throw bex;
		}
	}
	
	/**
	 * Delete the backup task.
	 */
	public void delete()
	throws BackupErrorException
	{
		// Deleting a task whose record does not exist does nothing and throws nothing.
		if (testExistance())
		{
			TLXAccount account = null;
			TLXFile tlxFile = null;
			
			try
			{
				InternalEntryId entryId = getInternalEntryId();
				account = TLXResourceManager.getInstance().acquireTLXAccount(entryId);
				tlxFile = new JFile(account, entryId.getCollectionId().getId(), "tasks");
				tlxFile.deleteItem(0, m_taskName);
			}
			catch (Exception e)
			{
				throw new BackupErrorException(e);
			}
			finally
			{
				// Nested finally blocks make the account release run even if releasing the file
				// throws; a TLException from the account release is swallowed so it cannot replace
				// the exception already in flight.
				try
				{
					if (tlxFile != null)
					{
						tlxFile.release();
						tlxFile = null;
					}
				}
				finally
				{
					try
					{
						TLXResourceManager.getInstance().releaseTLXAccount(account);
					}
					catch (TLException tle)
					{
						// intentionally blank
					}
				}
			}
		}
	}	

	public void setAction(String action)
	{
		m_updateList.put(41, action);
		m_attributePositions.add(new Integer(41));
	}

	protected void setErrorAction(int action)
	{
		// The int selects an entry of TSK_ERROR_ACTION; an index outside that array throws
		// ArrayIndexOutOfBoundsException.
		m_updateList.put(33, TSK_ERROR_ACTION[action]);
		m_attributePositions.add(new Integer(33));
	}

    public void setActive(boolean m_isActive)
	{
		if (m_isActive)
		{
			// The flag is stored as text under id 27: "A" for true, "I" for false.
			m_updateList.put(27, "A");
		}
		else
		{
			m_updateList.put(27, "I");
		}
		
		m_attributePositions.add(new Integer(27));
	}
	
    public void setTime(long currTimeInSecs)
	{
		// Stored as decimal text, so 3600 becomes "3600".
		m_updateList.put(29, String.valueOf(currTimeInSecs));
		m_attributePositions.add(new Integer(29));
	}
	
	public void update()
	throws TLException
	{
		int[] attributeArray = getAttributeArray();
		
		// With no setter called the array is empty, no modifier is created and storage is not
		// touched.
		if ((attributeArray != null) && (attributeArray.length > 0))
		{
			new TLXBackupModifier().update(
				getInternalEntryId(),
				"tasks",
				attributeArray,
				m_updateList);
		}
	}

	private int[] getAttributeArray()
	{
		int[] attributeArray;
		
		// Copies the ids in insertion order, unboxing each Integer into the int array.
		if (!m_attributePositions.isEmpty())
		{
			attributeArray = new int[m_attributePositions.size()];
			Iterator<Integer> attributeIds = m_attributePositions.iterator();
			int j = 0;
		
			while (attributeIds.hasNext())
			{
				attributeArray[j++] = attributeIds.next();
			}
		}
		else
		{
			attributeArray = new int[0];
		}
		
		return attributeArray;
	}
	
	private InternalEntryId getInternalEntryId()
	throws TLException
	{
		// Rebuilt on every call from the fixed "dm" and "tasks" names plus the task name, so
		// existence checks, inserts, updates and deletes all address the same document.
		return new InternalEntryId("dm", "tasks", m_taskName);
	}

    private boolean testExistance()
    throws BackupErrorException
    {
    	boolean ret = false;
		TLXAccount account = null;
		TLXFile tlxFile = null;
				
		try
		{
			InternalEntryId entryId = getInternalEntryId();
			account = TLXResourceManager.getInstance().acquireTLXAccount(entryId);
			tlxFile = new JFile(account, entryId.getCollectionId().getId(), "tasks");

            TLXCollectionOperations tlxCollectionOperation =
                new TLXCollectionOperations();
            // Presence is looked up by document id inside the tasks file; any exception on the
            // way, including from acquiring the account, becomes a BackupErrorException.
            boolean retResult =
                tlxCollectionOperation.isDocumentPresent(
                    tlxFile,
                    entryId.getDocumentId());
                    
            ret = retResult;

		}
		catch (Exception e)
		{
			throw new BackupErrorException(e);
		}
		finally
		{
			// Releases the file, then the account, in the same order as delete; the value in ret
			// is returned only after both releases finish.
			try
			{
				if (tlxFile != null)
				{
					tlxFile.release();
					tlxFile = null;
				}
			}
			finally
			{
				try
				{
					TLXResourceManager.getInstance().releaseTLXAccount(account);
				}
				catch (TLException tle)
				{
					// intentionally blank
				}
			}
		}
		
		return ret;
    }

}
