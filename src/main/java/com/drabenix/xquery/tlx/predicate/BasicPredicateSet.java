/*
 * Translates query restrictions into native conditions: existence tests, value comparisons,
 * field-to-field comparisons, property tests, dynamic placeholders and joins. Most conditions go
 * to m_jxQuery; property tests go through the query state's query, and joins go to the master
 * sequence's join operator. All non-join conditions that need a step share one native step, which
 * getIndex creates lazily and caches in m_index. Each field a condition touches is registered with
 * the query state before the native call so that it gets mapped. Index use or non-use is reported
 * back to the restriction afterwards. m_isFullText starts true and is cleared by existence,
 * binary, dynamic and join restrictions, and by any simple restriction whose operator is not
 * FTContains.
 */
package com.drabenix.xquery.tlx.predicate;

import com.drabenix.error.TLException;
import com.drabenix.server.index.fulltext.FullTextMetaNode;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSAnyType;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.error.NativeQueryException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.pushdown.BinaryRestriction;
import com.drabenix.xquery.io.pushdown.ExistentialRestriction;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.io.pushdown.PropertyRestriction;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;
import com.drabenix.xquery.operator.Exists;
import com.drabenix.xquery.operator.FTContainsOperator;
import com.drabenix.xquery.operator.Operator;
import com.drabenix.xquery.tlx.DecoratorSequence;
import com.drabenix.xquery.tlx.JoinSequence;
import com.drabenix.xquery.tlx.TLXMetaNode;
import com.drabenix.xquery.tlx.TLXOperator;
import com.drabenix.xquery.tlx.TLXQueryState;
import com.drabenix.xquery.tlx.TLXSequenceProperties;
import com.drabenix.xquery.tlx.filter.FilterSelector;
import com.drabenix.xquery.tlx.jni.JXJoin;

import java.util.Iterator;

/**
 * Predicate set that owns at most one native step, so every condition it adds refers to the same
 * step index.
 */
public class BasicPredicateSet extends AbstractPredicateSet
{
  /**
   * Native step index returned by addStep, or -1 until getIndex first runs; getStepCount derives 0
   * or 1 from it.
   */
  private int m_index = -1;
  /**
   * Stays true only while every restriction seen has been a full-text one; once cleared it is
   * never set back to true.
   */
  private boolean m_isFullText = true;
  
  
  public BasicPredicateSet(
    TLXQueryState queryState, 
    DecoratorSequence decoratedSequence,
    FilterSelector filterSelector)
  {
    super(queryState, decoratedSequence, filterSelector);
  }
  
