/*
 * Contract for a tree of feature groups that reports its own features, returns child groups by
 * constant, merges in other sets and prunes disabled features.
 */
package com.drabenix.server.features;

import com.drabenix.server.dataobjects.DisabledFeatures;

import java.util.List;

/**
 * Set of features, organized in nested feature groups.
 */
public interface FeatureSet 
	extends Cloneable {

	void add (FeatureSet fromSet);
	
	boolean hasFeature( final FeatureConstants constants);
	
	FeatureSet getFeatureSet( final FeatureGroupConstants constants);

	FeatureGroupConstants getGroup();
	
	Object clone();
	
	void mergeDisabledFeatures( final List disabledFeatures);
	
	void mergeDisabledFeatures( final DisabledFeatures disabledFeatures);
}
