/*
 * Routes the user's translation navigation commands either to the live Workflow (translation mode)
 * or to Project edit calls (review mode), and drives starting, stopping and autosaving. start()
 * requires a project XLIFF and a current file, ends any running translation, picks a Translatable
 * and launches a new Workflow, which the project receives through initWorkflow. nextSegment,
 * appSegment and delete choose between these two paths using the review flag, whether a Workflow
 * exists, and whether its current position is -1. The static flags are shared across instances,
 * and each suspend flag skips exactly one check before clearing itself. endTranslation drops the
 * Workflow, detaches it from the project and saves.
 */
package linguist;

import java.awt.event.InputEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import linguist.translatables.MSOfficeDocumentReview;
import linguist.xliff.XLIFF;
import linguist.xliff.XliffFile;
import linguist.xliff.XliffWorkflow;

 /**
 * This class wraps around workflow elements.
 */
 
public class WorkflowManager {
    
    private Workflow process;
    private MainView topui;
    private ProjectView prview;
    /**
     * Counts the nextSegment calls since the last autosave; see autoSave().
     */
    private int snumber;
    private boolean review;
    private Timer timer;
    private boolean timerStandby;
    /**
     * When set, the next nextSegment in translation mode skips the tag QA once and clears the
     * flag.
     */
    public static boolean suspendQATagsCheck = false;
    /**
     * When set, the next autosave that is due is skipped once and the flag is cleared.
     */
    public static boolean suspendAutosave = false;
    public static boolean workflowStarted;

    public WorkflowManager (MainView topui) {
        snumber = 0;
        review = false;
        this.topui = topui;
        prview = topui.getProjectView();
    }
    
    /**
     * Entering review saves the workflow's current context only if it has no segments yet. Leaving
     * review resets any segments it holds.
     */
    public void setReview (boolean rev) {
        review = rev;
        if (review) {
            if (process != null && !process.hasSegments()) process.saveCurrentContext();
        }
        else {
            if (process != null && process.hasSegments()) {
                process.resetSegments();
            }
        }
    }
    
    public boolean isReview () {
        return review;
    }
    
    /**
     * Marks the workflow as started without creating a Workflow. A later nextSegment therefore
     * finds process null and goes to reviewNext.
     */
    void reviewFirst () {
        if (!workflowStarted) {
            workflowStarted = true;
        }
        if (!review) review = true;
        
        Project project = prview.getProject();
        
        project.editFirst();
    }
    
    void reviewCurrent () {
        if (!review) review = true;
        
        Project project = prview.getProject();
        
        project.editCurrent();
    }
    
    /**
     * This method and the other review methods call project methods without a null check, so they
     * require an open project.
     */
    void reviewLast () {
        if (!review) review = true;
        
        Project project = prview.getProject();
        
        project.editLast();
    }
    
    void flashNext () {
        // Each of the project, its XLIFF and the XLIFF workflow may be null, and any null makes
        // the call do nothing.
        Project project = prview.getProject(); // if nothing is open, return
        if (project != null) {
            XLIFF xliff = project.getXLIFF();
            if (xliff != null) {
                XliffWorkflow xflow = xliff.getWorkflow();
                if (xflow != null) {
                    xflow.flashNextTU();
                }
            }
        }
    }

    /**
     * reviewNext, reviewAppend and reviewPrevious differ only in the marker string passed to
     * project.edit.
     */
    void reviewNext () {
        if (!review) review = true;
        
        Project project = prview.getProject();
        
        project.edit("#-1");
    }
    
    void reviewAppend () {
        if (!review) review = true;
        
        Project project = prview.getProject();
        
        project.edit("#-3"); 
    }
    
    /**
     * Before any workflow has started, this redirects to start() instead of navigating.
     */
    void reviewPrevious () {
        if (!workflowStarted) {
            start();
            return;
        }
        if (!review) review = true;
        
        Project project = prview.getProject();
        
        project.edit("#-2");
    }
    
    /**
     * true joins on the source side; false joins on the target side.
     */
    public void joinSegment (boolean source) {
        Project project = prview.getProject(); // if nothing is open, return
        if (project != null) {
            XLIFF xliff = project.getXLIFF();
            if (xliff != null) {
                XliffWorkflow xflow = xliff.getWorkflow();
                if (xflow != null) {
                    if (source) {
                        xflow.joinTUSource();
                    }
                    else {
                        //-- this is the default no matter if in review or not.
                        xflow.joinTUTarget();
                    }
                }
            }
        }
    }

