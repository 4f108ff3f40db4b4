/*
 * A glossary: a text file with one entry per line, source and target split by the description's
 * "Entry word separator" (TAB, =, comma, ; or :), lines ended as "Entries separator" says (Windows
 * CRLF, otherwise LF). A Path ending in a separator is a folder, whose files are all read. The
 * description (.res, read by ResourceInfo) also gives Name, Read only and Match case.
 * Entries are kept in file order; search shows the matching ones in the glossary's own tab pane.
 */
package linguist;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

public class GlossaryResource extends DictionaryResource {

    /**
     * Entries added since the last save; ResourceView saves when it reaches AppPreferences.gautosave.
     */
    public int newEntryIndex;
    /**
     * Entries loaded by all glossaries in this session (reset when a project closes).
     */
    public static int totalEntriesLoaded;
    public static boolean trialMessageDisplayed;

    private final String infoPath;
    private final String name;
    private String path;
    private final String separator;
    private final String lineEnd;
    private final boolean readOnly;
    private final boolean matchCase;
    /**
     * Set while the file is being read; a blocked glossary takes no new terms.
     */
    private boolean blocked;
    private boolean changed;

    /** source, target pairs in file order */
    private final List<String[]> entries = new ArrayList<>();
    /** source (lower case unless Match case) to its targets */
    private final Map<String, List<String>> sourceMap = new LinkedHashMap<>();

    private final JTextPane glossaryPane = new JTextPane();
    private final JScrollPane scrollPane = new JScrollPane(glossaryPane);
    private MainView topui;

    /**
     * Reads the description and the glossary file. A Path starting with resources or lib is
     * relative to the install folder.
     */
    public GlossaryResource(ResourceInfo info) {
        infoPath = info.getInfoPath();
        String p = info.getResourcePath();
        if (p != null && (p.startsWith("resources") || p.startsWith("lib"))) {
            p = AppPreferences.packagePath + p;
        }
        path = p;
        String n = info.getName();
        name = (n != null && n.length() > 0) ? n : new File(path).getName();
        String s = info.get("Entry word separator");
        separator = (s == null || s.equals("TAB")) ? "\t" : s;
        lineEnd = "Windows".equals(info.get("Entries separator")) ? "\r\n" : "\n";
        readOnly = "yes".equalsIgnoreCase(info.get("Read only"));
        matchCase = "yes".equalsIgnoreCase(info.get("Match case"));
        glossaryPane.setEditable(false);
        scrollPane.putClientProperty("resource", this);
        load();
    }

    /**
     * Opens the glossary's tab and adds the glossary to the resource view's list.
     */
    @Override
    public void setMainView(MainView mainui) {
        topui = mainui;
        topui.getResourceView().addGlossary(this);
        topui.getTabView().addTab(this, name, scrollPane);
    }

