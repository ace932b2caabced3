package com.drabenix.xquery.tlx.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.stopwords.FTStopWords;

/**
 * Full text index object.
 */
public interface FullTextIndex
{
  /**
   * These report the index settings and cannot throw. getStopWords takes the query runtime, may
   * load dictionaries, and can throw.
   */
  int getMinimumWordLength();
  int getMaximumWordLength();
  boolean isWithStemming();
  boolean isWithWildcards();
  FTLanguage getLanguage();
  /**
   * Returns an interface to the object that provides access to
   * stop words list used by this full text index. In-memory full text index
   * references built-in stop words. Other indexes reference dynamically
   * loaded stop words from specified dictionaries.
   * @param queryRuntime query runtime
   * @return stop words reference
   */
  FTStopWords getStopWords(QueryRuntime queryRuntime) throws TLException;
  /**
   * Checks if index is in-memory index
   * @return <tt>true</tt> if index is a memory-mapped index
   */
  boolean isInMemory();
}
