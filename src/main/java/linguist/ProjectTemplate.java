/*
 * Saves the application's current settings into a "template" preferences node, writes that node to
 * a template file, and reads such a file back into the static AppPreferences fields. A second
 * node, "templatesMap", maps a project folder's name to a template file name, so opening a project
 * can find and select its template. The two constructors only choose whether a template file is
 * known yet. Every method that writes settings uses the shared node field, so createTemplateNode
 * or a successful loadTemplate must run before setProjectResources, setCTPreferences or
 * saveTemplate.
 */
package linguist;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ProjectTemplate {
  /**
   * Application-wide root preferences node; both child nodes below are taken from it.
   */
  private Preferences pref;
  /**
   * The "template" child of pref. It stays null until createTemplateNode or loadTemplate assigns
   * it, and after removeTemplateNode it still refers to the removed node.
   */
  private Preferences node;
  /**
   * Project folder name (or its hash, see below) mapped to a template file name, shared by every
   * project.
   */
  private Preferences templatesMap;
  /**
   * Template file read and written by this object. A null value makes saving, mapping and loading
   * do nothing.
   */
  private File templateFile;
  /**
   * Set only by setProjectTemplate when a mapped template file is found.
   */
  private String currentProject;

  /**
   * With no file, saveTemplate, mapProjectToTemplate and loadTemplate do nothing until
   * setProjectTemplate finds a mapped file.
   */
  public ProjectTemplate() {
    pref = AppPreferences.getPreferences();
    templatesMap = pref.node("templatesMap");
    }
  
  public ProjectTemplate(File f) {
    templateFile = f;
    pref = AppPreferences.getPreferences();
    templatesMap = pref.node("templatesMap");
    }
    
  /**
   * Returns the existing "template" child or creates it, and keeps it in node for the write
   * methods that follow.
   */
  public Preferences createTemplateNode() {
    node = pref.node("template");
    return node;
    }

  /**
   * Copies resource-related settings into node, which must already exist or this throws a
   * NullPointerException.
   */
  public void setProjectResources(MainView topui) {
    node.putInt("mt", AppPreferences.mt);
    node.putInt("mt2", AppPreferences.mt2);
    node.putInt("mt3", AppPreferences.mt3);
    node.putInt("mt4", AppPreferences.mt4);
    node.putInt("mt5", AppPreferences.mt5);
    node.putInt("mt6", AppPreferences.mt6);
    node.putInt("mt7", AppPreferences.mt7);
    node.putInt("mt8", AppPreferences.mt8);
    node.put("recallTables", AppPreferences.recallTables);
    // The loader calls run before the matching node.put calls, so the values written are whatever
    // AppPreferences holds after those calls; moving the puts above them would store older values.
    ResourceLoader loader = topui.getResourceLoader();
    loader.setLastResourcesString();
    loader.setLastGlossariesString();
    loader.setLastMemoriesString();
    node.put("glossaries", AppPreferences.glossaries);
    node.put("glossaries2", AppPreferences.glossaries2);
    node.put("resources", AppPreferences.resources);
    node.put("segmentMemories", AppPreferences.segmentMemories);
    node.put("segmentMemories2", AppPreferences.segmentMemories2);
    // Same ordering rule for the last-session resource strings written next.
    loader.setLastSessionResourcesString();
    node.put("resourcesLastSession", AppPreferences.resourcesLastSession);
    node.put("resourcesLastSession2", AppPreferences.resourcesLastSession2);
    node.put("currentTUNumber", AppPreferences.currentTUNumber);
    }
    
  /**
   * Copies language, location, window layout, QA check and segment-skipping settings into node.
   * Every key written here has a matching read in loadTemplate; renaming a key on one side only
   * makes the load fall back to its default.
   */
  public void setCTPreferences() {

    node.put("fileslang", AppPreferences.langCode1);
    node.put("filetlang", AppPreferences.langCode2);
    node.put("projectlocation", AppPreferences.projectLocationDir);
    node.put("sourceFilesDirectory", AppPreferences.sourceFilesDirectory);
    node.put("autoFloat", AppPreferences.autoFloat);
    node.put("joinedTabsNames", AppPreferences.joinedTabsNames);
    node.put("dockedTabsNames", AppPreferences.dockedTabsNames);
    node.put("activeTab", AppPreferences.activeTab);
    node.put("view", AppPreferences.editorsSplit);
    node.put("flip", AppPreferences.editorsLocation);
    node.putBoolean("sflip", AppPreferences.editorsFlip);
    node.putInt("panoramic", AppPreferences.windowsLayout);
    node.putInt("frameExtendedState", AppPreferences.frameExtendedState);    
    node.putInt("width", AppPreferences.width);
    node.putInt("heigth", AppPreferences.heigth);
    node.putInt("posX", AppPreferences.posX);
    node.putInt("posY", AppPreferences.posY);
    node.putInt("posXFind", AppPreferences.posXFind);
    node.putInt("posYFind", AppPreferences.posYFind);
    node.putInt("width2", AppPreferences.width2);
    node.putInt("heigth2", AppPreferences.heigth2);
    node.putInt("posX2", AppPreferences.posX2);
    node.putInt("posY2", AppPreferences.posY2);
    node.putInt("glossaryDialogWidth", AppPreferences.glossaryDialogWidth);
    node.putInt("divider", AppPreferences.divider);
    node.putInt("divider2", AppPreferences.divider2);
    node.putInt("editorsDivider", AppPreferences.editorsDivider);
    node.putInt("dock3divider", AppPreferences.dock3divider);
    node.putInt("dock4divider", AppPreferences.dock4divider);
    node.putInt("dock5divider", AppPreferences.dock5divider);
    node.putBoolean("tabsVerticalDivider", AppPreferences.tabsVerticalDivider);
    node.putBoolean("dockingVerticalDivider", AppPreferences.dockingVerticalDivider);
    node.put("billing", AppPreferences.billing);
        // punctuation
    node.put("punctuation", AppPreferences.punctuationString);
    node.putBoolean("QACheck1", AppPreferences.QACheck1);
    node.putBoolean("QACheck2", AppPreferences.QACheck2);
    node.putBoolean("QACheck3", AppPreferences.QACheck3);
    node.putBoolean("QACheck4", AppPreferences.QACheck4);
    node.putBoolean("QACheck5", AppPreferences.QACheck5);
    node.putBoolean("QACheck6", AppPreferences.QACheck6);
    node.putBoolean("QACheck7", AppPreferences.QACheck7);
    node.putBoolean("QACheck8", AppPreferences.QACheck8);
    node.putBoolean("QACheck9", AppPreferences.QACheck9);
    node.putBoolean("QACheck10", AppPreferences.QACheck10);
    node.putBoolean("QACheck11", AppPreferences.QACheck11);
    node.putBoolean("QACheck12", AppPreferences.QACheck12);
    node.putBoolean("QACheck13", AppPreferences.QACheck13);
    node.putBoolean("QACheck14", AppPreferences.QACheck14);
    node.putBoolean("QACheck15", AppPreferences.QACheck15);
    node.putBoolean("QACheck16", AppPreferences.QACheck16);
    node.putBoolean("QACheck17", AppPreferences.QACheck17);
    node.putBoolean("QACheck18", AppPreferences.QACheck18);
    node.putBoolean("QACheck19", AppPreferences.QACheck19);
    node.putBoolean("QACheck20", AppPreferences.QACheck20);
    node.putBoolean("QACheck21", AppPreferences.QACheck21);
    node.putBoolean("QACheck22", AppPreferences.QACheck22);
    node.putBoolean("QACheck23", AppPreferences.QACheck23);
    node.putBoolean("glossaryPrefixMatch", AppPreferences.glossaryPrefixMatch);
    node.putInt("memPrefixLength", AppPreferences.memPrefixLength);
        // skipping segments
    node.putBoolean("skiptranslated", AppPreferences.skipTranslated);
    node.putBoolean("skiprepetions", AppPreferences.skipRepetions);
    node.putBoolean("skipnumbers", AppPreferences.skipNumbers);
    node.putBoolean("skipreviewed", AppPreferences.skipReviewed);
    node.putBoolean("skipperfect", AppPreferences.skipPerfectMatches);
    node.putBoolean("skipnoletters", AppPreferences.skipNoLetters);
    }

    /**
     * Hands node and the file to AppPreferences; without a file nothing is exported.
     */
    public void saveTemplate() {
        if (templateFile != null)
            AppPreferences.exportPreferencesNode(node, templateFile);
    }
    
    /**
     * Records that the project at projectPath uses the current template, but only when that
     * template file exists on disk. A later mapping for the same project name replaces the earlier
     * one.
     */
    public void mapProjectToTemplate(String projectPath) {
      if (projectPath != null && templateFile != null && templateFile.exists()) {
          String templateName = templateFile.getName();
          File file = new File(projectPath);
          String name = file.getName();
          if (name != null) {
            // Preferences keys may be at most 80 characters, so a longer folder name is replaced
            // by its String hashCode written in decimal. setProjectTemplate applies the same rule,
            // so both compute the same key.
            if (name.length() > Preferences.MAX_KEY_LENGTH)
                name = Integer.toString(name.hashCode());
            templatesMap.put(name, templateName);
            }
          }
      }
    
    /**
     * Looks up the template mapped to the project's folder name and adopts it only if the file
     * exists under the templates directory. Otherwise templateFile and currentProject keep their
     * earlier values.
     */
    public void setProjectTemplate(String projectPath) {
        if (templatesMap != null && projectPath != null) {
            File pf = new File(projectPath);
            String name = pf.getName();
            if (name != null) {
                if (name.length() > Preferences.MAX_KEY_LENGTH)
                    name = Integer.toString(name.hashCode());
                // An absent key gives the empty default, which the length check below treats as
                // "no template".
                String templateName = templatesMap.get(name, "");
                if (templateName != null && templateName.length() > 0) {
                    String f = AppPreferences.templatesDirectory + AppPreferences.fs + templateName;
                    File file = new File(f);
                    // A mapping whose file was deleted is silently ignored, not removed.
                    if (file.exists()) {
                      templateFile = file;
                      currentProject = projectPath;
                    }
                }
            }
        }
    }

    /**
     * Removes every project mapping that points at the current template's file name, then flushes
     * so the removal reaches the backing store. If the keys cannot be read, the error is logged
     * and nothing is removed.
     */
    public void removeProjectTemplate() {
        if (templateFile != null && templatesMap != null) {
            String templateName = templateFile.getName();
            if (templateName != null) {
                String[] keys;
                try {
                    keys = templatesMap.keys();
                } catch (BackingStoreException ex) {
                    Logger.getLogger(ProjectTemplate.class.getName()).log(Level.SEVERE, null, ex);
                    keys = null;
                }
                if (keys != null) {
                    for (int i = 0; i < keys.length; i++) {
                        String key = keys[i];
                        String value = templatesMap.get(key, "");
                        // Compares file names only, so mappings to a same-named template file are
                        // removed as well.
                        if (value != null && value.equals(templateName))
                            templatesMap.remove(key);
                    }
                    try {
                        templatesMap.flush();
                    } catch (BackingStoreException ex) {
                        Logger.getLogger(ProjectTemplate.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    /**
     * Imports the template file, then copies each stored setting back into AppPreferences. Returns
     * true only when the file exists and the imported tree has a "template" node; a missing node,
     * a backing-store error or any other throwable returns false. On success node refers to the
     * imported node, so a later saveTemplate writes that node.
     */
    public boolean loadTemplate() {
        if (templateFile != null && templateFile.exists()) {
          boolean success = false;
          // The import must come first; the nodeExists check below looks for the node it brings
          // in.
          AppPreferences.importPreferences(templateFile);
      try {
       try {
        if (pref.nodeExists("template")) {
            node = pref.node("template");
        // Each default is the current value, so a missing key leaves the setting as it is.
        String sLang = node.get("fileslang", AppPreferences.langCode1);
        String tLang = node.get("filetlang", AppPreferences.langCode2);
        String prLocation = node.get("projectlocation", AppPreferences.projectLocationDir);
        String srcDir = node.get("sourceFilesDirectory", AppPreferences.sourceFilesDirectory);
        AppPreferences.langCode1 = sLang;
        AppPreferences.langCode2 = tLang;
        // An empty stored location or source directory never replaces the current one.
        if (prLocation != null && prLocation.length() > 0)
            AppPreferences.projectLocationDir = prLocation;
        if (srcDir != null && srcDir.length() > 0)
            AppPreferences.sourceFilesDirectory = srcDir;
        // These reads and the glossary, memory and resource reads that follow keep the current
        // value when a key is missing.
        AppPreferences.mt = node.getInt("mt", AppPreferences.mt);
        AppPreferences.mt2 = node.getInt("mt2", AppPreferences.mt2);
        AppPreferences.mt3 = node.getInt("mt3", AppPreferences.mt3);
        AppPreferences.mt5 = node.getInt("mt5", AppPreferences.mt5);
        AppPreferences.mt6 = node.getInt("mt6", AppPreferences.mt6);
        AppPreferences.mt7 = node.getInt("mt7", AppPreferences.mt7);
        AppPreferences.mt8 = node.getInt("mt8", AppPreferences.mt8);
        AppPreferences.mt4 = node.getInt("mt4", AppPreferences.mt4);
        // From here on, many settings fall back to fixed defaults, not to the current value, so a
        // template lacking them resets them: for example a missing "width" becomes -1 and a
        // missing "view" becomes "Horizontal".
        AppPreferences.resourcesLastSession = node.get("resourcesLastSession", "");
        AppPreferences.resourcesLastSession2 = node.get("resourcesLastSession2", "");
        AppPreferences.recallTables = node.get("recallTables", "");
        AppPreferences.glossaries = node.get("glossaries", AppPreferences.glossaries);
        AppPreferences.glossaries2 = node.get("glossaries2", AppPreferences.glossaries2);
        AppPreferences.segmentMemories = node.get("segmentMemories", AppPreferences.segmentMemories);
        AppPreferences.segmentMemories2 = node.get("segmentMemories2", AppPreferences.segmentMemories2);
        AppPreferences.resources = node.get("resources", AppPreferences.resources);
        AppPreferences.currentTUNumber = node.get("currentTUNumber", AppPreferences.currentTUNumber);
        AppPreferences.autoFloat = node.get("autoFloat", "");
        AppPreferences.joinedTabsNames = node.get("joinedTabsNames", "");
        AppPreferences.dockedTabsNames = node.get("dockedTabsNames", "");
        AppPreferences.activeTab = node.get("activeTab", "");
        AppPreferences.editorsSplit = node.get("view", "Horizontal");
        AppPreferences.editorsLocation = node.get("flip", "South");
        AppPreferences.windowsLayout = node.getInt("panoramic", 3);
        AppPreferences.editorsFlip = node.getBoolean("sflip", false);
        AppPreferences.frameExtendedState = node.getInt("frameExtendedState", -1);
        AppPreferences.width = node.getInt("width", -1);
        AppPreferences.heigth = node.getInt("heigth", -1);
        AppPreferences.posX = node.getInt("posX", 0);
        AppPreferences.posY = node.getInt("posY", 0);
        AppPreferences.posXFind = node.getInt("posXFind", -1);
        AppPreferences.posYFind = node.getInt("posYFind", -1);
        AppPreferences.width2 = node.getInt("width2", 1200);
        AppPreferences.heigth2 = node.getInt("heigth2", 800);
        AppPreferences.posX2 = node.getInt("posX2", 0);
        AppPreferences.posY2 = node.getInt("posY2", 0);
        AppPreferences.glossaryDialogWidth = node.getInt("glossaryDialogWidth", -1);
        AppPreferences.divider = node.getInt("divider", -1);
        AppPreferences.divider2 = node.getInt("divider2", -1);
        AppPreferences.editorsDivider = node.getInt("editorsDivider", -1);
        AppPreferences.dock3divider = node.getInt("dock3divider", -1);
        AppPreferences.dock4divider = node.getInt("dock4divider", -1);
        AppPreferences.dock5divider = node.getInt("dock5divider", -1);
        AppPreferences.tabsVerticalDivider = node.getBoolean("tabsVerticalDivider", true);
        AppPreferences.dockingVerticalDivider = node.getBoolean("dockingVerticalDivider", true);
        AppPreferences.billing = node.get("billing", "");
        // punctuation
        AppPreferences.punctuationString = node.get("punctuation", ",.\u3002:;!\u00a1?\u00bf[]{}()\"\u00ab\u00bb\u2018\u2019\u201c\u201d\u201e\u201a");
        if (AppPreferences.punctuationString.length() > 0)
            AppPreferences.punctuation = "[\\Q" + AppPreferences.punctuationString + "\\E]";
        else
            AppPreferences.punctuation = "";
        AppPreferences.QACheck1 = node.getBoolean("QACheck1", AppPreferences.QACheck1);
        AppPreferences.QACheck2 = node.getBoolean("QACheck2", AppPreferences.QACheck2);
        AppPreferences.QACheck3 = node.getBoolean("QACheck3", AppPreferences.QACheck3);
        AppPreferences.QACheck4 = node.getBoolean("QACheck4", AppPreferences.QACheck4);
        AppPreferences.QACheck5 = node.getBoolean("QACheck5", AppPreferences.QACheck5);
        AppPreferences.QACheck6 = node.getBoolean("QACheck6", AppPreferences.QACheck6);
        AppPreferences.QACheck7 = node.getBoolean("QACheck7", AppPreferences.QACheck7);
        AppPreferences.QACheck8 = node.getBoolean("QACheck8", AppPreferences.QACheck8);
        AppPreferences.QACheck9 = node.getBoolean("QACheck9", AppPreferences.QACheck9);
        AppPreferences.QACheck10 = node.getBoolean("QACheck10", AppPreferences.QACheck10);
        AppPreferences.QACheck11 = node.getBoolean("QACheck11", AppPreferences.QACheck11);
        AppPreferences.QACheck12 = node.getBoolean("QACheck12", AppPreferences.QACheck12);
        AppPreferences.QACheck13 = node.getBoolean("QACheck13", AppPreferences.QACheck13);
        AppPreferences.QACheck14 = node.getBoolean("QACheck14", AppPreferences.QACheck14);
        AppPreferences.QACheck15 = node.getBoolean("QACheck15", AppPreferences.QACheck15);
        AppPreferences.QACheck16 = node.getBoolean("QACheck16", AppPreferences.QACheck16);
        AppPreferences.QACheck17 = node.getBoolean("QACheck17", AppPreferences.QACheck17);
        AppPreferences.QACheck18 = node.getBoolean("QACheck18", AppPreferences.QACheck18);
        AppPreferences.QACheck19 = node.getBoolean("QACheck19", AppPreferences.QACheck19);
        AppPreferences.QACheck20 = node.getBoolean("QACheck20", AppPreferences.QACheck20);
        AppPreferences.QACheck21 = node.getBoolean("QACheck21", AppPreferences.QACheck21);
        AppPreferences.QACheck22 = node.getBoolean("QACheck22", AppPreferences.QACheck22);
        AppPreferences.QACheck23 = node.getBoolean("QACheck23", AppPreferences.QACheck23);
        AppPreferences.glossaryPrefixMatch = node.getBoolean("glossaryPrefixMatch", AppPreferences.glossaryPrefixMatch);
        AppPreferences.memPrefixLength = node.getInt("memPrefixLength", AppPreferences.memPrefixLength);
        // skipping segments
        AppPreferences.skipTranslated = node.getBoolean("skiptranslated", AppPreferences.skipTranslated);
        AppPreferences.skipRepetions = node.getBoolean("skiprepetions", AppPreferences.skipRepetions);
        AppPreferences.skipNumbers = node.getBoolean("skipnumbers", AppPreferences.skipNumbers);
        AppPreferences.skipReviewed = node.getBoolean("skipreviewed", AppPreferences.skipReviewed);
        AppPreferences.skipPerfectMatches = node.getBoolean("skipperfect", AppPreferences.skipPerfectMatches);
        AppPreferences.skipNoLetters = node.getBoolean("skipnoletters", AppPreferences.skipNoLetters);
        // Set only after every read above has finished, so an exception part-way through returns
        // false even though some settings have already changed.
        success = true;
            }
        return success;
           } catch (BackingStoreException ex) {
            Logger.getLogger(ProjectView.class.getName()).log(Level.SEVERE, null, ex);
            return success;
            }
        } catch (Throwable e) {
            return success;
            }
        }
        // Reached when there is no template file or it does not exist on disk.
        return false;
        }

    public File getTemplateFile() {
        return templateFile;
    }
    
    /**
     * Returns null when no template file is set.
     */
    public String getName() {
        String n = null;
        if (templateFile != null)
            n = templateFile.getName();
        return n;
    }
    
    public String getCurrentProject() {
        return currentProject;
    }

    /**
     * Deletes the "template" node from the preference tree, and failures are only logged. The
     * field is not cleared, and the Preferences API rejects later puts on a removed node, so
     * createTemplateNode must run again before writing.
     */
    public void removeTemplateNode() {
        try {
            if (node != null)
                node.removeNode();
        } catch (BackingStoreException ex) {
            Logger.getLogger(ProjectTemplate.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Drops the mappings of all projects, not just the current one. Errors are logged.
     */
    public void clearTemplateMap() {
        try {
            templatesMap.clear();
        } catch (BackingStoreException ex) {
            Logger.getLogger(ProjectTemplate.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
