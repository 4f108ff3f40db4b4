/*
 * Drives one shared main window through whole session jobs on the Swing event thread, checking the
 * units, the saved session file, the project pane's text and the window title. The window is built
 * once for all tests. Before each test, the preferences the tests change are reset and a fresh
 * empty session is made in a new temporary folder. Model and view changes go through edt, which
 * runs them on the event thread and waits. waitFor polls for effects that arrive through queued
 * events. Dialogs that block are opened with invokeLater and answered by click from the test
 * thread. AppPreferences fields are static and shared, so tests that set other fields restore them
 * themselves.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import linguist.translatables.MSOfficeDocumentReview;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;
import linguist.xliff.XliffWorkflow;

/**
 * The session jobs through the window's own views: a session made, units added, saved, opened
 * again, stepped through, studied and tested.
 */
class SessionTest {

    static MainView mv;
    ProjectView pv;
    File dir;

    @BeforeAll
    static void window() throws Exception {
        // The resources folder, with a trailing slash, becomes the base path before application
        // and key preferences are loaded.
        AppPreferences.setPaths(new File("resources").getAbsolutePath() + "/");
        AppPreferences.setAppPreferences();
        KeyPreferences.setKeyPreferences();
        // English as first language is what the core vocabulary test depends on.
        AppPreferences.langCode1 = "en";
        // The window and its resource loader are created on the event thread and wired to each
        // other before the session starts.
        SwingUtilities.invokeAndWait(() -> {
            mv = new MainView();
            ResourceLoader rl = new ResourceLoader();
            rl.setTopUI(mv);
            mv.setResourceLoader(rl);
            mv.startSession();
        });
        // Setup is not done until the AI resource has its focus pane, which appears after later
        // queued work.
        waitFor(() -> mv.getResourceView().getAIResource().getFocusPane() != null);
    }

    @BeforeEach
    void newSession() throws Exception {
        // These fields are changed by individual tests; resetting them here keeps one test's
        // settings out of the next, for example the pagesize of 100 the auto-flash test expects to
        // get back.
        AppPreferences.testMode = false;
        AppPreferences.hideColumn = 0;
        AppPreferences.pagesize = 100;
        AppPreferences.autosave = 0;
        // A new folder per test, so the Session.xlf checked by the tests is always the one this
        // test made.
        dir = Files.createTempDirectory("lc").toFile();
        AppPreferences.projectDirectory = dir.getPath();
        pv = mv.getProjectView();
        edt(() -> {
            // The running translation is ended and the old session closed before a new one is
            // made, all in one event-thread call.
            mv.getWorkflowView().getWorkflowManager().endTranslation();
            pv.closeProject();
            pv.newProject();
        });
    }

