/*
 * Records that a feature of a given group has been disabled.
 */
package com.drabenix.server.features;

import com.drabenix.error.TLException;

public interface ManageFeatures {

	void addDisabledFeature(FeatureGroupConstants parentName, FeatureConstants featureName)
		throws TLException;

}
