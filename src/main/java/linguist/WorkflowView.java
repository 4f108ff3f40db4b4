/*
 * Builds the Action menu and the panel that pass the user's navigation, editing and glossary
 * requests to a WorkflowManager created for the same MainView. Most request methods wrap the
 * manager call in SwingUtilities.invokeLater, so it runs later on the event dispatch thread after
 * pending events. autoNext, flashNext, autoAINext and splitTU call the manager at once in the
 * caller's thread. The menu's check boxes write straight into static AppPreferences flags. Several
 * actions set AppPreferences or Workflow fields around a manager call and then restore them.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import linguist.xliff.XLIFF;

/**
 * Panel and action menu for the workflow manager.
 *
 */
public class WorkflowView extends JPanel {

    /**
     * Top-level window through which the project, source and target panes, tab view, target view
     * and resource view are reached; set once in the constructor and never changed.
     */
    private MainView topui;
    private JMenu actionMenu;
    /**
     * Receives every workflow request from this view; created once in the constructor and handed
     * out by getWorkflowManager.
     */
    private WorkflowManager manager;
    /**
     * Package-visible, so other classes in the package can reach these items after the menu is
     * built.
     */
    JMenuItem nextItem;
    JMenuItem previousItem;
    JMenuItem removeItem;

    /**
     * Constructs a workflow UI
     *
     * @param parent top layer.
     */
    WorkflowView(MainView parent) {
        topui = parent;
        setLayout(new BorderLayout());
        setActionMenu();
        // The manager is created after the menu, while the field is still null during
        // setActionMenu. This works because the menu listeners read the field only when they fire.
        manager = new WorkflowManager(parent);
    }

    /**
     * Gets Action submenu.
     *
     * @return the action menu.
     */
    public JMenu getActionMenu() {
        return actionMenu;
    }