  /**
   * Adds a native condition that only tests whether the single field exists, so no value bytes or
   * string are passed. The exception is not rethrown; a warning is recorded only when a native
   * index string had been chosen.
   */
  @Override
  public void exists(int localMatchSet, ExistentialRestriction restriction)
    throws TLException
  {
    // Cleared before the asserts, so an existence test marks the set as not all full text even if
    // the later checks fail.
    m_isFullText = false;
    
    assert (localMatchSet >= 0) : "BasicPredicateSet::exists(): conditionSet is negative.";
    assert restriction != null : "BasicPredicateSet::exists(): restriction is null.";
    
    FieldSet fieldSet = restriction.getFieldSet();
    // Existence conditions support exactly one field; the single node below is cast to
    // TLXMetaNode.
    assert fieldSet.getCount() == 1 : "BasicPredicateSet::exists(): field count not 1.";
    
    TLXMetaNode metaNode = (TLXMetaNode) fieldSet.getSingleNode();
    assert metaNode != null : "BasicPredicateSet::exists(): metaNode is null.";
    
    int globalMatchSet = restriction.getGlobalConditionSet();
    int inputMode = restriction.getInputMode();
    int axis = restriction.getAxis();
    
    Exists operator = Exists.getInstance();
    short nativeOperatorCode = TLXOperator.convert(operator);
    
    // A restriction that is not general becomes an optional native condition.
    boolean isOptional = !restriction.isGeneral();
    
    int fieldNumber = metaNode.getFieldNumber();
    // The same fixed value 48 is used here and later as candidate type, operator and type id. A
    // null result means no index is passed.
    String index = fetchIndexString(metaNode, 48, operator);
    
    try
    {
      // The field is included before the condition is added, so it is mapped even if the native
      // call fails.
      m_tlxQueryState.includeField(fieldNumber);
      
      // getIndex may call addStep the first time, so the step exists before the condition refers
      // to it.
      int stepIndex = getIndex();
      
      m_jxQuery.addCondition(
        /* int stepIndex */          stepIndex,
        /* int globalMatchSet */     globalMatchSet,
        /* int localMatchSet */      localMatchSet,
        /* int inputMode */          inputMode,
        /* int candidateAxis */      axis,
        /* int candidateField */     fieldNumber,
        /* int candidateType */      48,
        /* int operator */           (short) 48,
        /* int conditionType */      nativeOperatorCode,
        /* boolean optional */       isOptional,
        /* int typeId */             48,
        /* byte[] byteValue */       null,
        /* String stringValue */     null,
        /* direction */              0,
        /* joinPath */               null,
        /* SortField sortFields */   null,
        /* String index */           index,
        /* boolean excluded */       restriction.isMarkedForPartialPushdown());
    }
    catch (NativeQueryException e)
    {
      // Warn about an unavailable native index only
      // if the model indicated one was suitable
      
      if (index != null)
        m_tlxQueryState.warning(
          NativeQueryException.nativeIndexUnavailable(index));
    }
  }
  
