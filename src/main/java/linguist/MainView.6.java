/*
 * The main application window: it holds the source, target, tab, resource, project and workflow
 * views and rearranges the tab view's tabs while the program runs. A tab can be docked into a
 * split pane next to the frame's current content pane, or moved into a floating frame of its own.
 * In both cases a listener (the docked panel's "X" button, or the floating frame's window-closing
 * handler) later puts the component back into the tabbed pane. Shared lists track the transparent
 * inner panels, the floating frames and the resources held by floating tabs. AppPreferences
 * supplies colors, transparency, the background image and saved divider positions, and receives
 * the divider and floating layout when tabs are undocked or frames are closed.
 */
package linguist;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import linguist.browser.WebPane;
import linguist.ui.GridPanel;

/**
 * The main view
 *
 */
public class MainView extends JFrame {

    /** Main view panel */
    private GridPanel mainPanel;
    // Split panel of the main view, contains tab view and target view
    private JSplitPane secondSplitPane;
    //* Target view 
    private TargetView targetview;
    /** Source view */
    private SourceView sourceview;
    /** Tab view */
    private TabView tview;
    /** Resource view */
    private ResourceView rview;
    /** Project view */
    private ProjectView prview;
    /** Workflow view */
    private WorkflowView workflowView;
    /** Segmentation controller */
    private Segmentation segmentation;
    /** Undock button of the docked tab, null when no tab is docked */
    private JButton dockingButton5;
    /** Panels list */
    private ArrayList panels;
    /** List of floating Resources */
    private ArrayList floatingResources;
    /** List of floating frames */
    private ArrayList floatingFrames;
    /** List of docked tabs names */
    private ArrayList mainDockNames = new ArrayList(3);
    
    public ResourceView getResourceView() {
        return rview;
    }
    
    public TabView getTabView() {
        return tview;
    }
    
    public SourceView getSourceView() {
        return sourceview;
    }
    
    public TargetView getTargetView() {
        return targetview;
    }
    
    public ProjectView getProjectView() {
        return prview;
    }
    
    public WorkflowView getWorkflowView() {
        return workflowView;
    }
    
    public Segmentation getSegmentation() {
        return segmentation;
    }
    
    public void setSegmentation(Segmentation seg) {
        segmentation = seg;
    }
    
    /**
     * Delegates to the source view; countTagPos reads the text for its full recount from this
     * pane.
     */
    public JTextPane getSourcePane() {
        return sourceview.getSourceArea();
    }
    
    public JTextPane getTargetPane() {
        return targetview.getTargetPane();
    }
    
    /**
     * Resets the text areas, and remove any content backup
     */
    public void resetTextAreas() {
        
        // Reset source text
        JTextPane sarea = sourceview.getSourceArea();
        // The "content" client property holds a backup of the text. When a backup exists it is
        // pushed back into the workflow and then cleared, so a second call does nothing until a
        // new backup is stored.
        String s = (String) sarea.getClientProperty("content");
        // The workflow may be null; the backup is then dropped without restoring any text.
        Workflow flow = getWorkflowView().getWorkflowManager().getWorkflow();
        
        if(s != null) {
            if(flow != null) {
                flow.setSource(s, false);
            }
            // After restoring, the caret goes back to the start of the source text. The target
            // pane below gets no caret reset.
            sarea.setCaretPosition(0);
            sarea.putClientProperty("content", null);
        }
        
        // Reset target text
        JTextPane tarea = targetview.getTargetPane();
        
        // Same handling for the target pane, reusing the same workflow reference.
        s = (String) tarea.getClientProperty("content");
        if(s != null) {
            if(flow != null) {
                flow.setTarget(s);
            }
            tarea.putClientProperty("content", null);
        }
    }
    
