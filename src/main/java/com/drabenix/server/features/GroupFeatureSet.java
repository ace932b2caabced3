/*
 * Keeps a tree of feature groups: each node has a group constant, a sorted set of its own
 * FeatureConstants and a TreeMap of child nodes keyed by FeatureGroupConstants. load builds a tree
 * from CustomFeature lists and add takes one over from another set. mergeDisabledFeatures prunes
 * it through exclude, isSubset tests containment and toString prints it. clone and copyChildren
 * copy every child node recursively, so editing a copy's groups leaves the source untouched.
 */
package com.drabenix.server.features;

import com.drabenix.server.dataobjects.CustomFeature;
import com.drabenix.server.dataobjects.DisabledFeatures;
import com.drabenix.server.dataobjects.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Feature group holding its own features and its child feature groups.
 */
public class GroupFeatureSet implements FeatureSet {
	
	// child feature groups by group name
	protected Map m_childFeaturesMap;
	// features of this group
	protected Set m_featuresConstantsSet = new TreeSet();
	// current group name
	private FeatureGroupConstants m_featureGroup;
		   
	public GroupFeatureSet() {
		m_childFeaturesMap = new TreeMap();
	}
	
	public GroupFeatureSet(final List features) {
		this();
		// Loaded trees always get FEATURES as root; each list entry becomes a child group.
		m_featureGroup = FeatureGroupConstants.FEATURES;
		assert features != null : "Null list of features given."; 
		load(features);
	}
	
	public GroupFeatureSet(final FeatureSet set) {
		this();
		// The child map is still empty here, so add copies the given set in as root, including its
		// group name.
		add(set);
	}

	/**
	 * @see com.drabenix.server.features.FeatureSet#getFeatureSet(com.drabenix.server.features.FeatureGroupConstants)
	 */
	public FeatureSet getFeatureSet( final FeatureGroupConstants featureGroup) {
		return (FeatureSet) m_childFeaturesMap.get( featureGroup);
	}

	/**
	 * @see com.drabenix.server.features.FeatureSet#hasFeature(com.drabenix.server.features.FeatureConstants)
	 */
	public boolean hasFeature(final FeatureConstants featureConstants) {
		return m_featuresConstantsSet.contains( featureConstants);
	}
	
	/**
	 * Returns current group name.
	 */
	public FeatureGroupConstants getGroup() {
		return m_featureGroup;
	}

	public void add( final FeatureSet fromSet) {
		assert fromSet != null;
		// Only child groups count here: a set with features but no children still takes addAsRoot,
		// which replaces its group name, features and children.
		if (m_childFeaturesMap.isEmpty()) {
			addAsRoot(fromSet);
		} else {
			addAsChild(fromSet);
		}
	}
	
	public Map getChildFeaturesMap() {
		// TreeMap.clone is shallow, so the returned map's values are this set's own child objects.
		return (Map) ((TreeMap)m_childFeaturesMap).clone();
	}

	public Set getChildFeatureSet() {
		// Despite its name, returns a copy of this group's own features, not those of child
		// groups.
		return (Set) ((TreeSet)m_featuresConstantsSet).clone();
	}
	/**
	 * Adds target as root, taking over its group name, child groups and features.
	 */
	protected void addAsRoot(final FeatureSet targetSet) {
		m_featureGroup = targetSet.getGroup();
		// The target must be a GroupFeatureSet or the cast fails; its children are cloned again so
		// this set owns independent nodes.
		m_childFeaturesMap = copyChildren(((GroupFeatureSet)targetSet).getChildFeaturesMap());
		m_featuresConstantsSet = ((GroupFeatureSet)targetSet).getChildFeatureSet();
	} 

	protected static Map copyChildren(final Map childFeaturesMap) {
		Map copy = new TreeMap();
		for (Iterator i = childFeaturesMap.entrySet().iterator(); i.hasNext();) {
			Map.Entry mapEntry = (Map.Entry) i.next();
			copy.put(mapEntry.getKey(), ((GroupFeatureSet) mapEntry.getValue()).clone());
		}
		return copy;
	}
	