  /**
   * Chooses one of three native forms. FTContains becomes an indexed condition on the full-text
   * index. A left side with several fields becomes a multi-field condition. Otherwise a
   * single-field condition is added, with index usage or non-usage reported back to the
   * restriction.
   */
  @Override
  protected void doRestrict(
    int localMatchSet, 
    SimpleRestriction restriction) 
    throws TLException
  {
    // Ensure that localConditionSet is valid
    assert localMatchSet >= 0 : 
      "BasicPredicateSet::restrict(): conditionSet is negative.";
    // Ensure we have valid restriction
    assert restriction != null : 
      "BasicPredicateSet::restrict(): restriction is null.";
    // Ensure we have valid typedValue
    assert restriction.getRightHandSide() instanceof XSAnyType : 
      "BasicPredicateSet::restrict(): typedValue is invalid.";
    
    // If the operator is anything but FTContains we are not all full text
    m_isFullText &= restriction.getOperator() == 
                    FTContainsOperator.getInstance();
    
    // Additional optimizations
    optimize(restriction);
    
    // Take info from input restriction
    int globalConditionSet = restriction.getGlobalConditionSet();
    int inputMode = restriction.getInputMode();
    int axis = restriction.getAxis();
    FieldSet leftFieldSet = restriction.getLeftHandSide();
    XSAnyType typedValue = 
      (XSAnyType) restriction.getRightHandSide();
    short valueType = (short) restriction.getDataType();
    Operator operator = restriction.getOperator();
    boolean isOptional = !restriction.isGeneral();
    short javaOperator = TLXOperator.convert(operator);
    int count = leftFieldSet.getCount();
    
    // If we have a filter selector, then 
    // restrict on the typedValue
    if (m_filterSelector != null)
    {
      typedValue = 
        (XSAnyType) m_filterSelector.restrictOn(
                      leftFieldSet, typedValue);
    }
    
    // The value is passed to native code both as native bytes and as its string form, together
    // with its type id.
    byte[] byteValue = typedValue.toNativeBytes();
    String stringValue = typedValue.toString();
    int typeId = typedValue.getTypeId();
    
    // Create a fulltextMetaNode in order to get the index for correlation
    boolean isFullTextInMemory = m_tlxQueryState.getFullTextIndex() != null &&
                                 m_tlxQueryState.getFullTextIndex().isInMemory();
    
    FullTextMetaNode fullTextMetaNode = new FullTextMetaNode(isFullTextInMemory);
    String fullTextIndexCorrelative = 
      m_tlxQueryState.getDataModel().getFullTextIndexCorrelative(fullTextMetaNode);
    
    // The full-text branch passes fixed axis, field and index values and the full-text
    // correlative. It passes no step index or local match set, and it reports index usage with the
    // fixed type 1.
    if (operator == FTContainsOperator.getInstance())
    {
      // Feed to jx
      m_jxQuery.addIndexedCondition(
        /* int globalConditionSet */ globalConditionSet,
        /* int candidateAxis */      6,
        /* int candidateField */     1,
        /* int candidateIndex */     (short) 1,
        /* int conditionType */      javaOperator,
        /* boolean optional */       isOptional,
        /* int typeId */             typeId,
        /* byte[] byteValue */       byteValue,
        /* String stringValue */     stringValue,
        /* direction */              0,
        /* SortField[] sortFields */ null,
        /* joinPath */               null,
        /* String index */           fullTextIndexCorrelative);
      
      restriction.notifyOfIndexUsage(fullTextIndexCorrelative, 1);
    } 
    else 
    if ( count > 1 )
    {
      // Sized to the field count but filled from the front. candidateCount counts the slots
      // actually written; for example, with three fields and one skipped, it ends at 2.
      int[] candidateFields = new int[count];
      int candidateCount = 0;
      
      Iterator leftFieldIterator = leftFieldSet.getFields();
  
      while (leftFieldIterator.hasNext())
      {
        MetaNode metaNode =
          ((MetaReference) leftFieldIterator.next()).getMetaNode();
  
        // Skip back paths
        if (metaNode.getHandle() > 0)
        {
          candidateFields[candidateCount] =
            ((TLXMetaNode) metaNode).getFieldNumber();
  
          // Make sure field is included for mapping to sequence intrinsics
          m_tlxQueryState.includeField(candidateFields[candidateCount]);
  
          candidateCount++;
        }
      }
  
      // This overload takes no input mode, axis, byte value or index name. valueType is passed in
      // the candidate index position, and no index usage is reported for this branch.
      m_jxQuery.addCondition(
        /* int stepIndex */          getIndex(),
        /* int globalMatchSet */     globalConditionSet,  
        /* int localMatchSet */     localMatchSet,          
        /* int candidateFields */    candidateFields,
        /* int candidateIndex */     valueType,
        /* int conditionType */      javaOperator,
        /* boolean optional */       isOptional,
        /* int typeId */             (short) typeId,
        /* String stringValue */     stringValue,
        /* direction */              0,
        /* SortField sortFields */   null);
    } else {
      // Defaults used when the single node has a non-positive handle; a null index later skips
      // usage reporting.
      int field = 0;
      int candidateType = DataTypes.ANY_TYPE;
      
      String index = null;
      boolean isIndexed = false;
  
      MetaNode leftFieldNode = leftFieldSet.getSingleNode();
  
      // A node with a non-positive handle keeps the defaults: field 0, candidate type
      // DataTypes.ANY_TYPE and no index.
      if (leftFieldNode.getHandle() > 0)
      {
        TLXMetaNode metaNode = (TLXMetaNode) leftFieldNode;
  
        field = metaNode.getFieldNumber();
        candidateType = metaNode.getDataType();
        // Null when no index suits this value type and operator; non-null means the native call is
        // asked to use that index.
        index = fetchIndexString(metaNode, valueType, operator);
        
        isIndexed = metaNode.isIndexed();
      }
      
      try 
      {
        // With the defaults, field is 0, so field 0 is still included.
        if (field >= 0)
          m_tlxQueryState.includeField(field);
        
        boolean isExcluded = restriction.isMarkedForPartialPushdown();
        // A restriction marked for partial pushdown uses step 0 and never calls getIndex, so this
        // path alone does not create a step.
        int stepIndex = isExcluded ? 0 : getIndex();
        
        m_jxQuery.addCondition(
          /* int stepIndex */          stepIndex,
          /* int globalMatchSet */     globalConditionSet,
          /* int localMatchSet */      localMatchSet,
          /* int inputMode */          inputMode,
          /* int candidateAxis */      axis,
          /* int candidateField */     field,
          /* int candidateType */      candidateType,
          /* int operator */           valueType,
          /* int conditionType */      javaOperator,
          /* boolean optional */       isOptional,
          /* int typeId */             typeId,
          /* byte[] byteValue */       byteValue,
          /* String stringValue */     stringValue,
          /* direction */              0,
          /* joinPath */               null,
          /* SortField sortFields */   null,
          /* String index */           index,
          /* boolean excluded */       isExcluded);
          
      } catch (NativeQueryException e) {
        // After a native failure the index is cleared, so the code below reports non-usage for an
        // indexed node instead of usage.
        if (index != null)
        { 
          m_tlxQueryState.warning(
            NativeQueryException.nativeIndexUnavailable(index));
          index = null;
        }
      }
  
      if (index != null)
      {
        // Index usage is reported with the node's own data type, not with the restriction's value
        // type.
        restriction.notifyOfIndexUsage(index, candidateType);
      }
      // The field is indexed but the index could not be used
      else if ( isIndexed )
      {
        // Reports the node's own index name with the restriction's value type, so the caller can
        // see which index went unused and why.
        restriction.notifyOfIndexNonUsage(
            ((TLXMetaNode) leftFieldNode).getIndex(),
            valueType,
            "index and operator type did not match");
      }
    }
  }
  
