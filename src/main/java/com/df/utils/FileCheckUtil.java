package com.df.utils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/** Tells a filter whether a file changed since the last look, so that it re-reads the file only then. */
public class FileCheckUtil {

	private static final ConcurrentHashMap<String, Long> lastSeen = new ConcurrentHashMap<String, Long>();

	/** true when the file exists and its modification time is not the one seen at the last call for that path */
	public boolean modifyDateChk(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return false;
		}
		Long modified = Long.valueOf(file.lastModified());
		Long previous = lastSeen.put(path, modified);
		return !modified.equals(previous);
	}
}
