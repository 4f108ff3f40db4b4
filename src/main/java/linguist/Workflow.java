/*
 * The live editing process of a translation: the source pane holds the phrase of the unit in
 * work and the target pane the text written for it. XliffWorkflow fills both panes through
 * setSource/setTarget and reads them back through getSource/getTarget; nextSegment writes the unit
 * and moves on. Tags appear in the panes as <xN> placeholders, styled through XMLHelper.markTags.
 * Translated text is counted with WordCount and priced by the billing rule of the preferences.
 */
package linguist;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;
import linguist.xliff.XliffWorkflow;

public class Workflow {

    private static final Pattern TAG = Pattern.compile("</?(x\\w*?\\d+)[^>]*>");

    private MainView topui;
    private Translatable translatable;
    private WordCount wordCount;
    private String savedSource;
    private String savedTarget;
    private String tmLookup;
    private String glossaryLookup;
    private String lookup;
    private List placeables = new ArrayList();
    private List tags = new ArrayList();

    /**
     * When set, the clipboard is not used to hand over texts.
     */
    public static boolean holdClipboardTrnasfer;
    /**
     * True from start until the first move.
     */
    public boolean justStarted;
    /**
     * Set around split round trips, so the reloaded unit is not looked up again.
     */
    public boolean noLookup;
    public boolean resetLookup;

    public Workflow(MainView topui) {
        this.topui = topui;
    }

    public void setTranslatable(Translatable t) {
        translatable = t;
    }

    public Translatable getTranslatable() {
        return translatable;
    }

    /**
     * Starts counting anew; false when there is no session document to work on.
     */
    public boolean start() {
        XLIFF xliff = getXLIFF();
        if (xliff == null || xliff.getCurrentFile() == null) {
            return false;
        }
        wordCount = new WordCount();
        justStarted = true;
        return true;
    }

    private XLIFF getXLIFF() {
        Project p = topui.getProjectView().getProject();
        return p == null ? null : p.getXLIFF();
    }

    private XliffWorkflow getXliffWorkflow() {
        XLIFF xliff = getXLIFF();
        return xliff == null ? null : xliff.getWorkflow();
    }

    /**
     * Writes the unit in work and shows the next one; the text written for it is counted.
     */
    public void nextSegment() {
        XliffWorkflow flow = getXliffWorkflow();
        if (flow == null) {
            return;
        }
        XLIFFUnit before = flow.getCheckTransUnit();
        String target = getTarget();
        flow.checkNextTU();
        if (before != null && flow.getCheckTransUnit() != before && target.trim().length() > 0) {
            updateCount(target);
        }
    }

    /**
     * Joins the next unit to the one in work.
     */
    public void appSegment() {
        XliffWorkflow flow = getXliffWorkflow();
        if (flow != null) {
            flow.joinTU();
        }
    }

    /**
     * Skips the unit in work without writing it and goes on with the next.
     */
    public void align() {
        setTarget("");
        XliffWorkflow flow = getXliffWorkflow();
        if (flow != null) {
            flow.checkNextTU();
        }
    }

    /**
     * Index of the unit in work in the walked list, or -1 when there is none.
     */
    public int getCurrentPosition() {
        XliffWorkflow flow = getXliffWorkflow();
        if (flow == null || flow.getCheckTransUnit() == null) {
            return -1;
        }
        XLIFF xliff = getXLIFF();
        List units = xliff.getView().getUnits();
        return units == null ? -1 : units.indexOf(flow.getCheckTransUnit());
    }

    /**
     * 0: the session's units; 1 would be a clipboard capture and 2 or 3 binary documents, which
     * this workflow does not make.
     */
    public int getMode() {
        return 0;
    }

    public boolean hasSegments() {
        return savedSource != null || savedTarget != null;
    }

    /**
     * Keeps the texts in work while review mode shows other units.
     */
    public void saveCurrentContext() {
        savedSource = getSource();
        savedTarget = getTarget();
    }

    public void resetSegments() {
        savedSource = null;
        savedTarget = null;
    }

