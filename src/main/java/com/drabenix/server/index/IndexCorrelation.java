package com.drabenix.server.index;

/**
 * Corrolates internal and external index type values.
 */
public interface IndexCorrelation
{
	/**
	 * Returns the XML Schema type associated with the given index type. 
	 * @param indexType The index type. Can be binary or one of the TX_ types.
	 * @param caseSensitive True if the index type is case sensitive; otherwise UNICODE is the assumed character set.
	 * @param benign True if the index type is binary; otherwise UNICODE is the assumed character set.
	 * @param rightTruncation True if the index type is case sensitive and should allows words to match 
	 * a prefix of other words in the index.
	 * @return String indicating the schema type.
	 */
	public String getDataTypeCorrelation(String indexType, boolean caseSensitive, boolean benign, boolean rightTruncation);

	/**
	 * Does the same thing as the method above but for word list type indexes. The caseSensitive parameter is part of the
	 * indexType parameter.
	 * @param indexType The index type. Can be binary or one of the TX_WORDLIST_ types.
	 * @return String indicating the schema type.
	 */
	public String getWordCorrelation(String indexType);
}
