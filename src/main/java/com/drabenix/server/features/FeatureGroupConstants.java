/*
 * Named feature group constants in the same type-safe enum style: each instance registers itself
 * by name in a static map, and stringToFeature looks one up by name. compareTo orders groups by
 * name, which sets the key order of GroupFeatureSet's child maps.
 */
package com.drabenix.server.features;

import java.util.HashMap;
import java.util.Map;

/**
 * Feature Group Constants
 */
public final class FeatureGroupConstants
	implements Comparable {
		
		/**
		 * Declared before the constants so it exists when their constructors run; getFeatureMap
		 * hands out this same mutable map, not a copy.
		 */
		private static Map m_featureGroupMap = new HashMap();
		private String m_featureGroupName;
		
		private FeatureGroupConstants(String groupName) {
			m_featureGroupName = groupName;
			m_featureGroupMap.put(m_featureGroupName, this);
		} 
		
		public static String toString(FeatureGroupConstants featureGroupConstants) {
			return featureGroupConstants.m_featureGroupName;
		}
		
		public static Map getFeatureMap() {
			return m_featureGroupMap;
		}
		
		public static FeatureGroupConstants stringToFeature(String strFeature) {
			return (FeatureGroupConstants)m_featureGroupMap.get(strFeature);
		}
		
		public static final FeatureGroupConstants COLLECTION = new FeatureGroupConstants("Collection");
		public static final FeatureGroupConstants DATABASE = new FeatureGroupConstants("Database");
		public static final FeatureGroupConstants DOCUMENT = new FeatureGroupConstants("Document");
		/**
		 * Its text "GroupFeatureSet" marks the root of a loaded feature tree.
		 */
		public static final FeatureGroupConstants FEATURES = new FeatureGroupConstants("GroupFeatureSet");
		public static final FeatureGroupConstants QUERY = new FeatureGroupConstants("Query");
		public static final FeatureGroupConstants TRANSACTION = new FeatureGroupConstants("Transaction");

		public int compareTo(Object o) {
			int result = 0;
			if (o != null) {
				FeatureGroupConstants constants = (FeatureGroupConstants) o;
				result = this.m_featureGroupName.compareTo(constants.m_featureGroupName);
			}
			return result;
		}
		
	}
