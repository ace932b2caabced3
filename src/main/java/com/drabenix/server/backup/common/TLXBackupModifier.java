package com.drabenix.server.backup.common;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupErrorException;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXQueryConstants;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dsa.tlx.TLXConstants;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.Field;
import com.drabenix.server.jni.JFile;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.QueryOperationType;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.pool.JniQueryPool;
import com.drabenix.server.names.Id;
import com.drabenix.util.IntObjectMap;

import java.io.UnsupportedEncodingException;

/**
 * Description: This class can be used to an element that is represented with truelex backup records.
 */
public class TLXBackupModifier implements QueryOperationType, TLXQueryConstants
{
	/**
	 * Update the truelex representation of the specified item with the specified info
	 * @param internalEntryId the entry id for the task to be updaded.
	 * @param collection the collection that contains the target item.
	 * @param attributeIds an array containing the ids of the attributes to be updated.
	 * @param updates a map with the new values for each attribute id.
	 * @throws TLException if the update fails
	 */
	public void update(
		InternalEntryId internalEntryId,
		String collection,
		int[] attributeIds,
		IntObjectMap<String> updates)
	throws TLException
	{
		TLXAccount account = null;
		TLXFile tlxFile = null;
		TLXNativeQuery query = null;
		
		try
		{
			account =
				TLXResourceManager.getInstance().acquireTLXAccount(
					internalEntryId.getEntryIdOfDatabase());
			tlxFile = new JFile(
				account,
				internalEntryId.getCollectionId().getId(),
				collection);
			query = JniQueryPool.getInstance().acquire(tlxFile);
			// Restricts the query to the item whose id is the entry's document id.
			addLocalCondition(query, internalEntryId.getDocumentId());
			// updateAttribute reads this dynamic result id back, so it must be set before run()
			// and before the values are written.
			query.setDynamicResultId(query.addSelection(Field.DYNAMIC_FIELD,
					NO_CONVERSION, 12));
			// data model version 2 uses a different modify operation
			query.run((tlxFile.getDataModelVersion() == 2) ? 13 : 3);
			// Values are written only after the query has run.
			updateAttributes(query, attributeIds, updates);
		}
		catch (JXQueryException e)
		{
			BackupErrorException bex = new BackupErrorException(e);
			
			bex.setArguments(
				"Backup update failed on: "
					+ internalEntryId.toString()
					+ " with native error cause: "
					+ TLXNativeErrorMap.getInstance().getQueryException(e.getErrorCode()));
					
			throw bex;
		}
		finally
		{
			// Query, file and account are released in that order, each in its own finally so a
			// failure in one still releases the next.
			try
			{
				JniQueryPool.getInstance().release(query);
			}
			finally
			{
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
					TLXResourceManager.getInstance().releaseTLXAccount(account);
					account = null;
				}
			}
		}
	}
	
	
	
    /**** Private methods ****/
	private static void updateAttributes(
		TLXNativeQuery query,
		int[] attributeIds, IntObjectMap<String> updateDocument)
	throws JXQueryException
	{
		// Attributes are written in the order of attributeIds; a repeated id is written again.
		for (int i = 0; i < attributeIds.length; i++)
		{
			int taskAttributeId = attributeIds[i];
			updateAttribute(
				query,
				updateDocument.get(taskAttributeId),
				taskAttributeId);
		}
	}
	
	private static void updateAttribute(
		TLXNativeQuery query,
		String newValue,
		int attributeId)
	throws JXQueryException
	{
		// A null value means nothing was queued for this id, so the attribute is left as stored.
		// An empty string writes zero bytes.
		if (newValue != null)
		{
			byte[] bytes = toByteArray(newValue);
			query.setFieldDataAtOffset(
				query.getDynamicResultId(),
				bytes,
				0,
				bytes.length,
				-2,
				attributeId,
				-1);
		}
	}

	protected static void addLocalCondition(TLXNativeQuery tlxNativeQuery, Id id)
	throws JXQueryException
	{
		tlxNativeQuery.addCondition(
			0,
			Field.ITEMID_FIELD, // field1Id
			NO_CONVERSION, // field1Conv
			12, // field1Type
			1, // operatorId
			id.getId(), // field2String
			NO_SECOND_OPERAND);
	}

	/**
	 * Null and empty strings both give an empty array; other strings are encoded with
	 * UTF16_OS_BASE_ENCODING.
	 */
	protected static byte[] toByteArray(String inStr)
	{
		byte[] returnVal = null;
		if ((inStr == null) || (inStr.length() < 1))
		{
			returnVal = new byte[0];
		}
		else
		{
			try
			{
				returnVal = inStr.getBytes(TLXConstants.UTF16_OS_BASE_ENCODING);
			}
			catch (UnsupportedEncodingException e)
			{
				assert false : e.getMessage();
			}
		}
		return returnVal;
	}


}
