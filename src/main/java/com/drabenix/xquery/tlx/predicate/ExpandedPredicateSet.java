package com.drabenix.xquery.tlx.predicate;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.XSAnyType;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.pushdown.BinaryRestriction;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;
import com.drabenix.xquery.operator.FTContainsOperator;
import com.drabenix.xquery.tlx.DecoratorSequence;
import com.drabenix.xquery.tlx.NativeQueryException;
import com.drabenix.xquery.tlx.TLXMetaNode;
import com.drabenix.xquery.tlx.TLXOperator;
import com.drabenix.xquery.tlx.TLXQueryState;
import com.drabenix.xquery.tlx.filter.FilterSelector;

import java.util.Iterator;

/**
 * An <code>ExpandedPredicateSet</code> is an <code>AbstractPredicateSet</code>
 * implemented with the concept of multiple, separate steps.
 */
public class ExpandedPredicateSet extends AbstractPredicateSet {

	/**
	 * Hash buckets mapping field numbers to step indices. The first element of
	 * each bucket holds the number of used slots, followed by pairs of field
	 * number and step index.
	 */
	private final int[][]
    	m_hash = new int[HASH_SIZE][];


	/** Tracks which schema nodes have a step in the query. */
	private final BitVector
		m_mapped = new BitVector();


	/** The total number of steps for this restriction group. */
	private int
		m_numSteps;


	/**
	 * Flag indicating whether a restriction has actually been applied to this
	 * predicate set. This normally means that the list of starting schema node
	 * handles need to be limited as only their associated steps will be added
	 * to the query.
	 */
	private boolean
		m_isPredicated;


	/**
	 * Flag indicating whether all applicable steps are for full text searches.
	 */
	private boolean
		m_isAllFullText = true;


	/** Number of hash buckets used to store the step indices. */
	private static final int
		HASH_SIZE = 32;


	/** The number of indices incremented each time a hash bucket is resized. */
	private static final int
		HASH_BUCKET_SIZE = 7;


	/**
	 * Creates a predicate set.
	 * @param tlxQueryState the current query environment.
	 * @param decoratorSequence the source sequence, decorated with information
	 * needed by this predicate set.
	 * @param filterSelector when a predicate is restricted, any filters for
	 * that restriction will have the predicate's scheme copied. Some predicate
	 * sets of a similar type that share filters must instead adopt a common,
	 * generic filter during initialization.
	 */
	public ExpandedPredicateSet(TLXQueryState tlxQueryState, DecoratorSequence
		decoratorSequence, FilterSelector filterSelector) {
		super(tlxQueryState, decoratorSequence, filterSelector);
	}


	/**
	 * @return whether all applicable steps are for full text searches. If
	 * none were applied, it will be <code>true</code>.
	 */
	public boolean isAllFullText() {
		return m_isAllFullText;
	}


