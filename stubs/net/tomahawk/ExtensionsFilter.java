/*
 * Stand-in for the Windows native file dialog library net.tomahawk, which can't be had here:
 * a file filter by extension, for XFileDialog.
 */
package net.tomahawk;

import java.io.File;
import java.util.List;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ExtensionsFilter extends FileFilter {
	private final FileNameExtensionFilter filter;

	public ExtensionsFilter(String description, List<String> extensions) {
		filter = new FileNameExtensionFilter(description, extensions.toArray(new String[0]));
	}

	@Override
	public boolean accept(File f) {
		return filter.accept(f);
	}

	@Override
	public String getDescription() {
		return filter.getDescription();
	}
}