  /**
   * Compares fields on the left with fields on the right, with no constant value. One field per
   * side uses the scalar overload; any other count uses the array overload. Every field on both
   * sides is included first.
   */
  public void restrict(
    int localMatchSet, 
    BinaryRestriction restriction) 
    throws TLException
  {
    assert localMatchSet >= 0 : "BasicPredicateSet::restrict(): conditionSet is negative.";
    assert restriction != null : "BasicPredicateSet::restrict(): restriction is null.";
    
    m_isFullText = false;
    
    // Take info from input restriction
    int globalConditionSet = restriction.getGlobalConditionSet();
    
    FieldSet leftFieldSet = restriction.getLeftHandSide();
    FieldSet rightFieldSet = restriction.getRightHandSide();
    
    int leftCount = leftFieldSet.getCount();
    int rightCount = rightFieldSet.getCount();
    
    short valueType = (short) restriction.getDataType();
    short operator = TLXOperator.convert(restriction.getOperator());
    
    boolean isOptional = !restriction.isGeneral();
    
    // Simple (i.e. no data structure copy) case
    if ( leftCount == 1 && rightCount == 1 )
    {
      // Both single nodes are cast to TLXMetaNode; unlike doRestrict, there is no handle check
      // here.
      int fieldNumber = 
        ((TLXMetaNode) leftFieldSet.getSingleNode()).getFieldNumber();
      
      int altFieldNumber = 
        ((TLXMetaNode) rightFieldSet.getSingleNode()).getFieldNumber();
      
      m_tlxQueryState.includeField(fieldNumber);
      m_tlxQueryState.includeField(altFieldNumber);
      
      m_jxQuery.addCondition(
        /* int stepIndex */       getIndex(),
        /* int globalMatchSet */   globalConditionSet,
        /* int localMatchSet */   localMatchSet,
        /* int field */           fieldNumber,
        /* int altField */        altFieldNumber,
        /* int dataType */        valueType,
        /* int conditionType */   operator,
        /* boolean optional */    isOptional);
    } 
    // General existential case: allocate pointer array
    else 
    {
      // Each array is filled in iteration order, one entry per field, so its length matches its
      // side's count exactly.
      int[] fieldNumbers = new int[leftCount];
      int[] altFieldNumbers = new int[rightCount];
      
      Iterator leftFieldIterator = leftFieldSet.getFields();
      Iterator rightFieldIterator = rightFieldSet.getFields();
  
      int count = 0;
      
      while (leftFieldIterator.hasNext())
      {
        MetaReference leftReference =
          ((MetaReference) leftFieldIterator.next());
        
        TLXMetaNode metaNode = 
          (TLXMetaNode) leftReference.getMetaNode();
        
        fieldNumbers[count] = metaNode.getFieldNumber();
        
        m_tlxQueryState.includeField(fieldNumbers[count]);
        
        count++;
      }
      
      // Reset so the right-hand array is also filled from index 0.
      count = 0;
      
      while (rightFieldIterator.hasNext())
      {
        MetaReference rightReference =
          ((MetaReference) rightFieldIterator.next());
        
        TLXMetaNode metaNode = 
          (TLXMetaNode) rightReference.getMetaNode();
        
        altFieldNumbers[count] = metaNode.getFieldNumber();
        
        m_tlxQueryState.includeField(altFieldNumbers[count]);
        
        count++;
      }
      
      m_jxQuery.addCondition(
        /* int stepIndex */       getIndex(),
        /* int globalMatchSet */       globalConditionSet,
        /* int localMatchSet */           localMatchSet,
        /* int field */           fieldNumbers,
        /* int altField */        altFieldNumbers,
        /* int dataType */        valueType,
        /* int conditionType */   operator,
        /* boolean optional */    isOptional);
    }
  }
  