    /**
     * Shows the preferences dialog
     * @param parent The parent window
     * @param tab Index of the tab to display
     */
    public void showOptions(Component parent, int tab) {
        // The dialog title is looked up under "PREFERENCES" in linguist/Bundle for the user's
        // locale. The dialog's owner is always this frame, whatever parent is passed, and tab
        // selects the page shown first.
        Options dlg = new Options(this, ResourceBundle.getBundle("linguist/Bundle",
                AppPreferences.getUserLocale()).getString("PREFERENCES"), tab);
        dlg.pack();
        dlg.setVisible(true);
    }
    
    /**
     * Lays out the main panel with the tab view alone, or split with the
     * target view
     * @param chat True to split the tab view with the target view
     */
    private void setMainPanel(boolean chat) {
        
        // With chat off, the tab view sits alone in the center of the main panel.
        if(chat == false) {
            
            // The split pane exists only if the split layout was built by an earlier call.
            if(secondSplitPane != null)
            {
                // Remove components
                secondSplitPane.remove(1);
                secondSplitPane.remove(2);
                mainPanel.remove(secondSplitPane);
            }
            
            mainPanel.add(tview, BorderLayout.CENTER);
        } else {
            
            // The tab view is taken out of the center slot before it goes into the split pane.
            mainPanel.remove(tview);
 
            // The split pane is created once, with the tab view first and the target view second
            // in a vertical split, and is then reused on later calls.
            if(secondSplitPane == null) {
                secondSplitPane = createJSplitPane(tview, targetview, JSplitPane.VERTICAL_SPLIT);
            }
                
            mainPanel.add(secondSplitPane, BorderLayout.CENTER);
        }
    }
    
    /**
     * Resets the divider of SplitPane of the main view
     */
    public void resetDividers() {
        // A divider value of -1 means no position was saved. setMainPanel(true) must already have
        // built secondSplitPane.
        if(AppPreferences.divider != -1)
            secondSplitPane.setDividerLocation(AppPreferences.divider);
    }
    
