/*
 * Runs the main application window: it themes nested text panes and grid panels, captures the
 * desktop as a panel backdrop, binds Tab to hop between the source and target panes, and runs
 * license activation on background workers before loading a project. exitApplication is the
 * shutdown path. It stops the timer, drops native listeners, saves the project and glossaries,
 * records the tab layout and window geometry, and finally calls savePrefs(true). The saveRun flag
 * then blocks any later savePrefs call, such as one from a platform quit hook, from writing
 * preferences a second time.
 */
package linguist;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import linguist.ai.AIResource;
import linguist.browser.Browser;
import linguist.license.LicenseActivation;
import linguist.ui.CTFocusTraversalPolicy;
import linguist.ui.GridPanel;

public class MainView extends JFrame {
     
    private GridPanel mainPanel;
    private JSplitPane secondSplitPane;
    private TabView tview;
    private ProjectView prview;
    /**
     * Set to true only by exitApplication in the code shown here; it is public so other code can
     * read it.
     */
    public boolean exit = false;
    private Color panelBackgroundColor;
    private Color panelForegroundColor;
    /**
     * setBackgroundForTextPanes casts every element to GridPanel, so the list must hold only
     * GridPanels.
     */
    private ArrayList panels;
    /**
     * Holds names that saveUIState joins with '|' into AppPreferences.dockedTabsNames and then
     * clears.
     */
    private ArrayList mainDockNames=new ArrayList(3);
    private ResourceLoader resourceLoader;
    /**
     * exitApplication stops and nulls this timer before anything else is saved, so no tick can
     * fire while shutdown is in progress.
     */
    private Timer timer;
    
    /**
     * Walks the component tree depth first and skips non-JComponents without descending into text
     * panes. Each JTextPane must sit in a JViewport inside a JScrollPane, or the casts throw
     * ClassCastException. Its viewport is replaced by a non-opaque ScrollPaneWatermark that holds
     * the same pane, and the image URL is then applied to that viewport.
     */
    private void setTextPanesImageBackground(Component[] comps, URL url) {
        for (int i = 0; i < comps.length; i++) {
            Component comp = comps[i];
            if (comp instanceof JComponent) {
                JComponent jComponent = (JComponent) comp;
                if (jComponent instanceof JTextPane) {
                    JTextPane tcomp = (JTextPane) jComponent;
                    JViewport vp = (JViewport) tcomp.getParent();
                    JScrollPane scroll = (JScrollPane) vp.getParent();
                    ScrollPaneWatermark viewport=new ScrollPaneWatermark();
                    viewport.setView(tcomp);
                    viewport.setOpaque(false);
                    scroll.setViewport(viewport);
                    setBackgroudImage(url, viewport);
                } else {
                    Component[] compss = jComponent.getComponents();
                    if (compss != null) {
                        setTextPanesImageBackground(compss, url);
                    }
                }
            }
        }
    }
    
