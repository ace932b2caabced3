package com.drabenix.xquery.tlx;

import com.drabenix.xquery.common.MetaNode;

/**
 * A meta node that exposes its field number and the indexes on its value. getIndex() and
 * getWordIndex() assert unless the matching isIndexed() or isWordIndexed() holds.
 */
public interface TLXMetaNode extends MetaNode 
{
	int getFieldNumber();
		
	/**
	 * Returns true if the meta node value is indexed by a default mechanism.
	 */
	boolean isIndexed();
	
	/**
	 * Returns true if the meta node (text) value is indexed by a word list or
	 * full-text index.
	 */
	boolean isWordIndexed();
	
	/**
	 * Returns true if the meta node value is indexed by a full-text index.
	 * @return <code>true</code> if a full-text index was detected.
	 */
	boolean isFullTextIndexed();
	
	/**
	 * Returns the name of this meta node's value index. This method will raise an
	 * assertion if the value is not indexed.
	 */
	String getIndex();
		
	/**
	 * Returns the name of this meta node's word list index. This method will raise an
	 * assertion if the value is not indexed by a word list or full-text searchable. 
	 */
	String getWordIndex();
	
	/**
	 * Returns the type of this meta node's index.
	 */
	int getIndexType();
		
	/**
	 * Returns true if the word list (if not null) of this meta node is case sensitive.
	 */
	boolean isWordListCaseSensitive();
}
