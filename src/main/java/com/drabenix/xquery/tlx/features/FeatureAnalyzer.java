package com.drabenix.xquery.tlx.features;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.tlx.TLXQueriable;

/**
 * FeatureManager looks up an implementation by feature id. The runtime type of the context
 * argument differs per feature, and implementations cast it without checking.
 */
public interface FeatureAnalyzer
{
  /**
   * Returns the supported level of the specified feature.
   * 
   * @param queriable the TLX queriable
   * @param featureKey the feature to be checked
   * @param context additional context to be used
   * @return the XQueryFeatureSupport value
   */
  XQueryFeatureSupport isSupported(TLXQueriable queriable, QName featureKey, Object context);
}
