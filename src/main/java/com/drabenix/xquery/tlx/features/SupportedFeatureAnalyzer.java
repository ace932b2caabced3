/*
 * Answers full support for every feature and ignores its arguments; the feature manager shares one
 * instance across many capability ids.
 */
package com.drabenix.xquery.tlx.features;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.tlx.TLXQueriable;

public class SupportedFeatureAnalyzer implements FeatureAnalyzer
{

  /**
   * @see com.drabenix.xquery.tlx.features.FeatureAnalyzer#isSupported(TLXQueriable, com.drabenix.util.xml.QName, Object)
   */
  @Override
  public XQueryFeatureSupport isSupported(final TLXQueriable queriable, final QName featureKey, final Object context)
  {
    return XQueryFeatureSupport.FULL_SUPPORT;
  }
}
