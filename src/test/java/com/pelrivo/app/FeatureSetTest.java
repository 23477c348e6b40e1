package com.pelrivo.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FeatureSetTest {

	@Test
	void fileOrganizerHasAllFeaturesAttachmentDownloaderOnlyFeatureTwo() {
		FeatureSet organizer = new FeatureSet(3);
		organizer.enableFeatures();
		for (int feature = 0; feature <= FeatureSet.FEATURE_COUNT; feature++) {
			assertTrue(organizer.isFeatureEnabled(feature));
		}
		FeatureSet downloader = new FeatureSet(5);
		downloader.enableFeatures();
		assertFalse(downloader.isFeatureEnabled(FeatureSet.FEATURE_0));
		assertFalse(downloader.isFeatureEnabled(FeatureSet.FEATURE_1));
		assertTrue(downloader.isFeatureEnabled(FeatureSet.FEATURE_2));
		assertFalse(downloader.isFeatureEnabled(FeatureSet.FEATURE_3));

		FeatureSet unknown = new FeatureSet(4);
		unknown.enableFeatures();
		assertFalse(unknown.isFeatureEnabled(FeatureSet.FEATURE_1));
	}
}
