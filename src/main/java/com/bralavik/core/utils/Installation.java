/*
 * Returns the installation id: the file is created if it is missing, and it is read back on every
 * call. The class lock stops two threads from both writing a new id.
 */
package com.bralavik.core.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * A random id for this installation of the app. It is made on the first call and kept in a file
 * under the app's files dir, so it lasts until the app's data is cleared.
 */
public class Installation {

	private static final String INSTALLATION_FILE = "INSTALLATION";

	public static synchronized String id(Context context) {
		File file = new File(context.getFilesDir(), INSTALLATION_FILE);
		try {
			if (!file.exists()) {
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				// The whole file is taken as the id, so the file's length sets the buffer size.
				byte[] bytes = new byte[(int) in.length()];
				in.readFully(bytes);
				return new String(bytes, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			// Without a writable files dir there is no way to keep an id.
			throw new RuntimeException(ex);
		}
	}
}
