/*
 * Fixed set of named feature constants in the type-safe enum style: the private constructor is the
 * only way to make one, and each instance registers itself by name in a shared lookup map.
 * getFeatureConstant maps a name back to its instance. compareTo orders constants by name, which
 * fixes their order inside the sorted sets that GroupFeatureSet keeps.
 */
package com.drabenix.server.features;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FeatureConstants
	implements Comparable {
	
	/**
	 * Must be declared above the constants: static fields initialize in text order, so the map has
	 * to exist before the first constructor puts into it. A repeated name would replace the
	 * earlier entry.
	 */
	private static Map<String, FeatureConstants> m_featureMap =
		Collections.synchronizedMap(new HashMap<String, FeatureConstants>());
		
	private String m_featureName;
	
	private FeatureConstants(String featureName) {
		m_featureName = featureName;
		m_featureMap.put(m_featureName, this);
	}
		
	public static final FeatureConstants INSERT = new FeatureConstants("Insert");
	public static final FeatureConstants DELETE = new FeatureConstants("Delete");
	public static final FeatureConstants UPDATE = new FeatureConstants("Update");
	public static final FeatureConstants READ = new FeatureConstants("Read");
	public static final FeatureConstants QUERY = new FeatureConstants("Query");
	public static final FeatureConstants VALIDATING_VERSIONS = new FeatureConstants("ValidatingVersions");
	public static final FeatureConstants TRANSACTIONS = new FeatureConstants("Transactions");
	public static final FeatureConstants CLEAR = new FeatureConstants("Clear");
	public static final FeatureConstants LIST_CHILDREN = new FeatureConstants("ListChildren");
	public static final FeatureConstants XA_TRANSACTIONS = new FeatureConstants("XATransactions");
	public static final FeatureConstants ONE_PHASE_COMMIT = new FeatureConstants("OnePhase");
	public static final FeatureConstants TWO_PHASE_COMMIT = new FeatureConstants("TwoPhase");
	public static final FeatureConstants RECOVERY = new FeatureConstants("Recovery");
	public static final FeatureConstants COLLECTION_LEVEL_QUERY = new FeatureConstants("CollectionLevelQuery");
	public static final FeatureConstants DOCUMENT_LEVEL_QUERY = new FeatureConstants("DocumentLevelQuery");
	public static final FeatureConstants DYNAMIC_NODE_ALLOCATION = new FeatureConstants("DynamicNodeAllocation");
	public static final FeatureConstants FOREIGN_ATTRIBUTE_DYNAMIC_NODE_ALLOCATION = new FeatureConstants("ForeignAttributeDynamicNodeAllocation");

	public int compareTo(Object o) {
		int result = 0;
		// A null argument compares as equal and gives 0; an object of another class throws
		// ClassCastException.
		if (o != null) {
			FeatureConstants constants = (FeatureConstants) o;
			result = this.m_featureName.compareTo(constants.m_featureName);
		}
		return result;
	}
	
	public static FeatureConstants getFeatureConstant(String featureName) {
		// Returns null for a name that matches no constant, e.g. "insert", since the lookup is
		// case-sensitive.
		return m_featureMap.get(featureName);
	}
	
	public static String toString(final FeatureConstants feature) {
		return feature.m_featureName;
	}
}