  /**
   * Tests a sequence property instead of a field; only creation time and last update time are
   * accepted. The condition goes through m_tlxQueryState.getQuery() with no index and is never
   * excluded. The value's type id is passed as both candidate type and type id. This method does
   * not change m_isFullText.
   */
  @Override
  public final void restrict(
    int localMatchSet,
    PropertyRestriction restriction)
    throws TLException
  {
    // Ensure we have a valid condition set
    assert localMatchSet >= 0 : "AbstractPredicateSet::restrict(): conditionSet is negative.";
    // Ensure we have valid restriction
    assert restriction != null : "AbstractPredicateSet::restrict(): restriction is null.";
    // Ensure we have valid typedValue
    assert restriction.getRightHandSide() instanceof XSAnyType : 
      "AbstractPredicateSet::restrict(): typedValue is invalid.";

    // Take info from input restriction
    int globalMatchSet = restriction.getGlobalConditionSet();

    QName propertyName = restriction.getPropertyName();
    
    XSAnyType typedValue = 
      (XSAnyType) restriction.getRightHandSide();
    short dataType = (short) restriction.getDataType();
    short operator = TLXOperator.convert(restriction.getOperator());
    boolean isOptional = !restriction.isGeneral();
    
    byte[] byteValue = typedValue.toNativeBytes();
    String stringValue = typedValue.toString();
    int typeId = typedValue.getTypeId();
    
    int property;
    
    // QName instances are compared by reference, so the restriction must hold the same constant
    // objects from TLXSequenceProperties.
    if (propertyName == TLXSequenceProperties.CREATION_TIME)
    {
      // Fixed negative codes passed as the candidate field; each of the two supported properties
      // maps to its own code.
      property = -22;
    }
    else
    if (propertyName == TLXSequenceProperties.LAST_UPDATE_TIME)
    {
      property = -23;
    }
    else
    {
      // Only creation and last update time are supported
      throw new UnsupportedOperationException();
    }

    // Feed to jx
    m_tlxQueryState.getQuery().addCondition(
      /* int stepIndex */        getIndex(),
      /* int globalMatchSet */   globalMatchSet,
      /* int localMatchSet */    localMatchSet,
      /* int inputMode */        restriction.getInputMode(),
      /* int axis */             restriction.getAxis(),
      /* int candidateField */   property,
      /* int candidateType */    typeId,
      /* int operator */         dataType,
      /* int conditionType */    operator,
      /* boolean isOptional */   isOptional,
      /* int typeId */           typeId,
      /* byte[] byteValue */     byteValue,
      /* String stringValue */   stringValue,
      /* int direction */        0,
      /* joinPath */             null,
      /* SortField sortFields */ null,
      /* String index */         null,
      /* boolean excluded */     false);
  }
  
