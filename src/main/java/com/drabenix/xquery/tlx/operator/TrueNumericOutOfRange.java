/*
 * Singleton counterpart that optimize assigns to restrictions with an out-of-range constant. It
 * mirrors the false variant, with null feature and dispatch.
 */
package com.drabenix.xquery.tlx.operator;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.operator.Operator;

public final class TrueNumericOutOfRange extends Operator {

    private static final TrueNumericOutOfRange INSTANCE = new TrueNumericOutOfRange();

    private TrueNumericOutOfRange() {
        super("true-numeric-out-of-range");
    }

    public final QName getPhysicalFeature(int type) {
        return null;
    }

    /**
     * Returns itself, because the outcome does not depend on operand order.
     */
    public final Operator flip() {
        return this;
    }

    public MethodInfo dispatch(int swapped, boolean overridden) {
        return null;
    }

    public static TrueNumericOutOfRange getInstance() {
        return INSTANCE;
    }
}
