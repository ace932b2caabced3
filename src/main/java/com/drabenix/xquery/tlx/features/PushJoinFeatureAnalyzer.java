/*
 * Judges whether a join restriction can be pushed to a queriable. The queriable must not be a
 * single document, its side of the join must have exactly one field, and that field's metadata
 * must have a nonzero handle. The side is chosen by comparing the queriable's schema definition
 * with that of the join's left queriable. A right-side field must also be indexed, while a
 * left-side field is accepted on its handle alone.
 */
package com.drabenix.xquery.tlx.features;

import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.io.pushdown.BinaryFieldSet;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.tlx.TLXMetaNode;
import com.drabenix.xquery.tlx.TLXQueriable;
import com.drabenix.xquery.tlx.TLXSchemaDefinition;

public class PushJoinFeatureAnalyzer implements FeatureAnalyzer
{

  /**
   * @see com.drabenix.xquery.tlx.features.FeatureAnalyzer#isSupported(com.drabenix.xquery.tlx.TLXQueriable,
   *      com.drabenix.util.xml.QName, Object)
   */
  @Override
  public XQueryFeatureSupport isSupported(TLXQueriable queriable, QName featureKey, Object context)
  {
    // The context must be a BinaryFieldSet; with assertions off any other type fails the cast
    // below.
    assert context instanceof BinaryFieldSet : "PushJoinFeatureAnalyzer::isSupported(): contract is broken for join restrictions.";

    boolean result = false;

    final boolean queriableDoc = queriable.isDocument(ServerRuntime.getInstance());
    final TLXSchemaDefinition parent = (TLXSchemaDefinition)queriable.getSchemaDefinition();
    final BinaryFieldSet binaryFieldSet = (BinaryFieldSet)context;
    final SchemaDefinition queriableSchemaDefinition =
        binaryFieldSet.getQueriableLeft().getSchemaDefinition();

    final FieldSet fieldset1 = binaryFieldSet.getLeft();
    final FieldSet fieldset2 = binaryFieldSet.getRight();

    // When the schema definitions differ, the queriable is taken to be on the right side of the
    // join, so fieldset2 is examined.
    final boolean isQueriableLeftSide = parent.equals(queriableSchemaDefinition);
    final FieldSet queriableSide = isQueriableLeftSide ? fieldset1 : fieldset2;
    final int queriableFieldsCount = queriableSide.getCount();
    if (!queriableDoc && queriableFieldsCount == 1)
    {
      final MetaNode mn = queriableSide.getSingleNode();
      if (mn.getHandle() != 0) // indexed metadata
      {
        // On the left side a nonzero handle suffices; on the right side the node must also report
        // a TLX index.
        if (isQueriableLeftSide)
        {
          result = true;
        } else
        {
          final TLXMetaNode tlxNode = (TLXMetaNode)mn;
          result = tlxNode.isIndexed();
        }
      }
    }

    return result ? XQueryFeatureSupport.FULL_SUPPORT : XQueryFeatureSupport.NO_SUPPORT;
  }
}
