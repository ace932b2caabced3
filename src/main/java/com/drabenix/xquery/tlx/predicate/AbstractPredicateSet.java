package com.drabenix.xquery.tlx.predicate;

import com.drabenix.error.TLException;
import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSAnyType;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.fulltext.FTOperandFactory;
import com.drabenix.xquery.fulltext.stopwords.FTStopWords;
import com.drabenix.xquery.io.pushdown.ExistentialRestriction;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.io.pushdown.PropertyRestriction;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;
import com.drabenix.xquery.operator.ContainsWordCaseInsensitive;
import com.drabenix.xquery.operator.FTContainsOperator;
import com.drabenix.xquery.operator.Operator;
import com.drabenix.xquery.tlx.DecoratorSequence;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXAnalysisTools;
import com.drabenix.xquery.tlx.TLXMetaNode;
import com.drabenix.xquery.tlx.TLXOperator;
import com.drabenix.xquery.tlx.TLXQueryState;
import com.drabenix.xquery.tlx.filter.FilterSelector;
import com.drabenix.xquery.tlx.fulltext.FullTextIndex;
import com.drabenix.xquery.tlx.jni.JXQuery;
import com.drabenix.xquery.tlx.operator.FalseNumericOutOfRange;
import com.drabenix.xquery.tlx.operator.TrueNumericOutOfRange;

/**
 * Base for predicate sets. Most pushdown entry points throw UnsupportedOperationException, while
 * restrict(SimpleRestriction) prepares full-text operands before handing off to doRestrict.
 */
abstract class AbstractPredicateSet implements PredicateSet {

    protected final JXQuery m_jxQuery;
    protected final TLXQueryState m_tlxQueryState;
    protected final DecoratorSequence m_decoratorSequence;
    protected final SequenceProfile m_sequenceProfile;
    protected final FilterSelector m_filterSelector;

    protected static final int FULL_TEXT_INDEX_TYPE = 1;

    
 
    /**
     * Constructor.
     *
     * @param tlxQueryState
     *      The associated <code>TLXQueryState</code>.
     * @param decoratorSequence
     *      The <code>DecoratorSequence</code> containing the metanodes
     *      who's binary representations are to be stored in the buffer held
     *      by the stream pull driver.
     * @param filterSelector
     *      The <tt>FilterSelector</tt> providing supplemental pull filtering.
     */
    protected AbstractPredicateSet(TLXQueryState tlxQueryState,
                                   DecoratorSequence decoratorSequence, FilterSelector filterSelector) {
        // Only the query state and decorator sequence are asserted non-null. filterSelector is
        // stored as given.
        assert tlxQueryState != null : "AbstractPredicateSet(): " + "tlxQueryState is null.";
        assert decoratorSequence != null : "AbstractPredicateSet(): " + "decoratorSequence is null.";

        m_jxQuery = tlxQueryState.getQuery();
        m_tlxQueryState = tlxQueryState;
        m_decoratorSequence = decoratorSequence;
        m_sequenceProfile = m_decoratorSequence.getSequenceProfile();
        m_filterSelector = filterSelector;
    }


    /**
     * Final, so no subclass can add support for distinct.
     */
    public final void distinct() {
        throw new UnsupportedOperationException("distinct");
    }


    public void exists(int interfaceId, ExistentialRestriction restriction) throws TLException {
        throw new UnsupportedOperationException("exists");
    }


    public void empty(int interfaceId, ExistentialRestriction restriction) throws TLException {
        throw new UnsupportedOperationException("empty");
    }


