package com.drabenix.server.features;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.CustomFeature;
import com.drabenix.server.dataobjects.Feature;
import com.drabenix.server.dataobjects.Features;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Feature set that also reports each disabled feature to a ManageFeatures.
 */
public class DisableableGroupFeatureSet
extends GroupFeatureSet
implements DisableableFeatureSet {

	private ManageFeatures m_manageFeatures;
	
	/**
	 * Copy of the given feature set.
	 */
	public DisableableGroupFeatureSet(final FeatureSet fs, final ManageFeatures mf) {
		super( fs);
		m_manageFeatures = mf;
	}
	
	/**
	 * Feature set loaded from the given list of feature groups.
	 */
	public DisableableGroupFeatureSet(final List fs, final ManageFeatures mf) {
		super( fs);
		m_manageFeatures = mf;
	}
	
	/**
	 * This is a totally empty set.
	 */
	private DisableableGroupFeatureSet() {}
	
	/**
	 * Wraps the single feature in a one-group Features so it follows the same exclude path as a
	 * loaded disabled list.
	 */
	public void disableFeature(FeatureGroupConstants parentName, FeatureConstants featureName)
		throws TLException {
		Features features = new Features();
		CustomFeature group = new CustomFeature();
		group.setName(parentName);
		Feature feature = new Feature();
		feature.setName(featureName);
		group.addFeature(feature);
		features.addGroup(group);
		
		// The in-memory removal happens first. If addDisabledFeature throws, the feature stays
		// removed here. parentName must be a direct child group, or nothing is removed.
		mergeDisabledFeatures(Arrays.asList(features.getGroup()));
		m_manageFeatures.addDisabledFeature(parentName, featureName);
	}

	/**
	 * The map, the set and the child groups are copied; only the ManageFeatures is shared, so
	 * disabling through the copy leaves the original's child groups unchanged.
	 */
	public Object clone() {
		// Create a copy of this feature set; child groups are copied too.
		DisableableGroupFeatureSet fs = new DisableableGroupFeatureSet();
		try {
			fs.setGroupName(getGroup());
			fs.m_featuresConstantsSet = (Set) ((TreeSet)m_featuresConstantsSet).clone();
			fs.m_childFeaturesMap = copyChildren(m_childFeaturesMap);
			fs.m_manageFeatures = m_manageFeatures;
		} catch (Exception e) {
			assert false : e.getMessage();
		}
		return fs;
	}
}
