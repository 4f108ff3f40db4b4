/*
 * Shows the current translation session as an HTML text pane, opens and closes sessions, and runs
 * two hands-free study modes: auto flash, which steps through units on a timer, and auto scroll,
 * which slides the viewport down the pane. Opening a session goes from a file chooser through
 * closeProject and loadProject to prepareProject, which loads the file in a worker and then picks
 * the first unit to show. Mouse clicks, the Space key and hyperlink hover all feed into
 * pauseAutoLearning and the pause and resume methods. These methods share the static autoflashing
 * and autoscrolling flags and the AppPreferences fields. The popup menu and the Learn menu share
 * the two hide-column check boxes, which move between the two menus whenever the popup opens or
 * closes.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;
import javax.swing.text.html.HTMLDocument;

import linguist.ai.AIResource;
import linguist.html.CTHTMLEditorKit;
import linguist.ui.GridPanel;
import linguist.ui.HighlightCaret;
import linguist.ui.UITools;
import linguist.vocabulary.Core;
import linguist.xliff.FileBody;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;
import linguist.xliff.XliffFile;

/**
 * A GridPanel holding one scrollable, read-only text pane, plus the Learn menu and a right-click
 * popup that drive the study modes for it.
 */
public class ProjectView extends GridPanel {

  /**
   * The open session, or null after closeProject and before createProject or prepareProject; many
   * public methods read it without a null check, so callers must only use them while a session is
   * open.
   */
  private Project project;
  private MainView topui;
  private JTextPane projectTextPane;
  private boolean linkEntered;
  /**
   * Created lazily on the first call to adjustVerticalScrollBar(true) and reused afterwards, so
   * the same instance can later be removed again.
   */
  private AdjustmentListener gridOneAjustmentListener;
  /**
   * When false, the adjustment listener keeps the vertical scroll bar at its maximum; true, the
   * default, leaves scrolling alone.
   */
  private boolean adjustmentType = true;
  /**
   * Static and public, so every caller sees one shared on or off state for each study mode; the
   * timers below run only while the matching flag is set.
   */
  public static boolean autoscrolling = false;
  public static boolean autoflashing = false;
  private JPopupMenu popUpMenu;
  /**
   * Tracks the popup for the pane's click handler: 0 means no popup, 1 means it is showing, and 2
   * means it has just closed, so the next click on the pane is swallowed and the state drops back
   * to 0.
   */
  private int popUpState = 0;
  private JMenu menuLearn;
  private JCheckBoxMenuItem hideRightColumnBox;
  private JCheckBoxMenuItem hideLeftColumnBox;
  private JMenuItem autoFlashMenu;
  private JMenuItem autoScrollMenu;
  private JMenuItem coreVocabularyItem;

