package com.drabenix.server.index;

import com.drabenix.error.tlx.IndexException;
import com.drabenix.server.dataobjects.tlx.types.IndexStatusType;
import com.drabenix.server.dataobjects.tlx.types.IndexTypeType;
import com.drabenix.util.xml.QName;

/**
 * The base index interface.  Each value index on the server should implement this
 * interface.  This is used to manage the underlying indexes on the transaction language server.
 */
public interface Index
{

	/**
	 * Creates a field index with the given index type.  If the index already exists, then
	 * an IndexExistsException is thrown.  If this field currently contains full-text indexing
	 * and the new index added also needs full-text indexing, the fulltext documents
	 * will NOT be modified if they already exist and only the schema changes reflect
	 * the new indexing type being used on the field.
	 * @param declaredType the index type expected for this index.
	 * @throws IndexCreationException if the index already exists on this field.
	 * @throws IndexException if there is a problem indexing the field.
	 */
	public void create( QName declaredType ) throws IndexException;
	 
	/**
	 * Creates a field index with the given index type.  If the index already exists. 
     * If validation for one index per field then,  an IndexExistsException is thrown.  
     * If this field currently contains full-text indexing and the new index added also
     * needs full-text indexing, the fulltext documents will NOT be modified if they already exist 
     * and only the schema changes reflect the new indexing type being used on the field.
	 * @param declaredType the index type expected for this index.
	 * @param validateSingleIndex makes sures that field already has an index and refrains from
     * 			indexing.  Means indexing for a single field must be from a single index statement.
     *          Keeps us from having to "drop" the index to change it's type.
	 * @throws IndexException if there is a problem indexing the field.
	 */
	public void create( QName declaredType, boolean validateSingleIndex ) throws IndexException;
	 
	/**
	 * Drops the index on this field.  If the field has no index then
	 * an IndexDeletionException is thrown.
	 * @throws IndexException if there is a problem dropping the index.
	 * @throws IndexDeletionException if there is no index to drop.
	 */
	public void drop() throws IndexException;

	/**
	 * Retrieves the type of the current index field.
	 * @return the index field type.
	 */
	public IndexTypeType getIndexType();

	/**
	 * Retrieves the lexicon document that is used with the field index if any.
	 * The lexicon document is dependent on two things: 
	 * 1) the index field type, 2) the root name of the document that contains 
	 * the field.  This method will simply generate the resolve the name of the lexicon document 
	 * if the index field type references a lexicon.
	 * @return the document name of the field index if it uses a lexicon; otherwise it returned null.
	 */
	public String getWordListDocumentName();

	/**
	 * Determines if this field belongs to an index.
	 * @return true if this field belongs to an index; false otherwise.
	 */
	public boolean isIndexed();

	/**
	 * Returns the field number of the associated index?
	 * @return the field number for the this index.
	 */
	public int getFieldNumber();
	
	/**
	 * Retrieves the contents of the word list associated with this index.
	 * @return the word list contents.
	 * @throws IndexException if unable to obtain the contents.
	 */
	public String getWordList() throws IndexException;

	/**
	 * Determines if the word list associated with this index is case sensitive.
	 * @return true if the word list associated with this field is case sensitive; false otherwise.
	 * @throws IndexException if unable to obtain this information
	 */
	public boolean isWordListCaseSensitive() throws IndexException;
	
	/**
	 * @return the current status of the index.
	 */
	public IndexStatusType getIndexStatus();
	
	/**
	 * Does this index use a secondary SET file for uniqueness values
	 * @return true if field uses a unique index
	 */
	public boolean isUnique();

    /**
     * When copy collection, newly created index must be synchronous and the indexer
     * is called with SYNC TRAN commit.
     */
    public void recreateIndexForCopyCollection() throws IndexException;

    /**
     * Recreates index for the node.
     */
    public void recreateIndex(boolean isSync) throws IndexException;

}
