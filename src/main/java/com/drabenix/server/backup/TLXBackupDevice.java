/*
 * Keeps one device record per device id in the "devices" file of the "backup" collection in "dm".
 * The constructor checks whether that record exists and inserts it only when it is missing.
 * setPath and setPathIncremental only queue a value and its attribute position. update then sends
 * everything queued through TLXBackupModifier, so the setters must be called before update.
 */
package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupErrorException;
import com.drabenix.server.backup.common.TLXBackupModifier;
import com.drabenix.server.backup.tlx.BackupRecordWriter;
import com.drabenix.server.backup.tlx.DevicesConstants;
import com.drabenix.server.backup.tlx.TLDevicesRecord;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dsa.tlx.jni.TLXCollectionOperations;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.JFile;
import com.drabenix.server.names.Id;
import com.drabenix.util.IntObjectMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TLXBackupDevice
    implements DevicesConstants
{

    /**
     * Attribute positions handed to BackupRecordWriter when a new device record is inserted;
     * positions 35 and 37, which the path setters later update, are both in this list.
     */
    protected static final int DEVICES_ATTRIBUTES[] = {
        25, 26, 27, 29, 30, 31, 32, 35, 37
    };

    /**
     * Positions of queued values in call order; update turns them into its attribute array, and a
     * setter called twice appends its position twice.
     */
    private List<Integer> m_attributePositions;

    /**
     * Queued values keyed by attribute position; update does not clear them, so a second update
     * sends the same values again.
     */
    private IntObjectMap<String> m_updateMap;

    private String m_deviceId;

    /**
     * Passes the backup's path and file as the name, so a newly inserted record carries that path
     * under the default device id.
     */
    public TLXBackupDevice(BackupData backupData)
    	throws BackupErrorException
    {
    	this( backupData.getBackupPathAndFile() );
    }

    public TLXBackupDevice(BackupData backupData, String name)
    	throws BackupErrorException
    {
    	this( backupData.getBackupPathAndFile(), name );
    }
    
    public TLXBackupDevice(String name)
    	throws BackupErrorException
    {
    	this( name, "backup_device" );
    }

    /**
     * The name is only used when the record has to be inserted; if a record with this device id
     * already exists it is reused unchanged and the name is ignored.
     */
    public TLXBackupDevice(String name, String deviceId)
   		throws BackupErrorException
    {
    	m_deviceId = deviceId;
        m_updateMap = new IntObjectMap<String>();
        m_attributePositions = new ArrayList<Integer>();

        // If incoming device id is null set it to "backup_device"
        if (m_deviceId == null) {
            m_deviceId = "backup_device";
        }

        // Create the device if it does not exist yet
        if (testExistance() == false)
            createDevice(name);
    }

    /**
     * Inserts a "devices" record for this entry; any failure is wrapped in a BackupErrorException
     * whose argument names the location.
     */
    private void createDevice(String name) throws BackupErrorException
    {
        try {
            BackupRecordWriter writer = new BackupRecordWriter(
                DEVICES_ATTRIBUTES);
            TLDevicesRecord record = new TLDevicesRecord(getInternalEntryId(),
                                                         "devices",
                                                         name);
            writer.insert(record);
        }
        catch (Exception e) {
        	BackupErrorException b = 
        		new BackupErrorException( e );
        	b.setArguments( 
        		"Unable to create the devices from backup location: " +
        		name 
        	);
        	throw b;
        	
        }
    }

    /**
     * Returns the document id of the entry built from m_deviceId; TLXBackupRecord stores this id
     * in its own record.
     */
    public Id getName()
        throws TLException
    {
        return getInternalEntryId().getDocumentId();
    }

    public void setPath(String path)
    {
        m_updateMap.put(35, path);
        m_attributePositions.add(new Integer(35));
    }

    public void setPathIncremental(String pathIncremental)
    {
        m_updateMap.put(37, pathIncremental);
        m_attributePositions.add(new Integer(37));
    }

    /**
     * Sends all queued attributes in one TLXBackupModifier call; when nothing was queued, no
     * storage call is made.
     */
    public void update()
        throws TLException
    {
        int[] attributeArray = getAttributeArray();

        if (attributeArray != null && attributeArray.length > 0) {
            TLXBackupModifier backupModifier = new TLXBackupModifier();
            backupModifier.update(getInternalEntryId(),
                                  "devices",
                                  attributeArray, m_updateMap);
        }
    }

    /**
     * Copies the positions in call order, so the array lines up with what was queued; an empty
     * queue gives a zero-length array.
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
     * Every instance with the same device id addresses the same entry in database "dm", collection
     * "backup".
     */
    private InternalEntryId getInternalEntryId()
        throws TLException
    {
        return new InternalEntryId("dm",
                                   "backup",
                                   m_deviceId
        );

    }

    /*
     * Test for existance of a device. If it exists, it is not necessary to
     * re-create it. Return true if exists otherwise false.
     */
    private boolean testExistance()
        throws BackupErrorException
    {
    	TLXAccount tlxAccount = null;
        TLXFile tlxFile = null;
        try {
            InternalEntryId entryId = getInternalEntryId();
            // The account is acquired for this entry and must be released in the finally block
            // even when the presence check throws.
            tlxAccount = TLXResourceManager.getInstance().acquireTLXAccount(
                entryId);
            // Open the "devices" file
            tlxFile = new JFile(tlxAccount, entryId.getCollectionId().getId(), 
            		"devices");
            // Get a collection instance
            TLXCollectionOperations jniCollection = new TLXCollectionOperations();
            if (jniCollection.isDocumentPresent(tlxFile, entryId.getDocumentId()) == true) {
                return true;
            }
        }
        catch (Exception exception) {
        	throw new BackupErrorException(exception);
        }
        finally {
            // Release the tlxFile
            try {
            	// The file is released first, and the account is released in the inner finally so
            	// that it is freed even if releasing the file fails; a failure to release the
            	// account is ignored.
            	if ( tlxFile != null ) {
            		tlxFile.release();
            		tlxFile = null;
            	}
            }
            finally {
            	try {
            		TLXResourceManager.getInstance()
                    .releaseTLXAccount( tlxAccount );
            	} catch ( TLException ignore ) {
            	}
            }
        }
        return false;
    }
}
