/*
 * Starts the services of the program and keeps the lists of what a session used.
 *
 * loadServices (at every start of a session view) makes the AI resource, whose "Focus" tab shows
 * every chat and program message, and Amazon Polly when the settings switch it on. The loader
 * opens resources from their .res descriptions (prepareResources), remembers which ones and which
 * sessions were used, writes these lists into the preferences (the setLast...String methods,
 * called when the preferences or a project template are saved) and opens them again
 * (loadTranslationResources). It also saves project templates.
 */
package linguist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import linguist.browser.WebResourceFX;

public class ResourceLoader {

    /** Separates the paths of a list kept in one preference value. */
    static final String SEPARATOR = "|";
    /** Length of the longest value a preference can hold; a longer list goes on in a second one. */
    static final int MAX = Preferences.MAX_VALUE_LENGTH;
    /** Number of sessions and templates remembered. */
    static final int RECENT = 10;

    private MainView topui;
    /** The .res descriptions opened in this session. */
    private final List resourceLoaderList = new ArrayList();
    /** The documents opened in this session. */
    private final List documentLoaderList = new ArrayList();
    /** The .res descriptions of the session before the current one. */
    private List lastSessionResources = new ArrayList();
    /** Recent session files and project templates, the newest first. */
    private final List projects;
    private final List projectTemplates;

    public ResourceLoader() {
        Preferences p = AppPreferences.getPreferences();
        projects = split(p.get("lastProjects", ""), "");
        projectTemplates = split(p.get("lastProjectTemplates", ""), "");
        lastSessionResources = split(AppPreferences.resourcesLastSession, AppPreferences.resourcesLastSession2);
    }

    public void setTopUI(MainView mv) {
        topui = mv;
    }

    /**
     * The AI resource is always made; Amazon Polly only when it is switched on (Settings, Web
     * services).
     */
    public void loadServices() {
        ResourceView rview = topui.getResourceView();
        rview.setAIResource(0);
        if (AppPreferences.webServiceAmazonPolly != -1) {
            rview.setAmazonTTSService(AppPreferences.webServiceAmazonPolly);
        }
    }

    public List getResourceLoaderList() {
        return resourceLoaderList;
    }

    public List getDocumentLoaderList() {
        return documentLoaderList;
    }

    /**
     * Keeps the resources of the session that is closing as the last session's.
     */
    public void createLastSessionResourcesList() {
        if (!resourceLoaderList.isEmpty()) {
            lastSessionResources = new ArrayList(resourceLoaderList);
        }
    }

    /**
     * Opens the resource a .res description names (Type Glossary, Internet or Image, the types of
     * the forms NewResource fills in) as a tab, makes it the default resource and remembers the
     * description for this session.
     */
    public void prepareResources(String resPath) {
        ResourceInfo info;
        try {
            info = new ResourceInfo(resPath);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(topui, ex.toString());
            return;
        }
        ResourceView rview = topui.getResourceView();
        String type = info.get("Type");
        Resource res;
        if ("Glossary".equals(type)) {
            res = new GlossaryResource(info);
        } else if ("Internet".equals(type)) {
            res = new WebResourceFX(info.get("Address start"), info.getName(), false);
            rview.addWebResource(res);
        } else if ("Image".equals(type)) {
            res = new ImageResource(info.getResourcePath());
        } else {
            JOptionPane.showMessageDialog(topui, "Unknown resource type: " + type + "\n" + resPath);
            return;
        }
        res.setMainView(topui);
        rview.setDefaultResource(res);
        if (!resourceLoaderList.contains(resPath)) {
            resourceLoaderList.add(resPath);
        }
    }

