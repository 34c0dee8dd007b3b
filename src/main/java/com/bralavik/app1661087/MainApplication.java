/*
 * Tells the push-enabled application base which activity class is the app's main one.
 */
package com.bralavik.app1661087;

import com.bralavik.corePush.ABApplicationPush;

public class MainApplication extends ABApplicationPush
{

	protected Class getMainActivityClass()
	{
		return MainActivity.class;
	}
	
}
