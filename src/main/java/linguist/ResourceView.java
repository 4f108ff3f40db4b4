/*
 * Connects the main window to its helper resources. It builds the Resources and Glossary menus
 * from the infos/resources directory tree and keeps the open glossaries, web resources and
 * translatable documents. It routes searches, term additions, clipboard transfers, speech, AI
 * calls and case changes to them. Most actions pick their target in a fixed order: the resource in
 * the current tab first, then the shared resource field, and for glossaries a chooser dialog that
 * fills the glossary field, which the action reads and then resets to null. Text lookups go
 * through lookUpResource, whose scope depends on findMode and several AppPreferences flags.
 * Session counters, checked against limits chosen in the constructor, gate some automatic
 * transfers while AppPreferences.isTrialVersion is set.
 */
package linguist;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;

import linguist.ai.AIResource;
import linguist.browser.WebResourceFX;
import linguist.translatables.TextDocument;
import linguist.ui.Colors;
import linguist.ui.GridPanel;
import linguist.ui.GridPopupMenu;
import linguist.web.AmazonTTS;
import linguist.web.Proz;
import linguist.xliff.XLIFF;
import linguist.xliff.XliffFile;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

/**
 * One instance is owned by the main window; it reaches every other view through topui, so topui
 * must be fully built before the constructor runs.
 */
public class ResourceView {
        
    /**
     * Main window used for every UI lookup: the tab view, source and target panes, project view,
     * resource loader and dialog parents.
     */
    private MainView topui;

    private JMenu libraryMenu;
    private JMenu glossaryMenu;
    
    private JMenu transMenu;
    private TabView tview;
    
    /**
     * Default target of lookups and of openImageResource. Each service setter, a successful
     * prepareMTResource, setDefaultResource and lookUpResource can replace it, so it holds
     * whichever was set last.
     */
    private Resource resource;
    /**
     * Set only by setExternalTranslatable; isLibreOfficeAvailable, openOOResource,
     * openOOForPreview, closeOOResource and searchInLibreOffice all do nothing when it is null.
     */
    private Resource ooResource;
    
    /**
     * Scratch slot for glossary actions. It is filled from the current tab or by chooseGlossary,
     * used once, then set back to null by the action, so no choice carries over to the next
     * action.
     */
    private GlossaryResource glossary;
    /**
     * Raw list that the loops here cast to GlossaryResource without checks, so only
     * GlossaryResource objects may be added; addGlossary is the entry point.
     */
    private List glossaries;
    
    /**
     * Created lazily by the first addWebResource and null until then, which is why every reader
     * checks it first.
     */
    private List webresources;
    
    /**
     * Map from Translatable.getLocation() to the document; created lazily, and documents whose
     * location is null are never stored.
     */
    private HashMap translatables;
    /**
     * Most recently opened or external translatable; getTranslatable() falls back to it when the
     * current tab is not a Translatable.
     */
    private Translatable translatable;
    
    private Spellcheckable spellcheckable;
    
    private ClipboardHandler clipboardHandler; 
    
    /**
     * Machine translation slots; in this class they are only read by setResourcesFont, which skips
     * any that are null.
     */
    private MT mt;
    private MT mt2;
    private MT mt3;
    private MT mt4;
    private MT mt5;
    private MT mt6;
    private MT mt7;
    private MT mt8;
    
    private Proz proz;
    private AIResource aiResource;
    private AmazonTTS amazonTTS;
    
    /**
     * Search history combo; setSearchBoxText keeps its entries unique, newest first, and at most
     * 20 long.
     */
    private JComboBox findCombo = new JComboBox();
    /**
     * Scope code read by lookUpResource; starts from AppPreferences.findMode, and search(int)
     * changes it for one call and then restores it.
     */
    private int findMode;
    
    /**
     * Created with room for 10 entries when clipboard sensitivity is switched on and set to null
     * when it is switched off.
     */
    private List clipboadList;
    
    /**
     * Popup rebuilt by setPopup; its listener empties it every time it hides or is cancelled, so
     * its items must be added again before each showing.
     */
    private GridPopupMenu pop;
    
    private TextShortcuts shortcuts;
    
    /**
     * Package-visible so other views can reach the reload item and its accelerator after
     * setGlossaries has built the menu.
     */
    JMenuItem reloadGloss;
    JCheckBoxMenuItem replaceCharsItem;
    JMenuItem transferPlaceablesItem;
    JMenuItem addPlaceableItem;
    
    /**
     * When true, adding an existing glossary (not creating one) opens a directory chooser instead
     * of a file chooser.
     */
    private boolean mergeGlossaries;
    private GlossaryTip glossaryTip;
    
    /**
     * Static, so it is shared by every ResourceView and not reset when a new one is built.
     */
    public static int uniqueResourceID;    
    
    /**
     * Per-session limits set once in the constructor; AutoClipboardLimit is also the limit for
     * transferMTFormWebPage.
     */
    private int MTLimit;
    private int AutoClipboardLimit;
    /**
     * Session counters and one-shot flags for the limit checks; each flag makes the limit message
     * appear at most once per session.
     */
    int mtcount = 0;
    boolean mtTrialMessageShown = false;
    int clipboardCount = 0;
    boolean clipboardTrialMessageShown = false;
    int transferMTCount = 0;
    boolean transferMTTrialMessageShown = false;
    
    /**
     * Builds the context toolbar buttons and text shortcuts right away, so topui must already
     * provide its context toolbar and target view.
     */
    ResourceView(MainView topui){
        this.topui = topui;
        tview = topui.getTabView();
        glossaryTip = new GlossaryTip();
        
        setEditButtons();
        shortcuts = new TextShortcuts(topui);
        findMode = AppPreferences.findMode;
        
        // Limits shrink as the launch count grows. For launchNumber 250 the first test (>300)
        // fails and the second (>200) passes, giving MTLimit 30 and AutoClipboardLimit 20; at 100
        // or below the defaults 50 and 40 stay.
        MTLimit = 50;
        AutoClipboardLimit = 40;
        if (AppPreferences.launchNumber > 300){
            MTLimit = 20;
            AutoClipboardLimit = 10;
        }else if (AppPreferences.launchNumber > 200){
            MTLimit = 30;
            AutoClipboardLimit = 20;
        }else if (AppPreferences.launchNumber > 100){
            MTLimit = 40;
            AutoClipboardLimit = 30;
        }
        // Glossaries is created here so glossary methods can iterate without a null check, unlike
        // the lazily created web resource list and translatable map.
        glossaries = new ArrayList();
    }
    
    public GlossaryTip getGlossaryTip(){
        return glossaryTip;
    }
    
    public JMenu getLibraryMenu(){
        if (libraryMenu == null){
            createResourcesMenu();
        }
        return libraryMenu;
    }
    
    public JMenu getGlossaryMenu(){
        if (glossaryMenu == null){
            createGossaryMenu();
        }
        return glossaryMenu;
    }        
    
    public TextShortcuts getTextShortcuts(){
        return shortcuts;
    }      
    
    public JComboBox getLookUpBox(){
        return findCombo;
    }
    
    /**
     * Returns the text of the selected history item, or null when the combo has no selection.
     */
    public String getLookUpText(){
        Object o = findCombo.getSelectedItem();
        if (o != null){
            return o.toString();
        }
        return null;
    }    
    
    /**
     * Returns whatever was set last into the default resource field, which may be a service, a
     * loaded MT class or a search target.
     */
    public Resource getDefaultResource(){
        return resource;
    }
    
    public void setDefaultResource(Resource res){
        resource = res;
    }
    
