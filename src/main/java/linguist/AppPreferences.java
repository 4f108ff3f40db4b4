/*
 * Holds every program setting as a public static field that any class reads and assigns directly.
 * setPaths derives the install folders and platform values from the install folder; then
 * setAppPreferences loads the stored fields from the java.util.prefs node returned by
 * getPreferences, using defaults that let a first start run on an empty store. savePreferences
 * writes them back; the caller flushes. KeyPreferences keeps its key bindings in the same node, and
 * ProjectTemplate its child nodes "template" and "templatesMap". Colours are ARGB ints as given by
 * Color.getRGB(), always with their alpha byte, because Colors and HTMLFormat cut the first two hex
 * digits off. Fields left out of the store are set at run time: paths, platform values, product
 * constants and the licence state, which the licence check sets anew on every start.
 */
package linguist;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

/**
 * Every member is static and nothing is kept per instance, so there is one set of settings for
 * each class loader. Any assignment is seen by every reader at once, but stored fields reach the
 * disk only through savePreferences.
 */
public class AppPreferences {
    public static int UIFontSize;
    /**
     * UIFontSizeHTML, borderSize, dividerSize and toolBarButtonsFontSize are not read or written
     * by the load and save methods. They start from their initializers on every run, and only code
     * that assigns them changes them.
     */
    public static int UIFontSizeHTML = 14;
    public static int alpha;
    public static int amazonPollyEngine;
    public static int amazonPollyVoice;
    public static int autoFlashDuration;
    public static int autoScrollDuration;
    public static int autosave;
    public static int background;
    public static int borderSize = 6;
    public static int chatGPTAction;
    public static int chatGPTDefaultPrompt;
    public static int chatGPTModelTTS;
    public static int chatGPTSpeak;
    public static int copyAction;
    public static int countAIPrompts;
    public static int dashboardBackgroundPanels;
    public static int dashheigth;
    public static int dashposX;
    public static int dashposY;
    public static int dashwidth;
    public static int divider;
    public static int divider2;
    public static int dividerSize = 6;
    public static int dock3divider;
    public static int dock4divider;
    public static int dock5divider;
    public static int editorAPI;
    public static int editorView;
    public static int editorsDivider;
    public static int findMode;
    public static int fontsize;
    public static int foreground;
    public static int frameExtendedState;
    public static int gautosave;
    public static int glossaryDialogWidth;
    public static int gridView;
    public static int heigth;
    public static int heigth2;
    public static int hideColumn;
    public static int highlightColor;
    public static int iconsColor;
    public static int iconsSizeInt;
    public static int inputMethod;
    public static int javaMemory;
    public static int launchNumber;
    public static int licenseActivation;
    public static int linkColor;
    public static int matchColor;
    public static int matchColor2;
    public static int matchColorFont;
    public static int matchColorFont2;
    public static int mbfontsize;
    public static int mbfontstyle;
    public static int memPrefixLength;
    public static int memoryLimit;
    public static int modifierKeySystem;
    public static int mt;
    public static int mt2;
    public static int mt3;
    public static int mt4;
    public static int mt5;
    public static int mt6;
    public static int mt7;
    public static int mt8;
    public static int noMatchColorFont;
    public static int operatingSystem;
    public static int orderNo;
    public static int pagesize;
    public static int pbackground;
    public static int pforeground;
    public static int placeablesColor;
    public static int posX;
    public static int posX2;
    public static int posXFind;
    public static int posY;
    public static int posY2;
    public static int posYFind;
    public static int prefHeigth;
    public static int prefWidth;
    public static int projectType;
    public static int reviewColor;
    public static int searchBarBackground;
    public static int searchTermAccuracy;
    public static int searchType;
    public static int segment;
    public static int selection;
    public static int sfontsize;
    public static int sfontstyle;
    public static int speakAction;
    public static int speakTTS;
    public static int spokenCharacters;
    public static int tagColor;
    public static int tbackground;
    public static int tbackground2;
    public static int testType;
    public static int tfontsize;
    public static int tfontsize2;
    public static int tfontstyle;
    public static int tforeground;
    public static int tforeground2;
    /**
     * tokensLimit and ttsLimit are ints outside the store, so they start at 0 on each run until
     * code assigns them.
     */
    public static int tokensLimit;
    public static int toolBarButtonsFontSize = 14;
    public static int toolBarsBackground;
    /**
     * Built from RGB 176, 186, 180 with full alpha, so the int is 0xFFB0BAB4, a negative number.
     * setAppPreferences also uses it as the default of toolBarsBackground, so changing it changes
     * the toolbar colour of a first start too.
     */
    public static int toolBarsBackgroundDefault = new Color(176, 186, 180).getRGB();
    /**
     * Not stored. Color.black.getRGB() is 0xFF000000, which as a signed int is -16777216.
     */
    public static int toolBarsForeground = Color.black.getRGB();
    public static int totalTokens;
    public static int trackingAddColor;
    public static int trackingDeleteColor;
    public static int ttsLimit;
    public static int webServiceAmazonPolly;
    public static int width;
    public static int width2;
    public static int windowsLayout;
    public static String CTTitle = "Language Cracker";
    public static String account_url = "https://www.product.example/account";
    public static String activeTab;
    public static String amazonAPIAccessKey;
    public static String amazonAPIRegion;
    public static String amazonAPISecretKey;
    public static String autoFloat;
    public static String backgroundPath;
    public static String billing;
    public static String billingCurrency;
    public static String billingLayout;
    public static String billingNumber;
    public static String billingPayment;
    public static String billingPrice;
    public static String billingService;
    public static String billingSource;
    public static String billingTarget;
    public static String billingTax;
    public static String chatGPTAPIKey;
    public static String chatGPTAPIKeyTrail = "";
    public static String chatGPTModel;
    public static String chatGPTPromptM0;
    public static String chatGPTPromptM1;
    public static String chatGPTPromptM2;
    public static String chatGPTPromptM3;
    public static String chatGPTPromptM4;
    public static String chatGPTPromptM5;
    public static String chatGPTPromptM6;
    public static String chatGPTPromptM7;
    public static String chatGPTPromptM8;
    public static String chatGPTPromptM9;
    public static String chatGPTPromptSystem;
    public static String chatGPTVoiceTTS;
    public static String company;
    public static String contact_url = "https://www.product.example/contact";
    public static String copyShortcut;
    public static String currentProject;
    public static String currentTUNumber;
    public static String defBackground;
    public static String dockedTabsNames;
    public static String editorsLocation;
    public static String editorsSplit;
    public static String emailAddress;
    public static String en;
    public static String endTagRegEx;
    public static String fca;
    public static String fontname = "SansSerif";
    public static String format;
    public static String fs;
    public static String glossaries;
    public static String glossaries2;
    public static String glossaryDir;
    /**
     * The three icon size strings are not stored and start at their literals on each run.
     * iconsSizeInt is a separate stored int whose first-start value is -1; nothing here keeps the
     * two in step.
     */
    public static String iconsSize = "32";
    public static String iconsSizeDashboard = "32";
    public static String iconsSizeDialogs = "16";
    public static String joinedTabsNames;
    public static String jversion;
    /**
     * fontname and laf keep their literal values on each run, because savePreferences writes
     * neither of them.
     */
    public static String laf = "System";
    public static String langCode1;
    public static String langCode2;
    public static String langCode3;
    public static String langCode4;
    public static String langCode5;
    public static String langCode6;
    public static String lastLicenseCheckResult;
    public static String ls;
    public static String mbfontname;
    public static String memoryDirectory;
    public static String noLettersRegEx;
    public static String orderNumber;
    public static String original;
    public static String pBackgroundIm;
    public static String packagePath;
    public static String pfontname;
    /**
     * productID repeats productName and productVersion joined by a space, but as its own literal.
     * A new version therefore needs both productVersion and productID edited, or the two disagree.
     */
    public static String productID = "Language Cracker 1.0";
    public static String productName = "Language Cracker";
    public static String productVersion = "1.0";
    public static String projectDirectory;
    public static String projectLocationDir;
    public static String projectLocations;
    /**
     * Built at the end of setAppPreferences from punctuationString. It stays empty until then, and
     * also whenever the stored punctuation list is empty.
     */
    public static String punctuation = "";
    public static String punctuationString;
    public static String purchase_url = "https://www.product.example/purchase";
    public static String recallTables;
    public static String registerFile;
    public static String registerLayout;
    public static String resources;
    public static String resourcesLastSession;
    public static String resourcesLastSession2;
    public static String segmentMemories;
    public static String segmentMemories2;
    public static String segmentSeparator;
    public static String segmentation;
    public static String sfontname;
    public static String sourceFilesDirectory;
    public static String speakShortcut;
    public static String startTagRegEx;
    public static String systemID = "";
    public static String tBackgroundIm;
    public static String tBackgroundIm2;
    public static String templatesDirectory;
    public static String textShortcutsFile;
    public static String tfontname;
    public static String theme;
    public static String userid;
    public static String webServiceProz;
    public static String website_url = "https://www.product.example";
    public static boolean EULAShow;
    public static boolean QACheck1;
    public static boolean QACheck10;
    public static boolean QACheck11;
    public static boolean QACheck12;
    public static boolean QACheck13;
    public static boolean QACheck14;
    public static boolean QACheck15;
    public static boolean QACheck16;
    public static boolean QACheck17;
    public static boolean QACheck18;
    public static boolean QACheck19;
    public static boolean QACheck2;
    public static boolean QACheck20;
    public static boolean QACheck21;
    public static boolean QACheck22;
    public static boolean QACheck23;
    public static boolean QACheck3;
    public static boolean QACheck4;
    public static boolean QACheck5;
    public static boolean QACheck6;
    public static boolean QACheck7;
    public static boolean QACheck8;
    public static boolean QACheck9;
    public static boolean RTLSource;
    public static boolean RTLTarget;
    public static boolean addNonBreakingSpaceFrench;
    public static boolean alwaysOnTop;
    public static boolean autoFlash;
    public static boolean autoPaste;
    public static boolean autoScroll;
    public static boolean autoSelectionRecording;
    public static boolean autoTransferTags;
    public static boolean automaticMatching;
    public static boolean backGrid;
    public static boolean changeQuotesToGuillemetsFrench;
    public static boolean chatGPTPause;
    public static boolean clickToHide;
    public static boolean clipboardHTMLExport;
    public static boolean clipboardTargetSegment;
    public static boolean copysource;
    public static boolean cycleFocusTabKey;
    public static boolean dockingVerticalDivider;
    public static boolean draganddrop;
    public static boolean editSource;
    public static boolean editorEmbeded;
    public static boolean editorsFlip;
    public static boolean formatnumbers;
    public static boolean glossaryPrefixMatch;
    public static boolean hideBoundaryTags;
    public static boolean hidePromptBar;
    public static boolean hideTagDetails;
    public static boolean iconsMonochromatic;
    public static boolean includeProjectSegmentsSearch;
    public static boolean invisibles;
    /**
     * isTrialVersion, linuxGTK, prozPlusMember, testEnd, testMode and ttsPollyStopped are booleans
     * outside the store, so each starts false on every run. labelHT and
     * licensePreGracePeriodWarningShown, by contrast, are stored.
     */
    public static boolean isTrialVersion;
    public static boolean labelEdited;
    public static boolean labelHT;
    public static boolean licensePreGracePeriodWarningShown;
    public static boolean linuxGTK;
    public static boolean matchHiddenPlaceables;
    public static boolean memoryLock;
    public static boolean mergeNeighboringTags;
    public static boolean multipleSelection;
    public static boolean noWordSeparatorSourceLanguage;
    public static boolean noWordSeparatorTargetLanguage;
    public static boolean preserveCaseWithReplacement;
    public static boolean prompter;
    public static boolean propagate;
    public static boolean propagateForwardOnly;
    public static boolean prozPlusMember;
    public static boolean replaceAndEdit;
    public static boolean searchSegmentNumbers;
    public static boolean searchWholewords;
    public static boolean selectionRecording;
    public static boolean selectionRecordingContext;
    public static boolean shadeGlossaryRows;
    public static boolean showHiddenPlaceables;
    public static boolean skipAutoMatches;
    public static boolean skipLocked;
    public static boolean skipNoLetters;
    public static boolean skipNumbers;
    public static boolean skipPerfectMatches;
    public static boolean skipRepetions;
    public static boolean skipReviewed;
    public static boolean skipReviewedJump;
    public static boolean skipTranslated;
    public static boolean skipTranslatedJump;
    public static boolean smartSelection;
    public static boolean speakShortcutActive;
    public static boolean sws;
    public static boolean tabsVerticalDivider;
    public static boolean testEnd;
    public static boolean testMode;
    public static boolean transparent;
    public static boolean ttsPollyStopped;
    public static float opacity;
    public static float tagsfontsize;
    public static long epochTimeStart;
    public static double fontScaleWebsites;