  /**
   * Adds a placeholder condition whose value is supplied later by defineRestriction and cleared by
   * resetRestriction. It returns the native identifier, or -1 when no condition was added: more
   * than one field, or a native failure. Index usage or non-usage is reported just as in
   * doRestrict.
   */
  @Override
  public int restrictDynamic(
    int localMatchSet,
    SimpleRestriction restriction)
  throws TLException
  {
    assert localMatchSet >= 0 : 
    "BasicPredicateSet::restrictDynamic(): conditionSet is negative.";
    
    assert restriction != null : 
      "BasicPredicateSet::restrictDynamic(): restriction is null.";
    
    m_isFullText = false;
    
    // Assume no condition is possible
    int identifier = -1;
    
    // Take info from input restriction
    int globalConditionSet = restriction.getGlobalConditionSet();
    int inputMode = restriction.getInputMode();
    int axis = restriction.getAxis();
    
    FieldSet fieldSet = restriction.getLeftHandSide();
    
    short dataType = (short) restriction.getDataType();
    Operator operator = restriction.getOperator();
    short filterType = TLXOperator.convert(operator);
    boolean isOptional = !restriction.isGeneral();
    
    // Only support for a single field
    if (fieldSet.getCount() > 1)
    {
      // When assertions are disabled, nothing is added and -1 is returned.
      assert false : "BasicPredicateSet::restrictDynamic(): count > 1.";
    }
    else
    {
      int field = 0;
      int candidateType = DataTypes.ANY_TYPE;
      
      String index = null;
      boolean isIndexed = false;
  
      MetaNode metaNode = fieldSet.getSingleNode();
  
      assert metaNode != null : 
        "BasicPredicateSet::restrictDynamic(): metaNode is null.";
      
      if (metaNode.getHandle() > 0)
      {
        TLXMetaNode tlxMetaNode = (TLXMetaNode) metaNode;
  
        field = tlxMetaNode.getFieldNumber();
        candidateType = tlxMetaNode.getDataType();
        index = fetchIndexString(tlxMetaNode, dataType, operator);
        isIndexed = tlxMetaNode.isIndexed();
      }
  
      // Default value of the candidate type until the condition is defined
      XSAnyType typedValue = (XSAnyType) TypedValueFactory.typedValueFor(candidateType);
      
      // The placeholder value comes from the candidate type. For a node with a non-positive
      // handle, the type is DataTypes.ANY_TYPE.
      int typeId = typedValue.getTypeId();
      byte[] byteValue = typedValue.toNativeBytes();
      String stringValue = typedValue.toString();
      
      try 
      {        
        // Unlike doRestrict, this always includes the field, even the default 0.
        m_tlxQueryState.includeField(field);
        
        // Only a successful call sets the identifier; after an exception it stays -1.
        identifier = 
          m_jxQuery.addDynamicCondition(
            /* int stepIndex */        getIndex(),
            /* int globalMatchSet */   globalConditionSet,
            /* int localMatchSet */    localMatchSet,
            /* int inputMode */        inputMode,
            /* int candidateAxis */    axis,
            /* int candidateField */   field,
            /* int candidateType */    candidateType,
            /* int operator */         dataType,
            /* int conditionType */    filterType,
            /* boolean optional */     isOptional,
            /* int typeId */           typeId,
            /* byte[] byteValue */     byteValue,
            /* String stringValue */   stringValue,
            /* String index */         index);
  
      } catch (NativeQueryException e) {
        if (index != null)
        { 
          m_tlxQueryState.warning(
            NativeQueryException.nativeIndexUnavailable(index));
          index = null;
        }
      }
  
      if (index != null)
      {
        restriction.notifyOfIndexUsage(index, candidateType);
      }
      // The field is indexed but the index could not be used
      else if ( isIndexed )
      {
        restriction.notifyOfIndexNonUsage(
            ((TLXMetaNode) metaNode).getIndex(),
            dataType,
            "index and operator type did not match");
      }
    }
    
    return identifier;
  }
  