    /**
     * Makes an image resource of the picture file the default resource; ResourceView opens it. A
     * null path asks for the file.
     */
    public void prepareImageResource(String path) {
        if (path == null) {
            JFileChooser chooser = new JFileChooser(AppPreferences.projectDirectory);
            if (chooser.showOpenDialog(topui) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            path = chooser.getSelectedFile().getPath();
        }
        ImageResource res = new ImageResource(path);
        res.setMainView(topui);
        topui.getResourceView().setDefaultResource(res);
    }

    /**
     * Remembers a session file as the most recent one.
     */
    public void addProject(String xlfPath) {
        addRecent(projects, xlfPath);
    }

    /**
     * Opens again the resources of the last session (lastSession true) or of the loaded project
     * template (the resources and glossaries lists), those that still exist and are not open.
     */
    public void loadTranslationResources(Project project, boolean lastSession) {
        List paths;
        if (lastSession) {
            paths = new ArrayList(lastSessionResources);
        } else {
            paths = split(AppPreferences.resources, "");
            paths.addAll(split(AppPreferences.glossaries, AppPreferences.glossaries2));
        }
        for (Iterator it = paths.iterator(); it.hasNext();) {
            String path = (String) it.next();
            if (!resourceLoaderList.contains(path) && new File(path).exists()) {
                prepareResources(path);
            }
        }
    }

    /**
     * Saves the current settings and resources as the template of the project at projectPath
     * (templatesDirectory/<project name>.xml) and maps the project to it; notify shows where it
     * went.
     */
    public void saveProjectTemplate(String projectPath, boolean notify) {
        String name = new File(projectPath).getName();
        if (name.endsWith(".xlf")) {
            name = name.substring(0, name.length() - 4);
        }
        File dir = new File(AppPreferences.templatesDirectory);
        dir.mkdirs();
        File file = new File(dir, name + ".xml");
        ProjectTemplate template = new ProjectTemplate(file);
        template.createTemplateNode();
        template.setProjectResources(topui);
        template.setCTPreferences();
        template.saveTemplate();
        template.mapProjectToTemplate(projectPath);
        addRecent(projectTemplates, file.getPath());
        if (notify) {
            JOptionPane.showMessageDialog(topui, file.getPath());
        }
    }

    /* ------------- the lists written into the preferences ------------- */

    /** The resources opened in this session other than the glossaries. */
    public void setLastResourcesString() {
        List glossaries = new ArrayList();
        addInfoPaths(topui.getResourceView().getGlossaries(), glossaries);
        List paths = new ArrayList(resourceLoaderList);
        paths.removeAll(glossaries);
        AppPreferences.resources = join(paths);
    }

    /** The open glossaries, in two values when the list is long. */
    public void setLastGlossariesString() {
        List paths = new ArrayList();
        addInfoPaths(topui.getResourceView().getGlossaries(), paths);
        String[] s = cut(join(paths));
        AppPreferences.glossaries = s[0];
        AppPreferences.glossaries2 = s[1];
    }

    /** The documents opened in this session. */
    public void setLastMemoriesString() {
        String[] s = cut(join(documentLoaderList));
        AppPreferences.segmentMemories = s[0];
        AppPreferences.segmentMemories2 = s[1];
    }

    /** The resource descriptions of this session, or of the last one when this one has none. */
    public void setLastSessionResourcesString() {
        List paths = resourceLoaderList.isEmpty() ? lastSessionResources : resourceLoaderList;
        String[] s = cut(join(paths));
        AppPreferences.resourcesLastSession = s[0];
        AppPreferences.resourcesLastSession2 = s[1];
    }

    public void setLastProjectsString() {
        AppPreferences.getPreferences().put("lastProjects", cut(join(projects))[0]);
    }

    public void setLastProjectTemplatesString() {
        AppPreferences.getPreferences().put("lastProjectTemplates", cut(join(projectTemplates))[0]);
    }

    /* ------------- helpers ------------- */

    private static void addInfoPaths(List resources, List paths) {
        for (Iterator it = resources.iterator(); it.hasNext();) {
            String p = ((Resource) it.next()).getInfoPath();
            if (p != null && !paths.contains(p)) {
                paths.add(p);
            }
        }
    }

    private static void addRecent(List list, String path) {
        list.remove(path);
        list.add(0, path);
        while (list.size() > RECENT) {
            list.remove(list.size() - 1);
        }
    }

    static String join(List paths) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = paths.iterator(); it.hasNext();) {
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(it.next());
        }
        return sb.toString();
    }

    /**
     * Splits a list string into its first MAX characters and the rest.
     */
    static String[] cut(String s) {
        if (s.length() <= MAX) {
            return new String[]{s, ""};
        }
        return new String[]{s.substring(0, MAX), s.substring(MAX)};
    }

    /**
     * The paths of a list kept in one or two values (null values count as empty).
     */
    static List split(String s1, String s2) {
        String s = (s1 == null ? "" : s1) + (s2 == null ? "" : s2);
        List list = new ArrayList();
        for (String p : s.split("\\" + SEPARATOR)) {
            if (p.length() > 0) {
                list.add(p);
            }
        }
        return list;
    }
}
