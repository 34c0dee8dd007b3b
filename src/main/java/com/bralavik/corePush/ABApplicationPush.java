/*
 * Declares only the hook that returns the activity class to open.
 */
package com.bralavik.corePush;

import android.app.Application;

/**
 * Application base of the push-enabled apps. Subclasses name their main activity.
 */
public abstract class ABApplicationPush extends Application {

	protected abstract Class getMainActivityClass();
}
