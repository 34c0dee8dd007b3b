/* Stand-in for AdMob's old SDK class com.google.ads.AdRequest: holds the test devices of a request. */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	// Why a request got no ad; the stand-in only ever answers NO_FILL.
	public enum ErrorCode { NO_FILL }

	private final Set<String> mTestDevices = new HashSet<String>();

	public void addTestDevice(String deviceId) {
		mTestDevices.add(deviceId);
	}
}