	/**
	 * Adds target as child.
	 */
	protected void addAsChild(final FeatureSet target) {
		// For a FEATURES root, its child groups are added directly here. This set's own group name
		// and features stay as they were.
		FeatureSet clone = (FeatureSet)target.clone();
		// compareTo returns 0 for null, so a target with no group name is flattened the same way
		// as a FEATURES root.
		if (FeatureGroupConstants.FEATURES.compareTo(target.getGroup()) == 0) {
			Map targetMap = ((GroupFeatureSet)clone).getChildFeaturesMap();
			if (!targetMap.isEmpty()) {
				Set entries = targetMap.entrySet();
				for (Iterator i = entries.iterator(); i.hasNext();) {
					Map.Entry mapEntry = (Map.Entry) i.next();
					FeatureGroupConstants featureGroup = (FeatureGroupConstants)mapEntry.getKey();
					FeatureSet targetValue = (FeatureSet)mapEntry.getValue();
					// A child with the same group is replaced, not merged: adding a root holding
					// Collection{Insert} to a set holding Collection{Read} leaves
					// Collection{Insert}.
					m_childFeaturesMap.put(featureGroup, targetValue);
				}
			}
		} else {
			m_childFeaturesMap.put(clone.getGroup(), clone);
		}
	} 

	/**
	 * Returns cloned set.
	 */
	public Object clone() {
		// Create a copy of this feature set; child groups are copied too.
		GroupFeatureSet fs = new GroupFeatureSet();
		try {
			fs.setGroupName(m_featureGroup);
			fs.m_featuresConstantsSet = (Set) ((TreeSet)m_featuresConstantsSet).clone();
			fs.m_childFeaturesMap = copyChildren(m_childFeaturesMap);
		} catch (Exception e) {
			assert false : e.getMessage();
		}
		return fs;
	}

	public void mergeDisabledFeatures(final DisabledFeatures disabledFeatures) {
		if (disabledFeatures != null) {
			CustomFeature[] features = disabledFeatures.getGroup();
			List featureList = Arrays.asList(features);
			
			mergeDisabledFeatures(featureList);
		}
	}
	
	public void mergeDisabledFeatures(final List disabledFeatures) {
		exclude(disabledFeatures);
	}

	/**
	 * Returns <code>true</code> then input parameter <code>targetSet</code>
	 * is subset of the current set.
	 */
	public boolean contains(final GroupFeatureSet targetSet) {
		if (targetSet != null) {
			return isSubset(this, targetSet);
		}
		
		return false;
	}
		
