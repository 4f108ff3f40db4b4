/*
 * The session: one XLIFF document (or, for a folder or package, a list of them) with its path,
 * name and mode flags. It is the facade through which the views reach the session's
 * XliffWorkflow (unit by unit stepping, joins, tests), its XliffView (what the Memory pane shows)
 * and its XliffMenu (documents dialogs, creating the session file). Sessions are written as UTF-8
 * XLIFF 1.2 through XMLElement.getXMLFormat.
 */
package linguist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import linguist.xliff.FileBody;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;
import linguist.xliff.XliffFile;
import linguist.xliff.XliffView;
import linguist.xliff.XliffWorkflow;

public class Project {

    private MainView topui;
    private XLIFF xliff;
    /**
     * The XLIFF documents of a folder or package session; null for a single document.
     */
    private List projects;
    /**
     * Where each document of projects is saved.
     */
    private Map<XLIFF, String> paths = new HashMap<>();
    private String projectPath;
    private String packagePath;
    private String name;
    private String sessionTitle;
    private boolean closed;
    private int viewMode;
    private LinkedHashMap<String, String> documentFilters;
    private List filesFilter;
    private List tags = new ArrayList();
    private String previewReference;
    private String previewViewer;

    private static List projectMemory = new ArrayList();
    private static Map<String, Tag> tagFormats = new HashMap<>();

    public boolean filter;
    public boolean glue;
    public boolean hasSDLTargetSegments;
    /**
     * 1 segments documents and starts the workflow after creation, 2 works on documents without a
     * copy of the skeleton, 3 is a clipboard session; above 100 the walk stops at the last unit.
     */
    public int mode;
    public boolean sdlxliffFile;
    public boolean superglue;
    public static String userProjectName;

    /**
     * path is the session file, folder or package to load later, or null for a new session.
     */
    public Project(MainView topui, String path) {
        this.topui = topui;
        XliffView.setMainView(topui);
        if (path != null) {
            projectPath = path;
            name = new File(path).getName();
        }
    }

    // ------------------------------------------------------------------ documents

    public XLIFF getXLIFF() {
        return xliff;
    }

    /**
     * Makes x the session's current document; it gets an XliffWorkflow of its own if it has none,
     * so Remove, Next and the links always have one to work with.
     */
    public void setXLIFF(XLIFF x) {
        xliff = x;
        if (x != null && x.getView() == null) {
            x.setView(new XliffView(x));
        }
        if (x != null && x.getWorkflow() == null) {
            newXliffWorkflow(new Workflow(topui));
        }
    }

    /**
     * Switches to the document of the list with that id.
     */
    public void setXLIFF(int projectID) {
        if (projects == null) {
            return;
        }
        for (Object o : projects) {
            if (o instanceof XLIFF && ((XLIFF) o).getID() == projectID) {
                setXLIFF((XLIFF) o);
                return;
            }
        }
    }

    private XliffWorkflow newXliffWorkflow(Workflow w) {
        XliffWorkflow flow = new XliffWorkflow(topui, w, xliff);
        flow.cancelCheck();
        xliff.setWorkflow(flow);
        return flow;
    }

    private XliffWorkflow getXliffWorkflow() {
        if (xliff == null) {
            return null;
        }
        XliffWorkflow flow = xliff.getWorkflow();
        if (flow == null) {
            flow = newXliffWorkflow(new Workflow(topui));
        }
        return flow;
    }

    public List getProjects() {
        return projects;
    }

    public List getProjectFiles() {
        return xliff == null ? null : xliff.getFiles();
    }

    public void removeFile(XliffFile file) {
        if (xliff == null) {
            return;
        }
        xliff.removeChild(file);
        if (xliff.getCurrentFile() == file) {
            List files = xliff.getFiles();
            xliff.setCurrentFile(files == null || files.isEmpty() ? null : (XliffFile) files.get(0));
        }
        xliff.saved = false;
    }

    public void removeAllFiles() {
        if (xliff == null) {
            return;
        }
        List files = new ArrayList(xliff.getFiles());
        for (Object f : files) {
            xliff.removeChild(f);
        }
        xliff.setCurrentFile((XliffFile) null);
        xliff.saved = false;
    }

