/*
 * Runs the application's AI chat panel. It builds a row of ten prompt buttons and a "Focus" web
 * tab that shows the conversation as HTML, and it sends text, voice and speech requests through
 * the api field. Each entry point fills the {1}..{6} placeholders with language names from the
 * main view and picks a system instruction. It stores that instruction and the running transcript
 * in the small contexts map, then calls the api from a SwingWorker so the event thread never
 * blocks. Replies come back through the shared chatResponse field and are rendered from markdown
 * in done(). They are added to the transcript and may be written into the current XLIFF unit.
 * setMainView must run before any method that uses topui, panel1 or focusPane.
 */
package linguist.ai;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import linguist.AppPreferences;
import linguist.DefaultResource;
import linguist.DefaultXMLElement;
import linguist.MainView;
import linguist.PromptEditor;
import linguist.TabView;
import linguist.Workflow;
import linguist.WorkflowView;
import linguist.audio.VoiceCapture;
import linguist.browser.WebResourceFX;
import linguist.ui.BreathingRippleKodoButton;
import linguist.ui.GridPanel;
import linguist.ui.HTMLFormat;
import linguist.xliff.ContextGroup;
import linguist.xliff.XLIFFUnit;

/**
 * Holds one chat session for the whole window. The chatInProgress flag lets only one text or voice
 * request run at a time. The same instance is reused when a new language unit is selected.
 */
public class AIResource extends DefaultResource {

    /**
     * Used by sendVoicePrompt when the chosen button prompt is empty; {1} and {2} become the first
     * and second languages.
     */
    public static String TRANSLATE_VOICE_PROMPT = "Translate this {1} recording into {2}. Output only {2} translation, please.";
    /**
     * System instruction chosen by chat when the filled prompt starts with "Translate" and the
     * preferences hold no system prompt.
     */
    public static String TRANSLATE_INSTRUCTION = "Output only the translation for each language in a new line, with no additional text. Skip the names of the target langauges.";
    /**
     * System instruction for prompts that end in a colon, which chat treats as list requests; it
     * outranks every other system instruction.
     */
    public static String LIST_INSTRUCTION = "Only output the result. No additional text and no translations. Each item start in the new line without numbering items.";
    /**
     * Instruction passed to speech synthesis in talk; {1} is replaced by the first language so the
     * model has a fallback when the script is ambiguous.
     */
    public static String SPEAK_INSTRUCTION = "Recognize the language and speak it. If the text is written the same in a few languages, speak {1}.";
    /**
     * Client for chat, audio and speech calls; every request closes its connection in a finally
     * block, so each call opens a fresh one.
     */
    private ChatGPTAPI api;
    private MainView topui;
    private TabView tview;
    private JPanel panel1;
    private WebResourceFX focusPane = null;
    /**
     * Set once createFocusPane has loaded the empty chat page into focusPane.
     */
    private boolean focusPageSet = false;
    /**
     * Last phrase passed to chat or talk, or the source text of the selected unit; getPromptTarget
     * falls back to it when nothing is selected.
     */
    private String myPhrase;
    /**
     * Written by the background worker and read in done(). It is reset to empty before each
     * request, so an empty value after the call means the request failed.
     */
    private String chatResponse;
    /**
     * Running transcript of requests and replies separated by blank lines; it is sent as the
     * assistant entry of contexts with every later request.
     */
    private StringBuilder context;
    /**
     * True while a request runs; chat, learn and sendVoicePrompt return at once instead of
     * queueing while it is set.
     */
    private boolean chatInProgress = false;
    /**
     * Ten button prompts indexed by each button's action command; setPrompts and resetPrompts copy
     * them from and to AppPreferences.
     */
    private String[] prompts;
    /**
     * Role key sent with each text request.
     */
    private String userRole = "user";
    /**
     * Role key under which the system instruction is stored in contexts.
     */
    private String systemRole = "developer";
    private String assistantRole = "assistant";
    private String defaultSystemPrompt;
    /**
     * Map from role to text handed to the api; insertion order gives the message order, and
     * removeEldestEntry caps it at maxContextsSize entries.
     */
    private LinkedHashMap<String, String> contexts;
    private List<String> selectionList;
    /**
     * Only the system and assistant keys are used, so a limit of 2 keeps both; adding a third key
     * would evict the entry inserted first.
     */
    private int maxContextsSize = 2;
    /**
     * XLIFF unit whose stored conversation is shown in Focus; chat writes replies into it as
     * context entries or as its target.
     */
    private XLIFFUnit langaugeUnit;
    /**
     * Most recent chat, learn or voice worker, kept so stopConnection can cancel it.
     */
    private SwingWorker worker;
    /**
     * The markdown parser and renderer are built once in setMarkDownParser and shared by every
     * message renderer.
     */
    private Parser parser;
    private HtmlRenderer renderer;