	/**
	 * Check if the second parameter is subset of the first one.
	 */
	protected boolean isSubset(final GroupFeatureSet set1, final GroupFeatureSet set2) {
		// Reference equality on group constants works because each group name has a single
		// instance; the size test exits early before each feature is checked.
		if (set1.m_featureGroup != set2.m_featureGroup ||
			set1.m_featuresConstantsSet.size() < set2.m_featuresConstantsSet.size()) {
			return false;
		}
		
		for (Iterator i = set2.m_featuresConstantsSet.iterator(); i.hasNext();) {
			FeatureConstants constants = (FeatureConstants) i.next();
			if (!set1.m_featuresConstantsSet.contains(constants)) {
				return false;
			}
		}
		
		Set keys1 = set1.m_childFeaturesMap.keySet();
		Set keys2 = set2.m_childFeaturesMap.keySet();
		
		if (keys1.size() < keys2.size()) {
			return false;
		}
		
		Iterator i2 = keys2.iterator();

		for (; i2.hasNext();) {
			// match child groups by name, not by position
			Object key = i2.next();
			// A missing child fails at once; otherwise recursion checks the whole subtree.
			// Example: a tree with Collection{Read, Insert} contains one with Collection{Read} but
			// not one with Document{Read}.
			GroupFeatureSet child1 = (GroupFeatureSet)set1.m_childFeaturesMap.get(key);
			if (child1 == null || !isSubset(child1,
					      (GroupFeatureSet)set2.m_childFeaturesMap.get(key))) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Removes disabled features from the current feature set.
	 * Method is not thread safe.
	 */
	private void exclude(final List disabledFeatures) {
		// Names at each level are matched against this node's children: a disabled group with no
		// matching child is skipped along with everything nested under it.
		if (disabledFeatures == null)
			return;

        for( Iterator i = disabledFeatures.iterator(); i.hasNext();) {
			CustomFeature feature = (CustomFeature) i.next();
			FeatureGroupConstants key = feature.getName();
			GroupFeatureSet targetSet = (GroupFeatureSet) m_childFeaturesMap.get(key);
			if (targetSet != null) {
				List features = new ArrayList();
				Feature[] childFeatures = feature.getFeature();
				for (int j = 0; j < childFeatures.length; j++) {
					features.add(childFeatures[j].getName());
				}
				// Removes the listed features from the matched child, then applies the entry's
				// nested groups one level down. Example: disabling Collection/Insert finds the
				// Collection child and drops INSERT from its set.
				targetSet.removeFeature(features);
				targetSet.exclude(Arrays.asList(feature.getGroup()));
			}
        }
	}

	private void load(final List features) {
		if (features == null)
			return;
		// Each entry becomes a new child node holding its listed features; a later entry with the
		// same group name replaces an earlier one, and nested groups load into the new node
		// recursively.
		for (Iterator i = features.iterator(); i.hasNext();) {
			CustomFeature feature = (CustomFeature) i.next();
			FeatureGroupConstants key = feature.getName();
			GroupFeatureSet targetSet = new GroupFeatureSet();
			targetSet.setGroupName(key);
			List featureset = new ArrayList();
			Feature[] childFeatures = feature.getFeature();
			for ( int j = 0; j < childFeatures.length; j++) {
				featureset.add(childFeatures[j].getName());
			}
			targetSet.setFeature(featureset);
			m_childFeaturesMap.put(key, targetSet);
			targetSet.load(Arrays.asList(feature.getGroup()));
		}
	}
		
	private void setFeature(final List features) {
		m_featuresConstantsSet.addAll(features);
	}

	private void removeFeature(final List features) {
		m_featuresConstantsSet.removeAll(features);
	}

	protected void setGroupName(final FeatureGroupConstants key) {
		m_featureGroup = key;
	}
	
	/**
	 * Prints child groups only; this node's own name and features are left out, so a tree without
	 * children gives just the empty features wrapper.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer("<features>\n");
		
		if (!m_childFeaturesMap.isEmpty()) {
			proceedToString(buffer, m_childFeaturesMap);
		}
		
		buffer.append("</features>");
		return buffer.toString();
	}
	
	private void proceedToString(StringBuffer buffer, Map childFeaturesMap) {
		Set entries = childFeaturesMap.entrySet();
		for (Iterator i = entries.iterator(); i.hasNext();) {
			Map.Entry mapEntry = (Map.Entry) i.next();
			FeatureGroupConstants group = (FeatureGroupConstants) mapEntry.getKey();
			FeatureSet targetSet = (FeatureSet)mapEntry.getValue();
			
			groupToString(buffer, group, targetSet, ((GroupFeatureSet)targetSet).getChildFeatureSet());
		}
	}

	private void groupToString(StringBuffer buffer, FeatureGroupConstants group, FeatureSet targetSet, Set features) {
		// Emits a group element with one feature element per feature in name order, then the
		// nested groups, then the closing tag.
		buffer.append("<group name=\"" + FeatureGroupConstants
							.toString(group) + "\">");
		for (Iterator j = features.iterator(); j.hasNext();) {
			FeatureConstants feature = (FeatureConstants)j.next();
			buffer.append("<feature>").append(FeatureConstants.toString(feature)).append("</feature>");
		}
		proceedToString(buffer, ((GroupFeatureSet)targetSet).getChildFeaturesMap());
		buffer.append("</group>");
	}
}