	/**
	 * Adds a restriction to the predicate set. When processing through a query,
	 * if the <code>ExpandedPredicateSet</code> is restricted by some mechanism,
	 * similar to a <code>where</code> clause, <i>all</i> records
	 * in the first step must share the same relationship to the comparison
	 * values. A <code>ExpandedPredicateSet</code> diverging predicates shall
	 * not be created to accommodate logical disjunctions.
	 * @param conditionSet the condition set to which this restriction belongs.
     * @param simpleRestriction the actual restriction.
     * @throws TLException if an error occurred when attempting to add the
	 * predicate to the query.
	 */
	@Override
	protected final void doRestrict(int conditionSet, SimpleRestriction
		simpleRestriction) throws TLException {
		assert conditionSet >= 0 : "ExpandedPredicateSet::restrict(): " +
			"conditionSet is negative.";
		assert simpleRestriction != null : "ExpandedPredicateSet::restrict():" +
			" simpleRestriction is null.";

		// Set before any node is checked, so a restriction that matches no node still leads
		// invalidateContext() to limit the profile to the nodes mapped so far, possibly none.
		m_isPredicated = true;

		final FieldSet leftHandSide = simpleRestriction.getLeftHandSide();

		// Full text is recognised by identity with the operator's shared instance, not by an
		// equality check.
		final boolean isFullText = simpleRestriction.getOperator() ==
			FTContainsOperator.getInstance();

		// Allocated fresh on each call, so the once-per-step rule for full text holds within one
		// restriction only. Across calls the same step can receive further full text conditions.
		BitVector contents = null;
		if (isFullText) {
			contents = new BitVector();
		}

		final SchemaIterator schemaNodes =
			m_sequenceProfile.getNodes();
		schemaNodes.reset();
		while (schemaNodes.hasNext()) {

			final MetaNode schemaNode = schemaNodes.next();
			final FieldSet included = leftHandSide.restrict(schemaNode);

			//A node is not applicable; skip it.
			if (included.getCount() <= 0) {
				continue;
			}

			final int nodeHandle = schemaNode.getHandle();
			final int schemaNodeFieldNumber =
				m_tlxQueryState.getFieldNumber(schemaNode);

			//Look up the corresponding step index associated with this node.
			//If a step does not yet exist, create one.
			final int stepIndex;
			// m_mapped is keyed by schema node handle while the hash is keyed by field number. A
			// node handle is marked only by addStep(), which also stores its field number, so the
			// lookup finds an entry.
			if (m_mapped.test(nodeHandle)) {
				stepIndex = getStepIndex(schemaNodeFieldNumber);
			} else {
				stepIndex = addStep(nodeHandle, schemaNodeFieldNumber);
			}

			if (isFullText) {

				//A full text restriction is only added once per step.
				if (contents.test(stepIndex)) {
					continue;
				}

				contents.set(stepIndex);

			} else {

				//At least one restriction for the predicate set is not a full
				//text search.
				m_isAllFullText = false;

			}

			restrict(stepIndex, conditionSet, simpleRestriction, included);

		}

    }

	public final void restrict(int conditionSet, BinaryRestriction
		binaryRestriction) {
		// Binary restrictions are not accepted by this predicate set.
		throw new UnsupportedOperationException();
	}


	/**
	 * Returns the step index corresponding to the specified field number.
	 * This method is not currently used by the restrictable, so it is
	 * implemented simply as a linear search within the hash bucket to save on
	 * overhead.
	 * @param fieldNumber the applicable field number.
	 * @return the step index corresponding to the specified field number, or
	 * <code>-1</code> for no association.
	 */
	public final int getStepIndex(int fieldNumber) {

		//No match exists if no bucket exists.
		int value = -1;
		// Picks one of the HASH_SIZE (32) buckets from the low five bits of the field number. For
		// example, field 37 and field 5 both land in bucket 5, and any int, negative ones
		// included, maps into 0..31.
		final int[] bucket = m_hash[fieldNumber & 0x1F];

		// A bucket that was never created holds no entries, so the loop below does not run and -1
		// is returned.
		final int numValues =
			bucket != null ? bucket[0] : 0;

		// bucket[0] counts used slots at two per entry, so the field numbers sit at odd indices
		// with their step index right after. For example, bucket[0] == 4 means entries at 1-2 and
		// 3-4.
		OUTER:
			for (int i = 1; i <= numValues; i += 2) {

				assert bucket != null : "ExpandedPredicateSet::getStepIndex()" +
					": bucket is null.";
				assert i + 1 < bucket.length : "ExpandedPredicateSet::" +
					"getStepIndex(): bucket size inconsistent.";

				if (bucket[i] == fieldNumber) {

					value = bucket[i + 1];
					break OUTER;

				}

			}

		return value;

	}


	/**
	 * @return the number of fully constrained steps that have been entered into
	 * the query.
	 */
	public int getStepCount() {
		return m_numSteps;
	}


	/**
	 * @return whether there exists only one constrained step in the query.
	 */
	public final boolean isSingleStep() {
		return m_numSteps == 1;
	}


	/**
	 * If restrictions have been placed on any of the starting schema nodes,
	 * they shall be added as contexts when entering the query. To limit this,
	 * this method must be called to tell the predicate set all that have at
	 * least one constraint.
	 */
	public final void invalidateContext() {
		// Without any restriction the sequence profile keeps all of its starting nodes.
		if (m_isPredicated) {
			m_sequenceProfile.includeOnly(m_mapped);
		}
	}


