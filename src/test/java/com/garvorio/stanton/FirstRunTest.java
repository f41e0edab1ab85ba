/*
 * Checks the program's first start against an empty home folder and that its choices are kept. The
 * program runs on its own thread while the test thread answers its dialogs through ProgramDriver,
 * picking German and a data folder. The test then checks the German start button, the analysis
 * folder made under the chosen folder, and settings.json. Last, it clears two static fields and
 * calls setupLanguage again to show the saved settings are read back.
 */
package com.garvorio.stanton;

import static com.garvorio.stanton.ProgramDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The first start asks the language and the data folder and keeps them for the next start. */
public class FirstRunTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 180000)
	public void languageAndDataFolderAskedOnceThenRead() throws Exception {
		final File home = tmp.newFolder("home");
		File data = tmp.newFolder("data");
		// start needs its own thread because the program's first-run dialogs hold it until they
		// are answered, and only the test thread can answer them.
		Thread program = new Thread(new Runnable() {
			@Override
			public void run() {
				start(home);
			}
		});
		program.start();

		final JOptionPane language = dialog(JOptionPane.class);
		assertEquals("Language", language.getMessage());
		// The combo box and button are used on the event dispatch thread. The OK button is found
		// by the look and feel's text for the pane's own locale, so the test assumes no literal
		// label.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				find(language, JComboBox.class).setSelectedItem("Deutsch");
				button(language, UIManager.getString("OptionPane.okButtonText", language.getLocale())).doClick();
			}
		});
		// The question comes in German, which shows the language choice has already taken effect.
		answer("Einen eigenen Ordner f\u00fcr die Analysedaten w\u00e4hlen?", "Ja");
		choose(data);
		// Waits at most a minute; the isAlive check then separates a finished start from a join
		// that timed out.
		program.join(60000);
		assertFalse("the program is still starting", program.isAlive());
		assertEquals("Starten", ((JButton) field("startButton")).getText());
		assertTrue(new File(data, "SCS.4DJ_Database/analysis").isDirectory());
		JSONObject settings = (JSONObject) new JSONParser().parse(new FileReader(new File(home, "Stanton/settings.json")));
		assertEquals("DE", settings.get("language"));
		assertEquals(data.getPath(), settings.get("dataRootPathName"));

		// the next start reads them: it shows no dialog, which would not return
		setField("dataRootPathName", null);
		setField("bundle", null);
		call("setupLanguage");
		assertEquals(data.getPath(), field("dataRootPathName"));
		assertEquals("de", ((ResourceBundle) field("bundle")).getLocale().getLanguage());
	}
}
