package com.bralavik.corePush;

import com.bralavik.core.utilType.AppConfigurationBase;

/**
 * Configuration base of the push-enabled apps.
 */
public abstract class AppConfigurationPushBase extends AppConfigurationBase {
}