    /**
     * File ids are their positions in the document, so there is nothing to renumber.
     */
    public void resetFileIDs() {
    }

    /**
     * Numbers the units of every file again from 1 after a split or join.
     */
    public void resetUnitsIDs() {
        if (xliff == null) {
            return;
        }
        for (Object f : xliff.getFiles()) {
            FileBody body = ((XliffFile) f).getBody();
            if (body == null) {
                continue;
            }
            int n = 1;
            for (Object o : body.getTransUnits()) {
                ((XLIFFUnit) o).setUnitNumber(n++);
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProjectPath() {
        return projectPath;
    }

    public String getPackagePath() {
        return packagePath;
    }

    public Locale getLocale() {
        return getFileLocale("target-language");
    }

    public Locale getSrcLocale() {
        return getFileLocale("source-language");
    }

    private Locale getFileLocale(String attr) {
        if (xliff == null || xliff.getCurrentFile() == null) {
            return null;
        }
        String code = xliff.getCurrentFile().getAttribute(attr);
        if (code == null || code.isEmpty()) {
            return null;
        }
        return Locale.forLanguageTag(code);
    }

    public LinkedHashMap<String, String> getDocumentFilters() {
        return documentFilters;
    }

    public List getFilesFilter() {
        return filesFilter;
    }

    /**
     * Copies the first and second language of the quick options into the session's files.
     */
    public void updateProjectLanguages() {
        if (xliff == null) {
            return;
        }
        for (Object f : xliff.getFiles()) {
            XliffFile file = (XliffFile) f;
            if (AppPreferences.langCode1 != null) {
                file.setAttribute("source-language", AppPreferences.langCode1);
            }
            if (AppPreferences.langCode2 != null) {
                file.setAttribute("target-language", AppPreferences.langCode2);
            }
        }
        xliff.saved = false;
    }

    // ------------------------------------------------------------------ open and load

    /**
     * Reads an XLIFF file as the session.
     */
    public boolean loadProject(File file) {
        XLIFF x = readXLIFF(file);
        if (x == null) {
            return false;
        }
        projectPath = file.getPath();
        name = file.getName();
        sdlxliffFile = name.toLowerCase().endsWith(".sdlxliff");
        hasSDLTargetSegments = sdlxliffFile && hasTargets(x);
        setXLIFF(x);
        return true;
    }

    /**
     * Reads every XLIFF file of a folder; several become the session's document list.
     */
    public boolean loadGlueProject(File dir) {
        File[] files = dir.listFiles((d, n) -> {
            String l = n.toLowerCase();
            return l.endsWith(".xlf") || l.endsWith(".xliff") || l.endsWith(".sdlxliff") || l.endsWith(".mqxliff")
                    || l.endsWith(".mxliff") || l.endsWith(".txml") || l.endsWith(".txlf");
        });
        if (files == null || files.length == 0) {
            return false;
        }
        Arrays.sort(files);
        if (files.length == 1) {
            boolean b = loadProject(files[0]);
            projectPath = files[0].getPath();
            return b;
        }
        List list = new ArrayList();
        for (File f : files) {
            XLIFF x = readXLIFF(f);
            if (x != null) {
                list.add(x);
                paths.put(x, f.getPath());
            }
        }
        if (list.isEmpty()) {
            return false;
        }
        projects = list;
        projectPath = dir.getPath();
        name = dir.getName();
        setXLIFF((XLIFF) list.get(0));
        return true;
    }

    public boolean makeZippedSDLProject(File file) {
        boolean b = makeZippedCTProject(file);
        sdlxliffFile = true;
        return b;
    }

    /**
     * Unpacks a zipped package into a folder of the same name beside it and loads its XLIFF files.
     */
    public boolean makeZippedCTProject(File file) {
        String n = file.getName();
        int dot = n.lastIndexOf('.');
        File dir = new File(file.getParentFile(), dot > 0 ? n.substring(0, dot) : n + "_files");
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(dir, e.getName());
                if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        zin.transferTo(os);
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        List<File> found = new ArrayList<>();
        collectXLIFF(dir, found);
        if (found.isEmpty()) {
            return false;
        }
        boolean b;
        if (found.size() == 1) {
            b = loadProject(found.get(0));
        } else {
            b = loadGlueProject(found.get(0).getParentFile());
        }
        packagePath = file.getPath();
        return b;
    }

    private void collectXLIFF(File dir, List<File> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            String l = f.getName().toLowerCase();
            if (f.isDirectory()) {
                collectXLIFF(f, found);
            } else if (l.endsWith(".xlf") || l.endsWith(".xliff") || l.endsWith(".sdlxliff") || l.endsWith(".mqxliff")) {
                found.add(f);
            }
        }
    }

    private XLIFF readXLIFF(File file) {
        try {
            XLIFF x = XLIFF.load(file);
            if (x != null && x.getView() == null) {
                x.setView(new XliffView(x));
            }
            return x;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private boolean hasTargets(XLIFF x) {
        for (Object o : x.getUnits()) {
            String t = ((XLIFFUnit) o).getTargetText();
            if (t != null && t.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the first file with units (or the first file) the current one when none is.
     */
    public void chooseFile() {
        if (xliff == null || xliff.getCurrentFile() != null) {
            return;
        }
        List files = xliff.getContentsFiles();
        if (files == null || files.isEmpty()) {
            files = xliff.getFiles();
        }
        if (files != null && !files.isEmpty()) {
            xliff.setCurrentFile((XliffFile) files.get(0));
        }
    }

    public void showFiles() {
        if (xliff == null) {
            return;
        }
        if (projects != null) {
            xliff.getView().getMenu().showProjectsDialog(projects);
        } else {
            xliff.getView().getMenu().showFilesDialog();
        }
    }

    /**
     * Reports documents of the session whose original file is gone (clipboard sessions have
     * none).
     */
    public void checkSourceFilesReferences() {
        if (xliff == null) {
            return;
        }
        for (Object f : xliff.getFiles()) {
            XliffFile file = (XliffFile) f;
            String type = file.getAttribute("datatype");
            String orig = file.getAttribute("original");
            if (orig != null && !"x-clipboard".equals(type) && !new File(orig).exists()) {
                System.out.println("Source document not found: " + orig);
            }
        }
    }

    /**
     * Remembers the document behind the file as the current original.
     */
    public void openSkeleton(XliffFile file) {
        if (file == null) {
            return;
        }
        String orig = file.getAttribute("original");
        if (orig != null) {
            AppPreferences.original = orig;
        }
    }

    public void createFile(boolean add) {
        if (xliff == null) {
            return;
        }
        // Before any session was opened (loadProject runs only after the licence check) the
        // session folder is still unset.
        if (AppPreferences.projectDirectory == null || AppPreferences.projectDirectory.length() == 0) {
            topui.getProjectView().setDefaultProjectDirectory();
        }
        xliff.getView().getMenu().createFile(add);
        chooseFile();
    }

    public Translatable getTranslatable() {
        if (xliff == null) {
            return null;
        }
        return getTranslatable(xliff.getCurrentFile());
    }

    public Translatable getTranslatable(XliffFile file) {
        if (file == null) {
            return null;
        }
        String path = file.getTranslatablePath();
        if (path == null) {
            return null;
        }
        return topui.getResourceView().getTranslatable(path);
    }

    public int getLibreOfficeMode() {
        return 0;
    }

    public void setPreviewReference(String path, String viewer) {
        previewReference = path;
        previewViewer = viewer;
    }

    // ------------------------------------------------------------------ save and close

    /**
     * Saves every document to its own path; nothing is written once the session is closed.
     */
    public void saveProject(boolean b) {
        if (closed || xliff == null) {
            return;
        }
        if (projects != null) {
            for (Object o : projects) {
                String p = paths.get(o);
                if (p != null) {
                    write((XLIFF) o, p);
                }
            }
            return;
        }
        if (projectPath == null || new File(projectPath).isDirectory()) {
            if (name == null) {
                return;
            }
            projectPath = AppPreferences.projectDirectory + AppPreferences.fs + new File(name).getName() + ".xlf";
        }
        if (b && !projectPath.endsWith(".xlf")) {
            projectPath = projectPath + ".xlf";
        }
        write(xliff, projectPath);
    }

    /**
     * Saves the session to path, which becomes its path from now on.
     */
    public void saveProject(String path) {
        projectPath = path;
        name = new File(path).getName();
        if (!closed && xliff != null) {
            write(xliff, path);
        }
    }

    private void write(XLIFF x, String path) {
        try {
            File f = new File(path);
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            x.save(path);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(topui, ex.getMessage());
        }
    }

    public void saveProjectAs() {
        if (xliff == null) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        new FileFilters().setFileFilters(new String[]{"LC Session (*.xlf)"}, "LC Session (*.xlf)", chooser);
        String dir = AppPreferences.projectDirectory != null ? AppPreferences.projectDirectory : System.getProperty("user.home");
        chooser.setCurrentDirectory(new File(dir));
        if (name != null) {
            chooser.setSelectedFile(new File(dir, name));
        }
        if (chooser.showSaveDialog(topui) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        String path = chooser.getSelectedFile().getPath();
        if (!path.toLowerCase().endsWith(".xlf")) {
            path += ".xlf";
        }
        projects = null;
        saveProject(path);
        topui.getResourceLoader().addProject(path);
        AppPreferences.currentProject = path;
        AppPreferences.projectDirectory = new File(path).getParent();
        setTitleSession(name);
    }

    /**
     * Writes the session to another file of the user's choice.
     */
    public void exportProject(int as) {
        saveProjectAs();
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    // ------------------------------------------------------------------ view

    public void refreshView() {
        if (xliff == null) {
            return;
        }
        xliff.getView().refresh();
    }

    /**
     * -1 (used during a split) leaves the view as it is.
     */
    public void updateViewMode(int m) {
        if (m == -1) {
            return;
        }
        viewMode = m;
        refreshView();
    }

    /**
     * Shows html in the Memory pane; with unit true the unit in view follows it.
     */
    public void setViewContent(String html, boolean unit) {
        if (xliff == null) {
            return;
        }
        xliff.getView().setContent(html, unit);
    }

    public void setTitleSession(String s) {
        if (s == null) {
            return;
        }
        sessionTitle = new File(s).getName();
        topui.setTitle(AppPreferences.CTTitle + " - " + sessionTitle);
    }

    /**
     * -1 takes the unit part out of the title again; a closed session's name leaves it.
     */
    public void setTitleForUnit(int n) {
        String t = AppPreferences.CTTitle;
        if (sessionTitle != null && !closed) {
            t += " - " + sessionTitle;
        }
        if (n >= 0) {
            t += " [" + (n + 1) + "]";
        }
        topui.setTitle(t);
    }

    /**
     * Sets the title of the AI "Focus" tab ("Focus *" while a request runs).
     */
    public void setTitleFocusTab(String t) {
        TabView tv = topui.getTabView();
        if (tv == null) {
            return;
        }
        JTabbedPane pane = tv.getTabbedPane();
        for (int i = 0; i < pane.getTabCount(); i++) {
            String title = pane.getTitleAt(i);
            if (title != null && title.startsWith("Focus")) {
                pane.setTitleAt(i, t);
                return;
            }
        }
    }

    // ------------------------------------------------------------------ navigation

    /**
     * "#N" opens unit N (0-based) of the walked list; "#-1" is the next unit, "#-2" the previous
     * one and "#-3" joins the next unit to the one in view.
     */
    public void edit(String s) {
        XliffWorkflow flow = getXliffWorkflow();
        if (flow == null || s == null || !s.startsWith("#")) {
            return;
        }
        int n;
        try {
            n = Integer.parseInt(s.substring(1));
        } catch (NumberFormatException ex) {
            return;
        }
        if (n == -1) {
            flow.checkNextTU();
        } else if (n == -2) {
            flow.checkPreviousTU();
        } else if (n == -3) {
            flow.joinTU();
        } else if (n >= 0) {
            flow.setCheckStart(n);
            flow.checkNextTU();
        }
    }

    public void edit(String s, int index) {
        edit(s);
    }

    public void editFirst() {
        edit("#0");
    }

    public void editCurrent() {
        if (xliff == null) {
            return;
        }
        int i = xliff.getView().getCurrentTUIndex();
        edit("#" + Math.max(i, 0));
    }

    public void editLast() {
        int n = getCurrentUnitsNumber();
        if (n > 0) {
            edit("#" + (n - 1));
        }
    }

    public void nextTUS() {
        edit("#-1");
    }

    public void previousTUS() {
        edit("#-2");
    }

    public void viewRange(int from, int to) {
        if (from > 0 && from <= getCurrentUnitsNumber()) {
            edit("#" + (from - 1));
        }
    }

    public void setCurrentTUIndexNoFilter(int k) {
        if (xliff == null) {
            return;
        }
        filter = false;
        xliff.getView().setFilteredUnits(null);
        edit("#" + k);
    }

    public int getCurrentUnitsNumber() {
        if (xliff == null) {
            return 0;
        }
        List units = xliff.getView().getUnits();
        return units == null ? 0 : units.size();
    }

    /**
     * Keeps only the units whose phrase or translation contains s (ignoring case); an empty s
     * ends the filter. r, when given, replaces s in a unit's translation as it is opened.
     */
    public void searchProjectFile(String s, String r, int findMode) {
        if (xliff == null) {
            return;
        }
        XliffView view = xliff.getView();
        view.setFilteredUnits(null);
        filter = false;
        if (s == null || s.isEmpty()) {
            refreshView();
            return;
        }
        String l = s.toLowerCase();
        List hits = new ArrayList();
        List units = view.getUnits();
        if (units != null) {
            for (Object o : units) {
                XLIFFUnit tu = (XLIFFUnit) o;
                if (tu.getSourceText().toLowerCase().contains(l) || tu.getTargetText().toLowerCase().contains(l)) {
                    hits.add(tu);
                }
            }
        }
        if (hits.isEmpty()) {
            refreshView();
            return;
        }
        view.setFilteredUnits(hits);
        view.setReplace(s, r);
        filter = true;
        edit("#0");
    }

    /**
     * Creates the XliffWorkflow of a new translation on the live Workflow and shows the unit after
     * the one in view, or the last position of the session. The unit in view (opened before the
     * walk started, as a session is opened at its last unit) is written first, as every Next
     * writes the unit in work.
     */
    public void initWorkflow(Workflow workflow) {
        if (xliff == null) {
            return;
        }
        XliffWorkflow old = xliff.getWorkflow();
        int start = -1;
        if (old != null && old.getCheckTransUnit() != null) {
            String target = workflow.getTarget();
            if (!old.updateTU()) {
                return;
            }
            if (target.trim().length() > 0) {
                workflow.updateCount(target);
            }
            List units = xliff.getView().getUnits();
            if (units != null) {
                int i = units.indexOf(old.getCheckTransUnit());
                if (i != -1) {
                    start = i + 1;
                }
            }
        }
        if (start == -1) {
            start = 0;
            String id = xliff.getLastID();
            if (id != null) {
                try {
                    start = Integer.parseInt(id);
                } catch (NumberFormatException ex) {
                }
            }
        }
        XliffWorkflow flow = newXliffWorkflow(workflow);
        flow.setCheckStart(start);
        flow.checkNextTU();
    }

    public void removeWorkflow() {
        if (xliff != null) {
            newXliffWorkflow(new Workflow(topui));
        }
    }

    /**
     * Leaves review mode (the manager's flag too) and shows the unit in view again.
     */
    public void cancelReviewMode() {
        topui.getWorkflowView().getWorkflowManager().setReview(false);
        refreshView();
    }

    public void setGluedWorkflow(boolean b) {
        glue = b;
        if (xliff == null) {
            return;
        }
        List units = null;
        if (b) {
            units = new ArrayList();
            addUnits(xliff, units);
        }
        xliff.getView().setGluedUnits(units);
        getXliffWorkflow().cancelCheck();
    }

    public void setSuperGluedWorkflow(boolean b) {
        superglue = b;
        if (xliff == null) {
            return;
        }
        List units = null;
        if (b) {
            units = new ArrayList();
            if (projects != null) {
                for (Object o : projects) {
                    addUnits((XLIFF) o, units);
                }
            } else {
                addUnits(xliff, units);
            }
        }
        xliff.getView().setGluedUnits(units);
        getXliffWorkflow().cancelCheck();
    }

    private void addUnits(XLIFF x, List units) {
        List files = x.getContentsFiles();
        if (files == null) {
            files = x.getFiles();
        }
        for (Object f : files) {
            FileBody body = ((XliffFile) f).getBody();
            if (body != null) {
                units.addAll(body.getTransUnits());
            }
        }
    }

    public void cancelGluedWorkflows() {
        glue = false;
        superglue = false;
        if (projects != null) {
            for (Object o : projects) {
                ((XLIFF) o).getView().setGluedUnits(null);
            }
        } else if (xliff != null) {
            xliff.getView().setGluedUnits(null);
        }
    }

    public boolean isQAFilterWorkflow() {
        return false;
    }

    /**
     * The tag counts are checked by XliffWorkflow.updateTU when the unit is written, which keeps
     * the user on the unit with its own dialog.
     */
    public boolean checkTagsQA() {
        return true;
    }

    public List getTags() {
        return tags;
    }

    public String getTagsXML(String key, boolean source) {
        XliffWorkflow flow = getXliffWorkflow();
        return flow == null ? null : flow.getTagsXML(key, source);
    }

    public static List getProjectMemory() {
        return projectMemory;
    }

    /**
     * The formatting of a g tag of the session's documents, or null.
     */
    public static Tag getTag(String id) {
        return tagFormats.get(id);
    }

    public void splitSegment(int scaret, int tcaret) {
        XliffWorkflow flow = getXliffWorkflow();
        if (flow != null) {
            flow.splitTU(scaret, tcaret);
        }
    }

    /**
     * Adds each non-empty line as a new unit (the line is its phrase) at the end of the current
     * file, saves the session and opens the first new unit as its link in the Memory pane does:
     * its text replaces the learned lines in the target pane, and none of them is written as a
     * translation.
     */
    public void addContent(String lines) {
        if (xliff == null || lines == null) {
            return;
        }
        if (xliff.getCurrentFile() == null) {
            createFile(false);
        }
        XliffFile file = xliff.getCurrentFile();
        if (file == null || file.getBody() == null) {
            return;
        }
        int first = file.getBody().getTransUnits().size();
        for (String line : lines.split("\n")) {
            String s = line.trim();
            if (!s.isEmpty()) {
                addUnit(file, s, "");
            }
        }
        if (file.getBody().getTransUnits().size() == first) {
            return;
        }
        saveProject(false);
        edit("#" + first);
        topui.getProjectView().scrollToBottom();
    }

    /**
     * Appends a unit with the phrase source and the translation target to the file.
     */
    XLIFFUnit addUnit(XliffFile file, String source, String target) {
        FileBody body = file.getBody();
        int no = body.getTransUnits().size() + 1;
        XLIFFUnit tu = new XLIFFUnit(xliff.getID(), file.getFileID(), ++XLIFF.unitCounter, 0);
        tu.setUnitNumber(no);
        tu.setAttribute("id", Integer.toString(no));
        DefaultXMLElement src = new DefaultXMLElement();
        src.setName("source");
        src.setContent(0, source);
        // A join puts this break between the joined phrases.
        src.setAttribute("text:break", " ");
        tu.setSource(src);
        DefaultXMLElement trg = new DefaultXMLElement();
        trg.setName("target");
        trg.setAttribute("state", "new");
        if (target.length() > 0) {
            trg.setContent(0, target);
        }
        tu.setTarget(trg);
        body.addTransUnit(tu);
        xliff.saved = false;
        return tu;
    }

    // ------------------------------------------------------------------ tests

    /**
     * Starts test type 1 (activation), 2 (evaluation) or 3 (recognition) from scratch: every
     * unit's test state and the first-pass score are cleared. A test that the licence gate of
     * runTest refuses leaves the units' states as they are.
     */
    public void newTest(int type) {
        if (xliff == null) {
            return;
        }
        AppPreferences.testType = type;
        AppPreferences.testEnd = false;
        List units = xliff.getView().getUnits();
        if (units != null && AppPreferences.licenseActivation >= 1) {
            for (Object o : units) {
                XLIFFUnit tu = (XLIFFUnit) o;
                tu.missed = 0;
                tu.getAttributes().remove("approved");
                tu.setState(0);
            }
        }
        XLIFF.firstPassCounter = 0;
        runTest();
    }

    /**
     * The Test button has already set testMode: the test goes on over the units not passed yet.
     */
    public void returnToTest() {
        if (AppPreferences.testType < 1 || AppPreferences.testType > 3) {
            AppPreferences.testType = 1;
        }
        AppPreferences.testEnd = false;
        runTest();
    }

    /**
     * "Keep testing the phrases": another round over the units not passed yet.
     */
    public void continueTest() {
        AppPreferences.testEnd = false;
        runTest();
    }

    private void runTest() {
        AppPreferences.testMode = true;
        topui.getTargetView().runTest(true);
        // The licence gate of runTest refuses the test; test mode must not stay on then.
        if (AppPreferences.licenseActivation < 1) {
            AppPreferences.testMode = false;
        }
    }

    /**
     * Called by TargetView.runTest(true): shows the first unit still to be answered.
     */
    public void startTest() {
        // The answers are scored when the workflow moves on, so it must be running.
        if (!WorkflowManager.workflowStarted) {
            topui.getWorkflowView().getWorkflowManager().start();
        }
        XliffWorkflow flow = getXliffWorkflow();
        if (flow == null) {
            return;
        }
        flow.setAnswerStatus(0);
        flow.skipAnswer(false);
        flow.testFromStart();
    }

    public void closeTest() {
        AppPreferences.testMode = false;
        XliffWorkflow flow = getXliffWorkflow();
        if (flow != null) {
            flow.setAnswerStatus(0);
        }
        topui.getTargetView().runTest(false);
        refreshView();
    }

    /**
     * Removes the units answered right at the first try (state 2, never missed), saves, and goes
     * back to the phrase list.
     */
    public void removeCorrectAnswers() {
        if (xliff == null) {
            return;
        }
        for (Object f : xliff.getFiles()) {
            FileBody body = ((XliffFile) f).getBody();
            if (body == null) {
                continue;
            }
            List units = new ArrayList(body.getTransUnits());
            for (Object o : units) {
                XLIFFUnit tu = (XLIFFUnit) o;
                if (tu.getState() != 2 || tu.missed > 0) {
                    continue;
                }
                if (tu.previousTU != null) {
                    tu.previousTU.nextTU = tu.nextTU;
                }
                if (tu.nextTU != null) {
                    tu.nextTU.previousTU = tu.previousTU;
                }
                body.removeTransUnit(tu);
                List glued = xliff.getView().getGluedUnits();
                if (glued != null) {
                    glued.remove(tu);
                }
                List filtered = xliff.getView().getFilteredUnits();
                if (filtered != null) {
                    filtered.remove(tu);
                }
            }
        }
        XLIFF.firstPassCounter = 0;
        getXliffWorkflow().cancelCheck();
        xliff.getView().setCurrentTUIndex(-1);
        xliff.saved = false;
        saveProject(false);
        if (AppPreferences.testMode) {
            closeTest();
        } else {
            refreshView();
        }
    }

    public int getAnswerStatus() {
        XliffWorkflow flow = getXliffWorkflow();
        return flow == null ? 0 : flow.getAnswerStatus();
    }

    public void setAnswerStatus(int status) {
        XliffWorkflow flow = getXliffWorkflow();
        if (flow != null) {
            flow.setAnswerStatus(status);
        }
    }

    public void skipAnswer(boolean skip) {
        XliffWorkflow flow = getXliffWorkflow();
        if (flow != null) {
            flow.skipAnswer(skip);
        }
    }
}