    /**
     * Constructs the Action submenu.
     */
    private void setActionMenu() {
        // Each label is read from the linguist/Bundle resource bundle for the user's locale when
        // the menu is built, so a later locale change does not relabel these items.
        actionMenu = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ACTION"));
        // Component names are fixed strings set apart from the localized labels.
        actionMenu.setName("MenuTransAction");
        nextItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NEXT"));
        nextItem.setName("MenuTransActionNextSegment");
        // An accelerator is set only when KeyPreferences returns a key stroke for this key. When
        // it returns null the item stays usable from the menu, just without a shortcut.
        KeyStroke ks = KeyPreferences.getKeyStroke("k2");
        if (ks != null) {
            nextItem.setAccelerator(ks);
        }
        nextItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // In test mode the project's answer status is set to 0 before moving, so it
                // happens before the queued move runs.
                if (AppPreferences.testMode) {
                    topui.getProjectView().getProject().setAnswerStatus(0);
                }
                // next() only queues the move on the event thread, so it runs after this handler
                // has returned.
                next();
            }
        });
        actionMenu.add(nextItem);
        previousItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PREVIOUS"));
        previousItem.setName("MenuTransActionPreviousSegment");
        ks = KeyPreferences.getKeyStroke("k3");
        if (ks != null) {
            previousItem.setAccelerator(ks);
        }
        previousItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (AppPreferences.testMode) {
                    topui.getProjectView().getProject().setAnswerStatus(0);
                }
                // Queued like next(); the move happens after this handler returns.
                previous();
            }
        });
        actionMenu.add(previousItem);
        removeItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("REMOVE"));
        ks = KeyPreferences.getKeyStroke("k6");
        if (ks != null) {
            removeItem.setAccelerator(ks);
        }
        removeItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Removal needs a loaded XLIFF; when the project has none, the item does nothing.
                // After a removal the Memory tab is brought to the front.
                XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
                if (xliff != null) {
                    xliff.getWorkflow().removeTU();
                    topui.getTabView().selectTab("Memory");
                }
            }
        });
        actionMenu.add(removeItem);
        // Each check box starts from the current static preference and writes back to it on every
        // toggle. The flags live in AppPreferences and are shared program-wide, not held by this
        // view.
        JCheckBoxMenuItem autoSelectionBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC SELECTION OF WORDS"));
        autoSelectionBox.setSelected(AppPreferences.smartSelection);
        autoSelectionBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                // Any state change other than SELECTED, that is DESELECTED, turns the flag off.
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.smartSelection = true;
                } else {
                    AppPreferences.smartSelection = false;
                }
            }
        });

        JCheckBoxMenuItem mulitpleSelectionBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("MULTIPLE SELECTION"));
        mulitpleSelectionBox.setSelected(AppPreferences.multipleSelection);
        mulitpleSelectionBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.multipleSelection = true;
                } else {
                    AppPreferences.multipleSelection = false;
                }
            }
        });
        JCheckBoxMenuItem lockMemoryBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("LOCK MEMORY"));
        lockMemoryBox.setSelected(AppPreferences.memoryLock);
        lockMemoryBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.memoryLock = true;
                } else {
                    AppPreferences.memoryLock = false;
                }
            }
        });
        actionMenu.add(removeItem);
        // The separator divides the segment actions above it from the preference toggles below it.
        actionMenu.addSeparator();
        actionMenu.add(autoSelectionBox);
        actionMenu.add(mulitpleSelectionBox);
        actionMenu.add(lockMemoryBox);
    }

    /**
     * Asks workflow manager to start a workflow process.
     */
    public void start() {
        // The workflow is read when the queued task runs, not when start() is called, so a
        // workflow created in between is seen.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                Workflow proc = manager.getWorkflow();
                // A workflow that has just started is moved to its next segment rather than
                // started again. With no workflow, or one past its start, manager.start() is
                // called instead.
                if (proc != null && proc.justStarted) {
                    manager.nextSegment();
                } else {
                    manager.start();
                }
            }
        });
    }

    /**
     * Asks workflow manager to move to the next segment.
     */
    public void next() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                manager.nextSegment();
            }
        });
    }

    /**
     * Asks workflow manager to move to the next segment immediately.
     */
    public void autoNext() {
        // Runs at once in the caller's thread rather than being queued like next(), so the move
        // has happened by the time this returns.
        manager.nextSegment();
    }

    /**
     * Asks workflow manager to flash to the next segment.
     */
    public void flashNext() {
        // Delegates directly without queuing.
        manager.flashNext();
    }

    /**
     * Asks workflow manager to move to the next segment, only if a workflow
     * process is active.
     */
    public void autoAINext() {
        // Moves only when a workflow exists and its current position is not -1; in every other
        // case the call does nothing.
        Workflow process = manager.getWorkflow();
        if (process != null) {
            int pos = process.getCurrentPosition();
            if (pos != -1) {
                manager.nextSegment();
            }
        }
    }

    /**
     * Asks workflow manager to move to the next segment, optionally jumping
     * over translated segments.
     */
    public void add(final boolean jump) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // This method only ever sets the skip flag to true. A false jump leaves whatever
                // value is already stored, because nothing here clears it.
                if (jump) {
                    AppPreferences.skipTranslatedJump = true;
                }
                manager.nextSegment();
            }
        });
    }

    /**
     * Asks workflow manager to move to the next segment in reviewed state.
     *
     * @param jump
     */
    void addChecked(final boolean jump) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                if (jump) {
                    // As in add(), the flag is only set here and never cleared by this method.
                    AppPreferences.skipReviewedJump = true;
                }
                // Target state 1 is set only for the nextSegment call and set back to 0 right
                // after. The move therefore sees state 1, while the segment that becomes current
                // is left with 0.
                topui.getTargetView().setTUState(1);
                manager.nextSegment();
                topui.getTargetView().setTUState(0);
            }
        });
    }

    /**
     * Asks workflow manager to append a segment.
     *
     * @param index
     */
    void append(final int index) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // The index is captured as a final parameter and passed with false to appSegment
                // when the queued task runs.
                manager.appSegment(index, false);
            }
        });
    }

    /**
     * Tells workflow manager to start revision
     */
    void previous() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Queued on the event thread like the other navigation requests.
                manager.reviewPrevious();
            }
        });
    }

    /**
     * Tells workflow manager to delete.
     */
    void delete() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                manager.delete();
            }
        });
    }

    /**
     * Tells the glossary manager to add TT to term bank
     */
    void addDirectEntryToGlossary() {
        topui.getResourceView().addTermToGlossariesDirect();
    }

    /**
     * Tells the glossary manager to add TT to term bank
     */
    void addEntryToGlossary() {
        topui.getResourceView().addTermToGlossaries();
    }

    /**
     * Unlike the no-argument overloads, the key and entry are supplied by the caller and forwarded
     * unchanged to the resource view.
     */
    public void addEntryToGlossary(String key, String entry) {
        topui.getResourceView().addTermToGlossaries(key, entry);
    }

    /**
     * Asks the user for a fragment and adds it to the placeables of the current
     * workflow.
     */
    public void addToPlaceables() {
        // Without an active workflow nothing is asked or added.
        Workflow flow = getWorkflowManager().getWorkflow();
        if (flow != null) {
            // The dialog is prefilled with the source selection, or else the target selection, or
            // else an empty string.
            String s = topui.getSourcePane().getSelectedText();
            if (s == null) {
                s = topui.getTargetPane().getSelectedText();
                if (s == null) {
                    s = "";
                }
            }
            // The dialog is titled from the bundle and shows the chosen text as its initial value;
            // it returns null when cancelled.
            Object o = JOptionPane.showInputDialog(topui,
                    null,
                    ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NON-TRANSLATABLE FRAGMENTS"),
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    null,
                    s);
            if (o != null) {
                s = o.toString();
                // Whitespace-only input is dropped. Other input is added untrimmed, so ' foo '
                // keeps its spaces.
                if (s.trim().length() > 0) {
                    flow.addStringToPlaceables(s);
                }
            }
        }
    }

    /**
     * Copies the selected source text, or the whole source, into the target.
     */
    void transferSegment() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                JTextPane spane = topui.getSourcePane();
                JTextPane tpane = topui.getTargetPane();
                // With no source selection, the whole source is taken and replace is true. With a
                // selection, only the selected range is taken and the target is edited at its
                // caret.
                String source = spane.getSelectedText();
                boolean replace;
                if (source == null) {
                    replace = true;
                    Document doc = spane.getDocument();
                    try {
                        source = doc.getText(0, doc.getLength());
                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    replace = false;
                    int start = spane.getSelectionStart();
                    int end = spane.getSelectionEnd();
                    Document doc = spane.getDocument();
                    try {
                        // The selected range is read back from the document model using the
                        // selection offsets.
                        source = doc.getText(start, end - start);
                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }
                }
                // An empty source leaves the target untouched.
                if (source.length() > 0) {
                    // A target selection is always deleted first, whatever replace is. Otherwise
                    // replace mode clears the whole target. For example, target 'abc' with 'b'
                    // selected and source selection 'XY' ends as 'aXYc', because the caret sits
                    // where the selection was removed.
                    if (tpane.getSelectedText() != null) {
                        int start = tpane.getSelectionStart();
                        int end = tpane.getSelectionEnd();
                        try {
                            tpane.getDocument().remove(start, end - start);
                        } catch (BadLocationException ex) {
                            Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else if (replace) {
                        int len = tpane.getDocument().getLength();
                        if (len > 0) {
                            try {
                                tpane.getDocument().remove(0, len);
                            } catch (BadLocationException ex) {
                                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                    // The undo handler is told to break the compound edit before the insertion.
                    topui.getTargetView().getUndoHandler().compoundEditBreak(true);
                    // The text is inserted at the current caret; after a full clear this is offset
                    // 0.
                    int pos = tpane.getCaretPosition();
                    try {
                        tpane.getDocument().insertString(pos, source, null);
                        if (replace) {
                            // In replace mode the caret returns to the start of the new target.
                            // Focus moves to the target in both modes.
                            tpane.setCaretPosition(0);
                        }
                        tpane.requestFocusInWindow();
                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * getWorkflowManager
     *
     * @return wf manager.
     */
    public WorkflowManager getWorkflowManager() {
        return manager;
    }

    /**
     * Splits segment in to two segments based on the current caret position in
     * source and target.
     *
     */
    public void splitTU() {
        // Splitting needs an active workflow positioned on a segment, with a position other than
        // -1.
        Workflow proc = manager.getWorkflow();
        if (proc != null && proc.getCurrentPosition() != -1) {
            // gridView is saved and held at -1 during the split. It is restored on the normal path
            // before the project split, and also in the catch block.
            int i = AppPreferences.gridView;
            try {
                AppPreferences.gridView = -1;
                // The caret offsets cut prefixes of the workflow's source and target.
                // XMLHelper.getSplitPostion turns each prefix into a split position.
                int scaret = topui.getSourcePane().getCaretPosition();
                int tcaret = topui.getTargetPane().getCaretPosition();
                String source = proc.getSource().substring(0, scaret);
                String target = proc.getTarget().substring(0, tcaret);
                scaret = XMLHelper.getSplitPostion(source);
                tcaret = XMLHelper.getSplitPostion(target);
                // noLookup is true only during the forward-and-back round trip of nextSegment then
                // reviewPrevious, which returns to the same segment before its source and target
                // are read again.
                proc.noLookup = true;
                proc.nextSegment();
                manager.reviewPrevious();
                source = proc.getSource();
                target = proc.getTarget();
                // setSplitPostion maps the saved split positions onto the re-read source and
                // target to give the offsets passed to splitSegment.
                scaret = XMLHelper.setSplitPostion(source, scaret);
                tcaret = XMLHelper.setSplitPostion(target, tcaret);
                Project project = topui.getProjectView().getProject();
                // Preferences are restored before splitSegment, so the project split runs with the
                // user's gridView value and lookups enabled.
                AppPreferences.gridView = i;
                proc.noLookup = false;
                if (project != null) {
                    project.splitSegment(scaret, tcaret);
                }
                // With automatic matching on, resetLookup is set on the workflow once the split is
                // done.
                if (AppPreferences.automaticMatching) {
                    proc.resetLookup = true;
                }
            } catch (Exception e) {
                // restore the state and skip the split
                AppPreferences.gridView = i;
                // Any exception, such as a caret beyond the text length in substring, restores
                // gridView and noLookup and abandons the split.
                proc.noLookup = false;
            }
        }
    }

    private void showExportCompleteDialog(File file) {
        // Option order matters: index 0 opens the exported file, 1 opens its parent folder, and 2
        // (OK) or closing the dialog (-1) does nothing. A failure to open is logged rather than
        // shown.
        String[] options = {ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OPEN DOCUMENT"), ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OPEN FOLDER"), ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OK")};
        int i = JOptionPane.showOptionDialog(topui,
                ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EXPORT COMPLETED"),
                "Coffee time!",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                options,
                ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        if (i == 0) {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException ex) {
                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (i == 1) {
            try {
                Desktop.getDesktop().open(file.getParentFile());
            } catch (IOException ex) {
                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    // for projects
    void showProjectExportCompleteDialog(File file) {
        // Only two options. Index 0, labelled as opening the folder, opens file itself, not its
        // parent; OK or closing the dialog does nothing.
        String[] options = {ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OPEN FOLDER"), ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OK")};
        int i = JOptionPane.showOptionDialog(topui,
                ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EXPORT COMPLETED"),
                "Coffee time!",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                options,
                ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        if (i == 0) {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException ex) {
                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
