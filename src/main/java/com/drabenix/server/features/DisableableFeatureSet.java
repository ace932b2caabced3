/*
 * Feature set that can also switch off a single feature within a group.
 */
package com.drabenix.server.features;

import com.drabenix.error.TLException;

public interface DisableableFeatureSet
	extends FeatureSet {
	
	void disableFeature(FeatureGroupConstants parentName, FeatureConstants featureName)
		throws TLException;

}