	public void deleteSegment () {
        Project project = prview.getProject(); // if nothing is open, return
        if (project != null) {
            XLIFF xliff = project.getXLIFF();
            if (xliff != null) {
                XliffWorkflow xflow = xliff.getWorkflow();
                if (xflow != null) {
                    xflow.removeTU();
                }
            }
        }
	}

    /**
     * workflowStarted is set before the checks, so it is already true when a check returns early
     * through the dialog, createFile or cancelReviewMode. In review mode this call only cancels
     * review and does not start a translation.
     */
    public void start () {
        workflowStarted = true;
    
        Project project = prview.getProject();
        XLIFF xliff = project.getXLIFF();
        if (xliff == null) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NO PROJECT IS CREATED!"));
            return;
        }
        XliffFile pfile = xliff.getCurrentFile();
        if (pfile == null) {
            project.createFile(false);
            return;
        }
        if (review) {
            project.cancelReviewMode();
            return;
        }
        
        endTranslation(); // end any translation already in progress
        workflowStarted = true;
        
        snumber = 0;
        // Fallback order for the Translatable: the project's own, then slot 0 of the resource
        // view, then slot 1.
        Translatable trans1 = project.getTranslatable();
        if (trans1 == null) {
            ResourceView rv = topui.getResourceView();
            Translatable[] translatable = rv.getTranslatable();
            if (translatable[0] != null) trans1 = translatable[0];
            else if (translatable[1] != null) trans1 = translatable[1];
        }
        
        process = new Workflow(topui);
        process.setTranslatable(trans1);
        
        //-- apply the configured segment separator. It may be a custom character 
        xliff.setSegmentSeparator(AppPreferences.segmentSeparator);
        
        // If start fails, the project never receives the workflow, but process still holds the new
        // Workflow.
        boolean s = process.start();
        if (!s) return;
        
