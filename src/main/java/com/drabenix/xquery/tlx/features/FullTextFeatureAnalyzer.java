/*
 * Decides whether a full-text restriction can use the queriable's full-text index, answering
 * partial rather than full support when it can. A candidate restriction must exist, and a matching
 * string index must be present. The candidate must have no dynamic operands. If the candidate uses
 * stemming, the index must provide stemming. Every candidate language must be compatible with the
 * index language. Without a full-text index the answer is always no support.
 */
package com.drabenix.xquery.tlx.features;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.optimizer.pushdown.FullTextRestriction;
import com.drabenix.xquery.optimizer.pushdown.RestrictionInfo;
import com.drabenix.xquery.tlx.TLXQueriable;
import com.drabenix.xquery.tlx.fulltext.FullTextIndex;

import java.util.Iterator;

public final class FullTextFeatureAnalyzer implements FeatureAnalyzer
{
  private static final FullTextFeatureAnalyzer INSTANCE = new FullTextFeatureAnalyzer();

  /**
   * Constructor.
   */
  private FullTextFeatureAnalyzer()
  {
    super();
  }

  /**
   * @see com.drabenix.xquery.tlx.features.FeatureAnalyzer#isSupported(com.drabenix.xquery.tlx.TLXQueriable,
   *      com.drabenix.util.xml.QName, Object)
   */
  @Override
  public XQueryFeatureSupport isSupported(TLXQueriable queriable, QName featureKey, Object context)
  {
    boolean result = false;
    final RestrictionInfo candidateInfo = (RestrictionInfo)context;
    final FullTextRestriction candidate = (FullTextRestriction)candidateInfo.getCandidateOptimization();
    final FullTextIndex indexInfo = queriable.getFullTextIndex();

    if (indexInfo != null)
    {
      try
      {
        // The index name pattern depends on whether the full-text index is held in memory; a
        // TLException from the lookup leaves result false.
        result = candidate != null && queriable.hasIndex(indexInfo.isInMemory() ? "A:TM2STR:*" : "A:T2STR:*");
      } catch (final TLException ex)
      {
        // result = false
      }

      // Now check one by one the remaining conditions
      if (result)
      {
        // Each later check runs only while result is still true, so candidate is non-null from
        // here on.
        result = !candidate.hasDynamicOperands();
      }

      if (result && candidate.usesStemming())
      {
        result = indexInfo.isWithStemming();
      }

      if (result)
      {
        final FTLanguage targetLanguageURI = indexInfo.getLanguage();
        final Iterator candidateLanguageURIs = candidate.getLanguages();
        // Stops at the first incompatible language; a candidate that lists no languages passes
        // this check.
        while (result && candidateLanguageURIs.hasNext())
        {
          final FTLanguage uri = (FTLanguage)candidateLanguageURIs.next();
          result = targetLanguageURI.isCompatibleWith(uri);
        }
      }
    }

    return result ? XQueryFeatureSupport.PARTIAL_SUPPORT : XQueryFeatureSupport.NO_SUPPORT;
  }

  public static FullTextFeatureAnalyzer getInstance()
  {
    return INSTANCE;
  }

}
