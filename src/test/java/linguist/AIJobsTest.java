/*
 * Drives the window's AI features end to end through its own Swing components and the Focus web
 * page, and checks the results in the session's units, the speech files and the Focus text. One
 * MainView is built once on the event thread for the whole class. Before each test the licence
 * gate is opened, the chat preferences that tests change are reset, any running chat is awaited
 * and the live translation is ended; after each test the gate is closed. The helpers run code on
 * the event thread and wait for it, poll a condition with a time limit, and search the showing
 * windows owned by the main window for components that match a predicate.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import linguist.ai.AIResource;
import linguist.browser.Helpers;
import linguist.vocabulary.Core;
import linguist.xliff.XLIFFUnit;

/**
 * The AI jobs through the window's own views, against the stand-ins of stubs/services.py and
 * stubs/sound (started by .ci/run). Each test begins behind the licence gate.
 */
class AIJobsTest {

    static MainView mv;
    static AIResource ai;

    @BeforeAll
    static void window() throws Exception {
        // An unset OPENAI_BASE_URL skips every test in the class instead of failing it.
        assumeTrue(System.getenv("OPENAI_BASE_URL") != null, "stand-ins not started (.ci/run)");
        AppPreferences.setPaths(new File("resources").getAbsolutePath() + "/");
        AppPreferences.setAppPreferences();
        KeyPreferences.setKeyPreferences();
        // the folder the speech files go to
        AppPreferences.projectDirectory = Files.createTempDirectory("ai").toString();
        // The window is built and the session started on the event thread; invokeAndWait returns
        // only after mv is set, so the next line can read it.
        edt(() -> {
            mv = new MainView();
            ResourceLoader rl = new ResourceLoader();
            rl.setTopUI(mv);
            mv.setResourceLoader(rl);
            mv.startSession();
        });
        ai = mv.getResourceView().getAIResource();
        // the empty chat page is in the Focus tab
        waitFor(() -> ai.getFocusPane() != null && "Markdown with Math".equals(Helpers.doTask(
                () -> ai.getFocusPane().getWebPane().getBrowser().getEngine().getTitle())));
    }

    @BeforeEach
    void gate() throws Exception {
        // The preferences are static and shared by all tests, so each field that a test changes
        // (key, model, system prompt) is set back here.
        AppPreferences.licenseActivation = 1;
        AppPreferences.chatGPTAPIKey = "sk-test";
        AppPreferences.chatGPTAPIKeyTrail = "";
        AppPreferences.chatGPTModel = "gpt-4o-mini";
        AppPreferences.chatGPTPromptSystem = "";
        AppPreferences.chatGPTPause = false;
        AppPreferences.speakTTS = 3;
        // A chat still running from the previous test is awaited before this test starts and reads
        // the Focus text.
        waitFor(() -> !ai.isChatInProgress());
        // no live segment: a failed request would move to the next one and reload the Focus page
        edt(() -> mv.getWorkflowView().getWorkflowManager().endTranslation());
    }

    @AfterEach
    void closeGate() {
        // Closing the gate afterwards leaves it shut between tests;
        // gateClosedSaysLicenceNotActivated also sets it to 0 itself.
        AppPreferences.licenseActivation = 0;
    }

    @AfterAll
    static void close() throws Exception {
        if (mv != null) {
            edt(mv::dispose);
        }
    }

    static void edt(Runnable r) throws Exception {
        // Blocks until r has run on the event dispatch thread, so a call made from that thread
        // itself would throw.
        SwingUtilities.invokeAndWait(r);
    }

