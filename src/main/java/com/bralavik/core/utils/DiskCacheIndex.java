/*
 * Maps each cached file name to its expiry in a Properties table. The table is loaded once, when
 * the instance for a folder is made, and written back after every change by put and
 * deleteFileIfExpired. getCacheIndex hands out one shared instance per absolute folder and creates
 * it under a class-wide lock. The instance methods are synchronized, so one thread at a time
 * changes an index. Expiry is acted on only when deleteFileIfExpired is called for a file; nothing
 * here removes files on its own.
 */
package com.bralavik.core.utils;

import android.content.Context;

import com.bralavik.core.utilType.ABBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Expiry times for the files of one cache folder. The times are kept in an index file inside the
 * folder, so a later instance or another process sees the same entries. A file without an entry
 * never expires.
 */
public class DiskCacheIndex extends ABBase {

	private static final boolean DEBUG_LOGGING_ENABLED = false;
	protected boolean isLoggingEnabled() { return DEBUG_LOGGING_ENABLED; }
	protected String getLogTag() { return "DiskCacheIndex"; }

	private static final String DEFAULT_NAME = "diskCache";
	private static final String INDEX_FILE = ".cacheIndex.properties";

	/** One instance per cache folder (absolute path). */
	private static final HashMap<String, DiskCacheIndex> sInstances = new HashMap<String, DiskCacheIndex>();

	private String mFolder;
	/** File name -> expiry time in milliseconds since the epoch. */
	private Properties mExpiry = new Properties();

	public static DiskCacheIndex getCacheIndex(Context context, ABFileUtils.FileStorage fileStorage) {
		// Uses the default folder name, so every caller of this overload shares one index.
		return getCacheIndex(context, fileStorage, DEFAULT_NAME);
	}

	public static synchronized DiskCacheIndex getCacheIndex(Context context, ABFileUtils.FileStorage fileStorage, String name) {
		// The map key is the resolved absolute path, so two names that resolve to the same folder
		// share one instance.
		String folder = ABFileUtils.getAbsoluteFile(context, name, fileStorage);
		DiskCacheIndex index = sInstances.get(folder);
		if (index == null) {
			index = new DiskCacheIndex(folder);
			sInstances.put(folder, index);
		}
		return index;
	}

	private DiskCacheIndex(String folder) {
		mFolder = folder;
		load();
	}

	public synchronized String getAbsCacheFileName(String file) {
		return ABFileUtils.getAbsoluteFile(mFolder, file);
	}

	/**
	 * Records that the file expires ageSec seconds from now, replacing any earlier entry.
	 */
	public synchronized void put(String file, int ageSec) {
		// ageSec * 1000L is computed as a long, so large ages cannot overflow an int; for example,
		// 3600 seconds adds 3600000 ms to the current time.
		mExpiry.setProperty(file, Long.toString(System.currentTimeMillis() + ageSec * 1000L));
		save();
	}

	/**
	 * Deletes the file and its entry once its expiry time has passed.
	 */
	public synchronized void deleteFileIfExpired(String file) {
		String expiresOn = mExpiry.getProperty(file);
		// An unreadable time gives 0 and so counts as expired.
		if (expiresOn != null && System.currentTimeMillis() > Utils.getLong(expiresOn)) {
			logMsg("deleteFileIfExpired, expired:" + file);
			ABFileUtils.deleteFile(getAbsCacheFileName(file));
			mExpiry.remove(file);
			save();
		}
	}

	/**
	 * Deletes every file of the folder, the index file included, and forgets all entries.
	 */
	public synchronized void clearAll() {
		File[] files = new File(mFolder).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
		// Only the in-memory table is emptied here; the index file went with the other files, so
		// the next save writes a fresh one.
		mExpiry.clear();
	}

	private void load() {
		File indexFile = new File(mFolder, INDEX_FILE);
		if (indexFile.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(indexFile);
				mExpiry.load(in);
			} catch (IOException ex) {
				logWarning("load, unable to read index " + indexFile + ", error:" + ex.getMessage());
			} finally {
				close(in, null);
			}
		}
	}

	private void save() {
		// The folder may not exist yet on the first put, so it is created before the index file is
		// opened.
		ABFileUtils.createDirectory(mFolder);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(mFolder, INDEX_FILE));
			mExpiry.store(out, null);
		} catch (IOException ex) {
			logWarning("save, unable to write index in " + mFolder + ", error:" + ex.getMessage());
		} finally {
			close(null, out);
		}
	}

	private void close(FileInputStream in, FileOutputStream out) {
		try {
			if (in != null) in.close();
			if (out != null) out.close();
		} catch (IOException ex) {
			logWarning("close, error:" + ex.getMessage());
		}
	}
}