    /**
     * Adds four icon buttons (change case, cut, copy, paste) to the main window's context toolbar.
     * All share the same empty border sized from AppPreferences.borderSize and icons two points
     * larger than the button font.
     */
    private void setEditButtons(){
                
        JButton buttonLower = new JButton();
        buttonLower.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, 
                    AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));            
        buttonLower.setOpaque(false);
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_SIZE, (buttonLower.getFont().getSize() + 2), Colors.getIconsColor());
        buttonLower.setIcon(ficon);            
        buttonLower.setToolTipText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHANGE CASE"));
        buttonLower.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Case cycling always works on the target pane with mode 1, whatever component has
                // focus, unlike cut, copy and paste below.
                JTextComponent tc = topui.getTargetView().getTargetPane();
                cycleCase(tc, 1);
            }
        }); 

        JButton buttonCut = new JButton();
        buttonCut.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, 
                    AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));            
        buttonCut.setOpaque(false);
        ficon = FontIcon.of(MaterialDesign.MDI_CONTENT_CUT, (buttonCut.getFont().getSize() + 2), Colors.getIconsColor());
        buttonCut.setIcon(ficon);            
        buttonCut.setToolTipText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CUT"));
        buttonCut.setName("Cut");
        buttonCut.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hides the target view's tool popup first, then cuts from whichever text
                // component topui reports as focused; that component must not be null.
                topui.getTargetView().getToolPopup().setVisible(false);
                JTextComponent tc = topui.getFocusedTextComponent();  
                tc.cut();    
            }
        });  

        JButton buttonCopy = new JButton();
        buttonCopy.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, 
                      AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));            
        buttonCopy.setOpaque(false);
        ficon = FontIcon.of(MaterialDesign.MDI_CONTENT_COPY, (buttonCopy.getFont().getSize() + 2), Colors.getIconsColor());
        buttonCopy.setIcon(ficon);            
        buttonCopy.setToolTipText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("COPY"));
        buttonCopy.setName("Copy");
        buttonCopy.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same pattern as cut: close the tool popup, then copy from the focused component
                // to the system clipboard.
                topui.getTargetView().getToolPopup().setVisible(false);
                JTextComponent tc = topui.getFocusedTextComponent();  
                tc.copy();    
            }
        });  

        JButton buttonPaste = new JButton();
        buttonPaste.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, 
                     AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));            
        buttonPaste.setOpaque(false);
        ficon = FontIcon.of(MaterialDesign.MDI_CONTENT_PASTE, (buttonPaste.getFont().getSize() + 2), Colors.getIconsColor());
        buttonPaste.setIcon(ficon);            
        buttonPaste.setToolTipText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PASTE"));
        buttonPaste.setName("Paste");
        buttonPaste.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same pattern as cut: close the tool popup, then paste into the focused
                // component.
                topui.getTargetView().getToolPopup().setVisible(false);
                JTextComponent tc = topui.getFocusedTextComponent();  
                tc.paste();   
            }
        }); 

        // Buttons are appended in this fixed order followed by a separator; running this method
        // twice would add a second set.
        JToolBar contextToolbar = topui.getContextToolBar();
        contextToolbar.add(buttonLower);
        contextToolbar.add(buttonCut);
        contextToolbar.add(buttonCopy);
        contextToolbar.add(buttonPaste);
        contextToolbar.addSeparator();        
    } 
    
    /**
     * Mirrors a directory tree as nested menus; file must be an existing directory, since the
     * result of listFiles is sorted without a null check. Subfolders are inserted at index 0, so
     * folders A then B end up as B, A above the file items, while .res files are appended in
     * ascending name order.
     */
    private void setMemories(File file, JMenu jMenu, int level){
        File files[] = file.listFiles();
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++){
            file = files[i];
            String fileName = file.getName();
            if (file.isDirectory()){
                JMenu jm = new JMenu(" " + fileName);
                jMenu.insert(jm, 0);
                setMemories(file, jm, i+1);
            }else if (fileName.endsWith(".res")){
                // Strips the extension for the label: "Example.res" becomes "Example", shown with
                // a leading space.
                final String fname = fileName.substring(0, fileName.lastIndexOf("."));
                final String dictionaryPath = file.getPath();
                // The action keeps the full path and, when chosen, hands it to the main window's
                // ResourceLoader.prepareResources.
                JMenuItem jch = new JMenuItem(new AbstractAction(" " + fname){
                    String name = fname;
                    String path = dictionaryPath;
                    public void actionPerformed(ActionEvent a){
                        topui.getResourceLoader().prepareResources(path);
                    }
                });
                jMenu.add(jch);
            }
        }
    }    
    
    /**
     * Builds the glossary menu from the same infos/resources tree as the library menu;
     * setGlossaries keeps only the Glossaries folder at the top level.
     */
    private void createGossaryMenu(){
        glossaryMenu = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARY"));
        setGlossaries(new File(AppPreferences.packagePath + "infos/resources"), glossaryMenu, 0);        
    }     
    
    /**
     * Builds the Resources menu from infos/resources; refreshResourceMenu later clears and refills
     * the same JMenu.
     */
    private void createResourcesMenu(){
        libraryMenu = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESOURCES"));
        setResources(new File(AppPreferences.packagePath + "infos/resources"), libraryMenu, 0);        
    }
    
    /**
     * Recursively fills jMenu from the directory; j is the level, and only the first call passes
     * 0. At level 0 the Glossaries folder is skipped because it has its own menu; deeper folders
     * with that name are kept.
     */
    private void setResources(File file, JMenu jMenu, int j){
        File files[] = file.listFiles();
        Arrays.sort(files);
        int level = j;
        for (int i = 0; i < files.length; i++){
            file = files[i];
            String fileName = file.getName();
            if (file.isDirectory()){
                String menuName = "";
                // Known folder names get localized labels; Internet and Images also get component
                // names, and any other folder keeps its own name.
                if (!fileName.equals("Glossaries") || level != 0){
                    final String name;
                    if (fileName.equals("Dictionaries")){
                        name = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DICTIONARIES");
                    }else if (fileName.equals("Internet")){
                        name =  ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("WEB");
                        menuName = "MenuToolsWeb";
                    }else if (fileName.equals("Images")){
                        name =  ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("IMAGES");
                        menuName = "MenuToolsImages";
                    }else if (fileName.equals("Examples")){
                        name = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EXAMPLES");
                    }else{
                        name = fileName;
                    }
                    JMenu jm = new JMenu(name);
                    if (!menuName.isEmpty()) { jm.setName(menuName);}
                    // Only nested folders get a folder icon; top-level folders in the Resources
                    // menu stay plain.
                    if (level > 0){
                        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FOLDER, jm.getFont().getSize(), jm.getForeground());
                        jm.setIcon(ficon);
                    }
                    jMenu.insert(jm, 0);
                    // The level passed down is i+1, which is at least 1, so every nested call
                    // counts as non-root: its folders get icons and the trailing root-only items
                    // are not repeated.
                    setResources(file, jm, i+1);
                }
            }else if (fileName.endsWith(".res")){
                final String fname = fileName.substring(0, fileName.lastIndexOf("."));
                final String dictionaryPath = file.getPath();
                JMenuItem jch = new JMenuItem(new AbstractAction(fname){
                    String name = fname;
                    String path = dictionaryPath;
                    public void actionPerformed(ActionEvent a){
                        topui.getResourceLoader().prepareResources(path);
                    }
                });
                // Adds a separator before each entry whose index is a nonzero multiple of six. The
                // index counts folders and files alike, so with fourteen entries separators come
                // before positions 6 and 12.
                if (i>0){
                    if (i%6 == 0){
                       jMenu.addSeparator();
                    }
                }
                // Web icon marks resource entries; setGlossaries uses a pencil icon for glossary
                // entries.
                FontIcon ficon = FontIcon.of(MaterialDesign.MDI_WEB, jch.getFont().getSize(), jch.getForeground());
                jch.setIcon(ficon);
                jMenu.add(jch);
            }
        }
        // Root-only commands go after all folder and file entries, so they always end the top
        // level of the menu.
        if (level == 0){       
            JMenuItem jmi = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ADD WEB RESOURCE") + "...") {
                @Override
                public void actionPerformed(ActionEvent a) {
                   addOnlineResource();
                }
            });
            jmi.setName("MenuToolsAddResource");
            JMenuItem jminfo = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EDIT RESOURCE INFO")) {
                @Override
                public void actionPerformed(ActionEvent a) {
                    // Edits the info of the resource in the current tab; nothing happens when
                    // there is no tab resource or it has no info path.
                    Resource res = tview.getCurrentResource();
                    if (res == null){return;}
                    String ipath = res.getInfoPath();
                    if (ipath == null){return;}
                    editResourceInfo(ipath);
                }
            });
            jminfo.setName("MenuToolsEditResourceInfo");
            if (AppPreferences.isJavaFXReady()){
            }
            JMenu menuPlaceable = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NON-TRANSLATABLE FRAGMENTS"));            
            menuPlaceable.setName("MenuToolsNonTransFrags");
            JCheckBoxMenuItem changeStraightQuotesToGuillemetsFrench = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHANGE DOUBLE STRAIGHT QUOTES TO GUILLEMETS IN FRENCH"));
            changeStraightQuotesToGuillemetsFrench.setSelected(AppPreferences.changeQuotesToGuillemetsFrench);
            changeStraightQuotesToGuillemetsFrench.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Copies the checkbox state straight into the global preference; the same
                    // pattern is used for the non-breaking space option below.
                    int i = e.getStateChange();
                    if (i == ItemEvent.SELECTED){
                        AppPreferences.changeQuotesToGuillemetsFrench  = true;
                    }else{
                        AppPreferences.changeQuotesToGuillemetsFrench  = false;
                    }
                }
            });
            
            JCheckBoxMenuItem addNonBreakingSpaceFrench = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ADD NON-BREAKING SPACE BEFORE FRENCH PUNCTUATION CHARACTERS"));
            addNonBreakingSpaceFrench.setSelected(AppPreferences.addNonBreakingSpaceFrench);
            addNonBreakingSpaceFrench.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    int i = e.getStateChange();
                    if (i == ItemEvent.SELECTED){
                        AppPreferences.addNonBreakingSpaceFrench  = true;
                    }else{
                        AppPreferences.addNonBreakingSpaceFrench  = false;
                    }
                }
            });
            
            // Add-web-resource first, then edit-resource-info, both after the separators added
            // among the files.
            jMenu.add(jmi);
            jMenu.add(jminfo);
        }
    }     

    /**
     * Builds the glossary menu. At level 0 only the folder named Glossaries becomes a submenu
     * (localized, with a component name) and all other top-level folders are skipped with
     * continue; .res files are taken at every level, including the top. Deeper folders keep their
     * names, except Examples, which is localized.
     */
    private void setGlossaries(File file, JMenu jMenu, int j){

        File files[] = file.listFiles();
        Arrays.sort(files);
        int level = j;
        for (int i = 0; i < files.length; i++){
            file = files[i];
            String fileName = file.getName();
            if (file.isDirectory()){
                String menuName = "";
                final String name;
                if (level == 0){
                    if (fileName.equals("Glossaries")){
                        name = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES");
                        menuName = "MenuGlossaryGlossaries";
                    }else{
                        continue;
                    }
                }else{
                    if (fileName.equals("Examples")){
                        name = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EXAMPLES");
                    }else{
                        name = fileName;
                    }
                }
                JMenu jm = new JMenu(name);
                if (!menuName.isEmpty()) { jm.setName(menuName);}
                if (level > 0){
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FOLDER, jm.getFont().getSize(), jm.getForeground());
                    jm.setIcon(ficon);
                }                
                jMenu.insert(jm, 0);
                // As in setResources, i+1 makes every nested level non-root, so only the first
                // call adds the command section below.
                setGlossaries(file, jm, i+1);
            }else if (fileName.endsWith(".res")){
                final String fname = fileName.substring(0, fileName.lastIndexOf("."));
                final String dictionaryPath = file.getPath();
                JMenuItem jch = new JMenuItem(new AbstractAction(fname){
                    String name = fname;
                    String path = dictionaryPath;
                    public void actionPerformed(ActionEvent a){
                        topui.getResourceLoader().prepareResources(path);
                    }
                });
                // The pencil icon sets glossary entries apart from the web-style entries in the
                // Resources menu.
                FontIcon ficon = FontIcon.of(MaterialDesign.MDI_PENCIL, jch.getFont().getSize(), jch.getForeground());
                jch.setIcon(ficon);
                // Same separator rule as setResources: before every entry whose index in the
                // sorted listing is 6, 12 and so on.
                if (i>0){
                    if (i%6 == 0){
                       jMenu.addSeparator();
                    }
                }                
                jMenu.add(jch);
            }
        }
        // Command section appended once, at the end of the top-level glossary menu.
        if (level == 0){ 
            JMenuItem jminfo = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EDIT GLOSSARY INFO")) {
                @Override
                public void actionPerformed(ActionEvent a) {
                    // Resolves the glossary from the current tab or, failing that, from the
                    // chooser; if the chooser is cancelled, glossary stays null and nothing opens.
                    String ipath = null;
                    Resource r = topui.getTabView().getCurrentResource();
                    if (r != null && r instanceof GlossaryResource){
                        glossary = (GlossaryResource)r;
                    }else{
                        chooseGlossary();
                    }
                    if (glossary != null){
                        ipath = glossary.getInfoPath();
                        if (ipath != null){
                            editGlossaryInfo(ipath);
                        }
                        // Cleared after use so a later action does not silently reuse this
                        // glossary.
                        glossary = null;   
                    }
                }
            });
            jminfo.setName("MenuGlossaryEditGlossaryInfo");
            JMenuItem jmsave = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SAVE GLOSSARY")) {
                @Override
                public void actionPerformed(ActionEvent a) {
                    saveGlossaries();
                }
            });
            jmsave.setName("MenuGlossarySaveGlossary");
            JMenuItem jmsaveas = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SAVE GLOSSARY AS") + "...") {
                @Override
                public void actionPerformed(ActionEvent a) {
                    TabView tv = topui.getTabView();
                    Resource r = tv.getCurrentResource();
                    // A DictionaryResource in the current tab is saved directly; otherwise the
                    // user picks from the open glossaries.
                    if (r != null && r instanceof DictionaryResource){
                        DictionaryResource d = (DictionaryResource)r;
                        d.saveAsResource();
                    }else{
                        chooseGlossary();
                        if (glossary != null){
                            glossary.saveAsResource();
                        }
                        glossary = null; 
                    }
                }
            });
            jmsaveas.setName("MenuGlossarySaveGlossaryAs");
            JMenuItem newGloss = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NEW GLOSSARY") + "...");
            newGloss.setName("MenuGlossaryNewGlossary");
            newGloss.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                   newGlossary(true);
               }
            });
            JMenuItem addGloss = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ADD GLOSSARY") + "...");
            addGloss.setName("MenuGlossaryAddGlossary");
            addGloss.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                   newGlossary(false);
                }
            });
            // Kept as a field so its accelerator, read from key "k90" and set only when defined,
            // can be reached from outside the menu.
            reloadGloss = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RELOAD GLOSSARY"));
            reloadGloss.setName("MenuGlossaryReloadGlossary");
            KeyStroke ks = KeyPreferences.getKeyStroke("k90");
            if (ks != null){
                reloadGloss.setAccelerator(ks);
            }            
            reloadGloss.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Deferred so reloadGlossary, which may open a modal chooser, runs after the
                    // menu event has finished.
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            reloadGlossary();
                        }
                    });
                }
            });
            JMenuItem editGloss = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EDIT GLOSSARY"));
            editGloss.setName("MenuGlossaryEditGlossary");
            editGloss.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    viewGlossary();
                }
            });
            // Final layout: new and add, then reload, edit and info, then save and save-as, each
            // group set off by a separator.
            jMenu.addSeparator();
            jMenu.add(newGloss);
            jMenu.add(addGloss);
            jMenu.addSeparator();
            jMenu.add(reloadGloss);
            jMenu.add(editGloss);
            jMenu.add(jminfo);
            jMenu.addSeparator();
            jMenu.add(jmsave);
            jMenu.add(jmsaveas);
            
        }
    }
    
    /**
     * A null or empty id removes the service reference only; any other id creates and connects a
     * new Proz, which also becomes the default resource. Clearing does not reset the default
     * resource field.
     */
    public void setProzService(String id){
        if (id == null || id.length() <= 0){
            proz = null;
        }else{
            Proz p = new Proz();
            p.setMainView(topui);
            p.connectToService();
            proz = p;
            resource = (Resource)p;
        }
    }

    public Proz getProzService(){
        return proz;
    }
    
    /**
     * Only -1 is treated specially; any other value creates a fresh AIResource, which also becomes
     * the default resource.
     */
    public void setAIResource(int cpt){
        if (cpt == -1){
            aiResource = null;
        }else{
            AIResource chat = new AIResource();
            chat.setMainView(topui);
            aiResource = chat;
            resource = (Resource)chat;
        }
    }
    
    public AIResource getAIResource(){
        return aiResource;
    }
    
    /**
     * Same scheme as setAIResource: -1 drops the reference; anything else creates and connects a
     * new AmazonTTS and makes it the default resource.
     */
    public void setAmazonTTSService(int tts){
        if (tts == -1){
            amazonTTS = null;
        }else{
            AmazonTTS atts = new AmazonTTS();
            atts.setMainView(topui);
            atts.connectToService();
            amazonTTS = atts;
            resource = (Resource)atts;
        }
    }    
    
    public AmazonTTS getAmazonTTSService(){
        return amazonTTS;
    }
    
    /**
     * Returns the first MT web resource, in insertion order, whose address contains address as a
     * substring; a short fragment can therefore match several, and only the first counts. Returns
     * null when the list is missing or nothing matches.
     */
    public WebResourceFX getMTWebResource(String address){ 
        if (webresources != null){
            Iterator iterator = webresources.iterator();
            while (iterator.hasNext()){
                Object next = iterator.next();
                if (next instanceof WebResourceFX) {
                    WebResourceFX wr = (WebResourceFX)next;
                    if (wr.isMTWebResurces()){
                        String addr = wr.getResourceAddress();
                        if (addr != null && addr.indexOf(address) != -1){                        
                            return wr;
                        }
                    }
                 }                  
            }
        }
        return null;
    }
    
    public HashMap getTranslatables(){
        return translatables;
    }
    
    /**
     * A second document with the same location replaces the first in the map; documents without a
     * location are ignored.
     */
    public void addTranslatable(Translatable t){
        if (translatables == null){
            translatables = new HashMap();
        }
        String loc = t.getLocation();
        if (loc != null){
            translatables.put(loc, t);
        }
    }
    
    /**
     * Scans the keys and compares their string form with path, which finds the same entry as a
     * direct key lookup on the string keys; path must not be null.
     */
    public Translatable getTranslatable(String path){
        if (translatables != null){
            Set set = translatables.keySet();
            Iterator it = set.iterator();
            while (it.hasNext()){
                Object object = it.next();
                String loc = object.toString();
                if (path.equals(loc)){
                    Translatable tr = (Translatable)translatables.get(loc);
                    if (tr != null){
                        return tr;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Removes by location, so any document registered under the same location is dropped, even a
     * different object.
     */
    public void removeTranslatable(Translatable t){
        if (translatables != null){
            String loc = t.getLocation();
            if (loc != null){
                translatables.remove(loc);
            }
        }
    }
    
    /**
     * Editor 1 asks the resource loader to load the bundled editor description from infos/editors;
     * any other value resets AppPreferences.editorAPI to 0 and forgets the external translatable.
     */
    public void setTranslatable(int editor){
        if (editor  == 1){
            String ipath = AppPreferences.packagePath + "infos/editors/OpenOffice.res";
            topui.getResourceLoader().prepareResources(ipath);
        }else{
            AppPreferences.editorAPI = 0;
            translatable = null;
        }
    }
    
    /**
     * Returns a two-slot array in which only slot 0 is ever filled: the current tab's resource if
     * it is a Translatable, otherwise the translatable field, which may be null. Slot 1 stays
     * null.
     */
    public Translatable[] getTranslatable(){
        Translatable[] tr = new Translatable[2];
        Resource resource = topui.getTabView().getCurrentResource();
        if (resource != null && resource instanceof Translatable){
            tr[0] = (Translatable)resource;
            return tr;
        }
        if (tr[0] == null &&  tr[1] == null){
            tr[0] = translatable;
        }
        return tr;
    }
    
    public Spellcheckable getSpellcheckable(){
        return spellcheckable;
    }
    
    public void setSpellcheckable(Spellcheckable sp){
        spellcheckable = sp;
    }    
    
    /**
     * Loads an MT implementation with a new URLClassLoader built from the ResourceInfo. The last
     * URL slot is kept for the resource path, and the class named by ri.getName() is created
     * through its no-argument constructor. Any exception is printed and shown in a dialog, and
     * null is returned.
     */
    private MT prepareMTResource(ResourceInfo ri){
        MT mt = null;
        Object object = null;
        try{
            String jclassPath = ri.getClassPath();
            URL urls[] = null;
            if (jclassPath != null){
                File dir = new File(jclassPath);
                // A directory class path adds each entry as a URL. Otherwise the path is split on
                // the platform path separator: with ":" as separator, "a.jar:b.jar" gives three
                // slots, a.jar, b.jar and one left for the resource path.
                if (dir.isDirectory()){
                    File files[] = dir.listFiles();
                    urls = new URL[files.length + 1];
                    for (int i = 0; i < files.length; i++){
                        File file = files[i];
                        urls[i] = file.toURI().toURL();
                    }
                }else{
                    String[] cp = jclassPath.split(System.getProperty("path.separator"));
                    if (cp != null){
                        urls = new URL[cp.length + 1];
                        for (int i = 0; i < cp.length; i++){
                            File file = new File(cp[i]);
                            urls[i] = file.toURI().toURL();
                        }
                    }   
                }
            }
            String classPath = ri.getResourcePath();
            // Without a class path the array holds only the resource path.
            if (urls == null){
                urls = new URL[1];
            }
            File file = new File(classPath);
            // An existing file is turned into a file URL; any other text is parsed as a URL, and a
            // malformed one ends in the catch block.
            if (file.exists()){
                urls[urls.length - 1] = file.toURI().toURL();
            }else{
                urls[urls.length -1] = new URL(classPath);
            }
            URLClassLoader loader = new URLClassLoader(urls);
            String className = ri.getName();
            Class clas = loader.loadClass(className);
            object = clas.newInstance();
        }catch(Exception e){
            e.printStackTrace();
            JOptionPane.showMessageDialog(topui, e.toString());
        }
        // A loaded MT also becomes the default resource and gets the main view; it must also be a
        // Resource, since it is cast to one right after the MT check.
        if (object != null && object instanceof MT){
            mt = (MT)object;
            Resource res = (Resource)object;
            resource = res;
            res.setMainView(topui);
        }
        return mt;
    }   
    
    /**
     * Searches every open glossary. When replace is non-null the call is a replace, and read-only
     * glossaries are skipped; plain searches (null replace) include them.
     */
    public void searchManualGlossaries(String query, String replace){
        Iterator it = glossaries.iterator();
        while (it.hasNext()){
            Object object = it.next();
            GlossaryResource gr = (GlossaryResource)object;
            boolean ro = gr.isReadOnly();
            if (ro && replace != null){
                continue;
            }
            gr.search(query, replace);
        }        
    }
    
    /**
     * Only browser resources whose real-time preview setting is 0 find and frame the segment; back
     * is passed through unchanged.
     */
    public void realTimeHTMLSourcePreview(String segment, boolean back){
        if (webresources != null){
            Iterator it = webresources.iterator();
            while (it.hasNext()){
                Object object = it.next();
                if (object instanceof WebResourceFX){
                    WebResourceFX wr = (WebResourceFX)object;
                    if (wr.getRealTimePreview() == 0){
                        wr.findAndFrame(segment, back);                        
                    }
                }
            }
        }       
    }
    
    /**
     * The two preferences are independent: with speakTTS 0 and chatGPTAction 1 the content is both
     * spoken and sent to the AI resource.
     */
    public void autoChat(String content){
        if (AppPreferences.speakTTS == 0){
            speak(content);
        }
        if (AppPreferences.chatGPTAction == 1){
            translateAI(content);
        }
    }
    
    /**
     * Each AI helper below does nothing while no AIResource has been set.
     */
    public void speakToAI(int textPromptIndex){
        AIResource ai = getAIResource();
        if (ai != null){
            ai.voicePrompt(textPromptIndex);
        }
    }
    
    public void translateAI(String content){
        AIResource ai = getAIResource();
        if (ai != null){
            ai.automaticPrompt(content, 0);
        }
    }
    
    public void clearAISelection(){
        AIResource ai = getAIResource();
        if (ai != null){
           ai.clearSelection();
        }
    }    
    
    public void stopAIConnection(){
        AIResource ai = getAIResource();
        if (ai != null){
           ai.stopConnection();
        }
    }
    
    
    /**
     * Sends the machine translation shown in a web page to the target segment. The counter grows
     * on every call, even outside trial mode. In trial mode, once it reaches AutoClipboardLimit
     * the method stops transferring and shows the limit message once: with a limit of 40, calls 1
     * to 39 transfer, call 40 shows the message, and later calls return silently.
     */
    public void transferMTFormWebPage(){
        transferMTCount += 1;
        if (AppPreferences.isTrialVersion){
            if (transferMTCount >= AutoClipboardLimit){
                if (transferMTTrialMessageShown == false){
                    String message = "The free version of Language Cracker enables the transfer of translation to the segment editor\n" +
                                            "a limited number of times in one session. You have reached this limit.\n" +                                 
                                            "To unlock the program for use without the limit, it is necessary to purchase a license file.";
                    showTrialVersionLimitMessage(message);
                    transferMTTrialMessageShown = true;
                }
                return;
            }                
        }
        
            boolean transferred = false;
            
            // A current tab that is an MT or QA browser takes priority; otherwise the first such
            // entry in the web resource list is used.
            Resource r = topui.getTabView().getCurrentResource();
            if (r != null && r instanceof WebResourceFX){
                WebResourceFX wr = (WebResourceFX)r;
                if (wr.isMTWebResurces() || wr.isQAWebResurces()){
                    wr.transferToTargetSegment();
                    transferred = true;
                }
            }
            if (transferred == false){
                List webresources = getWebResources();
                if (webresources != null){
                    Iterator iterator = webresources.iterator();
                    while (iterator.hasNext()){
                        Object next = iterator.next();
                        if (next instanceof WebResourceFX){
                            WebResourceFX fx = (WebResourceFX)next;
                            if (fx.isMTWebResurces() || fx.isQAWebResurces()){
                                fx.transferToTargetSegment();
                                transferred = true;
                                // Returns after the first transfer, so only one web resource fills
                                // the segment.
                                return;
                            }
                        }                     
                    }
                }
            }        
    }
    
    /**
     * Only closes the AI resource; the MT slots are not touched here.
     */
    public void clearMTCache(){
        AIResource gpt = getAIResource();
        if (gpt != null){
            gpt.close();
        } 
    }
    
    /**
     * Saves every writable glossary; read-only ones are skipped, and an empty list does nothing.
     */
    public void saveGlossaries(){
        List list = getGlossaries();
        if (list != null){
            Iterator it = list.iterator();
            while (it.hasNext()){
                GlossaryResource g =  (GlossaryResource)it.next();
                    if (!g.isReadOnly()){
                g.saveResource();
            }
        }
        }   
    }   
    
    /**
     * Returns the first glossary whose name equals name, or null; name must not be null, and
     * non-glossary list entries are skipped.
     */
    public GlossaryResource getGlossary(String name){
        GlossaryResource gloss = null;
        for (int i = 0; i < glossaries.size(); i++){
            Object object = glossaries.get(i);
            if (object instanceof GlossaryResource){
                GlossaryResource g = (GlossaryResource)object;
                if (name.equals(g.getName())){
                    gloss = g;
                    break;
                }                
            }
        }
        return gloss;
    }
    
    public List getGlossaries(){
        return glossaries;
    }
    
    public void addGlossary(GlossaryResource g){
        glossaries.add(g);
    }
    
    public void removeGlossary(GlossaryResource g){
        glossaries.remove(g);
    }
    
    /**
     * True as soon as one glossary is writable and has a non-null name; blocked glossaries still
     * count here, unlike in the direct-add methods.
     */
    public boolean hasGlossaries4Terms(){
        List glist = getGlossaries();
        Iterator it = glist.iterator();
        while (it.hasNext()){
            Object object = it.next();
            GlossaryResource g = (GlossaryResource)object;
            if (g != null){
                boolean ro = g.isReadOnly();
                if (!ro){
                    String name = g.getName();
                    if (name != null){
                        return true;
                    }                
                }
            }
        }
        return false;
    }
    
    /**
     * Opens the new-entry dialog prefilled with key (when given) and entry, centred on the main
     * window. For a 1200x800 frame at (100,50) and a 400x300 dialog, x = (1200-400)/2+100 = 500
     * and y = (800-300)/2+50 = 300.
     */
    public void addTermToGlossaries(String key, String entry){
        
        if (hasGlossaries4Terms() == false){
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARY IS NOT OPEN."));
            return;
        }

        GlossaryNewEntryEditor dlg = new GlossaryNewEntryEditor(topui);
        if (key != null){
            dlg.setKey(key);
        }
        dlg.setEntry(entry);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,(frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }
    
    /**
     * Prefills the dialog from the current selections in the source and target panes; a missing
     * selection becomes an empty string, so the null check below always passes.
     */
    public void addTermToGlossaries(){
        
        if (hasGlossaries4Terms() == false){
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARY IS NOT OPEN."));
            return;
        }        
        TargetView pview = topui.getTargetView();
        JTextPane sp = topui.getSourcePane();
        String key = sp.getSelectedText();        
        if (key == null){
            key = "";
        }else{
            // Moving the caret to the selection end collapses the selection before the dialog
            // opens.
            sp.setCaretPosition(sp.getSelectionEnd());
        }
        JTextPane jpt = pview.getTargetPane(); 
        String entry = jpt.getSelectedText();
        if (entry == null){
            entry = "";
        }else{
            jpt.setCaretPosition(jpt.getSelectionEnd());
        }
        
        GlossaryNewEntryEditor dlg = new GlossaryNewEntryEditor(topui);
        if (key != null){
            dlg.setKey(key);
        }
        dlg.setEntry(entry);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,(frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);

    }    
    
    /**
     * Adds the term straight to every writable, unblocked glossary, without a dialog. Without a
     * selection, the whole text of the source or target pane is used as key or entry.
     */
    public void addTermToGlossariesDirect(){
        JTextPane sp = topui.getSourcePane();
        JTextPane tp = topui.getTargetPane();        
        String key = sp.getSelectedText();
        String entry = tp.getSelectedText();
        if (key == null){
            key = sp.getText();
        }
        if (entry == null){
            entry = tp.getText();
        }
        
        Iterator it = glossaries.iterator();
        while (it.hasNext()){
            Object object = it.next();
            GlossaryResource dic = (GlossaryResource)object;
            if (!dic.isReadOnly() && !dic.isBlocked()){
                dic.addDirectEntry(key, entry);
            }
        }
        // Moving each caret to its selection end collapses the selections left after the entry has
        // been added.
        int cp = sp.getSelectionEnd();
        if (cp != -1){
            sp.setCaretPosition(cp);
        }
        cp = tp.getSelectionEnd();
        if (cp != -1){
            tp.setCaretPosition(cp);
        }        
    }
    
    /**
     * Adds to a single glossary. With allText false both panes need a selection, and the method
     * returns without adding if either is missing; with allText true the full pane texts are used.
     */
    public void addTermToGlossariesDirect(GlossaryResource dic, boolean allText){
        JTextPane sp = topui.getSourcePane();
        JTextPane tp = topui.getTargetPane();
        String key, entry;
        if (allText == false){
            key = sp.getSelectedText();
            entry = tp.getSelectedText();
        }else{
            key = sp.getText();
            entry = tp.getText();
        }
        if (key == null || entry == null){
            return;            
        }
        dic.addDirectEntry(key, entry);
        int cp = sp.getSelectionEnd();
        if (cp != -1){
            sp.setCaretPosition(cp);
        }
        cp = tp.getSelectionEnd();
        if (cp != -1){
            tp.setCaretPosition(cp);
        }        
    }    
    
    /**
     * Updates every writable, unblocked glossary with the pair and its map, refreshes its source
     * map, and saves it once newEntryIndex reaches AppPreferences.gautosave: with gautosave 10,
     * saving starts when the index is 10 or more.
     */
    public void addTermToGlossaries(String source, String target, Map map){

        Iterator it = glossaries.iterator();
        while (it.hasNext()){
            Object object = it.next();
            GlossaryResource dic = (GlossaryResource)object;
            if (!dic.isReadOnly() && !dic.isBlocked()){
                dic.updateDictionary(source, target, map);
                dic.addToSourceMap();
                if (dic.newEntryIndex >= AppPreferences.gautosave){
                            dic.saveResource();
                }
            }
        }        
    }
    
    public List getWebResources(){
        return webresources;
    }
    
    /**
     * Creates the list on first use; duplicates are not checked, so one resource added twice is
     * searched twice.
     */
    public void addWebResource(Resource wr){
        if (webresources == null){
            webresources = new ArrayList();
        }
        webresources.add(wr);
    }   
    
    public void removeWebResource(Resource wr){
        if (webresources != null){
            webresources.remove(wr);
        }        
    }
    
    /**
     * Returns true only when an external resource is set, after asking it to open.
     */
    boolean openOOResource(){
        if (ooResource != null){
            ooResource.openResource(); 
            return true;
        }
        return false;
    }
    
    /**
     * Records path in the current project as the preview reference under a fixed viewer name, then
     * opens the external resource; a project must be loaded, since it is used without a null
     * check.
     */
    public boolean openOOForPreview(String path){
        if (ooResource != null){
            Project pro = topui.getProjectView().getProject();
            pro.setPreviewReference(path, "LibreOffice");
            ooResource.openResource();
            return true;
        } 
        return false;
    }    
    
    void closeOOResource(){
        if (ooResource != null){
            ooResource.closeResource();
        }        
    }
    
    /**
     * Opens the placeables file in a TextResource set to non-translatables mode, read as UTF-8;
     * nothing happens if the path is null or the file is missing.
     */
    public void editPlaceables(){
        String s = Placeables.getPlaceablesPath();
        if (s != null){
            File file = new File(s);
            if (file.exists()){
                TextResource tresource = new TextResource();
                tresource.editNonTranslatables();
                tresource.setParagraphView(false);
                tresource.setMainView(topui);
                tresource.openFile(file, "UTF-8");
            }
        }
    }
    
    /**
     * Works only for a project whose XLIFF has the isCrackerXLIFF flag, and reads the header note
     * of its first file. createNew opens the editor even for an empty or null note; otherwise only
     * a non-empty note is opened. The call goes through topui.getResourceView(), the view
     * registered with the main window.
     */
    public void openDocumentNote(boolean createNew){
        Project p = topui.getProjectView().getProject();
        if (p != null){
            XLIFF xliff = p.getXLIFF();
            if (xliff != null && xliff.isCrackerXLIFF ){
                XliffFile xliffFile = xliff.getFile(0);
                if (xliffFile != null){
                    String note = xliffFile.getHeaderNote();
                    if (createNew == true){
                        ResourceView rview = topui.getResourceView();
                        rview.editDocumentNote(note);
                    }else{
                        if (note != null && note.length() > 0){
                            ResourceView rview = topui.getResourceView();
                            rview.editDocumentNote(note); 
                        }                
                    }
                }
            }            
        }
    }
    
    private void editDocumentNote(String note){
        TextResource tresource = new TextResource();
        tresource.setMainView(topui);
        tresource.editDocumentNote(note);
    }
    
    /**
     * Creates an empty text resource tab with the given name and returns it.
     */
    public TextResource newTextResource(String name){
        TextResource tresource = new TextResource();
        tresource.setMainView(topui);
        tresource.newDocument(name);
        return tresource;
    }    
    
    /**
     * Same as newTextResource but makes a TextDocument without paragraph view;
     * showExtractedSearchResults and importClipboardText rely on it.
     */
    public TextDocument newTextDocument(String name){
        TextDocument tresource = new TextDocument();
        tresource.setParagraphView(false);
        tresource.setMainView(topui);
        tresource.newDocument(name);
        return tresource;
    }    
        
    /**
     * editor true opens the file for editing and false only loads it; both use the global format
     * and encoding preferences. A Translatable result becomes the current translatable and is
     * registered by its location.
     */
    void openDocument(File f, boolean editor, Map filters){
        DocumentChooser ch = new DocumentChooser(topui);
        Resource r;
        if (editor){
            r = ch.fileOpen(f, AppPreferences.format, AppPreferences.en, null, filters);
        }else{
            r = ch.fileLoad(f, AppPreferences.format, AppPreferences.en, null, filters);
        }
        if (r instanceof Translatable){
            translatable = (Translatable)r;
            addTranslatable(translatable);
        }
    }
    
    /**
     * Opens with an explicit format, encoding and zName, passing no filters; registration works as
     * in the other openDocument.
     */
    public void openDocument(File f, String format, String encoding, String zName){
        DocumentChooser ch = new DocumentChooser(topui);
        Resource r = ch.fileOpen(f, format, encoding, zName, null);
        if (r instanceof Translatable){
            translatable = (Translatable)r;
            addTranslatable(translatable);
        }
    }    
    
    /**
     * Only a TextDocument in the current tab is saved; anything else shows the select-a-document
     * message.
     */
    void saveTextResource(){
        Resource resource = tview.getCurrentResource();
        if (resource != null && resource instanceof TextDocument){
            resource.saveResource();
        }else{
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SELECT A DOCUMENT FOR SAVE"));           
        } 
    }
    
    /**
     * Save-as counterpart with the same TextDocument-only rule.
     */
    void saveAsTextResource(){
        Resource resource = tview.getCurrentResource();
        if (resource != null && resource instanceof TextDocument){
            resource.saveAsResource();
        }else{
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SELECT A DOCUMENT FOR SAVE"));           
        } 
    }
    
    /**
     * Passes a null path to prepareImageResource, then opens the default resource field, so it
     * acts on whatever resource that call leaves there.
     */
    void openImageResource(){
        String s = null;
        topui.getResourceLoader().prepareImageResource(s);
        resource.openResource();
    }
    
    /**
     * A Translatable is unregistered before it is closed, so the map never keeps a closed
     * document; without a current resource, only the current tab is removed.
     */
    public void close(){
        Resource resource = tview.getCurrentResource();
        if (resource != null){
            if (resource instanceof Translatable){
                Translatable t = (Translatable)resource;
                removeTranslatable(t);
            }
            resource.closeResource();
        }else{
            tview.removeCurrentTab();
        }
    }
    
    /**
     * Saves window geometry and the project template before the tabs go away. The template goes to
     * the project's package path or, if that is null, its project path, which is also remembered
     * as the current project. Afterwards the tab-join and floating-frame maps are recreated and
     * all translatables are forgotten.
     */
    public void closeAll(){
        topui.closeFloatingFrames();
        topui.saveUIState();
        topui.undockAllTabs();
        AppPreferences.width = topui.getWidth();
        AppPreferences.heigth = topui.getHeight();
        AppPreferences.posX = topui.getLocation().x;
        AppPreferences.posY = topui.getLocation().y;
        
        Project project = topui.getProjectView().getProject();
        if (project != null){
            String pp = project.getPackagePath();
            if (pp == null){
                pp = project.getProjectPath();
            }
            if (pp != null){
                ResourceLoader rl = topui.getResourceLoader();
                rl.saveProjectTemplate(pp, false);  
                AppPreferences.currentProject = pp;
            }
        }  
        TabView.createJoinResourcesMap();
        TabView.createFloatingFramesMap();
        if (translatables != null){
            translatables.clear();
        }
        translatable = null;        
    }
    
    /**
     * Central search dispatcher; an empty s is ignored. res is the resource in the current tab, or
     * null. The find mode decides the branch: -4 searches the open glossaries only; 4, 5 and
     * anything 8 or higher go to the project search with a prepared pattern; all other values
     * search resources.
     */
    public void lookUpResource(String s, String r, Resource res){
        if (s.length() > 0){
            boolean b;
            ProjectView prview = topui.getProjectView();
            // With segment-number search on, the text is first tried as a unit number and then as
            // a range; on success it is added to the history and nothing else is searched.
            if (AppPreferences.searchSegmentNumbers){
                b = prview.goToTU(s);
                if (b == true){
                    setSearchBoxText(s);
                    return;
                }
                b = prview.viewRange(s);
                if (b == true){
                    setSearchBoxText(s);
                    return;
                }
            }
            
            boolean resourceSearch = false;
            boolean projectSearch = false;
            boolean floatingResourceSearch = true;
            
            if (findMode == -4){
                searchManualGlossaries(s, r);
                floatingResourceSearch = false;
            }else if (findMode != 4 && findMode != 5 && findMode < 8){
                // Without an explicit res the default resource is searched. A TextDocument is
                // searched directly only in find mode 1; any other res becomes the new default
                // resource.
                if (res == null){
                    if (resource != null){
                        resourceSearch = true;        
                    }
                }else{
                    if (res instanceof TextDocument){
                        if (findMode == 1){
                            res.search(s, r);
                            topui.getTabView().selectResourceTab(res);
                        }else{
                            if (resource != null){
                                resourceSearch = true;        
                            }                        
                        }
                    }else{
                        resource = res;
                        resourceSearch = true;
                    }
                }  
            }else{
                projectSearch = true;
                prview = topui.getProjectView();
                String search = prepareSearchString(s);
                prview.searchEntry(search, r, findMode);
                floatingResourceSearch = false;
            }
            // Set to 1 once all web resources have been searched, so floating web resources are
            // skipped below instead of being searched twice.
            int multiSearch = -1;
            if (resourceSearch){
                // Text that starts like a web address is loaded as a page when the current tab is
                // a browser, and the search ends there.
                if (s.startsWith("www") || s.startsWith("http") || s.startsWith("file:")){ 
                    Resource wr = topui.getTabView().getCurrentResource();
                    if (wr != null && wr instanceof WebResourceFX){
                        WebResourceFX browser = (WebResourceFX)wr;                    
                        browser.loadPage(s);
                        return;
                    }
                }
                // With search-all-web-resources on, every web resource gets the query, and the
                // default resource is searched too unless it is itself a browser resource that has
                // already been covered.
                if (AppPreferences.sws){
                    searchWebResources(s);
                    multiSearch = 1;
                    if (resource instanceof WebResourceFX){
                    }else{
                        resource.search(s, r);
                        topui.getTabView().selectResourceTab(resource);
                    }
                }else{
                   resource.search(s, r); 
                   topui.getTabView().selectResourceTab(resource);
                }
            }
            // Floating resources are searched in every branch except -4 and the project-search
            // branch.
            if (floatingResourceSearch){ 
                java.util.ArrayList list = topui.getFloatingResources();
                if (list != null && !list.isEmpty()){
                    for (int i = 0; i < list.size(); i++){
                        Resource fres  = (Resource)list.get(i);
                        if (fres instanceof GlossaryResource && multiSearch == 0){
                            continue;
                        }
                        if (fres instanceof WebResourceFX && multiSearch == 1){
                            continue;
                        }
                        fres.search(s, r);
                    }
                }                    
            }                
            // Project segments are added to resource searches when that preference is on: find
            // modes 3 and 7 search with mode 5, all others with mode 4.
            if (projectSearch == false){
                if (AppPreferences.includeProjectSegmentsSearch == true){
                    int fmode;
                    if (findMode != 7 && findMode != 3){
                        fmode = 4;
                    }else{
                        fmode = 5;
                    }                    
                    prview = topui.getProjectView();
                    String search = prepareSearchString(s);
                    prview.searchEntry(search, r, fmode);                
                }  
            }
            setSearchBoxText(s);
        }        
    }
    
    
    /**
     * Runs a project-wide search with the source as a raw pattern (searchType 0) and find mode 37,
     * which lands in the project-search branch. Segment-number search is turned off for the call,
     * and both preferences are restored afterwards.
     */
    public void searchForDuplicateUnits(String source){

        boolean b = AppPreferences.searchSegmentNumbers;
        AppPreferences.searchSegmentNumbers = false;
        
        int mt = AppPreferences.searchType;
        AppPreferences.searchType = 0;
        setFindMode(37);
        lookUpResource(source, null, null);
        
        AppPreferences.searchType = mt;
        AppPreferences.searchSegmentNumbers = b;
    }    
    
    /**
     * Masks placeables in the query first, then sends it only to browser resources marked as MT.
     */
    public void searchMTWebResources(String q){
        if (webresources != null){
            q = Placeables.maskSource(q); 
            Iterator iterator = webresources.iterator(); 
            while (iterator.hasNext()){
                Object next = iterator.next();
                if (next instanceof WebResourceFX){
                    WebResourceFX fx = (WebResourceFX)next;  
                    if (fx.isMTWebResurces()){
                        fx.search(q, null);
                    }                    
                }                
            }
        }
    }     
   
    /**
     * Same as searchMTWebResources, but for browser resources marked as QA.
     */
    public void searchQAWebResources(String q){
        if (webresources != null){
            q = Placeables.maskSource(q); 
            Iterator iterator = webresources.iterator(); 
            while (iterator.hasNext()){
                Object next = iterator.next();
                if (next instanceof WebResourceFX){
                    WebResourceFX fx = (WebResourceFX)next;  
                    if (fx.isQAWebResurces()){
                        fx.search(q, null);
                    }                    
                }                
            }
        }
    }     
    
    /**
     * Sends the raw query to every non-null web resource, whatever its type.
     */
    public void searchWebResources(String s){
        if (webresources != null){
            for (int i = 0; i < webresources.size(); i++){
                Object o = webresources.get(i);
                if (o != null){
                    Resource r = (Resource)o;
                    r.search(s, null);
                }  
            }             
        } 
    }
    
    /**
     * With search-all-web-resources on, the text is found in every open browser page; otherwise
     * only in the default resource, and only when it is a browser, whose tab is then selected.
     */
    public void findInWebResources(String s){
        if (AppPreferences.sws && webresources != null){
            for (int i = 0; i < webresources.size(); i++){
                Object o = webresources.get(i);
                if (o != null){
                    Resource r = (Resource)o;
                    if (r instanceof WebResourceFX){
                        WebResourceFX fx = (WebResourceFX)r;
                        fx.findInPage(s, false);
                    }
                }                    
            }
        }else{
            if (resource != null && resource instanceof WebResourceFX){
                WebResourceFX fx = (WebResourceFX)resource;
                fx.findInPage(s, false);
                topui.getTabView().selectResourceTab(resource);
            }
        }
    }    
    
    /**
     * Adds s to the top of the history unless an equal entry exists. With 20 entries, inserting
     * makes 21 and the entry at index 20, the oldest, is removed.
     */
    public void setSearchBoxText(String s){
        boolean add = true;
        int c = findCombo.getItemCount();
        for (int i = 0; i < c; i++){
            Object object = findCombo.getItemAt(i);
            if (object != null){
                if (object.toString().equals(s)) {
                    add = false;
                    break;
                }
            }
        }
        if (add){
            findCombo.insertItemAt(s, 0);
            if ((c + 1) > 20){
                findCombo.removeItemAt(c);
            }
        }
    } 
    
    public void setFindMode(int m){
        findMode = m;
    }
    
    public int getFindMode(){
        return findMode;
    }
    
    /**
     * Turns the user's term into the pattern used for project search; the format depends on
     * AppPreferences.searchType, and any other type returns an empty string. Type 2 matches word
     * prefixes, type 1 builds and-or patterns from literals, and type 0 passes the term through
     * unchanged as a regular expression.
     */
    public String prepareSearchString(String term){
        StringBuilder sb = new StringBuilder();
        
        // Each word is cut to searchTermAccuracy percent of its length and matched as a prefix. At
        // 60, "translation memory" gives "transl" (11*60/100 = 6) and "mem" (6*60/100 = 3), joined
        // as \b\Qtransl\E[^\s]*(\s+)\b\Qmem\E[^\s]*.
        if (AppPreferences.searchType == 2){
            Pattern pattern = Pattern.compile("\\s+");
            term = term.trim();
            term = term.replaceAll("\\s+", " ");
            String[] str = pattern.split(term);
            for (int i = 0; i < str.length; i++){
                String string = str[i];
                int newlen;
                boolean pause = false;
                // A '|' marks the cut by hand: "trans|lation" keeps "trans". A word with '*' is
                // kept whole and later ends with \b instead of the open suffix.
                if (string.indexOf('|') != -1){
                    newlen = string.indexOf('|');
                    string = string.replace("|", "");
                }else if (string.indexOf('*') == -1){
                    int len = string.length();
                    newlen = (len * AppPreferences.searchTermAccuracy)/100;                    
                }else{
                    newlen = string.length(); 
                    pause = true;
                }
                // Keeps at least one character: "a" at 60 percent would give 0.
                if (newlen == 0){
                    newlen = 1;
                }
                // Skips words that become empty, such as a lone "|".
                if (string.length() == 0){
                    continue;
                }
                string = string.substring( 0, newlen);
                // A leading '*' allows any prefix. Inner stars close and reopen the quote to add a
                // wildcard, so "*ation" becomes \b[^\s]*\Qation\E\b.
                if (string.startsWith("*")){
                    sb.append("\\b[^\\s]*");
                    string = string.substring( 1);
                }else{
                    sb.append("\\b");                
                }
                string = Pattern.quote(string);
                if (string.indexOf("*") != -1){
                    string = string.replace("*", "\\E[^\\s]*\\Q");
                }
                sb.append(string);
                if (pause == false){
                    sb.append("[^\\s]*");
                }else{
                    sb.append("\\b");
                }
                if (i < str.length  - 1){
                    sb.append("(\\s+)");
                }
            }
        }else if (AppPreferences.searchType == 1){
            // '+' means all parts must appear in any order, through lookaheads: "cat+dog" gives
            // (?=.*\Qcat\E)(?=.*\Qdog\E). Whole-word mode wraps each part in \b.
            if (term.indexOf("+") != -1){
                String[] mm = Pattern.compile("+", Pattern.LITERAL).split(term);
                for (int i = 0; i < mm.length; i++){
                    String string = mm[i];
                    string =  Pattern.quote(string);
                    if (AppPreferences.searchWholewords == true){
                        string = "\\b" + string + "\\b";
                    }
                    sb.append("(?=.*");
                    sb.append(string);
                    sb.append(")");
                }
            }else if (term.indexOf("|") != -1){
                String[] mm = Pattern.compile("|", Pattern.LITERAL).split(term);
                for (int i = 0; i < mm.length; i++){
                    String string = mm[i];
                    string =  Pattern.quote(string);
                    if (AppPreferences.searchWholewords == true){
                        string = "\\b" + string + "\\b";
                    }
                    sb.append("(");
                    sb.append(string);
                    if (i == mm.length - 1){
                        sb.append(")");
                    }else{
                        sb.append(")|");
                    }
                }                
            }else{
                // Without operators the whole term is matched literally, with \b around it in
                // whole-word mode.
                String string =  Pattern.quote(term);
                if (AppPreferences.searchWholewords == true){
                    string = "\\b" + string + "\\b";
                }
                sb.append(string);
            }
        }else if (AppPreferences.searchType == 0){
            sb.append(term);
        }
        return sb.toString();
    } 
    

    /**
     * Opens the URI in the system browser when the desktop supports it; an IOException is only
     * printed, and otherwise an information dialog with no parent appears.
     */
    public static void browse(URI uri) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {        
            try { 
                Desktop.getDesktop().browse(uri);
            } catch (java.io.IOException e) { 
                e.printStackTrace(); 
            } 
        } else {
            JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("THIS ACTION IS NOT SUPPORTED ON YOUR SYSTEM."), 
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"),JOptionPane.INFORMATION_MESSAGE);
        }
    }    
    
    /**
     * Opens the file with its system application, with the same support check and error handling
     * as browse.
     */
    public void viewFile(File file){
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }            
        }else{
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("THIS ACTION IS NOT SUPPORTED ON YOUR SYSTEM."), 
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"),JOptionPane.INFORMATION_MESSAGE);
        }
    }    
    
    /**
     * Opens the current tab's document externally, but only when its location is an existing local
     * file.
     */
    void viewDocument(){
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null){
            String url = r.getLocation();
            if (url != null){
                File file = new File(url);
                if (file.exists()){
                    viewFile(file);
                }                
            }  
        }
    } 
    
    /**
     * Opens the glossary file externally. A DictionaryResource in the current tab is used first;
     * otherwise the chooser picks one, and the scratch field is cleared afterwards.
     */
    void viewGlossary(){
        Resource r = topui.getTabView().getCurrentResource();
        String url = null;
        if (r != null && r instanceof DictionaryResource){
            DictionaryResource dr = (DictionaryResource)r;
            url = dr.getLocation();
        }else{
            chooseGlossary();
            if (glossary != null){
                url = glossary.getLocation();
                glossary = null;
            }
        }
        if (url != null){          
            File file = new File(url);
            if (file.exists()){
                viewFile(file);
            }             
        }
    }    
    
    /**
     * Builds a mailto URI. The subject is the lookup text; the body is the selected source text
     * with "> " before each line, two line separators, then the target text. Recipients come from
     * an editable TextDocument in the current tab, as explained below.
     */
    void sendMail(){
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
            String ref = topui.getSourcePane().getSelectedText();
            if (ref != null){
                ref = Pattern.compile("^",Pattern.MULTILINE).matcher(ref).replaceAll("> ");
                ref = ref + AppPreferences.ls + AppPreferences.ls;
            }else{
                ref = "";
            }
            String subject = "SUBJECT=";
            String sub = getLookUpText();
            if (sub == null){
                sub = "";
            }
            subject = subject + sub;
            String body = "&BODY=" + ref;
            body = body + topui.getTargetView().getTargetPaneText();        
            StringBuffer buf = new StringBuffer();
            
            Resource r = topui.getTabView().getCurrentResource();
            if (r != null && r instanceof TextDocument){
                TextDocument tr = (TextDocument)r;
                JTextComponent textcomp = tr.getTextPane();
                if (textcomp != null && textcomp.isEditable()){
                    String text = textcomp.getSelectedText();
                    if (text == null ){
                        text = textcomp.getText();
                    }
                    // The document text is split on whitespace. The first token with an '@'
                    // becomes the main recipient followed by '?'; later tokens with '@' become
                    // "CC=" entries ending in '&', or "BCC=" ones when the text ends with "BCC".
                    if (text.length() > 0){
                        Pattern p = Pattern.compile("\\s+");
                        String[] fields = p.split(text);
                        String type = "CC=";
                        if (text.endsWith("BCC")){type = "BCC=";}
                        for (int j = 0; j < fields.length; j++){
                            String line = fields[j];
                            if (line.indexOf('@') != -1){
                                if (buf.length() == 0){
                                    buf.append(line);
                                    buf.append('?');
                                }else{
                                    buf.append(type);
                                    buf.append(line);
                                    buf.append('&');
                                }
                            }                        
                        }
                    }
                }
            }
            String recipients = buf.toString();
            // Without recipients the query part starts right away with '?'.
            if (recipients.length() == 0){
                recipients = "?";
            }
            String mailTo = recipients + subject + body;
            Desktop desktop = Desktop.getDesktop();
            URI uriMailTo = null;
            try {
                if (mailTo.length() > 0) {
                    // This URI constructor quotes characters not allowed in a URI, such as spaces
                    // and line breaks in the body.
                    uriMailTo = new URI("mailto", mailTo, null);
                    desktop.mail(uriMailTo);
                } else {
                    desktop.mail();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (URISyntaxException use) {
                use.printStackTrace();
            }            
        }else{
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM MAIL IS NOT SUPPORTED ON YOUR SYSTEM."), 
                    ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"),JOptionPane.INFORMATION_MESSAGE);
        }        
    }
    
    /**
     * Changes the case of the selection, or of the word at the caret, with changeCase, then
     * rebuilds the whole document text. Panes whose client property "type" is "langview2" are left
     * untouched.
     */
    public synchronized void cycleCase(JTextComponent tc, int mode){    
        String prop = (String)tc.getClientProperty("type");
        if (prop != null && prop.equals("langview2")) {
            return; 
        }
        try{
            Document doc = tc.getDocument();
            int cpos = tc.getCaretPosition();              
            String all = doc.getText(0, doc.getLength());
            String sourceCase = tc.getSelectedText();
            int start = -1;
            int end = -1;
            boolean select = false;
            // For a selection, leading non-letters and whole <...> tags are skipped so the change
            // starts at the first letter: for "<b>word" start moves forward by 3, while end stays
            // the same.
            if (sourceCase != null){
                start = tc.getSelectionStart();
                end = tc.getSelectionEnd(); 
                sourceCase = all.substring(start, end);
                int len = sourceCase.length();
                for (int i = 0; i < len; i++){
                    char d = sourceCase.charAt(i);
                    if (!Character.isLetter(d)){
                        if (d == '<'){
                            int close = sourceCase.indexOf('>', i);
                            if (close != -1){
                                i = close;
                            }
                        }
                        continue;
                    }else{
                        if (i > 0){
                            sourceCase = sourceCase.substring(i, len);
                            start = start + i;
                        }
                        break;
                    }
                }
                select = true;
            }else{
                // Without a selection the word at the caret is used, or the previous word when the
                // caret sits on whitespace; a blank result returns without changes.
                start = Utilities.getWordStart(tc, cpos);   
                end = Utilities.getWordEnd(tc, cpos);
                sourceCase = all.substring(start, end).trim();
                if (sourceCase.length() == 0){
                    int ppos = Utilities.getPreviousWord(tc, cpos);
                    start = Utilities.getWordStart(tc, ppos);   
                    end = Utilities.getWordEnd(tc, ppos);                 
                    sourceCase = all.substring(start, end).trim();
                }
            }
            if (sourceCase == null || sourceCase.length() <= 0){
                return;
            }
            String target = changeCase(sourceCase, mode);
            StringBuffer sb = new StringBuffer(all);
            sb = sb.replace(start, end, target);
              
            // The whole text is removed and inserted again. Panes with type "langview" and an
            // active workflow are refilled through markTargetTags so their tags are styled again;
            // all other panes get plain text.
            doc.remove(0, doc.getLength());
            String p = (String)tc.getClientProperty("type");
            if (p != null && p.equals("langview")) {
                Workflow w = topui.getWorkflowView().getWorkflowManager().getWorkflow();
                if (w != null) {
                    w.markTargetTags((StyledDocument) doc, sb.toString());
                }else{
                    doc.insertString(0, sb.toString(), null);
                }
            }else{
                doc.insertString(0, sb.toString(), null);
            }
            // The caret returns to its old position. A kept selection grows when the text got
            // longer: "straße" in upper case is "STRASSE", so end moves one place further.
            tc.setCaretPosition(cpos);
            if (select){
                if (target.length() > sourceCase.length()){
                    end = end + target.length() - sourceCase.length();
                }
                tc.setSelectionStart(start);
                tc.setSelectionEnd(end);
            }
            
            tc.requestFocusInWindow();
        } catch (BadLocationException ex) {
            Logger.getLogger(SourceView.class.getName()).log(Level.SEVERE, null, ex);
        }        
    }     
    
    /**
     * Returns s with changed case, using the project locale or else the default one. Mode 1 cycles
     * word case and mode 2 capitalises every word start; any other mode returns null. Afterwards
     * every <...> span is lowercased again, so tag names stay lower case.
     */
    private String changeCase(String s, int mode){ 
        
        String t = null;
        Project p = topui.getProjectView().getProject();
        
        Locale locale; 
        if (p != null){
            locale = p.getLocale();
            if (locale == null){
                locale = Locale.getDefault();
            } 
        }else{
            locale = Locale.getDefault();
        }
        
        boolean dutch = false;
        int i = 1;
        
        // i is the index of the letter that decides the cycle: it is 2 when the second character
        // is an apostrophe (as in "L'eau") and for a Dutch leading "ij", which is treated as one
        // letter.
        if (s.length() > 1){
            if (s.charAt(1) == '\''){
                    i = 2;
            }    
            
            String lang = locale.getLanguage();
            if (lang.equals("nl")){
                if ((s.charAt(0) == 'i' || s.charAt(0) == 'I') && 
                        ((s.charAt(1) == 'j') || s.charAt(1) == 'J')){
                    dutch = true;
                    i = 2;
                }
            }
        }        
        
        
        // Cycle: lower to capitalised to all upper to lower. "word" becomes "Word", "Word" becomes
        // "WORD" (its second letter is lower), and "WORD" becomes "word"; a single capital letter
        // becomes lower. In Dutch, "ijs" becomes "IJs".
        if (mode == 1){
            int len = s.length();
            char a = s.charAt(0);
            if (Character.isUpperCase(a)){
                if (len > i){
                    a = s.charAt(i);
                    if (Character.isUpperCase(a)){
                        t = s.toLowerCase(locale);
                    }else if (Character.isLetter(a)){
                        t = s.toUpperCase(locale);
                    }else{
                        t = s.toLowerCase(locale);
                    }
                }else{
                    t = s.toLowerCase(locale);    
                }
            }else{
                StringBuffer sb = new StringBuffer(s);
                String upper = (sb.substring(0, 1)).toUpperCase(locale);
                sb = sb.deleteCharAt(0);
                sb = sb.insert(0, upper);  
                if (dutch){
                    String upper2 = (sb.substring(1, 2)).toUpperCase(locale);
                    sb = sb.deleteCharAt(1);
                    sb = sb.insert(1, upper2);                        
                }
                t = sb.toString(); 
            }
        }else if (mode == 2){
            // Every word boundary gets its next character uppercased, including boundaries in
            // front of spaces, where uppercasing changes nothing. In Dutch an "ij" at a boundary
            // is uppercased as a pair.
            BreakIterator bi = BreakIterator.getWordInstance(locale); 
            bi.setText(s); 
            int bound = bi.current();
            StringBuffer sb = new StringBuffer(s);
            while (bound != BreakIterator.DONE && bound < sb.length()){ 
                if (dutch){
                    if (bound+1 < sb.length()){
                    String upper = (sb.substring(bound, bound + 2)).toUpperCase(locale);
                        if (upper.equals("IJ")){
                            sb = sb.deleteCharAt(bound);
                            sb = sb.deleteCharAt(bound);
                            sb = sb.insert(bound, upper); 
                            bound = bi.next(); 
                            continue;
                        }
                    }
                }                
                String upper = (sb.substring(bound, bound + 1)).toUpperCase(locale);
                sb = sb.deleteCharAt(bound);
                sb = sb.insert(bound, upper); 
                bound = bi.next(); 
            }
            t = sb.toString();
        }
        // Positions come from t and the tag text is only lowercased, so the spans in sb keep their
        // places when the case change does not alter their length.
        if (t != null){
            int stag = t.indexOf("<");
            int etag = t.indexOf(">");
            StringBuffer sb = new StringBuffer(t);
            while (stag != -1 && etag != -1 && etag > stag){
                String tag = t.substring(stag, etag);
                tag = tag.toLowerCase(locale);
                sb.replace(stag, etag, tag);
                stag = t.indexOf("<", etag+1);
                etag = t.indexOf(">", etag+1);
            }
            t = sb.toString();            
        }
        return t;
    }     
    
    public void showUnicode(){
        JTextComponent comp = topui.getFocusedTextComponent(); 
        int pos = comp.getCaretPosition();
        Document doc = comp.getDocument();
        if (doc.getLength() > 0 && pos > -1){
            String s = null;
            try {
                    s = doc.getText(pos, 1);
            }catch (BadLocationException ex) {
                Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, null, ex);
            }              
            if (s != null){
                char c = s.charAt(0);
                String code = String.format("U+%04X", (int)c);
            }
        }
    }
    
    /**
     * Browser and image resources zoom themselves. Otherwise the source and target fonts grow, and
     * an AI resource in the current tab also zooms; with no tab both panes grow.
     */
    public void zoomPlus(){
        Resource resource = tview.getCurrentResource();
        if (resource != null){
            if (resource instanceof WebResourceFX ||
                    resource instanceof ImageResource){
                resource.plusResource();
            }else{
                topui.getSourceView().plusFont();
                topui.getTargetView().plusFont();
                if (resource instanceof AIResource){
                    resource.plusResource();
                }
            }
        }else{
            topui.getSourceView().plusFont();
            topui.getTargetView().plusFont();
        }        
    }
    
    /**
     * Mirror of zoomPlus for shrinking.
     */
    public void zoomMinus(){
        Resource resource = tview.getCurrentResource();
        if (resource != null){
            if (resource instanceof WebResourceFX ||
                    resource instanceof ImageResource){
                resource.minusResource();
            }else{
                topui.getSourceView().minusFont();
                topui.getTargetView().minusFont();
                if (resource instanceof AIResource){
                    resource.minusResource();
                }                
            }
        }else{
            topui.getSourceView().minusFont();
            topui.getTargetView().minusFont();
        }        
    }
    
    /**
     * Shows the add-web-resource form (type 0). approve and infoPath are read right after
     * setVisible, which only waits for the user if NewResource is modal. On approval the menu is
     * rebuilt and the new info path returned; otherwise null.
     */
    public String addOnlineResource(){
        String s = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("WEB");
        String rp = AppPreferences.packagePath + "forms/InternetAddResource";
        NewResource dlg = new NewResource(topui,s, rp, 0);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,(frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
        boolean approve = dlg.approve;
        s = dlg.infoPath;
        if (approve == true){
            refreshResourceMenu();
            return s;
        }
        return null;
    }
    
    /**
     * Same flow as addOnlineResource with the image form (type 1).
     */
    public String addImageResource(){
        String s = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("IMAGE");
        String rp = AppPreferences.packagePath + "forms/ImageAddResource";
        NewResource dlg = new NewResource(topui,s, rp, 1);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,(frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
        boolean approve = dlg.approve;
        s = dlg.infoPath;
        if (approve == true){
            refreshResourceMenu();
            return s;
        }
        return null;
    }    
    
    /**
     * Lets the user create (isNew) or add a glossary file. The start folder is
     * AppPreferences.glossaryDir, or, on operatingSystem 0, the user's Documents folder when it
     * exists, else the home folder.
     */
    private void newGlossary(boolean isNew){
        String loc;
        if (AppPreferences.glossaryDir.length() > 0){
            loc = AppPreferences.glossaryDir;
        }else if (AppPreferences.operatingSystem == 0){
            String wloc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
            File f = new File(wloc);
            if (!f.exists()){
                loc = System.getProperty("user.home");
            }else{
                loc = wloc;
            }
        }else{
            loc = System.getProperty("user.home");
        }  
        // With JavaFX ready, the chooser runs on the FX thread, and the info panel and any error
        // dialog are moved back to the Swing thread with invokeLater, since Swing components must
        // not be touched from the FX thread.
        if (AppPreferences.isJavaFXReady() == true){
            Platform.runLater(new Runnable(){
            @Override
            public void run(){
                try{
                    File file; 
                    // Merging existing glossaries picks a folder; new glossaries use a save dialog
                    // filtered to .txt; otherwise an open dialog picks a file.
                    if (mergeGlossaries == true && isNew == false ){
                        DirectoryChooser fileChooser = new DirectoryChooser(); 
                        fileChooser.setTitle(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY"));
                        if (loc != null && loc.length() > 0){
                            File f = new File(loc);
                            if (f.isDirectory() && f.canRead()){
                                fileChooser.setInitialDirectory(f);
                            }
                        }
                        file = fileChooser.showDialog(null);
                    }else{
                        FileChooser fileChooser = new FileChooser();   
                        if (loc != null && loc.length() > 0){
                            File f = new File(loc);
                            if (f.isDirectory() && f.canRead()){
                                fileChooser.setInitialDirectory(f);
                            }
                        }                        
                        if (isNew){
                            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("TEXT files (*.txt)", "*.txt");
                            fileChooser.setTitle(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY NAME"));
                            fileChooser.getExtensionFilters().add(extFilter);
                            file = fileChooser.showSaveDialog(null);
                            if (file != null){
                                String n = file.getName();
                                // 46 is the character code of '.'; a name without a dot gets a
                                // .txt extension.
                                int dot = n.indexOf(46);
                                if (dot == -1){
                                    file = new File(file.getPath() + ".txt");
                                }
                            }
                        }else{
                            fileChooser.setTitle(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY"));
                            file = fileChooser.showOpenDialog(null);
                        }
                    }
                    final File chosen = file;
                    if (file != null){
                        SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            showGlossaryInfoPanel(chosen, isNew);
                        }
                        }); 
                    }                 
                    }catch (Exception ex){
                        String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            JOptionPane.showMessageDialog(topui, s);
                        }
                        });            
                    }
            }    
            });      
        }else{
            // Swing fallback: the save dialog for new glossaries, and for adding an open dialog
            // that also accepts folders.
            JFileChooser jch = new JFileChooser(loc);
            int option;
            if (isNew){
                jch.setDialogTitle(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY NAME"));
                option = jch.showSaveDialog(topui);
            }else{
                jch.setDialogTitle(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY"));
                jch.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                option = jch.showOpenDialog(topui);
            }
            if (option == JFileChooser.APPROVE_OPTION) {
                File file = jch.getSelectedFile();
                showGlossaryInfoPanel(file, isNew);
            }
        }       
    }
    
    /**
     * Creates the chosen file if missing, remembers its folder as glossaryDir, and works out the
     * path given to the glossary form (type 9). An approved form's info path is loaded through the
     * resource loader.
     */
    private void showGlossaryInfoPanel(File file, boolean isNew){
        if (!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(topui, ex.getMessage());
                Logger.getLogger(NewResource.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        String parent = file.getParent();
        if (parent != null){
            AppPreferences.glossaryDir = parent;
        }
        String resourcePath = null;
        try {
            resourcePath = file.toURI().toURL().getPath();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        // Files under the package's resources folder are stored relative to packagePath, with
        // "%20" turned back into spaces: "<packagePath>resources/My%20Terms.txt" becomes
        // "resources/My Terms.txt". Other files keep their own path, and folders get a trailing
        // separator.
        if (resourcePath != null && resourcePath.startsWith(AppPreferences.packagePath + "resources")){
            resourcePath = resourcePath.substring(AppPreferences.packagePath.length());
            resourcePath = resourcePath.replaceAll("%20", " ");
        }else{    
            resourcePath = file.getPath();
            if (file.isDirectory() == true){
                resourcePath = resourcePath + AppPreferences.fs;
            }else{
                if (!file.exists()){
                    if (resourcePath.indexOf('.') == -1){
                        resourcePath = resourcePath + ".txt";
                    }
                }
            }
        }             
        String title;
        if (isNew){
            title = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NEW GLOSSARY");
        }else{
            title = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ADD GLOSSARY");
        }
        String rp = AppPreferences.packagePath + "forms/GlossaryAddResource";
        NewResource dlg = new NewResource(topui, title, rp, 9);
        dlg.chooseGlossary(resourcePath);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point ploc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + ploc.x,(frmSize.height - dlgSize.height) / 2 + ploc.y);
        dlg.setVisible(true);
        boolean approve = dlg.approve;
        String s = dlg.infoPath;
        if (approve == true && s != null){
            topui.getResourceLoader().prepareResources(s);
        }        
    }
    
    /**
     * Reloads every open glossary of the view registered with the main window; nothing happens
     * when there are none.
     */
    public void reloadGlossaries(){
        ResourceView rview = topui.getResourceView();
        List glossList = rview.getGlossaries();
        if (glossList != null && glossList.size() > 0){
            Iterator it = glossList.iterator();
            while (it.hasNext()){
                Object object = it.next();
                GlossaryResource g = (GlossaryResource)object;
                g.reloadGlossary();
            }
        }       
    }
    
    /**
     * Current-tab glossary first, otherwise the chooser. The scratch field is cleared after use,
     * and a cancelled chooser leaves it null, so nothing reloads. The methods below follow the
     * same pattern.
     */
    private void reloadGlossary(){
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource){
            glossary = (GlossaryResource)r;
        }else{
            chooseGlossary();
        }
        if (glossary != null){
            glossary.reloadGlossary();
            glossary = null;    
        }           
    } 
    
    private void joinGlossary(){
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource){
            glossary = (GlossaryResource)r;
        }else{
            chooseGlossary();
        }
        if (glossary != null){
            glossary.joinGlossary();
            glossary = null;    
        }           
    }
    
    private void importExcelGlossary(){
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource){
            glossary = (GlossaryResource)r;
        }else{
            chooseGlossary();
        }
        if (glossary != null){
            glossary.importExcel();
            glossary = null;    
        }          
    }    
    
    private void mergeGlossaryTargets(){
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource){
            glossary = (GlossaryResource)r;
        }else{
            chooseGlossary();
        }
        if (glossary != null){
            glossary.mergeTargets();
            glossary = null;    
        }          
    }     
    
    /**
     * type 0 sorts the entries; type 1 sorts by length and alphabet; other values resolve a
     * glossary but do nothing with it.
     */
    private void sortGlossary(int type){
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource){
            glossary = (GlossaryResource)r;
        }else{
            chooseGlossary();
        }
        if (glossary != null){
            if (type == 0){
                glossary.sort();
            }else if (type == 1){
                glossary.sortByLengthAlphabet();
            }            
            glossary = null;    
        }          
    }     
    
    private void removeDuplicateEntries(){
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource){
            glossary = (GlossaryResource)r;
        }else{
            chooseGlossary();
        }
        if (glossary != null){
            glossary.removeDuplicates();
            glossary = null;    
        }          
    }   
    
    private void removeSourceEqualsTargetEntries(){
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource){
            glossary = (GlossaryResource)r;
        }else{
            chooseGlossary();
        }
        if (glossary != null){
            glossary.removeSourceEqualsTarget();
            glossary = null;    
        }          
    }    
    
    /**
     * Opens the info form for an existing file (type -1); on approval the Resources menu is
     * rebuilt so changed names or folders show.
     */
    public void editResourceInfo(String ipath){
        NewResource dlg = new NewResource(topui,
        ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESOURCE INFORMATION"), ipath, -1);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,(frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
        if (dlg.approve){
            refreshResourceMenu();
        }         
    }

    /**
     * Same form as editResourceInfo, but on approval the glossary menu is cleared and rebuilt
     * instead.
     */
    public void editGlossaryInfo(String ipath){
        NewResource dlg = new NewResource(topui,
        ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESOURCE INFORMATION"), ipath, -1);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,(frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
        if (dlg.approve && glossaryMenu != null){
            glossaryMenu.removeAll();
            setGlossaries(new File(AppPreferences.packagePath + "infos/resources"), glossaryMenu, 0); 
        }         
    }
    
    /**
     * Rebuilds the library menu: the memories submenu first (if present), then a separator, then
     * the resources tree including its root-only commands.
     */
    public void refreshResourceMenu(){
        if (libraryMenu != null){
            libraryMenu.removeAll();
            if (transMenu != null){
                transMenu.removeAll();
                setMemories(new File(AppPreferences.packagePath + "infos/memories"), transMenu, 0); 
                libraryMenu.add(transMenu);
            }
            libraryMenu.addSeparator();
            setResources(new File(AppPreferences.packagePath + "infos/resources"), libraryMenu, 0);
        }        
    }

    /**
     * One object serves three roles: current translatable, an entry in the translatable map, and
     * the external resource.
     */
    public void setExternalTranslatable(Translatable t){
        translatable = t;
        addTranslatable(t);
        ooResource = (Resource)t;
    }
    
    public Translatable getExternalTranslatable(){
        return translatable;
    }
    
    public boolean isLibreOfficeAvailable(){
        if (ooResource != null){
            return true;
        }
        return false;
    }
    
    /**
     * Returns the word at the caret, selecting it when selectWord is true; an empty document gives
     * null. For languages without word separators only one character is used: the one before the
     * caret, or the first when the caret is at 0 (caret 5 gives characters 4 to 5).
     */
    public String getWordAtCaretPosition(JTextComponent pane, boolean selectWord){
        
        String word = null;
        int cpos = pane.getCaretPosition(); 

        try {
            Document doc = pane.getDocument();
            int len = doc.getLength();
            if (len == 0){
                return null;
            }
            String all;
            all = doc.getText(0, len);
            if (AppPreferences.noWordSeparatorSourceLanguage){
                int start, end;
                if (cpos == 0){
                    start = 0;
                    end = 1;
                }else{
                    start = cpos - 1;   
                    end = cpos;
                }
                word = all.substring(start, end);
                if (selectWord){
                    pane.setSelectionStart(start);  
                    pane.setSelectionEnd(end);
                }
                return word;
            }
            int start = Utilities.getWordStart(pane, cpos);   
            int end = Utilities.getWordEnd(pane, cpos);
            word = all.substring(start, end).trim();

            // When the caret sits on whitespace after text, the previous word is used instead.
            if (word.length() == 0 && cpos > 0){
                int ppos = Utilities.getPreviousWord(pane, cpos);
                start = Utilities.getWordStart(pane, ppos);   
                end = Utilities.getWordEnd(pane, ppos);                 
                word = all.substring(start, end).trim();
            }
            if (word != null){
                if (selectWord){
                    pane.setSelectionStart(start);  
                    pane.setSelectionEnd(end);
                }
            }
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }          
        return word;
    }    
    
    public void searchDefaulScope(){
        
        Object o = findCombo.getSelectedItem();
        String s = null; 
        
        if (o != null){ 
            s = o.toString();
        }
        
        if (s == null || s.length() == 0 ){
            s = topui.getSourcePane().getText();
            s = XMLHelper.parseTags(s);
        }
    }
    
    /**
     * Picks the text to search: all of a search field, otherwise the selection, then the word at
     * the caret (which gets selected), then the combo item; tags are stripped with
     * XMLHelper.parseTags.
     */
    public void search(int mode){
        
        JTextComponent textComp = topui.getFocusedTextComponent();
        String prop = (String)textComp.getClientProperty("type");    
        String s;        
        
        if (prop != null && prop.equals("searchfield")) {
            s = textComp.getText();
        }else{
            s = textComp.getSelectedText();
        }
        
        if (s == null || s.length() == 0){
            s = getWordAtCaretPosition(textComp, true);
            if (s == null || s.length() == 0){
                s = (String)findCombo.getSelectedItem();
            }
        }
        
        if (s != null && s.length() > 0){
            s = XMLHelper.parseTags(s);

            // Negative modes other than -4 are commands: -1 default scope, -3 AI translation, -5
            // find in web pages; other negative values do nothing.
            if (mode < 0 && mode != -4){
                if (mode == -1){
                    searchDefaulScope();
                }else if (mode == -3){
                    translateAI(s);
                }else if (mode == -5){
                    findInWebResources(s);
                }
            }else{
                String r = null;
                Resource res = topui.getTabView().getCurrentResource();
                // The mode is set only for this lookup and the previous one restored, so a one-off
                // search leaves the user's scope as it was.
                int m = getFindMode();
                setFindMode(mode);
                lookUpResource(s, r, res);
                setFindMode(m);
            }
        }        
    }
    
    public void searchInLibreOffice(String query, String replace){
        if (ooResource != null){
            ooResource.search(query, replace);
        }        
    }     
        
    /**
     * Writes the results one per line, in the set's iteration order, into the tab named name,
     * creating a TextDocument if none exists and replacing any old content. The caller's set is
     * emptied.
     */
    public void showExtractedSearchResults(Set extractedResults, String name){
        if (extractedResults != null && extractedResults.size() > 0){
            StringBuilder sb = new StringBuilder();
            Iterator<String> it = (Iterator<String>)extractedResults.iterator();
            while (it.hasNext()){
                sb.append(it.next()).append('\n');
            }
            extractedResults.clear();
            boolean b = tview.tabExists(name);
            Resource res;
            if (b){
                tview.selectTab(name);
                res = tview.getCurrentResource();
            }else{
                res = topui.getResourceView().newTextDocument(name);
            }
            if (res != null && res instanceof TextDocument){
                TextDocument tres = (TextDocument)res;
                try{
                    Document doc = tres.getDocument();
                    if (doc.getLength() > 0){
                        doc.remove(0, doc.getLength());
                    }
                    tres.getDocument().insertString(0, sb.toString(), null);
                }  catch (BadLocationException ex) {
                    Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, null, ex);
                } 
            }
        }
    }
    
    /**
     * Modal picker that stores the clicked glossary in the glossary field; read-only glossaries
     * are shown disabled. Cancelling leaves the field unchanged, so callers must expect it to stay
     * null. With more than 20 glossaries the list scrolls inside a fixed 500x500 area.
     */
    private void chooseGlossary(){
        if (glossaries == null || glossaries.isEmpty()){
            return;
        }
        final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES"));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dialog.setResizable(false);
        
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));
        
        JScrollPane scroll = new JScrollPane(panel);
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);        
        if (glossaries.size() > 20){
            scroll.setPreferredSize(new Dimension(500, 500)); 
        }
        dialog.add(scroll);
        
        Iterator i = glossaries.iterator();
        while (i.hasNext()){
            GlossaryResource g = (GlossaryResource)i.next();            
            JButton button = new javax.swing.JButton(g.getName());
            if (g.isReadOnly()){
                button.setEnabled(false);
            }
            button.putClientProperty("glossary", g);
            button.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    JButton button = (JButton)e.getSource();
                    glossary = (GlossaryResource)button.getClientProperty("glossary");
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
            button.setFocusPainted(false);
            button.setOpaque(false);
            button.setHorizontalAlignment(JButton.LEFT);
            button.setFont(button.getFont().deriveFont(Font.BOLD));
            panel.add(button);
        }
        JButton cancelButton = new JButton(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CANCEL")) {
            @Override
            public void actionPerformed(ActionEvent a) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        cancelButton.setHorizontalAlignment(JButton.CENTER);
        cancelButton.setFocusPainted(false);
        cancelButton.setOpaque(false);
        panel.add(cancelButton);
        
        // The position is computed from the preferred size before pack and relative to the frame's
        // location, not its on-screen location as the other dialogs use.
        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);  
        dialog.pack();
        dialog.setVisible(true);
    }    
    
    /**
     * Creates the clipboard popup; the listener empties it whenever it closes, so its items must
     * be rebuilt before each showing.
     */
    private void setPopup(){
        pop = new GridPopupMenu();
        pop.setBorder(BorderFactory.createRaisedBevelBorder());
        pop.setGrid(AppPreferences.backGrid);
        pop.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                pop.removeAll();
            }
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                pop.removeAll();
            }
        });      
    }
    
    /**
     * Opens the clipboard's plain text in a new source-text document, caret at the start. Read
     * errors are ignored and treated like an empty clipboard, which does nothing.
     */
    public void importClipboardText(){
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clip = tk.getSystemClipboard();
        String imp = null;
        try {
            Transferable cntnts = clip.getContents(null);
            if (cntnts == null){
                return;
            }            
            if (cntnts.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                imp = (String) cntnts.getTransferData(DataFlavor.stringFlavor);
            }
        } catch (Exception e1) {
        }
        if (imp == null || imp.length() == 0) {
            return;
        }
        final String importString = imp;
        // Created later on the Swing event thread, so the new tab is built after the current event
        // is done.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){

                TextDocument tr = newTextDocument(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SOURCE TEXT"));
                JTextComponent sourcePane = tr.getTextPane();
                if (sourcePane != null){
                    Document doc = sourcePane.getDocument();
                    try {
                        doc.insertString(0, importString, null);
                    } catch (BadLocationException ex) {
                        Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    sourcePane.setCaretPosition(0);
                }
            }
        });
    }    
    
    /**
     * On: puts empty text on the clipboard with the handler as owner, so the handler is told when
     * another program takes the clipboard; also creates the list and popup. Off: clears the
     * clipboard without an owner and drops both.
     */
    public void setClipboardSensitive(boolean state){
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard = tk.getSystemClipboard();        
        if (state){
            StringSelection ss = new StringSelection("");
            clipboardHandler = getClipboardHandler();
            clipboard.setContents(ss, clipboardHandler);
            clipboadList = new ArrayList(10);
            setPopup();     
        }else{
            StringSelection ss = new StringSelection("");
            clipboard.setContents(ss, null);
            clipboadList = null;
            pop = null;
        }
    }  

    /**
     * Flags the existing handler with setTargetOut before taking ownership again;
     * getClipboardHandler returns that same instance when one exists, so the new owner carries the
     * flag.
     */
    public void addTargetToClipboard(String target) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard = tk.getSystemClipboard();
        StringSelection ss = new StringSelection(target);
        if (clipboardHandler != null) {
            clipboardHandler.setTargetOut(true);
        }
        clipboardHandler = getClipboardHandler();
        clipboard.setContents(ss, clipboardHandler);
    }
    
    /**
     * Wraps the target in html tags and offers only the text/html flavor, so programs that accept
     * only plain text get nothing from it.
     */
    public void addHTMLTargetToClipboard(String target) {
        target = "<html>" + target + "</html>";
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard = tk.getSystemClipboard();
        Transferable ss = getHTMLTransferable(target);
        if (clipboardHandler != null) {
            clipboardHandler.setTargetOut(true);
        }
        clipboardHandler = getClipboardHandler();
        clipboard.setContents(ss, clipboardHandler);
    }    
    
    /**
     * Places plain text with no owner, after setting the handler's string-out flag; the handler is
     * not told of later clipboard changes from this copy.
     */
    public void addStringToClipboard(String source) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard = tk.getSystemClipboard();
        StringSelection ss = new StringSelection(source);
        if (clipboardHandler != null) {
            clipboardHandler.setStringOut(true);
        }
        clipboard.setContents(ss, null);
    }    
    
    /**
     * Reads the clipboard's plain text and then empties the clipboard, flagging the handler first.
     * Blank or unreadable content returns null.
     */
    public String getClipboardContext(){
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clip = tk.getSystemClipboard();
        String imp = null;
        try {
            Transferable cntnts = clip.getContents(null);
            if (cntnts == null){
                return null;
            }            
            if (cntnts.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                imp = (String) cntnts.getTransferData(DataFlavor.stringFlavor);
                StringSelection ss = new StringSelection("");
                if (clipboardHandler != null) {
                    clipboardHandler.setStringOut(true);
                }
                clip.setContents(ss, null);
            }
        } catch (Exception ex) {
        }
        if (imp == null || imp.trim().length() <= 0) {
            return null;
        }
        return imp;
    }
    
    /**
     * Same behaviour as addStringToClipboard, kept as a separate entry point.
     */
    public void copySystemIDToClipboard(String source) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard = tk.getSystemClipboard();
        StringSelection ss = new StringSelection(source);
        if (clipboardHandler != null) {
            clipboardHandler.setStringOut(true);
        }
        clipboard.setContents(ss, null);
    }
    
    /**
     * Builds an HTML-only Transferable; getTransferData returns s whatever flavor is asked for.
     */
    private Transferable getHTMLTransferable(final String s){
        Transferable ss = new Transferable(){
            
            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor){
                if (flavor.getMimeType().equals("text/html;class=java.lang.String")){
                    return true;
                }
                return false;
            }
            
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                try {
                    return new DataFlavor[]{new DataFlavor("text/html;class=java.lang.String")};
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            
            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException{
                return s;
            }
        };
        return ss;
    }
    
    /**
     * Lazily creates one handler and then always returns the same instance until the field is
     * replaced.
     */
    public ClipboardHandler getClipboardHandler(){
        if (clipboardHandler != null){
            return clipboardHandler;
        }
        clipboardHandler = new ClipboardHandler(topui);
        return clipboardHandler;
    }

    /**
     * Applies the font to every glossary pane, whose pane must not be null, and to the panes of
     * the MT slots and Proz service that exist.
     */
    public void setResourcesFont(Font font){
        List gs = getGlossaries();
        Iterator iterator = gs.iterator();
        while (iterator.hasNext()){
            GlossaryResource next = (GlossaryResource)iterator.next();
            JTextPane pane = next.getGlossaryPane();
            pane.setFont(font);
        }
        if (mt != null){
            JTextComponent pane = mt.getMTPane();
            if (pane != null){
                pane.setFont(font);
            }
        }   
        if (mt2 != null){
            JTextComponent pane = mt2.getMTPane();
            if (pane != null){
                pane.setFont(font);
            }
        }         
        if (mt3 != null){
            JTextComponent pane = mt3.getMTPane();
            if (pane != null){
                pane.setFont(font);
            }
        }  
        if (mt4 != null){
            JTextComponent pane = mt4.getMTPane();
            if (pane != null){
                pane.setFont(font);
            }
        }  
        if (mt5 != null){
            JTextComponent pane = mt5.getMTPane();
            if (pane != null){
                pane.setFont(font);
            }
        }         
        if (mt6 != null){
            JTextComponent pane = mt6.getMTPane();
            if (pane != null){
                pane.setFont(font);
            }
        }   
        if (mt7 != null){
            JTextComponent pane = mt7.getMTPane();
            if (pane != null){
                pane.setFont(font);
            }
        }     
        if (mt8 != null){
            JTextComponent pane = mt8.getMTPane();
            if (pane != null){
                pane.setFont(font);
            }
        }            
        if (proz != null){
            JTextComponent pane = proz.getResourcePane();
            if (pane != null){
                pane.setFont(font);
            }
        }             
    }
    
    /**
     * Without license activation the text is replaced with a fixed notice. AmazonTTS speaks when
     * set and not stopped by AppPreferences.ttsPollyStopped; otherwise the AI resource speaks, if
     * there is one.
     */
    public void speak(String s){
        if (AppPreferences.licenseActivation < 1){
            s = "Language Cracker license isn't activated.";
        }             
        if (amazonTTS != null && !AppPreferences.ttsPollyStopped){
            amazonTTS.talk(s);
        }else{
            if (aiResource != null){
                aiResource.talk(s);
            }
        }
    }    
    
    /**
     * Option 0 opens AppPreferences.purchase_url in the system browser; the continue option and
     * closing the dialog (-1) do nothing.
     */
    private void showTrialVersionLimitMessage(String message){
        String s = "Trial Version Limit";
        String buy = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PURCHASE LICENSE");
        String cont = "Continue to use free version, with limits";
        String[] options = {buy, cont};
        int i = JOptionPane.showOptionDialog(topui, message, s, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, buy);
        if (i == 0){
            try{            
                URI uri =  new URI(AppPreferences.purchase_url);
                ResourceView rview = topui.getResourceView();            
                browse(uri);                
            }catch(java.net.URISyntaxException e){ 
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, e);
            } 
        }                        
    }
    
    /**
     * Shows the length-limit notice through the AI resource, which must be set when this is
     * called.
     */
    void reachedTrialVersionClipboardLenghtLimit(int len){
        String message = "The transfer text limit is " + len + " characters. Please select a shorter text.";
        aiResource.showProgramMessage(message);    
    }
    
    /**
     * Only reports the limit, since clipboardCount is not changed here. In trial mode it returns
     * true once the count reaches AutoClipboardLimit and shows the message on the first such call
     * only; outside trial mode it always returns false.
     */
    boolean reachedTrialVersionClipboardLimit(){
        if (AppPreferences.isTrialVersion){
            if (clipboardCount >= AutoClipboardLimit){
                if (clipboardTrialMessageShown == false){
                    String message = "The free version of Language Cracker enables the automatic copy to clipboard\n" +
                                            "a limited number of times in one session. You have reached this limit.\n" +
                                            "To unlock the program for use without the limit, it is necessary to purchase a license file.";
                    showTrialVersionLimitMessage(message);
                    clipboardTrialMessageShown = true;
                }
                return true;
            }                
        }
        return false;    
    }
    
}