  /**
   * Clears the value of a dynamic condition; identifier must come from restrictDynamic.
   */
  @Override
  public void resetRestriction(int identifier) throws TLException
  {
    assert identifier >= 0 : 
      "BasicPredicateSet::resetRestriction(): identifier is negative.";
    
    m_jxQuery.resetDynamicCondition(identifier);
  }
  
  /**
   * Supplies the actual comparison value for a dynamic condition added by restrictDynamic. The
   * value is converted into the same three forms used elsewhere: native bytes, string and type id.
   */
  @Override
  public void defineRestriction(
    int localMatchSet, 
    int identifier,
    TypedValue typedValue)
  throws TLException
  {
    assert identifier >= 0 : 
      "BasicPredicateSet::restrict(): identifier is negative.";
    
    assert typedValue != null : 
      "BasicPredicateSet::restrict(): typedValue is null.";
    
    assert typedValue instanceof XSAnyType : 
      "BasicPredicateSet::restrict(): typedValue is invalid.";
    
    XSAnyType xsType = (XSAnyType) typedValue;
    
    byte[] byteValue = xsType.toNativeBytes();
    String stringValue = xsType.toString();
    int typeId = xsType.getTypeId();
    
    m_jxQuery.defineDynamicCondition(
      identifier, typeId, byteValue, stringValue);
  }
    
  /**
   * Joins one master field to one slave field through the master sequence's JXJoin. The master's
   * fields and node come from the master's own query state, and the slave's from this set's state.
   * If either side has more than one field, nothing is joined or reported.
   */
  public void restrict(
    int localMatchSet, 
    InputSequence masterInputSequence,
    InputSequence slaveInputSequence,
    JoinRestriction restriction)
    throws TLException
  {
    assert localMatchSet >= 0 : "BasicPredicateSet::restrict(): conditionSet is negative.";
    assert restriction != null : "BasicPredicateSet::restrict(): restriction is null.";
    assert restriction.getMasterSequence() instanceof JoinSequence : 
      "BasicPredicateSet::restrict(): master is not a JoinSequence.";
    
    m_isFullText = false;
    
    DecoratorSequence masterQTSequence = 
      (DecoratorSequence) masterInputSequence;
    
    TLXQueryState masterQueryState = masterQTSequence.getQueryState();
      
    int masterJoinQueryId = 
      masterQTSequence.getJoinSequence().getJoinQueryId();
    
    int masterConditionSet = restriction.getMasterConditionSet();

    FieldSet masterFieldSet = restriction.getLeftHandSide();
    int masterCount = masterFieldSet.getCount();

    DecoratorSequence slaveQTSequence = 
      (DecoratorSequence) slaveInputSequence;
    
    int slaveJoinQueryId = 
      slaveQTSequence.getJoinSequence().getJoinQueryId();
    
    int slaveConditionSet = restriction.getSlaveConditionSet();

    FieldSet slaveFieldSet = restriction.getRightHandSide();
    int slaveCount = slaveFieldSet.getCount();

    // The restriction's data type is passed as the candidate index and is also used in the index
    // reports.
    int candidateIndex = restriction.getDataType(); 
    
    Operator operator = restriction.getOperator(); 
    short conditionType = TLXOperator.convert(operator);

    JXJoin joinOperator = 
      masterQTSequence.getJoinSequence().getJXJoin();

    // Only single field joins are supported
    if ( masterCount == 1 && slaveCount == 1 )
    {
      TLXMetaNode masterMetaNode =
        (TLXMetaNode) masterQueryState.getMetaNode(masterFieldSet.getSingleField());

      int masterField = masterMetaNode.getFieldNumber();
      
      // Only the slave side is looked up for an index; the master field is passed with no index.
      String masterIndex = null;
      
      TLXMetaNode slaveMetaNode =
        (TLXMetaNode) m_tlxQueryState.getMetaNode(slaveFieldSet.getSingleField());

      int slaveField = slaveMetaNode.getFieldNumber();

      String slaveIndex = 
          fetchIndexString(slaveMetaNode, candidateIndex, operator);
      
      String intrinsicId = getIntrinsicId(masterMetaNode, slaveMetaNode, operator);
      
      // Outside a document query state, a join needs a slave index; the exception is thrown before
      // any field is included or joined.
      if (!m_tlxQueryState.isDocument() && slaveIndex == null)
        throw NativeQueryException.missingJoinFieldIndex();

      // Ensure fields are mapped in postprocessing
      masterQueryState.fieldInclude(masterField);
      m_tlxQueryState.fieldInclude(slaveField);

      // The local match set is normalized by this set's query state before it is passed to the
      // join.
      int normalizedLocalMatchSet = 
        m_tlxQueryState.normalizeGlobalSet(localMatchSet);
          
      // The same intrinsic id is passed for master and slave.
      joinOperator.join(
        /* normalizedLocalMatchSet */        normalizedLocalMatchSet,
        /* int masterJoinQueryId */          masterJoinQueryId,
        /* int masterConditionSet */         masterConditionSet,
        /* int masterField */                masterField,
        /* String masterIndex */             masterIndex,
        /* String masterIntrinsicQueryId */  intrinsicId,
        /* int slaveJoinQueryId */           slaveJoinQueryId,
        /* int slaveConditionSet */          slaveConditionSet,
        /* int slaveField */                 slaveField,
        /* String slaveIndex */              slaveIndex,
        /* String slaveIntrinsicQueryId */   intrinsicId,
        /* int candidateIndex */             candidateIndex,
        /* int conditionType */              conditionType);
        
      // Usage is reported for the slave side only, since only that side has an index looked up.
      if (slaveIndex != null)
      {
        restriction.notifyOfIndexUsage(slaveIndex, candidateIndex);
      }
      else
      if (slaveMetaNode.isIndexed())
      {
        restriction.notifyOfIndexNonUsage(
            slaveMetaNode.getIndex(), 
            candidateIndex, 
            "index and operator type did not match");
      }
    }
  }
  
