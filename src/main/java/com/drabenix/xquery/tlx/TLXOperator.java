/*
 * Maps the engine's shared operator singletons to short TLX operator codes. The static initializer
 * stores a code on each of ten operator instances, using a property slot obtained once from
 * Operator, and convert reads that slot back. The slot identifier is private, so only the
 * operators registered here get a code from this class. The BETWEEN, POS and NUMERIC_OUT_OF_RANGE
 * constants are never assigned to any operator here. Calling convert triggers class
 * initialization, so the registrations are always in place first.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.xquery.operator.ContainsWordCaseInsensitive;
import com.drabenix.xquery.operator.ContainsWordCaseSensitive;
import com.drabenix.xquery.operator.Equals;
import com.drabenix.xquery.operator.Exists;
import com.drabenix.xquery.operator.FTContainsOperator;
import com.drabenix.xquery.operator.GreaterThan;
import com.drabenix.xquery.operator.GreaterThanOrEqual;
import com.drabenix.xquery.operator.LessThan;
import com.drabenix.xquery.operator.LessThanOrEqual;
import com.drabenix.xquery.operator.NotEquals;
import com.drabenix.xquery.operator.Operator;

public class TLXOperator
{
    /**
     * Returned by convert for any operator that carries no code in the slot.
     */
    public static final short INVALID = -1;
    public static final short EQUAL = 0;
    public static final short NOT_EQUAL = 1;
    public static final short LESS_THAN = 2;
    public static final short LESS_THAN_EQUAL = 3;
    public static final short GREATER_THAN = 4;
    public static final short GREATER_THAN_EQUAL = 5;
    public static final short BETWEEN_EXCLUSIVE = 6;
    public static final short BETWEEN_LEFT_INCLUSIVE = 7;
    public static final short BETWEEN_RIGHT_INCLUSIVE = 8;
    public static final short BETWEEN_INCLUSIVE = 9;
    public static final short POS_EQUAL = 10;
    public static final short POS_NOT_EQUAL = 11;
    public static final short POS_LESS_THAN = 12;
    public static final short POS_LESS_THAN_EQUAL = 13;
    public static final short POS_GREATER_THAN = 14;
    public static final short POS_GREATER_THAN_EQUAL = 15;
    public static final short POS_LAST = 16;
    public static final short POS_EXISTS = 17;
    public static final short POS_ABSENT = 18;
    public static final short CONTAINS_WORD_CASE_SENSITIVE = 19;
    public static final short CONTAINS_WORD_CASE_INSENSITIVE = 20;
    public static final short NODE_EXISTS = 21;
    public static final short TRUE_NUMERIC_OUT_OF_RANGE = 22;
    public static final short FALSE_NUMERIC_OUT_OF_RANGE = 23;
    public static final short FTCONTAINS = 24;

    // The operator property identifier.
    private static final int OPERATOR_PROPERTY_TLX_OPERATOR = 
        Operator.getPropertyIdentifier();

    /**
     * Runs once at class load and tags each shared operator instance with its code, so every later
     * holder of that instance sees the tag. A new mapping needs its own set call here.
     */
    static
    {
        Equals.getInstance()
            .set(OPERATOR_PROPERTY_TLX_OPERATOR, EQUAL);
        NotEquals.getInstance()
            .set(OPERATOR_PROPERTY_TLX_OPERATOR, NOT_EQUAL);
        LessThan.getInstance()
            .set(OPERATOR_PROPERTY_TLX_OPERATOR, LESS_THAN);
        LessThanOrEqual.getInstance()
            .set(OPERATOR_PROPERTY_TLX_OPERATOR, LESS_THAN_EQUAL);
        GreaterThan.getInstance()
            .set(OPERATOR_PROPERTY_TLX_OPERATOR, GREATER_THAN);
        GreaterThanOrEqual.getInstance()
            .set(OPERATOR_PROPERTY_TLX_OPERATOR, GREATER_THAN_EQUAL);
        Exists.getInstance()
            .set(OPERATOR_PROPERTY_TLX_OPERATOR, NODE_EXISTS);
        ContainsWordCaseSensitive.getInstance()
            .set(OPERATOR_PROPERTY_TLX_OPERATOR, CONTAINS_WORD_CASE_SENSITIVE);
        ContainsWordCaseInsensitive.getInstance()
            .set(OPERATOR_PROPERTY_TLX_OPERATOR, CONTAINS_WORD_CASE_INSENSITIVE);            
        FTContainsOperator.getInstance()
            .set(OPERATOR_PROPERTY_TLX_OPERATOR, FTCONTAINS);
    }

    /**
     * Reads back the code stored by the static block. For example,
     * convert(GreaterThan.getInstance()) yields 4, while an operator never tagged returns null
     * from get and so maps to INVALID (-1).
     */
    public static short convert(Operator op)
    {
        Short out = (Short) op.get(OPERATOR_PROPERTY_TLX_OPERATOR);

        return (out != null) ? out.shortValue() : INVALID;
    }
}
