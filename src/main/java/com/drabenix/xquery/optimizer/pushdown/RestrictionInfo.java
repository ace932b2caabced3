package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.io.pushdown.FieldSet;

/**
 * The optimizer's view of a comparison it considers pushing down to a data source.
 */
public interface RestrictionInfo {
	/** Where the optimizer records why optimizations were not made. */
	interface OptimizationRecord {
		void onBlockedOptimization(String kind, CharArrayReference expression, int level, CharArrayReference detail,
			String reason) throws TLException;
	}

	FieldSet getFieldSet();

	/** The pushdown considered (PushdownRestriction or FullTextRestriction). */
	Object getCandidateOptimization();

	/** The comparison's code. */
	int getComparisonType();

	boolean isValueComparison();

	/** Whether the other operand is one item. */
	boolean isRightSingle();

	/** Whether the other operand is constant. */
	boolean isConstantSideSequence();

	/** The comparison as written. */
	CharArrayReference getLexicalValue();

	OptimizationRecord getOptimizationRecord();
}
