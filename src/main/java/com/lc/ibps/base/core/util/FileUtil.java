package com.lc.ibps.base.core.util;

import java.io.File;

public final class FileUtil {
	private FileUtil() {
	}

	/** Deletes a folder with everything in it (or a single file). */
	public static boolean deleteDir(File dir) {
		if (dir == null || !dir.exists()) {
			return false;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			// Children are deleted first because File.delete fails on a folder that is not empty.
			for (File child : children) {
				deleteDir(child);
			}
		}
		return dir.delete();
	}

	public static boolean deleteFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		// A folder gives false and is left alone.
		return file.isFile() && file.delete();
	}
}
