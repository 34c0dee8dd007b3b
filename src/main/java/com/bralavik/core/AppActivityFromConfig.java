/*
 * Supplies AppActivityBase with a configuration taken from the starting intent rather than a
 * built-in one.
 */
package com.bralavik.core;

import com.bralavik.core.utilType.AppConfigurationBase;

/**
 * Shows another app, whose AppConfigurationSimple arrives in BUNDLE_KEY_APP_CONFIG. When
 * BUNDLE_KEY_USE_DISK_CACHE is false its start page is fetched with a full reload.
 */
public class AppActivityFromConfig extends AppActivityBase {
	public final static String BUNDLE_KEY_APP_CONFIG = "APP_CONFIG";
	public final static String BUNDLE_KEY_USE_DISK_CACHE = "USE_DISK_CACHE";

	@Override
	public AppConfigurationBase getAppConfiguration() {
		// onCreate reads the configuration at once, so the intent must carry this extra; without
		// it the value is null.
		return getIntent().getParcelableExtra(BUNDLE_KEY_APP_CONFIG);
	}

	@Override
	protected String getLogTag() {
		return "AppActivityFromConfig";
	}
}
