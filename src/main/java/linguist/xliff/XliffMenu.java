/*
 * Builds the Swing dialogs and context menus that let a user switch between, glue and remove a
 * project's documents, and creates the XLIFF file elements behind a new project. The document
 * dialogs pass the chosen element to Project and MainView, which rewire the workflow. The segment
 * popup is rebuilt from the clicked XLIFFUnit each time it opens, and adds notes, alternative
 * translations and state flags to that unit. createFile and createAutoFile assemble file elements.
 * createProjectFile copies source material into the project folder, scans it, saves the project
 * and schedules segmentation on the event thread.
 */
package linguist.xliff;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import linguist.AppPreferences;
import linguist.DefaultXMLElement;
import linguist.FormatChooser;
import linguist.KeyPreferences;
import linguist.MainView;
import linguist.NaturalOrderComparator;
import linguist.Placeables;
import linguist.Project;
import linguist.TargetLanguageSelector;
import linguist.TranslatableHandler;
import linguist.XMLElement;
import linguist.ui.GridPanel;
import linguist.web.Proz;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

/**
 * Holds one Project and its main window for its whole life. Every dialog it opens is owned by
 * topui.
 */
public class XliffMenu {

    MainView topui;
    Project project;
    JMenu currentMenu;
    /**
     * Context menu shared by every segment. It is created on the first showPopUp call, filled by
     * its listener each time it opens and emptied when it closes. setNotesMenu(XLIFFUnit, List)
     * and setAltTransMenu add to it, so they only work while it is being filled.
     */
    private JPopupMenu pop;
    /**
     * Set only while a documents dialog shows the unglue option. Each document button reads it and
     * then nulls it.
     */
    private JCheckBox unglueCheckBox;
    /**
     * Read from the project once, in the constructor. Nothing in this class reassigns it,
     * including showProjectsDialog after it calls project.setXLIFF.
     */
    XLIFF xliff;

    /**
     * The project's XLIFF is captured here, so it should exist before the menu is built. The file
     * dialogs call it without a null check.
     */
    public XliffMenu(MainView topui, Project project) {
        this.topui = topui;
        this.project = project;
        this.xliff = project.getXLIFF();
    }

