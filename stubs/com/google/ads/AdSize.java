/* Stand-in for AdMob's old SDK class com.google.ads.AdSize: only the banner size the project asks for. */
package com.google.ads;

public enum AdSize {
	BANNER
}
