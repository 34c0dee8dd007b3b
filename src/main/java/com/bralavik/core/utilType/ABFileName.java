/*
 * Holds a file name and gets its folder part by cutting at the last platform separator.
 */
package com.bralavik.core.utilType;

import java.io.File;

/**
 * Splits a file name into its parts. For example, "/data/cache/a.png" has the path "/data/cache".
 */
public class ABFileName {

	private String mFileName;

	public ABFileName(String fileName) {
		mFileName = fileName;
	}

	/**
	 * The folder part, without the trailing separator. A name without a folder gives "".
	 */
	public String path() {
		int pos = mFileName.lastIndexOf(File.separatorChar);
		if (pos < 0) {
			return "";
		}
		// A file directly under the root keeps the root itself as its folder.
		return (pos == 0) ? File.separator : mFileName.substring(0, pos);
	}
}