    /**
     * Lists the project-level XLIFF documents in files as numbered buttons in an application-modal
     * dialog. The call blocks until a button, Escape or the close box disposes the dialog. A click
     * makes the chosen document current. It then either keeps the superglued view and jumps to
     * that document's first segment, or leaves it and restarts the workflow on that document
     * alone. Every element must be an XLIFF, because the loop casts without checking.
     */
    public void showProjectsDialog(final List files) {
        final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENTS"));
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dialog.setResizable(false);
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));
        JScrollPane scroll = new JScrollPane(panel);
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        // Above 20 entries the scroll pane gets a fixed 800 by 800 preferred size and scrolls.
        // With 20 or fewer, pack sizes the dialog to fit all the buttons.
        if (files.size() > 20) {
            scroll.setPreferredSize(new Dimension(800, 800));
        }
        dialog.add(scroll);

        // At most one of the two top controls appears. Several documents that are not yet
        // superglued get a glue button; superglued ones get the unglue checkbox. A single document
        // gets neither.
        if (files.size() > 1 && !project.superglue) {
            JButton menuGlueItem = new JButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("GLUE ALL DOCUMENTS VIRTUALLY"));
            menuGlueItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    // The flag is read again at click time. endTranslation runs before
                    // setSuperGluedWorkflow switches modes, and next then starts work in the new
                    // mode.
                    if (!project.superglue) {
                        topui.getWorkflowView().getWorkflowManager().endTranslation();
                        project.setSuperGluedWorkflow(true);
                        topui.getWorkflowView().next();
                    }
                }
            });
            menuGlueItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuGlueItem.setFont(menuGlueItem.getFont().deriveFont(Font.BOLD));
            panel.add(menuGlueItem);
        } else if (files.size() > 1 && project.superglue) {
            unglueCheckBox = new JCheckBox(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("UNGLUE A DOCUMENT"));
            unglueCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
            unglueCheckBox.setFont(unglueCheckBox.getFont().deriveFont(Font.BOLD));
            panel.add(unglueCheckBox);
        }

        // nf numbers the buttons from 1, so the third document is labelled "3. name".
        int nf = 0;
        Iterator i = files.iterator();
        while (i.hasNext()) {
            nf++;
            final XLIFF pfile = (XLIFF) i.next();
            String p = pfile.getPath();
            String name = p;
            // The label is the last segment of the path. The platform separator is tried first,
            // then a forward slash, then a backslash. For a Windows-style path on a system whose
            // separator is "/", the first two searches fail and the backslash gives the name. A
            // path with no separator is shown whole.
            int fs = name.lastIndexOf(AppPreferences.fs);
            if (fs == -1) {
                fs = name.lastIndexOf("/");
                if (fs == -1) {
                    fs = name.lastIndexOf("\\");
                }
            }
            if (fs != -1) {
                name = name.substring(fs + 1);
            }
            JButton menuFileItem = new JButton(new AbstractAction(nf + ". " + name) {
                @Override
                public void actionPerformed(ActionEvent a) {
                    // The checkbox is read before the field is cleared. The field is cleared on
                    // every path, including the early return below.
                    boolean unglue = false;
                    if (unglueCheckBox != null && unglueCheckBox.isSelected()) {
                        unglue = true;
                    }
                    unglueCheckBox = null;
                    dialog.setVisible(false);
                    dialog.dispose();
                    JButton menu = (JButton) a.getSource();
                    // The document comes from the button's client property, set when the list was
                    // built, not from the loop variable.
                    XLIFF file = (XLIFF) menu.getClientProperty("element");
                    project.setXLIFF(file);
                    file.saved = false;
                    String p = file.getPath();
                    if (p != null) {
                        project.setTitleSession(p);
                    }
                    if (project.superglue) {
                        // When still superglued and unglue was not ticked, the view jumps to the
                        // document's first unit and the glued workflow stays. A first ID of 15
                        // opens "#14". getFirstTUID returning -1 means no unit was found, and
                        // control falls through to ungluing.
                        if (unglue == false) {
                            List xfiles = file.getFiles();
                            if (xfiles.size() > 0) {
                                XliffFile xfile = (XliffFile) xfiles.get(0);
                                int ftu = xfile.getFirstTUID();
                                if (ftu != -1) {
                                    ftu--;
                                    project.edit("#" + ftu);
                                    return;
                                }
                            }
                        }
                        // Reached when unglue was ticked or no first unit exists. The project
                        // leaves the superglued workflow before next restarts work on this
                        // document alone.
                        project.setSuperGluedWorkflow(false);
                    } else {
                        // Without superglue, the document's stored workflow is set to null before
                        // next is called.
                        file.setWorkflow(null);
                    }
                    topui.getWorkflowView().next();
                }
            });
            // The entry for the project's current document is drawn in bold red on white.
            XLIFF file = project.getXLIFF();
            if (file != null && file.equals(pfile)) {
                menuFileItem.setForeground(Color.RED);
                menuFileItem.setBackground(Color.WHITE);
                menuFileItem.setFont(menuFileItem.getFont().deriveFont(Font.BOLD));
            }
            menuFileItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuFileItem.putClientProperty("element", pfile);
            menuFileItem.setToolTipText(p);
            panel.add(menuFileItem);
        }

        // Escape is bound with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so it closes the dialog while
        // any button inside has focus.
        panel.getActionMap().put("ESC", new AbstractAction("ESC") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

        // Indexes 0 and 1 are the forward and backward focus traversal sets. The returned sets are
        // unmodifiable, so they are copied, Down and Up are added, and the copies are installed.
        // The arrow keys then move between buttons as Tab and Shift+Tab do.
        Set forwardKeys = dialog.getFocusTraversalKeys(0);
        Set newForwardKeys = new HashSet(forwardKeys);
        newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        Set backwardKeys = dialog.getFocusTraversalKeys(1);
        Set newBackwardKeys = new HashSet(backwardKeys);
        newBackwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
        dialog.setFocusTraversalKeys(0, newForwardKeys);
        dialog.setFocusTraversalKeys(1, newBackwardKeys);

        // The position uses the preferred size before pack and centres the dialog on the main
        // frame. A 400 by 300 dialog over a 1200 by 800 frame at (100, 50) lands at (500, 300).
        // setVisible blocks until the dialog is disposed.
        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Shows each project document with a close icon, plus a remove-all button when there is more
     * than one. Choosing an entry disposes the dialog, asks for confirmation, deletes the chosen
     * XLIFF files from disk and rebuilds the project around what is left. The list passed in is
     * changed in place, so the caller's list loses the removed entries.
     */
    public void showRemoveProjectsDialog(final List files) {
        final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("REMOVE DOCUMENT"));
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dialog.setResizable(false);
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));
        JScrollPane scroll = new JScrollPane(panel);
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        if (files.size() > 20) {
            scroll.setPreferredSize(new Dimension(800, 800));
        }

        dialog.add(scroll);

        if (files.size() > 1) {
            JButton menuRemoveAllItem = new JButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("REMOVE ALL FILES"));
            menuRemoveAllItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    // Answering No returns before any file is touched. Otherwise each document's
                    // file is deleted only if it exists.
                    String msg = "This action will delete project files from the project folder. Continue?";
                    int k = JOptionPane.showConfirmDialog(topui, msg,
                            "Remove project files?", JOptionPane.YES_NO_OPTION);
                    if (k != JOptionPane.YES_OPTION) {
                        return;
                    }
                    Iterator i = files.iterator();
                    while (i.hasNext()) {
                        final XLIFF pfile = (XLIFF) i.next();
                        String p = pfile.getPath();
                        File file = new File(p);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // With no documents left, file IDs are renumbered, the current file is
                    // cleared, the title is reset and the emptied project is saved.
                    // createFile(true) then builds a new session document through
                    // createProjectFile.
                    files.clear();
                    project.resetFileIDs();
                    xliff.setCurrentFile(null);
                    topui.getProjectView().resetProjectTextPane();
                    topui.setTitle(AppPreferences.CTTitle);
                    project.saveProject(false);
                    project.createFile(true);
                    if (AppPreferences.prompter) {
                        topui.getSourceView().updatePrompter();
                    }
                }
            });
            menuRemoveAllItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuRemoveAllItem.setFont(menuRemoveAllItem.getFont().deriveFont(Font.BOLD));
            panel.add(menuRemoveAllItem);
        }

        Iterator i = files.iterator();
        while (i.hasNext()) {
            final XLIFF pfile = (XLIFF) i.next();
            String p = pfile.getPath();
            String name = p;
            int fs = name.lastIndexOf(AppPreferences.fs);
            if (fs == -1) {
                fs = name.lastIndexOf("/");
                if (fs == -1) {
                    fs = name.lastIndexOf("\\");
                }
            }
            if (fs != -1) {
                name = name.substring(fs + 1);
            }
            // Unlike the documents dialog, buttons here carry no number prefix.
            JButton menuFileItem = new JButton(new AbstractAction(name) {
                @Override
                public void actionPerformed(ActionEvent a) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    String msg = "This action will delete a project file from the project folder. Continue?";
                    int k = JOptionPane.showConfirmDialog(topui, msg,
                            "Delete a project file?", JOptionPane.YES_NO_OPTION);
                    if (k != JOptionPane.YES_OPTION) {
                        return;
                    }
                    // The file on disk is deleted only when the document has a path and the file
                    // exists. The entry is removed from the list in either case.
                    JButton menu = (JButton) a.getSource();
                    XLIFF xfile = (XLIFF) menu.getClientProperty("element");
                    String p = xfile.getPath();
                    if (p != null) {
                        File file = new File(p);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    files.remove(xfile);
                    project.resetFileIDs();
                    // The old grouping is dissolved first: superglue is turned off, or the removed
                    // document's workflow is dropped. The remaining count then decides the new
                    // arrangement.
                    if (project.superglue) {
                        project.setSuperGluedWorkflow(false);
                    } else {
                        xfile.setWorkflow(null);
                    }
                    // Two or more documents left are superglued again and editing restarts at
                    // "#0". With one left, its inner files decide: several are glued, one is
                    // opened directly, and none is replaced by a new session. With none left, the
                    // project resets to a fresh session.
                    if (files.size() > 1) {
                        // superglue
                        project.setSuperGluedWorkflow(true);
                        project.edit("#0");
                        project.saveProject(false);
                    } else if (files.size() == 1) {
                        // reset the current xliff
                        XLIFF pfile = (XLIFF) files.get(0);
                        List pfiles = pfile.getFiles();
                        if (pfiles.size() > 1) {
                            project.setGluedWorkflow(true);
                            project.edit("#0");
                            project.saveProject(false);
                        } else if (pfiles.size() == 1) {
                            XliffFile pxfile = (XliffFile) pfiles.get(0);
                            xliff.setCurrentFile(pxfile);
                            project.edit("#0");
                            project.saveProject(false);
                        } else {
                            xliff.setCurrentFile(null);
                            topui.getProjectView().resetProjectTextPane();
                            topui.setTitle(AppPreferences.CTTitle);
                            project.saveProject(false);
                            project.createFile(true);
                            if (AppPreferences.prompter) {
                                topui.getSourceView().updatePrompter();
                            }
                        }
                    } else {
                        xliff.setCurrentFile(null);
                        topui.getProjectView().resetProjectTextPane();
                        topui.setTitle(AppPreferences.CTTitle);
                        project.saveProject(false);
                        project.createFile(true);
                        if (AppPreferences.prompter) {
                            topui.getSourceView().updatePrompter();
                        }
                    }
                }
            });
            XLIFF file = project.getXLIFF();
            if (file != null && file.equals(pfile)) {
                menuFileItem.setForeground(Color.RED);
                menuFileItem.setBackground(Color.WHITE);
                menuFileItem.setFont(menuFileItem.getFont().deriveFont(Font.BOLD));
            }
            menuFileItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuFileItem.putClientProperty("element", pfile);
            menuFileItem.setToolTipText(p);
            // The close icon takes the button's font size and foreground colour.
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, menuFileItem.getFont().getSize(), menuFileItem.getForeground());
            menuFileItem.setIcon(ficon);
            panel.add(menuFileItem);
        }

        // Escape, the arrow-key traversal and the centring work as in showProjectsDialog.
        panel.getActionMap().put("ESC", new AbstractAction("ESC") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

        Set forwardKeys = dialog.getFocusTraversalKeys(0);
        Set newForwardKeys = new HashSet(forwardKeys);
        newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        Set backwardKeys = dialog.getFocusTraversalKeys(1);
        Set newBackwardKeys = new HashSet(backwardKeys);
        newBackwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
        dialog.setFocusTraversalKeys(0, newForwardKeys);
        dialog.setFocusTraversalKeys(1, newBackwardKeys);

        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Lists the inner file elements of the current XLIFF so the user can switch between them or
     * glue them into one virtual document. It returns at once when there are none. It mirrors
     * showProjectsDialog one level down, using project.glue where that dialog uses
     * project.superglue. setModal(true) gives the same blocking behaviour.
     */
    public void showFilesDialog() {
        List files = xliff.getContentsFiles();
        if (files == null || files.isEmpty()) {
            return;
        }
        final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENTS"));
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setModal(true);
        dialog.setResizable(false);
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));
        JScrollPane scroll = new JScrollPane(panel);
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        if (files.size() > 20) {
            scroll.setPreferredSize(new Dimension(800, 800));
        }

        dialog.add(scroll);

        // Glue is offered only for several files, outside mode 2, and when they are not already
        // glued.
        if (files.size() > 1 && project.mode != 2 && !project.glue) {
            JButton menuGlueItem = new JButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("GLUE ALL DOCUMENTS VIRTUALLY"));
            menuGlueItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    if (!project.glue) {
                        topui.getWorkflowView().getWorkflowManager().endTranslation();
                        project.setGluedWorkflow(true);
                        // The last ID is read after gluing. If the glued view holds no units, the
                        // user is told and showFilesDialog runs again, which builds a new dialog
                        // because this one is disposed. Otherwise editing resumes at that ID, or
                        // the grid view is refreshed when there is no ID.
                        String id = xliff.getLastID();
                        if (xliff.getView().getGluedUnits().isEmpty()) {
                            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FOUND NO SEGMENTS"));
                            showFilesDialog();
                        } else if (id != null) {
                            project.edit("#" + id);
                        } else {
                            project.updateViewMode(AppPreferences.gridView);
                        }
                    }
                }
            });
            menuGlueItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuGlueItem.setFont(menuGlueItem.getFont().deriveFont(Font.BOLD));
            panel.add(menuGlueItem);
        } else if (files.size() > 1 && project.glue) {
            unglueCheckBox = new JCheckBox(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("UNGLUE A DOCUMENT"));
            unglueCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
            unglueCheckBox.setFont(unglueCheckBox.getFont().deriveFont(Font.BOLD));
            panel.add(unglueCheckBox);
        }

        int nf = 0;
        Iterator i = files.iterator();
        while (i.hasNext()) {
            nf++;
            final XliffFile pfile = (XliffFile) i.next();
            // Labels use the file's short name. The tooltip is its original attribute, and a null
            // value shows no tooltip.
            String name = pfile.getShortName();
            String tooltip = pfile.getAttribute("original");

            JButton menuFileItem = new JButton(new AbstractAction(nf + ". " + name) {
                @Override
                public void actionPerformed(ActionEvent a) {
                    JButton menu = (JButton) a.getSource();
                    XliffFile file = (XliffFile) menu.getClientProperty("element");

                    boolean unglue = false;
                    if (unglueCheckBox != null && unglueCheckBox.isSelected()) {
                        unglue = true;
                    }
                    unglueCheckBox = null;

                    dialog.setVisible(false);
                    dialog.dispose();
                    // While glued, a plain click only jumps within the glued view to the file's
                    // first unit minus one, as in showProjectsDialog, and keeps the glue. An
                    // unglue request, or a file without units, continues below.
                    if (project.glue && unglue == false) {
                        int ftu = file.getFirstTUID();
                        if (ftu != -1) {
                            ftu--;
                            // jump to the located segment
                            xliff.edit("#" + ftu);
                            return;
                        }
                    }

                    // From here on, the current translation is ended before anything is switched.
                    topui.getWorkflowView().getWorkflowManager().endTranslation();

                    // A file whose datatype is missing, empty or "x-auto" first opens the
                    // configuration editor; createAutoFile sets "x-auto" for paths without a dot.
                    // Cancelling the editor returns before the file is made current.
                    String format = file.getAttribute("datatype");
                    if (format == null || format.length() == 0 || format.equals("x-auto")) {
                        boolean cancel = showXLIFFFile(file, 0, true);
                        if (cancel) {
                            return;
                        }
                    }
                    // The file becomes current before the glue or workflow is reset. Its original
                    // path then goes into AppPreferences.original and its skeleton is opened.
                    // Editing resumes at the file's last ID, or the workflow advances when none is
                    // stored.
                    xliff.setCurrentFile(file);
                    if (project.glue) {
                        project.setGluedWorkflow(false);
                    } else {
                        xliff.setWorkflow(null);
                    }

                    AppPreferences.original = file.getAttribute("original");
                    project.setTitleSession(file.getShortName());
                    project.openSkeleton(file);
                    String id = file.getLastID();
                    if (id != null) {
                        project.edit("#" + id);
                    } else {
                        topui.getWorkflowView().next();
                    }
                }
            });
            menuFileItem.setToolTipText(tooltip);
            menuFileItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuFileItem.putClientProperty("element", pfile);
            XliffFile file = xliff.getCurrentFile();
            if (file != null && file.equals(pfile)) {
                menuFileItem.setForeground(Color.RED);
                menuFileItem.setBackground(Color.WHITE);
                menuFileItem.setFont(menuFileItem.getFont().deriveFont(Font.BOLD));
            }
            panel.add(menuFileItem);
        }

        panel.getActionMap().put("ESC", new AbstractAction("ESC") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

        Set forwardKeys = dialog.getFocusTraversalKeys(0);
        Set newForwardKeys = new HashSet(forwardKeys);
        newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        Set backwardKeys = dialog.getFocusTraversalKeys(1);
        Set newBackwardKeys = new HashSet(backwardKeys);
        newBackwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
        dialog.setFocusTraversalKeys(0, newForwardKeys);
        dialog.setFocusTraversalKeys(1, newBackwardKeys);

        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Lists the current XLIFF's files for removal. Unlike showRemoveProjectsDialog, it asks for no
     * confirmation and deletes nothing on disk itself; removal is left to project.removeFile and
     * project.removeAllFiles.
     */
    public void showRemoveFilesDialog() {
        List files = xliff.getFiles();
        if (files == null || files.isEmpty()) {
            return;
        }
        final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("REMOVE DOCUMENT"));
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setModal(true);
        dialog.setResizable(false);
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));
        JScrollPane scroll = new JScrollPane(panel);
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        if (files.size() > 20) {
            scroll.setPreferredSize(new Dimension(800, 800));
        }

        dialog.add(scroll);

        // Remove-all is offered only for more than one file, and never in mode 2.
        if (files.size() > 1 && project.mode != 2) {
            JButton menuRemoveAllItem = new JButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("REMOVE ALL FILES"));
            menuRemoveAllItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    project.removeAllFiles();
                    xliff.setCurrentFile(null);
                    topui.getProjectView().resetProjectTextPane();
                    topui.setTitle(AppPreferences.CTTitle);
                    project.saveProject(false);
                    project.createFile(true);
                    if (AppPreferences.prompter) {
                        topui.getSourceView().updatePrompter();
                    }
                }
            });
            menuRemoveAllItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuRemoveAllItem.setFont(menuRemoveAllItem.getFont().deriveFont(Font.BOLD));
            panel.add(menuRemoveAllItem);
        }

        Iterator i = files.iterator();
        while (i.hasNext()) {
            final XliffFile pfile = (XliffFile) i.next();
            String name = pfile.getShortName();
            String tooltip = pfile.getAttribute("original");

            JButton menuFileItem = new JButton(new AbstractAction(name) {
                @Override
                public void actionPerformed(ActionEvent a) {
                    JButton menu = (JButton) a.getSource();
                    XliffFile file = (XliffFile) menu.getClientProperty("element");

                    dialog.setVisible(false);
                    dialog.dispose();
                    // After removal the glue is dropped and the list is fetched again, shadowing
                    // the outer list, so the count reflects what removeFile left. More than one
                    // file is glued again and opened at "#0". Exactly one becomes the current
                    // file. None resets to a fresh session through createFile(true).
                    project.removeFile(file);
                    if (project.glue) {
                        project.setGluedWorkflow(false);
                    }
                    List files = xliff.getFiles();
                    if (files.size() > 1) {
                        // glue the remaining documents
                        project.setGluedWorkflow(true);
                        project.edit("#0");
                        project.saveProject(false);
                    } else if (files.size() == 1) {
                        // reset the current xliff
                        XliffFile xfile = (XliffFile) files.get(0);
                        xliff.setCurrentFile(xfile);
                        project.edit("#0");
                        project.saveProject(false);
                    } else {
                        xliff.setCurrentFile(null);
                        topui.getProjectView().resetProjectTextPane();
                        topui.setTitle(AppPreferences.CTTitle);
                        project.saveProject(false);
                        project.createFile(true);
                        if (AppPreferences.prompter) {
                            topui.getSourceView().updatePrompter();
                        }
                    }
                }
            });
            menuFileItem.setToolTipText(tooltip);
            menuFileItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuFileItem.putClientProperty("element", pfile);
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, menuFileItem.getFont().getSize(), menuFileItem.getForeground());
            menuFileItem.setIcon(ficon);
            XliffFile file = xliff.getCurrentFile();
            if (file != null && file.equals(pfile)) {
                menuFileItem.setForeground(Color.RED);
                menuFileItem.setBackground(Color.WHITE);
                menuFileItem.setFont(menuFileItem.getFont().deriveFont(Font.BOLD));
            }
            panel.add(menuFileItem);
        }

        panel.getActionMap().put("ESC", new AbstractAction("ESC") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

        Set forwardKeys = dialog.getFocusTraversalKeys(0);
        Set newForwardKeys = new HashSet(forwardKeys);
        newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        Set backwardKeys = dialog.getFocusTraversalKeys(1);
        Set newBackwardKeys = new HashSet(backwardKeys);
        newBackwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
        dialog.setFocusTraversalKeys(0, newForwardKeys);
        dialog.setFocusTraversalKeys(1, newBackwardKeys);

        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Chooses the note format from the XLIFF dialect flags, tested in order so that the first true
     * flag wins. Each path prefills the note with the selected target text, else the selected
     * source text, else an empty string. The note is attached only when showXMLElement returns 1.
     * The object must be an XMLElement, and an XLIFFUnit for the dialect branches.
     */
    public void createNote(Object o) {
        XMLElement top = (XMLElement) o;
        if (xliff.isTXLIFF) {
            XLIFFUnit tu = (XLIFFUnit) top;
            createTXliffComment(tu);
        } else if (xliff.isTXML) {
            XLIFFUnit tu = (XLIFFUnit) top;
            createWFComment(tu);
        } else if (xliff.isMQXLIFF) {
            XLIFFUnit tu = (XLIFFUnit) top;
            createMQComment(tu);
        } else if (xliff.isExternalToolXLIFF && !xliff.isUnknownXLIFF) {
            XLIFFUnit tu = (XLIFFUnit) top;
            if (tu.getNotes().isEmpty()) {
                createSDLComment(tu);
            }
        } else {
            DefaultXMLElement note = new DefaultXMLElement();
            String text = null;
            text = topui.getTargetPane().getSelectedText();
            if (text == null) {
                text = topui.getSourcePane().getSelectedText();
                if (text == null) {
                    text = "";
                }
            }
            note.setContent(0, text);
            note.setName("note");
            // The from attribute is written only for a non-empty user ID. The dialect helpers
            // write "Me" instead.
            if (AppPreferences.userid.length() > 0) {
                note.setAttribute("from", AppPreferences.userid);
            }
            int i = showXMLElement(note);
            if (i == 1) {
                top.addChild(note);
            }
        }
    }

    /**
     * Builds an mq:comment with a random UUID id, the creator, the current time and fixed
     * attributes: deleted false, category 0, appliesto Target. On acceptance it goes into the
     * unit's single mq:comments container, which is created on first use. It is also added to the
     * unit's note list, which the popup reads.
     */
    private void createMQComment(XLIFFUnit tu) {
        String uuid = UUID.randomUUID().toString();

        String text = null;
        text = topui.getTargetPane().getSelectedText();
        if (text == null) {
            text = topui.getSourcePane().getSelectedText();
            if (text == null) {
                text = "";
            }
        }

        DefaultXMLElement comment = new DefaultXMLElement();
        comment.setName("mq:comment");
        comment.setAttribute("id", uuid);
        if (AppPreferences.userid.length() > 0) {
            comment.setAttribute("creatoruser", AppPreferences.userid);
        } else {
            comment.setAttribute("creatoruser", "Me");
        }
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = sdf.format(cal.getTime()).toString();
        comment.setAttribute("time", date);
        comment.setAttribute("deleted", "false");
        comment.setAttribute("category", "0");
        comment.setAttribute("appliesto", "Target");
        comment.setContent(0, text);

        int i = showXMLElement(comment);
        if (i == 1) {
            DefaultXMLElement cmts;
            List list = tu.getChildren("mq:comments");
            if (list.isEmpty()) {
                cmts = new DefaultXMLElement();
                cmts.setName("mq:comments");
                tu.addChild(cmts);
            } else {
                cmts = (DefaultXMLElement) list.get(0);
            }
            cmts.addChild(comment);
            // A non-empty note list is appended to. An empty one is replaced by a new one-element
            // list set on the unit.
            List comms = tu.getNotes();
            if (!comms.isEmpty()) {
                comms.add(comment);
            } else {
                comms = new ArrayList(1);
                comms.add(comment);
                tu.setNotes(comms);
            }
        }
    }

    /**
     * Follows the same flow as createMQComment for the TXML dialect. A comment element with
     * creationid, creationdate and type text is placed inside a single comments child of the unit
     * and added to its notes.
     */
    private void createWFComment(XLIFFUnit tu) {
        String text = null;
        text = topui.getTargetPane().getSelectedText();
        if (text == null) {
            text = topui.getSourcePane().getSelectedText();
            if (text == null) {
                text = "";
            }
        }

        DefaultXMLElement comment = new DefaultXMLElement();
        comment.setName("comment");
        if (AppPreferences.userid.length() > 0) {
            comment.setAttribute("creationid", AppPreferences.userid);
        } else {
            comment.setAttribute("creationid", "Me");
        }
        Calendar cal = Calendar.getInstance();
        // This dialect's timestamp has no separators: year, month, day, a T, hour, minute, second
        // and a literal Z.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = sdf.format(cal.getTime()).toString();
        comment.setAttribute("creationdate", date);
        comment.setAttribute("type", "text");
        comment.setContent(0, text);

        int i = showXMLElement(comment);
        if (i == 1) {
            DefaultXMLElement cmts;
            List list = tu.getChildren("comments");
            if (list.isEmpty()) {
                cmts = new DefaultXMLElement();
                cmts.setName("comments");
                tu.addChild(cmts);
            } else {
                cmts = (DefaultXMLElement) list.get(0);
            }
            cmts.addChild(comment);
            List comms = tu.getNotes();
            if (!comms.isEmpty()) {
                comms.add(comment);
            } else {
                comms = new ArrayList(1);
                comms.add(comment);
                tu.setNotes(comms);
            }
        }
    }

    /**
     * Builds a gs4tr:note with snid 0, the author, a timestamp and segment-note-type translation.
     * Unlike the other two helpers, it is added directly to the unit with no container element,
     * and also joins the note list.
     */
    private void createTXliffComment(XLIFFUnit tu) {
        String text = null;
        text = topui.getTargetPane().getSelectedText();
        if (text == null) {
            text = topui.getSourcePane().getSelectedText();
            if (text == null) {
                text = "";
            }
        }

        DefaultXMLElement comment = new DefaultXMLElement();
        comment.setName("gs4tr:note");
        comment.setAttribute("snid", "0");
        if (AppPreferences.userid.length() > 0) {
            comment.setAttribute("from", AppPreferences.userid);
        } else {
            comment.setAttribute("from", "Me");
        }
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = sdf.format(cal.getTime()).toString();
        comment.setAttribute("timestamp", date);
        comment.setAttribute("segment-note-type", "translation");
        comment.setContent(0, text);

        int i = showXMLElement(comment);
        if (i == 1) {
            tu.addChild(comment);
            List comms = tu.getNotes();
            if (!comms.isEmpty()) {
                comms.add(comment);
            } else {
                comms = new ArrayList(1);
                comms.add(comment);
                tu.setNotes(comms);
            }
        }
    }

    /**
     * In this dialect comments live apart from the unit. A doc-info element at the top of the root
     * holds cmt-defs; each cmt-def holds Comments, which holds the Comment. The unit only gets an
     * mrk marker whose sdl:cid carries the same UUID as the cmt-def id. The UUID is drawn before
     * the dialog, so both ends share it.
     */
    private void createSDLComment(XLIFFUnit tu) {
        XMLElement docInfo;
        List list = xliff.getChildren("doc-info");
        // When doc-info is missing, it is created before the dialog and inserted as the root's
        // first child. Its namespace comes from the root's xmlns:sdl attribute, or a fixed default
        // when the root has none.
        if (list.isEmpty()) {
            docInfo = new DefaultXMLElement();
            docInfo.setName("doc-info");
            String attr = xliff.getAttribute("xmlns:sdl");
            if (attr == null) {
                attr = "http://sdl.com/FileTypes/SdlXliff/1.0";
            }
            docInfo.setAttribute("xmlns", attr);
            List elems = xliff.getChildren();
            elems.add(0, docInfo);
        } else {
            docInfo = (XMLElement) list.get(0);
        }

        String uuid = UUID.randomUUID().toString();

        String text = null;
        text = topui.getTargetPane().getSelectedText();
        if (text == null) {
            text = topui.getSourcePane().getSelectedText();
            if (text == null) {
                text = "";
            }
        }

        DefaultXMLElement comment = new DefaultXMLElement();
        comment.setName("Comment");
        comment.setAttribute("severity", "Low");
        if (AppPreferences.userid.length() > 0) {
            comment.setAttribute("user", AppPreferences.userid);
        } else {
            comment.setAttribute("user", "Me");
        }
        Calendar cal = Calendar.getInstance();
        // This pattern adds milliseconds and the zone offset, which XXX writes as, for example,
        // +02:00, or Z for a zero offset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        String date = sdf.format(cal.getTime()).toString();
        comment.setAttribute("date", date);
        comment.setAttribute("version", "1.0");
        comment.setContent(0, text);

        int i = showXMLElement(comment);
        if (i == 1) {
            DefaultXMLElement cmtDefs;
            List list2 = docInfo.getChildren("cmt-defs");
            if (list2.isEmpty()) {
                cmtDefs = new DefaultXMLElement();
                cmtDefs.setName("cmt-defs");
                docInfo.addChild(cmtDefs);
            } else {
                cmtDefs = (DefaultXMLElement) list2.get(0);
            }
            DefaultXMLElement cmtDef = new DefaultXMLElement();
            cmtDef.setName("cmt-def");
            cmtDef.setAttribute("id", uuid);
            cmtDefs.addChild(cmtDef);
            DefaultXMLElement comments = new DefaultXMLElement();
            comments.setName("Comments");
            cmtDef.addChild(comments);
            comments.addChild(comment);

            DefaultXMLElement noteMrk = new DefaultXMLElement();
            noteMrk.setName("mrk");
            noteMrk.setAttribute("mtype", "x-sdl-comment");
            noteMrk.setAttribute("sdl:cid", uuid);

            // Here the note list is replaced, not extended, so the unit lists only the new
            // comment. setSDLComment stores the marker.
            List comms = new ArrayList(1);
            comms.add(comment);
            tu.setNotes(comms);
            tu.setSDLComment(noteMrk);
        }
    }

    /**
     * Offers the selected target text, or the whole target text when nothing is selected, as the
     * content of a new target element. On acceptance the element is wrapped in an alt-trans
     * element and appended to the unit.
     */
    public void createAltTrans(XLIFFUnit tu) {
        DefaultXMLElement target = new DefaultXMLElement();
        String text = null;
        text = topui.getTargetPane().getSelectedText();
        if (text == null) {
            text = topui.getTargetPane().getText();
        }
        target.setContent(0, text);
        target.setName("target");
        int i = showXMLElement(target);
        if (i == 1) {
            AltTrans alt = new AltTrans();
            alt.setName("alt-trans");
            alt.addChild(target);
            tu.addChild(alt);
        }
    }

    /**
     * Appends a count-group with the given name to the header. It holds three total counts, in
     * character, x-character and word units, each starting at "0".
     */
    public void createFileCount(String name, FileHeader header) {
        CountGroup cgr = new CountGroup();
        cgr.setName("count-group");
        cgr.setAttribute("name", name);
        header.addChild(cgr);
        DefaultXMLElement count = new DefaultXMLElement();
        count.setName("count");
        count.setContent(0, "0");
        count.setAttribute("count-type", "total");
        count.setAttribute("unit", "character");
        cgr.addChild(count);
        count = new DefaultXMLElement();
        count.setName("count");
        count.setContent(0, "0");
        count.setAttribute("count-type", "total");
        count.setAttribute("unit", "x-character");
        cgr.addChild(count);
        count = new DefaultXMLElement();
        count.setName("count");
        count.setContent(0, "0");
        count.setAttribute("count-type", "total");
        count.setAttribute("unit", "word");
        cgr.addChild(count);
    }

    /**
     * Creates a file element for one document found by createFilesInDir. The languages come from
     * the current language preferences. The original attribute and the header's skeleton reference
     * both hold the path. The header also gets a Default/Review phase group and a tool entry, and
     * the body starts empty.
     */
    public XliffFile createAutoFile(String path) {
        XliffFile file = new XliffFile();
        file.setName("file");
        file.setAttribute("original", path);
        file.setAttribute("source-language", AppPreferences.langCode1);
        file.setAttribute("target-language", AppPreferences.langCode2);
        // assign a suitable format
        int dot = path.lastIndexOf(".");
        if (dot != -1) {
            String ext = path.substring(dot).toLowerCase();
            String dtype = FormatChooser.getDataTypeForExtension(ext);
            file.setAttribute("datatype", dtype);
        } else {
            file.setAttribute("datatype", "x-auto");
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance();
        String date = sdf.format(cal.getTime()).toString();
        file.setAttribute("date", date);
        file.setAttribute("tool-id", "LC");
        FileHeader header = new FileHeader();
        header.setName("header");
        header.setSkeletonReference(path);
        file.setHeader(header);
        // now the phase-group
        PhaseGroup phasegroup = new PhaseGroup();
        phasegroup.setName("phase-group");
        DefaultXMLElement phase = new DefaultXMLElement();
        phase.setName("phase");
        phase.setAttribute("phase-name", "Default");
        phase.setAttribute("process-name", "Review");
        phasegroup.addChild(phase);
        header.setPhaseGroup(phasegroup);
        DefaultXMLElement tool = new DefaultXMLElement();
        tool.setName("tool");
        tool.setAttribute("tool-id", "LC");
        tool.setAttribute("tool-name", "LanguageCracker");
        tool.setAttribute("tool-version", AppPreferences.productID);
        header.addChild(tool);
        FileBody body = new FileBody();
        body.setName("body");
        file.setBody(body);
        return file;
    }

    /**
     * Walks dir depth-first and creates one file element per accepted document. It applies the
     * document filter attributes to each element, appends it to the XLIFF and returns the number
     * created, subfolders included.
     */
    private int createFilesInDir(File dir, final LinkedHashMap<String, String> documentFilter) {
        int n = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return n;
        }
        // sort the files by natural name order, directories after files
        if (files.length > 1) {
            List list = Arrays.asList(files);
            Collections.sort(list, new NaturalOrderComparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    File entry1 = (File) o1;
                    File entry2 = (File) o2;
                    if (entry1.isDirectory() && entry2.isFile()) {
                        return 1;
                    } else if (entry2.isDirectory() && entry1.isFile()) {
                        return -1;
                    }
                    String s1 = entry1.getName();
                    String s2 = entry2.getName();
                    return super.compare(s1, s2);
                }
            });
        }

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String name = file.getName();
            // Names starting with "." or "~", names ending in ".ini" and blank names are skipped.
            // copyDirectory applies the same rules.
            if (name.startsWith(".")) {
                continue;
            }
            if (name.startsWith("~")) {
                continue;
            }
            if (name.endsWith(".ini")) {
                continue;
            }
            if (name.trim().length() == 0) {
                continue;
            }
            if (file.isFile()) {
                // Only files whose name ends in a letter become documents: "notes.txt" is taken,
                // while "scan.mp3" and "draft~" are skipped. The blank-name check above guarantees
                // charAt has a character to read.
                char last = name.charAt(name.length() - 1);
                if (Character.isLetter(last)) {
                    String org = file.getPath();
                    XliffFile xfile = createAutoFile(org);
                    // Each filter entry is set as an attribute on every created file, in the map's
                    // insertion order.
                    if (documentFilter != null) {
                        for (Map.Entry<String, String> entry : documentFilter.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            xfile.setAttribute(key, value);
                        }
                    }
                    xliff.addChild(xfile);
                    ++n;
                }
            } else if (file.isDirectory()) {
                // The subfolder's count is added, so a folder with two documents and a subfolder
                // with three returns 5.
                n += createFilesInDir(file, documentFilter);
            }
        }
        return n;
    }

    /**
     * Turns a new file element into a project. Its original attribute names a folder, a file, or a
     * name that does not exist on disk. Source material is copied into
     * AppPreferences.projectDirectory with the source language added to its name, and folders are
     * scanned into per-document file elements. The project is saved, and segmentation, the file
     * list and resource loading run later on the event thread. With addingDocument true, resources
     * and the workflow are not restarted.
     */
    public void createProjectFile(XliffFile file, final boolean addingDocument) {
        Placeables.loadPlaceables();
        String orig = file.getAttribute("original");
        File dir = new File(orig);
        File projectDirectoryFile = new File(AppPreferences.projectDirectory);
        // the project folder must not lie inside the source folder
        if (dir.isDirectory()) {
            if (projectDirectoryFile.getParent() != null
                    && projectDirectoryFile.getParent().equalsIgnoreCase(orig)) {
                JOptionPane.showMessageDialog(topui,
                        "CafeTran cannot create the Project inside the source document folder: " + orig);
                return;
            } else if (AppPreferences.projectDirectory != null
                    && AppPreferences.projectDirectory.equalsIgnoreCase(orig)) {
                JOptionPane.showMessageDialog(topui,
                        "CafeTran cannot create the Project inside the source document folder: " + orig);
                return;
            }
        }
        // The project directory is created with any missing parents. If that fails, the method
        // stops.
        if (!projectDirectoryFile.exists()) {
            boolean succ = projectDirectoryFile.mkdirs();
            if (!succ) {
                JOptionPane.showMessageDialog(topui,
                        "CafeTran cannot make Project location directory: " + AppPreferences.projectDirectory);
                return;
            }
        }
        LinkedHashMap<String, String> docFiltersMap = project.getDocumentFilters();
        final boolean bilingual;
        // The document counts as bilingual when the filters contain a filter:ImportTargetColumn
        // key. With no filters it is monolingual.
        if (docFiltersMap != null) {
            if (docFiltersMap.get("filter:ImportTargetColumn") != null) {
                bilingual = true;
            } else {
                bilingual = false;
            }
        } else {
            bilingual = false;
        }
        String xlfpath = null;
        int n = -1;
        // A name that is not on disk, such as "Session" from createFile, gets an xlf path in the
        // project folder, like projectDirectory/Session.xlf. Because it is no directory, it later
        // falls into the single-file branch.
        if (!dir.exists()) {
            // generate a xliff path for Project names without a folder
            xlfpath = AppPreferences.projectDirectory + AppPreferences.fs + orig + ".xlf";
        } else if (dir.isFile()) {
            //
            // single file
            //
            // Need to make a copy of the skeleton file with a source language tag
            String name = dir.getName();
            String slang = file.getAttribute("source-language");
            String sourceName;
            // The copy's name puts the source language before the extension: "Guide.docx" with
            // "en" becomes "Guide_en.docx". A name without a dot gets the code appended directly,
            // so "README" becomes "READMEen".
            int ind = name.lastIndexOf(".");
            if (ind != -1) {
                String ext = name.substring(ind);
                sourceName = name.substring(0, ind) + "_" + slang + ext;
            } else {
                sourceName = name + slang;
            }
            // check whether the file name is unique
            if (addingDocument) {
                List files = project.getProjectFiles();
                if (files != null) {
                    for (Iterator iterator = files.iterator(); iterator.hasNext();) {
                        XliffFile next = (XliffFile) iterator.next();
                        String sn = next.getShortName();
                        if (sn != null && sn.equals(sourceName)) {
                            sourceName = "Copy_" + sourceName;
                            break;
                        }
                    }
                }
            }
            String sourcePath = AppPreferences.projectDirectory + AppPreferences.fs + sourceName;
            String pname = dir.getName();
            int dot = pname.lastIndexOf('.');
            if (dot != -1) {
                pname = pname.substring(0, dot);
            }
            // Only the first document, when the project file list is empty, sets the xlf path: the
            // original name without its extension, such as "Guide.xlf". Later documents leave it
            // null and take the naming path further down.
            List files = project.getProjectFiles();
            if (files != null && files.isEmpty()) {
                // generate a xliff path
                xlfpath = AppPreferences.projectDirectory + AppPreferences.fs + pname + ".xlf";
            }
            // make a copy of the skeleton in the project folder
            if (project.mode != 2) {
                try {
                    copyFile(orig, sourcePath);
                    orig = sourcePath;
                    dir = new File(orig);
                    file.setAttribute("original", orig);
                } catch (IOException e) {
                    String m = e.getMessage();
                    if (m != null) {
                        JOptionPane.showMessageDialog(topui, m,
                                ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FILE CREATION FAILED!"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            FileHeader header = file.getHeader();
            header.setSkeletonReference(orig);
            // A format chosen in the preferences overrides the datatype guessed earlier.
            if (AppPreferences.format != null) {
                String dtype = FormatChooser.getDataType(AppPreferences.format);
                file.setAttribute("datatype", dtype);
            }
        }
        // For a folder, the tree is copied to projectDirectory/<folder>_<source> and then scanned.
        // "Manual" with en and de gives Manual_en and an empty Manual_de target folder. A folder
        // already named "Manual_en" keeps that name and gets Manual_en_de as its target.
        if (dir.isDirectory()) {
            // copy original folder to a source-language folder inside the project directory
            // if the source folder already exists, skip the copying
            String fs = AppPreferences.projectDirectory + AppPreferences.fs + dir.getName();
            String tlang = file.getAttribute("target-language");
            String slang = file.getAttribute("source-language");
            if (!fs.endsWith("_" + slang)) {
                orig = fs + "_" + slang;
            } else {
                orig = fs;
            }
            File sourcedir = new File(orig);
            // An existing source-language folder is reused as it is, so running again on the same
            // folder copies nothing. Copy errors are only logged.
            if (!sourcedir.exists()) {
                try {
                    copyDirectory(dir, sourcedir, slang, project.getFilesFilter());
                } catch (IOException ex) {
                    Logger.getLogger(XliffMenu.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // set the original path to the new source-language folder
            file.setAttribute("original", orig);
            // scan the source-language folder for files
            n = createFilesInDir(sourcedir, docFiltersMap);
            // create the target-language folder
            File targetdir = new File(fs + "_" + tlang);
            if (!targetdir.exists()) {
                targetdir.mkdir();
            }
            // The xlf file is named after the source-language folder, such as Manual_en.xlf, but
            // only when at least one document was found. Otherwise xlfpath stays null.
            if (n > 0) {
                xlfpath = AppPreferences.projectDirectory + AppPreferences.fs + sourcedir.getName() + ".xlf";
            }
        } else // single file
        {
            // For a single file, or a name not on disk, the filter attributes go straight onto
            // this element, which is appended to the XLIFF, and its skeleton is opened at once. In
            // the folder case this element itself is never added; only the scanned documents are.
            if (docFiltersMap != null) {
                for (Map.Entry<String, String> entry : docFiltersMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    file.setAttribute(key, value);
                }
            }
            xliff.addChild(file);
            project.updateViewMode(AppPreferences.gridView);
            AppPreferences.original = file.getAttribute("original");
            project.openSkeleton(file);
        }
        // With an xlf path, the project is registered and saved there. Without one, it is named
        // after the original, and only mode 2 saves and registers at once, using the path the
        // project reports.
        if (xlfpath != null) {
            topui.getResourceLoader().addProject(xlfpath);
            project.saveProject(xlfpath);
        } else {
            // set the project name to the original path
            String name = file.getAttribute("original");
            project.setName(name);
            if (project.mode == 2) {
                project.saveProject(true);
                String path = project.getProjectPath();
                if (path != null && path.endsWith(".xlf")) {
                    topui.getResourceLoader().addProject(path);
                }
            }
        }
        // The remaining work is posted to the event queue and runs after this method returns. With
        // scanned documents, mode 1 segments them all and saves, then the file list is shown. With
        // none, mode 1 segments the single file, using the bilingual variant when the
        // import-target-column filter is set, and switches the view mode to 1.
        if (n > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (project.mode == 1) {
                        TranslatableHandler handler = new TranslatableHandler(topui);
                        handler.autoSegmentation(project);
                        project.saveProject(false);
                    }
                    showFilesDialog();
                    if (addingDocument == false) {
                        topui.getResourceLoader().loadTranslationResources(project, true);
                        if (project.mode == 1) {
                            topui.getWorkflowView().getWorkflowManager().start();
                        }
                    }
                }
            });
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (project.mode == 1) {
                        TranslatableHandler handler = new TranslatableHandler(topui);
                        if (!bilingual) {
                            handler.autoSegmentationSingleFile(project);
                            project.saveProject(false);
                            project.updateViewMode(1);
                        } else {
                            handler.autoSegmentationBilingualSingleFile(project);
                            project.saveProject(false);
                            project.updateViewMode(1);
                        }
                    }
                    // More than one child in the XLIFF shows the file list. A single child only
                    // sets the session title to its short name.
                    if (xliff.getChildren().size() > 1) {
                        showFilesDialog();
                    } else if (file != null) {
                        String t = file.getShortName();
                        if (t != null) {
                            project.setTitleSession(t);
                        }
                    }
                    // Resources and, in mode 1, the workflow start only for a new project, not
                    // when addingDocument is true.
                    if (addingDocument == false) {
                        topui.getResourceLoader().loadTranslationResources(project, true);
                        if (project.mode == 1) {
                            topui.getWorkflowView().getWorkflowManager().start();
                        }
                    }
                }
            });
        }
        // Mode 3 starts the workflow here, synchronously, before the posted task has run.
        if (project.mode == 3) {
            topui.getWorkflowView().getWorkflowManager().start();
        }
    }

    /**
     * Builds an empty "Session" file element of datatype x-clipboard and hands it to
     * createProjectFile as a new project. It has the same header, phase group, tool entry and
     * empty body as createAutoFile, but no skeleton reference. When nothing named "Session" exists
     * relative to the working directory, that call saves it as projectDirectory/Session.xlf.
     */
    public void createFile(boolean add) {
        XliffFile file = new XliffFile();
        file.setName("file");
        file.setAttribute("original", "Session");
        file.setAttribute("source-language", AppPreferences.langCode1);
        file.setAttribute("target-language", AppPreferences.langCode2);
        file.setAttribute("datatype", "x-clipboard");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance();
        String date = sdf.format(cal.getTime()).toString();
        file.setAttribute("date", date);
        file.setAttribute("tool-id", "LC");
        FileHeader header = new FileHeader();
        header.setName("header");
        file.setHeader(header);

        // now the phase-group
        PhaseGroup phasegroup = new PhaseGroup();
        phasegroup.setName("phase-group");
        DefaultXMLElement phase = new DefaultXMLElement();
        phase.setName("phase");
        phase.setAttribute("phase-name", "Default");
        phase.setAttribute("process-name", "Review");
        phasegroup.addChild(phase);
        header.setPhaseGroup(phasegroup);
        DefaultXMLElement tool = new DefaultXMLElement();
        tool.setName("tool");
        tool.setAttribute("tool-id", "LC");
        tool.setAttribute("tool-name", "LanguageCracker");
        tool.setAttribute("tool-version", AppPreferences.productID);
        header.addChild(tool);

        FileBody body = new FileBody();
        body.setName("body");
        file.setBody(body);

        createProjectFile(file, false);
    }

    /**
     * Opens the configuration editor for one file, centred on the screen rather than on the main
     * frame, and returns its cancelled flag. The flag is read right after setVisible, so it
     * reflects the user's choice only when that call blocks, as it does for a modal dialog.
     */
    public boolean showXLIFFFile(XliffFile file, int mode, boolean isNew) {
        XliffFileEditor dlg = new XliffFileEditor(topui, file, mode, isNew, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PROJECT CONFIGURATION"));
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2, (frmSize.height - dlgSize.height) / 2);
        dlg.setVisible(true);
        boolean cancel = dlg.cancelled;
        return cancel;
    }

    /**
     * Opens the target-language selector for the XLIFF passed in, centred on the screen. The
     * parameter shadows the field.
     */
    public void showXLIFF(XLIFF xliff) {
        TargetLanguageSelector dlg = new TargetLanguageSelector(topui, "Select a target language", xliff);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2, (frmSize.height - dlgSize.height) / 2);
        dlg.setVisible(true);
    }

    /**
     * Appends a separator and one item per note to menu. Each label is the note text as HTML
     * wrapped at 500 pixels, with line breaks turned into <br>; a note with no content shows its
     * element name. When showXMLElement returns 0 for a note, that note is removed from parent.
     */
    public void setNotesMenu(JMenu menu, final DefaultXMLElement parent, List notes) {
        if (notes.size() > 0) {
            Iterator i;
            menu.addSeparator();
            i = notes.iterator();
            while (i.hasNext()) {
                final DefaultXMLElement c = (DefaultXMLElement) i.next();
                StringBuffer elem = new StringBuffer();
                elem.append("<html><body width=500>");
                Object o = c.getContent(0);
                if (o != null) {
                    String con = o.toString();
                    con = con.replaceAll("\n", "<br>");
                    elem.append(con);
                } else {
                    elem.append(c.getName());
                }
                elem.append("</body></html>");
                JMenuItem menuNote = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NOTE")) {
                    @Override
                    public void actionPerformed(ActionEvent a) {
                        JMenuItem menu = (JMenuItem) a.getSource();
                        // The note is read back from the item's client property rather than the
                        // loop variable.
                        DefaultXMLElement c = (DefaultXMLElement) menu.getClientProperty("element");
                        if (c != null) {
                            int i = showXMLElement(c);
                            if (i == 0) {
                                parent.removeChild(c);
                            }
                        }
                    }
                });
                menuNote.setText(elem.toString());
                menuNote.putClientProperty("element", c);
                menu.add(menuNote);
            }
        }
    }

    /**
     * Builds the same labels as the other overload, but adds the items to the shared popup. It
     * must therefore be called while pop exists, as showTUPopupMenu does. Removal here also
     * handles external-tool files.
     */
    public void setNotesMenu(final XLIFFUnit tu, List notes) {
        if (notes.size() > 0) {
            Iterator i;
            i = notes.iterator();
            while (i.hasNext()) {
                final DefaultXMLElement c = (DefaultXMLElement) i.next();
                StringBuffer elem = new StringBuffer();
                elem.append("<html><body width=500>");
                Object o = c.getContent(0);
                if (o != null) {
                    String con = o.toString();
                    con = con.replaceAll("\n", "<br>");
                    elem.append(con);
                } else {
                    elem.append(c.getName());
                }
                elem.append("</body></html>");
                JMenuItem menuNote = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NOTE")) {
                    @Override
                    public void actionPerformed(ActionEvent a) {
                        JMenuItem menu = (JMenuItem) a.getSource();
                        DefaultXMLElement c = (DefaultXMLElement) menu.getClientProperty("element");
                        if (c != null) {
                            int i = showXMLElement(c);
                            if (i == 0) {
                                // For external-tool files with a doc-info element,
                                // removeMrkTagComment runs before the note is removed. Checking
                                // then restarts from the current unit when its index is known, and
                                // the next unit is checked. Without doc-info, or for other
                                // dialects, only the note is removed.
                                if (xliff.isExternalToolXLIFF) {
                                    List list = xliff.getChildren("doc-info");
                                    if (!list.isEmpty()) {
                                        XMLElement docInfo = (XMLElement) list.get(0);
                                        tu.removeMrkTagComment(docInfo);
                                        tu.removeNote(c);
                                        int current = xliff.getView().getCurrentTUIndex();
                                        if (current >= 0) {
                                            xliff.getWorkflow().setCheckStart(current);
                                        }
                                        xliff.getWorkflow().checkNextTU();
                                    } else {
                                        tu.removeNote(c);
                                    }
                                } else {
                                    tu.removeNote(c);
                                }
                            }
                        }
                    }
                });
                menuNote.setText(elem.toString());
                menuNote.putClientProperty("element", c);
                pop.add(menuNote);
            }
        }
    }

    /**
     * Adds Use, an optional Source, Edit and Remove items for each alternative translation. With
     * two or more, each gets a submenu labelled A1, A2 and so on; with one, the items go straight
     * into the popup. A separator follows every entry except the last.
     */
    public void setAltTransMenu(final XLIFFUnit tu, final List atrans) {
        if (atrans.size() > 0) {
            int count = 0;
            boolean multi = false;
            if (atrans.size() > 1) {
                multi = true;
            }
            Iterator i = atrans.iterator();
            while (i.hasNext()) {
                count++;
                JMenu subMenu = null;
                if (multi) {
                    // one submenu per alternative translation
                    subMenu = new JMenu("A" + count);
                    pop.add(subMenu);
                }
                final AltTrans alt = (AltTrans) i.next();
                // The Use item's label is the alternative's target text as HTML, or empty when it
                // has no target. The fixed "Use" text only appears for a null entry.
                StringBuffer elem = new StringBuffer();
                elem.append("<html><body width=500>");
                if (alt != null) {
                    XMLElement tut = alt.getTarget();
                    if (tut != null) {
                        String con = alt.getTargetText();
                        elem.append(con);
                    }
                } else {
                    elem.append(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("USE"));
                }
                elem.append("</body></html>");
                JMenuItem menuAltTransUse = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("USE")) {
                    @Override
                    public void actionPerformed(ActionEvent a) {
                        JMenuItem item = (JMenuItem) a.getSource();
                        AltTrans alt = (AltTrans) item.getClientProperty("element");
                        // Using an alternative copies its target text into the target pane and
                        // removes the alt-trans from the unit, so it is offered only once.
                        if (alt != null) {
                            XMLElement tut = alt.getTarget();
                            if (tut != null) {
                                String seg = alt.getTargetText();
                                if (seg != null) {
                                    topui.getTargetPane().setText(seg);
                                    tu.removeChild(alt);
                                }
                            }
                        }
                    }
                });
                menuAltTransUse.putClientProperty("element", alt);
                menuAltTransUse.setText(elem.toString());
                if (subMenu == null) {
                    pop.add(menuAltTransUse);
                } else {
                    subMenu.add(menuAltTransUse);
                }
                // The Source item exists only for alternatives that carry a source element.
                if (alt.getSource() != null) {
                    JMenuItem menuSource = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SOURCE")) {
                        @Override
                        public void actionPerformed(ActionEvent a) {
                            JMenuItem item = (JMenuItem) a.getSource();
                            AltTrans alt = (AltTrans) item.getClientProperty("element");
                            XMLElement tus = alt.getSource();
                            if (tus != null) {
                                showXMLElement(tus);
                            }
                        }
                    });
                    menuSource.putClientProperty("element", alt);
                    if (subMenu == null) {
                        pop.add(menuSource);
                    } else {
                        subMenu.add(menuSource);
                    }
                }
                JMenuItem menuTarget = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EDIT")) {
                    @Override
                    public void actionPerformed(ActionEvent a) {
                        JMenuItem item = (JMenuItem) a.getSource();
                        AltTrans alt = (AltTrans) item.getClientProperty("element");
                        XMLElement tut = alt.getTarget();
                        if (tut != null) {
                            showXMLElement(tut);
                        }
                    }
                });
                menuTarget.putClientProperty("element", alt);
                if (subMenu == null) {
                    pop.add(menuTarget);
                } else {
                    subMenu.add(menuTarget);
                }
                JMenuItem menuAltTransRemove = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("REMOVE")) {
                    @Override
                    public void actionPerformed(ActionEvent a) {
                        JMenuItem item = (JMenuItem) a.getSource();
                        AltTrans alt = (AltTrans) item.getClientProperty("element");
                        if (alt != null) {
                            tu.removeChild(alt);
                        }
                    }
                });
                menuAltTransRemove.putClientProperty("element", alt);
                if (subMenu == null) {
                    pop.add(menuAltTransRemove);
                } else {
                    subMenu.add(menuAltTransRemove);
                }
                if (i.hasNext()) {
                    pop.addSeparator();
                }
            }
        }
    }

    /**
     * Fills the shared popup for one unit each time it opens, in a fixed order. A question item
     * comes first when the Proz service is connected, then the placeable, bookmark and note items,
     * then alternative translations. Checked and locked toggles follow when the unit has a target,
     * and the propagation toggles come last. The actions capture tu, so they act on the unit the
     * menu was opened for.
     */
    public void showTUPopupMenu(final XLIFFUnit tu) {
        Proz proz = topui.getResourceView().getProzService();
        if (proz != null && proz.isConnected()) {
            JMenuItem askKudoZMenu = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ASK KUDOZ QUESTION"));
            askKudoZMenu.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    proz.showAskQuestionForm();
                }
            });
            pop.add(askKudoZMenu);
            pop.addSeparator();
        }
        JMenuItem addPlaceableItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ADD SELECTION TO NON-TRANSLATABLE FRAGMENTS"));
        // The placeable shortcut is read from the key preferences under "k21" and left unset when
        // none is stored. The other accelerators are fixed letters with the system modifier.
        KeyStroke ks = KeyPreferences.getKeyStroke("k21");
        if (ks != null) {
            addPlaceableItem.setAccelerator(ks);
        }
        addPlaceableItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.getWorkflowView().addToPlaceables();
            }
        });
        pop.add(addPlaceableItem);
        JMenuItem menuBookmark = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("BOOKMARK SEGMENT")) {
            @Override
            public void actionPerformed(ActionEvent a) {
                toggleBookmark(tu);
            }
        });
        pop.addSeparator();
        menuBookmark.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,
                AppPreferences.modifierKeySystem));
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_BOOKMARK, menuBookmark.getFont().getSize(), menuBookmark.getForeground());
        menuBookmark.setIcon(ficon);
        pop.add(menuBookmark);
        JMenuItem menuNewNote = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NEW NOTE")) {
            @Override
            public void actionPerformed(ActionEvent a) {
                if (tu != null) {
                    createNote(tu);
                }
            }
        });
        menuNewNote.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                AppPreferences.modifierKeySystem));
        ficon = FontIcon.of(MaterialDesign.MDI_COMMENT, menuNewNote.getFont().getSize(), menuNewNote.getForeground());
        menuNewNote.setIcon(ficon);
        pop.add(menuNewNote);
        if (tu != null) {
            // add notes menu
            List notes = tu.getNotes();
            if (!notes.isEmpty()) {
                pop.addSeparator();
                setNotesMenu(tu, notes);
                pop.addSeparator();
            }
        }
        JMenuItem menuNewAltTrans = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NEW ALT-TRANS")) {
            @Override
            public void actionPerformed(ActionEvent a) {
                createAltTrans(tu);
            }
        });
        menuNewAltTrans.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T,
                AppPreferences.modifierKeySystem));
        pop.add(menuNewAltTrans);
        // add alt-trans menu
        List atrans = tu.getAltTrans();
        if (!atrans.isEmpty()) {
            pop.addSeparator();
            setAltTransMenu(tu, atrans);
        }
        XMLElement target = tu.getTarget();
        if (target != null) {
            // State 1 is shown as checked; any other state is shown unchecked.
            int state = tu.getState();
            final JCheckBoxMenuItem checked = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHECKED SEGMENT"));
            if (state == 1) {
                checked.setSelected(true);
            } else {
                checked.setSelected(false);
            }
            checked.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        if (xliff.isCrackerXLIFF) {
                            tu.getTarget().setAttribute("state", "signed-off");
                        } else if (xliff.isMXLIFF) {
                            tu.setAttribute("m:confirmed", "1");
                        } else if (xliff.isMQXLIFF) {
                            tu.setAttribute("mq:status", "ManuallyConfirmed");
                        } else if (xliff.isStudioXLIFF) {
                            tu.setSDLStatus("Translated");
                        } else if (xliff.isExternalToolXLIFF) {
                            tu.getTarget().setAttribute("state", "signed-off");
                        }
                        tu.setState(1);
                        topui.getTargetView().setTUState(1);
                    } else {
                        if (xliff.isCrackerXLIFF) {
                            tu.getTarget().setAttribute("state", "new");
                        } else if (xliff.isMXLIFF) {
                            tu.setAttribute("m:confirmed", "0");
                        } else if (xliff.isMQXLIFF) {
                            tu.setAttribute("mq:status", "NotStarted");
                        } else if (xliff.isStudioXLIFF) {
                            tu.setSDLStatus("Draft");
                        } else if (xliff.isExternalToolXLIFF) {
                            tu.getTarget().setAttribute("state", "new");
                        }
                        tu.setState(0);
                        topui.getTargetView().setTUState(0);
                    }
                }
            });
            pop.addSeparator();
            pop.add(checked);
            final JCheckBoxMenuItem locked = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("LOCKED SEGMENT"));
            locked.setSelected(tu.locked);
            locked.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Locking works for every dialect and shows state 2. Unlocking happens only
                    // for isCrackerXLIFF files, and the target view then shows the unit's own
                    // state again.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        tu.setLock(true, xliff.isCrackerXLIFF);
                        topui.getTargetView().setTUState(2);
                    } else {
                        if (xliff.isCrackerXLIFF) {
                            tu.setLock(false, xliff.isCrackerXLIFF);
                            topui.getTargetView().setTUState(tu.getState());
                        }
                    }
                }
            });
            pop.add(locked);
        }
        pop.addSeparator();
        final JCheckBoxMenuItem propagateItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("AUTO-PROPAGATION OF THIS SEGMENT"));
        // Per-unit propagation goes through setPropagation, with the isCrackerXLIFF flag passed
        // along. The forward-only switch below is a global preference shared by all units.
        propagateItem.setSelected(tu.propagate);
        propagateItem.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    tu.setPropagation(true, xliff.isCrackerXLIFF);
                } else {
                    tu.setPropagation(false, xliff.isCrackerXLIFF);
                }
            }
        });
        pop.add(propagateItem);
        final JCheckBoxMenuItem propagateForwardOnlyItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("AUTO-PROPAGATION FORWARD ONLY"));
        propagateForwardOnlyItem.setSelected(AppPreferences.propagateForwardOnly);
        propagateForwardOnlyItem.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.propagateForwardOnly = true;
                } else {
                    AppPreferences.propagateForwardOnly = false;
                }
            }
        });
        pop.add(propagateForwardOnlyItem);
    }

    /**
     * Callers read a return of 1 as confirmation to attach a new element, and 0 as a request to
     * delete an existing one. Any other value leaves the tree as it is.
     */
    public int showXMLElement(XMLElement elem) {
        return -1;
    }

    /**
     * The clicked object is stored in the popup's "type" client property before show, because the
     * listener reads it while the popup becomes visible. The popup is created once and reused.
     */
    public void showPopUp(Component comp, int x, int y, Object o) {
        if (pop == null) {
            createPopupMenu();
        }
        pop.putClientProperty("type", o);
        pop.show(comp, x, y);
    }

    private void createPopupMenu() {
        pop = new JPopupMenu();
        pop.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Only an XLIFFUnit fills the menu; any other object leaves it empty.
                Object o = pop.getClientProperty("type");
                if (o instanceof XLIFFUnit) {
                    XLIFFUnit tu = (XLIFFUnit) o;
                    showTUPopupMenu(tu);
                }
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Emptying on both close and cancel means each opening starts with no items, so
                // items are never added twice.
                pop.removeAll();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                pop.removeAll();
            }
        });
    }

    /**
     * Flips the unit's bookmark flag. The property:bookmark attribute is written or removed only
     * when the root declares the xmlns:property namespace; otherwise only the in-memory flag
     * changes.
     */
    void toggleBookmark(XLIFFUnit tu) {
        if (tu.bookmark == false) {
            tu.bookmark = true;
            String s = xliff.getAttribute("xmlns:property");
            if (s != null) {
                tu.setAttribute("property:bookmark", "true");
            }
        } else {
            tu.bookmark = false;
            String s = xliff.getAttribute("xmlns:property");
            if (s != null) {
                HashMap map = tu.getAttributes();
                if (map != null) {
                    map.remove("property:bookmark");
                }
            }
        }
    }

    /**
     * Recursively copies a folder, or a single file when sourceLocation is not a folder, adding
     * the language code to each file name. The skipping rules match createFilesInDir. A non-empty
     * filter list keeps only entries whose lower-cased name contains one of its lower-cased
     * entries, and this applies to folders as well as files. Copy errors are shown in a message
     * dialog and not rethrown.
     */
    public void copyDirectory(File sourceLocation, File targetLocation, String lang, List fileFilter)
            throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }
            // list the files
            File[] files = sourceLocation.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                String sname = f.getName();
                if (sname.startsWith(".")) {
                    continue;
                }
                if (sname.startsWith("~")) {
                    continue;
                }
                if (sname.endsWith(".ini")) {
                    continue;
                }
                if (sname.trim().length() == 0) {
                    continue;
                }
                boolean acceptFile = true;
                // With the filter [".docx"], "Intro.DOCX" is copied and "notes.txt" is not. A
                // subfolder named "chapters" is skipped too, since its name contains no filter
                // entry.
                if (fileFilter != null && fileFilter.size() > 0) {
                    acceptFile = false;
                    for (Iterator iterator = fileFilter.iterator(); iterator.hasNext();) {
                        String s = iterator.next().toString().toLowerCase();
                        String lcn = sname.toLowerCase();
                        if (lcn.indexOf(s) != -1) {
                            acceptFile = true;
                            break;
                        }
                    }
                }
                if (acceptFile == true) {
                    if (f.isDirectory()) {
                        copyDirectory(f, new File(targetLocation.getPath() + AppPreferences.fs + f.getName()), lang, fileFilter);
                    } else {
                        // Target names follow the same rule as the single-file copy: "intro.html"
                        // with "en" becomes "intro_en.html". The file is copied by calling this
                        // method again, which takes the file branch.
                        String tname;
                        int ind = sname.lastIndexOf(".");
                        if (ind != -1) {
                            String ext = sname.substring(ind);
                            tname = sname.substring(0, ind) + "_" + lang + ext;
                        } else {
                            tname = sname + lang;
                        }
                        copyDirectory(
                                new File(sourceLocation, sname),
                                new File(targetLocation, tname), lang, fileFilter);
                    }
                }
            }
        } else {
            // The file branch copies the whole content with one transferFrom call starting at
            // position 0.
            try (FileChannel srcChannel = new FileInputStream(sourceLocation).getChannel();
                    FileChannel dstChannel = new FileOutputStream(targetLocation).getChannel()) {
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
            } catch (IOException e) {
                String m = e.getMessage();
                if (m != null) {
                    JOptionPane.showMessageDialog(topui, m,
                            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FILE CREATION FAILED!"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Copies one file's bytes in one channel transfer; FileOutputStream truncates an existing
     * target. Unlike copyDirectory, it lets IOException reach the caller, and createProjectFile
     * shows that as a message.
     */
    public void copyFile(String sourceLocation, String targetLocation)
            throws IOException {
        try (FileChannel srcChannel = new FileInputStream(sourceLocation).getChannel();
                FileChannel dstChannel = new FileOutputStream(targetLocation).getChannel()) {
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
        }
    }
}