    /**
     * The ten AI prompt buttons of a first start. Asterisks mark the button title, {1} to {6} are
     * the six languages chosen in the options grid.
     */
    private static final String[] DEFAULT_PROMPTS = {
        "*Translate* this {1} phrase into {2}:",
        "*Explain* the grammar of this {1} phrase in {2}:",
        "*Examples*: write three short {1} sentences that use this phrase, each with its {2} translation:",
        "*Synonyms*: list {1} words and phrases with the same meaning, explained in {2}:",
        "*Correct* this {1} text and explain each mistake in {2}:",
        "*Pronounce*: show how a {2} speaker pronounces this {1} phrase:",
        "*Quiz* me on this {1} phrase with one question in {2}:",
        "*Simplify* this {1} text for a beginner:",
        "*Dialogue*: write a short {1} dialogue that uses this phrase, with a {2} translation:",
        "*Translate* this {1} phrase into {3}:"
    };

    /**
     * Code of this user and machine, stored under "hcolor"; the reset code writes it back after
     * clearing the store, so it outlives resets.
     */
    private static int hostCode;

    /**
     * Boxed so that null can mean not checked yet. isJavaFXReady fills it on its first call and
     * returns the cached answer afterwards.
     */
    private static Boolean javaFXReady;

    /**
     * Sets packagePath to the install folder (it ends with a separator) and derives from it the
     * folders and platform values the program uses. It runs once, before setAppPreferences.
     */
    public static void setPaths(String path) {
        // packagePath must end with the platform separator, because the paths below append folder
        // names directly. For example, "/opt/app/" gives backgroundPath
        // "/opt/app/graphics/backgrounds/" and templatesDirectory "/opt/app/templates", the latter
        // without a trailing separator.
        packagePath = path;
        // fs and ls come from the running JVM, not from the store, so text joined with ls uses the
        // line ending of the host the program runs on.
        fs = File.separator;
        ls = System.lineSeparator();
        // The "" default keeps toLowerCase away from a null property. Locale.ROOT makes the
        // lowercasing independent of the default locale. For example, "Mac OS X" becomes "mac os
        // x" and selects 1, "Windows 11" selects 0, and "Linux" or an empty name falls through to
        // 2.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // 0 Windows, 1 macOS, 2 Linux and others
        if (os.startsWith("windows"))
            operatingSystem = 0;
        else if (os.startsWith("mac"))
            operatingSystem = 1;
        else
            operatingSystem = 2;
        // Holds the java.version system property of the running JVM; it is not stored, so it
        // always reflects the current runtime.
        jversion = System.getProperty("java.version");
        backgroundPath = packagePath + "graphics" + fs + "backgrounds" + fs;
        // defBackground is a file inside backgroundPath, so it moves with the install folder given
        // to this method.
        defBackground = backgroundPath + "texture.jpg";
        templatesDirectory = packagePath + "templates";
        // Set here rather than in setAppPreferences because it depends on the toolkit, not on the
        // store. In a headless run it falls back to Ctrl, so this method never fails on it.
        modifierKeySystem = getMenuShortcutKeyMask();
    }