        project.initWorkflow(process);
    }
    
    /**
     * Decision order: if not started, start. With no Workflow, go to review navigation. In
     * translation mode, tag QA must pass unless suspended for this one call. A position of -1 or
     * review mode goes to reviewNext; otherwise the Workflow advances. When autosave is enabled,
     * each successful pass counts toward it in either mode.
     */
    void nextSegment () {
        if (!workflowStarted) {
            start();
            return;
        }
        if (process == null) {
            reviewNext();
            return;
        }
        Project project = prview.getProject();

        if (process != null) {
            process.justStarted = false;
            if (project != null && !review) {
                if (!suspendQATagsCheck) {
                    boolean ok = project.checkTagsQA();
                    if (!ok) return;
                }
                else {
                    suspendQATagsCheck = false;
                }
            }
            if (process.getCurrentPosition() == -1) {
                reviewNext();
            }
            else if (!review) {
                process.nextSegment();
            }
            else {
                reviewNext();
            }

            if (AppPreferences.autosave > 0) autoSave();
        }

    }
    
    void skipSegmentInProgress () {
        if (!workflowStarted) {
            return;
        }
        if (process != null) {
            process.justStarted = false;
            process.align();
        }
    }
    
    /**
     * Uses the Workflow only when project mode is 3, a Workflow exists and its position is not -1;
     * otherwise it appends through review. With Ctrl held nothing happens. Otherwise translation
     * mode appends through the Workflow and review mode joins source segments.
     */
    void appSegment (int m, boolean timer) {
        Project project = prview.getProject();
        boolean clipboard = false;
        if (project.mode == 3 && process != null && process.getCurrentPosition() != -1) clipboard = true;
        if (!clipboard) {
            reviewAppend();
            return;
        }
        boolean alignReview = review;
        // Example: with m = CTRL_MASK | SHIFT_MASK, the masked value equals CTRL_MASK, so the
        // append is skipped.
        if (process != null && (m & InputEvent.CTRL_MASK) != InputEvent.CTRL_MASK) {
            if (!alignReview) {
                process.appSegment();
                alignReview = review;
            }
            else {
                joinSegment(true);
            }
        }
    }
    
    /**
     * With no live segment, the translation unit is deleted. Otherwise translation mode only skips
     * and realigns the segment in progress, while review mode deletes the unit.
     */
    void delete () {
        if (process == null || process.getCurrentPosition() == -1){
            deleteSegment();
            return;
        }
        if (process != null) {
            if (!review) skipSegmentInProgress();
            else deleteSegment();
        }
    }
    
    /**
     * Example with autosave = 5: calls 1 to 4 only count, and call 5 saves and resets to 0. If
     * suspendAutosave is set at call 5, the save is skipped and the flag cleared while snumber
     * stays 5, so call 6 (6 >= 5) saves.
     */
    private void autoSave () {
        snumber++;
        if (snumber >= AppPreferences.autosave) {
            if (!suspendAutosave) {
                prview.saveProject();
                snumber = 0;
            }
            else suspendAutosave = false;
        }
    }
    
    public int getAutosaveStatus () {
        return snumber;
    }
    
    public void setAutoSaveStatus (int status) {
        snumber = status;
    }
    
    /**
     * Returns true only when a Workflow exists. Otherwise it offers to start a translation through
     * the workflow view and returns false even if the user accepts.
     */
    boolean previewTransDocument (String path) {
        if (process != null) {
            process.previewSegments(path);
            return true;
        }
        else {
            String title = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("START TRANSLATION");
            int n = JOptionPane.showConfirmDialog(
                topui, title,
                ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION IS NOT STARTED!"),
                                                        JOptionPane.OK_CANCEL_OPTION);
            if (n == JOptionPane.OK_OPTION) {
                topui.getWorkflowView().start();
            }
        }
        return false;
    }
    
    /**
     * Same flow as previewTransDocument, but with a Workflow it returns that Workflow's own
     * result.
     */
    boolean previewTransDocumentWithNotes (String path) {
        if (process != null) {
            return process.previewSegmentsWithNotes(path);
        }
        else {
            String title = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("START TRANSLATION");
            int n = JOptionPane.showConfirmDialog(
                topui, title,
                ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION IS NOT STARTED!"),
                                                        JOptionPane.OK_CANCEL_OPTION);
            if (n == JOptionPane.OK_OPTION) {
                topui.getWorkflowView().start();
            }
        }
        return false;
    }
    
    /**
     * Imports only when the project has no XLIFF or its XLIFF is marked isCrackerXLIFF. A missing
     * file returns false.
     */
    boolean importSegmentsFromWord (String path) {
        Project project = topui.getProjectView().getProject();
        XLIFF xliff = project.getXLIFF();
        if (xliff == null || xliff.isCrackerXLIFF) {
            MSOfficeDocumentReview res = new MSOfficeDocumentReview();
            res.setMainView(topui);
            File file = new File(path);
            if (file.exists()) {
                res.loadFile(file, "", "UTF-8", null);
                boolean b = res.importToProject(project);
                return b;
            }
        }
        return false;
    }
    
    /**
     * Exports through the review.docx layout under the package path, and returns false if that
     * layout file does not exist.
     */
    boolean exportSegmentsToWord (String path, boolean notes) {
        Project project = topui.getProjectView().getProject();
        MSOfficeDocumentReview res = new MSOfficeDocumentReview();
        res.setMainView(topui);
        // Use the prepared Word layout file to export for review
            String lpath = AppPreferences.packagePath + "layouts/external/review.docx";
            File file = new File(lpath);
            if (file.exists()) {
                res.loadFile(file, "", "UTF-8", null);
                boolean b = res.exportForReview(project, path, notes);
                return b;
            }
        return false;
    }
    
    /**
     * Returns true when nothing is running, or when the user answers Yes and the translation is
     * ended. No, or closing the dialog, falls to the default branch and returns false.
     */
    public boolean stopTranslation () {
        if (process == null) return true;
        int value = JOptionPane.showConfirmDialog(
                    topui,
                    ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("STOP CURRENT TRANSLATION?"),
                    "CafeTran",
                    JOptionPane.YES_NO_OPTION
        );

        switch (value) {
        case JOptionPane.YES_OPTION:
            endTranslation();
            return true;
        case JOptionPane.NO_OPTION:
        default:
            return false;
        }
    }

    /**
     * Source and target are cleared while process is still set. Mode 1 also closes the clipboard
     * tab. On the project side, review is cancelled before the workflow is removed and the project
     * saved. The review flag itself is left unchanged here.
     */
    public void endTranslation () {
        if (process == null) return;
        workflowStarted = false;
        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(0);
        process.setSource("", false);
        process.setTarget("");
        int i = process.getMode();
        if (i == 1) {
            String t = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CLIPBOARD");
            topui.getTabView().removeTab(t);
        }
        
        Project project = prview.getProject();
        process = null;
        if (project != null) {
            if (review) project.cancelReviewMode();
            project.removeWorkflow();
            project.saveProject(false);
        }
    }
    
    /**
     * Replaces the Workflow without ending the previous one.
     */
    public void setWorkflow (Workflow proc) {
        process = proc;
    }
    
    public Workflow getWorkflow () {
        return process;
    }

}
