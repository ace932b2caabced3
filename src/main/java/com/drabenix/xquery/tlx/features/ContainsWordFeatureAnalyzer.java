/*
 * Decides whether a word-containment restriction can be pushed to TLX. It grants full support only
 * when the restriction names exactly one field whose metadata node has a nonzero handle. If that
 * node is word indexed, its word list must also match the requested case sensitivity. One shared
 * instance serves both the feature manager table and the simple restriction analyzer.
 */
package com.drabenix.xquery.tlx.features;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.optimizer.pushdown.RestrictionInfo;
import com.drabenix.xquery.tlx.TLXMetaNode;
import com.drabenix.xquery.tlx.TLXQueriable;

public final class ContainsWordFeatureAnalyzer implements FeatureAnalyzer
{
  private static final ContainsWordFeatureAnalyzer INSTANCE = new ContainsWordFeatureAnalyzer();

  /**
   * Constructor.
   */
  private ContainsWordFeatureAnalyzer()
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

    // Keys are compared by identity: only the sensitive key selects case-sensitive matching, and
    // any other key, including the insensitive one, counts as case-insensitive.
    final boolean caseSensitive = featureKey == XQueryFeatures.CONTAINS_WORD_SENSITIVE;

    final RestrictionInfo pushdown = (RestrictionInfo)context;
    final FieldSet fieldSet = pushdown.getFieldSet();
    if (fieldSet.getCount() == 1)
    {
      result = true;

      final MetaNode metaNode = fieldSet.getSingleNode();
      // A zero handle means the field has no TLX metadata behind it, so the restriction is
      // refused.
      if (metaNode.getHandle() == 0)
      {
        result = false;
      } else {
        final TLXMetaNode tlxMetaNode = (TLXMetaNode)metaNode;
        // A node without a word index keeps the true result; only a word index with the opposite
        // case rule is refused, e.g. a case-sensitive word list under CONTAINS_WORD_INSENSITIVE.
        if (tlxMetaNode.isWordIndexed())
        {
          if (tlxMetaNode.isWordListCaseSensitive() != caseSensitive)
          {
            result = false;
          }
        }
      }
    }

    return result ? XQueryFeatureSupport.FULL_SUPPORT : XQueryFeatureSupport.NO_SUPPORT;
  }

  public static ContainsWordFeatureAnalyzer getInstance()
  {
    return INSTANCE;
  }
}