    /**
     * Loads every stored field from the preferences node. A key that is not stored gives the
     * default of a first start, so an empty store starts the program with the bright theme.
     */
    public static void setAppPreferences() {
        // Each typed getter returns its default when the key is missing, or when the stored text
        // cannot be parsed as that type. A hand-edited or damaged value therefore becomes the
        // first-start value instead of making the load fail.
        Preferences p = getPreferences();
        // On a first start the default is String.hashCode of user.name followed by user.home. It
        // is the same on every run for the same account and may be negative. Once savePreferences
        // writes it, later starts read the stored number even if those properties change.
        hostCode = p.getInt("hcolor", (System.getProperty("user.name") + System.getProperty("user.home")).hashCode());
        UIFontSize = p.getInt("UIFontSize", 0);
        alpha = p.getInt("alpha", -1);
        amazonPollyEngine = p.getInt("amazonPollyEngine", 0);
        amazonPollyVoice = p.getInt("amazonPollyVoice", 0);
        autoFlashDuration = p.getInt("autoFlashDuration", 2000);
        autoScrollDuration = p.getInt("autoScrollDuration", 60000);
        autosave = p.getInt("autosave", 10);
        // new Color(r, g, b) has alpha 255, so this default is 0xFFE1E8DE, a negative int. Every
        // Color default in this method carries that full alpha byte.
        background = p.getInt("background", new Color(225, 232, 222).getRGB());
        chatGPTAction = p.getInt("chatGPTAction", 0);
        chatGPTDefaultPrompt = p.getInt("chatGPTDefaultPrompt", 0);
        chatGPTModelTTS = p.getInt("chatGPTModelTTS", 0);
        chatGPTSpeak = p.getInt("chatGPTSpeak", -1);
        copyAction = p.getInt("copyAction", 1);
        countAIPrompts = p.getInt("countAIPrompts", 0);
        dashboardBackgroundPanels = p.getInt("dashboardBackgroundPanels", new Color(207, 200, 192).getRGB());
        dashheigth = p.getInt("dashheigth", -1);
        dashposX = p.getInt("dashposX", -1);
        dashposY = p.getInt("dashposY", -1);
        dashwidth = p.getInt("dashwidth", -1);
        divider = p.getInt("divider", -1);
        divider2 = p.getInt("divider2", -1);
        dock3divider = p.getInt("dock3divider", -1);
        dock4divider = p.getInt("dock4divider", -1);
        dock5divider = p.getInt("dock5divider", -1);
        editorAPI = p.getInt("editorAPI", 0);
        editorView = p.getInt("editorView", 0);
        editorsDivider = p.getInt("editorsDivider", -1);
        findMode = p.getInt("findMode", 0);
        fontsize = p.getInt("fontsize", 12);
        // Color.black.getRGB() is -16777216 (0xFF000000); the other black defaults below store the
        // same number.
        foreground = p.getInt("foreground", Color.black.getRGB());
        frameExtendedState = p.getInt("frameExtendedState", -1);
        gautosave = p.getInt("gautosave", 10);
        glossaryDialogWidth = p.getInt("glossaryDialogWidth", -1);
        gridView = p.getInt("gridView", 0);
        heigth = p.getInt("heigth", -1);
        // On a first start the second window gets fixed numbers, 1200 by 800 at 0, 0. The main
        // window's width and height start at -1 and its position at 0, 0.
        heigth2 = p.getInt("heigth2", 800);
        hideColumn = p.getInt("hideColumn", 0);
        // Yellow with full alpha is 0xFFFFFF00, which as a signed int is -256.
        highlightColor = p.getInt("highlightColor", new Color(255, 255, 0).getRGB());
        iconsColor = p.getInt("iconsColor", -1);
        iconsSizeInt = p.getInt("iconsSizeInt", -1);
        inputMethod = p.getInt("inputMethod", 0);
        // javaMemory is only read and written here. Nothing in this class passes it to the JVM, so
        // changing it has no effect on the running process.
        javaMemory = p.getInt("javaMemory", 1024);
        // Counts this start; ResourceView lowers its trial limits as the count grows.
        launchNumber = p.getInt("launchNumber", 0) + 1;
        linkColor = p.getInt("linkColor", new Color(0, 0, 153).getRGB());
        matchColor = p.getInt("matchColor", new Color(176, 255, 203).getRGB());
        matchColor2 = p.getInt("matchColor2", new Color(255, 222, 153).getRGB());
        matchColorFont = p.getInt("matchColorFont", Color.black.getRGB());
        matchColorFont2 = p.getInt("matchColorFont2", Color.black.getRGB());
        mbfontsize = p.getInt("mbfontsize", 12);
        mbfontstyle = p.getInt("mbfontstyle", 0);
        memPrefixLength = p.getInt("memPrefixLength", 0);
        memoryLimit = p.getInt("memoryLimit", 100);
        mt = p.getInt("mt", 0);
        mt2 = p.getInt("mt2", 0);
        mt3 = p.getInt("mt3", 0);
        mt4 = p.getInt("mt4", 0);
        mt5 = p.getInt("mt5", 0);
        mt6 = p.getInt("mt6", 0);
        mt7 = p.getInt("mt7", 0);
        mt8 = p.getInt("mt8", 0);
        noMatchColorFont = p.getInt("noMatchColorFont", new Color(204, 0, 0).getRGB());
        orderNo = p.getInt("orderNo", -1);
        pagesize = p.getInt("pagesize", 100);
        // Color.white.getRGB() is -1 (0xFFFFFFFF). A first start therefore stores -1 for
        // pbackground, reviewColor, tbackground and tbackground2.
        pbackground = p.getInt("pbackground", Color.white.getRGB());
        pforeground = p.getInt("pforeground", Color.black.getRGB());
        placeablesColor = p.getInt("placeablesColor", new Color(255, 127, 255).getRGB());
        posX = p.getInt("posX", 0);
        posX2 = p.getInt("posX2", 0);
        posXFind = p.getInt("posXFind", -1);
        posY = p.getInt("posY", 0);
        posY2 = p.getInt("posY2", 0);
        posYFind = p.getInt("posYFind", -1);
        prefHeigth = p.getInt("prefHeigth", 0);
        prefWidth = p.getInt("prefWidth", 0);
        projectType = p.getInt("projectType", 0);
        reviewColor = p.getInt("reviewColor", Color.white.getRGB());
        searchBarBackground = p.getInt("searchBarBackground", new Color(0, 116, 204).getRGB());
        // searchTermAccuracy starts at 80. No range is checked on load, so any stored int is
        // accepted as it is.
        searchTermAccuracy = p.getInt("searchTermAccuracy", 80);
        searchType = p.getInt("searchType", 0);
        segment = p.getInt("segment", -3913276);
        selection = p.getInt("selection", new Color(102, 204, 255).getRGB());
        // The source and target fonts start at size 16 in Font.PLAIN, which is 0. Their names
        // start empty, because sfontname and tfontname default to "".
        sfontsize = p.getInt("sfontsize", 16);
        sfontstyle = p.getInt("sfontstyle", Font.PLAIN);
        speakAction = p.getInt("speakAction", 1);
        speakTTS = p.getInt("speakTTS", 0);
        spokenCharacters = p.getInt("spokenCharacters", 0);
        tagColor = p.getInt("tagColor", -62456);
        tbackground = p.getInt("tbackground", Color.white.getRGB());
        tbackground2 = p.getInt("tbackground2", Color.white.getRGB());
        tfontsize = p.getInt("tfontsize", 16);
        tfontsize2 = p.getInt("tfontsize2", 16);
        tfontstyle = p.getInt("tfontstyle", Font.PLAIN);
        tforeground = p.getInt("tforeground", Color.black.getRGB());
        tforeground2 = p.getInt("tforeground2", Color.black.getRGB());
        // Using toolBarsBackgroundDefault keeps the first-start toolbar colour and the default
        // field as one value.
        toolBarsBackground = p.getInt("toolBarsBackground", toolBarsBackgroundDefault);
        totalTokens = p.getInt("totalTokens", 0);
        trackingAddColor = p.getInt("trackingAddColor", new Color(0, 153, 0).getRGB());
        trackingDeleteColor = p.getInt("trackingDeleteColor", new Color(204, 0, 0).getRGB());
        webServiceAmazonPolly = p.getInt("webServiceAmazonPolly", -1);
        width = p.getInt("width", -1);
        width2 = p.getInt("width2", 1200);
        // Stored under "panoramic", not under the field name, and savePreferences writes the same
        // key. Both methods must change together, or the stored layout is lost on the next load
        // and the first-start value 3 returns.
        windowsLayout = p.getInt("panoramic", 3);
        activeTab = p.get("activeTab", "");
        amazonAPIAccessKey = p.get("amazonAPIAccessKey", "");
        amazonAPIRegion = p.get("amazonAPIRegion", "");
        amazonAPISecretKey = p.get("amazonAPISecretKey", "");
        autoFloat = p.get("autoFloat", "");
        billing = p.get("billing", "");
        billingCurrency = p.get("billingCurrency", "USD");
        billingLayout = p.get("billingLayout", "");
        // billingNumber, billingPrice and billingTax are kept as text. Their numeric defaults "0",
        // "0.0" and "0" are strings that any reader has to parse.
        billingNumber = p.get("billingNumber", "0");
        billingPayment = p.get("billingPayment", "");
        billingPrice = p.get("billingPrice", "0.0");
        billingService = p.get("billingService", "");
        billingSource = p.get("billingSource", "");
        billingTarget = p.get("billingTarget", "");
        billingTax = p.get("billingTax", "0");
        chatGPTAPIKey = p.get("chatGPTAPIKey", "");
        chatGPTModel = p.get("chatGPTModel", "gpt-4o-mini");
        // Prompt button i reads DEFAULT_PROMPTS[i] when nothing is stored under "chatGPTPromptMi".
        // Editing the array changes only users who have no stored prompt for that button.
        chatGPTPromptM0 = p.get("chatGPTPromptM0", DEFAULT_PROMPTS[0]);
        chatGPTPromptM1 = p.get("chatGPTPromptM1", DEFAULT_PROMPTS[1]);
        chatGPTPromptM2 = p.get("chatGPTPromptM2", DEFAULT_PROMPTS[2]);
        chatGPTPromptM3 = p.get("chatGPTPromptM3", DEFAULT_PROMPTS[3]);
        chatGPTPromptM4 = p.get("chatGPTPromptM4", DEFAULT_PROMPTS[4]);
        chatGPTPromptM5 = p.get("chatGPTPromptM5", DEFAULT_PROMPTS[5]);
        chatGPTPromptM6 = p.get("chatGPTPromptM6", DEFAULT_PROMPTS[6]);
        chatGPTPromptM7 = p.get("chatGPTPromptM7", DEFAULT_PROMPTS[7]);
        chatGPTPromptM8 = p.get("chatGPTPromptM8", DEFAULT_PROMPTS[8]);
        chatGPTPromptM9 = p.get("chatGPTPromptM9", DEFAULT_PROMPTS[9]);
        chatGPTPromptSystem = p.get("chatGPTPromptSystem", "");
        chatGPTVoiceTTS = p.get("chatGPTVoiceTTS", "alloy");
        company = p.get("company", "");
        copyShortcut = p.get("copyShortcut", "");
        currentProject = p.get("currentProject", "");
        currentTUNumber = p.get("currentTUNumber", "");
        dockedTabsNames = p.get("dockedTabsNames", "");
        // editorsLocation is kept under "flip" and editorsSplit under "view", with first-start
        // values "South" and "Horizontal". Renaming a key in only one of the two methods makes
        // every start read the default.
        editorsLocation = p.get("flip", "South");
        editorsSplit = p.get("view", "Horizontal");
        emailAddress = p.get("emailAddress", "");
        en = p.get("en", "UTF-8");
        // Matches one or more tags at the end of a text. Each tag is "<", at least one character
        // other than an angle bracket, and ">", optionally preceded by whitespace. In "Hello <b>
        // </i>" it matches " <b> </i>".
        endTagRegEx = p.get("endTagRegEx", "(\\s*<[^<>]+>)+$");
        fca = p.get("fca", "");
        format = p.get("format", "");
        glossaries = p.get("glossaries", "");
        glossaries2 = p.get("glossaries2", "");
        glossaryDir = p.get("glossaryDir", "");
        joinedTabsNames = p.get("joinedTabsNames", "");
        // The first two language codes use the keys "fileslang" and "filetlang"; codes 3 to 6 use
        // their field names as keys.
        langCode1 = p.get("fileslang", "");
        langCode2 = p.get("filetlang", "");
        langCode3 = p.get("langCode3", "");
        langCode4 = p.get("langCode4", "");
        langCode5 = p.get("langCode5", "");
        langCode6 = p.get("langCode6", "");
        lastLicenseCheckResult = p.get("lastLicenseCheckResult", "trial");
        mbfontname = p.get("mbfontname", "SansSerif");
        memoryDirectory = p.get("memoryDirectory", "");
        // Matches a whole text that contains no Unicode letter, including the empty text. "12.5 %"
        // matches; "A1" does not, because of the A.
        noLettersRegEx = p.get("noLettersRegEx", "^[^\\p{L}]*$");
        orderNumber = p.get("orderNumber", "");
        original = p.get("original", "");
        pBackgroundIm = p.get("pBackgroundIm", "");
        pfontname = p.get("pfontname", "");
        projectDirectory = p.get("projectDirectory", "");
        // projectLocationDir is kept under "projectlocation". The "projectLocations" key on the
        // next line is a separate entry that differs from it in letter case.
        projectLocationDir = p.get("projectlocation", "");
        projectLocations = p.get("projectLocations", "");
        // The list is stored as plain text under "punctuation"; its regex form is built into the
        // punctuation field at the end of this method. The default holds ASCII punctuation, the
        // ideographic full stop, inverted marks, brackets, braces, parentheses, guillemets, and
        // curly and low quotes.
        punctuationString = p.get("punctuation", ",.\u3002:;!\u00a1?\u00bf[]{}()\"\u00ab\u00bb\u2018\u2019\u201c\u201d\u201e\u201a");
        recallTables = p.get("recallTables", "");
        registerFile = p.get("registerFile", "");
        registerLayout = p.get("registerLayout", "");
        resources = p.get("resources", "");
        resourcesLastSession = p.get("resourcesLastSession", "");
        resourcesLastSession2 = p.get("resourcesLastSession2", "");
        segmentMemories = p.get("segmentMemories", "");
        segmentMemories2 = p.get("segmentMemories2", "");
        segmentSeparator = p.get("segmentSeparator", "");
        // The first-start segmentation value comes from Options.sentenceSeg. Changing that
        // constant affects only users who have no stored segmentation.
        segmentation = p.get("segmentation", Options.sentenceSeg);
        sfontname = p.get("sfontname", "");
        sourceFilesDirectory = p.get("sourceFilesDirectory", "");
        speakShortcut = p.get("speakShortcut", "");
        // Matches one or more tags at the start of a text, each followed by optional whitespace.
        // In "<b> <i>Text" it matches "<b> <i>".
        startTagRegEx = p.get("startTagRegEx", "^(<[^<>]+>\\s*)+");
        tBackgroundIm = p.get("tBackgroundIm", "");
        tBackgroundIm2 = p.get("tBackgroundIm2", "");
        textShortcutsFile = p.get("textShortcutsFile", "");
        tfontname = p.get("tfontname", "");
        theme = p.get("theme", "Bright");
        userid = p.get("userid", "");
        webServiceProz = p.get("webServiceProz", "");
        // EULAShow, backGrid, dockingVerticalDivider and tabsVerticalDivider are the only booleans
        // here that default to true; every other boolean starts false. Preferences.getBoolean
        // accepts only "true" or "false", ignoring case, and otherwise returns the default.
        EULAShow = p.getBoolean("EULAShow", true);
        QACheck1 = p.getBoolean("QACheck1", false);
        QACheck10 = p.getBoolean("QACheck10", false);
        QACheck11 = p.getBoolean("QACheck11", false);
        QACheck12 = p.getBoolean("QACheck12", false);
        QACheck13 = p.getBoolean("QACheck13", false);
        QACheck14 = p.getBoolean("QACheck14", false);
        QACheck15 = p.getBoolean("QACheck15", false);
        QACheck16 = p.getBoolean("QACheck16", false);
        QACheck17 = p.getBoolean("QACheck17", false);
        QACheck18 = p.getBoolean("QACheck18", false);
        QACheck19 = p.getBoolean("QACheck19", false);
        QACheck2 = p.getBoolean("QACheck2", false);
        QACheck20 = p.getBoolean("QACheck20", false);
        QACheck21 = p.getBoolean("QACheck21", false);
        QACheck22 = p.getBoolean("QACheck22", false);
        QACheck23 = p.getBoolean("QACheck23", false);
        QACheck3 = p.getBoolean("QACheck3", false);
        QACheck4 = p.getBoolean("QACheck4", false);
        QACheck5 = p.getBoolean("QACheck5", false);
        QACheck6 = p.getBoolean("QACheck6", false);
        QACheck7 = p.getBoolean("QACheck7", false);
        QACheck8 = p.getBoolean("QACheck8", false);
        QACheck9 = p.getBoolean("QACheck9", false);
        RTLSource = p.getBoolean("RTLSource", false);
        RTLTarget = p.getBoolean("RTLTarget", false);
        addNonBreakingSpaceFrench = p.getBoolean("addNonBreakingSpaceFrench", false);
        alwaysOnTop = p.getBoolean("alwaysOnTop", false);
        autoFlash = p.getBoolean("autoFlash", false);
        autoPaste = p.getBoolean("autoPaste", false);
        autoScroll = p.getBoolean("autoScroll", false);
        autoSelectionRecording = p.getBoolean("autoSelectionRecording", false);
        autoTransferTags = p.getBoolean("autoTransferTags", false);
        automaticMatching = p.getBoolean("automaticMatching", false);
        backGrid = p.getBoolean("backGrid", true);
        changeQuotesToGuillemetsFrench = p.getBoolean("changeQuotesToGuillemetsFrench", false);
        chatGPTPause = p.getBoolean("chatGPTPause", false);
        clickToHide = p.getBoolean("clickToHide", false);
        clipboardHTMLExport = p.getBoolean("clipboardHTMLExport", false);
        clipboardTargetSegment = p.getBoolean("clipboardTargetSegment", false);
        copysource = p.getBoolean("copysource", false);
        cycleFocusTabKey = p.getBoolean("cycleFocusTabKey", false);
        dockingVerticalDivider = p.getBoolean("dockingVerticalDivider", true);
        draganddrop = p.getBoolean("draganddrop", false);
        editSource = p.getBoolean("editSource", false);
        editorEmbeded = p.getBoolean("editorEmbeded", false);
        // editorsFlip is kept under "sflip", a key separate from the "flip" key of
        // editorsLocation.
        editorsFlip = p.getBoolean("sflip", false);
        formatnumbers = p.getBoolean("formatnumbers", false);
        glossaryPrefixMatch = p.getBoolean("glossaryPrefixMatch", false);
        hideBoundaryTags = p.getBoolean("hideBoundaryTags", false);
        hidePromptBar = p.getBoolean("hidePromptBar", false);
        hideTagDetails = p.getBoolean("hideTagDetails", false);
        iconsMonochromatic = p.getBoolean("iconsMonochromatic", false);
        includeProjectSegmentsSearch = p.getBoolean("includeProjectSegmentsSearch", false);
        invisibles = p.getBoolean("invisibles", false);
        labelEdited = p.getBoolean("labelEdited", false);
        labelHT = p.getBoolean("labelHT", false);
        licensePreGracePeriodWarningShown = p.getBoolean("licensePreGracePeriodWarningShown", false);
        matchHiddenPlaceables = p.getBoolean("matchHiddenPlaceables", false);
        memoryLock = p.getBoolean("memoryLock", false);
        mergeNeighboringTags = p.getBoolean("mergeNeighboringTags", false);
        multipleSelection = p.getBoolean("multipleSelection", false);
        noWordSeparatorSourceLanguage = p.getBoolean("noWordSeparatorSourceLanguage", false);
        noWordSeparatorTargetLanguage = p.getBoolean("noWordSeparatorTargetLanguage", false);
        preserveCaseWithReplacement = p.getBoolean("preserveCaseWithReplacement", false);
        prompter = p.getBoolean("prompter", false);
        propagate = p.getBoolean("propagate", false);
        propagateForwardOnly = p.getBoolean("propagateForwardOnly", false);
        replaceAndEdit = p.getBoolean("replaceAndEdit", false);
        searchSegmentNumbers = p.getBoolean("searchSegmentNumbers", false);
        searchWholewords = p.getBoolean("searchWholewords", false);
        selectionRecording = p.getBoolean("selectionRecording", false);
        selectionRecordingContext = p.getBoolean("selectionRecordingContext", false);
        shadeGlossaryRows = p.getBoolean("shadeGlossaryRows", false);
        showHiddenPlaceables = p.getBoolean("showHiddenPlaceables", false);
        skipAutoMatches = p.getBoolean("skipAutoMatches", false);
        skipLocked = p.getBoolean("skipLocked", false);
        // The skip options from here to "skiptranslated" use all-lowercase keys, while
        // skipReviewedJump, skipTranslatedJump, skipAutoMatches and skipLocked use their field
        // names. Preference keys are case-sensitive, so the exact spelling must match in both
        // methods.
        skipNoLetters = p.getBoolean("skipnoletters", false);
        skipNumbers = p.getBoolean("skipnumbers", false);
        skipPerfectMatches = p.getBoolean("skipperfect", false);
        skipRepetions = p.getBoolean("skiprepetions", false);
        skipReviewed = p.getBoolean("skipreviewed", false);
        skipReviewedJump = p.getBoolean("skipReviewedJump", false);
        skipTranslated = p.getBoolean("skiptranslated", false);
        skipTranslatedJump = p.getBoolean("skipTranslatedJump", false);
        smartSelection = p.getBoolean("smartSelection", false);
        speakShortcutActive = p.getBoolean("speakShortcutActive", false);
        sws = p.getBoolean("sws", false);
        tabsVerticalDivider = p.getBoolean("tabsVerticalDivider", true);
        transparent = p.getBoolean("transparent", false);
        // opacity starts at 0.85 and is parsed as a float. A stored value outside 0 to 1 is not
        // clamped here.
        opacity = p.getFloat("opacity", 0.85f);
        tagsfontsize = p.getFloat("tagsfontsize", 12f);
        // -1L is what a first start reads; savePreferences writes the field back as a long under
        // the same key.
        epochTimeStart = p.getLong("epochTimeStart", -1L);
        fontScaleWebsites = p.getDouble("fontScaleWebsites", 1.0);
        // Builds a one-character regex class from the list. \Q and \E quote the characters, so
        // brackets and quote marks inside need no escaping. For example, ",.!" gives [\Q,.!\E],
        // which matches any one of those three characters. An empty list leaves punctuation as "",
        // not a class.
        if (punctuationString.length() > 0)
            punctuation = "[\\Q" + punctuationString + "\\E]";
        else
            punctuation = "";
    }

