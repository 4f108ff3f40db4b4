/*
 * Builds a modal settings dialog with three tabs: ChatGPT account and model choices, the Amazon
 * Polly text-to-speech switch, and keyboard shortcut buttons. The constructor fills every control
 * from static AppPreferences fields. One scroll pane is shared by all tabs, and its view is
 * swapped whenever the selected tab changes. OK, Cancel, Enter, Escape and the window close box
 * all end in closeDialog, but only OK writes control values back to AppPreferences. Helpers
 * rewrite Java memory options in launcher and config files, export or import preferences through a
 * JavaFX or Swing file chooser, and open the segmentation and key-binding editors centred over a
 * parent window.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import linguist.ai.AIResource;
import linguist.ui.UITools;
import linguist.web.AmazonTTS;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

/**
 *
 * Options dialog
 */
public class Options extends JDialog implements ActionListener {

    /**
     * Only the first tab is added with a component (scrollPanel); the other two get none, and the
     * change listener puts the matching panel into scrollPanel's viewport.
     */
    private JTabbedPane jTab;
    private JScrollPane scrollPanel;
    private JButton jButton1;
    private JButton jButton3;
    /**
     * Starts as null and is created in the constructor; actionPerformed checks for null before
     * reading it.
     */
    private JCheckBox webServiceBox3 = null;
    /**
     * Owning main window; it supplies the ResourceView, the AI prompts and the workflow menu
     * items, and it is the parent for the chooser and editor dialogs.
     */
    public MainView topui;
    /**
     * Sentence breaks: a period, exclamation or question mark followed by whitespace, a run of two
     * or more whitespace characters, punctuation at the very end, the end of input, or the
     * full-width ideographic full stop, exclamation and question marks.
     */
    public static String sentenceSeg = "\\.\\s+|\\!\\s+|\\?\\s+|\\s{2,}|\\p{Punct}\\z|\\z|\u3002|\uFF01|\uFF1F";
    /**
     * The quantifier binds only to the last character of each alternative. The first alternative
     * is therefore a carriage return followed by one or more line feeds; then come a run of
     * carriage returns, a run of line feeds, and the end of input.
     */
    public static String paragraphSeg = "\r\n{1,}|\r{1,}|\n{1,}|\\z";
    /**
     * Word breaks: whitespace right after a word boundary, or one punctuation character after a
     * word boundary followed by whitespace, or the end of input.
     */
    public static String wordSeg = "\\b\\s+|\\b\\p{Punct}\\s+|\\z";
    /**
     * Matches only at the end of input, so it finds no break inside the text.
     */
    public static String noSegmentation = "\\z";
    private JTextField keyField;
    private JComboBox modelsBox;
    private JComboBox audioModelsBox;
    private JComboBox voiceBox;
    private JComboBox defaultBox;
    private JCheckBox pollyBox;
    private JTextField assistantField = null;
    private JPanel gridKeysPanel;
    /**
     * Maps a button label to its shortcut button. Its case-insensitive ordering decides the order
     * of the buttons on the shortcuts tab.
     */
    private Map<String, JButton> buttonMap;