    /**
     * Captures the whole screen, sized by Toolkit.getScreenSize, into mainPanel's image. Any
     * exception, such as Robot being unavailable, is printed and leaves the current image
     * unchanged.
     */
    public void setDesktopBackground(boolean update) {
        try{
        Robot rbt = new Robot();
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension d = tk.getScreenSize();
        if (update) {
            // With update set, the window is moved to coordinates equal to the screen size, which
            // puts it past the bottom-right edge. It then waits 200 ms so the desktop behind it
            // repaints, which keeps the window itself out of the capture. After that its location
            // and the target pane's focus are restored.
            Point loc = getLocation();
            setLocation(d.width, d.height);
            try {
                 // An interruption is ignored and the capture goes ahead.
                 Thread.sleep(200);
            } catch (InterruptedException e) {}           
            BufferedImage background =rbt.createScreenCapture(new Rectangle(0,0,(int)d.getWidth(),(int)d.getHeight()));
            mainPanel.setImage(background);
            mainPanel.repaint();
            setLocation(loc);
            getTargetPane().requestFocusInWindow();
        }
        else {
            // Without update the window is not moved, so anything on screen, the window included,
            // ends up in the image.
            BufferedImage background =rbt.createScreenCapture(new Rectangle(0,0,(int)d.getWidth(),(int)d.getHeight()));
            mainPanel.setImage(background);
        }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    public ArrayList getPanels() {
        return panels;
    }
    
    public Color getMainPanelBackgroundColor() {
        return panelBackgroundColor;
    }
    
    public Color getMainPanelForegroundColor() {
        return panelForegroundColor;
    }
    
    /**
     * With b true, each pane's focused-state input map binds plain Tab to an action named "tab"
     * that focuses the other pane, so Tab toggles between them. With b false, both the binding and
     * the action are removed from each pane's own maps, and Tab falls back to whatever the parent
     * maps define.
     */
    public void setTabAsFocusTraversalKey(JTextComponent sp, JTextComponent tp, boolean b) {
        if (b) {
            InputMap iMap = sp.getInputMap();
            ActionMap aMap = sp.getActionMap();
            String tab = "tab";
            iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), tab);
            aMap.put(tab, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    tp.requestFocusInWindow();
                }
            });
            iMap = tp.getInputMap();
            aMap = tp.getActionMap();
            tab = "tab";
            iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), tab);
            aMap.put(tab, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    sp.requestFocusInWindow();
                }
            });
        } else {
            InputMap iMap = sp.getInputMap();
            ActionMap aMap = sp.getActionMap();
            String tab = "tab";
            iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
            aMap.remove(tab);
            iMap = tp.getInputMap();
            aMap = tp.getActionMap();
            tab = "tab";
            iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
            aMap.remove(tab);
        }
    }
    
    /**
     * Centres the modal dialog over the frame and blocks until it closes. For example, a 1000x800
     * frame at (100,50) with a 400x300 dialog gives (300+100, 250+50) = (400,300).
     */
    public void showAbout() {
        AboutDialog dlg = new AboutDialog(this, ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("ABOUT"), true);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }
    
    /**
     * Latches to true on the first savePrefs(true) call; nothing shown resets it.
     */
    private boolean saveRun=false;
    /**
     * Calls with exit false save every time until an exit call has run; after that, every call
     * returns without saving. Geometry and the loader's recent-resource strings are copied into
     * AppPreferences first, then preferences and key bindings are written and flushed. A flush
     * failure is only logged.
     */
    public void savePrefs(boolean exit) { 
        if (!saveRun) {
            if (exit) saveRun=true;
            AppPreferences.width = getWidth();
            AppPreferences.heigth = getHeight();
            AppPreferences.posX = getLocation().x;
            AppPreferences.posY = getLocation().y;
            resourceLoader.setLastResourcesString();
            resourceLoader.setLastGlossariesString();
            resourceLoader.setLastMemoriesString();
            resourceLoader.setLastProjectsString();
            resourceLoader.setLastSessionResourcesString();
            resourceLoader.setLastProjectTemplatesString();
            AppPreferences.savePreferences();
            KeyPreferences.saveKeyPreferences();
            try {
                Preferences prefs = AppPreferences.getPreferences();
                prefs.flush(); 
            } catch (BackingStoreException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Wipes every key in the preferences node, then writes back a fixed set of values: the host
     * code, the AI and cloud service settings, the file languages, the EULA flag and the license
     * check state. This works because those values are read from AppPreferences fields still held
     * in memory. clear does not touch child nodes, so the "template" child is removed separately.
     * The JavaFX platform and then the JVM always exit, even if the flush fails.
     */
    void resetPreferences() {
        try {
            Preferences prefs = AppPreferences.getPreferences();
            prefs.clear();
            prefs.putInt("hcolor", AppPreferences.getHostCode());
            prefs.put("chatGPTAPIKey", AppPreferences.chatGPTAPIKey);
            prefs.put("chatGPTModel", AppPreferences.chatGPTModel);
            prefs.put("amazonAPIAccessKey", AppPreferences.amazonAPIAccessKey);
            prefs.put("amazonAPISecretKey", AppPreferences.amazonAPISecretKey);
            prefs.put("amazonAPIRegion", AppPreferences.amazonAPIRegion);
            Browser.clearPersistentCookieStore();
            prefs.put("fileslang",AppPreferences.langCode1);
            prefs.put("filetlang",AppPreferences.langCode2);
            prefs.putBoolean("EULAShow",AppPreferences.EULAShow);
            prefs.put("lastLicenseCheckResult",AppPreferences.lastLicenseCheckResult);
            prefs.putBoolean("licensePreGracePeriodWarningShown",AppPreferences.licensePreGracePeriodWarningShown);
            if (prefs.nodeExists("template")) {
                Preferences node=prefs.node("template");
                node.removeNode();
            }
            prefs.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
        }
        Platform.exit();
        System.exit(0);
    }
    
    /**
     * A narrower reset that keeps only the host code and the license check state before exiting.
     */
    void resetPreferences2() {
        try {
            Preferences prefs = AppPreferences.getPreferences();
            prefs.clear();
            prefs.putInt("hcolor", AppPreferences.getHostCode());
            Browser.clearPersistentCookieStore();
            prefs.put("lastLicenseCheckResult",AppPreferences.lastLicenseCheckResult);
            prefs.putBoolean("licensePreGracePeriodWarningShown",AppPreferences.licensePreGracePeriodWarningShown);
            prefs.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
        }
        Platform.exit();
        System.exit(0);
    }
    
    void exitApplication() { 
        exit=true;
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        getResourceView().getClipboardHandler().removeNativeMouseListeners();
        getResourceView().getClipboardHandler().removeNativeKeyListener();
        
        // The project is saved with argument false and marked closed before glossaries and UI
        // state are stored.
        Project p = getProjectView().getProject();
        if (p != null) {
            p.saveProject(false);
            p.setClosed(true);
        }
        // Save glossaries
        List gloss=getResourceView().getGlossaries();
        if (gloss!=null) {
            Iterator it=gloss.iterator();
            while (it.hasNext()) {
                GlossaryResource g=(GlossaryResource)it.next();
                g.saveResourceOneThread();
            }
        }
 
        closeFloatingFrames();
 
        // Runs before undockAllTabs so that the saved active tab and docked names describe the
        // layout as the user left it.
        saveUIState();
        
        undockAllTabs();
        
        // The divider position is kept only when the split pane exists; otherwise the earlier
        // stored value stays.
        if (secondSplitPane != null)
            AppPreferences.divider = secondSplitPane.getDividerLocation();
        AppPreferences.width = getWidth();
        AppPreferences.heigth = getHeight();
        AppPreferences.posX = getLocation().x;
        AppPreferences.posY = getLocation().y;
        
        // The current project is stored as its package path, or its project path when there is no
        // package path. If both are null, the previous value is kept.
        Project project=getProjectView().getProject();
        if (project!=null) {
            String pp=project.getPackagePath();
            if (pp==null) {
                pp=project.getProjectPath();
            }
            if (pp!=null)
                AppPreferences.currentProject=pp;
        }
        
        // Passing true makes this the final write; any savePrefs call after it does nothing.
        savePrefs(true);
    }
    
    /**
     * Always marks the root pane as fullscreen-capable. On OS versions starting with 10.7 or 10.8,
     * the quit, about and preferences handlers are bound by reflection, and lookup failures are
     * printed. Otherwise the event handler class is chosen from the Java version, with "1.8"
     * selecting OSXEventsHandler.
     */
    public void registerForMacOSXEvents() {
        getRootPane().putClientProperty("apple.awt.fullscreenable", true);
        String version=System.getProperty("os.version");
        if (version!=null && (version.startsWith("10.7") || version.startsWith("10.8"))) {
            try {
                OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("savePrefs", (Class[]) null));
                OSXAdapter.setAboutHandler(this, getClass().getDeclaredMethod("showAbout", (Class[]) null));
                OSXAdapter.setPreferencesHandler(this, getClass().getDeclaredMethod("showOptions", (Class[]) null));
            } catch (Exception e) {
                System.err.println("Error while loading the OSXAdapter:");             
                e.printStackTrace();
            }
        }
        else {
        String jversion=System.getProperty("java.version");
        if (jversion.startsWith("1.8")) {
            new OSXEventsHandler(this);
        }
        else {
            new OSXEventsHandler2(this);
        }
        }
    }
    
    /**
     * Recursively gives the colour to every text pane except the target, source and project panes.
     * new Color(int) drops the alpha bits, so these panes become opaque. When AppPreferences.alpha
     * is not -1, every GridPanel except the target view, source view and project view gets the
     * colour as well.
     */
    private void setBackgroundForTextPanes(Component[] comps, Color color) {
        for (int i = 0; i < comps.length; i++) {
            Component comp = comps[i];
            if (comp instanceof JTextPane) {
                JTextPane pr1=getProjectView().getProjectPane();
                JTextPane tc = (JTextPane) comp;
                if (!tc.equals(getTargetPane()) && !tc.equals(getSourcePane()) && !tc.equals(pr1))
                    tc.setBackground(new Color(color.getRGB()));
            } 
            else if (comp instanceof JComponent) {
                JComponent jc = (JComponent) comp;
                Component[] comps2 = jc.getComponents();
                if (comps2 != null) {
                    setBackgroundForTextPanes(comps2, color);
                }
                ProjectView pr1=getProjectView();
                if (AppPreferences.alpha != -1 && jc instanceof GridPanel && !jc.equals(getTargetView()) && !jc.equals(getSourceView()) && !jc.equals(pr1))
                    jc.setBackground(new Color(color.getRGB()));
            }
        }
        // This runs at the end of every recursive call, not only the outermost one. Repeating it
        // is harmless because it keeps each panel's RGB and only swaps the alpha. For example, a
        // (240,240,240) background with alpha 128 becomes Color(240,240,240,128).
        if (AppPreferences.alpha != -1) {
            ArrayList panels = getPanels();
            Iterator it = panels.iterator();
            while (it.hasNext()) {
                GridPanel panel = (GridPanel) it.next();
                Color c = panel.getBackground();
                int r = c.getRed();
                int g = c.getGreen();
                int b = c.getBlue();
                panel.setBackground(new Color(r, g, b, AppPreferences.alpha));
            }
        }
    }
    
    /**
     * Recursively recolours every text pane except the target and source panes. The foreground and
     * caret change, and so do the input attributes, so new typing takes the colour too. The colour
     * is then reapplied across the whole document with replace false, which leaves other character
     * attributes untouched.
     */
    private void setForegroundForTextPanes(Component[] comps, Color color) {
        for (int i = 0; i < comps.length; i++) {
            Component comp = comps[i];
            if (comp instanceof JTextPane) {
                JTextPane tc = (JTextPane) comp;
                if (!tc.equals(getTargetPane()) && !tc.equals(getSourcePane())) {
                    tc.setForeground(new Color(color.getRGB()));
                    tc.setCaretColor(new Color(color.getRGB()));
                    MutableAttributeSet attr = tc.getInputAttributes();
                    StyleConstants.setForeground(attr, new Color(color.getRGB()));
                    StyledDocument doc = tc.getStyledDocument();
                    doc.setCharacterAttributes(0, doc.getLength(), attr, false);
                }
            } else if (comp instanceof JComponent) {
                JComponent jc = (JComponent) comp;
                Component[] comps2 = jc.getComponents();
                if (comps2 != null) {
                    setForegroundForTextPanes(comps2, color);
                }
            }
        }
    }
    
    /**
     * Sets focus traversal to the target pane, then the source pane. The Tab binding is added here
     * only when the preference is on and is never removed by this method.
     */
    public void setMainPanelFocusPolicy() {
        Vector order = new Vector(2);
        order.add(getTargetPane());
        order.add(getSourcePane()); 
        CTFocusTraversalPolicy newPolicy = new CTFocusTraversalPolicy(order);
        setFocusTraversalPolicy(newPolicy);
        if (AppPreferences.cycleFocusTabKey)
            setTabAsFocusTraversalKey(getSourcePane(), getTargetPane(), AppPreferences.cycleFocusTabKey);
    }
    
    /**
     * The active tab is stored as an empty string when there is none. Docked names are joined in
     * list order, so ["A","B"] becomes "A|B", and the list is then emptied. The extended frame
     * state is saved only where maximizing is supported.
     */
    public void saveUIState(){
        String s=tview.getCurrentName();
        if (s!=null)
            AppPreferences.activeTab=s;
        else
            AppPreferences.activeTab="";
        StringBuilder sb=new StringBuilder();
        Iterator iterator=mainDockNames.iterator();
        while (iterator.hasNext()){
            String next=iterator.next().toString();
            if (sb.length()>0){
                sb.append('|');
            }
            sb.append(next);                
        }
        AppPreferences.dockedTabsNames=sb.toString();
        mainDockNames.clear();
        if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH))
            AppPreferences.frameExtendedState=getExtendedState();
    }
    
    /**
     * The icon always reports size by size and draws its image scaled to that square with
     * antialiasing and quality hints. A 64-pixel image with size 16 is therefore painted at 16x16.
     * The image observer is null.
     */
    public static ImageIcon getIcon(String imageURL, int size) {
        return new ImageIcon(Toolkit.getDefaultToolkit().getImage(imageURL)) {

            @Override
            public int getIconWidth() {
                return size;
            }

            @Override
            public int getIconHeight() {
                return size;
            }

            @Override
            public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D graphics2D = (Graphics2D) g;
                graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                graphics2D.drawImage(getImage(), x, y, size, size, null);
            }

        };
    }
    
    public void activateLicense() {
        // doInBackground makes the network calls off the event thread, and done then runs on the
        // event thread to show the result or load the project.
        SwingWorker worker=new SwingWorker() {
            // Starts true, so if no order number (-1) or no email address is set, no call is made
            // and done loads the project as if activation had succeeded.
            boolean success=true;
            
            @Override
            public String doInBackground() {
                if (success && AppPreferences.orderNo!=-1 && AppPreferences.emailAddress.length()>0){
                    // Step 1
                    int pid=LicenseActivation.connectToWooCommerceOrders(AppPreferences.orderNo,AppPreferences.emailAddress);
                    // The first step returns -1 on failure, which marks the activation failed. The
                    // second step's return value is ignored.
                    if (pid!=-1) {
                        // Step 2
                        LicenseActivation.connectToWooCommerceProduct(pid);    
                    } else {
                        success=false;
                    }
                }
                return null;
            }
            
            @Override
            protected void done() {
                AIResource gpt=getResourceView().getAIResource();
                if (!success){
                    // A stored connection error message takes priority over the generic failure
                    // text.
                    String s=LicenseActivation.getWPConnectionError();
                    if (s!=null) {
                        gpt.showProgramMessage(s);
                    } else {
                        s="License activation failed. Please check your order details.";
                        gpt.showProgramMessage(s);
                    }
                }
                else {
                    prview.loadProject();
                }
            }
        };
        worker.execute();
    }
    
    public void activateEvaluationLicense() {
        SwingWorker worker=new SwingWorker() {
            // Stays -1 until the background call returns. Any negative result counts as failure.
            int status=-1;
            
            @Override
            public String doInBackground() {
                status=LicenseActivation.connectToWooCommerceProduct(103);
                return null;
            }
            
            @Override
            protected void done() {
                AIResource gpt=getResourceView().getAIResource();
                if (status<0){
                    String s=LicenseActivation.getWPConnectionError();
                    if (s!=null) {
                        gpt.showProgramMessage(s);
                    } else {
                        gpt.showProgramMessage("The trial version of Language Cracker is over.");
                    }
                }
                else {
                    // Only a non-negative result marks the license as activated (1) and loads the
                    // project.
                    AppPreferences.licenseActivation =1;
                    prview.loadProject();
                }
            }
        };
        worker.execute();
    }
    
}
