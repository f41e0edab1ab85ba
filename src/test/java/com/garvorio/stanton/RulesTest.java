/*
 * Unit tests of SongRecord and DJAnalyze with no GUI. They cover parsing a tab-separated
 * hashes.dat line against a drive root, record equality by name and size, reading the major
 * version from a .sar header, and the analyzer timeout by file size.
 */
package com.garvorio.stanton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the jobs rest on: hashes.dat lines, a track known by name and size, the .sar version, the analyzer timeout. */
public class RulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hashesLineNamesTheTrackOnTheDrive() {
		// The tab-separated fields are path, md5, modification time in ms, size and error code.
		// The path is joined onto the drive root, and building the expected value with new File
		// makes the separators match on any platform.
		SongRecord record = new SongRecord("/Music/a.mp3\t0123abcd\t1700000000000\t4096\t1", "/Volumes/USB");
		assertEquals(new File("/Volumes/USB/Music/a.mp3").getPath(), record.name);
		assertEquals("0123abcd", record.md5);
		assertEquals(1700000000000L, record.date);
		assertEquals(4096, record.size);
		assertEquals(1, record.err);
	}

	@Test
	public void aTrackIsKnownByNameAndSize() throws Exception {
		File track = ProgramDriver.music(tmp.getRoot(), "a.mp3", 10);
		SongRecord scanned = new SongRecord(track);
		// The relative name joined to the temp root equals the scanned file's path. The md5 and
		// date differ from the real file, which shows they play no part in equality.
		SongRecord known = new SongRecord("a.mp3\tx\t0\t10\t0", tmp.getRoot().getPath());
		SongRecord resized = new SongRecord("a.mp3\tx\t0\t11\t0", tmp.getRoot().getPath());
		SongRecord other = new SongRecord("b.mp3\tx\t0\t10\t0", tmp.getRoot().getPath());

		assertTrue(scanned.equals(known));
		assertFalse(scanned.equals(resized));
		assertFalse(scanned.equals(other));
		assertTrue(scanned.existsInSongRecords(new ArrayList<SongRecord>(Arrays.asList(other, known))));
		assertFalse(scanned.existsInSongRecords(new ArrayList<SongRecord>(Arrays.asList(other, resized))));
		// A null list counts as not found rather than throwing.
		assertFalse(scanned.existsInSongRecords(null));
	}

	@Test
	public void sarMajorVersionIsTheFourthVersionByte() throws Exception {
		File sar = tmp.newFile("x.sar");
		FileOutputStream out = new FileOutputStream(sar);
		out.write("version\0".getBytes("US-ASCII"));
		// The expected 3 is the last byte written, the one the test's name calls the fourth
		// version byte.
		out.write(new byte[] {0, 0, 0, 4, 1, 2, 0, 3});
		out.close();
		assertEquals(3, SongRecord.getSarMajorVersion(sar));

		File noHeader = tmp.newFile("y.sar");
		out = new FileOutputStream(noHeader);
		// A file without the version marker gives 0 instead of an error.
		out.write("analysis0000000000".getBytes("US-ASCII"));
		out.close();
		assertEquals(0, SongRecord.getSarMajorVersion(noHeader));
	}

	@Test
	public void analyzerTimeoutGrowsWithTheFileAboveNinetySeconds() throws Exception {
		File small = tmp.newFile("small.mp3");
		// An empty file gets the 90-second floor.
		assertEquals(90, DJAnalyze.calcTimeout(small.getPath()));
		File large = tmp.newFile("large.wav");
		RandomAccessFile f = new RandomAccessFile(large, "rw");
		// A 10 MiB file gives 180, twice the floor, so the timeout grows with size once a file is
		// large enough.
		f.setLength(10L * 1024 * 1024);
		f.close();
		assertEquals(180, DJAnalyze.calcTimeout(large.getPath()));
	}
}
