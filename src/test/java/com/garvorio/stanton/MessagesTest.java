/*
 * Checks the message bundles against the program's sources. keysRead scans each source file with
 * one regex for literal getString keys and status assignments. The first test checks that the
 * default, French, German and Spanish properties files each define every such key. The second
 * shows that a request for English gives English text while the machine's default locale is
 * French.
 */
package com.garvorio.stanton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Each language's bundle holds every text the program reads. */
public class MessagesTest {

	/** The keys of getString("…") and of the statuses DJAnalyze shows, read from the program's sources. */
	static Set<String> keysRead() throws Exception {
		Set<String> keys = new TreeSet<String>();
		// Group 1 catches getString("key") and group 2 catches status = "key";, so exactly one of
		// them is set per match. Keys built at run time by concatenation are not seen, which is
		// why message1 is added below.
		Pattern read = Pattern.compile("getString\\(\"(\\w+)\"\\)|status = \"(\\w+)\";");
		for (File source : new File("src/main/java/com/garvorio/stanton").listFiles()) {
			Matcher m = read.matcher(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8));
			while (m.find()) {
				keys.add(m.group(1) != null ? m.group(1) : m.group(2));
			}
		}
		keys.add("message1");	// "message" + the exit code with which the analyzer rejects a file
		return keys;
	}

	@Test
	public void everyBundleHoldsEveryKey() throws Exception {
		Set<String> keys = keysRead();
		// Makes sure the scan still matches the program's real calls rather than passing on an
		// empty key set.
		assertTrue(keys.contains("success_message") && keys.contains("startString"));
		for (String suffix : new String[] {"", "_fr", "_de", "_es"}) {
			Properties bundle = new Properties();
			InputStream in = Stanton.class.getResourceAsStream("bundle/Messages" + suffix + ".properties");
			bundle.load(in);
			in.close();
			Set<String> missing = new TreeSet<String>(keys);
			// Properties loads the one file without parent-bundle fallback, so a key found only in
			// the default Messages still counts as missing from _fr.
			missing.removeAll(bundle.stringPropertyNames());
			assertEquals("Messages" + suffix + " lacks", new TreeSet<String>(), missing);
		}
	}

	@Test
	public void englishWhateverTheMachinesLanguage() {
		Locale machine = Locale.getDefault();
		// ResourceBundle tries the default locale's bundle before the base one, so with a French
		// default this catches an English request answered in French.
		Locale.setDefault(Locale.FRANCE);
		try {
			ResourceBundle bundle = ResourceBundle.getBundle("com.garvorio.stanton.bundle.Messages", new Locale("EN"));
			assertEquals("Start", bundle.getString("startString"));
		} finally {
			Locale.setDefault(machine);
		}
	}
}