    /**
     * Writes the session's phrases and translations (one pair a line, tab between) to path.
     */
    public void previewSegments(String path) {
        writeSegments(path, false);
    }

    public boolean previewSegmentsWithNotes(String path) {
        return writeSegments(path, true);
    }

    private boolean writeSegments(String path, boolean notes) {
        XLIFF xliff = getXLIFF();
        if (xliff == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : xliff.getUnits()) {
            XLIFFUnit tu = (XLIFFUnit) o;
            sb.append(tu.getSourceText()).append('\t').append(tu.getTargetText());
            if (notes && tu.getNotes() != null) {
                for (Object n : tu.getNotes()) {
                    if (n instanceof XMLElement && ((XMLElement) n).getContent(0) != null) {
                        sb.append('\t').append(((XMLElement) n).getContent(0));
                    }
                }
            }
            sb.append('\n');
        }
        try {
            Files.write(new File(path).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void setSource(String text, boolean doLookup) {
        setPaneText(topui.getSourcePane(), text);
        placeables.clear();
        tags.clear();
        Matcher m = TAG.matcher(text);
        while (m.find()) {
            if (!m.group().startsWith("</")) {
                tags.add(new Object[]{tags.size(), m.group(1)});
            }
        }
        if (doLookup && !noLookup) {
            resetLookup = false;
        }
    }

    public void setTarget(String text) {
        setPaneText(topui.getTargetPane(), text);
    }

    private void setPaneText(JTextPane pane, String text) {
        if (pane == null) {
            return;
        }
        StyledDocument doc = pane.getStyledDocument();
        try {
            doc.remove(0, doc.getLength());
            doc.insertString(0, text, null);
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
        if (text.indexOf('<') != -1) {
            markTargetTags(doc, text);
        }
    }

    public String getSource() {
        JTextPane pane = topui.getSourcePane();
        return pane == null ? "" : pane.getText();
    }

    public String getTarget() {
        JTextPane pane = topui.getTargetPane();
        return pane == null ? "" : pane.getText();
    }

    /**
     * The texts of the unit that resources are searched with: memory, glossary and general.
     */
    public void setLookupSegments(String tm, String glossary, String look) {
        tmLookup = tm;
        glossaryLookup = glossary;
        lookup = look;
    }

    public void markTargetTags(StyledDocument doc, String text) {
        XMLHelper.markTags(doc, new Font(AppPreferences.tfontname, Font.BOLD, AppPreferences.tfontsize));
    }

    /**
     * Counts text (ideographs one by one for CJK targets) and shows the totals and their price
     * in the window title.
     */
    public void updateCount(String text) {
        if (wordCount == null) {
            wordCount = new WordCount();
        }
        String lang = AppPreferences.langCode2 == null ? "" : AppPreferences.langCode2;
        if (lang.startsWith("zh") || lang.startsWith("ja") || lang.startsWith("ko")) {
            wordCount.doCJKVWordCount(text);
        } else {
            wordCount.doWordCount(text);
        }
        String m = wordCount.getWordCount() + " " + wordCount.wordsName + ", " + wordCount.getCharsCount() + " "
                + wordCount.charactersName;
        String price = wordCount.getCountMessage();
        if (price.length() > 0) {
            m += ", " + price;
        }
        String title = topui.getTitle();
        int i = title.indexOf(" | ");
        if (i != -1) {
            title = title.substring(0, i);
        }
        topui.setTitle(title + " | " + m);
    }

    public WordCount getWordCount() {
        return wordCount;
    }

    /**
     * Non-translatable fragments found in the source: {offset, text}.
     */
    public List getPlaceables() {
        return placeables;
    }

    /**
     * Placeholder tags of the source: {tag number, tag name}.
     */
    public List getTags() {
        return tags;
    }

    /**
     * Marks every occurrence of s in the source as a non-translatable fragment.
     */
    public void addStringToPlaceables(String s) {
        String source = getSource();
        int i = s.length() == 0 ? -1 : source.indexOf(s);
        while (i != -1) {
            placeables.add(new Object[]{i, s});
            i = source.indexOf(s, i + s.length());
        }
    }
}