    /**
     * Removes a tab from the tab pane and docks it into the main view
     * @param tabIndex Index of tab to dock
     * @param position If 1, the docked tab is placed before the content
     * pane, otherwise after it
     * @param auto Unused
     */
    void dockToMainView(int tabIndex, int position, boolean auto) {
        
        // The orientation is fixed to vertical, so the guard below always applies and only one tab
        // can be docked at a time.
        int orientation = JSplitPane.VERTICAL_SPLIT;
        
        // While a docked tab's button exists, further dock requests are ignored.
        if(dockingButton5 != null && orientation == JSplitPane.VERTICAL_SPLIT)
            return;
        
        JTabbedPane tab = getTabView().getTabbedPane();
        // A null component means the index no longer holds a tab, and nothing is docked.
        Component lcomp = tab.getComponentAt(tabIndex);
        
        // Maybe already removed
        if(lcomp == null)
            return;
        
        // The icon and tooltip are read before removeTabAt discards the tab. The tooltip becomes
        // the title, the button name and the key kept in mainDockNames.
        Icon icon = tab.getIconAt(tabIndex);
        String title = tab.getToolTipTextAt(tabIndex);
        tab.removeTabAt(tabIndex);

        GridPanel panel = new GridPanel();
        
        // The undock handler finds the docked side of the split by this name.
        panel.setName("dockedPanel");
        Color borderFontColor;
        
        // A foreground of exactly black gives black border text; any other foreground gives white.
        if(AppPreferences.foreground == Color.BLACK.getRGB())
            borderFontColor = Color.BLACK;
        else
            borderFontColor = Color.WHITE;
        
        boolean transparentPanel = false;
        
        // An alpha of -1 means opaque. Any other value makes the docked panel transparent, with an
        // optional background image.
        if(AppPreferences.alpha != -1) {
            transparentPanel = true;
            panel.setTransparent(true);

                if(AppPreferences.tBackgroundIm != null
                        && AppPreferences.tBackgroundIm.length() > 0) {
                try {
                    File imFile = new File(AppPreferences.tBackgroundIm);

                    // A missing image file is skipped without a message; URL and I/O failures are
                    // logged at SEVERE level and docking goes on.
                    if(imFile.exists()) {
                        panel.setImage(imFile.toURI().toURL());
                    }

                } catch (MalformedURLException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            
        } 
        
        panel.setBackground(getMainPanelBackgroundColor());
        
        // ----------------------------------------------------------------------
        // Layout the components, add the component to the center of the
        // main docked panel
        // ----------------------------------------------------------------------
        
        if(!transparentPanel) {
            panel.setLayout(new BorderLayout());
            panel.add(lcomp, BorderLayout.CENTER);
            panel.validate();
            
        } else {
            
            // In transparent mode an inner grid panel carries the color tbackground2 with the
            // preference alpha. For example, tbackground2 0x336699 with alpha 128 gives (51, 102,
            // 153, 128).
            GridPanel panel2 = new GridPanel();
            panel2.setBorder(new EmptyBorder(0, 0, 0, 0));
            panel2.setOpaque(false);
            
            panel2.setGrid(true);
            panel2.setTransparent(true);
            
            Color c =  new Color(AppPreferences.tbackground2);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
            panel2.setBackground(color);
            
            panel2.setLayout(new BorderLayout());
            panel2.add(lcomp, BorderLayout.CENTER);
            panel2.validate();
            // Inner transparent panels are tracked in panels; the undock handler removes this one
            // again.
            panels.add(panel2);
            
            panel.setLayout(new BorderLayout());
            panel.add(panel2, BorderLayout.CENTER);
            panel.validate();
        }
        
        JSplitPane splitPane;
        double pos;
        
        // A position of 1 puts the docked panel first (top); any other value puts it after the
        // content pane.
        if(orientation == JSplitPane.VERTICAL_SPLIT)
        {
            if(position == 1) { // Docked panel first
                // The frame's current content pane becomes one side of the new split, which then
                // replaces it. Docking therefore nests whatever layout was already there.
                splitPane = createJSplitPane(panel, this.getContentPane(), orientation);
                pos = 0.5;
            }
            else {
                splitPane = createJSplitPane(this.getContentPane(), panel, orientation);
                pos = 0.5;
            }
        }
        else
        {
            if(position == 2) {
                splitPane = createJSplitPane(this.getContentPane(), panel, orientation);
                pos = 0.5;
            }
            else {
                splitPane = createJSplitPane(panel, this.getContentPane(), orientation);
                pos = 0.5;
            }
        }
        
        splitPane.setResizeWeight(0.5); // Share extra space equally
        splitPane.setOpaque(true);
        
        // A tbackground2 of 0 leaves the split pane's default background.
        if(AppPreferences.tbackground2 != 0) {
            splitPane.setBackground(getMainPanelBackgroundColor());
        }
        
        this.setContentPane(splitPane);
        
        // The key is stored as "title:position", for example "Memory:1". Undocking removes the
        // same string, built from the button's name and position property.
        mainDockNames.add(title+":" + position);
        
        // ----------------------------------------------------------------------
        // Docking signs (un-attach)
        // ----------------------------------------------------------------------
        
            JButton rem = new JButton("X");
            // The button carries the title as its name and the split pane and position as client
            // properties, so its listener can restore the layout from the button alone.
            rem.setName(title);
            rem.putClientProperty("split", splitPane);
            rem.putClientProperty("position", position);
            rem.setForeground(Color.WHITE);
            rem.setHorizontalTextPosition(SwingConstants.LEFT);
            rem.setHorizontalAlignment(SwingConstants.RIGHT);
            rem.setIconTextGap(8);
            rem.setOpaque(false);
            rem.setContentAreaFilled(false);
            rem.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            // The tab's icon moves onto the undock button; the listener hands it back to the
            // restored tab.
            rem.setIcon(icon);
            rem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JButton rem = (JButton) e.getSource();
                    JSplitPane splitPane = (JSplitPane) rem.getClientProperty("split");
                    
                    // The divider location is read before the split pane is taken apart and is
                    // kept as the starting divider for the next dock.
                    if(splitPane != null) {
                        // Current divider location, saved for the next docking
                        int divLoc = splitPane.getDividerLocation();
                        // Get the main component of the split frame content
                        Container parent = (Container) splitPane.getParent();
                        // The docked side is recognized by its "dockedPanel" name. Whichever side
                        // doesn't carry it holds the main content that was there before docking.
                        JComponent comp = (JComponent) splitPane.getRightComponent();
                        String name = comp.getName();
                        
                        JComponent gpanel; // Contains the tabbed pane
                        JComponent mpanel; // Contains the main app view
                        
                        if(name != null && name.equals("dockedPanel")) {
                            gpanel = comp;
                            mpanel = (JComponent) splitPane.getLeftComponent();
                        } else {
                            gpanel = (JComponent) splitPane.getLeftComponent();
                            mpanel = comp;
                        }
                        
                        // If the docking split was nested in another split pane, the main content
                        // takes its slot there and that pane keeps its divider. Otherwise the main
                        // content becomes the frame's content pane again.
                        if(parent != null && parent instanceof JSplitPane) {
                            // Move remaining component of the JSplitPane to the parent
                            JSplitPane spane = (JSplitPane) parent;
                            int div = spane.getDividerLocation();
                            spane.remove(splitPane);
                            spane.validate();

                            // After the nested split is removed, the empty side shows where it
                            // used to sit.
                            if(spane.getLeftComponent() == null) {
                                spane.setLeftComponent(mpanel);
                            } else {
                                spane.setRightComponent(mpanel);
                            }
                            spane.setDividerLocation(div);

                        } else {
                            // Restores main contenPane
                            MainView.this.setContentPane(mpanel);
                        }

                        // The docked panel's first child is the tab component, or in transparent
                        // mode the inner grid panel that wraps it. The "X" button was added later
                        // in the NORTH slot.
                        Component tabComp = gpanel.getComponent(0);

                        // In transparent mode the wrapper is unpacked to reach the real tab
                        // component, and the wrapper leaves the panels list.
                        if(AppPreferences.alpha != -1 && tabComp instanceof GridPanel) {
                            GridPanel transPanel = (GridPanel) tabComp;
                            int cc = transPanel.getComponentCount();

                            if(cc > 0) {
                                tabComp = transPanel.getComponent(0);
                                panels.remove(transPanel);
                            }
                        }
                        
                        JTabbedPane tab = getTabView().getTabbedPane();
                        
                        // The stored position is unboxed to rebuild exactly the key that was added
                        // when docking.
                        int i = (Integer) rem.getClientProperty("position");
                        mainDockNames.remove(rem.getName()+":"+i);
                        
                        // Set the proper index of the tab
                        String title = rem.getName();
                        
                        // The tab is appended at the end, except for "Memory", which always goes
                        // back to index 0.
                        int c = tab.getTabCount();

                        if(title.equals("Memory"))
                            c = 0;

                        tab.insertTab(title, rem.getIcon(), tabComp, rem.getName(), c);
                        // The tabbed pane is put back into the tab view's center, and the restored
                        // tab is selected.
                        getTabView().add(tab, BorderLayout.CENTER);
                        getTabView().selectTab(rem.getName());

                        // Clearing the button allows the next dock request to proceed.
                        MainView.this.dockingButton5 = null;
                        AppPreferences.dock5divider = divLoc;
                        MainView.this.validate();
                        MainView.this.repaint();
                    }
                }
            });
            