    /**
     * Blocks until r has run on the event thread; SwingUtilities.invokeAndWait throws if called
     * from the event thread itself, so this is only for the test thread.
     */
    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Each round first runs an empty task on the event thread so queued updates get done, then
     * checks c on the test thread; 100 rounds with 50 ms pauses give roughly five seconds before
     * the test fails.
     */
    static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 100; i++) {
            edt(() -> { });
            if (c.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    Project project() {
        return pv.getProject();
    }

    /**
     * Only the units of the XLIFF's current file are counted.
     */
    List units() {
        return project().getXLIFF().getCurrentFile().getBody().getTransUnits();
    }

    String paneText() throws Exception {
        JTextPane p = pv.getProjectPane();
        return p.getDocument().getText(0, p.getDocument().getLength());
    }

    /**
     * Source text of the unit the workflow is checking, or null when there is no XLIFF, no
     * workflow or no such unit.
     */
    String current() {
        XLIFF x = project().getXLIFF();
        XLIFFUnit tu = x == null || x.getWorkflow() == null ? null : x.getWorkflow().getCheckTransUnit();
        return tu == null ? null : tu.getSourceText();
    }

    /**
     * Each newline-separated line becomes its own unit, so "one\ntwo\nthree" gives three units.
     */
    void add(String lines) throws Exception {
        edt(() -> project().addContent(lines));
    }

    void next() throws Exception {
        edt(() -> mv.getWorkflowView().getWorkflowManager().nextSegment());
    }

    /** Types the lines in the target pane, Learn, OK in the "Add to Memory" check list. */
    void learn(String lines) throws Exception {
        // The count before learning lets the wait below tell when the new units have arrived.
        int n = units().size();
        edt(() -> mv.getTargetPane().setText(lines));
        // Queued rather than waited for: learn brings up the check list, whose OK button click
        // presses from this thread.
        SwingUtilities.invokeLater(() -> mv.getTargetView().learn());
        click("OK");
        waitFor(() -> units().size() > n);
    }

    /** Closes the session and opens the one at path, as Session ▸ Open Session… does. */
    void open(String path) throws Exception {
        // Same closing steps as newSession; loadProject then reads whatever path currentProject
        // names.
        edt(() -> {
            mv.getWorkflowView().getWorkflowManager().endTranslation();
            pv.closeProject();
            AppPreferences.currentProject = path;
            pv.loadProject();
        });
    }

    /** A review document that cannot be written (its path is a folder) is reported as failed. */
    @Test
    void reviewExportThatCannotBeWrittenFails() throws Exception {
        // A minimal Word layout: a zip holding only word/document.xml with an empty body, enough
        // for loadFile to read.
        File layout = new File(dir, "review.docx");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(layout))) {
            z.putNextEntry(new ZipEntry("word/document.xml"));
            z.write("<w:document><w:body><w:sectPr/></w:body></w:document>".getBytes());
        }
        MSOfficeDocumentReview review = new MSOfficeDocumentReview();
        review.loadFile(layout, "", "UTF-8", null);
        assertTrue(review.exportForReview(project(), new File(dir, "out.docx").getPath(), false));
        // The second target is the temporary folder itself, so writing there cannot succeed and
        // the export returns false.
        assertFalse(review.exportForReview(project(), dir.getPath(), false));
    }

    @Test
    void newSessionIsAnEmptySessionFile() throws Exception {
        assertTrue(new File(dir, "Session.xlf").exists());
        assertEquals("", paneText().trim());
        // The title changes through later events, so it is polled rather than asserted at once.
        waitFor(() -> mv.getTitle().contains("Session"));
    }

    @Test
    void addToMemoryMakesSavedAndShownUnits() throws Exception {
        // The blank line between the phrases makes no unit of its own: two units result.
        learn("good morning\n\nthank you");
        assertEquals(2, units().size());
        // The file on disk already holds both phrases, so learning saves the session.
        String saved = Files.readString(new File(dir, "Session.xlf").toPath());
        assertTrue(saved.contains("good morning") && saved.contains("thank you"));
        assertTrue(paneText().contains("thank you"));
        // the learned text leaves the target pane; the first new unit is the unit in work
        assertEquals("", mv.getTargetPane().getText());
        assertEquals("good morning", current());
        // Learning again makes the newest learned unit the one in work.
        learn("good night");
        assertEquals("good night", current());
        // Next with an empty target pane writes no target text into any unit.
        next();
        for (Object o : units()) {
            assertEquals("", ((XLIFFUnit) o).getTargetText());
        }
    }

    @Test
    void savedSessionOpensAgainTheSame() throws Exception {
        add("one\ntwo\nthree");
        // Target and context are set on the model directly; only the save runs on the event
        // thread.
        XLIFFUnit two = (XLIFFUnit) units().get(1);
        two.getTarget().setContent(0, "zwei");
        two.addContext("user", "how do I say two?");
        edt(() -> {
            // With last ID "1" the reopened session resumes at the second unit, which the wait
            // below checks.
            project().getXLIFF().setLastID("1");
            project().saveProject(false);
        });
        String path = project().getProjectPath();
        open(path);
        waitFor(() -> "two".equals(current()));
        assertEquals(3, units().size());
        XLIFFUnit again = (XLIFFUnit) units().get(1);
        assertEquals("zwei", again.getTargetText());
        assertTrue(again.getContext().contains("how do I say two?"));
        assertTrue(mv.getTitle().contains("Session.xlf"));
        assertTrue(paneText().contains("zwei"));

        // a file that is no XML opens nothing, and the closed session's name leaves the title
        File broken = new File(dir, "broken.xlf");
        Files.writeString(broken.toPath(), "no XML");
        open(broken.getPath());
        assertEquals(AppPreferences.CTTitle, mv.getTitle());

        // a name that doesn't exist: a new session file in the session folder
        AppPreferences.projectLocationDir = new File(dir, "new").getPath();
        open(new File(dir, "Missing.xlf").getPath());
        AppPreferences.projectLocationDir = "";
        assertTrue(new File(dir, "new/Session.xlf").exists());
        assertEquals(0, units().size());
        waitFor(() -> mv.getTitle().contains("Session"));
    }

    /** B2, B6: the unit a session resumes at takes what is typed for it at the first Next. */
    @Test
    void resumedUnitKeepsWhatIsTypedForIt() throws Exception {
        // Three units, last ID "1", then save and reopen: the session resumes at "zwei".
        add("eins\nzwei\ndrei");
        edt(() -> {
            project().getXLIFF().setLastID("1");
            project().saveProject(false);
        });
        open(project().getProjectPath());
        waitFor(() -> "zwei".equals(current()));
        // Text typed for the resumed unit is stored into unit two at the first Next, and the
        // workflow moves on to "drei".
        edt(() -> mv.getTargetPane().setText("two"));
        next();
        assertEquals("two", ((XLIFFUnit) units().get(1)).getTargetText());
        assertEquals("drei", current());
    }

    @Test
    void nextPreviousReviewAndRemove() throws Exception {
        // Trace: one, Next to two, review back to one in review mode, Next to two, leave review,
        // remove two; two units remain and three is in work.
        add("one\ntwo\nthree");
        assertEquals("one", current());
        next();
        assertEquals("two", current());
        edt(() -> mv.getWorkflowView().getWorkflowManager().reviewPrevious());
        assertTrue(mv.getWorkflowView().getWorkflowManager().isReview());
        assertEquals("one", current());
        next();
        assertEquals("two", current());
        edt(() -> project().cancelReviewMode());
        assertFalse(mv.getWorkflowView().getWorkflowManager().isReview());
        edt(() -> project().getXLIFF().getWorkflow().removeTU());
        assertEquals(2, units().size());
        assertEquals("three", current());
    }

    @Test
    void joinPutsTheNextPhraseIntoTheOneInView() throws Exception {
        add("good\nmorning\nfriend");
        // The join command merges the phrase in view with the next one: three units become two,
        // and "good" plus "morning" is in work.
        edt(() -> project().edit("#-3"));
        assertEquals(2, units().size());
        assertEquals("good morning", current());
    }

    @Test
    void memoryPaneLinksOpenUnitsAndShowTooltips() throws Exception {
        add("one\ntwo");
        JTextPane pane = pv.getProjectPane();
        // The pane's first hyperlink listener is called directly with made-up events on the event
        // thread, with no mouse involved.
        HyperlinkListener l = pane.getHyperlinkListeners()[0];
        AppPreferences.hideColumn = 2;
        // With hideColumn 2, entering link "#1" shows a tooltip holding "two", the second unit's
        // source.
        edt(() -> l.hyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ENTERED, null, "#1")));
        assertTrue(pane.getToolTipText().contains("two"));
        edt(() -> l.hyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.EXITED, null, "#1")));
        // a web link is no unit: no tooltip and no failure
        edt(() -> l.hyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ENTERED, null, "http://localhost/")));
        assertNull(pane.getToolTipText());
        // Activating "#1" makes the second unit the one in work, which may happen after queued
        // events, hence the wait.
        edt(() -> l.hyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, "#1")));
        waitFor(() -> "two".equals(current()));
    }

    @Test
    void translatedUnitsAreCountedAndPriced() throws Exception {
        // Billing of 10 EUR per 100 words: "guten Morgen" is 2 words, 2 × 10 / 100 = 0.2 EUR, both
        // shown in the title.
        AppPreferences.billing = "100 words 10 EUR";
        add("good morning\nthank you");
        edt(() -> mv.getTargetPane().setText("guten Morgen"));
        next();
        assertEquals("guten Morgen", ((XLIFFUnit) units().get(0)).getTargetText());
        assertTrue(mv.getTitle().contains("2 Words"), mv.getTitle());
        assertTrue(mv.getTitle().contains("0.2 EUR"), mv.getTitle());
    }

    /** B8: an ideograph outside the Basic Multilingual Plane is a word of its own. */
    @Test
    void ideographsOutsideTheBasicPlaneAreCountedAsWords() throws Exception {
        // langCode2 is static, so it is saved here and restored in finally even if an assertion
        // fails.
        String lang = AppPreferences.langCode2;
        AppPreferences.langCode2 = "zh";
        try {
            add("good morning\nthank you");
            // Four chars forming two code points, each counted as one word, giving "2 Words".
            edt(() -> mv.getTargetPane().setText("\uD840\uDC00\uD840\uDC01"));
            next();
            assertTrue(mv.getTitle().contains("2 Words"), mv.getTitle());
        } finally {
            AppPreferences.langCode2 = lang;
        }
    }

    @Test
    void autoFlashShowsOneUnitAndPausesWithTheHiddenText() throws Exception {
        // The first unit's target is set directly; with hideColumn 1 target text is hidden, as
        // hiddenColumnsLeaveTheOtherLanguage shows.
        add("one\ntwo");
        ((XLIFFUnit) units().get(0)).getTarget().setContent(0, "eins");
        AppPreferences.hideColumn = 1;
        AppPreferences.autoFlashDuration = 200;
        edt(() -> pv.startAutoFlash());
        // Starting auto-flash sets the page size to one unit; stopping sets it back to 100.
        assertEquals(1, AppPreferences.pagesize);
        // Flashing has begun once the pane no longer shows both units together.
        waitFor(() -> !(paneText().contains("one") && paneText().contains("two")));
        // Stop and start again, then pause: the paused tooltip must not hold "one".
        edt(() -> {
            pv.stopAutoFlash();
            pv.startAutoFlash();
            pv.pauseAutoLearning();
        });
        String tip = pv.getProjectPane().getToolTipText();
        assertTrue(tip == null || !tip.contains("one"));
        edt(() -> pv.stopAutoFlash());
        assertEquals(100, AppPreferences.pagesize);
        assertTrue(paneText().contains("two"));
    }

    @Test
    void autoScrollGlidesDown() throws Exception {
        // Sixty units make the pane tall enough to scroll.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            sb.append("phrase ").append(i).append('\n');
        }
        add(sb.toString());
        AppPreferences.autoScrollDuration = 500;
        edt(() -> pv.scrollToTop());
        // The pause after scrolling to the top lets the pane settle, so any later offset comes
        // from auto-scroll.
        Thread.sleep(200);
        edt(() -> pv.startAutoScroll());
        // After 400 ms of a 500 ms glide the visible area has moved below the top (y > 0);
        // stopping clears the static autoscrolling flag.
        Thread.sleep(400);
        int[] y = new int[1];
        edt(() -> {
            y[0] = pv.getProjectPane().getVisibleRect().y;
            pv.stopAutoScroll();
        });
        assertTrue(y[0] > 0);
        assertFalse(ProjectView.autoscrolling);
    }

    @Test
    void hiddenColumnsLeaveTheOtherLanguage() throws Exception {
        add("house");
        ((XLIFFUnit) units().get(0)).getTarget().setContent(0, "Haus");
        // hideColumn 1 hides the target column and 2 the source; refreshView redraws the pane with
        // the new setting.
        AppPreferences.hideColumn = 1;
        edt(() -> project().refreshView());
        assertTrue(paneText().contains("house") && !paneText().contains("Haus"));
        AppPreferences.hideColumn = 2;
        edt(() -> project().refreshView());
        assertTrue(paneText().contains("Haus") && !paneText().contains("house"));
    }

    /**
     * Answers the unit in work: the typed text is checked with answer status 1, the wait lets the
     * check finish, then status 0 and another Next move on.
     */
    void answer(String text) throws Exception {
        edt(() -> {
            mv.getTargetPane().setText(text);
            project().setAnswerStatus(1);
        });
        next();
        XliffWorkflow flow = project().getXLIFF().getWorkflow();
        waitFor(() -> !flow.checkInProgress());
        edt(() -> project().setAnswerStatus(0));
        next();
    }

    @Test
    void activationTestScoresAndSummarises() throws Exception {
        // The licence activation level opens the test gate; it is set back to 0 at the end.
        AppPreferences.licenseActivation = 1;
        add("house\ntree");
        ((XLIFFUnit) units().get(0)).getTarget().setContent(0, "Haus");
        ((XLIFFUnit) units().get(1)).getTarget().setContent(0, "Baum");
        // Test type 1 shows the targets and hides the sources: the learner sees "Haus" and answers
        // in the source language.
        edt(() -> project().newTest(1));
        assertTrue(AppPreferences.testMode);
        assertTrue(paneText().contains("Activation Test") && paneText().contains("Haus"));
        assertFalse(paneText().contains("house"));
        // A right answer sets state 2 and moves on to "tree".
        answer("house");
        assertEquals(2, ((XLIFFUnit) units().get(0)).getState());
        assertEquals("tree", current());
        // A wrong answer sets state 3 and keeps "tree" in work.
        answer("bush");
        assertEquals(3, ((XLIFFUnit) units().get(1)).getState());
        assertEquals("tree", current());
        answer("tree");
        assertTrue(AppPreferences.testEnd);
        // One of two units was right at the first try: 50%.
        assertTrue(paneText().contains("50%"), paneText());
        // Removing correct answers leaves only the missed unit and ends test mode.
        edt(() -> project().removeCorrectAnswers());
        assertEquals(1, units().size());
        assertFalse(AppPreferences.testMode);
        AppPreferences.licenseActivation = 0;
    }

    @Test
    void testsStayBehindTheLicenceGate() throws Exception {
        // With activation 0 the test is refused, and the preset approval and state must survive
        // untouched.
        AppPreferences.licenseActivation = 0;
        add("house");
        XLIFFUnit tu = (XLIFFUnit) units().get(0);
        tu.setAttribute("approved", "yes");
        tu.setState(2);
        edt(() -> project().newTest(2));
        assertFalse(AppPreferences.testMode);
        // a refused test leaves the units' test results alone
        assertEquals("yes", tu.getAttribute("approved"));
        assertEquals(2, tu.getState());
    }

    /** Clicks the showing button whose name or text is the given one. */
    static void click(String label) throws Exception {
        // One-element array so the lambda can hand back the button it found.
        AbstractButton[] found = new AbstractButton[1];
        // Searches every showing window for a showing button whose name or text matches, retrying
        // until the dialog appears or waitFor gives up.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && (found[0] = MainWindowTest.find(w, AbstractButton.class, b -> b.isShowing()
                        && (label.equals(b.getName()) || label.equals(b.getText())))) != null) {
                    return true;
                }
            }
            return false;
        });
        // Queued, so a dialog the click opens cannot block the test thread.
        SwingUtilities.invokeLater(found[0]::doClick);
    }

    /** C4: with English as the first language, a core vocabulary list goes to the "Add to Memory" check list. */
    @Test
    void coreVocabularyInEnglishIsAddedToTheMemory() throws Exception {
        // The action opens a dialog, so it is queued; the list entry is clicked, then OK.
        SwingUtilities.invokeLater(() -> pv.coreVocabularyAction.actionPerformed(null));
        click("Demonstrative Pronouns");
        click("OK");
        // The chosen list adds four units; the fourth is "those houses".
        waitFor(() -> units().size() == 4);
        assertEquals("those houses", ((XLIFFUnit) units().get(3)).getSourceText());
    }
}