    /**
     * Writes every stored field under the key setAppPreferences reads it from.
     */
    public static void savePreferences() {
        // Writes to the same node that setAppPreferences reads. It must run after
        // setAppPreferences, because Preferences.put throws NullPointerException on a null value
        // and the String fields stay null until they are loaded.
        Preferences p = getPreferences();
        // Writing hostCode even when it is unchanged turns the code computed on a first start into
        // a stored one, so later starts stop deriving it.
        p.putInt("hcolor", hostCode);
        p.putInt("UIFontSize", UIFontSize);
        p.putInt("alpha", alpha);
        p.putInt("amazonPollyEngine", amazonPollyEngine);
        p.putInt("amazonPollyVoice", amazonPollyVoice);
        p.putInt("autoFlashDuration", autoFlashDuration);
        p.putInt("autoScrollDuration", autoScrollDuration);
        p.putInt("autosave", autosave);
        p.putInt("background", background);
        p.putInt("chatGPTAction", chatGPTAction);
        p.putInt("chatGPTDefaultPrompt", chatGPTDefaultPrompt);
        p.putInt("chatGPTModelTTS", chatGPTModelTTS);
        p.putInt("chatGPTSpeak", chatGPTSpeak);
        p.putInt("copyAction", copyAction);
        p.putInt("countAIPrompts", countAIPrompts);
        p.putInt("dashboardBackgroundPanels", dashboardBackgroundPanels);
        p.putInt("dashheigth", dashheigth);
        p.putInt("dashposX", dashposX);
        p.putInt("dashposY", dashposY);
        p.putInt("dashwidth", dashwidth);
        p.putInt("divider", divider);
        p.putInt("divider2", divider2);
        p.putInt("dock3divider", dock3divider);
        p.putInt("dock4divider", dock4divider);
        p.putInt("dock5divider", dock5divider);
        p.putInt("editorAPI", editorAPI);
        p.putInt("editorView", editorView);
        p.putInt("editorsDivider", editorsDivider);
        p.putInt("findMode", findMode);
        p.putInt("fontsize", fontsize);
        p.putInt("foreground", foreground);
        p.putInt("frameExtendedState", frameExtendedState);
        p.putInt("gautosave", gautosave);
        p.putInt("glossaryDialogWidth", glossaryDialogWidth);
        p.putInt("gridView", gridView);
        p.putInt("heigth", heigth);
        p.putInt("heigth2", heigth2);
        p.putInt("hideColumn", hideColumn);
        p.putInt("highlightColor", highlightColor);
        p.putInt("iconsColor", iconsColor);
        p.putInt("iconsSizeInt", iconsSizeInt);
        p.putInt("inputMethod", inputMethod);
        p.putInt("javaMemory", javaMemory);
        // launchNumber was raised by one on load, so this writes the new count. Stored 4 is loaded
        // as 5 and saved as 5; saving twice in one run still writes 5, so the count grows once per
        // start.
        p.putInt("launchNumber", launchNumber);
        p.putInt("linkColor", linkColor);
        p.putInt("matchColor", matchColor);
        p.putInt("matchColor2", matchColor2);
        p.putInt("matchColorFont", matchColorFont);
        p.putInt("matchColorFont2", matchColorFont2);
        p.putInt("mbfontsize", mbfontsize);
        p.putInt("mbfontstyle", mbfontstyle);
        p.putInt("memPrefixLength", memPrefixLength);
        p.putInt("memoryLimit", memoryLimit);
        p.putInt("mt", mt);
        p.putInt("mt2", mt2);
        p.putInt("mt3", mt3);
        p.putInt("mt4", mt4);
        p.putInt("mt5", mt5);
        p.putInt("mt6", mt6);
        p.putInt("mt7", mt7);
        p.putInt("mt8", mt8);
        p.putInt("noMatchColorFont", noMatchColorFont);
        p.putInt("orderNo", orderNo);
        p.putInt("pagesize", pagesize);
        p.putInt("pbackground", pbackground);
        p.putInt("pforeground", pforeground);
        p.putInt("placeablesColor", placeablesColor);
        p.putInt("posX", posX);
        p.putInt("posX2", posX2);
        p.putInt("posXFind", posXFind);
        p.putInt("posY", posY);
        p.putInt("posY2", posY2);
        p.putInt("posYFind", posYFind);
        p.putInt("prefHeigth", prefHeigth);
        p.putInt("prefWidth", prefWidth);
        p.putInt("projectType", projectType);
        p.putInt("reviewColor", reviewColor);
        p.putInt("searchBarBackground", searchBarBackground);
        p.putInt("searchTermAccuracy", searchTermAccuracy);
        p.putInt("searchType", searchType);
        p.putInt("segment", segment);
        p.putInt("selection", selection);
        p.putInt("sfontsize", sfontsize);
        p.putInt("sfontstyle", sfontstyle);
        p.putInt("speakAction", speakAction);
        p.putInt("speakTTS", speakTTS);
        p.putInt("spokenCharacters", spokenCharacters);
        p.putInt("tagColor", tagColor);
        p.putInt("tbackground", tbackground);
        p.putInt("tbackground2", tbackground2);
        p.putInt("tfontsize", tfontsize);
        p.putInt("tfontsize2", tfontsize2);
        p.putInt("tfontstyle", tfontstyle);
        p.putInt("tforeground", tforeground);
        p.putInt("tforeground2", tforeground2);
        p.putInt("toolBarsBackground", toolBarsBackground);
        p.putInt("totalTokens", totalTokens);
        p.putInt("trackingAddColor", trackingAddColor);
        p.putInt("trackingDeleteColor", trackingDeleteColor);
        p.putInt("webServiceAmazonPolly", webServiceAmazonPolly);
        p.putInt("width", width);
        p.putInt("width2", width2);
        // Uses the same key mapping as the load: windowsLayout is written under "panoramic".
        p.putInt("panoramic", windowsLayout);
        // If other code sets a String field to null, this method throws here or at a later put,
        // after the keys before it are already written. Preferences also rejects values longer
        // than Preferences.MAX_VALUE_LENGTH (8192 characters) with IllegalArgumentException, which
        // limits how long a stored prompt or list can be.
        p.put("activeTab", activeTab);
        p.put("amazonAPIAccessKey", amazonAPIAccessKey);
        p.put("amazonAPIRegion", amazonAPIRegion);
        p.put("amazonAPISecretKey", amazonAPISecretKey);
        p.put("autoFloat", autoFloat);
        p.put("billing", billing);
        p.put("billingCurrency", billingCurrency);
        p.put("billingLayout", billingLayout);
        p.put("billingNumber", billingNumber);
        p.put("billingPayment", billingPayment);
        p.put("billingPrice", billingPrice);
        p.put("billingService", billingService);
        p.put("billingSource", billingSource);
        p.put("billingTarget", billingTarget);
        p.put("billingTax", billingTax);
        p.put("chatGPTAPIKey", chatGPTAPIKey);
        p.put("chatGPTModel", chatGPTModel);
        p.put("chatGPTPromptM0", chatGPTPromptM0);
        p.put("chatGPTPromptM1", chatGPTPromptM1);
        p.put("chatGPTPromptM2", chatGPTPromptM2);
        p.put("chatGPTPromptM3", chatGPTPromptM3);
        p.put("chatGPTPromptM4", chatGPTPromptM4);
        p.put("chatGPTPromptM5", chatGPTPromptM5);
        p.put("chatGPTPromptM6", chatGPTPromptM6);
        p.put("chatGPTPromptM7", chatGPTPromptM7);
        p.put("chatGPTPromptM8", chatGPTPromptM8);
        p.put("chatGPTPromptM9", chatGPTPromptM9);
        p.put("chatGPTPromptSystem", chatGPTPromptSystem);
        p.put("chatGPTVoiceTTS", chatGPTVoiceTTS);
        p.put("company", company);
        p.put("copyShortcut", copyShortcut);
        p.put("currentProject", currentProject);
        p.put("currentTUNumber", currentTUNumber);
        p.put("dockedTabsNames", dockedTabsNames);
        // editorsLocation and editorsSplit are written under "flip" and "view", matching the keys
        // the load reads.
        p.put("flip", editorsLocation);
        p.put("view", editorsSplit);
        p.put("emailAddress", emailAddress);
        p.put("en", en);
        p.put("endTagRegEx", endTagRegEx);
        p.put("fca", fca);
        p.put("format", format);
        p.put("glossaries", glossaries);
        p.put("glossaries2", glossaries2);
        p.put("glossaryDir", glossaryDir);
        p.put("joinedTabsNames", joinedTabsNames);
        // Language codes 1 and 2 are written under "fileslang" and "filetlang"; the others are
        // written under their field names.
        p.put("fileslang", langCode1);
        p.put("filetlang", langCode2);
        p.put("langCode3", langCode3);
        p.put("langCode4", langCode4);
        p.put("langCode5", langCode5);
        p.put("langCode6", langCode6);
        p.put("lastLicenseCheckResult", lastLicenseCheckResult);
        p.put("mbfontname", mbfontname);
        p.put("memoryDirectory", memoryDirectory);
        p.put("noLettersRegEx", noLettersRegEx);
        p.put("orderNumber", orderNumber);
        p.put("original", original);
        p.put("pBackgroundIm", pBackgroundIm);
        p.put("pfontname", pfontname);
        p.put("projectDirectory", projectDirectory);
        // Written under "projectlocation", the same spelling the load uses, so it stays separate
        // from "projectLocations".
        p.put("projectlocation", projectLocationDir);
        p.put("projectLocations", projectLocations);
        // Saves the plain list, not the regex held in punctuation, so the next load can rebuild
        // the class from it.
        p.put("punctuation", punctuationString);
        p.put("recallTables", recallTables);
        p.put("registerFile", registerFile);
        p.put("registerLayout", registerLayout);
        p.put("resources", resources);
        p.put("resourcesLastSession", resourcesLastSession);
        p.put("resourcesLastSession2", resourcesLastSession2);
        p.put("segmentMemories", segmentMemories);
        p.put("segmentMemories2", segmentMemories2);
        p.put("segmentSeparator", segmentSeparator);
        p.put("segmentation", segmentation);
        p.put("sfontname", sfontname);
        p.put("sourceFilesDirectory", sourceFilesDirectory);
        p.put("speakShortcut", speakShortcut);
        p.put("startTagRegEx", startTagRegEx);
        p.put("tBackgroundIm", tBackgroundIm);
        p.put("tBackgroundIm2", tBackgroundIm2);
        p.put("textShortcutsFile", textShortcutsFile);
        p.put("tfontname", tfontname);
        p.put("theme", theme);
        p.put("userid", userid);
        p.put("webServiceProz", webServiceProz);
        p.putBoolean("EULAShow", EULAShow);
        p.putBoolean("QACheck1", QACheck1);
        p.putBoolean("QACheck10", QACheck10);
        p.putBoolean("QACheck11", QACheck11);
        p.putBoolean("QACheck12", QACheck12);
        p.putBoolean("QACheck13", QACheck13);
        p.putBoolean("QACheck14", QACheck14);
        p.putBoolean("QACheck15", QACheck15);
        p.putBoolean("QACheck16", QACheck16);
        p.putBoolean("QACheck17", QACheck17);
        p.putBoolean("QACheck18", QACheck18);
        p.putBoolean("QACheck19", QACheck19);
        p.putBoolean("QACheck2", QACheck2);
        p.putBoolean("QACheck20", QACheck20);
        p.putBoolean("QACheck21", QACheck21);
        p.putBoolean("QACheck22", QACheck22);
        p.putBoolean("QACheck23", QACheck23);
        p.putBoolean("QACheck3", QACheck3);
        p.putBoolean("QACheck4", QACheck4);
        p.putBoolean("QACheck5", QACheck5);
        p.putBoolean("QACheck6", QACheck6);
        p.putBoolean("QACheck7", QACheck7);
        p.putBoolean("QACheck8", QACheck8);
        p.putBoolean("QACheck9", QACheck9);
        p.putBoolean("RTLSource", RTLSource);
        p.putBoolean("RTLTarget", RTLTarget);
        p.putBoolean("addNonBreakingSpaceFrench", addNonBreakingSpaceFrench);
        p.putBoolean("alwaysOnTop", alwaysOnTop);
        p.putBoolean("autoFlash", autoFlash);
        p.putBoolean("autoPaste", autoPaste);
        p.putBoolean("autoScroll", autoScroll);
        p.putBoolean("autoSelectionRecording", autoSelectionRecording);
        p.putBoolean("autoTransferTags", autoTransferTags);
        p.putBoolean("automaticMatching", automaticMatching);
        p.putBoolean("backGrid", backGrid);
        p.putBoolean("changeQuotesToGuillemetsFrench", changeQuotesToGuillemetsFrench);
        p.putBoolean("chatGPTPause", chatGPTPause);
        p.putBoolean("clickToHide", clickToHide);
        p.putBoolean("clipboardHTMLExport", clipboardHTMLExport);
        p.putBoolean("clipboardTargetSegment", clipboardTargetSegment);
        p.putBoolean("copysource", copysource);
        p.putBoolean("cycleFocusTabKey", cycleFocusTabKey);
        p.putBoolean("dockingVerticalDivider", dockingVerticalDivider);
        p.putBoolean("draganddrop", draganddrop);
        p.putBoolean("editSource", editSource);
        p.putBoolean("editorEmbeded", editorEmbeded);
        // editorsFlip is written under "sflip", matching the load.
        p.putBoolean("sflip", editorsFlip);
        p.putBoolean("formatnumbers", formatnumbers);
        p.putBoolean("glossaryPrefixMatch", glossaryPrefixMatch);
        p.putBoolean("hideBoundaryTags", hideBoundaryTags);
        p.putBoolean("hidePromptBar", hidePromptBar);
        p.putBoolean("hideTagDetails", hideTagDetails);
        p.putBoolean("iconsMonochromatic", iconsMonochromatic);
        p.putBoolean("includeProjectSegmentsSearch", includeProjectSegmentsSearch);
        p.putBoolean("invisibles", invisibles);
        p.putBoolean("labelEdited", labelEdited);
        p.putBoolean("labelHT", labelHT);
        p.putBoolean("licensePreGracePeriodWarningShown", licensePreGracePeriodWarningShown);
        p.putBoolean("matchHiddenPlaceables", matchHiddenPlaceables);
        p.putBoolean("memoryLock", memoryLock);
        p.putBoolean("mergeNeighboringTags", mergeNeighboringTags);
        p.putBoolean("multipleSelection", multipleSelection);
        p.putBoolean("noWordSeparatorSourceLanguage", noWordSeparatorSourceLanguage);
        p.putBoolean("noWordSeparatorTargetLanguage", noWordSeparatorTargetLanguage);
        p.putBoolean("preserveCaseWithReplacement", preserveCaseWithReplacement);
        p.putBoolean("prompter", prompter);
        p.putBoolean("propagate", propagate);
        p.putBoolean("propagateForwardOnly", propagateForwardOnly);
        p.putBoolean("replaceAndEdit", replaceAndEdit);
        p.putBoolean("searchSegmentNumbers", searchSegmentNumbers);
        p.putBoolean("searchWholewords", searchWholewords);
        p.putBoolean("selectionRecording", selectionRecording);
        p.putBoolean("selectionRecordingContext", selectionRecordingContext);
        p.putBoolean("shadeGlossaryRows", shadeGlossaryRows);
        p.putBoolean("showHiddenPlaceables", showHiddenPlaceables);
        p.putBoolean("skipAutoMatches", skipAutoMatches);
        p.putBoolean("skipLocked", skipLocked);
        // Lowercase keys, letter for letter the same as the load, for the skip options that use
        // them.
        p.putBoolean("skipnoletters", skipNoLetters);
        p.putBoolean("skipnumbers", skipNumbers);
        p.putBoolean("skipperfect", skipPerfectMatches);
        p.putBoolean("skiprepetions", skipRepetions);
        p.putBoolean("skipreviewed", skipReviewed);
        p.putBoolean("skipReviewedJump", skipReviewedJump);
        p.putBoolean("skiptranslated", skipTranslated);
        p.putBoolean("skipTranslatedJump", skipTranslatedJump);
        p.putBoolean("smartSelection", smartSelection);
        p.putBoolean("speakShortcutActive", speakShortcutActive);
        p.putBoolean("sws", sws);
        p.putBoolean("tabsVerticalDivider", tabsVerticalDivider);
        p.putBoolean("transparent", transparent);
        // Floats, the long and the double have their own typed puts. These store the number as
        // text, which the matching typed get parses back on the next load.
        p.putFloat("opacity", opacity);
        p.putFloat("tagsfontsize", tagsfontsize);
        p.putLong("epochTimeStart", epochTimeStart);
        p.putDouble("fontScaleWebsites", fontScaleWebsites);
    }

