package com.drabenix.server.features;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drabenix.server.dataobjects.CustomFeature;
import com.drabenix.server.dataobjects.Feature;

import java.util.Collections;

import org.junit.Test;

/**
 * Feature sets loaded from feature groups, as adapters and collections hold them.
 */
public class GroupFeatureSetTest {

	private static GroupFeatureSet load(FeatureGroupConstants group, FeatureConstants name) {
		CustomFeature custom = new CustomFeature();
		custom.setName(group);
		Feature feature = new Feature();
		feature.setName(name);
		custom.addFeature(feature);
		return new GroupFeatureSet(Collections.singletonList(custom));
	}

	/** A loaded set added to a non-empty one becomes its child groups; the root itself is unchanged. */
	@Test
	public void addingALoadedSetKeepsTheRootsOwnGroupAndFeatures() {
		GroupFeatureSet root = load(FeatureGroupConstants.COLLECTION, FeatureConstants.INSERT);
		root.add(load(FeatureGroupConstants.QUERY, FeatureConstants.READ));

		assertSame(FeatureGroupConstants.FEATURES, root.getGroup());
		assertFalse(root.hasFeature(FeatureConstants.READ));
		assertTrue(root.getFeatureSet(FeatureGroupConstants.QUERY).hasFeature(FeatureConstants.READ));
		assertTrue(root.contains(load(FeatureGroupConstants.COLLECTION, FeatureConstants.INSERT)));
	}
}