    public AIResource() {
        api = new ChatGPTAPI();

        // removeEldestEntry runs after each put. Putting an existing key again only replaces its
        // value and keeps its position, so the repeated system and assistant puts never evict
        // anything. For example, putting "developer" and then "assistant" leaves size 2, which is
        // not more than 2.
        contexts = new LinkedHashMap<String, String>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > maxContextsSize;
            }
        };

        this.context = new StringBuilder();
        selectionList = new ArrayList<>();
        // The array must exist before setPrompts fills its ten slots from the preferences.
        prompts = new String[10];
        //Set prompts.
        setPrompts();
        // Set the markdown parser.
        setMarkDownParser();
        // Fallback system instruction when the preferences hold none and no special instruction
        // applies.
        defaultSystemPrompt = "You are my helpful linguist.";
    }

    public String getMyPhrase() {
        return myPhrase;
    }

    public String getAIResponse() {
        return chatResponse;
    }

    /**
     * Switching the unit replaces the transcript and the Focus page with the unit's stored
     * conversation, so focusPane must already be loaded.
     */
    public void setLanguageUnit(XLIFFUnit tu) {
        langaugeUnit = tu;
        setPhraseContext();
    }

    private void setMarkDownParser() {
        MutableDataSet options = new MutableDataSet();
        // Raw HTML embedded in the markdown is shown as text.
        options.set(HtmlRenderer.ESCAPE_HTML, true);

        // You can re-use parser and renderer instances
        parser = Parser.builder(options).build();
        // Both builders get the same options, so HTML escaping applies to every message rendered
        // through this pair.
        renderer = HtmlRenderer.builder(options).build();
    }

    /*
     * Prepare multiple selection list for ChatGPT prompt.
     */
    public void addMultipleSelection(String phrase) {
        // Duplicates are kept, and getMultipleSelection joins the phrases in the order they were
        // added.
        selectionList.add(phrase);
    }

    /**
     * True when at least one phrase was added since the last clear or consuming read.
     */
    public boolean hasMultipleSelection() {
        if (selectionList.isEmpty()) {
            return false;
        }
        return true;
    }

    public void clearMultipleSelection() {
        if (!selectionList.isEmpty()) {
            selectionList.clear();
        }
    }

    /*
     * Return String buffer of the list items as prompt.
     */
    public String getMultipleSelection(boolean clear) {
        // Returns null rather than an empty string, so getPromptTarget can move on to its next
        // source.
        if (selectionList.isEmpty()) {
            return null;
        }
        // Phrases are joined with a semicolon and space; for example, "cat" and "dog" give "cat;
        // dog".
        StringBuffer sb = new StringBuffer();
        Iterator<String> iterator = selectionList.iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(next);
        }
        // getPromptTarget passes true, so a multiple selection is used for one prompt only and
        // then discarded.
        if (clear == true) {
            selectionList.clear();
        }
        return sb.toString();
    }

    /**
     * Removes one leading asterisk from each button label. Every child of panel1 must be a
     * JButton, or the cast throws.
     */
    public void resetPromptButtons() {
        Component[] comps = panel1.getComponents();
        for (int i = 0; i < comps.length; i++) {
            JButton button = (JButton) comps[i];
            String text = button.getText();
            if (text.startsWith("*")) {
                text = text.substring(1);
                button.setText(text);
            }
        }
    }

    /*
     * Start pulse of the prompt buttons.
     */
    public void setPromptButtonsEditView() {
        // Pulsing marks the buttons as editable. The loop casts each child, so panel1 must contain
        // only BreathingRippleKodoButton instances.
        Component[] comps = panel1.getComponents();
        for (int i = 0; i < comps.length; i++) {
            BreathingRippleKodoButton button = (BreathingRippleKodoButton) comps[i];
            button.startPulse();

        }
    }

    /*
     * Stop pulse of the prompt buttons.
     */
    public void setPromptButtonsWorkView() {
        // Stops the pulse started by setPromptButtonsEditView; the same cast rule applies.
        Component[] comps = panel1.getComponents();
        for (int i = 0; i < comps.length; i++) {
            BreathingRippleKodoButton button = (BreathingRippleKodoButton) comps[i];
            button.stopPulse();

        }
    }

    /*
     * Set the application default prompts from preferences.
     */
    void setPrompts() {
        // Slot i maps to preference field chatGPTPromptM i, which is why the constructor sizes the
        // array at 10.
        prompts[0] = AppPreferences.chatGPTPromptM0;
        prompts[1] = AppPreferences.chatGPTPromptM1;
        prompts[2] = AppPreferences.chatGPTPromptM2;
        prompts[3] = AppPreferences.chatGPTPromptM3;
        prompts[4] = AppPreferences.chatGPTPromptM4;
        prompts[5] = AppPreferences.chatGPTPromptM5;
        prompts[6] = AppPreferences.chatGPTPromptM6;
        prompts[7] = AppPreferences.chatGPTPromptM7;
        prompts[8] = AppPreferences.chatGPTPromptM8;
        prompts[9] = AppPreferences.chatGPTPromptM9;
    }

    /*
     * Reset the application prompts after changing prompts via prompt button dialogs.
     */
    void resetPrompts() {
        // Copies edited prompts back into the static preference fields, so other readers of
        // AppPreferences see the change.
        AppPreferences.chatGPTPromptM0 = prompts[0];
        AppPreferences.chatGPTPromptM1 = prompts[1];
        AppPreferences.chatGPTPromptM2 = prompts[2];
        AppPreferences.chatGPTPromptM3 = prompts[3];
        AppPreferences.chatGPTPromptM4 = prompts[4];
        AppPreferences.chatGPTPromptM5 = prompts[5];
        AppPreferences.chatGPTPromptM6 = prompts[6];
        AppPreferences.chatGPTPromptM7 = prompts[7];
        AppPreferences.chatGPTPromptM8 = prompts[8];
        AppPreferences.chatGPTPromptM9 = prompts[9];
    }

    /*
     * Return the current application prompts as array.
     */
    public String[] getPrompts() {
        // Returns the live array, so a caller that changes an element also changes what that
        // button sends.
        return prompts;
    }

    public WebResourceFX getFocusPane() {
        return focusPane;
    }

    @Override
    public void setMainView(MainView topui) {
        // Keeps the main view and its tab view, builds the prompt bar and opens the Focus tab.
        // Later methods depend on all three being set.
        this.topui = topui;
        tview = topui.getTabView();

        GridPanel mainPanel = new GridPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setOpaque(false);

        GridPanel focusPanel = new GridPanel();
        focusPanel.setLayout(new BorderLayout());
        focusPanel.setOpaque(false);

        panel1 = new JPanel();
        // Any alpha other than -1 leaves the panel transparent so the window background shows
        // through; with -1 it paints its own background colour.
        if (AppPreferences.alpha != -1) {
            panel1.setOpaque(false);
        } else {
            panel1.setOpaque(true);
        }
        panel1.setBackground(topui.getMainPanelBackgroundColor());

        panel1.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        // With two rows fixed, GridLayout derives the columns from the component count, so the ten
        // buttons are laid out as 2 rows of 5.
        panel1.setLayout(new GridLayout(2, 4, 8, 8));
        createPromptButtons();

        // When the bar is hidden the panel is still built and filled, so hidePromptPanel can
        // attach it later.
        if (AppPreferences.hidePromptBar == false) {
            // Add prompt button to the tool bar panel.
            topui.getToolBarsPanel().add(panel1);
        }

        // Opens the Focus tab with no URL. Loading happens in a worker, so focusPane is set a
        // little after this call returns.
        createFocusPane(null, "Focus", false);
    }

    /**
     * Adds or removes the same panel1 instance. revalidate and repaint make the tool bar lay
     * itself out again at once.
     */
    public void hidePromptPanel(boolean hide) {
        if (hide == true) {
            topui.getToolBarsPanel().remove(panel1);
        } else {
            topui.getToolBarsPanel().add(panel1);
        }
        topui.getToolBarsPanel().revalidate();
        topui.getToolBarsPanel().repaint();
    }

    private void createPromptButtons() {
        boolean nimbuslaf = false;
        boolean windowslaf = false;
        boolean maclaf = false;
        if (AppPreferences.laf.equals("Nimbus")) {
            nimbuslaf = true;
        } else if (AppPreferences.laf.equals("Windows")) {
            windowslaf = true;
        } else if (AppPreferences.laf.equals("Mac OS")) {
            maclaf = true;
        }

        //Create prompt tool bar buttons.
        for (int i = 0; i < prompts.length; i++) {
            String prompt = prompts[i];
            String stringIndex = Integer.toString(i);
            // The title is built from the asterisk-marked words or the first word of the prompt;
            // "0" is used when the prompt has neither.
            String title = getButtonTitle(prompt, "0");
            BreathingRippleKodoButton button = new BreathingRippleKodoButton(title);

            String firstLanguage = topui.getFirstLanguage();
            String secondLanguage = topui.getSecondLanguage();
            String thirdLanguage = topui.getThirdLanguage();
            String fourthLanguage = topui.getFourthLanguage();
            String fifthLanguage = topui.getFifthLanguage();
            String sixthLanguage = topui.getSixthLanguage();

            // The tooltip shows the prompt with the current language names filled in. It is set
            // once here and is replaced only when the prompt is edited.
            String tip = prompt.replace("{1}", firstLanguage);
            tip = tip.replace("{2}", secondLanguage);
            tip = tip.replace("{3}", thirdLanguage);
            tip = tip.replace("{4}", fourthLanguage);
            tip = tip.replace("{5}", fifthLanguage);
            tip = tip.replace("{6}", sixthLanguage);

            button.setToolTipText(tip);
            button.setActionCommand(stringIndex);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {

                    // The source button is kept so its own label and tooltip can be updated after
                    // editing.
                    final JButton button = (JButton) e.getSource();
                    String s = e.getActionCommand();
                    int j = Integer.parseInt(s);
                    String prompt = prompts[j];

                    // In edit mode a click opens the prompt editor instead of sending the prompt.
                    if (topui.promptsInEditMode() == true) {
                        PromptEditor dlg = new PromptEditor(topui, prompt);
                        Dimension dlgSize = dlg.getPreferredSize();
                        Dimension frmSize = topui.getSize();
                        Point loc = topui.getLocation();
                        // Centres the dialog over the main window. For example, a 1000x800 frame
                        // at (100,50) and a 400x300 dialog give (400,300).
                        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                                (frmSize.height - dlgSize.height) / 2 + loc.y);
                        dlg.setVisible(true);

                        String newPrompt = dlg.getPrompt();
                        // Null means no change. Otherwise the label, tooltip, array slot and
                        // preferences are updated together, and the tooltip keeps the raw
                        // placeholders.
                        if (newPrompt != null) {
                            String title = getButtonTitle(newPrompt, "0");
                            button.setText(title);
                            button.setToolTipText(newPrompt);

                            prompts[j] = newPrompt;
                            resetPrompts();
                        }
                    } else {
                        // Empty prompts do nothing. The phrase comes from selections or panes, and
                        // the user is asked for one only when every source is empty.
                        if (prompt.length() > 0) {
                            String t = getPromptTarget();
                            if (t != null && t.length() > 0) {
                                // chatMode false lets the pause preference block this request;
                                // display 1 shows it in the Focus tab.
                                chat(prompt, t, false, 1);
                            } else {
                                t = JOptionPane.showInputDialog(topui, "Phrase:");
                                if (t != null && t.length() > 0) {
                                    chat(prompt, t, false, 1);
                                }

                            }
                        }
                    }
                }
            });

            panel1.add(button);
        }
    }

    /**
     * If a tab with this name exists it is only selected. Otherwise the web pane is created in a
     * worker and the empty chat page is loaded in done().
     */
    public void createFocusPane(String url, String name, boolean inFrame) {
        if (name != null) {
            boolean b = topui.getTabView().tabExists(name);
            if (b == true) {
                topui.getTabView().selectTab(name);
                return;
            }
        }

        // The worker is local, so stopConnection cannot reach it.
        SwingWorker worker = new SwingWorker() {

            @Override
            public String doInBackground() {

                try {
                    focusPane = new WebResourceFX(url, name, inFrame);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                focusPane.setMainView(topui);
                return null;
            }

            @Override
            protected void done() {
                // done() runs on the Swing event thread after doInBackground has finished, so
                // focusPane has been assigned by then.
                setNewPage(focusPane);
                focusPageSet = true;
            }
        };
        worker.execute();
    }

    private void setNewPage(WebResourceFX pane) {
        // Builds the empty chat page: the chat styles plus the math-rendering style sheet and
        // scripts, with an empty body to which later messages are appended.
        String html = "<!DOCTYPE html>\n"
                + "<html lang=\"en\">\n"
                + "<head>\n".concat(HTMLFormat.chatStyles)
                .concat("    <meta charset=\"UTF-8\">\n"
                        + "    <title>Markdown with Math</title>\n"
                        + "    <link rel=\"stylesheet\" href=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.css\">\n"
                        + "    <script defer src=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.js\"></script>\n"
                        + "    <script defer src=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/contrib/auto-render.min.js\"\n"
                        + "        onload=\"renderMathInElement(document.body);\"></script>\n"
                        + "</head>\n"
                        + "<body>\n"
                        + "</body>\n"
                        + "</html>\n");
        pane.loadHTML(html);
    }

    public void clearSelection() {
    }

    public WebResourceFX getWebResource() {
        return focusPane;
    }

    /**
     * Applies the chat style sheet again to the page already loaded in focusPane.
     */
    public void setStyle() {
        focusPane.applyStyle(HTMLFormat.chatStyles);
    }

    /**
     * Clears the transcript and the role map so the next request carries no history. A
     * conversation already stored in the unit stays there.
     */
    public void newChat() {
        context = new StringBuilder();
        contexts.clear();
        setNewPage(focusPane);
    }

    //---------Prompt Editing-------------------
    public void showLanguages() {
        // Lists which language name replaces each placeholder and shows the list as a program
        // message in the Focus tab.
        String firstLanguage = topui.getFirstLanguage();
        String secondLanguage = topui.getSecondLanguage();
        String thirdLanguage = topui.getThirdLanguage();
        String fourthLanguage = topui.getFourthLanguage();
        String fifthLanguage = topui.getFifthLanguage();
        String sixthLanguage = topui.getSixthLanguage();

        StringBuilder sb = new StringBuilder("The languages in the prompts:<br><br>");

        sb.append("{1} ").append(firstLanguage).append("<br>");
        sb.append("{2} ").append(secondLanguage).append("<br>");
        sb.append("{3} ").append(thirdLanguage).append("<br>");
        sb.append("{4} ").append(fourthLanguage).append("<br>");
        sb.append("{5} ").append(fifthLanguage).append("<br>");
        sb.append("{6} ").append(sixthLanguage).append("<br><br>");
        sb.append("Click on the prompt button you wish to edit.");

        showProgramMessage(sb.toString());
    }

    /**
     * The text is not parsed as markdown, so any HTML in it is inserted as is. Newlines become
     * <br> (appendHTML escapes quotes itself), and the Focus tab is brought forward.
     */
    public void showProgramMessage(String htmlBody) {
        if (!focusPageSet) {
            // The Focus page is still being made (createFocusPane), for example when the licence
            // check at start answers at once: the message waits for it.
            final String message = htmlBody;
            Timer timer = new Timer(100, e -> showProgramMessage(message));
            timer.setRepeats(false);
            timer.start();
            return;
        }
        htmlBody = htmlBody.replace("\n", "<br>");
        htmlBody = "<p><b>" + htmlBody + "</b></p>";
        htmlBody = "<br><div id=\"chat\">" + htmlBody + "</div>";  // AI style
        focusPane.appendHTML(htmlBody);
        topui.getTabView().selectTab("Focus");
    }

    /**
     * The phrase is parsed as markdown with HTML escaped, then trimmed. Newlines become <br>, and
     * the message is wrapped in the bold user style.
     */
    private void showUserMessageHTML(String markdown, int display) {

        Node document = parser.parse(markdown);
        String htmlBody = renderer.render(document);

        htmlBody = htmlBody.trim();
        htmlBody = htmlBody.replace("\n", "<br>");
        htmlBody = "<div id=\"user\"><b>" + htmlBody + "</b></div>";// User style
        focusPane.appendHTML(htmlBody);
    }

    /**
     * Unlike user messages, newlines in the rendered HTML are dropped rather than turned into
     * <br>. The layout then comes only from the rendered block tags.
     */
    private void showAIMessageHTML(String markdown, int display) {

        Node document = parser.parse(markdown);
        String htmlBody = renderer.render(document);

        htmlBody = htmlBody.replace("\n", "");
        htmlBody = "<div id=\"chat\">" + htmlBody + "</div>";  // AI Style
        focusPane.appendHTML(htmlBody);
    }

    /**
     * If capture is already running, this call only stops it. Otherwise it starts capture, and
     * when captureMic returns a recording, done() sends it with the given prompt index.
     */
    public void voicePrompt(int textPromptIndex) {
        // Without license activation the request is refused with a message in the Focus tab.
        if (AppPreferences.licenseActivation < 1) {
            String s = "Language Cracker license isn't activated.";
            showProgramMessage(s);
            return;
        }

        try {
            Thread.currentThread().sleep(500); // half a second
        } catch (InterruptedException ex) {
            Logger.getLogger(AIResource.class.getName()).log(Level.SEVERE, null, ex);
        }

        SwingWorker worker = new SwingWorker() {
            String audio = null;

            @Override
            public String doInBackground() {
                if (VoiceCapture.isRunning() == false) {
                    topui.getTargetView().toggleSpeakButtonForeground(true);
                    audio = VoiceCapture.captureMic();
                } else {
                    VoiceCapture.stopCapture();
                }

                return null;
            }

            @Override
            protected void done() {
                // The speak button highlight is cleared in every case, including the call that
                // only stopped capture.
                topui.getTargetView().toggleSpeakButtonForeground(false);
                if (audio != null) {
                    sendVoicePrompt(audio, textPromptIndex);
                }
            }
        };
        worker.execute();
    }

    /**
     * textPromptIndex selects a button prompt to apply to the audio. -1 sends the audio with no
     * text prompt and asks the model to include a transcript.
     */
    public void sendVoicePrompt(String audio, int textPromptIndex) {
        if (this.chatInProgress == true) {
            return;
        }

        topui.getTabView().selectTab("Focus");
        // The audio itself is not shown; a fixed label stands in for the user's turn.
        showUserMessageHTML("Audio input", 1);
        topui.setWavingSplit(true);
        chatInProgress = true;
        String systemPrompt;
        // A system prompt from the preferences replaces the default. The transcript request is
        // added only for free voice questions.
        if (AppPreferences.chatGPTPromptSystem.length() > 0) {
            systemPrompt = AppPreferences.chatGPTPromptSystem;
        } else {
            systemPrompt = defaultSystemPrompt;
        }
        if (textPromptIndex == -1) {
            systemPrompt += " Please include my question transcript at the top of your reply.";
        }

        // The same system key is reused, so the map keeps its two entries and the transcript stays
        // second.
        contexts.put(systemRole, systemPrompt);
        if (this.context != null && this.context.length() > 0) {
            contexts.put(assistantRole, context.toString());
        }

        this.chatResponse = "";
        worker = new SwingWorker() {

            @Override
            public String doInBackground() {
                try {
                    String prompt;
                    // An index out of range, including -1, sends a null text prompt, leaving only
                    // the audio and contexts.
                    if (textPromptIndex >= 0 && textPromptIndex < prompts.length) {
                        String startPrompt = prompts[textPromptIndex];
                        if (startPrompt != null && startPrompt.length() > 0) {
                            // For example, "Translate {1} to {2}" with English and German becomes
                            // "Output only the result of the following prompt: Translate English
                            // to German".
                            prompt = "Output only the result of the following prompt: " + startPrompt;

                        } else {
                            prompt = TRANSLATE_VOICE_PROMPT;
                        }
                        String firstLanguage = topui.getFirstLanguage();
                        String secondLanguage = topui.getSecondLanguage();
                        String thirdLanguage = topui.getThirdLanguage();
                        String fourthLanguage = topui.getFourthLanguage();
                        String fifthLanguage = topui.getFifthLanguage();
                        String sixthLanguage = topui.getSixthLanguage();
                        prompt = prompt.replace("{1}", firstLanguage);
                        prompt = prompt.replace("{2}", secondLanguage);
                        prompt = prompt.replace("{3}", thirdLanguage);
                        prompt = prompt.replace("{4}", fourthLanguage);
                        prompt = prompt.replace("{5}", fifthLanguage);
                        prompt = prompt.replace("{6}", sixthLanguage);
                        // Asterisks only mark the button title and are removed before sending.
                        prompt = prompt.replace("*", "");
                    } else {
                        prompt = null;
                    }

                    String response = api.audioPrompt(audio, prompt, contexts);

                    if (response != null && response.length() > 0) {
                        chatResponse = response;
                    }

                } catch (Exception ex) {
                    Logger.getLogger(AIResource.class.getName()).log(Level.SEVERE, null, ex);
                    String s = ex.getMessage();
                    if (s == null || s.length() == 0) {
                        s = ex.toString();
                    }
                    showProgramMessage(s);
                    return null;

                } finally {
                    // The flag is cleared and the connection closed on both success and failure,
                    // before done() runs.
                    chatInProgress = false;
                    topui.setWavingSplit(false);
                    api.closeConnection();
                }

                return null;
            }

            @Override
            protected void done() {
                if (chatResponse != null && chatResponse.length() > 0) {
                    showAIMessageHTML(chatResponse, 1);
                    if (AppPreferences.speakTTS == 1) {
                        topui.getResourceView().speak(chatResponse);
                    }

                    // Only the reply is added to the transcript, because the question arrived as
                    // audio.
                    if (!context.isEmpty()) {
                        context.append("\n\n");
                    }
                    context.append(chatResponse);
                } else {
                    // An empty reply, including one left empty by an exception, goes to
                    // handleConnectionError.
                    handleConnectionError();
                }
            }
        };
        worker.execute();
    }

    /**
     * Uses the button prompt whose index the preferences mark as default, which must be 0 to 9.
     * Chat mode means the pause setting does not block it.
     */
    public void automaticPrompt(String source, int display) {
        String startPrompt = prompts[AppPreferences.chatGPTDefaultPrompt];
        if (startPrompt != null) {
            chat(startPrompt, source, true, display);
        }
    }

    /**
     * Running in the background SwingWorker.
     */
    private void prompt(String prompt) {
        topui.setWavingSplit(true);
        chatInProgress = true;

        try {
            // The reply is stored only when non-empty, so after a failure chatResponse stays empty
            // and done() treats that as an error.
            String response = api.chat(prompt, userRole, contexts);
            if (response != null && response.length() > 0) {
                chatResponse = response;
            }

        } catch (Exception ex) {
            Logger.getLogger(AIResource.class.getName()).log(Level.SEVERE, null, ex);
            String s = ex.getMessage();
            if (s == null || s.length() == 0) {
                s = ex.toString();
            }
            showProgramMessage(s);
            return;

        } finally {
            chatInProgress = false;
            topui.setWavingSplit(false);
            // Closing in finally means every request opens a new connection, whatever the outcome.
            api.closeConnection();
        }
    }

    /**
     * Free-form text with no phrase; chat mode true bypasses the pause preference.
     */
    public void promptChat(String s) {
        chat(s, null, true, 1);
    }

    /**
     * Fills the placeholders, chooses the system instruction, shows the user message, then sends
     * the request in a worker. display 1 is an interactive request shown in Focus; display 0 is a
     * background one whose reply becomes the unit's target.
     */
    public void chat(String prompt, String phrase, boolean chatMode, int display) {
        if (display == 1) {
            this.topui.getTabView().selectTab("Focus");
        }

        if (AppPreferences.licenseActivation < 1) {
            String s = "Language Cracker license isn't activated.";
            showProgramMessage(s);
            return;
        }

        // A request made while another runs is dropped, not queued. The pause preference blocks
        // only button prompts, where chatMode is false.
        if (this.chatInProgress == true || (AppPreferences.chatGPTPause == true && chatMode == false)) {
            return;
        }

        boolean learn = false;
        boolean translate = false;

        // A null phrase keeps the previous myPhrase for later fallback.
        if (phrase != null) {
            this.myPhrase = phrase;
        }

        String text;
        String firstLanguage = topui.getFirstLanguage();
        String secondLanguage = topui.getSecondLanguage();
        String thirdLanguage = topui.getThirdLanguage();
        String fourthLanguage = topui.getFourthLanguage();
        String fifthLanguage = topui.getFifthLanguage();
        String sixthLanguage = topui.getSixthLanguage();

        prompt = prompt.replace("{1}", firstLanguage);
        prompt = prompt.replace("{2}", secondLanguage);
        prompt = prompt.replace("{3}", thirdLanguage);
        prompt = prompt.replace("{4}", fourthLanguage);
        prompt = prompt.replace("{5}", fifthLanguage);
        prompt = prompt.replace("{6}", sixthLanguage);
        // Asterisks mark title words only and are stripped before the text is sent.
        prompt = prompt.replace("*", "");

        // With a phrase, the request is the prompt plus the phrase, but only the phrase is shown.
        // For example, "Translate into German:" with "cat" sends "Translate into German: cat".
        if (phrase != null && prompt.length() > 0) {
            text = prompt + " " + phrase;
            showUserMessageHTML(phrase, display);

            // A leading "Translate" selects the translate instruction. A trailing colon selects
            // the list instruction only when the preferences hold no system prompt.
            if (prompt.startsWith("Translate")) {
                translate = true;
            } else {
                if (prompt.endsWith(":") && AppPreferences.chatGPTPromptSystem.length() == 0) {
                    learn = true;
                }
            }

        } else {
            // Without a phrase, the prompt itself is sent, and a trailing colon selects the list
            // instruction even when the preferences hold a system prompt.
            if (prompt.length() > 0) {
                text = prompt;

                if (prompt.startsWith("Translate")) {
                    translate = true;
                } else {
                    if (text.endsWith(":")) {
                        learn = true;
                    }
                }

            } else {
                // An empty prompt sends the phrase alone.
                text = phrase;
            }

            // Background requests show only the phrase; interactive ones show the whole request
            // text.
            if (display == 0) {
                showUserMessageHTML(phrase, display);
            } else {
                showUserMessageHTML(text, display);
            }
        }

        // Priority order: list instruction, then the preference system prompt, then the translate
        // instruction, then the default.
        if (learn == true) {
            contexts.put(systemRole, LIST_INSTRUCTION);
        } else if (AppPreferences.chatGPTPromptSystem.length() > 0) {
            contexts.put(systemRole, AppPreferences.chatGPTPromptSystem);
        } else if (translate == true) {
            contexts.put(systemRole, TRANSLATE_INSTRUCTION);
        } else {
            contexts.put(systemRole, defaultSystemPrompt);
        }

        if (this.context != null && this.context.length() > 0) {
            contexts.put(assistantRole, context.toString());
        }
        // Cleared so a failed call leaves it empty for the check in done().
        this.chatResponse = "";

        worker = new SwingWorker() {
            @Override
            public String doInBackground() {
                prompt(text);
                // The counter goes up even when the call fails.
                AppPreferences.countAIPrompts++;
                return null;
            }

            @Override
            protected void done() {
                if (chatResponse != null && chatResponse.length() > 0) {
                    showAIMessageHTML(chatResponse, display);
                    if (AppPreferences.speakTTS == 1) {
                        topui.getResourceView().speak(chatResponse);
                    }

                    // Background replies (display 0) become the unit's target text and refresh the
                    // project view. Interactive replies are stored as a user/ai context pair,
                    // which setPhraseContext later rebuilds.
                    if (langaugeUnit != null) {
                        if (phrase != null && display == 0) {
                            // Set to XLIFF unit target.
                            langaugeUnit.getTarget().setContent(0, chatResponse);
                            topui.getProjectView().getProject().refreshView();
                        }
                        if (display == 1 && langaugeUnit != null) {
                            langaugeUnit.addContext("user", text);
                            langaugeUnit.addContext("ai", chatResponse);
                        }
                    }
                    // Unlike voice replies, both the request text and the reply join the
                    // transcript.
                    context.append(text);
                    context.append("\n\n");
                    context.append(chatResponse);
                } else {
                    handleConnectionError();
                }
            }
        };
        worker.execute();
    }

    /**
     * Sends a list request and expects the items inside square brackets in the reply. Items are
     * split by commas, or by lines when sentences is true, de-duplicated and passed one per line
     * to the target view. The pause preference is not checked here.
     */
    public void learn(String prompt, String phrase, boolean sentences) {
        if (AppPreferences.licenseActivation < 1) {
            String s = "Language Cracker license isn't activated.";
            showProgramMessage(s);
            return;
        }

        if (this.chatInProgress == true) {
            return;
        }

        String firstLanguage = topui.getFirstLanguage();
        String secondLanguage = topui.getSecondLanguage();
        String thirdLanguage = topui.getThirdLanguage();
        String fourthLanguage = topui.getFourthLanguage();
        String fifthLanguage = topui.getFifthLanguage();
        String sixthLanguage = topui.getSixthLanguage();

        prompt = prompt.replace("{1}", firstLanguage);
        prompt = prompt.replace("{2}", secondLanguage);
        prompt = prompt.replace("{3}", thirdLanguage);
        prompt = prompt.replace("{4}", fourthLanguage);
        prompt = prompt.replace("{5}", fifthLanguage);
        prompt = prompt.replace("{6}", sixthLanguage);
        prompt = prompt.replace("*", "");
        String text = prompt + " " + phrase;

        this.chatResponse = "";

        worker = new SwingWorker() {
            @Override
            public String doInBackground() {
                prompt(text);
                AppPreferences.countAIPrompts++;
                return null;
            }

            @Override
            protected void done() {
                if (chatResponse != null && chatResponse.length() > 0) {
                    // Uses the first '[' and the first ']'; a reply lacking either is ignored. For
                    // example, "[cat,dog,cat]" gives "cat" and "dog" on separate lines.
                    int bra = chatResponse.indexOf('[');
                    int ket = chatResponse.indexOf(']');
                    if (bra != -1 && ket != -1) {
                        String s = chatResponse.substring(bra + 1, ket).trim();
                        String[] arr;
                        if (sentences == false) {
                            arr = s.split(",");
                        } else {
                            arr = s.split("\n");
                        }

                        String[] uniqueArr = Arrays.stream(arr)
                                .distinct()
                                .toArray(String[]::new);

                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < uniqueArr.length; i++) {
                            String string = uniqueArr[i];
                            if (i > 0) {
                                sb.append('\n');
                            }
                            sb.append(string.trim());
                        }

                        topui.getTargetView().learn(sb.toString());
                    }
                    // The reply is cleared and never shown in Focus or added to the transcript.
                    chatResponse = "";
                } else {
                    handleConnectionError();
                }
            }
        };
        worker.execute();
    }

    /**
     * Speaks the text in a worker. It does not check chatInProgress, and failures appear as a
     * message in done() rather than through handleConnectionError.
     */
    public void talk(String text) {
        if (text != null) {
            this.myPhrase = text;
        }
        topui.setWavingSplit(true);

        SwingWorker worker = new SwingWorker() {
            String exception = null;

            @Override
            public String doInBackground() {

                try {
                    String model;
                    if (AppPreferences.chatGPTModelTTS == 0) {
                        model = "gpt-4o-mini-tts";
                    } else {
                        model = "gpt-4o-mini-tts";
                    }
                    // The voice comes from the preferences and is passed unchanged to the api.
                    String voice = AppPreferences.chatGPTVoiceTTS;
                    String firstLanguage = topui.getFirstLanguage();
                    String instr = SPEAK_INSTRUCTION.replace("{1}", firstLanguage);
                    api.speak(text, voice, model, instr);

                } catch (Exception ex) {
                    exception = ex.getMessage();
                    return null;

                } finally {
                    // Only the audio connection is closed here; the chat connection is left as it
                    // is.
                    api.closeAudioConnection();
                }
                return null;
            }

            @Override
            protected void done() {
                // When an OpenAI exception occurs.
                if (exception != null) {
                    showProgramMessage(exception);
                }

                topui.setWavingSplit(false);
            }
        };
        worker.execute();
    }

    /**
     * Rebuilds the transcript and the Focus page from the unit's first context group. User and ai
     * entries are rendered in order and added to context with blank-line separators; other context
     * types are skipped.
     */
    private void setPhraseContext() {
        if (langaugeUnit != null) {
            // Set to the new context found.
            context = new StringBuilder();
            // Clearing contexts drops the previous system and assistant entries, so the next
            // request starts from this unit's history only.
            contexts.clear();

            myPhrase = langaugeUnit.getSourceText();
            StringBuffer sb = new StringBuffer();

            // Only the first context group is read, and its entries are cast to DefaultXMLElement.
            List list = langaugeUnit.getContextGroups();
            if (list.isEmpty() == false) {
                ContextGroup cg = (ContextGroup) list.get(0);
                List ctxs = cg.getContexts();

                DefaultXMLElement contextElem;
                Iterator iterator = ctxs.iterator();
                while (iterator.hasNext()) {
                    contextElem = (DefaultXMLElement) iterator.next();
                    String attr = contextElem.getAttribute("context-type");
                    if (attr != null) {
                        if (attr.equals("user")) {
                            // Content index 0 must hold the stored text as a String, or the cast
                            // throws.
                            String c = (String) contextElem.getContent(0);
                            if (c != null && c.length() > 0) {
                                Node document = parser.parse(c);
                                String htmlBody = renderer.render(document);
                                // Stored messages keep the rendered newlines and quotes, because
                                // the whole page is reloaded rather than appended.
                                htmlBody = "<div id=\"user\"><b>"
                                        + htmlBody + "</b></div>";// User style
                                sb.append(htmlBody);
                                if (!this.context.isEmpty()) {
                                    this.context.append("\n\n");

                                }
                                this.context.append(c);
                            }
                        } else if (attr.equals("ai")) {
                            String c = (String) contextElem.getContent(0);
                            if (c != null && c.length() > 0) {
                                Node document = parser.parse(c);
                                String htmlBody = renderer.render(document);
                                htmlBody = "<div id=\"chat\">"
                                        + htmlBody + "</div>";  // AI style
                                sb.append(htmlBody);
                                if (!this.context.isEmpty()) {
                                    this.context.append("\n\n");
                                }
                                this.context.append(c);
                            }
                        }
                    }
                }
            }

            // Show the Focus page content for the current phrase.
            if (sb.length() > 0) {
                String html = "<!DOCTYPE html>\n"
                        + "<html lang=\"en\">\n"
                        + "<head>\n".concat(HTMLFormat.chatStyles)
                        .concat("    <meta charset=\"UTF-8\">\n"
                                + "    <title>Markdown with Math</title>\n"
                                + "    <link rel=\"stylesheet\" href=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.css\">\n"
                                + "    <script defer src=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.js\"></script>\n"
                                + "    <script defer src=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/contrib/auto-render.min.js\"\n"
                                + "        onload=\"renderMathInElement(document.body);\"></script>\n"
                                + "</head>\n"
                                + "<body>")
                        .concat(sb.toString())
                        .concat("</body></html>");
                // The whole page is replaced, and the tab title gets a star to show that the unit
                // has a stored conversation.
                focusPane.loadHTML(html);

                // Set star.
                topui.getProjectView().getProject().setTitleFocusTab("Focus *");
            } else {
                // Set new Focus page.
                setNewPage(focusPane);
                topui.getProjectView().getProject().setTitleFocusTab("Focus");
            }
        }
    }

    /*
     * Get the focus target.
     */
    private String getPromptTarget() {
        // Multiple selection.
        String sel = getMultipleSelection(true);

        // Sources are tried in order: the multiple selection (which is consumed), selected text in
        // the Memory or Focus tab, target pane text, the last phrase, then the unit's source text.
        // Null comes back only when all are empty.
        if (sel != null) {
            return sel;
        }

        // Memory tab task view area selection.
        String cname = topui.getTabView().getCurrentName();

        if (cname.equals("Memory")) {
            JTextPane projectPane = topui.getProjectView().getProjectPane();
            String s = projectPane.getSelectedText();

            if (s != null && s.length() > 0) {
                return s;
            }
        }

        // Focus tab selection.
        if (cname.equals("Focus")) {
            String s = focusPane.getSelection();

            if (s != null && s.length() > 0) {
                return s;
            }
        }

        // Target pane text.
        JTextPane targetPane = topui.getTargetPane();
        // The whole target pane text is used, not just a selection.
        String s = targetPane.getText();

        if (s != null && s.length() > 0) {
            return s;
        }

        if (this.myPhrase != null && this.myPhrase.length() > 0) {
            return this.myPhrase;
        }

        if (langaugeUnit != null) {
            s = langaugeUnit.getSourceText();
            if (s != null && s.length() > 0) {
                return s;
            }
        }

        return null;
    }

    /*
     * @param def The default button title.
     */
    private String getButtonTitle(String s, String def) {
        // An asterisk opens a span and the next one closes it, and the spans are joined with no
        // separator. For example, "*Translate* into {2}:" opens at 0, closes at 10 and gives
        // "Translate".
        int j = -1;
        int k = s.indexOf("*");

        StringBuilder sb = new StringBuilder();

        String t;
        while (k != -1) {
            if (k > 0 && j != -1) {
                t = s.substring(j, k);
                sb.append(t);
                j = -1;
            } else {
                j = k + 1;
            }
            k = s.indexOf("*", k + 1);
        }

        // With no marked span, the first word is used, so "Summarize this text" gives "Summarize".
        // A prompt with no space, including an empty one, gives def.
        if (sb.length() == 0) {
            int i = s.indexOf(" ");
            if (i != -1) {
                t = s.substring(0, i);
            } else {
                t = def;
            }

        } else {
            // Only the first character is upper-cased, so "*a* and *b*" gives "Ab".
            char lower = sb.charAt(0);
            if (Character.isLowerCase(lower)) {
                char upper = Character.toUpperCase(lower);
                sb.setCharAt(0, upper);
            }
            t = sb.toString();
        }

        return t;
    }

    @Override
    public void search(String key, String rep) {
    }

    /**
     * Same reset as newChat: history is dropped and an empty page is loaded.
     */
    public void close() {
        context = new StringBuilder();
        contexts.clear();
        setNewPage(focusPane);
    }

    @Override
    public void closeResource() {
        // Passes -1 to the resource view and removes the Focus tab; the instance itself is not
        // cleared.
        topui.getResourceView().setAIResource(-1);
        tview.removeTab("Focus");
    }

    @Override
    public void minusResource() {
    }

    @Override
    public void plusResource() {
    }

    /**
     * Closes both api connections and interrupts the last tracked worker. Workers created by talk,
     * voicePrompt and createFocusPane are local and are not cancelled here.
     */
    public void stopConnection() {

        if (api != null) {
            api.closeConnection();
            api.closeAudioConnection();
        }

        if (worker != null && worker.isDone() == false) {
            worker.cancel(true);
        }

        topui.setWavingSplit(false);
    }

    /**
     * Runs when a reply is empty. It brings the window forward and passes an empty string to the
     * resource view's clipboard method. The workflow then advances with clipboard transfer held,
     * and the flag is reset right after, so the hold covers only that call.
     */
    private void handleConnectionError() {
        topui.toFront();
        topui.getResourceView().addTargetToClipboard("");
        WorkflowView flow = topui.getWorkflowView();
        // No clipboard transfer in auto mode.
        Workflow.holdClipboardTrnasfer = true;
        flow.autoAINext();
        Workflow.holdClipboardTrnasfer = false;
    }

    /**
     * Lets other views check whether a request is running before starting one.
     */
    public boolean isChatInProgress() {
        return chatInProgress;
    }

}
