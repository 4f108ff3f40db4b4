/*
 * Segments a project's documents into units: the text of each file's original document is split
 * with the window's Segmentation (sentences by default) and every segment becomes a unit of that
 * file. A bilingual document has one unit a line, phrase and translation separated by a tab.
 */
package linguist;

import java.io.File;
import java.util.List;

import linguist.translatables.ZipDocument;
import linguist.xliff.XLIFF;
import linguist.xliff.XliffFile;

public class TranslatableHandler {

    private MainView topui;

    public TranslatableHandler(MainView topui) {
        this.topui = topui;
    }

    /**
     * Segments every document of the project.
     */
    public void autoSegmentation(Project project) {
        XLIFF xliff = project.getXLIFF();
        if (xliff == null) {
            return;
        }
        for (Object f : xliff.getFiles()) {
            segmentFile(project, (XliffFile) f, false);
        }
    }

    public void autoSegmentationSingleFile(Project project) {
        XLIFF xliff = project.getXLIFF();
        if (xliff != null && xliff.getCurrentFile() != null) {
            segmentFile(project, xliff.getCurrentFile(), false);
        }
    }

    public void autoSegmentationBilingualSingleFile(Project project) {
        XLIFF xliff = project.getXLIFF();
        if (xliff != null && xliff.getCurrentFile() != null) {
            segmentFile(project, xliff.getCurrentFile(), true);
        }
    }

    private void segmentFile(Project project, XliffFile file, boolean bilingual) {
        String orig = file.getAttribute("original");
        if (orig == null || !new File(orig).isFile()) {
            return;
        }
        String text = new ZipDocument().loadTextFile(new File(orig), AppPreferences.en);
        if (text == null) {
            return;
        }
        if (bilingual) {
            for (String line : text.split("\r?\n")) {
                int i = line.indexOf('\t');
                if (line.trim().length() > 0) {
                    project.addUnit(file, i == -1 ? line.trim() : line.substring(0, i).trim(), i == -1 ? "" : line.substring(i + 1).trim());
                }
            }
            return;
        }
        Segmentation seg = topui.getSegmentation();
        if (seg == null) {
            seg = new Segmentation(topui, AppPreferences.segmentation);
        }
        List<String> segments = seg.segment(text);
        for (String s : segments) {
            project.addUnit(file, s.trim(), "");
        }
    }
}