  /**
   * The Action fields used by setMenuLearn and setPopup are instance field initialisers, which
   * Java runs before this constructor body, so they already exist when the menus are built here.
   */
  public ProjectView(MainView parent) {
    topui = parent;
    // An alpha other than -1 selects a see-through panel. The stored RGB background is combined
    // with that alpha; for example, 0x336699 with alpha 128 gives Color(0x33, 0x66, 0x99, 128).
    if (AppPreferences.alpha != -1) {
      setOpaque(false);
      setGrid(true);
      setTransparent(true);
      Color c = new Color(AppPreferences.pbackground);
      Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
      setBackground(color);
    } else {
      setOpaque(true);
      // A zero pbackground keeps the look-and-feel default and does not copy the main panel
      // colour.
      if (AppPreferences.pbackground != 0) {
        setBackground(topui.getMainPanelBackgroundColor());
      }
      setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, topui.getMainPanelBackgroundColor().brighter()));
    }
    setLayout(new BorderLayout());
    // Order matters: the pane must exist before the menus, and setPopup adds the check boxes that
    // setMenuLearn creates.
    createProjectTextPane();
    setMenuLearn();
    setPopup();
  }

  public JMenu getMenuLearn() {
    return menuLearn;
  }

  /**
   * Builds the Learn menu from the shared actions and the two hide-column check boxes. hideColumn
   * 1 starts with the right box ticked and 2 with the left box ticked; any other value leaves both
   * unticked.
   */
  private void setMenuLearn() {
    coreVocabularyItem = new JMenuItem(coreVocabularyAction);
    autoFlashMenu = new JMenuItem(autoFlashAction);
    autoScrollMenu = new JMenuItem(autoScrollAction);
    hideRightColumnBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("HIDE RIGHT COLUMN"));
    if (AppPreferences.hideColumn == 1) {
      hideRightColumnBox.setSelected(true);
    }
    hideRightColumnBox.addItemListener(righColumnItemListener);
    hideLeftColumnBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("HIDE LEFT COLUMN"));
    if (AppPreferences.hideColumn == 2) {
      hideLeftColumnBox.setSelected(true);
    }
    hideLeftColumnBox.addItemListener(leftColumnItemListener);
    menuLearn = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("LEARN"));
    menuLearn.add(coreVocabularyItem);
    menuLearn.addSeparator();
    menuLearn.add(autoScrollMenu);
    menuLearn.add(autoFlashMenu);
    menuLearn.addSeparator();
    menuLearn.add(hideRightColumnBox);
    menuLearn.add(hideLeftColumnBox);
  }

  /**
   * The popup reuses the same Action objects as the Learn menu, so both menus call the same start
   * and stop logic.
   */
  private void setPopup() {
    popUpMenu = new JPopupMenu();
    popUpMenu.add(autoFlashAction);
    popUpMenu.add(autoScrollAction);
    popUpMenu.addSeparator();
    popUpMenu.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // A Swing component can have only one parent, so adding the check boxes here takes them
        // out of the Learn menu while the popup is open.
        popUpState = 1;
        popUpMenu.add(hideRightColumnBox);
        popUpMenu.add(hideLeftColumnBox);
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        popUpState = 2;
        // Puts the check boxes back into the Learn menu once the popup hides; this also marks
        // state 2 so the click that closed the popup does not toggle the study mode.
        menuLearn.add(hideRightColumnBox);
        menuLearn.add(hideLeftColumnBox);
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
        popUpState = 2;
      }
    });
  }

  private void showPopUp(Component comp, int x, int y) {
    popUpMenu.show(comp, x, y);
  }

  public void setAdjustmentType(boolean multiple) {
    adjustmentType = multiple;
  }

  /**
   * The scroll pane is reached through two parents, pane to viewport to scroll pane, which holds
   * because createProjectTextPane wraps the pane directly in a JScrollPane. Passing false removes
   * the listener only if it was ever created.
   */
  private void adjustVerticalScrollBar(boolean adjust) {
    JScrollPane sourceScroll = (JScrollPane) projectTextPane.getParent().getParent();
    if (adjust) {
      if (gridOneAjustmentListener == null) {
        gridOneAjustmentListener = new AdjustmentListener() {
          @Override
          public void adjustmentValueChanged(AdjustmentEvent e) {
            // With adjustmentType false, every scroll change is pushed to the maximum, so the view
            // stays pinned to the bottom.
            if (!adjustmentType) {
              e.getAdjustable().setValue(e.getAdjustable().getMaximum());
            }
          }
        };
      }
      sourceScroll.getVerticalScrollBar().addAdjustmentListener(gridOneAjustmentListener);
    } else {
      if (gridOneAjustmentListener != null) {
        sourceScroll.getVerticalScrollBar().removeAdjustmentListener(gridOneAjustmentListener);
      }
    }
  }

  /**
   * Starts the app with an empty session built by createProject, loads services, turns on
   * clipboard listening, and, when the prompter is on, refreshes it and loads text shortcuts if a
   * shortcuts file path is set.
   */
  public void startProject() {
    createProject();
    ResourceLoader loader = topui.getResourceLoader();
    loader.loadServices();
    topui.getResourceView().setClipboardSensitive(true); // start clipboard listening
    if (AppPreferences.prompter) {
      topui.getSourceView().updatePrompter();
      if (AppPreferences.textShortcutsFile != null && AppPreferences.textShortcutsFile.length() > 0) {
        TextShortcuts ts = topui.getResourceView().getTextShortcuts();
        if (ts != null) {
          ts.loadShortcuts();
        }
      }
    }
  }

  /**
   * Reopens the session stored in currentProject if that path still exists. Otherwise it picks a
   * directory for a new session file and creates one for the project that is already set, or for
   * a new empty one when the last session was closed.
   */
  public void loadProject() {
    boolean createFile = true;

    // For a file, the project directory becomes its parent folder; for a folder (a glued set of
    // files), it becomes the folder itself.
    if (AppPreferences.currentProject != null && AppPreferences.currentProject.length() > 0) {
      File file = new File(AppPreferences.currentProject);
      if (file.exists()) {
        if (!file.isDirectory()) {
          AppPreferences.projectDirectory = file.getParent();
        } else {
          AppPreferences.projectDirectory = file.getPath();
        }
        System.out.println("Loading session: " + AppPreferences.currentProject);
        prepareProject(AppPreferences.currentProject);
        createFile = false;
      }
    }

    // Directory precedence for a new file: projectLocationDir if set; otherwise a fixed folder
    // under the home directory. On operatingSystem 0 that folder goes inside Documents, but only
    // if Documents exists.
    if (createFile) {
      setDefaultProjectDirectory();
      if (project == null) {
        createProject();
      }
      project.createFile(false);
      AIResource gpt = topui.getResourceView().getAIResource();
      String d = Messages.transferMessage;
      gpt.showProgramMessage(d);
    }
  }

  void setDefaultProjectDirectory() {
    if (AppPreferences.projectLocationDir.length() > 0) {
      AppPreferences.projectDirectory = AppPreferences.projectLocationDir;
    } else {
      String loc = System.getProperty("user.home") + AppPreferences.fs + "LanguageCracker";
      if (AppPreferences.operatingSystem == 0) {
        String wloc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
        File f = new File(wloc);
        if (f.exists()) {
          loc = wloc + AppPreferences.fs + "LanguageCracker";
        }
      }
      AppPreferences.projectDirectory = loc;
    }
  }

  /**
   * Tears the session down: it marks the project closed, drops the autosave status to 0, resets
   * the title, and stops workflows. It then empties each XLIFF, clears loader lists and caches,
   * nulls project and resets static counters, so the next session starts again from zero. Calling
   * it with no session does nothing.
   */
  public void closeProject() {
    if (project != null) {
      project.setClosed(true);
      topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(0);
      topui.setTitle(AppPreferences.CTTitle);
      project.removeWorkflow();
      project.cancelGluedWorkflows();
      // A session either has a list of projects, each of which may be an XLIFF, or a single XLIFF.
      // Both branches do the same per file: clear its translation units, detach it, and drop any
      // matching Translatable from the resource view.
      XLIFF xliff = project.getXLIFF();
      if (xliff != null) {
        List projects = project.getProjects();
        if (projects != null) {
          Iterator it = projects.iterator();
          while (it.hasNext()) {
            Object object = it.next();
            if (object instanceof XLIFF) {
              XLIFF x = (XLIFF) object;
              List files = x.getFiles();
              Iterator itt = files.iterator();
              while (itt.hasNext()) {
                XliffFile file = (XliffFile) itt.next();
                FileBody body = file.getBody();
                if (body != null) {
                  body.getTransUnits().clear();
                }
                x.removeChild(file);

                String opath = file.getTranslatablePath();
                if (opath != null) { // if file was a source file in project
                  Translatable tr = topui.getResourceView().getTranslatable(opath);
                  if (tr != null) {
                    topui.getResourceView().removeTranslatable(tr);
                  }
                }
              }
            }
          }
          projects.clear();
        } else {
          List files = xliff.getFiles();
          Iterator it = files.iterator();
          while (it.hasNext()) {
            XliffFile file = (XliffFile) it.next();
            FileBody body = file.getBody();
            if (body != null) {
              body.getTransUnits().clear();
            }
            xliff.removeChild(file);

            String opath = file.getTranslatablePath();
            if (opath != null) { // if file was a source file in project
              Translatable tr = topui.getResourceView().getTranslatable(opath);
              if (tr != null) {
                topui.getResourceView().removeTranslatable(tr);
              }
            }
          }
        }
      }
      // Shared state in the resource loader and resource view outlives the project object, so it
      // has to be cleared here by hand.
      topui.getResourceLoader().getResourceLoaderList().clear();
      topui.getResourceLoader().getDocumentLoaderList().clear();
      topui.getResourceView().closeOOResource();
      topui.getResourceView().clearMTCache();
      Project.userProjectName = null;
      Project.getProjectMemory().clear();
      project.getTags().clear();
      resetProjectTextPane();
      project.updateViewMode(AppPreferences.gridView);
      project.setTitleForUnit(-1);
      project.setTitleFocusTab("Focus");
      WorkflowManager.workflowStarted = false;
      Segmentation segmentation = topui.getSegmentation();
      if (segmentation != null) { // Segmentation can be null
        segmentation.setFilterSegmenation(null);
      }
      // Once project is null, methods such as next, previous and showProjectMessage must not be
      // called until a new session is made.
      project = null;
      XLIFF.unitCounter = 0;
      XLIFF.fileCounter = 0;
      XLIFF.firstPassCounter = 0;
      GlossaryResource.totalEntriesLoaded = 0;
      GlossaryResource.trialMessageDisplayed = false;
    }
  }

  /**
   * Records the last session's resources before replacing the project with a new empty one, then
   * writes its file.
   */
  public void newProject() {
    topui.getResourceLoader().createLastSessionResourcesList();
    createProject();
    project.createFile(false);
    if (AppPreferences.prompter) {
      topui.getSourceView().updatePrompter();
    }
  }

  /**
   * i picks the chooser mode: 2 opens from the memory directory and stores the pick there, and 0,
   * 1 and 2 choose the file filter in the Swing chooser. folder asks the JavaFX branch for a
   * directory chooser instead of a file chooser.
   */
  public void openProject(int i, final boolean folder) {
    final String dir;
    // Always-on-top is turned off while the dialog is up and is turned back on afterwards only if
    // the preference asks for it.
    topui.setAlwaysOnTop(false); // Set alwaysOnTop inactive
    // Start directory precedence: memory directory (mode 2 only), then projectLocationDir, then
    // projectDirectory, then the user's home.
    if (i == 2 && AppPreferences.memoryDirectory != null && AppPreferences.memoryDirectory.length() > 0) {
      dir = AppPreferences.memoryDirectory;
    } else if (AppPreferences.projectLocationDir != null && AppPreferences.projectLocationDir.length() > 0) {
      dir = AppPreferences.projectLocationDir;
    } else if (AppPreferences.projectDirectory != null && AppPreferences.projectDirectory.length() > 0) {
      dir = AppPreferences.projectDirectory;
    } else {
      dir = System.getProperty("user.home");
    }
    // clickToHide is suspended during the dialog; cth remembers whether to restore it once the
    // dialog is closed.
    final boolean cth = AppPreferences.clickToHide;
    if (cth) {
      AppPreferences.clickToHide = false;
    }
    // On systems other than operatingSystem 2, the JavaFX choosers run on the FX thread through
    // Platform.runLater. The result is handed back to the Swing thread with invokeLater before any
    // Swing state or preference is touched.
    if (AppPreferences.operatingSystem != 2) {
      Platform.runLater(new Runnable() {
        @Override
        public void run() {
          try {
            File file;
            if (!folder) {
              FileChooser fileChooser = new FileChooser();
              fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XLIFF Files", "*.xlf"));
              if (dir.length() > 0) {
                File f = new File(dir);
                if (f.isDirectory() && f.canRead()) {
                  fileChooser.setInitialDirectory(f);
                }
              }
              file = fileChooser.showOpenDialog(null);
            } else {
              DirectoryChooser fileChooser = new DirectoryChooser();
              if (dir.length() > 0) {
                File f = new File(dir);
                if (f.isDirectory() && f.canRead()) {
                  fileChooser.setInitialDirectory(f);
                }
              }
              file = fileChooser.showDialog(null);
            }

            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                if (cth) {
                  AppPreferences.clickToHide = true;
                }
                if (AppPreferences.alwaysOnTop) {
                  topui.setAlwaysOnTop(true);
                }
                if (file != null) {
                  String name = file.getName().toLowerCase();
                  // Only a folder or a name with one of the listed session or exchange extensions
                  // is opened; any other pick is silently ignored.
                  if (file.isDirectory() || name.endsWith(".xlf") || name.endsWith(".ttx") || name.endsWith(".tmx") || name.endsWith(".xliff") || name.endsWith(".sdlxliff") || name.endsWith(".ctp") || name.endsWith(".sdlppx") || name.endsWith(".mqxlz") || name.endsWith(".mxliff") || name.endsWith(".mqxliff") || name.endsWith(".txml") || name.endsWith(".txlf")) {
                    String path = file.getPath();
                    if (i == 2) {
                      AppPreferences.memoryDirectory = file.getParent();
                    } else if (!file.isDirectory()) {
                      AppPreferences.projectDirectory = file.getParent();
                    } else {
                      AppPreferences.projectDirectory = file.getPath();
                    }
                    // The order matters: end the running translation and close the old session
                    // before currentProject is replaced and loadProject reads it.
                    topui.getWorkflowView().getWorkflowManager().endTranslation();
                    topui.getProjectView().closeProject();
                    AppPreferences.currentProject = path;
                    loadProject();
                  }
                }
              }
            });
          } catch (Exception ex) {
            String s = ex.getMessage();
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                JOptionPane.showMessageDialog(topui, s);
              }
            });
          }
        }
      });
    } else {
      // On operatingSystem 2 a modal Swing chooser is used instead, and it accepts both files and
      // directories.
      JFileChooser jFileChooser = new JFileChooser();
      jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      String[] pro = {"LC Session (*.xlf)"};
      FileFilters filters = new FileFilters();
      if (i == 0) {
        filters.setFileFilters(pro, "LC Session (*.xlf)", jFileChooser);
      } else if (i == 1) {
        filters.setFileFilters(pro, "SDLPPX Projects (*.sdlppx)", jFileChooser);
      } else if (i == 2) {
        filters.setFileFilters(pro, "TMX Projects (*.tmx)", jFileChooser);
      }
      File file = new File(dir);
      jFileChooser.setSelectedFile(new File(""));
      jFileChooser.setCurrentDirectory(file);
      jFileChooser.repaint();
      if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {
        file = jFileChooser.getSelectedFile();
        String name = file.getName().toLowerCase();
        if (file.isDirectory() || name.endsWith(".xlf") || name.endsWith(".ttx") || name.endsWith(".tmx") || name.endsWith(".xliff") || name.endsWith(".sdlxliff") || name.endsWith(".ctp") || name.endsWith(".sdlppx") || name.endsWith(".mxliff") || name.endsWith(".mqxliff") || name.endsWith(".txml") || name.endsWith(".txlf")) {
          String path = file.getPath();
          if (i == 2) {
            AppPreferences.memoryDirectory = file.getParent();
          } else if (!file.isDirectory()) {
            AppPreferences.projectDirectory = file.getParent();
          } else {
            AppPreferences.projectDirectory = file.getPath();
          }
          topui.getWorkflowView().getWorkflowManager().endTranslation();
          topui.getProjectView().closeProject();
          AppPreferences.currentProject = path;
          loadProject();
        }
      }
      if (cth) {
        AppPreferences.clickToHide = true;
      }
      if (AppPreferences.alwaysOnTop) {
        topui.setAlwaysOnTop(true);
      }
    }
  }

  /**
   * Returns true when nothing needs asking: no session, or an autosave status above 0. Otherwise
   * it asks Yes, No or Cancel. Yes schedules the save for later and returns true at once; Cancel
   * or closing the dialog returns false. An empty project name falls back to a fixed title.
   */
  private boolean okToAbandon() {
    if (project == null) {
      return true;
    }
    String title = project.getName();
    if (title == null || title.length() == 0) {
      title = "CafeTran Espresso";
    }
    int i = topui.getWorkflowView().getWorkflowManager().getAutosaveStatus();
    if (i > 0) {
      return true;
    }
    int value = JOptionPane.showConfirmDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SAVE CHANGES IN THE PROJECT?"), title, JOptionPane.YES_NO_CANCEL_OPTION);
    switch (value) {
      case JOptionPane.YES_OPTION:
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            project.saveProject(false);
          }
        });
        return true;
      case JOptionPane.NO_OPTION:
        return true;
      default:
        return false;
    }
  }

  /**
   * Builds an empty XLIFF 1.2 root with its namespace attributes and hangs it on a project that
   * has no path.
   */
  private void createProject() {
    project = new Project(topui, null);
    String type = "version";
    String value = "1.2";
    XLIFF xliff = new XLIFF();
    // isCrackerXLIFF marks the session as one of this program's own; prepareProject reads it when
    // deciding whether to open the files dialog.
    xliff.isCrackerXLIFF = true;
    xliff.setName("xliff");
    xliff.setAttribute(type, value);
    xliff.setAttribute("xmlns", "urn:oasis:names:tc:xliff:document:1.2");
    xliff.setAttribute("xmlns:lc", "urn:languagecracker:lc");
    xliff.setAttribute("xmlns:text", "urn:languagecracker:text");
    project.setXLIFF(xliff);
  }

  public Project getProject() {
    return project;
  }

  /**
   * Creates the project for path at once, then loads it through the worker: construct does the
   * loading and records success, and finished then decides which unit or dialog to show. Nothing
   * in finished runs if the load failed.
   */
  public void prepareProject(final String path) {
    project = new Project(topui, path);
    resetProjectTextPane();
    final String lcpath = path.toLowerCase();
    MySwingWorker worker = new MySwingWorker() {
      boolean success = false;

      @Override
      public Object construct() {
        Placeables.loadPlaceables();
        File file;
        // Paths starting with http: or file: are parsed as URIs. A bad URI shows a dialog and
        // stops the load, leaving success false.
        if (lcpath.startsWith("http:") || lcpath.startsWith("file:")) {
          URI uri;
          try {
            uri = new URI(path);
          } catch (URISyntaxException ex) {
            Logger.getLogger(ProjectView.class.getName()).log(Level.SEVERE, null, ex);
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                JOptionPane.showMessageDialog(topui, "Bad URI syntax");
              }
            });
            return null;
          }
          file = new File(uri);
        } else {
          file = new File(path);
        }
        // Dispatch by input: a directory becomes a glued project, .sdlppx and .ctp or .mqxlz go to
        // zipped package loaders, and anything else loads as a plain XLIFF file.
        if (file.isDirectory()) {
          success = project.loadGlueProject(file);
        } else if (lcpath.endsWith(".sdlppx")) {
          success = project.makeZippedSDLProject(file);
        } else if (lcpath.endsWith(".ctp") || lcpath.endsWith(".mqxlz")) {
          success = project.makeZippedCTProject(file);
        } else {
          success = project.loadProject(file);
        }
        return null;
      }

      @Override
      public void finished() {
        if (success) {
          project.chooseFile();
          project.updateViewMode(AppPreferences.gridView);
          XLIFF xliff = project.getXLIFF();
          if (xliff != null) {
            // A session with several projects gets a title from the XLIFF path, or the project
            // path when that is null, and then lists its files. A single-XLIFF session instead
            // chooses a start position below.
            if (project.getProjects() != null) {
              String p = xliff.getPath();
              if (p == null) {
                p = project.getProjectPath();
              }
              project.setTitleSession(p);
              project.showFiles();
            } else {
              XliffFile xfile = xliff.getCurrentFile();
              if (xfile != null) {
                String name = project.getName();
                project.setTitleSession(name);
                project.checkSourceFilesReferences();
                project.openSkeleton(xfile);
              }
              // Glue mode "true" resumes at the last glued unit, or shows the files dialog when
              // there are no glued units. "false" resumes at the current file's last unit or moves
              // to the next one. A missing or other value uses the session-wide last ID.
              String gmode = xliff.getGlueMode();
              if (gmode != null && gmode.equals("true")) {
                project.setGluedWorkflow(true);
                String id = xliff.getLastID(); // last position from session XLIFF
                if (xliff.getView().getGluedUnits().isEmpty()) {
                  JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FOUND NO SEGMENTS"));
                  xliff.getView().getMenu().showFilesDialog(); // Open file dialog
                } else if (id != null) {
                  project.edit("#" + id);
                } else {
                  project.updateViewMode(AppPreferences.gridView);
                }
              } else if (gmode != null && gmode.equals("false") && xfile != null) {
                String id = xfile.getLastID(); // last position from session XLIFF
                if (id != null) {
                  project.edit("#" + id);
                } else {
                  topui.getWorkflowView().next();
                }
              } else {
                String lastID = xliff.getLastID(); // last position from session XLIFF
                if (lastID != null) {
                  project.edit("#" + lastID);
                } else {
                  // With no saved position: more than one content file, or a foreign XLIFF whose
                  // current file has no units, opens the files dialog. Modes 2 and 3 start the
                  // workflow manager; any other mode moves to the next unit.
                  List files = xliff.getContentsFiles();
                  if (files != null && files.size() > 1) {
                    xliff.getView().getMenu().showFilesDialog(); // Open file dialog
                  } else if (!xliff.isCrackerXLIFF && xfile != null && !xfile.hasTranslationUnits()) {
                    xliff.getView().getMenu().showFilesDialog(); // Open file dialog
                  } else if (project.mode == 2) {
                    topui.getWorkflowView().getWorkflowManager().start();
                  } else if (project.mode == 3) {
                    topui.getWorkflowView().getWorkflowManager().start();
                  } else {
                    topui.getWorkflowView().next();
                  }
                }
              }
            }
            // An external-tool file without target segments cannot be worked on, so the session is
            // closed, an empty one takes its place, and the return skips the prompter update.
            if (xliff.isExternalToolXLIFF) {
              if (project.sdlxliffFile) {
                if (!project.hasSDLTargetSegments) {
                  JOptionPane.showMessageDialog(null, "The SDLXLIFF file is not ready for translation in CafeTran yet.\nPlease pre-translate it against a TM or copy source segments to target segments.");
                  MainClass.getMainView().getProjectView().closeProject();
                  MainClass.getMainView().getProjectView().newProject();
                  return;
                }
              }
            }
          }
          if (AppPreferences.prompter) {
            topui.getSourceView().updatePrompter();
          }
        } // if success
      }
    };
    worker.start();
  }

  public JTextPane getProjectPane() {
    return projectTextPane;
  }

  /**
   * All of the glossary and reference methods below share one gate: a project, an XLIFF that is
   * not from an external tool, a first file, and a tool-id attribute with the expected prefix.
   * When the gate fails, the call does nothing.
   */
  void setGlossary(String rhref, String ruid) {
    if (project != null) {
      XLIFF xliff = project.getXLIFF();
      if (xliff != null && !xliff.isExternalToolXLIFF) {
        XliffFile pfile = xliff.getFile(0);
        if (pfile != null) {
          String val = pfile.getAttribute("tool-id");
          if (val != null && val.startsWith("CafeTran")) {
            pfile.addGlossary(rhref, ruid);
            // Marking the XLIFF unsaved and setting the autosave status to 1 records the change;
            // okToAbandon treats any status above 0 as needing no prompt.
            xliff.saved = false;
            topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
          }
        }
      }
    }
  }

  /**
   * Removes the glossary entry keyed by rhref from the first file under the same gate, and flags
   * the change the same way.
   */
  public void removeGlossary(String rhref) {
    if (project != null) {
      XLIFF xliff = project.getXLIFF();
      if (xliff != null && !xliff.isExternalToolXLIFF) {
        XliffFile pfile = xliff.getFile(0);
        if (pfile != null) {
          String val = pfile.getAttribute("tool-id");
          if (val != null && val.startsWith("CafeTran")) {
            pfile.removeGlossary(rhref);
            xliff.saved = false;
            topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
          }
        }
      }
    }
  }

  /**
   * Stores a reference with the same gate and change flagging as setGlossary.
   */
  public void setReference(String rhref, String ruid) {
    if (project != null) {
      XLIFF xliff = project.getXLIFF();
      if (xliff != null && !xliff.isExternalToolXLIFF) {
        XliffFile pfile = xliff.getFile(0);
        if (pfile != null) {
          String val = pfile.getAttribute("tool-id");
          if (val != null && val.startsWith("CafeTran")) {
            pfile.addReference(rhref, ruid);
            xliff.saved = false;
            topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
          }
        }
      }
    }
  }

  /**
   * Returns null whenever the gate fails, as well as whenever the first file has no reference for
   * ruid.
   */
  public String getReference(String ruid) {
    String ref = null;
    if (project != null) {
      XLIFF xliff = project.getXLIFF();
      if (xliff != null && !xliff.isExternalToolXLIFF) {
        XliffFile pfile = xliff.getFile(0);
        if (pfile != null) {
          String val = pfile.getAttribute("tool-id");
          if (val != null && val.startsWith("CafeTran")) {
            ref = pfile.getReference(ruid);
          }
        }
      }
    }
    return ref;
  }

  public void removeReference(String rhref) {
    if (project != null) {
      XLIFF xliff = project.getXLIFF();
      if (xliff != null && !xliff.isExternalToolXLIFF) {
        XliffFile pfile = xliff.getFile(0);
        if (pfile != null) {
          String val = pfile.getAttribute("tool-id");
          if (val != null && val.startsWith("CafeTran")) {
            pfile.removeReference(rhref);
            xliff.saved = false;
            topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
          }
        }
      }
    }
  }

  /**
   * Drops the document reference from the first file, using the same gate and change flagging as
   * the methods above.
   */
  public void removeLibreOfficeReference() {
    if (project != null) {
      XLIFF xliff = project.getXLIFF();
      if (xliff != null && !xliff.isExternalToolXLIFF) {
        XliffFile pfile = xliff.getFile(0);
        if (pfile != null) {
          String val = pfile.getAttribute("tool-id");
          if (val != null && val.startsWith("CafeTran")) {
            pfile.removeLibreOfficeReference();
            xliff.saved = false;
            topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
          }
        }
      }
    }
  }

  /**
   * Called by closeProject and prepareProject before a new session fills the pane; it does nothing
   * before the pane exists.
   */
  public void resetProjectTextPane() {
    if (projectTextPane != null) {
      projectTextPane.setContentType("plain/text");
    }
  }

  /**
   * Builds the pane with the custom HTML kit, colours, font, margins and listeners, then wraps it
   * in a scroll pane that never scrolls horizontally and adds that to this panel.
   */
  private void createProjectTextPane() {
    projectTextPane = new JTextPane();
    projectTextPane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
    projectTextPane.setDragEnabled(false);
    projectTextPane.putClientProperty("type", "project");
    Graphics g = projectTextPane.getGraphics();
    Graphics2D g2d = null;
    if (g instanceof Graphics2D) {
      g2d = (Graphics2D) g;
      g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
    }
    Color pbackground = null;
    // Custom colours apply when a background colour is set or a background image path is present;
    // the caret takes the background colour.
    if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {
      pbackground = new Color(AppPreferences.background);
      Color pforeground = new Color(AppPreferences.foreground);
      Color selection = new Color(130, 67, 111);
      projectTextPane.setCaretColor(pbackground);
      projectTextPane.setBackground(pbackground);
      projectTextPane.setForeground(pforeground);
      projectTextPane.setSelectedTextColor(Color.WHITE);
      projectTextPane.setSelectionColor(selection);
    }
    if (AppPreferences.laf != null && AppPreferences.laf.equals("Mac OS")) {
      projectTextPane.setCaret(new HighlightCaret());
    }
    projectTextPane.setFont(new Font(AppPreferences.tfontname, AppPreferences.tfontstyle, AppPreferences.tfontsize));
    projectTextPane.setMargin(new Insets(12, 12, 0, 12));
    projectTextPane.addHyperlinkListener(new ProjectHyperactive());
    projectTextPane.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        topui.setFocusedTextComponent((JTextComponent) e.getComponent());
      }
    });
    // The popup trigger is checked on both press and release because platforms differ in which of
    // these two events reports it.
    projectTextPane.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent evt) {
        if (evt.isPopupTrigger()) {
          showPopUp(evt.getComponent(), evt.getX(), evt.getY());
        }
      }

      @Override
      public void mouseReleased(MouseEvent evt) {
        if (evt.isPopupTrigger()) {
          showPopUp(evt.getComponent(), evt.getX(), evt.getY());
        } else {
          // The shortcut check is read before the selection is handled, so a held shortcut key
          // sends the text to the multiple selection instead of translating it.
          boolean ctrl = UITools.isShortcutDown(evt);
          JTextPane pane = (JTextPane) evt.getSource();
          String sel = pane.getSelectedText();
          if (sel != null) {
            int mod = evt.getModifiersEx();
            int cc = evt.getClickCount();
            // Smart selection grows a partial selection to whole words: for example, "ransla"
            // inside "translate" becomes "translate". It applies only without Alt, on a single
            // left click, with the preference on, and for source languages that separate words.
            if ((mod & InputEvent.ALT_DOWN_MASK) != InputEvent.ALT_DOWN_MASK && cc < 2 && AppPreferences.smartSelection == true && evt.getButton() == MouseEvent.BUTTON1 && AppPreferences.noWordSeparatorSourceLanguage == false) {
              try {
                int spos = Utilities.getWordStart(pane, pane.getSelectionStart());
                // The end is looked up from the last selected character, selectionEnd - 1, so a
                // selection that ends right at a word boundary does not spill into the next word.
                int epos = Utilities.getWordEnd(pane, pane.getSelectionEnd() - 1);
                pane.setSelectionStart(spos);
                pane.setSelectionEnd(epos);
                sel = pane.getSelectedText();
              } catch (BadLocationException ex) {
                ex.printStackTrace();
              }
            }
            sel = XMLHelper.parseTags(sel);

            ResourceView rview = topui.getResourceView();
            // A held shortcut key or the multipleSelection preference collects the text; otherwise
            // it is translated or spoken right away when chatGPTAction or speakTTS is 2.
            if (ctrl || AppPreferences.multipleSelection) {
              rview.getAIResource().addMultipleSelection(sel);
            } else {
              if (AppPreferences.chatGPTAction == 2) {
                rview.translateAI(sel);
              }
              if (AppPreferences.speakTTS == 2) {
                rview.speak(sel);
              }
            }
          }
        }
      }

      @Override
      public void mouseClicked(MouseEvent evt) {
        // While the popup is showing, clicks belong to it and must not toggle the study mode.
        if (popUpState == 1) {
          return;
        }
        if (popUpState == 2) {
          popUpState = 0;
          return;
        }

        int c = evt.getClickCount();
        ResourceView rview = topui.getResourceView();
        // A single click first flushes any collected multiple selection to translation or speech.
        // Only when none is pending does it hide the tooltip and pause or resume the study mode,
        // and it skips even that over a link or in test mode.
        if (c == 1) {
          String sel = rview.getAIResource().getMultipleSelection(true);
          if (sel != null) {
            if (AppPreferences.chatGPTAction == 2) {
              rview.translateAI(sel);
            }
            if (AppPreferences.speakTTS == 2) {
              rview.speak(sel);
            }
          } else {
            hideTooltip();
            if (linkEntered || AppPreferences.testMode) {
              return;
            }
            pauseAutoLearning();
          }
        }
      }
    });

    projectTextPane.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        int keycode = e.getKeyCode();
        if ((keycode == KeyEvent.VK_SPACE) && !AppPreferences.testMode) {
          pauseAutoLearning(); // Space toggles like a mouse click
        }
      }
    });
    projectTextPane.setEditable(false);
    // The viewport watermark code below relies on this wrapping, because only after it is
    // projectTextPane.getParent() a JViewport.
    JScrollPane sourceScroll = new JScrollPane(projectTextPane);
    sourceScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    if (pbackground != null) {
      sourceScroll.setBackground(pbackground);
    }
    sourceScroll.setOpaque(false);
    sourceScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
    sourceScroll.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
    // A background image is used only on an opaque panel (alpha -1) and only if the file exists.
    // The scroll pane's viewport is then replaced by a ScrollPaneWatermark that shows the same
    // pane.
    if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
      File file = new File(AppPreferences.pBackgroundIm);
      if (file.exists()) {
        JViewport vp = (JViewport) projectTextPane.getParent(); // Note: vp need to get the parent from the projectTextPane
        JScrollPane scroll = (JScrollPane) vp.getParent();
        ScrollPaneWatermark viewport = new ScrollPaneWatermark();
        try {
          URL url = file.toURI().toURL();
          viewport.setView(projectTextPane);
          viewport.setOpaque(false);
          scroll.setViewport(viewport);
          topui.setBackgroudImage(url, viewport);
        } catch (MalformedURLException ex) {
          ex.printStackTrace();
        }
      }
    }
    add(sourceScroll, BorderLayout.CENTER);
  }

  /**
   * Falls back to the system default Locale when there is no session or the project has no target
   * locale.
   */
  public Locale getProjectTargetLocale() {
    Locale loc;
    if (project != null) {
      loc = project.getLocale();
      if (loc == null) {
        loc = Locale.getDefault(); // Locale of the system
      }
    } else {
      loc = Locale.getDefault();  // Locale of the system
    }
    return loc;
  }

  /**
   * Returns the project's source locale as given, which may be null, and uses the system default
   * only when there is no session.
   */
  public Locale getProjectLocale() {
    Locale loc;
    if (project != null) {
      loc = project.getSrcLocale();
    } else {
      loc = Locale.getDefault(); // Locale of the system
    }
    return loc;
  }

  /**
   * The save is deferred to the Swing queue, and project is checked again when it runs because a
   * close may have cleared it in between.
   */
  public void saveProject() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (project != null) {
          project.saveProject(false);
        }
      }
    });
  }

  public void saveAsProject() {
    if (project != null) {
      project.saveProjectAs();
    }
  }

  /**
   * as is passed through to Project.exportProject. With no session, a message is shown at once and
   * nothing is queued.
   */
  public void exportProjectAs(final int as) {
    if (project == null) {
      JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NO PROJECT!"));
      return;
    }
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (project != null) {
          project.exportProject(as);
        }
      }
    });
  }

  /**
   * next and previous require an open session, because project is not null-checked here.
   */
  public void next() {
    project.nextTUS();
  }

  public void previous() {
    project.previousTUS();
  }

  /**
   * Searches the resources for units whose source matches the unit the workflow is currently
   * checking; it does nothing without an XLIFF or a current unit.
   */
  public void searchCurrentDuplicates() {
    ResourceView rv = topui.getResourceView();
    XLIFF xliff = project.getXLIFF();
    if (xliff != null) {
      XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
      if (tu != null) {
        String s = tu.getSourceText();
        rv.searchForDuplicateUnits(s);
      }
    }
  }

  public void searchEntry(String s, String r, int mode) {
    if (project != null) {
      project.searchProjectFile(s, r, mode);
    }
  }

  /**
   * s is a 1-based segment number typed by the user. For example, "5" becomes index 4 and the link
   * "#4", which is opened only if 4 is below the unit count. Text that is not a number, or a
   * number of 0 or less, returns false with no message.
   */
  boolean goToTU(String s) {
    int no = -1;
    try {
      no = Integer.parseInt(s);
    } catch (NumberFormatException ex) {
      return false;
    }
    if (no > 0) {
      no--; // TUIndex starts from 0
      String s2 = "#" + Integer.toString(no);
      if (project != null) {
        int number = project.getCurrentUnitsNumber();
        if (no < number) {
          project.edit(s2, no);
          return true;
        } else {
          JOptionPane.showMessageDialog(this, "Segment number " + s + " not found");
        }
      }
    }
    return false;
  }

  /**
   * Splits at the first hyphen: "3-7" views units 3 to 7. Input with no hyphen or a missing number
   * on either side, such as "-3" or "3-", returns false.
   */
  boolean viewRange(String s) {
    int i = s.indexOf('-');
    if (i == -1) {
      return false;
    }
    String s1 = s.substring(0, i);
    String s2 = s.substring(i + 1);
    int no1 = -1, no2 = -1;
    try {
      no1 = Integer.parseInt(s1);
    } catch (NumberFormatException ex) {
      return false;
    }
    try {
      no2 = Integer.parseInt(s2);
    } catch (NumberFormatException ex) {
      return false;
    }
    if (project != null) {
      project.viewRange(no1, no2);
      return true;
    }
    return false;
  }

  /**
   * Replaces the pane's body with the given HTML. This expects the pane to hold an HTMLDocument
   * and a project to be open, because neither is checked before use.
   */
  public void showProjectMessage(String mes) {
    HTMLDocument doc = (HTMLDocument) projectTextPane.getDocument();
    try {
      doc.setInnerHTML(doc.getDefaultRootElement(), mes);
      projectTextPane.setCaretPosition(0);
    } catch (Exception e) {
      Logger.getLogger(ProjectView.class.getName()).log(Level.SEVERE, null, e);
    }
    XLIFF xlf = project.getXLIFF();
    if (xlf != null) {
      xlf.getView().viewTypeChanged();
    }
  }

  /**
   * Deferred so that the layout is current. The segment's top is placed one third of the way down
   * the visible area: with a 600 px view and the segment at y 1200, the target rectangle starts at
   * y 1000.
   */
  public void scrollToSegment(final int dot) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        try {
          Rectangle2D r0 = projectTextPane.modelToView2D(dot);
          Rectangle r = projectTextPane.getVisibleRect();
          int w = (int) r.getWidth();
          int h = (int) r.getHeight();
          int x = (int) r.getX();
          int y0 = (int) r0.getY();
          r = new Rectangle(x, y0 - h / 3, w, h);
          projectTextPane.scrollRectToVisible(r);
        } catch (BadLocationException ex) {
          Logger.getLogger(ProjectView.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    });
  }

  /**
   * Only changes the delay of a timer that already exists; before the first auto flash start the
   * value is not kept here.
   */
  public void setAutoFlashSpeed(int delay) {
    if (flashTimer != null) {
      flashTimer.setDelay(delay);
    }
  }

  /**
   * Created on the first start and then reused, so stop and start only pause it and never rebuild
   * it.
   */
  private Timer flashTimer;

  /**
   * Marks auto flash as the remembered mode and turns auto scroll off in the preferences. Page
   * size drops to 1, so each flash step shows a single unit. After a 500 ms first delay, the timer
   * calls flashNext every autoFlashDuration ms.
   */
  public void startAutoFlash() {
    if (AppPreferences.testMode) {
      return;
    }
    topui.getTargetView().setButtonLearnState(true);
    AppPreferences.autoFlash = true;
    AppPreferences.autoScroll = false;
    autoflashing = true;
    AppPreferences.pagesize = 1;
    if (flashTimer == null) {
      flashTimer = new Timer(AppPreferences.autoFlashDuration, e -> {
        WorkflowView flow = topui.getWorkflowView();
        flow.flashNext();
      });
      flashTimer.setInitialDelay(500);
      flashTimer.start();
    } else {
      flashTimer.start();
    }
  }

  /**
   * pause and resume only stop and start the timer; autoflashing stays set, so pauseAutoLearning
   * can tell a paused flash from a stopped one.
   */
  public void pauseAutoFlash() {
    if (!autoflashing) {
      return;
    }
    if (flashTimer != null) {
      flashTimer.stop();
    }
  }

  public void resumeAutoFlash() {
    if (!autoflashing) {
      return;
    }
    if (flashTimer != null) {
      flashTimer.start();
    }
  }

  /**
   * Undoes startAutoFlash: it restores the page size, clears the button state and redraws the
   * view, which needs an open session.
   */
  public void stopAutoFlash() {
    if (!autoflashing) {
      return;
    }
    autoflashing = false;
    AppPreferences.pagesize = 100; // Reset to default size
    if (flashTimer != null) {
      flashTimer.stop();
    }
    topui.getTargetView().setButtonLearnState(false);
    getProject().refreshView();
  }

  /**
   * State shared by startAutoScroll, resumeAutoScroll and the scroll timer: the first delay, the
   * nanoTime at which the current pass started (-1 means not yet), the y offset the pass starts
   * from, and whether the timer has just restarted after reaching the bottom.
   */
  private int delay = 0;
  private long start = -1;
  private int startY = 0;
  private boolean repeat = false;
  private Timer scrollTimer;

  /**
   * Starts a timed glide down the pane. If the view is already at the bottom, it jumps to the top
   * and waits 3000 ms first; otherwise it continues from the current position at once.
   */
  public void startAutoScroll() {
    if (AppPreferences.testMode) {
      return;
    }
    topui.getTargetView().setButtonLearnState(true);
    AppPreferences.autoScroll = true;
    AppPreferences.autoFlash = false;
    autoscrolling = true;
    start = -1;
    final JViewport vp = (JViewport) projectTextPane.getParent(); // Note: vp need to get the parent from the projectTextPane
    Point pstart = vp.getViewPosition();
    // The 1 px slack treats "nearly at the bottom" as the bottom: with a 2000 px view and a 500 px
    // viewport, a position of 1500 gives 2000 ≥ 1999.
    if (pstart.y + vp.getHeight() >= vp.getView().getHeight() - 1) { // start at the top
      vp.setViewPosition(new Point(0, 0));
      startY = 0;
      delay = 3000;
    } else {
      delay = 0;
      startY = pstart.y;
    }
    repeat = false;
    if (scrollTimer == null) {
      // A delay of 0 makes the timer fire as often as the Swing queue allows, and each tick sets
      // the position from elapsed time rather than by a fixed step.
      scrollTimer = new Timer(0, e -> {
        if (start == -1) {
          start = System.nanoTime();
        }
        float t = (System.nanoTime() - start) / 1e6f;
        // Progress is elapsed ms over autoScrollDuration, capped at 1. For example, 2500 ms into a
        // 10000 ms duration gives 0.25, so with maxY 2000 and startY 0 the view moves to y 500.
        float alpha = Math.min(1f, t / AppPreferences.autoScrollDuration); // alpha is from 0 to 1
        int maxY = projectTextPane.getHeight() - vp.getHeight();
        int y = startY + (int) (maxY * alpha);
        vp.setViewPosition(new Point(0, y)); // Top to Bottom
        // After the bottom pause, the first tick jumps the view back to y 0. The timer is then
        // restarted, using the 3000 ms first delay still set, so the top stays visible for three
        // seconds before scrolling begins again.
        if (repeat) {
          repeat = false;
          start = -1;
          ((Timer) e.getSource()).stop(); // Change delay for repeats
          ((Timer) e.getSource()).start();
        }
        // Reaching the bottom stops the timer, resets the pass to start from the top, and restarts
        // it with a 3000 ms pause, so the loop repeats until stopAutoScroll is called.
        if (y + vp.getHeight() >= vp.getView().getHeight() - 1) { // scroll starts from the top
          ((Timer) e.getSource()).stop();
          start = -1;
          startY = 0;
          repeat = true;
          ((Timer) e.getSource()).setInitialDelay(3000);
          ((Timer) e.getSource()).start();
        }
      });
    }
    scrollTimer.setInitialDelay(delay);
    scrollTimer.start();
  }

  /**
   * Stops the timer but leaves autoscrolling set, so the Space key or a click can resume it.
   */
  public void pauseAutoScroll() {
    if (!autoscrolling) {
      return;
    }
    if (scrollTimer != null) {
      scrollTimer.stop();
    }
  }

  /**
   * Resumes from wherever the viewport is now, even if the user scrolled during the pause, by
   * taking the current y as the new start and restarting the elapsed time.
   */
  public void resumeAutoScroll() {
    if (!autoscrolling) {
      return;
    }
    if (scrollTimer != null) {
      JViewport vp = (JViewport) projectTextPane.getParent();
      Point pstart = vp.getViewPosition();
      startY = pstart.y;
      start = -1;
      delay = 0;
      scrollTimer.setInitialDelay(delay);
      scrollTimer.start();
    }
  }

  /**
   * Unlike stopAutoFlash, this leaves the page size and the view unchanged.
   */
  public void stopAutoScroll() {
    if (!autoscrolling) {
      return;
    }
    autoscrolling = false;
    topui.getTargetView().setButtonLearnState(false);
    if (scrollTimer != null) {
      scrollTimer.stop();
    }
  }

  public boolean isAutolearning() {
    if (!autoscrolling && !autoflashing) {
      return false;
    }
    return true;
  }

  public void stopAutolearning() {
    stopAutoFlash();
    stopAutoScroll();
  }

  /**
   * The Memory tab is selected first. Auto flash takes priority when both preferences are set.
   */
  public void startAutolearning() {
    topui.getTabView().selectTab("Memory"); // force getting the focus
    if (AppPreferences.autoFlash) {
      startAutoFlash();
    } else if (AppPreferences.autoScroll) {
      startAutoScroll();
    }
  }

  /**
   * Toggles whichever study mode is active. A running flash is paused and the current unit's
   * hidden text pops up as a tooltip at one third of the width and half the height; a paused flash
   * hides the tooltip and resumes. Auto scroll just pauses or resumes.
   */
  public void pauseAutoLearning() {
    if (autoflashing) {
      if (flashTimer != null) {
        if (flashTimer.isRunning()) {
          pauseAutoFlash();
          XLIFF xliff = project.getXLIFF();
          if (xliff != null) {
            XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
            if (tu != null) {
              setTUTooltip(tu);
              showTUTooltip(projectTextPane.getWidth() / 3, projectTextPane.getHeight() / 2);
            }
          }
        } else { // Press mouse again
          hideTooltip();
          projectTextPane.repaint();
          resumeAutoFlash();
        }
      }
    } else if (autoscrolling) {
      if (scrollTimer != null) {
        if (scrollTimer.isRunning()) // autoscrolling is running
        {
          pauseAutoScroll();
        } else { // Press mouse again
          resumeAutoScroll();
        }
      }
    }
  }

  /**
   * Both scroll helpers are deferred so they act after any pending layout. They move the scroll
   * bar to its minimum or maximum value.
   */
  public void scrollToTop() {
    final JViewport vp = (JViewport) projectTextPane.getParent(); // Note: vp need to get the parent from the projectTextPane
    final JScrollPane scroll = (JScrollPane) vp.getParent();
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        JScrollBar bar = scroll.getVerticalScrollBar();
        bar.setValue(bar.getMinimum());
      }
    });
  }

  public void scrollToBottom() {
    final JViewport vp = (JViewport) projectTextPane.getParent(); // Note: vp need to get the parent from the projectTextPane
    final JScrollPane scroll = (JScrollPane) vp.getParent();
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        JScrollBar bar = scroll.getVerticalScrollBar();
        bar.setValue(bar.getMaximum());
      }
    });
  }

  /**
   * The tooltip shows the text of whichever column is hidden: hideColumn 1 shows the target and 2
   * the source, with line breaks turned into <br>. Otherwise, and always in test mode, the unit's
   * context is shown. Auto flash sizes the tooltip from tfontsize2.
   */
  private void setTUTooltip(XLIFFUnit tu) {
    String t;
    int fsize;
    if (autoflashing) {
      fsize = AppPreferences.tfontsize2 - 2;
    } else {
      fsize = AppPreferences.tfontsize - 2;
    }
    if (AppPreferences.hideColumn == 1 && !AppPreferences.testMode) {
      t = tu.getTargetText();
      t = t.replace("\n", "<br>");
      t = "<html><body style='font-size:" + fsize + "pt; font-weight: normal'>" + t + "</body></html>";
    } else if (AppPreferences.hideColumn == 2 && !AppPreferences.testMode) {
      t = tu.getSourceText();
      t = t.replace("\n", "<br>");
      t = "<html><body style='font-size:" + fsize + "pt; font-weight: normal'>" + t + "</body></html>";
    } else {
      t = tu.getContext();
    }
    // An empty text leaves the previous tooltip in place instead of clearing it.
    if (!t.isEmpty()) {
      projectTextPane.setToolTipText(t);
    }
  }

  /**
   * Sends a synthetic mouse-move to the shared ToolTipManager so the tooltip appears at (x, y)
   * without any real mouse movement.
   */
  private void showTUTooltip(int x, int y) {
    ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(projectTextPane,
            MouseEvent.MOUSE_MOVED,
            System.currentTimeMillis(),
            0, x, y,
            0, false));
  }

  /**
   * Clears the text and sends a synthetic mouse-exit, so a tooltip already on screen is dismissed
   * at once.
   */
  private void hideTooltip() {
    projectTextPane.setToolTipText(null);
    ToolTipManager.sharedInstance().mouseExited(new MouseEvent(projectTextPane,
            MouseEvent.MOUSE_EXITED,
            System.currentTimeMillis(),
            0, 0, 0,
            0, false));
  }

  /**
   * Toggles auto scroll. Before starting, it stops a flash that the autoFlash preference marks as
   * active, so the two modes never run together. It resets popUpState so the next click on the
   * pane is handled normally.
   */
  Action autoScrollAction = new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("AUTO SCROLL")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      popUpState = 0;
      topui.getTabView().selectTab("Memory"); // force getting the focus
      if (!autoscrolling) {
        if (AppPreferences.autoFlash) {
          stopAutoFlash();
        }
        startAutoScroll();
      } else {
        stopAutoScroll();
      }
    }
  };

  /**
   * The mirror of the auto scroll action: it stops auto scroll when that preference is set, then
   * starts or stops auto flash.
   */
  Action autoFlashAction = new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("AUTO FLASH")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      popUpState = 0;
      topui.getTabView().selectTab("Memory"); // force getting the focus
      if (!autoflashing) {
        if (AppPreferences.autoScroll) {
          stopAutoScroll();
        }
        startAutoFlash();
      } else {
        stopAutoFlash();
      }
    }
  };

  Action coreVocabularyAction = new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CORE VOCABULARY")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      Core core = new Core(topui);
      core.showCoreVocabularyDialog();
    }
  };

  /**
   * Ticking the box sets hideColumn to 1. Unticking resets it to 0 only if the other box has not
   * meanwhile claimed 2. If the left box is also ticked, unticking it fires the left listener,
   * which then does the refresh, so the view is redrawn once.
   */
  ItemListener righColumnItemListener = new ItemListener() {
    @Override
    public void itemStateChanged(ItemEvent e) {
      popUpState = 0;
      topui.getTabView().selectTab("Memory"); // force getting the focus
      int state = e.getStateChange();
      if (state == ItemEvent.SELECTED) {
        AppPreferences.hideColumn = 1;
      } else if (AppPreferences.hideColumn != 2) {
        AppPreferences.hideColumn = 0;
      }
      if (AppPreferences.hideColumn == 1 && hideLeftColumnBox.isSelected()) {
        hideLeftColumnBox.setSelected(false); // Do not hide both
      } else {
        Project project = getProject();
        project.refreshView();
      }
    }
  };

  /**
   * The mirror of the right-column listener with 1 and 2 swapped, so only one column can be hidden
   * at a time.
   */
  ItemListener leftColumnItemListener = new ItemListener() {
    @Override
    public void itemStateChanged(ItemEvent e) {
      popUpState = 0;
      topui.getTabView().selectTab("Memory"); // force getting the focus
      int state = e.getStateChange();
      if (state == ItemEvent.SELECTED) {
        AppPreferences.hideColumn = 2;
      } else if (AppPreferences.hideColumn != 1) {
        AppPreferences.hideColumn = 0;
      }
      if (AppPreferences.hideColumn == 2 && hideRightColumnBox.isSelected()) {
        hideRightColumnBox.setSelected(false); // Do not hide both
      } else {
        Project project = getProject();
        project.refreshView();
      }
    }
  };

  /**
   * Handles pane links. Hovering pauses the study mode and sets a tooltip, and leaving resumes it.
   * Clicks are dispatched on the link description: the fixed test keys, filter_mode_N, "#id" unit
   * links, "$index", file URIs, http links and bare www addresses.
   */
  class ProjectHyperactive implements HyperlinkListener {

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
        // linkEntered is read by the click handler so that a click on a link does not also toggle
        // the study mode.
        linkEntered = false;
        if (autoflashing) {
          resumeAutoFlash();
        } else if (autoscrolling) {
          resumeAutoScroll();
        }
        projectTextPane.setToolTipText(null);
      } else if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
        linkEntered = true;
        if (autoflashing) {
          pauseAutoFlash();
        } else if (autoscrolling) {
          pauseAutoScroll();
        }
        String s = e.getDescription();
        if (s.equals("AT")) {
          String tt = "Start new activation test";
          projectTextPane.setToolTipText(tt);
        } else if (s.equals("ET")) {
          String tt = "Start new evaluation test";
          projectTextPane.setToolTipText(tt);
        } else if (s.equals("RT")) {
          String tt = "Start new recognition test";
          projectTextPane.setToolTipText(tt);
        } else if (s.equals("remove_correct")) {
          String tt = "Remove correct answers";
          projectTextPane.setToolTipText(tt);
        } else if (s.equals("learn")) {
          String tt = "Keep learning the phrases";
          projectTextPane.setToolTipText(tt);
        } else if (s.equals("test")) {
          String tt = "Keep testing the phrases";
          projectTextPane.setToolTipText(tt);
        } else if (s.startsWith("#") || s.startsWith("$")) {
          // A unit link is a one-character prefix followed by a unit id, whose unit in the view
          // supplies the tooltip; other links (files, web addresses) have none.
          String tuid = s.substring(1);
          XLIFFUnit tu = getProject().getXLIFF().getView().getUnitInView(tuid);
          if (tu != null) {
            setTUTooltip(tu);
          }
        }
      } else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        linkEntered = true;
        String s = e.getDescription();
        if (s.equals("AT")) {
          getProject().newTest(1); // 3 test types
        } else if (s.equals("ET")) {
          getProject().newTest(2);
        } else if (s.equals("RT")) {
          getProject().newTest(3);
        } else if (s.equals("remove_correct")) {
          getProject().removeCorrectAnswers();
        } else if (s.equals("test")) {
          getProject().continueTest();
        } else if (s.equals("learn")) {
          getProject().closeTest();
        } else if (s.startsWith("filter_mode")) {
          // The number after the last underscore is a find mode used for one lookup only:
          // "filter_mode_3" runs the lookup with mode 3 and then restores the previous mode. With
          // an empty lookup text nothing runs.
          String mode = s.substring(s.lastIndexOf('_') + 1);
          int i = Integer.valueOf(mode);
          String string = topui.getResourceView().getLookUpText();
          if (string != null && string.length() > 0) {
            int m = topui.getResourceView().getFindMode();
            topui.getResourceView().setFindMode(i);
            topui.getResourceView().lookUpResource(string, null, null);
            topui.getResourceView().setFindMode(m);
          }
        } else if (s.startsWith("#")) { // Link to a TUID
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              if (project != null) {
                project.edit(s);
              }
            }
          });
        } else if (s.startsWith("$")) {
          String ss = s.substring(1);
          int k = Integer.parseInt(ss);
          project.setCurrentTUIndexNoFilter(k);
        } else if (s.startsWith("file")) {
          try {
            File file = new File(new URI(s));
            if (file.exists()) {
              topui.getResourceView().viewFile(file);
            }
          } catch (URISyntaxException ex) {
            Logger.getLogger(PromptEditor.class.getName()).log(Level.SEVERE, null, ex);
          }
        } else if (s.startsWith("http")) {
          try {
            URI uri = new URI(s);
            topui.getResourceView();
            ResourceView.browse(uri);
          } catch (URISyntaxException ex) {
            Logger.getLogger(PromptEditor.class.getName()).log(Level.SEVERE, null, ex);
          }
        } else if (s.startsWith("www")) {
          String s2 = "http://" + s;
          try {
            URI uri = new URI(s2);
            topui.getResourceView();
            ResourceView.browse(uri);
          } catch (URISyntaxException ex) {
            Logger.getLogger(PromptEditor.class.getName()).log(Level.SEVERE, null, ex);
          }
        }
      }
    }
  }
}
