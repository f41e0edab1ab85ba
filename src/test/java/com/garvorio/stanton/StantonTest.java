/*
 * End-to-end tests that share one running program. It is started once before the class with a
 * settings.json naming English and a temporary data folder, so no first-run dialog appears. Each
 * test drives the program through ProgramDriver and reads results from Stanton's static table
 * model. The tests cover a folder analysis, adding and removing files in a sorted table, preparing
 * a USB drive under a temporary Volumes folder, the single-instance lock seen from a second JVM,
 * and Java version parsing. Because the program and data folder are shared, each test makes its
 * own music folder and waits for lists and buttons instead of assuming a fresh state.
 */
package com.garvorio.stanton;

import static com.garvorio.stanton.ProgramDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of one running program, started with a settings.json in place. */
public class StantonTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File home, data;

	@BeforeClass
	public static void startProgram() throws Exception {
		home = tmp.newFolder("home");
		data = tmp.newFolder("data");
		new File(home, "Stanton").mkdirs();
		FileWriter settings = new FileWriter(new File(home, "Stanton/settings.json"));
		// Because settings exist before start, setupLanguage reads them, and start returns on the
		// test thread without the dialogs that FirstRunTest answers.
		settings.write("{\"language\":\"EN\",\"dataRootPathName\":\"" + data.getPath() + "\"}");
		settings.close();
		start(home);
	}

	static DefaultTableModel table() throws Exception {
		// Reads the model, not the JTable, so rows come in insertion order whatever the view's
		// sort.
		return (DefaultTableModel) field("tableModel");
	}

	static List<String> column(int col) throws Exception {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < table().getRowCount(); i++) {
			values.add(table().getValueAt(i, col).toString());
		}
		return values;
	}

	static String status(File file) throws Exception {
		// Finds the row whose column 0 holds the path and returns column 1, the status text.
		return table().getValueAt(column(0).indexOf(file.getPath()), 1).toString();
	}

	/** Waits for the list to hold just these files. */
	static void rows(File... files) throws Exception {
		final List<String> expected = new ArrayList<String>();
		for (File file : files) {
			expected.add(file.getPath());
		}
		// Both sides are sorted, so the check ignores the order in which the scan added rows.
		Collections.sort(expected);
		waitFor("the list " + expected, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				List<String> listed = column(0);
				Collections.sort(listed);
				return listed.equals(expected);
			}
		});
	}

	static void enabled(final String button) throws Exception {
		waitFor(button, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return ((JButton) field(button)).isEnabled();
			}
		});
	}

	static File analysis(File root, File music, String ext) throws Exception {
		// The first two hex digits of the MD5 name a subfolder and the rest names the file: an md5
		// of 0123abcd… gives analysis/01/23abcd….sar.
		String md5 = Stanton.getMD5Checksum(music.getPath());
		return new File(root, "SCS.4DJ_Database/analysis/" + md5.substring(0, 2) + "/" + md5.substring(2) + ext);
	}

	static void startAnalysis() throws Exception {
		// The radio button picks the analysis job before startButton opens it.
		click("analysisRButton");
		click("startButton");
	}

	static void analyze() throws Exception {
		click("analyzeButton");
		// Waits for the completion dialog and then for analyzeButton to be enabled again, before
		// any status is read.
		answer(Stanton.getString("message_analyze_complete"), Stanton.getString("button_ok"));
		enabled("analyzeButton");
	}

	@Test
	public void analysisOfAFolder() throws Exception {
		File folder = tmp.newFolder("music");
		File a = music(folder, "a.mp3", 3000);
		File b = music(folder, "sub/b.flac", 2000);
		File empty = music(folder, "empty.mp3", 0);
		music(folder, "notes.txt", 100);
		music(folder, ".hidden/h.mp3", 100);
		music(folder, "System Volume Information/s.mp3", 100);
		startAnalysis();
		click("addDirButton");
		choose(folder);
		// The empty file is listed, while notes.txt, the hidden folder and System Volume
		// Information are left out.
		rows(a, b, empty);
		assertEquals(3, ((JTable) field("analysisTable")).getRowCount());

		analyze();
		assertEquals(Stanton.getString("success_message"), status(a));
		assertEquals(Stanton.getString("success_message"), status(b));
		// message1 is the key MessagesTest adds for the exit code with which the analyzer rejects
		// a file.
		assertEquals(Stanton.getString("message1"), status(empty));
		for (String ext : new String[] {".sar", ".sek", ".wfv"}) {
			assertTrue(analysis(data, a, ext).isFile());
			assertTrue(analysis(data, b, ext).isFile());
		}

		// A second run finds the outputs already in the data folder and marks both tracks
		// already_present.
		analyze();
		assertEquals(Stanton.getString("already_present"), status(a));
		assertEquals(Stanton.getString("already_present"), status(b));
	}

	@Test
	public void addFilesThenRemoveSelectedRowsOfASortedTable() throws Exception {
		File folder = tmp.newFolder("single");
		// Added in the order c, a, b, so sorting the view puts rows in a different order from the
		// model.
		File c = music(folder, "c.mp3", 100), a = music(folder, "a.mp3", 100), b = music(folder, "b.mp3", 100);
		startAnalysis();
		for (File file : new File[] {c, a, b}) {
			click("addFilesButton");
			choose(file);
		}
		rows(c, a, b);
		assertEquals(Arrays.asList(c.getPath(), a.getPath(), b.getPath()), column(0));

		final JTable view = (JTable) field("analysisTable");
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				// After an ascending sort, view rows 0 and 1 are a.mp3 and b.mp3 while the model
				// holds c, a, b. The assertion passes only if removeButton maps view indices to
				// model rows.
				view.getRowSorter().toggleSortOrder(0);	// a click on the File header
				view.setRowSelectionInterval(0, 1);	// a.mp3, b.mp3
			}
		});
		click("removeButton");
		assertEquals(Arrays.asList(c.getPath()), column(0));
	}

	@Test
	public void prepareUsbDrive() throws Exception {
		File volumes = tmp.newFolder("Volumes");
		File drive = new File(volumes, "USBSTICK");
		File onMain = music(drive, "Music/a.mp3", 1000);
		File onUsb = music(drive, "Music/b.mp3", 1000);
		File fresh = music(drive, "Music/c.mp3", 1000);
		// onMain gets analysis in the data folder only, onUsb on the drive only and fresh in
		// neither, which gives the three statuses checked below.
		runAnalyzer(onMain, data);
		runAnalyzer(onUsb, drive);
		// The drive list is pointed at the temporary Volumes folder and the item is added by hand,
		// so the test needs no real drive.
		setField("usbDrivePrefix", volumes.getPath());
		@SuppressWarnings("unchecked")
		JComboBox<String> drives = (JComboBox<String>) field("usbDriveCombo");
		drives.addItem("USBSTICK");
		drives.setSelectedItem("USBSTICK");
		click("prepareRButton");
		click("startButton");
		rows(onMain, onUsb, fresh);
		assertTrue("the scan left the drive writable",
				Files.getPosixFilePermissions(drive.toPath()).contains(PosixFilePermission.OWNER_WRITE));
		prepare();
		// The space kept free on the drive is 1% of its size but never below MIN_FREE_SPACE: a 500
		// GB volume gives 5 GB when that is above the minimum.
		assertEquals(Math.max(Stanton.MIN_FREE_SPACE, drive.getTotalSpace() / 100), Stanton.minUSBFreeSpace);
		assertEquals(Stanton.getString("copy_to_usb"), status(onMain));
		assertEquals(Stanton.getString("copy_to_maindrive"), status(onUsb));
		assertEquals(Stanton.getString("success_message"), status(fresh));
		// After prepare, each track has its analysis on both sides.
		for (File track : new File[] {onMain, onUsb, fresh}) {
			assertTrue(analysis(data, track, ".wfv").isFile());
			assertTrue(analysis(drive, track, ".wfv").isFile());
		}
		File hashes = new File(drive, "SCS.4DJ_Database/hashes.dat");
		List<String> lines = Files.readAllLines(hashes.toPath(), StandardCharsets.UTF_8);
		// The header plus one line per track makes 4 lines. Each line holds the drive-relative
		// path, md5, modification time, size and error code 0, the form RulesTest parses.
		assertEquals("Hash Helper v1", lines.get(0));
		assertEquals(4, lines.size());
		assertTrue(lines.contains("/Music/a.mp3\t" + Stanton.getMD5Checksum(onMain.getPath()) + "\t"
				+ onMain.lastModified() + "\t1000\t0"));

		File added = music(drive, "Music/d.mp3", 500);
		((JCheckBox) field("newTracksOnlyButton")).setSelected(true);
		click("refreshButton");
		rows(added);
		prepare();
		lines = Files.readAllLines(hashes.toPath(), StandardCharsets.UTF_8);
		assertEquals(5, lines.size());
		assertEquals("Hash Helper v1", lines.get(0));
		assertTrue(lines.get(4).startsWith("/Music/d.mp3\t"));
	}

	/** Prepares the drive once its scan has ended. */
	static void prepare() throws Exception {
		enabled("prepareButton");
		click("prepareButton");
		answer(Stanton.getString("message_prepare_complete"), Stanton.getString("button_ok"));
		enabled("refreshButton");
	}

	static void runAnalyzer(File track, File outdir) throws Exception {
		// Runs the djanalyze program from the stubs folder with the track, output folder and md5,
		// so analysis exists before the program scans; exit code 0 is expected.
		Process p = new ProcessBuilder(new File("stubs/djanalyze").getAbsolutePath(), track.getPath(),
				outdir.getPath(), Stanton.getMD5Checksum(track.getPath())).start();
		assertEquals(0, p.waitFor());
	}

	@Test
	public void singleInstanceLockHoldsAfterGarbageCollection() throws Exception {
		// Repeated garbage collection with pauses gives a lock held only through an unreachable
		// channel the chance to be collected and released, which the probe would then detect.
		for (int i = 0; i < 3; i++) {
			System.gc();
			Thread.sleep(300);
		}
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// The probe runs in a separate JVM from the same class path entry, because a second
		// tryLock inside this JVM would throw OverlappingFileLockException instead of returning
		// null.
		String classes = new File(LockProbe.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process second = new ProcessBuilder(java, "-cp", classes, LockProbe.class.getName(),
				new File(home, "Stanton/singleton.class").getPath()).inheritIO().start();
		assertEquals("a second copy got the lock", 1, second.waitFor());
	}

	/** Tries the lock as a second copy of the program would: exits 1 when it is held. */
	public static class LockProbe {
		public static void main(String[] args) throws Exception {
			// tryLock returns null when another process holds the lock, which gives exit code 1.
			System.exit(new RandomAccessFile(args[0], "rw").getChannel().tryLock() == null ? 1 : 0);
		}
	}

	@Test
	public void javaVersionComparison() throws Exception {
		// 1.6.0_0 meets the minimum while 1.5.0_22 does not, and the 17.0.15 form without a
		// leading 1. is also accepted. For the recommended check, 1.7.0 fails and 1.7.0_1 passes,
		// so the update number counts.
		assertEquals(true, call("checkMinJavaVersion", "1.6.0_0"));
		assertEquals(false, call("checkMinJavaVersion", "1.5.0_22"));
		assertEquals(true, call("checkMinJavaVersion", "17.0.15"));
		assertEquals(false, call("checkRecommendedJavaVersion", "1.7.0"));
		assertEquals(true, call("checkRecommendedJavaVersion", "1.7.0_1"));
	}
}
