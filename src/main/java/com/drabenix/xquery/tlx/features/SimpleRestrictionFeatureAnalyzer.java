/*
 * Base check for pushing a comparison restriction to TLX. Full-text and word-containment keys go
 * to their shared analyzers, and any answer other than NO_SUPPORT becomes full support. Any other
 * key needs a single field, a constant side that is not a sequence, and a non-negative handle. The
 * comparison type is then checked against the field's data type. Subclasses call this as their
 * first gate and reuse the canonical comparator set.
 */
package com.drabenix.xquery.tlx.features;

import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.optimizer.pushdown.RestrictionInfo;
import com.drabenix.xquery.tlx.TLXQueriable;

import java.util.Iterator;

public class SimpleRestrictionFeatureAnalyzer implements FeatureAnalyzer
{
  /**
   * Unique ids of the boolean, date, time, Gregorian-part and duration comparison features, which
   * are refused on untyped fields.
   */
  protected static final BitVector CANONICAL_COMPARATORS;

  static
  {
    CANONICAL_COMPARATORS = new BitVector();
    CANONICAL_COMPARATORS.set(XQueryFeatures.BOOLEAN_COMPARISON.getUniqueId());
    CANONICAL_COMPARATORS.set(XQueryFeatures.DATE_COMPARISON.getUniqueId());
    CANONICAL_COMPARATORS.set(XQueryFeatures.DATETIME_COMPARISON.getUniqueId());
    CANONICAL_COMPARATORS.set(XQueryFeatures.TIME_COMPARISON.getUniqueId());
    CANONICAL_COMPARATORS.set(XQueryFeatures.GDAY_COMPARISON.getUniqueId());
    CANONICAL_COMPARATORS.set(XQueryFeatures.GMONTH_COMPARISON.getUniqueId());
    CANONICAL_COMPARATORS.set(XQueryFeatures.GMONTHDAY_COMPARISON.getUniqueId());
    CANONICAL_COMPARATORS.set(XQueryFeatures.GYEAR_COMPARISON.getUniqueId());
    CANONICAL_COMPARATORS.set(XQueryFeatures.GYEARMONTH_COMPARISON.getUniqueId());
    CANONICAL_COMPARATORS.set(XQueryFeatures.DURATION_COMPARISON.getUniqueId());
  }

  public SimpleRestrictionFeatureAnalyzer()
  {
    super();
  }

  /**
   * @see com.drabenix.xquery.tlx.features.FeatureAnalyzer#isSupported(TLXQueriable, com.drabenix.util.xml.QName, Object)
   */
  @Override
  public XQueryFeatureSupport isSupported(TLXQueriable queriable, QName featureKey, Object context)
  {
    boolean result = false;

    // Check sub-features (e.g. untyped comparisons) if any
    if (featureKey == XQueryFeatures.FTCONTAINS)
    {
      // A partial answer from the full-text analyzer is promoted here to full support.
      result = FullTextFeatureAnalyzer.getInstance().isSupported(queriable, featureKey, context) !=
               XQueryFeatureSupport.NO_SUPPORT;
    } else {
      if (featureKey == XQueryFeatures.CONTAINS_WORD_INSENSITIVE ||
          featureKey == XQueryFeatures.CONTAINS_WORD_SENSITIVE)
      {
        result = ContainsWordFeatureAnalyzer.getInstance().isSupported(queriable, featureKey, context) !=
                 XQueryFeatureSupport.NO_SUPPORT;
      } else {
        final RestrictionInfo pushdown = (RestrictionInfo)context;
        final FieldSet fieldSet = pushdown.getFieldSet();

        // A constant side that is a sequence, or a field count other than one, leaves result
        // false.
        if (fieldSet.getCount() == 1 && !pushdown.isConstantSideSequence())
        {
          final Iterator fields = fieldSet.getFields();

          // The loop reads the first field before testing hasNext, which relies on the count being
          // one; it continues only while result stays true.
          do
          {
            final MetaReference ref = (MetaReference)fields.next();
            final MetaNode metaNode = ref.getMetaNode();
            final int handle = metaNode.getHandle();
            if (handle >= 0)
            {
              // Untyped fields accept any comparison outside CANONICAL_COMPARATORS, e.g. a string
              // comparison passes while a date comparison is refused.
              if (AnalysisTools.isUntyped(metaNode.getDataType()))
              {
                result = !CANONICAL_COMPARATORS.test(featureKey.getUniqueId());
              } else {
                if (featureKey == XQueryFeatures.DOUBLE_COMPARISON)
                {
                  // A double comparison is refused when the field's data type conforms to the type
                  // with code 17; every other comparison on a typed field passes.
                  result = !AnalysisTools.conformDataType(metaNode.getDataType(), 17,
                                                          StaticContext.getInstance());
                } else {
                  result = true;
                }
              }
            } // a negative handle leaves the restriction unsupported
          } while (result && fields.hasNext());
        }
      }
    }

    return result ? XQueryFeatureSupport.FULL_SUPPORT : XQueryFeatureSupport.NO_SUPPORT;
  }

}
