/*
 * Builds and updates one record in the "backup" container of "dm", keyed by record name, which
 * holds a backup or restore job. The full constructor makes sure the matching device record
 * exists, inserts the backup record if it is missing, and then queues the name, type, tag,
 * overwrite option, device id, selective lists and tape label. The setters only add to a position
 * list and a value map; nothing is written until update. Reads (testExistance,
 * getDecoratedDevicePath) go straight to storage and ignore queued values.
 */
package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupErrorException;
import com.drabenix.error.server.UserException;
import com.drabenix.server.backup.common.TLXBackupModifier;
import com.drabenix.server.backup.tlx.BackupConstants;
import com.drabenix.server.backup.tlx.BackupRecordWriter;
import com.drabenix.server.backup.tlx.TLBackupRecord;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dataobjects.types.BackupTypes;
import com.drabenix.server.dsa.tlx.jni.TLXCollectionOperations;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.JFile;
import com.drabenix.server.names.Id;
import com.drabenix.util.IntObjectMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TLXBackupRecord 
	implements BackupConstants
{

    /**
     * Attribute positions handed to BackupRecordWriter when a new record is inserted by create.
     */
    protected static final int BACKUP_ATTRIBUTES[] = {
        1, 2, 3, 25, 26, 27, 30, 31, 33, 34, 35, 39, 45, 46, 47, 57, 56,
        54, 55, 50, 51, 52, 58
    };

    private static final String BACKUP_CONTAINER = "backup";

    private List<Integer> m_attributePositions;

    private IntObjectMap<String> m_updateMap;

    private String m_recordName;

    /**
     * Written into the record by create and queued by setBackupTag; restore passes 0.
     */
    private long m_backupTag;

    /**
     * Restore contexts whose entries become the selective lists; null when none were given.
     */
    private List<RestoreContext> m_selectedInternalEntryId;

    /**
     * When set to anything other than NO_ID, its database and collection become the first entry of
     * the selective lists.
     */
    private Id m_backupMetaDocumentId;

    private TLXBackupDevice m_backupDevice;

    /**
     * Index into BACKUP_OVERWRITE; the constructor stores the element at this index at position
     * 35.
     */
    private static final int OVERWRITE_RESTORE = 2;

    /**
     * Leaves the queue null, so only delete and getDecoratedDevicePath can be used on an instance
     * made this way; any setter or update needs the full constructor.
     */
    public TLXBackupRecord(String recordName)
    {
    	m_recordName = recordName;
        m_updateMap = null;
        m_attributePositions = null;
        m_backupTag = 0;
        m_selectedInternalEntryId = null;
        m_backupMetaDocumentId = null;
        m_backupDevice = null;
    }

    public TLXBackupRecord(String recordName, BackupData backupData, long backupTag)
    	throws BackupErrorException
	{
    	this(recordName, backupData, backupTag, null, null, "");
	}

    public TLXBackupRecord(String recordName, BackupData backupData, long backupTag,
            List<RestoreContext> selectedRestoreInternalEntryId, Id backupMetaDocumentId,
            String backupLabelInfo) 
    	throws BackupErrorException
    {
        m_recordName = recordName;
        m_updateMap = new IntObjectMap<String>();
        m_attributePositions = new ArrayList<Integer>();
        // The tag and the device must be set before create runs, because create reads both
        // m_backupTag and m_backupDevice.getName().
        m_backupTag = backupTag;
        m_selectedInternalEntryId = selectedRestoreInternalEntryId;
        m_backupMetaDocumentId = backupMetaDocumentId;
        // For a BackupData named "x_restore", the device id becomes "x_restore_device", the id the
        // restore code gives its own device, so that existing device record is reused.
        m_backupDevice = new TLXBackupDevice(backupData, (backupData.getName()
                                                          + "_device"));
        // An existing record with this name is kept, and the queued attributes below overwrite its
        // fields on the next update.
        if (testExistance()==false) {
            create(recordName, backupData);
        }
        setBackupName(backupData.getName());
        setBackupType( backupData.getBackupType() );
        setBackupTag();
        setOverwriteOption(OVERWRITE_RESTORE);
        try {
            setDeviceId(m_backupDevice.getName().getId());
        }
        catch (TLException tlException) {
        	throw new BackupErrorException( tlException );
        }
        setSelectiveBackup();
        setTapeLabelInfo(backupLabelInfo);
    }

    /**
     * Inserts the record with the backup path, type code, device name and tag; failures are
     * wrapped in a BackupErrorException naming the record.
     */
    private void create(String recordName, BackupData backupData)
    	throws BackupErrorException
    {
        try {
        	BackupRecordWriter writer = new BackupRecordWriter( BACKUP_ATTRIBUTES );
            TLBackupRecord record = new TLBackupRecord(
                getInternalEntryId(),
                BACKUP_CONTAINER,
                backupData.getBackupPathAndFile(),
                backupData.getBackupTypeCode(),
                m_backupDevice.getName(),
                m_backupTag
            );
            writer.insert(record);
        }
        catch (Exception e) {
        	BackupErrorException b = 
        		new BackupErrorException( e );
        	b.setArguments( 
        		"Unable to create a new backup record of name["+
        		recordName +
        		"]"
        	);
        	throw b;
        }
    }

    /**
     * Does nothing when the record is absent; otherwise it deletes the item named m_recordName
     * from the "backup" container and releases the file and then the account, as readData does.
     */
    public void delete()
    	throws BackupErrorException
    {
    	if (testExistance() == true) {
        	TLXAccount account = null;
            TLXFile tlxFile = null;
            try {
                InternalEntryId entryId = getInternalEntryId();
                account = TLXResourceManager.getInstance()
                        .acquireTLXAccount(entryId);
                // Open the "backup" collection
                tlxFile = new JFile(account,
                	entryId.getCollectionId().getId(), 
                	BACKUP_CONTAINER 
                );
                tlxFile.deleteItem( 0, m_recordName );
            }
            catch (Exception exception) {
            	throw new BackupErrorException(exception);
            }
            finally {
                // Release the file and account
                try {
                	if ( tlxFile != null ) {
                		tlxFile.release();
                		tlxFile = null;
                	}
                }
                finally {
                	try {
                		TLXResourceManager.getInstance()
                        .releaseTLXAccount( account );
                	} catch ( TLException ignore ) {
                	}
                }
            }

        }
    }

    /**
     * Builds five parallel lists separated by a delimiter: databases, collections, restore paths,
     * new accounts and new collection ids. An entry is added for the metadata document and one for
     * each restore context. Every list is queued, including empty ones, so an earlier value is
     * replaced with "".
     */
    private void setSelectiveBackup()
    {
        StringBuffer dbListBuff = new StringBuffer();
        StringBuffer collectionListBuff = new StringBuffer();
        StringBuffer restoreListBuff = new StringBuffer();
        StringBuffer restoreAcctList = new StringBuffer();
        StringBuffer restoreFileList = new StringBuffer();
        String dbToRestore = "";
        String collToRestore = "";
        boolean gotOne = false;

        // The metadata entry contributes a database, a collection and "*" but nothing to the
        // account and file lists; after the first delimiter those two lists therefore start with a
        // delimiter, which keeps entries aligned by position.
        if ((m_backupMetaDocumentId != null)
                && (m_backupMetaDocumentId.equals(Id.NO_ID) == false)) {
            InternalEntryId entryId = new InternalEntryId(
                m_backupMetaDocumentId);
            dbToRestore = entryId.getDatabaseId().getId();
            collToRestore = entryId.getCollectionId().getId();
            dbListBuff.append(dbToRestore);
            collectionListBuff.append(collToRestore);
            restoreListBuff.append("*");
            gotOne = true;
        }
        if (m_selectedInternalEntryId != null) {
            Iterator<RestoreContext> it = m_selectedInternalEntryId.iterator();
            while (it.hasNext()) {
                com.drabenix.server.backup.RestoreContext rc = it.next();
                InternalEntryId entryId = rc.getInternalEntryId();
                dbToRestore = entryId.getDatabaseId().getId();
                collToRestore = entryId.getCollectionId().getId();
                String newDBID = rc.getNewDatabaseId();
                String newFID  = rc.getNewCollectionId();

                // Delimiters are added to all five lists together, even when a context has no new
                // ids, so entry n sits at the same position in every list.
                if (gotOne) {
                    // add list delimiters to all lists
                    dbListBuff.append("\ufdfd");
                    restoreAcctList.append("\ufdfd");
                    restoreFileList.append("\ufdfd");
                    collectionListBuff.append("\ufdfd");
                    restoreListBuff.append("\ufdfd");
                }
                dbListBuff.append(dbToRestore);
                if (newFID != null) {
                    // Example: for new collection id "f", the entry is a separator,
                    // "$(collections)/f", the same separator, then "$(collections)/f/f"; without a
                    // new id the entry is "*".
                    String restoreName = "\ufdfc" + "$(collections)/" + newFID + "\ufdfc";
                    restoreName = restoreName + "$(collections)/" + newFID + "/" + newFID;
                    restoreListBuff.append(restoreName);
                }
                else {
                    restoreListBuff.append("*");
                }
                if (collToRestore != null) {
                    collectionListBuff.append(collToRestore);
                }
                if (newDBID != null) {
                    restoreAcctList.append(newDBID);
                }
                if (newFID != null) {
                    restoreFileList.append(newFID);
                }
                gotOne = true;
            }
        }
        // Example: metadata in D/C plus one context for D2/C2 with new ids "a" and "f" gives
        // databases "D", delimiter, "D2", and accounts delimiter, "a".
        setDatabaseBackupList(dbListBuff.toString());
        setCollectionBackupList(collectionListBuff.toString());
        setRestorePath(restoreListBuff.toString());
        setNewAcctList(restoreAcctList.toString());
        setNewFileList(restoreFileList.toString());
    }

    public void setBackupName(String backupName)
    {
        m_updateMap.put(3, backupName);
        m_attributePositions.add(new Integer(3));
    }

    /**
     * overwriteOption must be a valid index into BACKUP_OVERWRITE, otherwise an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    protected void setOverwriteOption(int overwriteOption)
    {
        m_updateMap.put(35,
                        BACKUP_OVERWRITE[overwriteOption]);
        m_attributePositions.add(new Integer(35));
    }

    /**
     * Queues the type code at position 26 and a description naming the current user at position 2.
     */
    public void setBackupType(BackupTypes backupType)
    	throws BackupErrorException
    {
        /*Description*/
        StringBuffer stringBuffer = null;
        String loginName;
		try {
			// Needs a user session for the current request; a UserException is wrapped in a
			// BackupErrorException before anything is queued.
			loginName = RequestStateManager.getUserSession().getUser().getLoginName();
		}
		catch (UserException e1) {
			throw new BackupErrorException( e1 );
		}
        switch (backupType.getType()) {
            // FULL_TYPE and EXCLUDE_TYPE are both recorded with BACKUP_TYPE[0] and the full-backup
            // description. INCREMENTAL_TYPE is recorded as incremental, and any other type is rejected.
            case BackupTypes.FULL_TYPE:
            case BackupTypes.EXCLUDE_TYPE: {
                m_updateMap.put(26, BACKUP_TYPE[0]);
                m_attributePositions.add(new Integer(26));

                stringBuffer = new StringBuffer("Full back up performed as requested by user whose logon name is  " + loginName);
                m_updateMap.put(2, stringBuffer + "");
                m_attributePositions.add(new Integer(2));
                break;
            }
            case BackupTypes.INCREMENTAL_TYPE: {
                m_updateMap.put(26, BACKUP_TYPE[1]);
                m_attributePositions.add(new Integer(26));

                stringBuffer = new StringBuffer("Incremental back up performed as requested user whose logon name is  " + loginName);
                m_updateMap.put(2, stringBuffer + "");
                m_attributePositions.add(new Integer(2));
                break;
            }
            default: {
            	BackupErrorException backupErrorException = 
                    new BackupErrorException();
                backupErrorException.setArguments(
                    "Unrecognized backup type = " +
                    backupType.toString());
                throw backupErrorException;
            }
        }
    }

    public void setDatabaseBackupList(String databaseList)
    {
        m_updateMap.put(45, databaseList);
        m_attributePositions.add(new Integer(45));
    }

    public void setDeviceId(String deviceId)
    {
        m_updateMap.put(25, deviceId);
        m_attributePositions.add(new Integer(25));
    }

    /**
     * Writes the same list to positions 46 and 47.
     */
    public void setCollectionBackupList(String collectionList)
    {
        m_updateMap.put(46, collectionList);
        m_attributePositions.add(new Integer(46));
        m_updateMap.put(47, collectionList);
        m_attributePositions.add(new Integer(47));
    }

    /**
     * Position 57 gets "" for an empty list and otherwise the text "56", while position 56 always
     * receives the list itself.
     */
    public void setDocumentIdList(String documentIdList)
    {
    	if ( documentIdList.length() == 0 ) {
            m_updateMap.put(57, "" );
    	} else {
            m_updateMap.put(57, String.valueOf(56) );
    	}
        m_attributePositions.add(new Integer(57));
        m_updateMap.put(56, documentIdList);
        m_attributePositions.add(new Integer(56));
    }

    public void setTapeLabelInfo(String tapeLabelInfo)
    {
        m_updateMap.put(58, tapeLabelInfo);
        m_attributePositions.add(new Integer(58));
    }

    private void setNewAcctList(String newAcctList)
    {
        m_updateMap.put(50, newAcctList);
        m_attributePositions.add(new Integer(50));
    }

    /* list of collection to restore */
    private void setNewFileList(String newFileList)
    {
        // Writes the same list to positions 51 and 52.
        m_updateMap.put(51, newFileList);
        m_attributePositions.add(new Integer(51));
        m_updateMap.put(52, newFileList);
        m_attributePositions.add(new Integer(
            52));
    }

    /**
     * Always queues the tag given to the constructor as a decimal string, for example 0 becomes
     * "0".
     */
    public void setBackupTag()
    {
        m_updateMap.put(39, String.valueOf(m_backupTag));
        m_attributePositions.add(new Integer(39));
    }

    public void setRestorePath(String devicePathList)
    {
        m_updateMap.put(54, devicePathList);
        m_attributePositions.add(new Integer(54));
    }

    /**
     * Sends every queued attribute in one TLXBackupModifier call; the queue is not cleared, so a
     * repeated update resends earlier values.
     */
    public void update()
        throws TLException
    {
        int[] attributeArray = getAttributeArray();

        if (attributeArray != null && attributeArray.length > 0) {
            TLXBackupModifier backupModifier = new TLXBackupModifier();
            backupModifier.update(getInternalEntryId(),
                                  BACKUP_CONTAINER,
                                  attributeArray, m_updateMap);
        }
    }

    /**
     * Copies the positions in call order to match the queued values; an empty queue gives a
     * zero-length array.
     */
    private int[] getAttributeArray()
    {
        int[] attributesArray;

        if (m_attributePositions.isEmpty() == false) {
            attributesArray = new int[m_attributePositions.size()];
            Iterator<Integer> iterator = m_attributePositions.iterator();
            int counter = 0;
            while (iterator.hasNext()) {
                Integer integer = iterator.next();
                attributesArray[counter++] = integer.intValue();
            }
        }
        else {
            attributesArray = new int[0];
        }
        return attributesArray;
    }

    /**
     * Reads attribute 40 straight from storage, so it reflects only what an earlier update or
     * insert wrote.
     */
    public String getDecoratedDevicePath()
    	throws BackupErrorException
    {
        return (readData(40));
    }

    /**
     * The entry lives in database "dm", container "backup", document m_recordName, so records with
     * the same name share one entry.
     */
    private InternalEntryId getInternalEntryId()
        throws TLException
    {
        return new InternalEntryId(
            "dm",
            BACKUP_CONTAINER,
            m_recordName);

    }

    private boolean testExistance()
    	throws BackupErrorException
    {
        // readData(-1) returns "true" or "false", which Boolean.valueOf turns back into the
        // boolean.
        String flag = readData(-1);
    	return Boolean.valueOf(flag).booleanValue();
    }

    /*
     * Reads the given attribute of the record. A negative attribute number
     * returns whether the record exists ("true" or "false").
     */
    private String readData(int attributeNumber)
    	throws BackupErrorException
    {
        String returnString = null;
        TLXAccount account = null;
        TLXFile tlxFile = null;
        try {
            InternalEntryId entryId = getInternalEntryId();
            account = TLXResourceManager.getInstance().acquireTLXAccount(
                entryId);

            // Open the "backup" collection
            tlxFile = new JFile( account, entryId.getCollectionId().getId(), BACKUP_CONTAINER);
            // Get a collection instance
            TLXCollectionOperations jniCollection = new TLXCollectionOperations();
            // A negative number means a presence check, and any other number is passed to
            // readField as the field to read.
            if (attributeNumber < 0) {
                returnString = String.valueOf(jniCollection.isDocumentPresent(
                    tlxFile, entryId.getDocumentId()));
            }
            else {
                returnString = tlxFile.readField(0,
                                                 entryId.getDocumentId()
                                                     .getId(),
                                                 attributeNumber,
                                                 0, -1, 1000);
            }
        }
        catch (Exception exception) {
			throw new BackupErrorException( exception );
        }
        finally {
            // Release the file and account
            try {
            	if ( tlxFile != null ) {
            		tlxFile.release();
            		tlxFile = null;
            	}
            }
            finally {
            	try {
            		TLXResourceManager.getInstance()
                    .releaseTLXAccount( account );
            	} catch ( TLException ignore ) {
            	}
            }
        }
        return (returnString);
    }
}
