/*
 * Checks that modifyDateChk returns true only when a file's modification time differs from the one
 * last recorded for that path, and false for a missing file. The recorded times are kept per path
 * and shared between instances.
 */
package com.df.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCheckUtilTest {

	@Test
	void reportsAFileOnlyWhenItsModificationTimeChanged(@TempDir Path dir) throws Exception {
		File config = dir.resolve("config.xml").toFile();
		File other = dir.resolve("other.xml").toFile();
		FileCheckUtil fcu = new FileCheckUtil();

		assertFalse(fcu.modifyDateChk(config.getPath()), "a missing file is not new");
		Files.write(config.toPath(), "debug = \"0\"".getBytes());
		Files.write(other.toPath(), "x".getBytes());
		config.setLastModified(1000000000000L);
		other.setLastModified(1000000000000L);

		assertTrue(fcu.modifyDateChk(config.getPath()), "first look");
		assertFalse(new FileCheckUtil().modifyDateChk(config.getPath()), "unchanged, seen by any instance");
		assertTrue(fcu.modifyDateChk(other.getPath()), "each path is remembered on its own");

		// This time is 5000 ms after the recorded one, so the next check reports a change and the
		// one after it does not.
		config.setLastModified(1000000005000L);
		assertTrue(fcu.modifyDateChk(config.getPath()), "changed");
		assertFalse(fcu.modifyDateChk(config.getPath()));
		config.setLastModified(1000000000000L);
		assertTrue(fcu.modifyDateChk(config.getPath()), "an older time is a change too");
	}
}
