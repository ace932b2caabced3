/*
 * Grants full support to an exists restriction only when the included fields of the left-hand side
 * form a set of exactly one field, that field value is nonzero, and the set's context does not
 * span more than one field.
 */
package com.drabenix.xquery.tlx.features;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.optimizer.pushdown.PushdownRestriction;
import com.drabenix.xquery.tlx.TLXQueriable;

public class ExistsFunctionFeatureAnalyzer implements FeatureAnalyzer
{
  /**
   * @see com.drabenix.xquery.tlx.features.FeatureAnalyzer#isSupported(com.drabenix.xquery.tlx.TLXQueriable,
   *      com.drabenix.util.xml.QName, Object)
   */
  @Override
  public XQueryFeatureSupport isSupported(TLXQueriable queriable, QName featureKey, Object context)
  {
    boolean result = false;
    final PushdownRestriction pushRestr = (PushdownRestriction)context;
    final FieldSet fieldSet = pushRestr.getLeftHandSide().getIncluded().asFieldSet();

    if (fieldSet.getCount() == 1 && fieldSet.getSingleField() != 0 && !isManyToOne(fieldSet))
    {
      result = true;
    }

    return result ? XQueryFeatureSupport.FULL_SUPPORT : XQueryFeatureSupport.NO_SUPPORT;
  }

  private static boolean isManyToOne(FieldSet fieldSet)
  {
    boolean result = false;
    // A missing context counts as not many-to-one; a context with a count of 2 or more makes the
    // restriction unsupported.
    final FieldSet context = fieldSet.getContext();
    if (context != null)
    {
      result = context.getCount() > 1;
    }

    return result;
  }
}
