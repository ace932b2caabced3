/*
 * Wraps a TLXNodeStorageAnnotation record and exposes its field number, index flag, index type and
 * status, uniqueness and word-list document name through the StorageAnnotation interface. Every
 * getter and setter forwards straight to the wrapped record, so a setter changes the same object
 * that getRawData later returns for storage.
 */
package com.drabenix.server.dsa.tlx;

import com.drabenix.server.database.common.StorageAnnotation;
import com.drabenix.server.dataobjects.NodeStorageAnnotation;
import com.drabenix.server.dataobjects.tlx.TLXNodeStorageAnnotation;
import com.drabenix.server.dataobjects.tlx.types.IndexStatusType;
import com.drabenix.server.dataobjects.tlx.types.IndexTypeType;

public class TLXStorageAnnotation implements StorageAnnotation
{
    //	Data storage.
 public TLXNodeStorageAnnotation        m_annotationData;
 
    //	protected Ctor for derivations.
 	protected TLXStorageAnnotation()
	{
	}
	
    //  Ctor for attached annotation.
    public TLXStorageAnnotation(int fieldNumber, boolean isIndexed, IndexTypeType indexType)
    {
        // Each attached annotation gets a fresh record of its own; uniqueness, index status and
        // word-list name keep whatever defaults the record starts with.
        m_annotationData = new TLXNodeStorageAnnotation();
    
        m_annotationData.setFieldNumber(fieldNumber);
        m_annotationData.setIndexed(isIndexed);
        m_annotationData.setIndexType(indexType);
    }
    
    //  Ctor wrapping existing stored annotation data.
	public TLXStorageAnnotation (NodeStorageAnnotation fromDB)
	{
	 	// No copy is made, so setters write into the caller's object; a record of another
	 	// NodeStorageAnnotation type makes this cast throw ClassCastException.
	 	m_annotationData = (TLXNodeStorageAnnotation) fromDB;
	}

	//	Simple getters and setters.
	
	public int getFieldNumber() { return m_annotationData.getFieldNumber(); }

	public void setFieldNumber(int aFieldNumber) { m_annotationData.setFieldNumber(aFieldNumber); }

	public boolean isIndexed() { return m_annotationData.getIndexed(); }

	public void setIsIndexed(boolean anIndexed) { m_annotationData.setIndexed(anIndexed); }

	public IndexTypeType getIndexType() { return m_annotationData.getIndexType(); }

	public void setIndexType(IndexTypeType anIndexType) { m_annotationData.setIndexType(anIndexType); }

	public void setIndexStatus(IndexStatusType anIndexStatus) { m_annotationData.setIndexStatus(anIndexStatus); }
	
	public void setIsUnique(boolean anUnique) { m_annotationData.setIsUnique(anUnique); }

	public boolean isUnique() { return m_annotationData.getIsUnique(); }

	public IndexStatusType getIndexStatus() { return m_annotationData.getIndexStatus(); }

	public String getWordListDocumentName() { return m_annotationData.getWordlistDocumentName(); }
	
	public void setWordListDocumentName(String s) { m_annotationData.setWordlistDocumentName(s); }

	/**
	 * Update compatibility depends only on the field number: field 7 against field 7 gives true
	 * even when index type, uniqueness or status differ, and field 7 against field 8 gives false.
	 */
	public boolean isUpdateCompatible (StorageAnnotation compareAnnotation)
	{
	 	boolean bUpdateCompatible = false;

	 	// With assertions disabled, a null argument passes the cast unchanged, and getFieldNumber
	 	// then throws a NullPointerException that the catch below does not handle.
	 	assert compareAnnotation != null;

	 	try
	 	{
			TLXStorageAnnotation comparesTo = (TLXStorageAnnotation) compareAnnotation;
	
			bUpdateCompatible = (getFieldNumber() == comparesTo.getFieldNumber());
	 	}
	 	catch (ClassCastException cce)
	 	{
			// an annotation of another kind is never update compatible
			bUpdateCompatible = false;			
	 	}

	 	return bUpdateCompatible;
	}

	/**
	 * Returns the wrapped record itself, the same object that every setter above modifies.
	 */
	public NodeStorageAnnotation getRawData() { return m_annotationData; }
}