    public void restrict(int interfaceId, SimpleRestriction restriction) throws TLException {
        // Stays false for every operator other than full-text contains, so those restrictions
        // always reach doRestrict.
        boolean hasOnlyStopWords = false;

        if (restriction.getOperator() == FTContainsOperator.getInstance()) {
            TypedValue typedValue = restriction.getRightHandSide();
            FullTextIndex fulltextIndex = m_tlxQueryState.getFullTextIndex();
            assert fulltextIndex != null;
            FTStopWords stopWords = fulltextIndex.getStopWords(m_tlxQueryState.getQueryRuntime());

            // Normalizes the operand using the index's stemming flag and stop-word list for this
            // query runtime.
            CharArrayReference tv = FTOperandFactory.normalize(typedValue, fulltextIndex.isWithStemming(), stopWords);
            hasOnlyStopWords = FTOperandFactory.isAllStopWords(tv);

            // A different reference means normalization produced new text. It is attached to the
            // restriction's right-hand value.
            if (tv != typedValue) {
                typedValue.attach(tv);
            }
        }

        // An operand made only of stop words is not pushed down at all.
        if (!hasOnlyStopWords) doRestrict(interfaceId, restriction);
    }


    public void restrict(int interfaceId, PropertyRestriction restriction) throws TLException {
        throw new UnsupportedOperationException("restrict");
    }


    public int restrictDynamic(int interfaceId, SimpleRestriction restriction) throws TLException {
        throw new UnsupportedOperationException("restrictDynamic");
    }


    public void resetRestriction(int interfaceId) throws TLException {
        throw new UnsupportedOperationException("resetRestriction");
    }


    public void defineRestriction(int interfaceId, int existsRefId, TypedValue existsValue) throws TLException {
        throw new UnsupportedOperationException("defineRestriction");
    }


    /**
     * Subclasses must implement performing restriction.
     *
     * @param interfaceId
     *      The interface identifier for the given item.
     * @param restriction
     *      The <code>SimpleRestriction</code> to be pushed down.
     * @throws TLException
     *      If there is an error during pushdown evaluation.
     */
    protected abstract void doRestrict(int interfaceId, SimpleRestriction restriction) throws TLException;


    /**
     * Tries to get FullText index name for generic
     * document with given operator.
     * Returns index name (if any) if corresponding rules
     * are satisfied.
     *
     * @param operator
     *        An operator we use to compare op1 with op2.
     * @return index name or null
     */
    protected final String fetchIndexString(Operator operator) {
        String indexString = null;

        // no index lookup for documents; only full-text contains uses an index here
        if (!m_tlxQueryState.isDocument() && operator == FTContainsOperator.getInstance()) {

            // Unlike the node variant, no meta node is passed to the data model here.
            indexString = m_tlxQueryState.getDataModel().getFullTextIndexCorrelative(null);

        }

        return indexString;
    }


    /**
     * Tries to get the index name for the provided meta node.
     * Returns index name (if any) if corresponding rules
     * are satisfied.
     *
     * @param leftOp
     *        The left operand.
     * @param leftBaseType
     *        The data type the index type must be comparable with.
     * @param operator
     *        An operator we use to compare op1 with op2.
     * @return index name or null
     */
    protected final String fetchIndexString(TLXMetaNode leftOp, int leftBaseType, Operator operator) {
        String indexString = null;

        // no index lookup for documents or when indexing is disabled
        if (!m_tlxQueryState.isDocument() && m_tlxQueryState.isIndexingEnabled()) {

            // Both flags must end true for a name to be returned. Unlisted operator codes leave
            // isRecognizedIndexable false, so they yield null.
            boolean isRecognizedIndexable = false;
            boolean useIndex = false;

            switch (TLXOperator.convert(operator)) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // is recognized as 'index-able' operator
                    isRecognizedIndexable = true;
                    // if is declared as indexed
                    useIndex = leftOp.isIndexed() &&
                        // and index-declared type is comparable with operand type
                        TLXAnalysisTools.isIndexComparable(
                            leftOp.getDataType(),
                            leftOp.getIndexType(),
                            leftBaseType,
                            DynamicContext.getInstance());

                     //take left op index name as its executable
                    indexString = leftOp.getIndex();

                    break;

                case 19:
                case 20:
                    isRecognizedIndexable = true;
                     //if is declared as word indexed
                    useIndex = leftOp.isWordIndexed();

                    //take left op word index name as its executable
                    indexString = leftOp.getWordIndex();

                    break;

                case 21:
                    isRecognizedIndexable = true;
                    // if is declared as having index
                    useIndex = leftOp.getIndex() != null;

                    //take any existing index name as its executable
                    indexString = leftOp.getIndex();

                    break;

                case 24:
                    isRecognizedIndexable = true;
                     // Code 24 always uses the index. Whatever name the data model returns is
                     // kept, even null.
                     useIndex = true;
                     indexString = m_tlxQueryState.getDataModel().getFullTextIndexCorrelative(leftOp);

                     break;
                default:
                    break;

            }

            // only an indexable operator whose operand may use the index keeps the name
            if (!isRecognizedIndexable || !useIndex) {
                indexString = null;
            }
        }

