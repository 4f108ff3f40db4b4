/*
 * Puts file-name filters on a Swing file chooser. Each description names its extensions in
 * brackets, for example "LC Session (*.xlf)"; the one equal to the selected description becomes
 * the chooser's current filter.
 */
package linguist;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * setFileFilters builds one filter per description with makeFilter and adds each to the chooser. A
 * selected description that is not in the list still gets its own filter added, so it can be made
 * current. The filters added last are not removed here, so calling it twice on the same chooser
 * adds a second set.
 */
public class FileFilters {

    public FileFilters() {
    }

    public void setFileFilters(String[] descriptions, String selected, JFileChooser chooser) {
        FileFilter current = null;
        for (String d : descriptions) {
            FileFilter f = makeFilter(d);
            chooser.addChoosableFileFilter(f);
            if (d.equals(selected)) {
                current = f;
            }
        }
        // A null selected leaves the chooser's current filter as it was.
        if (current == null && selected != null) {
            current = makeFilter(selected);
            chooser.addChoosableFileFilter(current);
        }
        if (current != null) {
            chooser.setFileFilter(current);
        }
    }

    private FileFilter makeFilter(final String description) {
        final List<String> exts = new ArrayList<>();
        // For "Word (*.docx; *.doc)" the matches are ".docx" and ".doc"; each extension ends at
        // whitespace, a semicolon, a comma or a closing bracket.
        Matcher m = Pattern.compile("\\*(\\.[^\\s;,)]+)").matcher(description);
        while (m.find()) {
            // Lowercased here and in accept, so "Report.DOCX" matches ".docx".
            exts.add(m.group(1).toLowerCase());
        }
        return new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories pass so the user can move through folders, and a description without
                // any "*.ext" pattern accepts every file.
                if (f.isDirectory() || exts.isEmpty()) {
                    return true;
                }
                String n = f.getName().toLowerCase();
                for (String e : exts) {
                    if (n.endsWith(e)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public String getDescription() {
                return description;
            }
        };
    }
}
