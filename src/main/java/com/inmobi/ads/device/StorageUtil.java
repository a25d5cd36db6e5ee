/*
 * Static helpers that measure a volume's total size with StatFs, for the data directory or a
 * mounted external storage, and turn a byte count into short text. Any exception from StatFs gives
 * 0.
 */
package com.inmobi.ads.device;

import android.os.Environment;
import android.os.StatFs;

/** Sizes of the device's built-in and external storage for ad requests. */
final class StorageUtil {
	private StorageUtil() {
	}

	/** Total bytes of the built-in data storage. */
	static long getBuiltInStorage() {
		return size(Environment.getDataDirectory().getPath());
	}

	/** Total bytes of the mounted external storage, or 0 without one. */
	static long getExternalStorage() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}
		return size(Environment.getExternalStorageDirectory().getPath());
	}

	/** The size in the largest unit that keeps it at 1 or more, e.g. 1536 gives "1.5KB". */
	static String formatSize(long bytes) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double size = bytes;
		int unit = 0;
		// The unit stops at TB, so larger sizes stay in TB: 3 x 1024^5 bytes prints "3072.0TB".
		// Locale.US keeps the decimal point a dot.
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(java.util.Locale.US, "%.1f%s", size, units[unit]);
	}

	private static long size(String path) {
		try {
			StatFs stat = new StatFs(path);
			// The long getters keep the product of block count and block size from overflowing int
			// on large volumes.
			return stat.getBlockCountLong() * stat.getBlockSizeLong();
		} catch (Exception e) {
			return 0;
		}
	}
}
