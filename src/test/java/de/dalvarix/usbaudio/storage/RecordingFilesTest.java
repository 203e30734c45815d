/*
 * Checks that RecordingFiles creates a missing directory and names each file as the directory, the
 * prefix, two underscores, an 8-digit date, a 6-digit time and a 4-digit sequence that grows by
 * one per call.
 */
package de.dalvarix.usbaudio.storage;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class RecordingFilesTest {

	@Test
	public void namesCarryPrefixTimeAndSequence() throws Exception {
		File dir = new File(Files.createTempDirectory("rec").toFile(), "recordings");
		RecordingFiles files = new RecordingFiles(dir.getPath(), "recording", "wav");
		assertTrue(files.ensureDirectory());
		assertTrue(dir.isDirectory());
		String prefix = dir.getPath() + File.separator + "recording__";
		String first = files.nextFileName();
		assertTrue(first, first.startsWith(prefix));
		assertTrue(first, first.substring(prefix.length()).matches("\\d{8}_\\d{6}_0000\\.wav"));
		assertTrue(files.nextFileName().endsWith("_0001.wav"));
	}
}