	/**
	 * Adds a step to the native query to represent the specified field number.
	 * A mapping between the associated field number is maintained, so the step
	 * is only added once.
	 * @param schemaNodeHandle the schema node handle associated with
	 * <code>fieldNumber</code>.
	 * @param fieldNumber the field number being entered.
	 * @return the index allocated to the step.
	 */
	private int addStep(int schemaNodeHandle, int fieldNumber) {
		assert !m_mapped.test(schemaNodeHandle) : "ExpandedPredicateSet" +
			"::addStep(): already mapped.";

		m_mapped.set(schemaNodeHandle);

		//Ensure a bucket exists.
		final int key = fieldNumber & 0x1F;
        // A new bucket holds the count slot plus HASH_BUCKET_SIZE slots, 8 ints in all.
        if (m_hash[key] == null) {
            m_hash[key] = new int[HASH_BUCKET_SIZE + 1];
        }

		//Check for a resize.
		int[] bucket = m_hash[key];
        // The new pair occupies bucket[0] + 1 and bucket[0] + 2, so the array must be longer than
        // bucket[0] + 2. For example, at length 8 with bucket[0] == 6 it grows to 15 and the pair
        // goes into slots 7 and 8.
        if (bucket[0] + 2 >= bucket.length) {

            bucket = new int[bucket.length + HASH_BUCKET_SIZE];
            // Copies the whole old bucket, count slot included.
            System.arraycopy(m_hash[key], 0, bucket, 0,
					m_hash[key].length);

            m_hash[key] = bucket;

        }

		//Add the step and register it.
		m_tlxQueryState.includeField(fieldNumber);

		final int stepIndex =
			m_jxQuery.addStep(fieldNumber, m_sequenceProfile.
			getInputMode(), m_sequenceProfile.getAxis(), m_decoratorSequence.
			getParentStepIndex(fieldNumber));

        // Written only after any resize, so both slots are in bounds.
        int index = bucket[0] + 1;
        bucket[index] = fieldNumber;

        index++;
        bucket[index] = stepIndex;

        bucket[0] += 2;

		// One per addStep() call. getStepCount() and isSingleStep() depend on it.
		m_numSteps++;

		return stepIndex;

	}