            dockingButton5 = rem;
        
        panel.add(rem, BorderLayout.NORTH);
        panel.validate();
        
        validate();
        repaint();
        
        // validate runs first because a split pane is only sized once it is laid out. Without a
        // saved divider (-1) the split opens at its midpoint.
        if(AppPreferences.dock5divider != -1)
            splitPane.setDividerLocation(AppPreferences.dock5divider);
        else
            splitPane.setDividerLocation(pos);
    }
    
    /** Undocks all docked tabs */
    public void undockAllTabs() {
        
        // The divider is saved, then doClick runs the undock listener at once, on the calling
        // thread. The listener saves the same divider value again.
        if(dockingButton5 != null) {
            JSplitPane sp = (JSplitPane) dockingButton5.getClientProperty("split");
            AppPreferences.dock5divider = sp.getDividerLocation();
            dockingButton5.doClick();
        }
        
        repaint();
    }
    
    /** Returns the name of the docked tab, or null */
    String getDockName5() {
        
        // The name is the docked tab's title, as set on the undock button.
        if(dockingButton5 != null)
            return dockingButton5.getName();
        else
            return null;
    }
    
    /**
     * Removes a tab frm the main tabs and creates a new floating frame
     * @param tabIndex Index of the tab to remove and float
     * @param dim X, Y, width and height, may be null
     */
    void floatTab(int tabIndex, int[] dim) {
        
        // This local variable hides the tview field and is read through the getter.
        TabView tview = getTabView();
        JTabbedPane jTab = tview.getTabbedPane();
        Component comp = jTab.getComponentAt(tabIndex);
        Icon icon = jTab.getIconAt(tabIndex);
        String title = jTab.getToolTipTextAt(tabIndex);
        
        // If the floating component holds a resource, clear the default
        // resource
        if(comp instanceof JComponent) {
            // A component that holds a Resource in its "resource" client property is listed in
            // floatingResources. The resource view's default resource is cleared while that tab
            // floats.
            JComponent jcomp = (JComponent) comp;
            Object o = jcomp.getClientProperty("resource");

            if(o != null && o instanceof Resource) {
                Resource res = (Resource) o;

                if(floatingResources == null) {
                    floatingResources = new ArrayList(2);
                }
                floatingResources.add(res);

                getResourceView().setDefaultResource(null);
            }
        }
        
        // The frame is named after the tab's tooltip so closeFloatingFrame can find it by name.
        String name = jTab.getToolTipTextAt(tabIndex);
        jTab.removeTabAt(tabIndex);
        
        JFrame floatFrame = new JFrame();
        floatFrame.setName(name);
        
        GridPanel panel = new GridPanel();
        
        boolean transparentPanel = false;
        
        // A WebPane never gets the transparent wrapper, even when alpha is set.
        if(AppPreferences.alpha != -1 && !(comp instanceof WebPane)) {
            transparentPanel = true;
            panel.setTransparent(true);

            if(AppPreferences.tBackgroundIm != null
                    && AppPreferences.tBackgroundIm.length() > 0) {
                try {
                    File imFile = new File(AppPreferences.tBackgroundIm);

                    if(imFile.exists()) {
                        panel.setImage(imFile.toURI().toURL());
                    }

                } catch (MalformedURLException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        
        // A tbackground2 of 0 keeps the default background. With backGrid on, the main background
        // color is passed to GridPanel.darker with 0.92.
        if(AppPreferences.tbackground2 != 0) {
            if(AppPreferences.backGrid == false)
                panel.setBackground(getMainPanelBackgroundColor());
            else {
                panel.setBackground(GridPanel.darker(getMainPanelBackgroundColor(), 0.92));
            }
        }
        
        // ----------------------------------------------------------------------
        // Layout the components, add the component to the center of the
        // floating panel
        // ----------------------------------------------------------------------
        
        if(!transparentPanel) {
            floatFrame.setContentPane(panel);
            floatFrame.getContentPane().setLayout(new BorderLayout());
            floatFrame.getContentPane().add(comp, BorderLayout.CENTER);

        } else {
            
            // The transparent wrapper is built the same way as in dockToMainView, and is tracked
            // in panels until the frame closes.
            GridPanel panel2 = new GridPanel();
            panel2.setBorder(new EmptyBorder(0, 0, 0, 0));
            panel2.setOpaque(false);

            panel2.setGrid(true);
            panel2.setTransparent(true);

            Color c =  new Color(AppPreferences.tbackground2);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
            panel2.setBackground(color);

            panel2.setLayout(new BorderLayout());
            panel2.add(comp, BorderLayout.CENTER);
            panels.add(panel2);

            floatFrame.setContentPane(panel);
            floatFrame.getContentPane().setLayout(new BorderLayout());
            floatFrame.getContentPane().add(panel2, BorderLayout.CENTER);
        }
        
        // Closing the frame returns the component to the tabbed pane and drops its resource and
        // wrapper from the shared lists.
        floatFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                
                if(comp != null && comp instanceof JComponent) {
                    JComponent jcomp = (JComponent) comp;
                    Object o = jcomp.getClientProperty("resource");

                    if(o != null && o instanceof Resource) {
                        Resource res = (Resource) o;

                        if(floatingResources != null)
                            floatingResources.remove(res);
                    }
                    
                    // This repeats the condition used when wrapping, so the component's parent is
                    // the transparent wrapper that was added to panels.
                    if(AppPreferences.alpha != -1 && !(comp instanceof WebPane)) {
                        Component c = comp.getParent();
                        
                        if(c instanceof GridPanel) {
                            GridPanel transPanel = (GridPanel) c;
                            panels.remove(transPanel);
                        }
                    }
                }
                
                JTabbedPane jTab = getTabView().getTabbedPane();
                
                // "Memory" goes back to index 0 without an icon; every other tab is appended with
                // its original icon.
                if(name.equals("Memory"))
                    jTab.insertTab(title, null, comp, name, 0);
                else
                    jTab.addTab(title, icon, comp, name);
                
                getTabView().selectTab(title);
                JFrame frame = (JFrame) evt.getSource();
                
                if(floatingFrames != null)
                    floatingFrames.remove(frame);
            }
        });
        
        floatFrame.addWindowFocusListener(new WindowFocusListener() {
            
            public void windowGainedFocus(WindowEvent e) {
            }
            
            public void windowLostFocus(WindowEvent e) {
            }
        });
        
        // dim holds {x, y, width, height}. A width or height of -1 keeps the component's current
        // size, and an x or y of -1 puts the frame at the tabbed pane's screen position. For
        // example, {100, 50, -1, -1} gives a frame at (100, 50) with the component's size.
        if(dim != null) {

            int x = dim[0];
            int y = dim[1];
            int w = dim[2];
            int h = dim[3];

            if(w != -1 && h != -1)
                floatFrame.setSize(new Dimension(w, h));
            else
                floatFrame.setSize(new Dimension(comp.getWidth(), comp.getHeight()));

            if(x != -1 && y != -1)
                floatFrame.setLocation(x, y);
            else
                floatFrame.setLocation(jTab.getLocationOnScreen());

        } else {
            floatFrame.setSize(new Dimension(comp.getWidth(), comp.getHeight()));
            floatFrame.setLocation(jTab.getLocationOnScreen());
        }
        
        floatFrame.setTitle(title);
        floatFrame.setVisible(true);
        // Always-on-top comes from preferences and is set after the frame is shown.
        floatFrame.setAlwaysOnTop(AppPreferences.alwaysOnTop);
        validate();
        
        // The list is created on the first float, so it stays null until something floats.
        if(floatingFrames == null)
            floatingFrames = new ArrayList(2);
        
        floatingFrames.add(floatFrame);
    }
    
    /** Floats a specific Component, creates a new JFrame */
    public void floatComponent(Component comp, String title, int[] dim) {
        
        // This works like floatTab, but for any component: it has no transparent wrapper, and
        // closing the frame doesn't return the component to a tab.
        JFrame floatFrame = new JFrame();
        floatFrame.setName(title);
        
        GridPanel pane = new GridPanel();
        
        // The transparency and background rules match floatTab, without the WebPane exception.
        if(AppPreferences.alpha != -1) {
            
            pane.setTransparent(true);
            
            if(AppPreferences.tBackgroundIm != null
                    && AppPreferences.tBackgroundIm.length() > 0) {
                try {
                    File imFile = new File(AppPreferences.tBackgroundIm);
                    
                    if(imFile.exists())
                        pane.setImage(imFile.toURI().toURL());
                    
                } catch (MalformedURLException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        
        if(AppPreferences.tbackground2 != 0) {
            if(AppPreferences.backGrid == false)
                pane.setBackground(getMainPanelBackgroundColor());
            else {
                pane.setBackground(GridPanel.darker(getMainPanelBackgroundColor(), 0.92));
            }
        }
        
        floatFrame.setContentPane(pane);
        floatFrame.getContentPane().setLayout(new BorderLayout());
        floatFrame.getContentPane().add(comp, BorderLayout.CENTER);
        
        floatFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                
                if(comp != null && comp instanceof JComponent) {
                    JComponent jcomp = (JComponent) comp;
                    Object o = jcomp.getClientProperty("resource");
                    
                    if(o != null && o instanceof Resource) {
                        Resource res = (Resource) o;
                        
                        if(floatingResources != null)
                            floatingResources.remove(res);
                    }
                }
                
                JFrame frame = (JFrame) evt.getSource();
                
                if(floatingFrames != null)
                    floatingFrames.remove(frame);
            }
        });
        
        floatFrame.addWindowFocusListener(new WindowFocusListener() {
            
            public void windowGainedFocus(WindowEvent e) {
            }
            
            public void windowLostFocus(WindowEvent e) {
            }
        });
        
        if(dim != null) {

            int x = dim[0];
            int y = dim[1];
            int w = dim[2];
            int h = dim[3];

            if(w != -1 && h != -1)
                floatFrame.setSize(new Dimension(w, h));
            else
                floatFrame.setSize(new Dimension(comp.getWidth(), comp.getHeight()));

            // Without x and y, the frame is centered across the main frame's width and aligned
            // with its top. For example, a main width of 1200 and a frame width of 800 give x =
            // (1200 - 800) / 2 = 200.
            if(x != -1 && y != -1)
                floatFrame.setLocation(x, y);
            else {
                Dimension frmSize = this.getSize();
                Point loc = this.getLocationOnScreen();
                floatFrame.setLocation((frmSize.width - floatFrame.getSize().width) / 2, loc.y);
            }

        } else {
            // Without dim, the frame gets two thirds of the main frame's size: 1200x900 gives
            // 800x600 at x = 200 and the main frame's y.
            Dimension frmSize = this.getSize();
            Point loc = this.getLocationOnScreen();
            floatFrame.setSize(new Dimension(frmSize.width * 2 / 3, frmSize.height * 2 / 3));
            floatFrame.setLocation((frmSize.width - floatFrame.getSize().width) / 2, loc.y);
        }
        
        floatFrame.setTitle(title);
        floatFrame.setVisible(true);
        validate();
        
        if(floatingFrames == null)
            floatingFrames = new ArrayList(2);
        
        floatingFrames.add(floatFrame);
    }
    
    /**
     * Returns null until a tab holding a resource has been floated.
     */
    ArrayList getFloatingResources() {
        return floatingResources;
    }
    
    /**
     * Closes a floating frame
     * @param name Name of the frame to close
     */
    public boolean closeFloatingFrame(String name) {
        
        // Only the first frame whose name matches is closed. The WINDOW_CLOSING event runs that
        // frame's own closing listener, which restores its contents, before the frame is dropped
        // from the list.
        if(floatingFrames != null) {
            
            Iterator iterator = floatingFrames.iterator();
            
            while(iterator.hasNext()) {
                
                Object next =  iterator.next();
                
                if(next instanceof JFrame) {
                    JFrame fr = (JFrame) next;
                    
                    String fname = fr.getName();
                    
                    if(fname != null && fname.equals(name)) {
                        fr.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
                        iterator.remove();
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /** Closes all floating frames */
    public void closeFloatingFrames() {
        
        if(floatingFrames != null) {
            
            // The layout of all open frames is saved as "title:x,y,w,h" entries joined by '|', for
            // example "Memory:100,50,400,300|Notes:0,0,300,200". Each entry matches the dim array
            // that floatTab and floatComponent read.
            StringBuilder sb = new StringBuilder();
            Iterator iterator = floatingFrames.iterator();
            
            while(iterator.hasNext()) {
                
                Object next =  iterator.next();
                
                if(next instanceof JFrame) {
                    JFrame fr = (JFrame) next;
                    
                    String title = fr.getTitle();
                    int x = fr.getX();
                    int y = fr.getY();
                    int w = fr.getWidth();
                    int h = fr.getHeight();
                    
                    // A frame with a null title is left out of the saved layout but is still
                    // closed.
                    if(title != null) {
                        if(sb.length() > 0)
                            sb.append('|');
                        
                        sb.append(title);
                        sb.append(':');
                        sb.append(x);
                        sb.append(',');
                        sb.append(y);
                        sb.append(',');
                        sb.append(w);
                        sb.append(',');
                        sb.append(h);
                    }
                    
                    // Each frame gets a closing event so its listener returns its component and
                    // updates the shared lists.
                    fr.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
                }
            }
            
            // With no frames open, the saved layout is an empty string. The list is then cleared
            // in one step.
            AppPreferences.autoFloat = sb.toString();
            floatingFrames.clear();
        }
    }
    
    // Cached values for character counting
    /** Length of the characters in the last computed source string */
    private int sourceCharsLength = -1;
    
    /** Length of the characters in the last computed target string */
    private int targetCharsLength = -1;
    
    /** Reset the character cache lengths */
    void resetCharacterCount() {
        // A value of -1 marks a count as unknown and forces a full recount on the next update.
        sourceCharsLength = -1;
        targetCharsLength = -1;
    }
    
    /** Updates the source and target character counts from the text panes */
    void countTagPos(final int len, final boolean removed) {
        
        // The count runs later on the event thread, so the text panes already show the edit that
        // triggered it.
        SwingUtilities.invokeLater(new Runnable() {
            
            public void run() {
                
                // Single character change: adjust the cached target count
                if(len == 1 && targetCharsLength != -1) {
                    
                    if(removed == false)
                        targetCharsLength++;
                    else
                        targetCharsLength--;
                    
                } else { // Full recount
                    
                    // Otherwise both panes are recounted from their full text with
                    // XMLHelper.countCharacters.
                    String source = getSourcePane().getText();
                    String target = getTargetPane().getText();
                    
                    sourceCharsLength = XMLHelper.countCharacters(source);
                    targetCharsLength = XMLHelper.countCharacters(target);
                }
                
                if(sourceCharsLength > 0 || targetCharsLength > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(Integer.toString(sourceCharsLength));
                    sb.append(":");
                    sb.append(Integer.toString(targetCharsLength));
                }
            }
        });
    }
    
    // Transparent background listener
    TransparentBackgroundListener tbl = null;
    
    /**
     * Returns the transparent background listener of this frame. If
     * it doesn't exist it is created then returned
     * @return The transparent background listener
     */
    public TransparentBackgroundListener getTransparentBackgroundListener() {
        // The listener is created once and registered as a window focus listener. Later calls
        // return the same instance without registering it again.
        if(tbl == null) {
            tbl = new TransparentBackgroundListener(this);
            addWindowFocusListener(tbl);
        }
        
        return tbl;
    }
    
    /**
     * Removes the current transparent background listener if any
     */
    public void removeTransparentBackgroundListener() {
        // Unregistering and then clearing the field lets the next get call create and register a
        // fresh listener.
        if(tbl != null) {
            removeWindowFocusListener(tbl);
            tbl = null;
        }
    }
    
}
