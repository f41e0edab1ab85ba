/*
 * Test helpers that run Stanton inside the test JVM and steer it from the test thread. start sets
 * the home and working-directory properties and then calls main. field, setField and call reach
 * Stanton's private static members by reflection. click, answer and choose act on the event
 * dispatch thread, while waitFor, dialog and all poll and walk the Swing windows to find what the
 * program shows. music writes files of random bytes for the program to work on.
 */
package com.garvorio.stanton;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program as Stanton.main starts it, with a temporary home folder and stubs/ as its
 * program folder, through its own buttons and dialogs.
 */
class ProgramDriver {

	static void start(File home) {
		// The properties must be set before main so the program finds settings.json under the
		// temporary home and works from the stubs folder. They stay set for the rest of the JVM.
		System.setProperty("user.home", home.getPath());
		System.setProperty("user.dir", new File("stubs").getAbsolutePath());
		Stanton.main(new String[0]);
	}

	static Object field(String name) throws Exception {
		// Only static fields work here, since get is called with no instance.
		Field field = Stanton.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void setField(String name, Object value) throws Exception {
		Field field = Stanton.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Object call(String name, Object... args) throws Exception {
		// Takes the first declared method with this name and argument count. Parameter types are
		// not compared, so among overloads of equal arity the one picked follows reflection order.
		for (Method method : Stanton.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Presses a button of the program's and returns once the press is handled or a dialog it opened waits. */
	static void click(String button) throws Exception {
		final AbstractButton b = (AbstractButton) field(button);
		// The press is queued with invokeLater because a modal dialog it opens would keep
		// invokeAndWait from returning. The empty invokeAndWait returns once the press has run or
		// the dialog's own event loop is taking events.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				b.doClick();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Polls every 50 ms on the test thread and fails after 60 seconds.
	 */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** The components of the type in c, c first. */
	static <T extends Component> List<T> all(Component c, Class<T> type) {
		// Depth-first with the parent before its children, so find returns the outermost match.
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				found.addAll(all(child, type));
			}
		}
		return found;
	}

	static <T extends Component> T find(Component c, Class<T> type) {
		List<T> found = all(c, type);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Waits for a shown dialog holding a component of the type. */
	static <T extends Component> T dialog(final Class<T> type) throws Exception {
		final Object[] found = new Object[1];
		waitFor("a dialog with a " + type.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					// The assignment inside the test keeps the match for after waitFor returns; an
					// array is used because the anonymous class can only capture final variables.
					if (w.isShowing() && (found[0] = find(w, type)) != null) {
						return true;
					}
				}
				return false;
			}
		});
		return type.cast(found[0]);
	}

	/** Answers the shown option dialog with the button that has the text. */
	static void answer(String message, String buttonText) throws Exception {
		JOptionPane pane = dialog(JOptionPane.class);
		// fail throws, so a button on an unexpected dialog is never pressed.
		if (!message.equals(pane.getMessage())) {
			fail("dialog says " + pane.getMessage() + " instead of " + message);
		}
		final JButton button = button(pane, buttonText);
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				button.doClick();
			}
		});
	}

	static JButton button(Component c, String text) {
		for (JButton button : all(c, JButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		return null;
	}

	/** Chooses the file in the shown file chooser. */
	static void choose(final File file) throws Exception {
		final JFileChooser chooser = dialog(JFileChooser.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				// approveSelection closes the chooser as if Open were pressed, so the program's
				// showOpenDialog returns APPROVE_OPTION with this file.
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
	}

	/**
	 * Parent folders are created, so names such as sub/b.flac work. A size of 0 gives an empty
	 * file, and the random content gives each file its own MD5.
	 */
	static File music(File folder, String name, int size) throws IOException {
		File file = new File(folder, name);
		file.getParentFile().mkdirs();
		byte[] bytes = new byte[size];
		new Random().nextBytes(bytes);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}
}
