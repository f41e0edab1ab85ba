/*
 * Filters files for a Swing file chooser. Directories always pass so the user can navigate, and
 * other files pass only when they are not hidden and their lowercased extension is one of a fixed
 * set of audio types. A separate check flags directories to skip because they are hidden or have
 * system or trash names in their path.
 */
package com.garvorio.stanton;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class MusicFilter extends FileFilter {

    public MusicFilter() {
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        return acceptFile(f);
    }

    /**
     * Can be called without the directory shortcut in accept, so a directory then passes only if
     * its name ends in a listed extension.
     */
    public boolean acceptFile(File f) {
        String extension = getExtension(f);

        if (f.isHidden()) {
            return false;
        }
        if (extension != null) {
            if (extension.equals("mp3")
                    || extension.equals("mp4")
                    || extension.equals("m4a")
                    || extension.equals("mpeg")
                    || extension.equals("wav")
                    || extension.equals("aif")
                    || extension.equals("aiff")
                    || extension.equals("flac")) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    public boolean rejectDirectory(File f) {
        String file = f.getPath();
        if (f.isHidden()) {
            return true;
        }
        // indexOf > 0 requires the marker to appear after the first character of the path, so a
        // path that begins with it is not rejected by this test.
        if (file.indexOf("RECYCLED") > 0 ||
                file.indexOf("RECYCLER") > 0 ||
                file.indexOf("$Recycle") > 0 ||
                file.indexOf("$RECYCLE.BIN") > 0 ||
                file.indexOf("$Recycle.bin") > 0 ||
                file.indexOf(".Trash") > 0 ||
                file.indexOf("._") > 0 ||
                file.indexOf("System Volume Information") > 0 ||
                file.indexOf("SCS.4DJ_Database") > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String getDescription() {
        return "Music files";
    }

    public static String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        // A name like "Song.MP3" yields "mp3", while a leading dot (".hidden") or a trailing dot
        // ("track.") gives null.
        int i = s.lastIndexOf('.');

        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }

}
