/*
 * Holds the full-text index settings of a collection: a status, a language, four optional settings
 * (stemming, minimum word length, wildcards, in-memory), a list of stop words and one nested
 * IndexPattern. Each optional primitive has a paired has-flag that its setter raises, so an
 * untouched field reads as false or 0 yet can be told apart from one set to that value;
 * FullTextDescriptor uses the flags to leave unset attributes out. Stop words only grow through
 * addStopWords and are read as a copied array or by index. Marshalling and validation go through
 * Castor, which describes the object with FullTextDescriptor.
 */
package com.drabenix.server.dataobjects.tlx;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * Full-text index settings of a collection: status, language, stemming, word length, stop words,
 * wildcards, caching, and the patterns of the indexed nodes.
 */
public class FullText implements java.io.Serializable {

    /**
     * Null until set; there is no has-flag, so null itself marks an absent status.
     */
    private com.drabenix.server.dataobjects.tlx.types.FulltextStatusType _fulltextStatus;
    private java.lang.String _language;
    private boolean _stemming;
    private boolean _has_stemming;
    /**
     * Holds 0 with its flag false in a new object; setMinWordLength takes any int, negatives
     * included, without checking.
     */
    private int _minWordLength;
    private boolean _has_minWordLength;
    private boolean _wildcards;
    private boolean _has_wildcards;
    private boolean _inMemory;
    private boolean _has_inMemory;
    private ArrayList _stopWordsList;
    /**
     * A single nested pattern object, not a list; null until setIndexPatterns is called.
     */
    private IndexPattern _indexPatterns;


    public FullText() {
        super();
        // Created empty so the stop-word getters return an empty array or a count of 0 rather than
        // failing.
        _stopWordsList = new ArrayList();
    }


    public void addStopWords(java.lang.String vStopWords) throws java.lang.IndexOutOfBoundsException {
        // Appends in call order, keeping duplicates and null; the unmarshaller calls this once per
        // stop-words element.
        _stopWordsList.add(vStopWords);
    }//-- void addStopWords(java.lang.String) 

    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        return clone(this.getClass().getClassLoader());
    }//-- java.lang.Object clone() 

    /**
     * Same copy, with the classes of the new objects resolved through the given loader.
     */
    public java.lang.Object clone(java.lang.ClassLoader loader) {
        return DataObjectCopier.copy(this, loader);
    }//-- java.lang.Object clone(java.lang.ClassLoader) 

    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof FullText) {
            FullText temp = (FullText) obj;
            if (!java.util.Objects.equals(this._fulltextStatus, temp._fulltextStatus)) return false;
            if (!java.util.Objects.equals(this._language, temp._language)) return false;
            if (this._stemming != temp._stemming) return false;
            // Each value is compared together with its flag, so setStemming(false) on one object
            // and no call on the other make them unequal although both fields are false.
            if (this._has_stemming != temp._has_stemming) return false;
            if (this._minWordLength != temp._minWordLength) return false;
            if (this._has_minWordLength != temp._has_minWordLength) return false;
            if (this._wildcards != temp._wildcards) return false;
            if (this._has_wildcards != temp._has_wildcards) return false;
            if (this._inMemory != temp._inMemory) return false;
            if (this._has_inMemory != temp._has_inMemory) return false;
            if (!java.util.Objects.equals(this._stopWordsList, temp._stopWordsList)) return false;
            // Delegates to IndexPattern.equals for the nested pattern; two null patterns count as
            // equal.
            if (!java.util.Objects.equals(this._indexPatterns, temp._indexPatterns)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public com.drabenix.server.dataobjects.tlx.types.FulltextStatusType getFulltextStatus() {
        return this._fulltextStatus;
    }//-- com.drabenix.server.dataobjects.tlx.types.FulltextStatusType getFulltextStatus() 

    /**
     * Returns false when never set; call hasInMemory to tell that apart from a stored false.
     */
    public boolean getInMemory() {
        return this._inMemory;
    }//-- boolean getInMemory() 

    public IndexPattern getIndexPatterns() {
        return this._indexPatterns;
    }//-- IndexPattern getIndexPatterns() 

    public java.lang.String getLanguage() {
        return this._language;
    }//-- java.lang.String getLanguage() 

    public int getMinWordLength() {
        return this._minWordLength;
    }//-- int getMinWordLength() 

    public boolean getStemming() {
        return this._stemming;
    }//-- boolean getStemming() 

    public java.lang.String[] getStopWords() {
        // Copies into a new array on each call, so edits to the result do not reach the list.
        int size = _stopWordsList.size();
        java.lang.String[] mArray = new java.lang.String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (java.lang.String) _stopWordsList.get(index);
        }
        return mArray;
    }//-- java.lang.String[] getStopWords() 

    public java.lang.String getStopWords(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _stopWordsList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (java.lang.String) _stopWordsList.get(index);
    }//-- java.lang.String getStopWords(int) 

    public int getStopWordsCount() {
        return _stopWordsList.size();
    }//-- int getStopWordsCount() 

    public boolean getWildcards() {
        return this._wildcards;
    }//-- boolean getWildcards() 

    public boolean hasInMemory() {
        return this._has_inMemory;
    }//-- boolean hasInMemory() 

    public boolean hasMinWordLength() {
        return this._has_minWordLength;
    }//-- boolean hasMinWordLength() 

    public boolean hasStemming() {
        return this._has_stemming;
    }//-- boolean hasStemming() 

    public boolean hasWildcards() {
        return this._has_wildcards;
    }//-- boolean hasWildcards() 

    public boolean isValid() {
        try {
            // Only a ValidationException turns into false; other runtime exceptions from the
            // validator propagate to the caller.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setFulltextStatus(com.drabenix.server.dataobjects.tlx.types.FulltextStatusType fulltextStatus) {
        this._fulltextStatus = fulltextStatus;
    }//-- void setFulltextStatus(com.drabenix.server.dataobjects.tlx.types.FulltextStatusType) 

    public void setInMemory(boolean inMemory) {
        this._inMemory = inMemory;
        this._has_inMemory = true;
    }//-- void setInMemory(boolean) 

    public void setIndexPatterns(IndexPattern indexPatterns) {
        this._indexPatterns = indexPatterns;
    }//-- void setIndexPatterns(IndexPattern) 

    /**
     * Any string or null is stored; no check against a set of languages happens here.
     */
    public void setLanguage(java.lang.String language) {
        this._language = language;
    }//-- void setLanguage(java.lang.String) 

    public void setMinWordLength(int minWordLength) {
        this._minWordLength = minWordLength;
        this._has_minWordLength = true;
    }//-- void setMinWordLength(int) 

    public void setStemming(boolean stemming) {
        this._stemming = stemming;
        this._has_stemming = true;
    }//-- void setStemming(boolean) 

    public void setWildcards(boolean wildcards) {
        this._wildcards = wildcards;
        this._has_wildcards = true;
    }//-- void setWildcards(boolean) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
