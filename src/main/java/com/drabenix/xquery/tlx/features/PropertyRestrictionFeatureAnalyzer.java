/*
 * Grants a property restriction full support only when the property resolves to a single field
 * with a zero handle. The comparison must also be a dateTime comparison on the creation time or
 * last update time property. An indexed field, several fields, any other property or any other
 * comparison type gets no support.
 */
package com.drabenix.xquery.tlx.features;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.optimizer.pushdown.PushdownRestriction;
import com.drabenix.xquery.optimizer.pushdown.RestrictionInfo;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.functions.Property;
import com.drabenix.xquery.tlx.TLXQueriable;

public class PropertyRestrictionFeatureAnalyzer extends SimpleRestrictionFeatureAnalyzer
{
  /**
   * @see com.drabenix.xquery.tlx.features.SimpleRestrictionFeatureAnalyzer#isSupported(TLXQueriable, com.drabenix.util.xml.QName, Object)
   */
  @Override
  public final XQueryFeatureSupport isSupported(TLXQueriable queriable, QName featureKey, Object context)
  {
    // Callers must pass a RestrictionInfo whose candidate is a PushdownRestriction holding a
    // property; otherwise the casts below throw ClassCastException when assertions are off.
    assert context instanceof RestrictionInfo : "contract is broken for property restrictions.";

    boolean result = false;
    final RestrictionInfo info = (RestrictionInfo)context;
    final PushdownRestriction restriction = (PushdownRestriction)info.getCandidateOptimization();
    final Property property = restriction.getProperty();
    final QName propertyName = property.getPropertyName();
    // The property's indirect target must be a Refinable, whose included fields decide the field
    // count checked below.
    final Refinable refinable = (Refinable)property.resolveIndirect();
    final FieldSet fieldSet = refinable.getIncluded().asFieldSet();

    if (fieldSet.getCount() == 1)
    {
      final int handle = fieldSet.getSingleNode().getHandle();

      if (handle == 0) // not indexed metadata
      {
        // Keys are matched by identity: DATETIME_COMPARISON on CREATION_TIME yields full support,
        // while DATE_COMPARISON on the same property does not.
        result = featureKey == XQueryFeatures.DATETIME_COMPARISON &&
                 (propertyName == InputSequenceProperties.CREATION_TIME ||
                  propertyName == InputSequenceProperties.LAST_UPDATE_TIME);
      }
    }

    return result ? XQueryFeatureSupport.FULL_SUPPORT : XQueryFeatureSupport.NO_SUPPORT;
  }

}
