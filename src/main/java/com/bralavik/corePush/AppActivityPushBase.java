package com.bralavik.corePush;

import com.bralavik.core.AppActivityBase;

/**
 * Main screen base of the push-enabled apps.
 */
public abstract class AppActivityPushBase extends AppActivityBase {
}