  /**
   * Because there is only one step, every condition set maps to the same index. getIndex must
   * already have run, or the assert fails.
   */
  public final int getStepIndex(int conditionSet)
  {
    assert m_index >= 0 : "BasicPredicateSet::getStepIndex(): m_index is not initialized.";
    return m_index;
  }
  
  /**
   * True only if no restriction so far has cleared the flag; with no restrictions at all it is
   * also true.
   */
  public boolean isAllFullText()
  {
    return m_isFullText;
  }
  
  public final boolean isSingleStep()
  {
    return true;
  }
  
  /**
   * Reports 1 once a step has been created and 0 before, so a set whose conditions all took the
   * excluded path reports 0.
   */
  public int getStepCount()
  {  
    return m_index >= 0 ? 1 : 0;
  }
  
  /**
   * Holds no per-context state, so there is nothing to reset.
   */
  public void invalidateContext()
  {
    // Nothing to do
  }
    
  /**
   * Creates the native step on first use and caches its index. The candidate field comes from the
   * sequence profile's single field and is included before addStep. The step is linked to the
   * decorator's parent step index for that field. Later calls return the cached value without any
   * native call.
   */
  private int getIndex()
  {
    if (m_index < 0)
    {
      int candidateField = 
        m_tlxQueryState.getFieldNumber(m_sequenceProfile.getSingleField());
  
      // Make sure field is included for mapping to sequence intrinsics
      m_tlxQueryState.includeField(candidateField);  
  
      m_index =
        m_jxQuery.addStep(
          /* int candidateField */   candidateField,
          /* int inputMode */        m_sequenceProfile.getInputMode(), 
          /* int candidateAxis */    m_sequenceProfile.getAxis(),
          /* int pathIndex */        m_decoratorSequence.getParentStepIndex(candidateField));
    }
    
    return m_index;
  }
}
