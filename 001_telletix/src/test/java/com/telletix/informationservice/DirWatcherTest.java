/*
 * Drives DirWatcher by calling run directly and records its onChange callbacks by file name in a
 * sorted map. The first scan of files already present reports nothing. A second scan reports one
 * modification, one deletion and one addition.
 */
package com.telletix.informationservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirWatcherTest {

	@Test
	void seesAddedChangedAndDeletedFiles(@TempDir Path dir) throws Exception {
		File existing = Files.writeString(dir.resolve("a.xml"), "a").toFile();
		File removed = Files.writeString(dir.resolve("b.xml"), "b").toFile();
		Map<String, String> changes = new TreeMap<String, String>();
		DirWatcher watcher = new DirWatcher(dir.toString()) {
			@Override
			protected void onChange(File file, String action) {
				changes.put(file.getName(), action);
			}
		};

		watcher.run();
		// Files present at the first scan become the baseline, not additions.
		assertEquals(Map.of(), changes);

		// The timestamp moves five seconds ahead, so the change shows even where file times are
		// coarse.
		existing.setLastModified(existing.lastModified() + 5000);
		Files.writeString(dir.resolve("c.xml"), "c");
		Files.delete(removed.toPath());
		watcher.run();

		assertEquals(Map.of("a.xml", "modify", "b.xml", "delete", "c.xml", "add"), changes);
	}
}
