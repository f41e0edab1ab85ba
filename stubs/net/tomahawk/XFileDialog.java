/*
 * Stand-in for the Windows native file dialog library net.tomahawk, which can't be had here:
 * the members QuickGrid calls, on Swing's JFileChooser.
 */
package net.tomahawk;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

public class XFileDialog {
	private final Component parent;
	private final JFileChooser chooser = new JFileChooser();
	private File chosen;

	public XFileDialog(Component parent) {
		this.parent = parent;
	}

	public void addFilters(ExtensionsFilter filter) {
		chooser.setFileFilter(filter);
	}

	public void setTitle(String title) {
		chooser.setDialogTitle(title);
	}

	/** Asks for a file: its name, or null on cancel. */
	public String getFile() {
		chosen = choose(JFileChooser.FILES_ONLY);
		return chosen == null ? null : chosen.getName();
	}

	/** The folder of the file chosen by getFile. */
	public String getDirectory() {
		return chosen == null ? null : chosen.getParent();
	}

	/** Asks for a folder: its full path, or null on cancel. */
	public String getFolder() {
		chosen = choose(JFileChooser.DIRECTORIES_ONLY);
		return chosen == null ? null : chosen.getPath();
	}

	public void dispose() {
	}

	private File choose(int mode) {
		chooser.setFileSelectionMode(mode);
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return chooser.getSelectedFile();
	}
}
