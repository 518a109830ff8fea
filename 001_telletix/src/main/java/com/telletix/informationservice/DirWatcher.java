/*
 * Polls a directory on a timer and reports what changed since the previous poll. The constructor
 * records the starting listing, so files present at construction are never reported as added. Each
 * run builds a fresh snapshot of file to modification time, diffs it against the stored one,
 * replaces the stored one and only then calls onChange. Changes come from a HashMap, so callbacks
 * arrive in no fixed order.
 */
package com.telletix.informationservice;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * Timer task that compares the files of a directory with what it saw last time and calls
 * {@link #onChange(File, String)} with "add", "modify" or "delete" for each difference.
 */
public abstract class DirWatcher extends TimerTask {

	private final File directory;
	private final Map<File, Long> lastModified = new HashMap<File, Long>();

	public DirWatcher(String path) {
		this.directory = new File(path);
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files)
				lastModified.put(file, file.lastModified());
		}
	}

	@Override
	public final void run() {
		Map<File, Long> seen = new HashMap<File, Long>();
		// listFiles gives null when the path is missing or not a directory; that case counts as an
		// empty directory, so every known file is reported as deleted.
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files)
				seen.put(file, file.lastModified());
		}

		Map<File, String> changes = new HashMap<File, String>();
		for (Map.Entry<File, Long> entry : seen.entrySet()) {
			Long previous = lastModified.get(entry.getKey());
			if (previous == null)
				changes.put(entry.getKey(), "add");
			else if (!previous.equals(entry.getValue()))
				changes.put(entry.getKey(), "modify");
		}
		for (File file : lastModified.keySet()) {
			if (!seen.containsKey(file))
				changes.put(file, "delete");
		}

		lastModified.clear();
		lastModified.putAll(seen);
		for (Map.Entry<File, String> change : changes.entrySet())
			onChange(change.getKey(), change.getValue());
	}

	protected abstract void onChange(File file, String action);
}