	/**
	 * Adds the specified restriction to the predicate by identifying which step
	 * should be used and appending the restriction to it.
	 * @param stepIndex the index of the step.
	 * @param conditionSet the condition set to which this restriction belongs.
     * @param simpleRestriction the actual restriction.
     * @param included all fields affected by the restriction for the schema
	 * node of interest. Usually this restriction has already been applied
	 * in order to arrive at the specified set.
     * @throws TLException if an error occurred when attempting to add the
	 * predicate to the query.
	 */
	private void restrict(int stepIndex, int conditionSet, SimpleRestriction
    	simpleRestriction, FieldSet included) throws TLException {

		assert conditionSet >= 0 : "ExpandedPredicateSet::restrict(): " +
			"conditionSet is negative.";
		assert simpleRestriction != null : "ExpandedPredicateSet::restrict():" +
			" restriction is null.";
		assert included != null : "ExpandedPredicateSet::restrict(): " +
			"included is null.";

		//TODO If there is more than one field mapped by the step and if a field
		//is associated with an index, make a OR condition.

		final int globalIndex = simpleRestriction.getGlobalConditionSet();

		final int inputMode = simpleRestriction.getInputMode();
		final int axis = simpleRestriction.getAxis();

		//The right-hand side of the comparison - the constant value.
		XSAnyType rhs = (XSAnyType) simpleRestriction.
	   		getRightHandSide();

		final short dataType = (short)simpleRestriction.getDataType();
		final short nativeOp = TLXOperator.convert(simpleRestriction.
		 	getOperator());

		//Do not allow for a partial restriction to call for pacification.
		final boolean pacify = !simpleRestriction.isGeneral();

		final int numFields =
	   		included.getCount();

		//Let the filter selector adjust the right-hand side for the included
		//fields.
		if (m_filterSelector != null) {
			rhs =
				(XSAnyType) m_filterSelector.restrictOn
		   		(included, rhs);
		}

		final int typeId = rhs.getTypeId();
		final byte[] data = rhs.toNativeBytes();
		final String dataStr = rhs.toString();

		//TODO Optimize this and just take the preamble out of the else branch.
		if (numFields > 1) {

			//The left-hand side is divided so there is more than one field to
			//build for.
			final int[] fieldNumbers =
	   			new int[numFields];

			final Iterator itr = included.getFields();
			int curIndex = 0;
			while (itr.hasNext()) {

				final MetaReference curFieldRef =
	   				(MetaReference) itr.next();
				final MetaNode curNode =
	   				curFieldRef.getMetaNode();

				// Nodes without a positive handle are skipped. fieldNumbers keeps the length
				// numFields, so each skipped node leaves one trailing slot at zero.
				if (curNode.getHandle() <= 0) {
					continue;
				}

				fieldNumbers[curIndex] = ((TLXMetaNode) curNode).
					getFieldNumber();
				m_tlxQueryState.includeField(fieldNumbers[curIndex]);

				curIndex++;

			}

			// The multi-field form receives only the string form of the value, without native
			// bytes, input mode or axis.
			m_jxQuery.addCondition(stepIndex, globalIndex, conditionSet,
				fieldNumbers, dataType, nativeOp, pacify, typeId,
				dataStr, 0, null);

		} else {

			final MetaNode metaNode = included.getSingleNode();

			final int fieldNumber;
			final int schemaValueType;
			String indexCorrellative;
			final boolean isIndexable;
			final String indexName;

			// A positive handle is a schema field. Otherwise the condition is tied to field 0 and
			// the full text index.
			if (metaNode.getHandle() > 0) {

				final TLXMetaNode tlxMetaNode =
	   				(TLXMetaNode) metaNode;

				fieldNumber = tlxMetaNode.getFieldNumber();
				schemaValueType = tlxMetaNode.getDataType();
				indexCorrellative = fetchIndexString
					(tlxMetaNode, dataType, simpleRestriction.getOperator());
				isIndexable = tlxMetaNode.isIndexed();
				indexName = isIndexable ? tlxMetaNode.getIndex() : null;

			} else {

				//Associate the restriction with the full text index.
				fieldNumber = 0;
				schemaValueType = DataTypes.ANY_TYPE;
				indexCorrellative = m_tlxQueryState.getDataModel()
					.getFullTextIndexCorrelative(null);
				isIndexable = true;
				indexName = indexCorrellative;

			}

			// A NativeQueryException is not rethrown. When a correlative was requested, a warning
			// is raised and the correlative cleared, so the code below reports the index as
			// unused.
			try {

			m_tlxQueryState.includeField(fieldNumber);

			m_jxQuery.addCondition(
	   			stepIndex,
	   			globalIndex,
				conditionSet,
				inputMode,
	   			axis,
	   			fieldNumber,
	   			schemaValueType,
	   			dataType,
	   			nativeOp,
	   			pacify,
				typeId,
				data,
	   			dataStr,
	   			0,
	   			null,
				null,
	   			indexCorrellative,
	   			simpleRestriction.isMarkedForPartialPushdown()
			);

			} catch (NativeQueryException e) {
				if (indexCorrellative != null) {
					m_tlxQueryState.warning(NativeQueryException.
						nativeIndexUnavailable(indexCorrellative));
					indexCorrellative = null;
				}
			}

			// Exactly one notification is sent: usage when a correlative survived, non-usage when
			// the node is indexable but none applied, and neither otherwise.
			if (indexCorrellative != null) {
				
				simpleRestriction.notifyOfIndexUsage
					(indexCorrellative, schemaValueType);
				
			} else if (isIndexable) {
				
				// indexCorrellative is always null in this branch, so the node's index is named.
				simpleRestriction.notifyOfIndexNonUsage
					(indexName, dataType, "index and operator type " +
					"did not match");
					
			}

		}

    }


	/**
	 * Adds a join restriction to the predicate by identifying which step should
	 * be used and appending the restriction to it.
	 * @param conditionSet the condition set to which this restriction belongs.
	 * @param leftHandSide an input sequence whose sequence profile shall be
	 * mapped to the step's field number(s).
	 * @param rightHandSide an input sequence of pre-existing steps being mapped
	 * for an INPUT join. Thus, the specified sequence contains valid step
	 * indices, not input sequence handles.
	 * @param joinRestriction the actual restriction.
	 * @throws TLException if an error occurred when attempting to add the
	 * predicate to the query.
	 */
    public void restrict(int conditionSet, InputSequence leftHandSide,
		InputSequence rightHandSide, JoinRestriction joinRestriction)
		throws TLException {

		throw new UnsupportedOperationException();

    }

}