    static void waitFor(Callable<Boolean> c) throws Exception {
        // Polls up to 300 times at 100 ms, about 30 seconds; the empty event-thread task first
        // lets queued events run, so their effects are visible to c.
        for (int i = 0; i < 300; i++) {
            edt(() -> { });
            if (c.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }


    static <T extends Component> List<T> find(Class<T> type, Predicate<T> p) throws Exception {
        List<T> found = new ArrayList<>();
        edt(() -> {
            for (Window w : Window.getWindows()) {
                // Only showing windows that are the main window, or owned directly by it, are
                // searched.
                if (w.isShowing() && (w == mv || w.getOwner() == mv)) {
                    collect(w, type, p, found);
                }
            }
        });
        return found;
    }

    static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> p, List<T> found) {
        // Depth first, starting with c itself; the children of a match are still searched.
        if (type.isInstance(c) && p.test(type.cast(c))) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                collect(k, type, p, found);
            }
        }
    }

    /** Waits for a showing component and returns it. */
    static <T extends Component> T await(Class<T> type, Predicate<T> p) throws Exception {
        // The lambda can only capture effectively final locals, so each poll puts its result at
        // index 0 of this list, and the last result is returned.
        List<List<T>> box = new ArrayList<>();
        waitFor(() -> {
            box.add(0, find(type, p));
            return !box.get(0).isEmpty();
        });
        return box.get(0).get(0);
    }

    static JDialog dialog(String title) throws Exception {
        return await(JDialog.class, d -> d.getTitle() != null && d.getTitle().contains(title));
    }

    static AbstractButton button(Container in, String text) {
        List<AbstractButton> found = new ArrayList<>();
        // The search ignores whether components are showing, and get(0) throws when no button has
        // exactly this text.
        collect(in, AbstractButton.class, b -> text.equals(b.getText()), found);
        return found.get(0);
    }

    /** A new session holding the phrases, its first unit current. */
    static XLIFFUnit session(String phrases) throws Exception {
        ProjectView pv = mv.getProjectView();
        edt(() -> {
            // The translation is ended before the project is replaced, and nextSegment then makes
            // the first unit of the new content current; the unit is read after the event-thread
            // task has finished.
            mv.getWorkflowView().getWorkflowManager().endTranslation();
            pv.closeProject();
            pv.newProject();
            pv.getProject().addContent(phrases);
            mv.getWorkflowView().getWorkflowManager().nextSegment();
        });
        return pv.getProject().getXLIFF().getWorkflow().getCheckTransUnit();
    }

    /** The speech files of the AI service, kept in the project folder. */
    static File[] speechFiles() {
        return new File(AppPreferences.projectDirectory).listFiles((d, n) -> n.startsWith("speech") && n.endsWith(".mp3"));
    }

    static void waitForSpeech(int count) throws Exception {
        // The file count must match and every file must be over 1000 bytes, so a file that is
        // still being written is not counted.
        waitFor(() -> speechFiles().length == count
                && java.util.Arrays.stream(speechFiles()).allMatch(f -> f.length() > 1000));
    }

    static String focusText() {
        // Reads the visible text of the Focus page, or an empty string while it has no body.
        String s = Helpers.doTask(() -> (String) ai.getFocusPane().getWebPane().getBrowser().getEngine()
                .executeScript("document.body ? document.body.innerText : ''"));
        return s == null ? "" : s;
    }

    static void waitForFocus(String text) throws Exception {
        try {
            waitFor(() -> focusText().contains(text));
        } catch (AssertionError e) {
            // On a time-out the failure shows the Focus text that appeared instead.
            fail("Focus: " + focusText());
        }
    }

    @Test
    void chatFromTheTargetPaneIsShownAndKeptInTheUnit() throws Exception {
        XLIFFUnit unit = session("good morning");
        edt(() -> {
            mv.getTargetPane().setText("How are you today?");
            // Enter pressed in the target pane sends its text to the chat; afterwards the pane
            // must be empty and the unit's first context group must hold the question as context 0
            // and the reply as context 1.
            mv.getTargetPane().dispatchEvent(new KeyEvent(mv.getTargetPane(), KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        });
        waitForFocus("You asked: How are you today?");
        assertEquals("", mv.getTargetPane().getText());
        waitFor(() -> !unit.getContextGroups().isEmpty());
        List contexts = ((linguist.xliff.ContextGroup) unit.getContextGroups().get(0)).getContexts();
        assertEquals("How are you today?", ((DefaultXMLElement) contexts.get(0)).getContent(0));
        assertTrue(((String) ((DefaultXMLElement) contexts.get(1)).getContent(0)).contains("You asked:"));
    }

    @Test
    void promptButtonSendsThePhraseAndEditPromptsChangesIt() throws Exception {
        edt(() -> mv.showOptions());
        JCheckBox edit = await(JCheckBox.class, b -> "Edit prompts".equals(b.getText()));
        edt(() -> edit.setSelected(true));
        waitForFocus("The languages in the prompts");
        AbstractButton first = await(AbstractButton.class, b -> "0".equals(b.getActionCommand())
                && SwingUtilities.isDescendingFrom(b, mv.getToolBarsPanel()));
        // The click is queued instead of awaited, so the prompt editor it opens can be found and
        // used while it is showing.
        SwingUtilities.invokeLater(first::doClick);
        JDialog editor = await(JDialog.class, d -> d instanceof PromptEditor);
        edt(() -> {
            List<JTextPane> panes = new ArrayList<>();
            collect(editor, JTextPane.class, t -> true, panes);
            panes.get(0).setText("Say *hello* in {2}");
        });
        AbstractButton ok = button(editor, java.util.ResourceBundle.getBundle("linguist/Bundle").getString("OK"));
        edt(ok::doClick);
        // After OK the first prompt button shows "Hello", and the edited text is stored as
        // chatGPTPromptM0.
        waitFor(() -> "Hello".equals(first.getText()));
        assertEquals("Say *hello* in {2}", AppPreferences.chatGPTPromptM0);
        edt(() -> {
            edit.setSelected(false);
            mv.showOptions();
            mv.getTargetPane().setText("good evening");
            first.doClick();
        });
        // With editing off, the prompt is sent with {2} filled by the second language and the
        // target text added, so "Say *hello* in {2}" and "good evening" arrive as "Say hello in
        // <language> good evening".
        waitForFocus("You asked: Say hello in " + mv.getSecondLanguage() + " good evening");
    }

    /** D3: a phrase copied in another program goes to the AI, whose reply stays the unit's target after Next. */
    @Test
    void automaticPromptOnCopyBecomesTheTarget() throws Exception {
        // chatGPTAction is set back to 0 only when the test gets to its end.
        AppPreferences.chatGPTAction = 1;
        AppPreferences.chatGPTDefaultPrompt = 1;
        AppPreferences.inputMethod = 0;
        XLIFFUnit unit = session("good night");
        MainWindowTest.copyInOtherProgram("Guten Morgen");
        // The target must contain "Morgen" but differ from the copied text, so that the copy
        // itself is not taken for the reply.
        waitFor(() -> unit.getTargetText().contains("Morgen") && !unit.getTargetText().equals("Guten Morgen"));
        String reply = unit.getTargetText();
        edt(() -> mv.getWorkflowView().getWorkflowManager().nextSegment());
        // Moving to the next segment must leave the reply as the unit's target.
        assertEquals(reply, unit.getTargetText());
        AppPreferences.chatGPTAction = 0;
    }

    @Test
    void speakToAIRecordsTheMicrophoneAndShowsTheReply() throws Exception {
        AppPreferences.chatGPTDefaultPrompt = -1;
        // The button is found by its tooltip; the Focus page must show the audio input and then
        // the reply.
        AbstractButton speak = await(AbstractButton.class, b -> "Speak to AI".equals(b.getToolTipText()));
        edt(speak::doClick);
        waitForFocus("Audio input");
        waitForFocus("I heard");
    }

    @Test
    void voiceButtonSpeaksThroughTheAIService() throws Exception {
        // With Polly stopped the Voice button speaks through the AI service, so exactly one new
        // speech file is awaited.
        AppPreferences.ttsPollyStopped = true;
        int spoken = speechFiles().length;
        AbstractButton voice = await(AbstractButton.class, b -> "Voice".equals(b.getText()));
        edt(() -> {
            mv.getTargetPane().setText("thank you very much");
            mv.getTargetPane().selectAll();
            mv.setFocusedTextComponent(mv.getTargetPane());
            voice.doClick();
        });
        waitForSpeech(spoken + 1);
    }

    @Test
    void pollyListsVoicesSwitchesEngineAndSpeaks() throws Exception {
        AppPreferences.amazonAPIAccessKey = "test-access";
        AppPreferences.amazonAPISecretKey = "test-secret";
        AppPreferences.amazonPollyEngine = 0;
        AppPreferences.amazonPollyVoice = 0;
        AppPreferences.ttsPollyStopped = false;
        edt(() -> mv.getResourceView().setAmazonTTSService(1));
        // The voice list is recognised by its 30 entries, and the engine list by its two entries
        // with "Neural" second.
        JComboBox voices = await(JComboBox.class, c -> c.getItemCount() == 30);
        assertEquals("US English: Joanna, Female", voices.getSelectedItem());
        JComboBox engine = await(JComboBox.class, c -> c.getItemCount() == 2 && "Neural".equals(c.getItemAt(1)));
        edt(() -> engine.setSelectedIndex(1));
        waitFor(() -> voices.getItemCount() == 16);
        // Switching to the second engine reloads 16 voices and moves the stored voice to index 13.
        assertEquals(13, AppPreferences.amazonPollyVoice);
        // A voice index of 99 is past the 16 entries, so speaking shows an "out of bounds" status;
        // with 13 restored the status is cleared.
        AppPreferences.amazonPollyVoice = 99;
        edt(() -> mv.getResourceView().speak("Guten Tag"));
        JLabel status = await(JLabel.class, l -> l.getText() != null && l.getText().contains("out of bounds"));
        AppPreferences.amazonPollyVoice = 13;
        edt(() -> mv.getResourceView().speak("Guten Tag"));
        waitFor(() -> status.getText().isEmpty());
        // Stop: the AI service speaks instead
        int spoken = speechFiles().length;
        JCheckBox stop = await(JCheckBox.class, b -> "Stop".equals(b.getText()));
        edt(() -> {
            stop.doClick();
            mv.getResourceView().speak("Guten Abend");
        });
        assertTrue(AppPreferences.ttsPollyStopped);
        waitForSpeech(spoken + 1);
        // an engine switch whose voice request fails shows the error and no voices of the old engine
        AppPreferences.amazonAPIAccessKey = "";
        edt(() -> engine.setSelectedIndex(0));
        await(JLabel.class, l -> "Please set the Amazon API access key".equals(l.getText()));
        assertEquals(0, voices.getItemCount());
        AppPreferences.amazonAPIAccessKey = "test-access";
    }

    @Test
    void coreVocabularyListGoesThroughTheAIIntoTheMemory() throws Exception {
        session("hello");
        edt(() -> mv.showOptions());
        // The language list is found as the combo box with over 100 entries.
        JComboBox first = await(JComboBox.class, c -> c.getItemCount() > 100);
        edt(() -> {
            first.setSelectedItem("German");
            mv.showOptions();
        });
        // The dialog call is queued so that it does not block this thread; the empty task lets it
        // start before the dialog is searched for.
        SwingUtilities.invokeLater(() -> new Core(mv).showCoreVocabularyDialog());
        edt(() -> { });
        JDialog core = dialog(" - German");
        edt(() -> button(core, "Demonstrative Pronouns").doClick());
        JDialog add = dialog("Add to Memory");
        assertEquals(4, find(JCheckBox.class, b -> SwingUtilities.isDescendingFrom(b, add)).size());
        edt(() -> button(add, "OK").doClick());
        // The session holds "hello", and the four checked words are added to it, giving five
        // units.
        waitFor(() -> mv.getProjectView().getProject().getXLIFF().getCurrentFile().getBody().getTransUnits().size() == 5);
    }

    @Test
    void gateClosedSaysLicenceNotActivated() throws Exception {
        // With the gate closed the chat must answer with the licence message and never echo the
        // question.
        AppPreferences.licenseActivation = 0;
        edt(() -> ai.promptChat("Are you there?"));
        waitForFocus("license isn");
        assertFalse(focusText().contains("You asked: Are you there?"));
    }

    @Test
    void serviceRefusalIsShownInFocus() throws Exception {
        // An unknown model makes the service refuse the request, and its HTTP 400 error must
        // appear in Focus.
        AppPreferences.chatGPTModel = "no-such-model";
        edt(() -> ai.promptChat("Which model?"));
        waitForFocus("Server returned HTTP response code: 400");
    }

    @Test
    void trialKeyRefusesSpeechOverTheLengthLimit() throws Exception {
        // Only the trial key is set and no characters have been spoken yet; 120 repeats of "word "
        // make 600 characters, which must be refused as too long.
        AppPreferences.chatGPTAPIKey = "";
        AppPreferences.chatGPTAPIKeyTrail = "trial-key";
        AppPreferences.spokenCharacters = 0;
        AppPreferences.ttsLimit = 10000;
        AppPreferences.ttsPollyStopped = true;
        edt(() -> mv.getResourceView().speak("word ".repeat(120)));
        waitForFocus("The selected text is too long to speak.");
    }
}
