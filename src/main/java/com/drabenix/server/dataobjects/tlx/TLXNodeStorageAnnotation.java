/*
 * Holds a node's storage settings as a Castor data object extending NodeStorageAnnotation: a field
 * number, indexed and uniqueness flags, an index type and status, a word-list document name and
 * optional full-text settings. TLXNodeStorageAnnotationDescriptor maps each of these to an
 * attribute, or to the full-text child element, through these accessors. Each of the three
 * primitives carries a _has_ flag that its setter sets, so an unset value can be told apart from 0
 * or false. The descriptor writes those attributes only when the flag is true.
 */
package com.drabenix.server.dataobjects.tlx;

import com.drabenix.server.dataobjects.NodeStorageAnnotation;

/**
 * Native storage settings of a node: its field number, value index and full-text settings.
 */
public class TLXNodeStorageAnnotation extends NodeStorageAnnotation {

    /**
     * Meaningful only when _has_fieldNumber is true; 0 until set.
     */
    private int _fieldNumber;
    private boolean _has_fieldNumber;
    /**
     * getIndexed returns false both when unset and when set to false; hasIndexed tells the two
     * apart.
     */
    private boolean _indexed;
    private boolean _has_indexed;
    private boolean _isUnique;
    private boolean _has_isUnique;
    private com.drabenix.server.dataobjects.tlx.types.IndexTypeType _indexType;
    /**
     * Starts with a value from the constructor, so it is null only after setIndexStatus(null).
     */
    private com.drabenix.server.dataobjects.tlx.types.IndexStatusType _indexStatus;
    private java.lang.String _wordlistDocumentName;
    private FulltextType _fullText;


    /**
     * The index status starts as that of a node never indexed, the state dropping an index leaves.
     */
    public TLXNodeStorageAnnotation() {
        super();
        // Because of this default, a fresh annotation marshals with an index-status attribute even
        // when nothing else is set.
        this._indexStatus = com.drabenix.server.dataobjects.tlx.types.IndexStatusType.UNAVAILABLE;
    }


    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof TLXNodeStorageAnnotation) {
            // The fields of NodeStorageAnnotation are compared first by its own equals, then the
            // fields declared here.
            if (!super.equals(obj)) return false;
            TLXNodeStorageAnnotation temp = (TLXNodeStorageAnnotation) obj;
            if (this._fieldNumber != temp._fieldNumber) return false;
            if (this._has_fieldNumber != temp._has_fieldNumber) return false;
            // Values and flags are both compared. An object that called setIndexed(false) is
            // therefore unequal to one whose indexed was never set, though both getters return
            // false.
            if (this._indexed != temp._indexed) return false;
            if (this._has_indexed != temp._has_indexed) return false;
            if (this._isUnique != temp._isUnique) return false;
            if (this._has_isUnique != temp._has_isUnique) return false;
            if (!java.util.Objects.equals(this._indexType, temp._indexType)) return false;
            if (!java.util.Objects.equals(this._indexStatus, temp._indexStatus)) return false;
            if (!java.util.Objects.equals(this._wordlistDocumentName, temp._wordlistDocumentName)) return false;
            if (!java.util.Objects.equals(this._fullText, temp._fullText)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public int getFieldNumber() {
        return this._fieldNumber;
    }//-- int getFieldNumber() 

    public FulltextType getFullText() {
        return this._fullText;
    }//-- FulltextType getFullText() 

    public com.drabenix.server.dataobjects.tlx.types.IndexStatusType getIndexStatus() {
        return this._indexStatus;
    }//-- com.drabenix.server.dataobjects.tlx.types.IndexStatusType getIndexStatus() 

    public com.drabenix.server.dataobjects.tlx.types.IndexTypeType getIndexType() {
        return this._indexType;
    }//-- com.drabenix.server.dataobjects.tlx.types.IndexTypeType getIndexType() 

    public boolean getIndexed() {
        return this._indexed;
    }//-- boolean getIndexed() 

    public boolean getIsUnique() {
        return this._isUnique;
    }//-- boolean getIsUnique() 

    public java.lang.String getWordlistDocumentName() {
        return this._wordlistDocumentName;
    }//-- java.lang.String getWordlistDocumentName() 

    public boolean hasFieldNumber() {
        return this._has_fieldNumber;
    }//-- boolean hasFieldNumber() 

    public boolean hasIndexed() {
        return this._has_indexed;
    }//-- boolean hasIndexed() 

    public boolean hasIsUnique() {
        return this._has_isUnique;
    }//-- boolean hasIsUnique() 

    /**
     * Sets the flag as well. For example, setFieldNumber(0) makes the descriptor write
     * field-number="0", while an untouched annotation writes no field-number attribute.
     */
    public void setFieldNumber(int fieldNumber) {
        this._fieldNumber = fieldNumber;
        this._has_fieldNumber = true;
    }//-- void setFieldNumber(int) 

    /**
     * Passing null removes the full-text settings, and the descriptor then has no full-text
     * element to write.
     */
    public void setFullText(FulltextType fullText) {
        this._fullText = fullText;
    }//-- void setFullText(FulltextType) 

    public void setIndexStatus(com.drabenix.server.dataobjects.tlx.types.IndexStatusType indexStatus) {
        this._indexStatus = indexStatus;
    }//-- void setIndexStatus(com.drabenix.server.dataobjects.tlx.types.IndexStatusType) 

    public void setIndexType(com.drabenix.server.dataobjects.tlx.types.IndexTypeType indexType) {
        this._indexType = indexType;
    }//-- void setIndexType(com.drabenix.server.dataobjects.tlx.types.IndexTypeType) 

    public void setIndexed(boolean indexed) {
        this._indexed = indexed;
        this._has_indexed = true;
    }//-- void setIndexed(boolean) 

    public void setIsUnique(boolean isUnique) {
        this._isUnique = isUnique;
        this._has_isUnique = true;
    }//-- void setIsUnique(boolean) 

    public void setWordlistDocumentName(java.lang.String wordlistDocumentName) {
        this._wordlistDocumentName = wordlistDocumentName;
    }//-- void setWordlistDocumentName(java.lang.String) 

}