    public String getName() {
        return name;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public JTextPane getGlossaryPane() {
        return glossaryPane;
    }

    @Override
    public String getInfoPath() {
        return infoPath;
    }

    @Override
    public String getLocation() {
        return path;
    }

    private synchronized void load() {
        blocked = true;
        entries.clear();
        File file = new File(path);
        File[] files = file.isDirectory() ? file.listFiles() : new File[]{file};
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    readEntries(f, separator);
                }
            }
        }
        totalEntriesLoaded += entries.size();
        addToSourceMap();
        newEntryIndex = 0;
        changed = false;
        blocked = false;
    }

    private void readEntries(File f, String sep) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                int i = sep.length() > 0 ? line.indexOf(sep) : -1;
                if (i == -1) {
                    entries.add(new String[]{line, ""});
                } else {
                    entries.add(new String[]{line.substring(0, i), line.substring(i + sep.length())});
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private String key(String s) {
        return matchCase ? s : s.toLowerCase();
    }

    /**
     * Rebuilds the source map from the entries.
     */
    public synchronized void addToSourceMap() {
        sourceMap.clear();
        for (String[] e : entries) {
            sourceMap.computeIfAbsent(key(e[0]), k -> new ArrayList<>()).add(e[1]);
        }
    }

    /**
     * Adds the pair unless the glossary holds it already. The map carries nothing the glossary
     * keeps.
     */
    public synchronized void updateDictionary(String source, String target, Map map) {
        List<String> targets = sourceMap.get(key(source));
        if (targets != null && targets.contains(target)) {
            return;
        }
        entries.add(new String[]{source, target});
        newEntryIndex++;
        changed = true;
    }

    /**
     * Adds the pair and shows it in the glossary pane.
     */
    public void addDirectEntry(String key, String entry) {
        if (key == null || key.trim().length() == 0) {
            return;
        }
        updateDictionary(key.trim(), entry == null ? "" : entry.trim(), null);
        addToSourceMap();
        search(key.trim(), null);
    }

    /**
     * Shows in the glossary pane every entry whose source or target contains the text (case as
     * Match case says). With a replace text, the text is first replaced by it in every entry.
     */
    @Override
    public void search(String text, String replace) {
        if (text == null || text.length() == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        synchronized (this) {
            if (replace != null && !readOnly) {
                for (String[] e : entries) {
                    e[0] = e[0].replace(text, replace);
                    e[1] = e[1].replace(text, replace);
                }
                addToSourceMap();
                changed = true;
                text = replace;
            }
            String q = key(text);
            for (String[] e : entries) {
                if (key(e[0]).contains(q) || key(e[1]).contains(q)) {
                    sb.append(e[0]).append(" = ").append(e[1]).append('\n');
                }
            }
        }
        final String result = sb.toString();
        Runnable r = new Runnable() {
            public void run() {
                glossaryPane.setText(result);
                glossaryPane.setCaretPosition(0);
                if (topui != null && result.length() > 0) {
                    topui.getTabView().selectGlossaryTab(GlossaryResource.this);
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Saves in a background thread.
     */
    @Override
    public void saveResource() {
        new Thread(new Runnable() {
            public void run() {
                saveResourceOneThread();
            }
        }).start();
    }

    /**
     * Writes the glossary back to its file when it changed, unless it is read-only or a folder.
     */
    public synchronized void saveResourceOneThread() {
        if (readOnly || !changed || new File(path).isDirectory()) {
            return;
        }
        if (write(new File(path))) {
            newEntryIndex = 0;
            changed = false;
        }
    }

    private synchronized boolean write(File file) {
        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            for (String[] e : entries) {
                out.write(e[0] + separator + e[1] + lineEnd);
            }
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the glossary to a file the user picks, which then becomes its file.
     */
    @Override
    public void saveAsResource() {
        File file = chooseFile(true);
        if (file != null && write(file)) {
            path = file.getPath();
            newEntryIndex = 0;
            changed = false;
        }
    }

    private File chooseFile(boolean save) {
        JFileChooser ch = new JFileChooser(new File(path).getParent());
        int option = save ? ch.showSaveDialog(topui) : ch.showOpenDialog(topui);
        return option == JFileChooser.APPROVE_OPTION ? ch.getSelectedFile() : null;
    }

    public void reloadGlossary() {
        load();
    }

    /**
     * Adds the entries of another glossary file (same separator) that the user picks.
     */
    public void joinGlossary() {
        addFileEntries(separator);
    }

    /**
     * Adds the entries of a sheet saved from a spreadsheet as tab-separated text.
     */
    public void importExcel() {
        addFileEntries("\t");
    }

    private void addFileEntries(String sep) {
        File file = chooseFile(false);
        if (file != null) {
            synchronized (this) {
                int n = entries.size();
                readEntries(file, sep);
                newEntryIndex += entries.size() - n;
                changed = true;
                addToSourceMap();
            }
        }
    }

    /**
     * One entry per source; the targets of equal sources are joined with "; ".
     */
    public synchronized void mergeTargets() {
        Map<String, Set<String>> merged = new LinkedHashMap<>();
        Map<String, String> sources = new LinkedHashMap<>();
        for (String[] e : entries) {
            sources.putIfAbsent(key(e[0]), e[0]);
            merged.computeIfAbsent(key(e[0]), k -> new LinkedHashSet<>()).add(e[1]);
        }
        entries.clear();
        for (Map.Entry<String, Set<String>> m : merged.entrySet()) {
            entries.add(new String[]{sources.get(m.getKey()), String.join("; ", m.getValue())});
        }
        edited();
    }

    public synchronized void sort() {
        entries.sort(Comparator.comparing((String[] e) -> e[0], String.CASE_INSENSITIVE_ORDER));
        edited();
    }

    /**
     * Longest sources first, equal lengths in alphabetical order.
     */
    public synchronized void sortByLengthAlphabet() {
        entries.sort(Comparator.comparingInt((String[] e) -> -e[0].length()).thenComparing(e -> e[0], String.CASE_INSENSITIVE_ORDER));
        edited();
    }

    public synchronized void removeDuplicates() {
        Set<String> seen = new LinkedHashSet<>();
        entries.removeIf(e -> !seen.add(key(e[0]) + separator + key(e[1])));
        edited();
    }

    public synchronized void removeSourceEqualsTarget() {
        entries.removeIf(e -> key(e[0]).equals(key(e[1])));
        edited();
    }

    private void edited() {
        addToSourceMap();
        changed = true;
    }

    @Override
    public void closeResource() {
        saveResourceOneThread();
        if (topui != null) {
            topui.getResourceView().removeGlossary(this);
            topui.getTabView().removeTab(name);
        }
    }
}