    /**
     * The node of this program; KeyPreferences, ProjectTemplate and the reset code use it too.
     */
    public static Preferences getPreferences() {
        // userNodeForPackage returns the node named after this class's package, "/linguist" in the
        // user tree. Every call therefore returns the same node, and any class of the package that
        // asks for its package node shares it.
        return Preferences.userNodeForPackage(AppPreferences.class);
    }

    /**
     * Removes every stored value of the node and of its child nodes but keeps the host code, so the
     * next start uses the defaults. The nodes stay in place for the objects that hold them.
     */
    public static void clearPrefs() {
        // This clears the store only; the static fields keep their current values. A
        // savePreferences in the same run writes them all back, so the reset holds only if the
        // program ends, or reloads with setAppPreferences, without saving first.
        Preferences p = getPreferences();
        try {
            // Clearing runs before the host code is written back, so that write survives. hostCode
            // holds what setAppPreferences read, and is 0 if setAppPreferences never ran.
            clearNode(p);
            p.putInt("hcolor", hostCode);
            // flush pushes the cleared state to the backing store now. A BackingStoreException
            // from clearing or flushing is logged and not rethrown, so the caller cannot tell
            // whether the clear completed.
            p.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Depth first: each child node's keys are cleared before its parent's. Preferences.clear
     * removes keys only, so the tree of nodes stays and objects that hold a child node still reach
     * a valid, empty node.
     */
    private static void clearNode(Preferences node) throws BackingStoreException {
        // childrenNames returns an array of names taken at the time of the call, and node(child)
        // with that relative name opens the existing child.
        for (String child : node.childrenNames())
            clearNode(node.node(child));
        node.clear();
    }

    /**
     * Writes the whole node with its child nodes to a java.util.prefs XML file.
     */
    public static void exportPreferences(File file) {
        // Exports this node and every child node, so one file carries all keys under the program's
        // node.
        exportTree(getPreferences(), file, true);
    }

    /**
     * Writes one node, without its child nodes, to a java.util.prefs XML file.
     */
    public static void exportPreferencesNode(Preferences node, File file) {
        // Only the given node's own keys go into the file; its child nodes are left out.
        exportTree(node, file, false);
    }

    private static void exportTree(Preferences node, File file, boolean subtree) {
        // FileOutputStream replaces an existing file of that name. try-with-resources closes the
        // stream even when the export throws.
        try (OutputStream out = new FileOutputStream(file)) {
            if (subtree)
                node.exportSubtree(out);
            else
                node.exportNode(out);
        } catch (IOException | BackingStoreException ex) {
            // Errors are logged, not returned, so the caller cannot tell a failed export from a
            // good one. The file may then be left empty or incomplete.
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads a java.util.prefs XML file back into the nodes it names; the fields change only when
     * setAppPreferences or ProjectTemplate.loadTemplate reads the nodes again.
     */
    public static void importPreferences(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // Preferences.importPreferences puts each key in the file into the node the file
            // names. Existing keys are overwritten and other keys are left in place, so an import
            // merges rather than replaces.
            Preferences.importPreferences(in);
        } catch (IOException | InvalidPreferencesFormatException ex) {
            // A missing file, a read error or malformed XML is logged here and the nodes keep what
            // they had before the import.
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Locale of the "linguist/Bundle" messages. It needs no loaded preferences, because interface
     * constants read it while their class is initialised.
     */
    public static Locale getUserLocale() {
        // Returns the JVM default locale. The stored language codes play no part, so changing them
        // does not change the interface language.
        return Locale.getDefault();
    }

    /**
     * True when the JavaFX classes are on the class path and a display exists, so the web views
     * and JavaFX file choosers can be used.
     */
    public static boolean isJavaFXReady() {
        // The check runs once per JVM run and its answer is cached. A display that appears later,
        // or a class path that changes, is not noticed.
        if (javaFXReady == null) {
            // A headless environment is rejected before any class is loaded.
            boolean ready = !GraphicsEnvironment.isHeadless();
            if (ready) {
                try {
                    // Passing false loads the class without running its static initialiser, so the
                    // check does not start the JavaFX runtime; only the presence of the class is
                    // tested.
                    Class.forName("javafx.embed.swing.JFXPanel", false, AppPreferences.class.getClassLoader());
                } catch (ClassNotFoundException ex) {
                    ready = false;
                }
            }
            javaFXReady = ready;
        }
        return javaFXReady;
    }

    /**
     * Modifier of menu shortcuts on this platform: Ctrl, or Command on macOS.
     */
    public static int getMenuShortcutKeyMask() {
        // getMenuShortcutKeyMaskEx returns an extended modifier mask, such as
        // InputEvent.CTRL_DOWN_MASK or META_DOWN_MASK. It is meant to be combined with KeyStroke
        // and the other *_DOWN_MASK constants, not with the older non-Ex masks.
        try {
            return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        } catch (HeadlessException ex) {
            // A headless toolkit throws HeadlessException, so the Ctrl mask is used then and
            // setPaths still completes.
            return InputEvent.CTRL_DOWN_MASK;
        }
    }

    /**
     * Returns 0 until setAppPreferences has run. After that it is the stored or computed host
     * code, which clearPrefs keeps across a reset.
     */
    public static int getHostCode() {
        return hostCode;
    }
}