    /**
     * Builds every control before the tab is selected. The tab index must be valid for the three
     * tabs, since JTabbedPane rejects anything below -1 or at or above the tab count.
     */
    public Options(MainView owner, String title, int tab) {
        super(owner, title, true);
        topui = owner;
        setResizable(false);
        // init main components
        jTab = new JTabbedPane();
        // Forces black tab titles only when the stored look-and-feel name is exactly "Mac OS".
        if (AppPreferences.laf.equals("Mac OS")) {
            jTab.setForeground(Color.BLACK);
        }
        jTab.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
        scrollPanel = new JScrollPane();
        scrollPanel.getVerticalScrollBar().setUnitIncrement(10);
        scrollPanel.getHorizontalScrollBar().setUnitIncrement(10);
        scrollPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        // ChatGPT panel
        JPanel ChatGPTPanel = new JPanel();
        ChatGPTPanel.setBorder(new EmptyBorder(10, 30, 10, 10));
        ChatGPTPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JPanel ChatGPTGrid = new JPanel();
        ChatGPTGrid.setLayout(new SpringLayout());
        ChatGPTPanel.add(ChatGPTGrid);
        // Glossary grid
        JPanel glossaryGrid = new JPanel();
        glossaryGrid.setLayout(new GridLayout(0, 2, 5, 5));
        // Web services panel
        JPanel gridWebServices = new JPanel();
        gridWebServices.setLayout(new GridLayout(0, 1, 5, 5));
        JPanel webServicesPanel = new JPanel();
        webServicesPanel.setBorder(new EmptyBorder(10, 30, 10, 10));
        webServicesPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        webServicesPanel.add(gridWebServices);
        // Shortcuts panel
        JPanel keysPanel = new JPanel();
        keysPanel.setBorder(new EmptyBorder(10, 30, 10, 10));
        keysPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        // Must run before the next line, because setKeyMapPanel is what creates gridKeysPanel and
        // fills it from the main view's workflow menu items.
        setKeyMapPanel();
        keysPanel.add(gridKeysPanel);
        // ChatGPTPanel is placed in the shared viewport up front. When tab is 0, setSelectedIndex
        // at the end fires no change, so the listener would never add it.
        scrollPanel.getViewport().add(ChatGPTPanel);
        jTab.addTab("ChatGPT", scrollPanel);
        // Tab titles come from the linguist/Bundle resource bundle for the user's locale. A
        // missing key makes ResourceBundle throw MissingResourceException.
        jTab.addTab(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("WEB SERVICES"), null);
        jTab.addTab(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("KEYBOARD SHORTCUTS"), null);
        /*
        ChatGPT panel
         */
        JLabel keyLabel = new JLabel("API key:");
        keyField = new JTextField();
        keyField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
        keyField.setText(AppPreferences.chatGPTAPIKey);
        keyField.setMargin(new Insets(0, 2, 0, 0));
        // The second slot is empty unless a custom model is saved. For example, a stored "gpt-4o"
        // gives the entries gpt-4o-mini and gpt-4o, so the saved choice appears in the list.
        String[] modelsArr = {"gpt-4o-mini",""};
        if(!AppPreferences.chatGPTModel.equals("gpt-4o-mini")) modelsArr[1] = AppPreferences.chatGPTModel;
        JLabel modelLabel = new JLabel("Model:");
        modelsBox = new JComboBox(modelsArr);
        modelsBox.setEditable(true);
        // The box is editable, so any non-empty stored text becomes the shown selection even if it
        // is not a list entry. An empty string leaves the first entry selected.
        if (AppPreferences.chatGPTModel.length() > 0) {
            modelsBox.setSelectedItem(AppPreferences.chatGPTModel);
        }
        String[] modelsAudioArr = {"gpt-4o-mini-tts",""};
        JLabel modelAudioLabel = new JLabel("Audio model:");
        audioModelsBox = new JComboBox(modelsAudioArr);
        audioModelsBox.setEditable(true);
        // The TTS model is stored as a list position, not as text. JComboBox throws
        // IllegalArgumentException for any value other than -1, 0 or 1 here.
        audioModelsBox.setSelectedIndex(AppPreferences.chatGPTModelTTS);
        JLabel voicesLabel = new JLabel("Voice:");
        String[] voices = {"alloy","ash","ballad","coral","echo","fable","onyx","nova","sage","shimmer","verse","marin","cedar"};
        voiceBox = new JComboBox(voices);
        // The voice box is not editable, so a stored voice missing from the list leaves the first
        // entry, alloy, selected.
        voiceBox.setSelectedItem(AppPreferences.chatGPTVoiceTTS);
        // Ten fixed slots, filled by index so that a combo position equals a prompt position. If
        // no AI resource exists, every slot stays null.
        String[] defaultMessages = new String[10];
        AIResource gpt = topui.getResourceView().getAIResource();
        if(gpt != null) {
            String[] prompts = gpt.getPrompts();
            for(int i=0;i<prompts.length;i++) {
                String prompt = prompts[i];
                String stringIndex = Integer.toString(i);
                // Asterisks are stripped from the label, and an empty prompt is shown by its
                // index. For example, an empty prompt at index 3 is listed as "Prompt 3".
                if(prompt.length() > 0) prompt = prompt.replace("*", "");
                else prompt = "Prompt " + stringIndex;
                defaultMessages[i] = prompt;
            }
        }
        JLabel defaultLabel = new JLabel("Automatic prompt:");
        defaultBox = new JComboBox(defaultMessages);
        defaultBox.setPreferredSize(new Dimension(600, defaultBox.getPreferredSize().height));
        // The stored prompt index must lie between -1 and 9, or JComboBox throws
        // IllegalArgumentException.
        defaultBox.setSelectedIndex(AppPreferences.chatGPTDefaultPrompt);
        JLabel assistantLabel = new JLabel("Instruction:");
        assistantField = new JTextField(AppPreferences.chatGPTPromptSystem);
        assistantField.setPreferredSize(new Dimension(600, assistantField.getPreferredSize().height));
        assistantField.setMargin(new Insets(0, 2, 0, 0));
        // Six label and field pairs are added below, which matches this row count and the two
        // columns passed to makeCompactGrid.
        int rows = 6;
        ChatGPTGrid.add(keyLabel);
        ChatGPTGrid.add(keyField);
        ChatGPTGrid.add(modelLabel);
        ChatGPTGrid.add(modelsBox);
        ChatGPTGrid.add(modelAudioLabel);
        ChatGPTGrid.add(audioModelsBox);
        ChatGPTGrid.add(voicesLabel);
        ChatGPTGrid.add(voiceBox);
        ChatGPTGrid.add(defaultLabel);
        ChatGPTGrid.add(defaultBox);
        ChatGPTGrid.add(assistantLabel);
        ChatGPTGrid.add(assistantField);
        if (pollyBox != null) {
            ChatGPTGrid.add(new JLabel(""));
            ChatGPTGrid.add(pollyBox);
        }
        UITools.makeCompactGrid(ChatGPTGrid, rows, 2, 0, 0, 10, 5);
        // Web Services panel checkboxes
        // Amazon Polly
        webServiceBox3 = new JCheckBox("Amazon Polly (Text To Speech)");
        // A Polly value of -1 means the service is off; any other value ticks the box.
        if (AppPreferences.webServiceAmazonPolly != -1) {
            webServiceBox3.setSelected(true);
        }
        // bt for opening the AWS options dialog
        final JButton optionsButtonPolly = new JButton("API");
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_KEY, optionsButtonPolly.getFont().getSize(),
                optionsButtonPolly.getForeground());
        optionsButtonPolly.setIcon(ficon);
        // Each click creates a new AmazonTTS and hands it this dialog through setOptions.
        optionsButtonPolly.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AmazonTTS tts = new AmazonTTS();
                tts.setOptions(Options.this);
            }
        });
        JPanel jPanel6 = new JPanel();
        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        jPanel6.add(webServiceBox3);
        jPanel6.add(optionsButtonPolly);
        gridWebServices.add(jPanel6);
        // ok, cancel
        jButton1 = new JButton();
        jButton1.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jButton1.addActionListener(this);
        jButton3 = new JButton();
        jButton3.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jButton3.addActionListener(this);
        // add buttons
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        buttonsPanel.add(jButton3);
        buttonsPanel.add(jButton1);
        // add main components
        JPanel con = (JPanel) getContentPane();
        con.add(jTab, BorderLayout.CENTER);
        con.add(buttonsPanel, BorderLayout.SOUTH);

        con.getActionMap().put("ENTER", new AbstractAction("ENTER") {

            public void actionPerformed(ActionEvent evt) {
                // Clicking the button programmatically sends Enter through the same
                // actionPerformed path as a mouse click on OK.
                jButton3.doClick();
            }
        });
        con.getActionMap().put("ESC", new AbstractAction("ESC") {

            public void actionPerformed(ActionEvent evt) {
                jButton1.doClick();
            }
        });
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        // exit
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent evt) {
                closeDialog();
            }
        });
        // Registered before setSelectedIndex below, so the requested starting tab already fills
        // the viewport. For example, with tab 2 the listener removes ChatGPTPanel and adds
        // keysPanel.
        jTab.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                if (e.getSource() instanceof JTabbedPane) {
                    JTabbedPane pane = (JTabbedPane) e.getSource();
                    int selectedIndex = pane.getSelectedIndex();
                    // Empties the viewport before adding the panel for the newly selected tab, so
                    // only one panel is shown at a time.
                    if(scrollPanel.getViewport().getComponentCount() > 0){
                        scrollPanel.getViewport().remove(0);
                    }
                    if (selectedIndex == 0) {
                        scrollPanel.getViewport().add(ChatGPTPanel);
                    } else if (selectedIndex == 1) {
                        scrollPanel.getViewport().add(webServicesPanel);
                    } else if (selectedIndex == 2) {
                        scrollPanel.getViewport().add(keysPanel);
                    }
                    // Revalidating and repainting makes the swapped panel lay out and draw at
                    // once.
                    scrollPanel.getViewport().revalidate();
                    scrollPanel.getViewport().repaint();
                }
            }
        });
        jTab.setSelectedIndex(tab);
    }

    /**
     * Close
     */
    void closeDialog() {
        // save size of option window
        AppPreferences.prefWidth = getWidth();
        // Width and height go into static preferences before disposal, while the dialog still has
        // its real size.
        AppPreferences.prefHeigth = getHeight();
        setVisible(false);
        dispose();
    }

    /**
     * Shared listener for Cancel (jButton1) and OK (jButton3). Other sources fall through and do
     * nothing.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jButton1) {
            closeDialog();
        } else if (e.getSource() == jButton3) {
            int modifiers = e.getModifiers();
            // A Ctrl-click on OK clears all preferences and returns at once. The dialog stays open
            // and no control values are saved.
            if ((modifiers & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                System.out.println("Reset");
                AppPreferences.clearPrefs();
                return;
            }
            String mod = modelsBox.getSelectedItem().toString();
            // An empty model entry keeps the previously stored model rather than saving a blank
            // one.
            if(mod != null && mod.length() > 0){
                AppPreferences.chatGPTModel = mod;
            }
            // Stores the list position of the audio model, not the text shown in the box.
            AppPreferences.chatGPTModelTTS = audioModelsBox.getSelectedIndex();
            AppPreferences.chatGPTVoiceTTS = (String) voiceBox.getSelectedItem();
            AppPreferences.chatGPTAPIKey = keyField.getText().trim();
            AppPreferences.chatGPTPromptSystem = assistantField.getText().trim();
            AppPreferences.chatGPTDefaultPrompt = defaultBox.getSelectedIndex();
            // chatGPTSpeak is 0 only when pollyBox exists and is ticked; otherwise it is -1.
            if (pollyBox != null && pollyBox.isSelected()) {
                AppPreferences.chatGPTSpeak = 0;
            } else {
                AppPreferences.chatGPTSpeak = -1;
            }
            if (webServiceBox3 != null) {
                if (webServiceBox3.isSelected()) {
                    // ResourceView is told only when the on/off state changes. Ticking the box
                    // with Polly already on, or unticking it with Polly already off, makes no
                    // call. Switching on always stores 1.
                    if (AppPreferences.webServiceAmazonPolly == -1) {
                        ResourceView rv = topui.getResourceView();
                        AppPreferences.webServiceAmazonPolly = 1;
                        rv.setAmazonTTSService(AppPreferences.webServiceAmazonPolly);
                    }
                } else {
                    if (AppPreferences.webServiceAmazonPolly != -1) {
                        AppPreferences.webServiceAmazonPolly = -1;
                        topui.getResourceView().setAmazonTTSService(AppPreferences.webServiceAmazonPolly);
                    }
                }
            }
            // OK closes only after every value above has been written.
            closeDialog();
        }
    }

    public MainView getMainView() {
        return topui;
    }

    /**
     * Updates the first JAVA_MEMORY_MAX="...m" entry in Cafetran.bat under packagePath. It then
     * overwrites cafetran.conf with heap flags, but only if that file already exists. For example,
     * javaMemory 2048 writes JAVA_MEMORY_MAX="2048m" and "-Xms2048m -Xmx2048m".
     */
    private void saveWindowsConfigFile(int mode) {
        String command;
        try {
            String mxcommand = "JAVA_MEMORY_MAX=\"" + AppPreferences.javaMemory + "m\"";
            File file = new File(AppPreferences.packagePath);
            String s = file.getPath() + AppPreferences.fs + "Cafetran.bat";
            File batFile = new File(s);
            if (batFile.exists()) {
                    Path path = Paths.get(s);
                    Charset charset = StandardCharsets.UTF_8;
                    String content = new String(Files.readAllBytes(path), charset);
                    // The lazy pattern stops at the first "m" followed by a quote. For example,
                    // JAVA_MEMORY_MAX="1024m" becomes the new value, and a file without the entry
                    // is written back unchanged.
                    content = content.replaceFirst("JAVA_MEMORY_MAX=\".+?m\"", mxcommand);
                    Files.write(path, content.getBytes(charset));
            }
            command = "-Xms" + AppPreferences.javaMemory + "m -Xmx" + AppPreferences.javaMemory + "m";
            // store on file
            s = AppPreferences.packagePath + "cafetran.conf";
            File file2 = new File(s);
            if (file2.exists()) {
                FileOutputStream out = new FileOutputStream(file2);
                BufferedWriter awriter;
                awriter = new BufferedWriter(new OutputStreamWriter(out));
                awriter.write(command);
                awriter.close();
                out.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only after CafeTran.cfg has been rewritten. It returns false when the package
     * directory or the file is missing, when the file has no java-options=-Xmx entry, or when an
     * IOException occurs.
     */
    private boolean saveConfigFile(int mode) {
        String mxcommand = "java-options=-Xmx" + AppPreferences.javaMemory + "m";
        try {
            File pfile = new File(AppPreferences.packagePath);
            if(!pfile.exists()) {
                return false;
            }
            String s = pfile.getPath() + AppPreferences.fs + "CafeTran.cfg";
            File cfgFile = new File(s);
            if (cfgFile.exists()) {
                Path path = Paths.get(s);
                Charset charset = StandardCharsets.UTF_8;
                String content = new String(Files.readAllBytes(path), charset);
                if (content.indexOf("java-options=-Xmx") == -1) {
                    return false;
                } else {
                    // Replaces the first java-options=-Xmx entry up to the next "m". For example,
                    // java-options=-Xmx4096m becomes java-options=-Xmx2048m when javaMemory is
                    // 2048.
                    content = content.replaceFirst("java-options=-Xmx.+?m", mxcommand);
                }
                Files.write(path, content.getBytes(charset));
                return true;
            } else {
                return false;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Works on Info.plist in the parent of packagePath, and only when that parent directory is
     * named Contents.
     */
    private void saveMacConfigFileOld(int mode) {
        String mxcommand = "<string>-Xmx" + AppPreferences.javaMemory + "m</string>";
        String mscommand = "<string>-Xms" + AppPreferences.javaMemory + "m</string>";
        try {
            File pfile = new File(AppPreferences.packagePath);
            File file = pfile.getParentFile();
            if (file.exists() && file.getName().equals("Contents")) {
                String s = file.getPath() + AppPreferences.fs + "Info.plist";
                File plistFile = new File(s);
                if (plistFile.exists()) {
                    Path path = Paths.get(s);
                    Charset charset = StandardCharsets.UTF_8;
                    String content = new String(Files.readAllBytes(path), charset);
                    // A plist without -Xmx is left untouched. Otherwise the first -Xms and the
                    // first -Xmx string entries are replaced; an absent -Xms entry simply stays
                    // absent.
                    if(content.indexOf("-Xmx") == -1){
                        // no memory options to update
                        return;
                    } else {
                        content = content.replaceFirst("<string>-Xms.+?</string>", mscommand);
                        content = content.replaceFirst("<string>-Xmx.+?</string>", mxcommand);
                    }
                    Files.write(path, content.getBytes(charset));
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks for a launcher named Cafetran first and falls back to Cafetran.sh. It then rewrites
     * the first JAVA_MEMORY_MAX entry in the same way as the Windows batch file.
     */
    private void saveUnixConfigFile(int mode) {
        String content;
        String s;
        File shFile;
        Path path;
        Charset charset;
        String mxcommand = "JAVA_MEMORY_MAX=\"" + AppPreferences.javaMemory + "m\"";
        try {
            File file = new File(AppPreferences.packagePath);
            s = file.getPath() + AppPreferences.fs + "Cafetran";
            shFile = new File(s);
            if (!shFile.exists()) {
                s = file.getPath() + AppPreferences.fs + "Cafetran.sh";
                shFile = new File(s);
            }
            if (shFile.exists()) {
                path = Paths.get(s);
                charset = StandardCharsets.UTF_8;
                content = new String(Files.readAllBytes(path), charset);
                content = content.replaceFirst("JAVA_MEMORY_MAX=\".+?m\"", mxcommand);
                Files.write(path, content.getBytes(charset));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With JavaFX available, the native chooser runs on the FX thread. The export itself and any
     * error message are passed back to the Swing event thread through invokeLater. Without JavaFX,
     * a JFileChooser runs directly on the calling thread.
     */
    private void exportPreferences() {
        if (AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        FileChooser fileChooser = new FileChooser();
                        // Both branches open in the user's home directory with CTEPreferences.xml
                        // as the suggested name.
                        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                        fileChooser.setInitialFileName("CTEPreferences.xml");

                        File file = fileChooser.showSaveDialog(null);

                        // A cancelled chooser returns null, and nothing is exported.
                        if (file != null) {
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    AppPreferences.exportPreferences(file);
                                }
                            });
                        }
                    } catch (Exception ex) {
                        // The message is captured here so that the Swing runnable can show it on
                        // the event thread.
                        String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(Options.this, s);
                            }
                        });
                    }
                }
            });
        } else {

            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            String dir = System.getProperty("user.home");
            File file = new File(dir);
            jFileChooser.setSelectedFile(new File("CTEPreferences.xml"));
            jFileChooser.setCurrentDirectory(file);
            if (JFileChooser.APPROVE_OPTION == jFileChooser.showSaveDialog(topui)) {
                file = jFileChooser.getSelectedFile();
                if (file != null) {
                    AppPreferences.exportPreferences(file);
                }
            }
        }
    }

    /**
     * Follows the same chooser and thread hand-off as exportPreferences. It adds an OK/Cancel
     * confirmation before importing.
     */
    private void importPreferences() {
        if (AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                        fileChooser.setInitialFileName("CTEPreferences.xml");

                        File file = fileChooser.showOpenDialog(null);

                        if (file != null) {
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    int choice = JOptionPane.showConfirmDialog(Options.this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("IMPORT SETTINGS"), "", JOptionPane.OK_CANCEL_OPTION);
                                    if (choice == JOptionPane.OK_OPTION) {
                                        AppPreferences.importPreferences(file);
                                        // After a confirmed import the whole process exits at
                                        // once; choosing Cancel leaves everything unchanged.
                                        System.exit(0);
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(Options.this, s);
                            }
                        });
                    }
                }
            });
        } else {

            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            String dir = System.getProperty("user.home");
            File file = new File(dir);
            jFileChooser.setSelectedFile(new File("CTEPreferences.xml"));
            jFileChooser.setCurrentDirectory(file);
            if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {
                file = jFileChooser.getSelectedFile();
                if (file != null) {
                    int choice = JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("IMPORT SETTINGS"), "", JOptionPane.OK_CANCEL_OPTION);
                    if (choice == JOptionPane.OK_OPTION) {
                        AppPreferences.importPreferences(file);
                        System.exit(0);
                    }
                }
            }
        }
    }

    /**
     * Opens a SegmentationEditor for the element, centred over the main window, and returns its
     * getStatus value once setVisible returns. For example, a 1000-wide frame at x=100 and a
     * 400-wide editor give x=(1000-400)/2+100=400.
     */
    public int showXMLElement(XMLElement elem) {
        SegmentationEditor dlg = new SegmentationEditor(topui, elem);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
        return dlg.getStatus();
    }

    private void setKeyMapPanel() {
        // The comparator lowercases both names, so labels differing only in case count as one key,
        // and a later button replaces the earlier one.
        buttonMap = new TreeMap<String, JButton>(new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.toLowerCase().compareTo(o2.toLowerCase());
            }
        }
        );
        gridKeysPanel = new JPanel();
        gridKeysPanel.setLayout(new GridLayout(0, 1, 0, 0));
        // MENUITEMS
        JMenuItem mitem = topui.getWorkflowView().nextItem;
        createKeyStrokeButton("k2", mitem);
        mitem = topui.getWorkflowView().previousItem;
        createKeyStrokeButton("k3", mitem);
        mitem = topui.getWorkflowView().removeItem;
        createKeyStrokeButton("k6", mitem);
        // TTS
        createKeyStrokeButton("c2", "Talk to AI");
        // add buttons to the panel, sorted by name
        for (Map.Entry<String, JButton> entry : buttonMap.entrySet()) {
            JButton button = entry.getValue();
            gridKeysPanel.add(button);
        }
    }

    /**
     * Opens KeyPreferences for the button's action command (the key identifier) and the menu item
     * it controls, centred over this dialog. getLocationOnScreen needs the dialog to be showing,
     * which holds when a button on it has been clicked.
     */
    private void key_actionPerformed(ActionEvent e, JComponent comp) {
        KeyPreferences dlg = new KeyPreferences(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("KEYBOARD SHORTCUTS"),
                e.getActionCommand(), comp);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    /**
     * Builds a plain shortcut string such as "Ctrl+F5" from the stored key stroke. Modifiers are
     * joined to the key with '+', and an identifier with no stored stroke yields an empty string.
     */
    public static String getShortcutComboString(String keyCode) {
        StringBuilder sb = new StringBuilder();
        KeyStroke keyStroke = KeyPreferences.getKeyStroke(keyCode);
        if (keyStroke != null) {
            int code = keyStroke.getKeyCode();
            int modifiers = keyStroke.getModifiers();
            String mods = KeyEvent.getKeyModifiersText(modifiers);
            if (mods != null && mods.length() > 0) {
                sb.append(mods);
                sb.append('+');
            }
            sb.append(KeyEvent.getKeyText(code));
        }
        return sb.toString();
    }

    /**
     * Sets the button's HTML label to the given name followed by its shortcut in bold, with a
     * 10-pixel left margin. The component name is set to the plain label text.
     */
    private void setKeyStrokeTextForButton(String s, JButton comp) {
        StringBuilder sb = new StringBuilder("<html><body style=\"margin:0px 0px 0px 10px;\">");
        sb.append(s);
        String actionCommand = comp.getActionCommand();
        KeyStroke keyStroke = KeyPreferences.getKeyStroke(actionCommand);
        if (keyStroke != null) {
            sb.append(" &nbsp;<b>");
            int code = keyStroke.getKeyCode();
            int modifiers = keyStroke.getModifiers();

            String mods = KeyEvent.getKeyModifiersText(modifiers);
            // The modifier text is written without a trailing separator; the '+' is added only
            // together with the key name below.
            if (mods != null && mods.length() > 0) {
                sb.append(mods);
            }
            // the backspace key is not shown
            if (code != KeyEvent.VK_BACK_SPACE) {
                if (mods != null && mods.length() > 0) {
                    sb.append('+');
                }
                sb.append(KeyEvent.getKeyText(code));
            }
            // For the c2 action, a speakAction value of 2 appends a " x 2" marker after the
            // shortcut.
            if (actionCommand.equals("c2")) {
                if (AppPreferences.speakAction == 2) {
                    sb.append(" x 2");
                }
            }
            sb.append("</b>");
        }
        sb.append("</body></html>");
        comp.setText(sb.toString());
        comp.setName(s);
    }

    /**
     * The menu item is stored as the "item" client property, so the shared listener can find which
     * item to rebind and relabel.
     */
    private void createKeyStrokeButton(String keystrokeString, JMenuItem mitem) {
        JButton keyButton = new JButton();
        keyButton.setHorizontalAlignment(SwingConstants.LEFT);
        keyButton.setActionCommand(keystrokeString);
        keyButton.putClientProperty("item", mitem);
        // listener
        keyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JButton button = (JButton) e.getSource();
                JMenuItem menu = (JMenuItem) button.getClientProperty("item");
                key_actionPerformed(e, menu);
                // Relabels the button after the key dialog returns, so the button shows whatever
                // binding KeyPreferences stored.
                setKeyStrokeTextForButton(menu.getText(), button);
            }
        });
        setKeyStrokeTextForButton(mitem.getText(), keyButton);
        buttonMap.put(mitem.getText(), keyButton);
    }

    /**
     * Variant for an action with no menu item. It passes null as the component to KeyPreferences
     * and always labels the button with the fixed name.
     */
    private void createKeyStrokeButton(String keystrokeString, String name) {
        JButton keyButton = new JButton();
        keyButton.setHorizontalAlignment(SwingConstants.LEFT);
        keyButton.setActionCommand(keystrokeString);
        // listener
        keyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JButton button = (JButton) e.getSource();
                key_actionPerformed(e, null);
                setKeyStrokeTextForButton(name, button);
            }
        });
        setKeyStrokeTextForButton(name, keyButton);
        buttonMap.put(name, keyButton);
    }
}