        return indexString;
    }


    /**
     * Examines whether the given SimpleRestriction is to be
     * pulled partially (meaning that TLX driver further checks it).
     *
     * @param restriction
     *      The SimpleRestriction in question.
     * @return
     *      Whether the SimpleRestriction is to be partially pulled.
     */
    protected final boolean isPartiallyPushdown(SimpleRestriction restriction) {
        // Only full-text contains is partially pulled, since the driver checks its matches again.
        assert restriction != null : "AbstractPredicateSet::isPartiallyPushdown(): " + "restriction is null.";
        return restriction.getOperator() == FTContainsOperator.getInstance();
    }


    /**
     * Optimization for comparing integer fields with non-integer numeric values.
     *
     * @param restriction
     *      The SimpleRestriction to optimize.
     */
    protected final void optimize(SimpleRestriction restriction) {
        // Precondition: the right-hand side is an XSAnyType. With assertions off, the cast below
        // throws ClassCastException instead.
        assert restriction.getRightHandSide() instanceof XSAnyType : "AbstractPredicateSet::optimize(): "
            + "typedValue is not XSAnyType.";

        FieldSet fields = restriction.getLeftHandSide();
        XSAnyType typedValue = (XSAnyType)restriction.getRightHandSide();
        int typedValueType = typedValue.getTypeId();
        int storageType, constantType = (short)restriction.getDataType();

        Operator operator = restriction.getOperator();

        // Applies only when one field is restricted, the constant type is numeric with canonical
        // size 0, and the field's numeric type has a positive canonical size.
        if (fields.getCount() == 1 && TLXAnalysisTools.isNumeric(constantType, DynamicContext.getInstance())
            && TLXAnalysisTools.getCanonicalSize(typedValueType) == 0) {

            int fieldIndex = fields.getSingleField();

            if (TLXAnalysisTools.isNumeric(
                storageType = m_tlxQueryState.getMetaNode(fieldIndex).getDataType(),
                DynamicContext.getInstance())
                && TLXAnalysisTools.getCanonicalSize(storageType) > 0) {

                // A fresh value of the field's own type is the coercion target. The cast requires
                // that type to be an XSInteger.
                XSInteger typedValueInt = (XSInteger)TypedValueFactory.typedValueFor(storageType);
                try {
                    // try to convert the value to the field's integer type
                    typedValueInt.coerceFrom(typedValue);
                    // On success the constant is replaced by the field-typed value, so the
                    // comparison runs in the field's type.
                    restriction.setRightHandSide(typedValueInt);
                } catch(TLException e) {

                    // the value is out of the integer type's range;
                    // compare with its max inclusive value to find the direction
                    XSNumeric typedValueNums = (XSNumeric)typedValue;
                    // Every failed coercion lands here, and any value not above the type's maximum
                    // counts as below the range. Example: with a maximum of 127, a constant of 300
                    // is positive overflow and -300 is not.
                    BigDecimal decimalValue = new BigDecimal(typedValueNums);
                    BigDecimal maxValueForInt = typedValueInt.getMaxInclusiveValue();

                    boolean isPositiveOverflow = decimalValue.compareTo(maxValueForInt) == 1;

                    // The comparison becomes a constant-result operator. Codes 0 and 1 map to
                    // false and true whatever the direction. Codes 2 and 3 become true only above
                    // the range, and 4 and 5 only below it.
                    switch (TLXOperator.convert(operator)) {
                    case 0:
                        restriction.setOperator(FalseNumericOutOfRange.getInstance());
                        break;
                    case 1:
                        restriction.setOperator(TrueNumericOutOfRange.getInstance());
                        break;
                    case 2:
                    case 3:
                        // if overflow is positive
                        if (isPositiveOverflow) {
                            restriction.setOperator(TrueNumericOutOfRange.getInstance());
                        } else {
                            restriction.setOperator(FalseNumericOutOfRange.getInstance());
                        }
                        break;
                    case 4:
                    case 5:
                        // if overflow is positive
                        if (isPositiveOverflow) {
                            restriction.setOperator(FalseNumericOutOfRange.getInstance());
                        } else {
                            restriction.setOperator(TrueNumericOutOfRange.getInstance());
                        }
                        break;
                    default:
                        // With assertions off, any other code leaves the original operator in
                        // place.
                        assert false : "AbstractPredicateSet::optimize(): " + "invalid operator type.";
                        break;

                    }
                }
            } 
        } else if (operator == ContainsWordCaseInsensitive.getInstance()) {
            assert restriction.getRightHandSide() instanceof XSString : "AbstractPredicateSet::optimize(): "
                + "typedValue is not XSString.";

            // Case-insensitive word matching gets a lower-cased copy of the constant. The original
            // XSString object is replaced, not modified.
            XSString string = (XSString)restriction.getRightHandSide();
            XSString lowercase = new XSString();
            Strings.lowerCase(lowercase, string);
            restriction.setRightHandSide(lowercase);
        }
    }


    /**
     * The intrinsic ID used to fetch binary for comparisons.
     * @param leftOp
     *        The left operand.
     * @param rightOp
     *        The right operand.
     * @param operator
     *        The comparison operator.
     * @return The intrinsic ID used to fetch binary for comparisons.
     */
    protected static String getIntrinsicId(TLXMetaNode leftOp, TLXMetaNode rightOp, Operator operator) {
        int leftDataType = leftOp.getDataType();
        int rightDataType = rightOp.getDataType();

        // Default intrinsic. The ':2' variant is chosen only for codes 0-5 when neither side is
        // untyped and the two data types conform.
        String intrinsic = "TLDATA";

        switch (TLXOperator.convert(operator)) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:

            // don't allow filter of value based intrinsic ID as bytes for untyped data or if we want to
            // perform comparison in base underlying type and not for strings
            if (!AnalysisTools.isUntyped(leftDataType) &&
                    !AnalysisTools.isUntyped(rightDataType) &&
                    AnalysisTools.conformDataType(leftDataType, rightDataType, DynamicContext.getInstance())) {

                intrinsic = "TLDATA:2";
            }
            break;

        default:
            break;
        }

        return intrinsic;
    }


    /**
     * Examines whether the given SimpleRestriction is to be
     * pushed down partially (meaning that TLX driver further checks it).
     *
     * @param restriction
     *      The SimpleRestriction in question.
     * @return
     *      Whether the SimpleRestriction is to be partially pushed down.
     */
    protected static boolean shouldPartiallyPushdown(SimpleRestriction restriction) {
        // Same test as isPartiallyPushdown, but static, so it needs no instance.
        assert restriction != null : "AbstractPredicateSet::shouldPartiallyPushdown(): " + "restriction is null.";

        return restriction.getOperator() == FTContainsOperator.getInstance();
    }

}
