/*
 * Adds TLX-specific checks on top of the simple restriction check. The queriable must not be a
 * single document, and the base analyzer must grant full support. An indexed field must carry a
 * usable index, and the comparison must be a value comparison or have a single right operand. When
 * the index check or the operand check fails, the reason is recorded on the restriction's
 * optimization record as a blocked pushdown before no support is returned.
 */
package com.drabenix.xquery.tlx.features;

import com.drabenix.error.TLException;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.optimizer.pushdown.RestrictionInfo;
import com.drabenix.xquery.tlx.TLXAnalysisTools;
import com.drabenix.xquery.tlx.TLXMetaNode;
import com.drabenix.xquery.tlx.TLXQueriable;

/**
 * Analyzes generality conditions on restriction relative to any TLX specific metadata. Common generality conditions
 * are checked by cooperation with {@link RestrictionInfo}.
 */
public class DynamicRestrictionFeatureAnalyzer extends SimpleRestrictionFeatureAnalyzer
{
  public DynamicRestrictionFeatureAnalyzer()
  {
    super();
  }

  /**
   * @see com.drabenix.xquery.tlx.features.FeatureAnalyzer#isSupported(TLXQueriable, com.drabenix.util.xml.QName, Object)
   */
  @Override
  public XQueryFeatureSupport isSupported(TLXQueriable queriable, QName featureKey, Object context)
  {
    final RestrictionInfo pushdown = (RestrictionInfo)context;
    final FieldSet fieldSet = pushdown.getFieldSet();
    // Restrictions on a document are always refused; every later step runs only while result is
    // still true.
    boolean result = !queriable.isDocument(ServerRuntime.getInstance());

    if (result)
    {
      result = super.isSupported(queriable, featureKey, pushdown) == XQueryFeatureSupport.FULL_SUPPORT;
    }

    if (result)
    {
      final MetaNode metaNode = fieldSet.getSingleNode();
      // Only a positive handle is treated as TLX metadata; a zero handle skips the index check and
      // keeps the base result.
      final TLXMetaNode metaNodeTLX = metaNode.getHandle() > 0 ? (TLXMetaNode)metaNode : null;

      if (metaNodeTLX != null) // region/collection is indexed -> also in this case we check metadata
      {
        final int comType = pushdown.getComparisonType();

        // Word-containment features need a word index; any other feature needs a regular index
        // whose type can serve this comparison type for the node's data type.
        final boolean fullCompare =
            featureKey == XQueryFeatures.CONTAINS_WORD_INSENSITIVE
            || featureKey == XQueryFeatures.CONTAINS_WORD_SENSITIVE;
        result = fullCompare
            ? metaNodeTLX.isWordIndexed()
            : metaNodeTLX.isIndexed() && TLXAnalysisTools.isIndexComparable(metaNodeTLX.getDataType(),
                                                                              metaNodeTLX.getIndexType(), comType,
                                                                              StaticContext.getInstance());
      }

      if (result)
      {
        // A general comparison against a right side that may hold several values cannot use the
        // index, so only value comparisons or single right operands pass.
        result = pushdown.isValueComparison() || pushdown.isRightSingle();

        if (!result)
        {
          try
          {
            // A TLException thrown while recording is caught, so recording the reason never alters
            // the returned support level.
            pushdown.getOptimizationRecord().onBlockedOptimization(
                "pushdown-restriction", pushdown.getLexicalValue(), 2,
                CharArrayReference.NULL_REFERENCE, "index comparison not supported by TLX on operand with length potentially greater than one");
          } catch (final TLException ex)
          {
            // no error raised
          }
        }
      } else {
        // Reached when the index check above failed, so the recorded reason is the missing index
        // rather than the operand length.
        try
        {
          pushdown.getOptimizationRecord().onBlockedOptimization(
              "pushdown-restriction", pushdown.getLexicalValue(), 2,
              CharArrayReference.NULL_REFERENCE, "no index available");
        } catch (final TLException ex)
        {
          // no error raised
        }
      }
    }

    return result ? XQueryFeatureSupport.FULL_SUPPORT : XQueryFeatureSupport.NO_SUPPORT;
  }
}
