/*
 * Builds and runs the application's main window and routes session commands to the project,
 * workflow and resource views. The constructor loads messages, starts JavaFX when preferences
 * allow it, builds the components, and then takes over window closing. The sizing methods read
 * frame geometry from AppPreferences, fill in defaults where a value is -1 and keep the result on
 * the screen. setTransparent makes the frame movable by dragging the menu bar, target toolbar or
 * tab strip, resizable from a 10-pixel edge band, and fading when the pointer leaves. The fields
 * initialClick, dragStart and resizeDirection carry drag state between listeners and the opacity
 * timer.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import javafx.application.Platform;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;
import linguist.ai.AIResource;
import linguist.javafx.FX;
import linguist.ui.GridPanel;
import linguist.ui.HTMLFormat;
import java.awt.AWTEvent;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import linguist.ui.KodoSplitPaneUI;
import linguist.ui.UITools;
import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;
import java.awt.FlowLayout;
import java.awt.Font;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import javafx.stage.FileChooser;
import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import linguist.license.LicenseActivationUI;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import java.awt.GridLayout;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import java.awt.event.WindowFocusListener;
import java.util.Iterator;
import javax.swing.Icon;
import linguist.browser.WebPane;
import linguist.browser.Helpers;
import linguist.browser.WebResourceFX;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.SwingWorker;
import linguist.browser.Browser;
import linguist.license.LicenseActivation;
import linguist.ui.CTFocusTraversalPolicy;



/**
 * The main view for the user interface of the application.
 * 
 * Most state this frame edits lives in AppPreferences rather than in its own fields, so a change
 * made here is seen wherever that static preference is read.
 *
 * The getters at the end return these fields directly, so callers work on the live components.
 */
@SuppressWarnings("serial")
public class MainView extends JFrame {

	/**
	 * The menus are added to menuBar in initComponents in this order: session, view, workflow actions, learn,
	 * test, help.
	 *
	 * Replaced by a new bar with an empty border every time setMainMenuBar runs.
	 */
	private JMenuBar menuBar;
	/**
	 * Receives the chosen background image only when AppPreferences.alpha is not -1; otherwise the
	 * image goes to the individual text panes.
	 *
	 * Main view panel
	 */
	private GridPanel mainPanel;
	/**
	 * Panel whose background the editor-background handler sets to the translucent color when an
	 * alpha value is active, so it matches the target view.
	 */
	private GridPanel toolbars;
	private JToolBar contextToolBar;
	/**
	 * Created on first use by getSaveBar and shared by every project-action progress bar; it sits
	 * in the project view only while it holds at least one bar.
	 */
	private JPanel savePanel;
	/**
	 * Same lifecycle as savePanel, but for pre-translation bars placed at the south edge of the
	 * tab view.
	 */
	private JPanel pretranslatePanel;
	/**
	 * Set only through setFocusedTextComponent; while it is null, getFocusedTextComponent falls
	 * back to the target view's pane.
	 */
	private JTextComponent focusedTextComp;
	/**
	 * Read by the colour sliders and by the divider restore, which is the only place that
	 * checks it for null.
	 *
	 * The only split pane the pulsing and waving setters act on; its UI must be a KodoSplitPaneUI
	 * or their cast fails.
	 */
	// Split panel of the main view, contains tab view and target view
	private JSplitPane secondSplitPane;
	private JSplitPane editorsSplitPane;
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
	/**
	 * Built in initComponents from the segmentation preference that is current at startup.
	 *
	 * Segmentation controller
	 */
	private Segmentation segmentation;
	/** Undock button of the docked tab, null when no tab is docked */
	private JButton dockingButton5;
	/**
	 * Starts true and is cleared by setUIState once the views are docked, so other code can tell
	 * the initial launch from later use.
	 */
	public boolean launch = true;
	/**
	 * Set to true only by exitApplication; it is public so other code can
	 * read it.
	 */
	public boolean exit = false;
	/**
	 * Toolbar colours worked out in initComponents; the foreground is also stored in
	 * AppPreferences.toolBarsForeground.
	 *
	 * Colour of the matte border drawn around every divider made by
	 * createJSplitPaneVisibleDivider.
	 */
	private Color panelBackgroundColor;
	private Color panelForegroundColor;
	/**
	 * Holds the four views and, off GTK, the toolbar stack and both south panels.
	 *
	 * Panels list
	 *
	 * setBackgroundForTextPanes casts every element to GridPanel, so the list must hold only
	 * GridPanels.
	 */
	private ArrayList panels;
	/** List of floating Resources */
	private ArrayList floatingResources;
	/** List of floating frames */
	private ArrayList floatingFrames;
	/**
	 * Kept as a field, unlike most items, and its checked state mirrors
	 * AppPreferences.clipboardTargetSegment both when it is created and on every toggle.
	 */
	private JCheckBoxMenuItem clipboardTargetSegment;
	private JMenu menuSession;
	private JMenu menuView;
	private JMenu menuHelp;
	private JMenu menuTest;
	/**
	 * These session items are package-private, so other classes in linguist can reach them; each
	 * is replaced when setMainMenuBar runs again.
	 */
	JMenuItem newSessionItem;
	JMenuItem openSessionItem;
	JMenuItem saveSessionItem;
	/**
	 * Stays null unless AppPreferences.operatingSystem differs from 1, because it is only created
	 * inside that branch of setMainMenuBar.
	 */
	JMenuItem menuExitItem;
	/**
	 * southPanel is a 6 by 2 grid of swap buttons and language combos; southPanel2 is a 10 by 2
	 * grid of the other options.
	 */
	private GridPanel southPanel;
	private GridPanel southPanel2;
	/**
	 * comboLang1 to comboLang6 show language names from LanguageCodes.getNames(). A selection is
	 * turned back into a code and stored in AppPreferences.langCode1 to langCode6; only the first
	 * two also refresh the open project's languages.
	 *
	 * The getters below cast each selection to String, so these combos must hold String items; a
	 * combo with nothing selected makes its getter return null.
	 */
	private JComboBox comboLang1;
	private JComboBox comboLang2;
	private JComboBox comboLang3;
	private JComboBox comboLang4;
	private JComboBox comboLang5;
	private JComboBox comboLang6;
	private JComboBox comboSpeak;
	private JComboBox comboInput;
	/**
	 * Index 0, 1 and 2 stand for sentence, paragraph and no segmentation; the order of its labels
	 * must match the mappings where it is filled and in its listener.
	 */
	private JComboBox comboBreak;
	private JComboBox comboAction;
	/**
	 * Created only while still null, so the button is built once; its label is kept in step with
	 * AppPreferences.memoryLimit by its own listener.
	 */
	private JButton memoryLimitButton;
	/**
	 * Read through promptsInEditMode, which reports the live check state and caches nothing.
	 */
	private JCheckBox editPromptsBox;
	/**
	 * List of docked tabs names
	 *
	 * Holds names that saveUIState joins with '|' into AppPreferences.dockedTabsNames and then
	 * clears.
	 */
	private ArrayList mainDockNames = new ArrayList(3);
	private ResourceLoader resourceLoader;
	/**
	 * Press point of a move-drag, in the pressed component's coordinates; it is shared by the menu
	 * bar, toolbar and tab pane listeners and is null whenever no move-drag is in progress.
	 */
	private Point initialClick;
	/**
	 * Polls the pointer every 250 ms to switch frame opacity; it is created and started only by
	 * setTransparent.
	 *
	 * exitApplication stops and nulls this timer before anything else is saved, so no tick can
	 * fire while shutdown is in progress.
	 */
	private Timer timer;
	/**
	 * Written by the global AWT listener registered in initComponents. It holds true after a
	 * MOUSE_EXITED event and false after a MOUSE_ENTERED event on any component inside a window.
	 */
	private boolean mouseLeft = false;
	/**
	 * Created lazily on the first showOptions call and reused afterwards, so the two south panels
	 * are moved into it only once.
	 *
	 * Used as the parent of the memory-limit input dialog; when it is null, JOptionPane falls back
	 * to its default frame.
	 */
	private JDialog optionsDialog;
	/**
	 * Press point of an edge resize; it is non-null only while a press landed in the border band
	 * and has not yet been released.
	 */
	private Point dragStart;
	/**
	 * One of the strings produced by getResizeDirection, an empty string for a press outside the
	 * border band, or null after release.
	 */
	private String resizeDirection;

/****************************************
 * Constructor
 ****************************************/
	public MainView() {
	
		// Messages are set before anything else, ahead of component construction.
		Messages.setMessages();

		// JavaFX is started before initComponents, so any JavaFX-backed parts built there find the
		// toolkit already running.
		if (AppPreferences.isJavaFXReady()){
			FX.initJavaFX();
		}
		
		initComponents();
		HTMLFormat.setStyles();
		
		// The window does nothing on its own when closed, which leaves the listener below fully in
		// charge of the shutdown order.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			//Called when the user attempts to close the window
			@Override
			public void windowClosing(WindowEvent we) {
				
				// Shutdown runs in sequence: application cleanup first, then the JavaFX platform
				// is stopped, then the JVM exits with status 0.
				exitApplication();
				Platform.exit();
				System.exit(0);
			}
		
			@Override
			public void windowIconified(WindowEvent e) {
				// Minimizing and restoring the frame both call pauseAutoLearning.
				getProjectView().pauseAutoLearning();
			}
		
			@Override
			public void windowDeiconified(WindowEvent e) {
				getProjectView().pauseAutoLearning();
			}
		});

		// The check is a case-insensitive prefix test on the os.name system property, so any value
		// starting with "Mac OS" registers the extra handlers.
		if (System.getProperty("os.name").toLowerCase().startsWith("mac os")){
		    registerForMacOSXEvents();
		}
	    
	}
	
/****************************************
 * public startSession()
 ****************************************/
	public void startSession(){
		prview.startProject();
	}

/****************************************
 * public checkAPIKey()
 ****************************************/
	public void checkAPIKey(){
		
		// The prompt appears only when either part of the stored key is empty; when both parts are
		// non-empty the method returns without doing anything.
		if (AppPreferences.chatGPTAPIKey.length() == 0 || AppPreferences.chatGPTAPIKeyTrail.length() == 0){
			ImageIcon icon = getIcon(AppPreferences.packagePath + AppPreferences.fs + "Cracker.png", 64);
			Object o = JOptionPane.showInputDialog(null, "Please paste your API key here. Visit OpenAI.com website to receive the API key.", "API Key", JOptionPane.INFORMATION_MESSAGE, icon, null, null);
			// Cancelling the dialog returns null, and the whole application exits at once.
			if (o == null){
				System.exit(0);
			}
			String s = o.toString();
			// Any input shorter than 25 characters also ends the process; input of 25 or more
			// characters is stored as the API key.
			if (s.length() < 25){
				System.exit(0);
			}
			AppPreferences.chatGPTAPIKey = s.trim();
			
		}
	}
	
/****************************************
 * public openSession()
 ****************************************/
	public void openSession(){
		getProjectView().openProject(0, false);
	}
	
/****************************************
 * public newSession()
 ****************************************/
	public void newSession(){
		
		// The running translation is ended before the current project is closed, and only after
		// that is a new project created.
		getWorkflowView().getWorkflowManager().endTranslation();
		
		getProjectView().closeProject();
		getProjectView().newProject();
	}
	
/****************************************
 * public saveSession()
 ****************************************/
	public void saveSession(){
		getProjectView().saveAsProject();
	}
	
/****************************************
 * public pauseSession()
 ****************************************/
	public void pauseSession(){
		
		ClipboardHandler ch = getResourceView().getClipboardHandler();
		AIResource gpt = getResourceView().getAIResource();
		
		
		// The clipboard handler's pause flag is toggled. Pausing also stops the AI connection,
		// while resuming only clears the flag and shows a message.
		if (!ch.isPaused()) {
			ch.pause(true);
			gpt.showProgramMessage("Paused listening for input.");
			getResourceView().stopAIConnection();
			
		}else{
			ch.pause(false);
			gpt.showProgramMessage("Resumed listening for input.");
			
		}
	
	}
	
/****************************************
 * public showOptions()
 ****************************************/
	public void showOptions(){
		
        // The dialog is created only on the first call. Adding southPanel and southPanel2 to its
        // content pane takes them out of any container that held them before, because a Swing
        // component can have only one parent.
        if (optionsDialog == null){
        	
            optionsDialog = new JDialog(this);
            optionsDialog.setTitle("Options");
            optionsDialog.setAlwaysOnTop(true);
            optionsDialog.setResizable(false);
            
            optionsDialog.setLayout(new BorderLayout());
        	optionsDialog.getContentPane().add(southPanel, BorderLayout.NORTH);
            optionsDialog.getContentPane().add(southPanel2, BorderLayout.SOUTH);
    		
    		// Closing the dialog from its title bar clears the edit-prompts checkbox so the box is
    		// not left selected after the dialog is gone.
    		optionsDialog.addWindowListener(new WindowAdapter() {
    			@Override
    			public void windowClosing(WindowEvent evt){
    				if (editPromptsBox.isSelected()){
    					editPromptsBox.setSelected(false);
    				}
    			}
    		});
        	
        	optionsDialog.pack();
        }
		
        // Each call toggles the dialog, so calling twice hides it again.
        if (!optionsDialog.isVisible()){
        	optionsDialog.setVisible(true);
        }else{
        	optionsDialog.setVisible(false);
        }
	}
	
/****************************************
 * public showSouthPanel()
 ****************************************/
	public void showSouthPanel(){
		// The other south panel is removed first so at most one of the two panels sits in the
		// SOUTH slot. isDisplayable is used as the test for whether a panel is currently in a
		// shown hierarchy, so each call toggles southPanel.
		if (southPanel2.isDisplayable()){
			mainPanel.remove(southPanel2);
		}
		if (southPanel.isDisplayable()){
			mainPanel.remove(southPanel);
		}else{
			mainPanel.add(southPanel, BorderLayout.SOUTH);
		}
		// revalidate and repaint are needed because adding or removing a child does not by itself
		// lay out or redraw the panel.
		mainPanel.revalidate();
		mainPanel.repaint();
	}
	
/****************************************
 * public showSouthPanel2()
 ****************************************/
	public void showSouthPanel2(){
		// This mirrors showSouthPanel with the roles swapped: southPanel is removed, then
		// southPanel2 is toggled in the SOUTH slot.
		if (southPanel.isDisplayable()){
			mainPanel.remove(southPanel);
		}
		if (southPanel2.isDisplayable()){
			mainPanel.remove(southPanel2);
		}else{
			mainPanel.add(southPanel2, BorderLayout.SOUTH);
		}
		mainPanel.revalidate();
		mainPanel.repaint();
	}
	
/***********************************************
 * private showMTServicesInfo()
 **********************************************/
	private void showMTServicesInfo(){
		String bodyText1 = "CafeTran Espresso has an option to connect to online Machine Translation (MT) services";
		bodyText1 += " and other Interent resources available online. It means that source language segments or";
		bodyText1 += " selected fragments are sent to those services to receive the machine translation or search";
		bodyText1 += " results. The availability and quality of the results may depend on various factors such as";
		bodyText1 += " the Internet connection, a language pair or type of the machine translation algorithms.";
		bodyText1 += " The functioning of such external services is fully independent from CafeTran's set of features.";
		
		String bodyText2 = "Also, if you are under any type of non-disclosure agreement for the translated documents,";
		bodyText2 += " or simply do not wish to use any of the available Internet MT services or resources, please";
		bodyText2 += " disable by unchecking, the connection options for the Internet services displayed in the";
		bodyText2 += " \"Other resources and services\" and \"Free web resources and images\" panels";
		bodyText2 += " of the Dashboard - the initial screen after the start.";
		
		String bodyText3 = "Note that CafeTran Espresso Projects, Translation Memory and Glossary files are stored";
		bodyText3 += " wherever you decide to save them. They are saved in your computer by default.";
		
		// Each paragraph is wrapped in a fixed 600-pixel-wide p element, so the HTML text breaks
		// at that width; the third paragraph has no trailing br.
		String s1 = "<p style='width:600px;'>" + bodyText1 + "</p><br>";
		String s2 = "<p style='width:600px;'>" + bodyText2 + "</p><br>";
		String s3 = "<p style='width:600px;'>" + bodyText3 + "</p>";
		
	}

/**************************************
 * public setResourceLoader(ResourceLoader rl)
 *************************************/
	public void setResourceLoader(ResourceLoader rl){
		this.resourceLoader = rl;
	}

/**************************************
 * public ResourceLoader getResourceLoader()
 *************************************/
	public ResourceLoader getResourceLoader(){
		return resourceLoader;
	}
	
/*************************************
 * void setDefaultDashbordSizePosition()
 ************************************/
	 void setDefaultDashbordSizePosition(){
  
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension screenSize = kit.getScreenSize();
	
		// The frame is the screen size less 200 by 100 pixels. On a 1920x1080 screen that gives
		// 1720x980, placed at (100, 0) unless the saved state asks for a maximized frame and the
		// platform supports it.
		Dimension frameSize = new Dimension(screenSize.width - 200, screenSize.height - 100);
		setSize(frameSize);
	
		if (kit.isFrameStateSupported(JFrame.MAXIMIZED_BOTH) && AppPreferences.frameExtendedState == JFrame.MAXIMIZED_BOTH){
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		}else{
			setLocation(100, 0);
		}
    }

/*************************************
 * void setDashboardSize()
 ************************************/
	 void setDashboardSize(){
  
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension screenSize = kit.getScreenSize();
	
		// A stored -1 means no size has been saved yet. The defaults are written back into
		// AppPreferences, so on a 1920x1080 screen dashwidth becomes 1520 and dashheigth becomes
		// 180.
		if (AppPreferences.dashwidth == - 1){
			AppPreferences.dashwidth = screenSize.width - 400;
		}
		
		if (AppPreferences.dashheigth == - 1){
			AppPreferences.dashheigth = screenSize.height /6;
		}
		
		Dimension frameSize = new Dimension(AppPreferences.dashwidth, AppPreferences.dashheigth);
	
		// Saved sizes larger than the current screen, for example from a bigger monitor, are
		// clamped to the screen dimensions.
		if (frameSize.height > screenSize.height){
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width){
			frameSize.width = screenSize.width;
		}
		setSize(frameSize);
		// A saved position is used only when both coordinates are less than the screen size.
		// Otherwise the stored position is reset to (0, 0) so the next save does not carry the
		// off-screen value forward.
		if (AppPreferences.dashposX < screenSize.width && AppPreferences.dashposY < screenSize.height){
			setLocation(AppPreferences.dashposX, AppPreferences.dashposY);
		}else{
			AppPreferences.dashposX = 0;
			AppPreferences.dashposY = 0;
			setLocation(AppPreferences.dashposX, AppPreferences.dashposY);
		}
    }

/*************************************
 * void setUISizePositions(int posX, int posY, int width, int heigth)
 ************************************/
	 void setUISizePositions(int posX, int posY, int width, int heigth){
  
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension screenSize = kit.getScreenSize();

		// For -1 the width defaults to a third of the screen plus 50 and the height to half the
		// screen, so a 1920x1080 screen gives 690x540.
		if (width == - 1){
			width = screenSize.width /3 + 50;
		}
		
		if (heigth == - 1){
			heigth = screenSize.height / 2;
		}
	
		Dimension frameSize = new Dimension(width, heigth);
		
		if (frameSize.height > screenSize.height){
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width){
			frameSize.width = screenSize.width;
		}
		setSize(frameSize);
	
		// A saved maximized state wins when the platform supports it. Negative values for both
		// coordinates also request maximizing; if maximizing is not supported, such a frame is
		// placed at those negative coordinates.
		if (kit.isFrameStateSupported(JFrame.MAXIMIZED_BOTH) && AppPreferences.frameExtendedState == JFrame.MAXIMIZED_BOTH){
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		}else if (posX < 0 && posY < 0 && kit.isFrameStateSupported(JFrame.MAXIMIZED_BOTH)){
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		}else{
			setLocation(posX, posY);
		}
	
		// This runs after the branch above, so a position beyond the screen's right or bottom edge
		// is always pulled back to (0, 0), even after setLocation has already been called.
		if (posX >= screenSize.width || posY >= screenSize.height){
			posX = 0;
			posY = 0;
			setLocation(posX, posY);
		}
		
    }

/**********************************************
 * private setTransparent()
 *********************************************/
	private void setTransparent(){

		if (AppPreferences.operatingSystem == 1) {
			mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		}else{
			mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		}
		
		// Edge resizing is installed on the root pane before the drag-to-move listeners are added
		// to the child bars.
		addResizingCapability(this);
		
		JToolBar tbar = targetview.getToolBar();
		JTabbedPane tpane = tview.getTabbedPane();
		
        // The three press/release/drag listener pairs work the same way: a press records the
        // point, a release clears it, and a drag moves the frame by the pointer's offset from that
        // point. For example, a press at (20, 5) followed by a drag event at (35, 5) moves the
        // frame 15 pixels right; the offset does not accumulate, because once the frame moves the
        // pointer is again close to the original press point.
        menuBar.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                initialClick = e.getPoint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                initialClick = null;
            }
        });

        // Add mouse motion listener to the menuBar to allow repositioning
        menuBar.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (initialClick != null) {
                    int thisX = getLocation().x;
                    int thisY = getLocation().y;

                    // Calculate how much the mouse was moved
                    int xMoved = e.getX() - initialClick.x;
                    // The coordinates are relative to the dragged component, which moves with the
                    // frame, so the difference is the pointer's movement since the last step and
                    // not since the press.
                    int yMoved = e.getY() - initialClick.y;

                    // Move the frame a bit
                    int X = thisX + xMoved;
                    int Y = thisY + yMoved;
                    setLocation(X, Y);
                }
            }

        });

        tbar.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                initialClick = e.getPoint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                initialClick = null;
            }
        });

        // Add mouse motion listener to the tbar to allow repositioning
        tbar.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (initialClick != null) {
                    int thisX = getLocation().x;
                    int thisY = getLocation().y;

                    // Calculate how much the mouse was moved
                    int xMoved = e.getX() - initialClick.x;
                    int yMoved = e.getY() - initialClick.y;

                    // Move the frame a bit
                    int X = thisX + xMoved;
                    int Y = thisY + yMoved;
                    setLocation(X, Y);
                }
            }

        });

        tpane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                initialClick = e.getPoint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                initialClick = null;
            }
        });

        // Add mouse motion listener to the tpane to allow repositioning
        tpane.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (initialClick != null) {
                    int thisX = getLocation().x;
                    int thisY = getLocation().y;

                    // Calculate how much the mouse was moved
                    int xMoved = e.getX() - initialClick.x;
                    int yMoved = e.getY() - initialClick.y;

                    // Move the frame a bit
                    int X = thisX + xMoved;
                    int Y = thisY + yMoved;
                    setLocation(X, Y);
                }
            }

        });
        
		// Full opacity while the pointer is over the frame, preferred opacity once it leaves
		timer = new Timer(250, new ActionListener() {
			// Starts true so that the first poll with the pointer inside switches the frame to
			// full opacity.
			boolean outside = true;
			@Override
			public void actionPerformed(ActionEvent e) {
				Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
				// The screen position is converted into frame coordinates so it can be compared
				// directly against getWidth and getHeight.
				SwingUtilities.convertPointFromScreen(mouseLocation, MainView.this);
				// When operatingSystem is 2 the inside test is shrunk by 15 pixels on every side.
				// For a frame 800 wide, x = 10 then counts as outside and x = 400 as inside.
				int offset = 0;
				if (AppPreferences.operatingSystem == 2){
					offset = 15;
				}
				if (mouseLocation.x >= offset && mouseLocation.x + offset <= getWidth() && mouseLocation.y >= offset && mouseLocation.y + offset <= getHeight()) {
					if(outside){
						float o = getOpacity();
						if (o != 1.0f){
							setOpacity(1.0f);
						}
						
						outside = false;
					}
				}else{
					// The fade to the preferred opacity is held back while an edge resize
					// (dragStart) or a move (initialClick) is in progress, because the pointer can
					// run past the frame edge during a drag.
					if ( !outside && dragStart == null && initialClick == null){
						setOpacity(AppPreferences.opacity);
						outside = true;
					}
				}
			}
		});
		timer.start();
	   
    }
	
	private void addResizingCapability(JFrame frame) {
		
	    // The same thickness is used for hit-testing at press time, so the grab zone is a 10-pixel
	    // band inside every edge of the root pane.
	    int BORDER_THICKNESS = 10;
	   
	    frame.getRootPane().addMouseListener(new MouseAdapter() {
	        @Override
	        public void mousePressed(MouseEvent e) {
	            resizeDirection = getResizeDirection(frame, e.getPoint(), BORDER_THICKNESS);
	            // dragStart is set only when the press lands in the band, and mouseDragged
	            // requires it to be non-null, so presses in the interior never resize.
	            if (!resizeDirection.isEmpty()) {
	                dragStart = e.getPoint();
	            }
	        }

	        @Override
	        public void mouseReleased(MouseEvent e) {
	            dragStart = null;
	            resizeDirection = null;
	        }
	    });

	    frame.getRootPane().addMouseMotionListener(new MouseAdapter() {
	        @Override
	        public void mouseDragged(MouseEvent e) {
	            if (dragStart != null && resizeDirection != null) {
	                Rectangle bounds = frame.getBounds();
	                Point dragEnd = e.getLocationOnScreen();
            
		            // Calculate the new bounds based on the drag end position
		            int newX = bounds.x;
		            int newY = bounds.y;
		            int newWidth = bounds.width;
		            int newHeight = bounds.height;
	
		            if (resizeDirection.contains("LEFT")) {
		                // Left and top edges move the origin to the pointer and shrink the size by
		                // the same amount. With bounds.x = 100, width 500 and a drag to screen x =
		                // 130, newX becomes 130 and newWidth becomes 470.
		                newWidth = bounds.width - (dragEnd.x - bounds.x);
		                newX = bounds.x + (dragEnd.x - bounds.x);
		            }
		            if (resizeDirection.contains("RIGHT")) {
		                // Right and bottom edges keep the origin and set the size to the pointer's
		                // distance from it; with bounds.x = 100 and a drag to x = 700, newWidth
		                // becomes 600.
		                newWidth = dragEnd.x - bounds.x;
		            }
		            if (resizeDirection.contains("TOP")) {
		                newHeight = bounds.height - (dragEnd.y - bounds.y);
		                newY = bounds.y + (dragEnd.y - bounds.y);
		            }
		            if (resizeDirection.contains("BOTTOM")) {
		                newHeight = dragEnd.y - bounds.y;
		            }
	
		            // Ensure width and height do not go below minimum sizes
		            newWidth = Math.max(newWidth, frame.getMinimumSize().width);
		            // The sizes are clamped to the frame's minimum size, but newX and newY
		            // computed above are applied unchanged.
		            newHeight = Math.max(newHeight, frame.getMinimumSize().height);
	
		            // Set the new bounds
		            frame.setBounds(newX, newY, newWidth, newHeight);
		        }
	        }
	    });
	}

    private String getResizeDirection(JFrame frame, Point point, int borderThickness) {
	    int width = frame.getWidth();
	    int height = frame.getHeight();
	
	    // The tests use <= and >=, so both the first and the last borderThickness pixels count.
	    // For a frame 800 wide and a thickness of 10, x = 795 is a right-edge hit and x = 10 is a
	    // left-edge hit.
	    boolean left = point.x <= borderThickness;
	    boolean right = point.x >= width - borderThickness;
	    boolean top = point.y <= borderThickness;
	    boolean bottom = point.y >= height - borderThickness;
	
	    // Corners are checked before single edges. Because names such as "TOP_LEFT" contain both
	    // edge words, the contains tests in mouseDragged resize both axes for a corner.
	    if (left && top) return "TOP_LEFT";
	    if (left && bottom) return "BOTTOM_LEFT";
	    if (right && top) return "TOP_RIGHT";
	    if (right && bottom) return "BOTTOM_RIGHT";
	    if (left) return "LEFT";
	    if (right) return "RIGHT";
	    if (top) return "TOP";
	    if (bottom) return "BOTTOM";
	
	    return "";
	}

	private void setLinuxGTKOpacity(Container cont){

		Component[] comps = cont.getComponents();
		
		// The walk is depth-first. A JTextPane is made opaque and its own children are not
		// visited; any other container is searched recursively.
		if(comps != null && comps.length > 0){
			for (int i = 0; i < comps.length; i++){
				Component comp = comps[i];
				if (comp instanceof JTextPane ){
					JTextPane tc = (JTextPane) comp;
					tc.setOpaque(true);
				}else if (comp instanceof Container){
					Container cont_ = (Container) comp;
					setLinuxGTKOpacity(cont_);
				}
			}
		}
	}

	public void setUIState(){
		// The text-pane opacity pass runs only under Linux GTK when backGrid is off, and it runs
		// before autoDockAll docks the views.
		if (AppPreferences.linuxGTK){
			if (!AppPreferences.backGrid){
				setLinuxGTKOpacity(this);
			}	
		}
		getTabView().autoDockAll();
		// launch is cleared only after docking has finished.
		launch = false;
		
	}
	
	public boolean mouseLeft(){
		return mouseLeft;
	}


    /*
     * Builds and shows the application's main window from the static AppPreferences fields. It derives
     * the icon size and toolbar colours, creates the source, target, tab, resource, project and
     * workflow views, and sets a GridPanel as the content pane with the toolbar stack at its bottom.
     * It then builds two option grids: southPanel holds six language combos with swap buttons, and
     * southPanel2 holds behaviour combos, sliders and buttons. Every listener writes straight back
     * into AppPreferences and, where needed, pushes the change to the project view, the target view or
     * the AI resource. The order of steps inside initComponents matters, because later steps read
     * fields and views that earlier steps create.
     */

    /**
     * Must run once before the frame is used. It assigns most of the fields declared below,
     * restores every control from AppPreferences, and ends by making the frame visible.
     */
    public void initComponents()
    {
		// tracks whether the mouse pointer has left a window of the application
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
			if (event instanceof MouseEvent) {
				MouseEvent me = (MouseEvent) event;
				Window w = SwingUtilities.getWindowAncestor(me.getComponent());
				// Components that have no window ancestor are ignored, so they never change the
				// flag.
				if (w != null) {
					if (me.getID() == MouseEvent.MOUSE_ENTERED) {
					    mouseLeft = false;
					}
					if (me.getID() == MouseEvent.MOUSE_EXITED) {
						mouseLeft = true;
					}
				}
			}
		}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

		setTitle(AppPreferences.CTTitle);
		setAutoRequestFocus(true);
		
		// Tooltips stay on screen for 30000 ms, which is 30 seconds, before the tool tip manager
		// hides them.
		ToolTipManager.sharedInstance().setDismissDelay(30000);
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension screenSize = kit.getScreenSize();
		
		// -1 means no icon size has been chosen yet, so one is picked from the screen width. For
		// example, a 1920-pixel-wide screen gives 1 (32-pixel icons) and a 1366-pixel-wide one
		// gives 0 (16-pixel icons).
		if (AppPreferences.iconsSizeInt == -1) {
			int w = screenSize.width;
			if (w >= 1600) {
				AppPreferences.iconsSizeInt = 1;
			} else {
				AppPreferences.iconsSizeInt = 0;
			}
		}
		
		// The monochromatic setting replaces the dashboard and dialog icon set names, whatever the
		// size index is.
		if (AppPreferences.iconsMonochromatic) { 
			AppPreferences.iconsSizeDashboard = "32-monochromatic";
			AppPreferences.iconsSizeDialogs = "16-monochromatic";
		}
		
		// iconsSize becomes "16" or "32", with "-monochromatic" appended when that option is on;
		// borderSize is 6 in both branches.
		if (AppPreferences.iconsSizeInt == 0) {
			if (! AppPreferences.iconsMonochromatic)
				AppPreferences.iconsSize = "16";
			else
				AppPreferences.iconsSize = "16-monochromatic";
			AppPreferences.borderSize = 6;
		} else {
			if (! AppPreferences.iconsMonochromatic)
				AppPreferences.iconsSize = "32";
			else
				AppPreferences.iconsSize = "32-monochromatic";
			AppPreferences.borderSize = 6;
		}
		
		// Under GTK, both colours are taken from the content pane, which replaces the configured
		// toolbar background.
		panelBackgroundColor = new Color(AppPreferences.toolBarsBackground);
		if (AppPreferences.linuxGTK) {
			panelForegroundColor = getContentPane().getForeground();
			panelBackgroundColor = getContentPane().getBackground();
		} else {
			// With no alpha and a second background colour set, the foreground is chosen from
			// perceived luminance, 0.299R + 0.587G + 0.114B. For example, mid grey (128,128,128)
			// gives 128, which is not below 128, so black is used; a luminance below 128, as on a
			// dark toolbar, gives grey 180.
			if (AppPreferences.alpha == -1 && AppPreferences.tbackground2 != 0) {
				double lum = 0.299 * panelBackgroundColor.getRed() +
		                0.587 * panelBackgroundColor.getGreen() +
		                0.114 * panelBackgroundColor.getBlue();
				panelForegroundColor = (int)lum < 128 ? new Color(180, 180, 180) : new Color(0, 0, 0);
			} else {
				panelForegroundColor = new Color(AppPreferences.tforeground2);
			}
		}
		// The computed foreground is stored back so that later code, such as the swap-button icons
		// of the quick options, draws in the same colour; an iconsColor of -1 means it follows this foreground.
		AppPreferences.toolBarsForeground = panelForegroundColor.getRGB();
		if (AppPreferences.iconsColor == -1)
			AppPreferences.iconsColor = AppPreferences.toolBarsForeground;

		// There are three cases off GTK: with alpha set, a translucent grid tinted with
		// tbackground2 at that alpha; with only tbackground2 set, the main panel colour on a
		// non-opaque panel; otherwise the panel keeps its defaults.
		toolbars = new GridPanel();
		if (AppPreferences.alpha != -1 && (! AppPreferences.linuxGTK)) {
			toolbars.setGrid(true);
			toolbars.setTransparent(true);
			Color c = new Color(AppPreferences.tbackground2);
			// The Color constructor rejects channel values outside 0..255, so any alpha other than
			// -1 must lie in that range.
			Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
			toolbars.setBackground(color);
			toolbars.setOpaque(false);
		} else if (AppPreferences.tbackground2 != 0 && (! AppPreferences.linuxGTK)) {
			toolbars.setBackground(getMainPanelBackgroundColor());
			toolbars.setOpaque(false);
		}
		// The vertical BoxLayout stacks the toolbars top to bottom; the target view's toolbar is
		// added to it below.
		toolbars.setLayout(new BoxLayout(toolbars, BoxLayout.Y_AXIS));
		
    	// The context toolbar cannot be dragged off and is opaque unless an alpha is configured.
    	contextToolBar = new JToolBar();
		contextToolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		contextToolBar.setFloatable(false);
		if (AppPreferences.alpha != -1)
			contextToolBar.setOpaque(false);
		else
			contextToolBar.setOpaque(true);
		
		// With backGrid on, the toolbar colour is the main panel colour passed through
		// GridPanel.darker with factor 0.92.
		if (AppPreferences.tbackground2 != 0) { 
			if (! AppPreferences.backGrid)
				contextToolBar.setBackground(getMainPanelBackgroundColor());
			else
				contextToolBar.setBackground(GridPanel.darker(getMainPanelBackgroundColor(), 0.92));
		}
    	
		// The views get this frame as their owner. They must exist before the code below
		// that reads workflowView and prview to build the menu bar and the panels list.
		sourceview = new SourceView(this);
		targetview = new TargetView(this);
		tview = new TabView(this);
		rview = new ResourceView(this);
		prview = new ProjectView(this);
		workflowView = new WorkflowView(this);
		
		// Nothing in this method assigns menuBar or the four menus, so they must be non-null by
		// the time this call returns; 244 adds to them.
		setMainMenuBar();
				
		mainPanel = new GridPanel();
		// With alpha set, the main panel becomes transparent. It shows the configured background
		// image when the file exists; otherwise setDesktopBackground(false) is called. URL or IO
		// failures are logged at SEVERE and startup goes on without the image.
		if (AppPreferences.alpha != -1) {
			mainPanel.setTransparent(true);
			if (AppPreferences.tBackgroundIm != null && AppPreferences.tBackgroundIm.length() > 0) {
				try {
					File imFile = new File(AppPreferences.tBackgroundIm);
					if (imFile.exists()) {
						mainPanel.setImage(imFile.toURI().toURL());
					}
				} catch (MalformedURLException ex) {
					Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
				} catch (IOException ex) {
					Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
				}
			} else {
				setDesktopBackground(false);
			}
		}

		Border eborder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
	    mainPanel.setBorder(eborder);

		mainPanel.setBackground(getMainPanelBackgroundColor());
		// BorderLayout is needed so that the toolbar stack can be placed at SOUTH.
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);
		
		// southPanel2 and southPanel are set up the same way: off GTK they are translucent grids
		// when alpha is set and opaque otherwise, and under GTK they are left as they are.
		// SpringLayout is what the makeCompactGrid calls below arrange into rows.
		southPanel2 = new GridPanel();
		if (AppPreferences.alpha != -1 && ! AppPreferences.linuxGTK) {
			southPanel2.setOpaque(false);
			southPanel2.setGrid(true);
			southPanel2.setTransparent(true);
			Color c = new Color(AppPreferences.tbackground2);
			Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
			southPanel2.setBackground(color);
		} else if (! AppPreferences.linuxGTK) {
			southPanel2.setOpaque(true);
		}
		southPanel2.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 5));
		southPanel2.setLayout(new SpringLayout());

		southPanel = new GridPanel();
		if (AppPreferences.alpha != -1 && ! AppPreferences.linuxGTK) {
			southPanel.setOpaque(false);
			southPanel.setGrid(true);
			southPanel.setTransparent(true);
			Color c = new Color(AppPreferences.tbackground2);
			Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
			southPanel.setBackground(color);
		} else if (! AppPreferences.linuxGTK) {
			southPanel.setOpaque(true);
		}
		// This border matches the one of southPanel2 except that the bottom inset here is 0 instead of 5.
		southPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 5));
		southPanel.setLayout(new SpringLayout());
		
		menuBar.add(menuSession);
		menuBar.add(menuView);
		menuBar.add(workflowView.getActionMenu());
		menuBar.add(prview.getMenuLearn());
		menuBar.add(menuTest);
		menuBar.add(menuHelp);
		// 5 is only the initial capacity of the list. Under GTK, only the four views are added,
		// and the toolbar and south panels are left out.
		panels = new ArrayList(5);
		panels.add(sourceview);
		panels.add(targetview);
		panels.add(tview);
		panels.add(prview);
		if (! AppPreferences.linuxGTK) { 
			panels.add(toolbars);
			panels.add(southPanel);
			panels.add(southPanel2);
		}

		getToolBarsPanel().add(targetview.getToolBar());
		// The project view is placed as a tab titled "Memory" inside the tab view before
		// setMainPanel(true) is called.
		tview.addTab(prview, "Memory", prview);
		setMainPanel(true);
		
		/* enable transparency in the background panel if necessary */
		if (AppPreferences.transparent) {
		    setUndecorated(true);
		    setTransparent();
		}
		
		if (AppPreferences.editorAPI == 1)
			rview.setTranslatable(AppPreferences.editorAPI);
		
		// run() is called directly, so the Segmentation is built on the current thread with the
		// current segmentation preference. The comboBreak listener changes only that preference,
		// not this object.
		Runnable segRun = new Runnable() {
	        public void run() {
	    		segmentation = new Segmentation(MainView.this, AppPreferences.segmentation);
	        }
    	};
    	segRun.run();
    	
		// The Proz service is enabled only when the preference equals "Proz" exactly.
		if (AppPreferences.webServiceProz != null && AppPreferences.webServiceProz.equals("Proz"))
			rview.setProzService(AppPreferences.webServiceProz);
		
   		// The bar is attached only after all the menus have been added.
   		setJMenuBar(menuBar);

		getMainPanel().add(toolbars, BorderLayout.SOUTH);

		if (launch) {
		}
		
    	// Each language combo is restored from its stored code. If the code is empty or unknown to
    	// LanguageCodes, the combo keeps its first entry. Listeners are added after the restore,
    	// so restoring fires none of them.
    	String[] langs = LanguageCodes.getNames();
		comboLang1 = new JComboBox(langs);
		if (AppPreferences.langCode1 != null && AppPreferences.langCode1.length() > 0) {
			String s = LanguageCodes.getName(AppPreferences.langCode1);
			if (s != null) 
				comboLang1.setSelectedItem((Object)s);
		}
		comboLang1.addItemListener(new java.awt.event.ItemListener() {
	    @Override
		public void itemStateChanged(java.awt.event.ItemEvent e) {
		    // JComboBox also fires DESELECTED for the item being left, so only SELECTED events are
		    // acted on; this keeps the stored code equal to the new choice.
		    if (e.getStateChange() == ItemEvent.SELECTED) {
		        String s = e.getItem().toString();
		        AppPreferences.langCode1 = LanguageCodes.getCode(s);
				// Only combos 1 and 2 refresh the open project's languages, and only when a
				// project is open.
				Project p = getProjectView().getProject();
				if (p != null)
					p.updateProjectLanguages();
		    }
	    }
	    });
		comboLang2 = new JComboBox(langs);
		if (AppPreferences.langCode2 != null && AppPreferences.langCode2.length() > 0) {
			String s = LanguageCodes.getName(AppPreferences.langCode2);
			if (s != null) 
				comboLang2.setSelectedItem((Object)s);
		}
		comboLang2.addItemListener(new java.awt.event.ItemListener() {
	    @Override
		public void itemStateChanged(java.awt.event.ItemEvent e) {
		    if (e.getStateChange() == ItemEvent.SELECTED) {
		        String s = e.getItem().toString();
		        AppPreferences.langCode2 = LanguageCodes.getCode(s);
				Project p = getProjectView().getProject();
				if (p != null)
					p.updateProjectLanguages();
		    }
	    }
	    });
		comboLang3 = new JComboBox(langs);
		if (AppPreferences.langCode3 != null && AppPreferences.langCode3.length() > 0) {
			String s = LanguageCodes.getName(AppPreferences.langCode3);
			if (s != null) 
				comboLang3.setSelectedItem((Object)s);
		}
		comboLang3.addItemListener(new java.awt.event.ItemListener() {
	    @Override
		public void itemStateChanged(java.awt.event.ItemEvent e) {
		    if (e.getStateChange() == ItemEvent.SELECTED) {
		        String s = e.getItem().toString();
		        AppPreferences.langCode3 = LanguageCodes.getCode(s);
		    }
	    }
	    });
		comboLang4 = new JComboBox(langs);
		if (AppPreferences.langCode4 != null && AppPreferences.langCode4.length() > 0) {
			String s = LanguageCodes.getName(AppPreferences.langCode4);
			if (s != null) 
				comboLang4.setSelectedItem((Object)s);
		}

		comboLang4.addItemListener(new java.awt.event.ItemListener() {
	    @Override
		public void itemStateChanged(java.awt.event.ItemEvent e) {
		    if (e.getStateChange() == ItemEvent.SELECTED) {
		        String s = e.getItem().toString();
		        AppPreferences.langCode4 = LanguageCodes.getCode(s);
		    }
	    }
	    });
		comboLang5 = new JComboBox(langs);
		if (AppPreferences.langCode5 != null && AppPreferences.langCode5.length() > 0) {
			String s = LanguageCodes.getName(AppPreferences.langCode5);
			if (s != null) 
				comboLang5.setSelectedItem((Object)s);
		}
		comboLang5.addItemListener(new java.awt.event.ItemListener() {
	    @Override
		public void itemStateChanged(java.awt.event.ItemEvent e) {
		    if (e.getStateChange() == ItemEvent.SELECTED) {
		        String s = e.getItem().toString();
		        AppPreferences.langCode5 = LanguageCodes.getCode(s);
		    }
	    }
	    });
		comboLang6 = new JComboBox(langs);
		if (AppPreferences.langCode6 != null && AppPreferences.langCode6.length() > 0) {
			String s = LanguageCodes.getName(AppPreferences.langCode6);
			if (s != null) 
				comboLang6.setSelectedItem((Object)s);
		}
		comboLang6.addItemListener(new java.awt.event.ItemListener() {
	    @Override
		public void itemStateChanged(java.awt.event.ItemEvent e) {
		    if (e.getStateChange() == ItemEvent.SELECTED) {
		        String s = e.getItem().toString();
		        AppPreferences.langCode6 = LanguageCodes.getCode(s);
		    }
	    }
	    });
   		// Each swap button exchanges two adjacent combos through setSelectedItem, so the combo
   		// listeners fire and the stored codes follow. For example, with English in comboLang1 and
   		// French in comboLang2, a click leaves French then English. Between the two calls both
   		// combos briefly hold the same language, and updateProjectLanguages runs twice.
   		JButton langPairButton = new JButton("{1}");
	    // The icon is sized 4 points above the button's font and drawn in the toolbar foreground
	    // worked out in initComponents.
	    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_SWAP_VERTICAL, langPairButton.getFont().getSize() + 4, new Color(AppPreferences.toolBarsForeground));
   		langPairButton.setIcon(ficon);
   		langPairButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
   		langPairButton.setOpaque(false);
   		langPairButton.addActionListener(new ActionListener() {
   			public void actionPerformed(ActionEvent e)
   			{
   				String src = (String)comboLang1.getSelectedItem();
   				String trg = (String)comboLang2.getSelectedItem();
   				// Nothing is swapped while either combo has no selection.
   				if (src != null && trg != null) {
   					comboLang1.setSelectedItem((Object) trg);
   					comboLang2.setSelectedItem((Object) src);
   				}
   			}
   	       });
   		// Swaps comboLang2 and comboLang3.
   		JButton langPairButton2 = new JButton("{2}");
	    ficon = FontIcon.of(MaterialDesign.MDI_SWAP_VERTICAL, langPairButton2.getFont().getSize() + 4, new Color(AppPreferences.toolBarsForeground));
   		langPairButton2.setIcon(ficon);
   		langPairButton2.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
   		langPairButton2.setOpaque(false);
   		langPairButton2.addActionListener(new ActionListener() {
   			public void actionPerformed(ActionEvent e)
   			{
   				String src = (String)comboLang2.getSelectedItem();
   				String trg = (String)comboLang3.getSelectedItem();
   				if (src != null && trg != null) {
   					comboLang2.setSelectedItem((Object) trg);
   					comboLang3.setSelectedItem((Object) src);
   				}
   			}
   	       });
   		// Swaps comboLang3 and comboLang4.
   		JButton langPairButton3 = new JButton("{3}");
	    ficon = FontIcon.of(MaterialDesign.MDI_SWAP_VERTICAL, langPairButton3.getFont().getSize() + 4, new Color(AppPreferences.toolBarsForeground));
   		langPairButton3.setIcon(ficon);
   		langPairButton3.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
   		langPairButton3.setOpaque(false);
   		langPairButton3.addActionListener(new ActionListener() {
   			public void actionPerformed(ActionEvent e)
   			{
   				String src = (String)comboLang3.getSelectedItem();
   				String trg = (String)comboLang4.getSelectedItem();
   				if (src != null && trg != null) {
   					comboLang3.setSelectedItem((Object) trg);
   					comboLang4.setSelectedItem((Object) src);
   				}
   			}
   	       });
   		// Swaps comboLang4 and comboLang5; its icon size is taken from langPairButton3's font.
   		JButton langPairButton4 = new JButton("{4}");
	    ficon = FontIcon.of(MaterialDesign.MDI_SWAP_VERTICAL, langPairButton3.getFont().getSize() + 4, new Color(AppPreferences.toolBarsForeground));
   		langPairButton4.setIcon(ficon);
   		langPairButton4.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
   		langPairButton4.setOpaque(false);
   		langPairButton4.addActionListener(new ActionListener() {
   			public void actionPerformed(ActionEvent e)
   			{
   				String src = (String)comboLang4.getSelectedItem();
   				String trg = (String)comboLang5.getSelectedItem();
   				if (src != null && trg != null) {
   					comboLang4.setSelectedItem((Object) trg);
   					comboLang5.setSelectedItem((Object) src);
   				}
   			}
   	       });
   		// Swaps comboLang5 and comboLang6.
   		JButton langPairButton5 = new JButton("{5}");
	    ficon = FontIcon.of(MaterialDesign.MDI_SWAP_VERTICAL, langPairButton3.getFont().getSize() + 4, new Color(AppPreferences.toolBarsForeground));
   		langPairButton5.setIcon(ficon);
   		langPairButton5.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
   		langPairButton5.setOpaque(false);
   		langPairButton5.addActionListener(new ActionListener() {
   			public void actionPerformed(ActionEvent e)
   			{
   				String src = (String)comboLang5.getSelectedItem();
   				String trg = (String)comboLang6.getSelectedItem();
   				if (src != null && trg != null) {
   					comboLang5.setSelectedItem((Object) trg);
   					comboLang6.setSelectedItem((Object) src);
   				}
   			}
   	       });
   		// Swaps comboLang6 and comboLang1, closing the round of swaps.
   		JButton langPairButton6 = new JButton("{6}");
	    ficon = FontIcon.of(MaterialDesign.MDI_SWAP_VERTICAL, langPairButton3.getFont().getSize() + 4, new Color(AppPreferences.toolBarsForeground));
   		langPairButton6.setIcon(ficon);
   		langPairButton6.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
   		langPairButton6.setOpaque(false);
   		langPairButton6.addActionListener(new ActionListener() {
   			public void actionPerformed(ActionEvent e)
   			{
   				String src = (String)comboLang6.getSelectedItem();
   				String trg = (String)comboLang1.getSelectedItem();
   				if (src != null && trg != null) {
   					comboLang6.setSelectedItem((Object) trg);
   					comboLang1.setSelectedItem((Object) src);
   				}
   			}
   	       });

        // The slider counts in 500 ms steps from 0 to 20. The initial value is autoFlashDuration /
        // 500, truncated, so 2750 ms shows as 5. JSlider rejects a start value outside its range,
        // so the stored duration must lie in 0..10499 ms.
        final JSlider sliderFlashSpeed = new JSlider(JSlider.HORIZONTAL, 0, 20, AppPreferences.autoFlashDuration / 500);
        sliderFlashSpeed.setMinorTickSpacing(1);
        sliderFlashSpeed.setMajorTickSpacing(5);
        sliderFlashSpeed.setOpaque(false);
        sliderFlashSpeed.setPaintTicks(true); 
        sliderFlashSpeed.setPreferredSize(new Dimension(75, (int)sliderFlashSpeed.getPreferredSize().getHeight()));
        sliderFlashSpeed.setMaximumSize(new Dimension(75, (int)sliderFlashSpeed.getPreferredSize().getHeight()));

        sliderFlashSpeed.addChangeListener
		(
			new ChangeListener()
			{
		    	public void stateChanged(ChangeEvent e)
		    	{
	 			    JSlider slider = (JSlider) e.getSource();
	 			    // The change is applied only when the drag is released. 0 maps to 250 ms
	 			    // rather than 0, and any other step v gives v × 500, so 3 gives 1500 ms; the
	 			    // result is also pushed to the project view.
	 			    if (!slider.getValueIsAdjusting()) {
				 			    int v = slider.getValue();
				 			    if (v == 0)
				 				AppPreferences.autoFlashDuration = 250;
				 			    else
				 				AppPreferences.autoFlashDuration = v * 500;
					getProjectView().setAutoFlashSpeed(AppPreferences.autoFlashDuration);
	 			      }
		    	} 
			}
		);

        // The slider counts seconds from 24 to 168, with minor ticks every 8 and major ticks every
        // 24. The stored autoScrollDuration must therefore lie in 24000..168999 ms, and on release
        // a value of 60 is saved as 60000.
        final JSlider sliderScrollSpeed = new JSlider(JSlider.HORIZONTAL, 24, 168, AppPreferences.autoScrollDuration / 1000);
        sliderScrollSpeed.setMinorTickSpacing(8);
        sliderScrollSpeed.setMajorTickSpacing(24);
        sliderScrollSpeed.setOpaque(false);
        sliderScrollSpeed.setPaintTicks(true); 
        sliderScrollSpeed.setPreferredSize(new Dimension(75, (int)sliderScrollSpeed.getPreferredSize().getHeight()));
        sliderScrollSpeed.setMaximumSize(new Dimension(75, (int)sliderScrollSpeed.getPreferredSize().getHeight()));

        sliderScrollSpeed.addChangeListener
		(
			new ChangeListener()
			{
		    	public void stateChanged(ChangeEvent e)
		    	{
	 			    JSlider slider = (JSlider) e.getSource();
	 			    if (!slider.getValueIsAdjusting()) {
				 			    int v = slider.getValue();
				 			    AppPreferences.autoScrollDuration = v * 1000;
	 			      }
		    	} 
			}
		);
		
        // Learn-mode font size, from 12 to 48. Outside test mode, the target view resizes live
        // during the drag; on release, the HTML styles and the AI resource style are rebuilt, and
        // the project is redrawn unless autoflashing is running.
        final JSlider slider = new JSlider(JSlider.HORIZONTAL, 12, 48, AppPreferences.tfontsize);
        slider.setMinorTickSpacing(2);
        slider.setMajorTickSpacing(6);
        slider.setOpaque(false);
        slider.setPaintTicks(true); 
        slider.setPreferredSize(new Dimension(75, (int)slider.getPreferredSize().getHeight()));
        slider.setMaximumSize(new Dimension(75, (int)slider.getPreferredSize().getHeight()));

        slider.addChangeListener
		(
			new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					JSlider slider = (JSlider) e.getSource();
					int v = slider.getValue();
					AppPreferences.tfontsize = v;
					if (! AppPreferences.testMode)
						getTargetView().setTextSize(v);
					if (!slider.getValueIsAdjusting()) {
						HTMLFormat.setStyles();
						AIResource gpt = getResourceView().getAIResource();
						if (gpt != null)
							gpt.setStyle();
						if (! AppPreferences.testMode && ! ProjectView.autoflashing) {
							Project project = getProjectView().getProject();
							project.refreshView();
						}
					}
				} 
			}
		);

        // Test-mode font size, stored in tfontsize2. It resizes the target view live only in test
        // mode. On release it rebuilds the styles and redraws the project only in test mode or
        // while autoflashing, which is the case the learn slider skips.
        final JSlider slider2 = new JSlider(JSlider.HORIZONTAL, 12, 48, AppPreferences.tfontsize2);
        slider2.setMinorTickSpacing(2);
        slider2.setMajorTickSpacing(6);
        slider2.setOpaque(false);
        slider2.setPaintTicks(true); 
        slider2.setPreferredSize(new Dimension(75, (int)slider2.getPreferredSize().getHeight()));
        slider2.setMaximumSize(new Dimension(75, (int)slider2.getPreferredSize().getHeight()));

        slider2.addChangeListener
		(
			new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
				    JSlider slider = (JSlider) e.getSource();
				    int v = slider.getValue();
				    AppPreferences.tfontsize2 = v;
					if (AppPreferences.testMode) {
						getTargetView().setTextSize(v);
				    }
				    if (!slider.getValueIsAdjusting()) {
						HTMLFormat.setStyles();
				  	    if (AppPreferences.testMode || ProjectView.autoflashing) {
				  		    Project project = getProjectView().getProject();
				  		    project.refreshView();
				  	    }
				    }
				} 
			}
		);

        // Each colour slider replaces one channel of the target pane's current background and
        // keeps the other two, so the three sliders stay consistent. For example, (200,220,240)
        // with red moved to 100 becomes (100,220,240). The new colour goes to the target pane, the
        // project pane and the secondSplitPane divider, and is saved in AppPreferences.background.
        final JSlider sliderRed = new JSlider(JSlider.HORIZONTAL, 0, 255, new Color(AppPreferences.background).getRed());
        sliderRed.setOpaque(false);
        sliderRed.setPreferredSize(new Dimension(50, (int)slider.getPreferredSize().getHeight()));
        sliderRed.setMaximumSize(new Dimension(50, (int)slider.getPreferredSize().getHeight()));
        // Unlike the other sliders, the colour sliders apply on every change, including each step
        // of a drag, and rebuild the styles every time.
        sliderRed.addChangeListener
		(
			new ChangeListener()
			{
		    	public void stateChanged(ChangeEvent e)
		    	{
			    	JSlider slider = (JSlider) e.getSource();
			    	int nv = slider.getValue();
			    	Color c = getTargetPane().getBackground();
			    	int g = c.getGreen();
			    	int b = c.getBlue();
			    	int r = nv;
			    	Color nc = new Color(r, g, b);
			    	getTargetPane().setBackground(nc);
					getProjectView().getProjectPane().setBackground(nc);
					// The cast requires secondSplitPane to exist and to use KodoSplitPaneUI;
					// otherwise the listener throws.
					KodoSplitPaneUI ui = (KodoSplitPaneUI)secondSplitPane.getUI();
					ui.setDividerColor(nc);
					AppPreferences.background = nc.getRGB();
					HTMLFormat.setStyles();
					AIResource gpt = getResourceView().getAIResource();
					gpt.setStyle();
		    	} 
			}
		);

        // Same as the red slider, for the green channel.
        final JSlider sliderGreen = new JSlider(JSlider.HORIZONTAL, 0, 255, new Color(AppPreferences.background).getGreen());
        sliderGreen.setOpaque(false);
        sliderGreen.setPreferredSize(new Dimension(50, (int)slider.getPreferredSize().getHeight()));
        sliderGreen.setMaximumSize(new Dimension(50, (int)slider.getPreferredSize().getHeight()));
        sliderGreen.addChangeListener
		(
			new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
				    JSlider slider = (JSlider) e.getSource();
				    int nv = slider.getValue();
				    Color c = getTargetPane().getBackground();
				    int r = c.getRed();
				    int b = c.getBlue();
				    int g = nv;
				    Color nc = new Color(r, g, b);
				    getTargetPane().setBackground(nc);
				    getProjectView().getProjectPane().setBackground(nc);
					KodoSplitPaneUI ui = (KodoSplitPaneUI)secondSplitPane.getUI();
					ui.setDividerColor(nc);
				    AppPreferences.background = nc.getRGB();
					HTMLFormat.setStyles();
					AIResource gpt = getResourceView().getAIResource();
					gpt.setStyle();
				}
			} 
		);

        // Same as the red slider, for the blue channel.
        final JSlider sliderBlue = new JSlider(JSlider.HORIZONTAL, 0, 255, new Color(AppPreferences.background).getBlue());
        sliderBlue.setOpaque(false);
        sliderBlue.setPreferredSize(new Dimension(50, (int)slider.getPreferredSize().getHeight()));
        sliderBlue.setMaximumSize(new Dimension(50, (int)slider.getPreferredSize().getHeight()));
        sliderBlue.addChangeListener
		(
			new ChangeListener()
			{
		    	public void stateChanged(ChangeEvent e)
		    	{
			    	JSlider slider = (JSlider) e.getSource();
			    	int nv = slider.getValue();
			    	Color c = getTargetPane().getBackground();
			    	int r = c.getRed();
			    	int g = c.getGreen();
			    	int b = nv;
			    	Color nc = new Color(r, g, b);
			    	getTargetPane().setBackground(nc);
			    	getProjectView().getProjectPane().setBackground(nc);
					KodoSplitPaneUI ui = (KodoSplitPaneUI)secondSplitPane.getUI();
					ui.setDividerColor(nc);
			    	AppPreferences.background = nc.getRGB();
					HTMLFormat.setStyles();
					AIResource gpt = getResourceView().getAIResource();
					gpt.setStyle();
		    	} 
			}
		);

  		// The labels come from the localized bundle for the user's locale; only their position,
  		// not their text, is used to pick the segmentation mode.
  		String[] type = { 
  			ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SENTENCES"), 
  			ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PARAGRAPHS"), 
  			ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DON'T BREAK TEXT")
  		};
   		comboBreak = new JComboBox(type);
		// A stored value that matches none of the three Options constants leaves the combo on its
		// first entry.
		if (AppPreferences.segmentation.equals(Options.sentenceSeg))
			comboBreak.setSelectedIndex(0);
		else if (AppPreferences.segmentation.equals(Options.paragraphSeg))
			comboBreak.setSelectedIndex(1);
		else if (AppPreferences.segmentation.equals(Options.noSegmentation))
			comboBreak.setSelectedIndex(2);
   		comboBreak.addItemListener(new java.awt.event.ItemListener() {
    	    @Override
    		public void itemStateChanged(java.awt.event.ItemEvent e) {
    		    if (e.getStateChange() == ItemEvent.SELECTED) {
    		        Object item = e.getItem();
    		        // The label stored first is always overwritten by the index mapping below, so
    		        // only Options constants end up in the preference.
    		        AppPreferences.segmentation = (String)item;
    		        int ts = comboBreak.getSelectedIndex();
    		        if (ts == 0)
    					AppPreferences.segmentation = Options.sentenceSeg;
    		        else if (ts == 1)
    					AppPreferences.segmentation = Options.paragraphSeg;
    		        else if (ts == 2)
    					AppPreferences.segmentation = Options.noSegmentation;
    		    }
    	    }
	    });
   		// The selected index is saved as chatGPTAction, where 0 means manual prompt, 1 automatic
   		// and 2 automatic on selection.
   		String[] actions = new String[3];
		actions[0] = "Manual prompt";
		actions[1] = "Automatic prompt";
		actions[2] = "Automatic on selection";
   		comboAction = new JComboBox(actions);
		if (AppPreferences.chatGPTAction < actions.length) 
			comboAction.setSelectedIndex(AppPreferences.chatGPTAction);
   		comboAction.addItemListener(new java.awt.event.ItemListener() {
    	    @Override
    		public void itemStateChanged(java.awt.event.ItemEvent e) {
    		    if (e.getStateChange() == ItemEvent.SELECTED) {
    		        int i = comboAction.getSelectedIndex();
    		        AppPreferences.chatGPTAction = i;
    		    }
    	    }
	    });
   		// Index 1, input by selection, registers native mouse listeners on the clipboard handler;
   		// index 0 removes them. Messages are then rebuilt.
   		String[] input = new String[2];
		input[0] = "Input by copy";
		input[1] = "Input by selection";
   		comboInput = new JComboBox(input);
		if (AppPreferences.inputMethod < input.length) 
			comboInput.setSelectedIndex(AppPreferences.inputMethod);
		comboInput.addItemListener(new java.awt.event.ItemListener() {
    	    @Override
    		public void itemStateChanged(java.awt.event.ItemEvent e) {
    		    if (e.getStateChange() == ItemEvent.SELECTED) {
    		        AppPreferences.inputMethod = comboInput.getSelectedIndex();
    		        if (AppPreferences.inputMethod == 1)
    		        	getResourceView().getClipboardHandler().addNativeMouseListeners(); 
    		        else
    		        	getResourceView().getClipboardHandler().removeNativeMouseListeners();
    		        Messages.setMessages();
    		    }
    	    }
	    });
        // The index 0..3 is stored in speakTTS, where 3 means no speech.
        String[] sp = {"Speak input", "Speak output", "Speak selection", "Don't speak"};
   		comboSpeak = new JComboBox(sp);
		if (AppPreferences.speakTTS < sp.length) 
			comboSpeak.setSelectedIndex(AppPreferences.speakTTS);
		comboSpeak.addItemListener(new java.awt.event.ItemListener() {
    	    @Override
    		public void itemStateChanged(java.awt.event.ItemEvent e) {
    		    if (e.getStateChange() == ItemEvent.SELECTED) {
    		        AppPreferences.speakTTS = comboSpeak.getSelectedIndex();
    		    }
    	    }
	    });
   		// Checking the box switches the AI prompt buttons into edit view and shows the languages;
   		// unchecking resets them and returns them to work view.
   		editPromptsBox = new JCheckBox("Edit prompts");
		editPromptsBox.setHorizontalAlignment(SwingConstants.CENTER);
		editPromptsBox.addItemListener(new java.awt.event.ItemListener() {
    	    @Override
    		public void itemStateChanged(java.awt.event.ItemEvent e) {
    		    if (e.getStateChange() == ItemEvent.SELECTED) {
    		        getResourceView().getAIResource().setPromptButtonsEditView();
					getResourceView().getAIResource().showLanguages();
    		    } else {
    		        getResourceView().getAIResource().resetPromptButtons();
    		        getResourceView().getAIResource().setPromptButtonsWorkView();
    		    }
    	    }
	    });
		// Twenty components fill the 10 by 2 grid row by row: the four combos make two rows, then
		// seven label and slider rows, then the memory-limit button and the checkbox. Any addition
		// must keep the count equal to rows × 2.
		southPanel2.add(comboAction);
		southPanel2.add(comboBreak);
		southPanel2.add(comboInput);
		southPanel2.add(comboSpeak);
        JLabel bl = new JLabel("Auto scroll:");
        bl.setHorizontalAlignment(SwingConstants.RIGHT);
    	southPanel2.add(bl);
    	southPanel2.add(sliderScrollSpeed);
        bl = new JLabel("Auto flash:");
        bl.setHorizontalAlignment(SwingConstants.RIGHT);
    	southPanel2.add(bl);
    	southPanel2.add(sliderFlashSpeed);
        bl = new JLabel("Learn text:");
        bl.setHorizontalAlignment(SwingConstants.RIGHT);
    	southPanel2.add(bl);
    	southPanel2.add(slider);
        bl = new JLabel("Test text:");
        bl.setHorizontalAlignment(SwingConstants.RIGHT);
    	southPanel2.add(bl);
    	southPanel2.add(slider2);
        bl = new JLabel("Red:");
        bl.setHorizontalAlignment(SwingConstants.RIGHT);
    	southPanel2.add(bl);
    	southPanel2.add(sliderRed);
        bl = new JLabel("Green:");
        bl.setHorizontalAlignment(SwingConstants.RIGHT);
    	southPanel2.add(bl);
    	southPanel2.add(sliderGreen);
        bl = new JLabel("Blue:");
        bl.setHorizontalAlignment(SwingConstants.RIGHT);
    	southPanel2.add(bl);
    	southPanel2.add(sliderBlue);
		if (memoryLimitButton == null) {
			memoryLimitButton = new JButton("Memory limit: " + AppPreferences.memoryLimit);
			memoryLimitButton.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
				{
					// Cancelling returns null and changes nothing; only values above 0 are stored
					// and shown on the button.
					String s = JOptionPane.showInputDialog(optionsDialog, "Memory limit for new phrases:", Integer.toString(AppPreferences.memoryLimit));
					if (s != null) {
						int i;
						try {
							i = Integer.parseInt(s);
						} catch (NumberFormatException ex) {
							return;
						}
						if (i > 0) {
							AppPreferences.memoryLimit = i;
							memoryLimitButton.setText("Memory limit: " + s);
						}
					}
				}
			});
		}
		southPanel2.add(memoryLimitButton);
		southPanel2.add(editPromptsBox);
		// Twelve components fill the 6 by 2 grid, each row a swap button followed by its combo.
		southPanel.add(langPairButton);
		southPanel.add(comboLang1);
		southPanel.add(langPairButton2);
		southPanel.add(comboLang2);
		southPanel.add(langPairButton3);
		southPanel.add(comboLang3);
		southPanel.add(langPairButton4);
		southPanel.add(comboLang4);
		southPanel.add(langPairButton5);
		southPanel.add(comboLang5);
		southPanel.add(langPairButton6);
		southPanel.add(comboLang6);
        UITools.makeCompactGrid(southPanel, 6, 2, 0, 0, 5, 5);
        UITools.makeCompactGrid(southPanel2, 10, 2, 0, 0, 5, 5);

	    // Always-on-top, position and size are applied before the frame is shown.
	    setAlwaysOnTop(AppPreferences.alwaysOnTop);
		//Position window on desktop
	    setUISizePositions(AppPreferences.posX, AppPreferences.posY, AppPreferences.width, AppPreferences.heigth);
	    setVisible(true);
	    // The divider is set after the pending layout events, once the frame is visible. A saved
	    // value of -1 means no position was stored, and passing -1 leaves the position to the
	    // split pane's UI.
	    SwingUtilities.invokeLater(() -> {
		if (secondSplitPane != null) {
		    if (AppPreferences.divider != -1)
			secondSplitPane.setDividerLocation(AppPreferences.divider);
		    else
			secondSplitPane.setDividerLocation(-1);
		}
	    });
	}
    
    /*
     * Builds the main application window: a frame with six language combo boxes, an edit-prompts check
     * box and a menu model whose listeners write straight into the static AppPreferences fields or
     * call the project, session, theme and font handlers. setMainMenuBar creates the View, Session,
     * Test and Help menus and a new empty menu bar each time it runs. The colour and background-image
     * handlers find the focused text component and use its "type" client property to decide which
     * preference fields to read and write, then push the new value into the live panes. The image
     * handler moves from the Swing thread to the JavaFX thread for the file dialog and back to Swing
     * to apply the choice, and falls back to a Swing chooser when JavaFX is not ready.
     */

    /**
     * Returns the current selection at call time, so callers see whatever the user picked most
     * recently.
     */
    public String getFirstLanguage() {
        return (String) comboLang1.getSelectedItem();
    }

    public String getSecondLanguage() {
        return (String) comboLang2.getSelectedItem();
    }

    public String getThirdLanguage() {
        return (String) comboLang3.getSelectedItem();
    }

    public String getFourthLanguage() {
        return (String) comboLang4.getSelectedItem();
    }

    public String getFifthLanguage() {
        return (String) comboLang5.getSelectedItem();
    }

    public String getSixthLanguage() {
        return (String) comboLang6.getSelectedItem();
    }

    /**
     * True only while the box is checked at the moment of the call.
     */
    public boolean promptsInEditMode() {
        return editPromptsBox.isSelected();
    }

    /**
     * Walks the component tree depth first and sets every JSplitPane divider to width zero;
     * because a JSplitPane is also a Container, its children are searched too, so nested split
     * panes are hidden as well. An empty array does nothing, and a null element fails both
     * instanceof checks and is skipped.
     */
    private void setDividerInvisible(Component[] comp) {
        for (int i = 0; i < comp.length; i++) {
            Component component = comp[i];
            if (component instanceof JSplitPane) {
                JSplitPane split = (JSplitPane) component;
                split.setDividerSize(0);
            }
            if (component instanceof Container) {
                Container cont = (Container) component;
                Component compp[] = cont.getComponents();
                this.setDividerInvisible(compp);
            }

        }

    }

    /**
     * Builds each menu item, attaches its listener and groups the items into menu fields; labels
     * come from the linguist/Bundle resource bundle for the user's locale, so a missing key throws
     * MissingResourceException while the menus are being built.
     */
    private void setMainMenuBar() {
        // The button group lets at most one theme item be checked at a time.
        ButtonGroup themesbuttonGroup = new ButtonGroup();
        JRadioButtonMenuItem menuItemDarkTheme = new JRadioButtonMenuItem();
        // If theme is neither "Dark" nor "Bright", neither radio item starts selected.
        if (AppPreferences.theme.equals("Dark")) {
            menuItemDarkTheme.setSelected(true);
        }
        menuItemDarkTheme.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DARK"));
        menuItemDarkTheme.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                menuItemDarkThemeColor_actionPerformed(e);
            }
        });
        JRadioButtonMenuItem menuItemBrightTheme = new JRadioButtonMenuItem();
        if (AppPreferences.theme.equals("Bright")) {
            menuItemBrightTheme.setSelected(true);
        }
        menuItemBrightTheme.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("BRIGHT"));
        menuItemBrightTheme.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                menuItemBrightThemeColor_actionPerformed(e);
            }
        });
        themesbuttonGroup.add(menuItemDarkTheme);
        themesbuttonGroup.add(menuItemBrightTheme);
        JMenuItem fontMenu = new JMenuItem();
        fontMenu.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FONT"));
        fontMenu.setName("MenuViewFontCurrentTargetSegment");
        fontMenu.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The font handler receives -1 as its second argument from this item.
                menuItemFont_actionPerformed(e, -1);
            }
        });

        JCheckBoxMenuItem transparentBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSPARENT"));
        transparentBox.setSelected(AppPreferences.transparent);
        transparentBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // The flag is stored before MainClass.restart runs, so the new value is already in
                // place when the restart happens.
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.transparent = true;
                } else {
                    AppPreferences.transparent = false;
                }
                MainClass.restart();
            }
        });

        JCheckBoxMenuItem clickToHideItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
                .getString("CLICK TO HIDE"));
        clickToHideItem.setSelected(AppPreferences.clickToHide);
        // Only the preference flag changes here; nothing in this file acts on it immediately.
        clickToHideItem.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.clickToHide = true;
                } else {
                    AppPreferences.clickToHide = false;
                }
            }
        });

        JCheckBoxMenuItem alwaysOnTopBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
                .getString("STAY ALWAYS ON TOP"));
        alwaysOnTopBox.setSelected(AppPreferences.alwaysOnTop);
        alwaysOnTopBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Unlike transparency, this change is applied to the frame at once and needs no
                // restart.
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.alwaysOnTop = true;
                } else {
                    AppPreferences.alwaysOnTop = false;
                }
                MainView.this.setAlwaysOnTop(AppPreferences.alwaysOnTop);
            }
        });
        // The View menu order is the three toggles, a separator, then the two theme items and the
        // font item.
        menuView = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("VIEW"));
        menuView.add(clickToHideItem);
        menuView.add(transparentBox);
        menuView.add(alwaysOnTopBox);
        menuView.addSeparator();
        menuView.add(menuItemDarkTheme);
        menuView.add(menuItemBrightTheme);
        menuView.add(fontMenu);

        menuSession = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SESSION"));
        newSessionItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NEW SESSION"));
        // A shortcut is attached only when KeyPreferences yields a stroke for this key; with null
        // the item has no accelerator.
        KeyStroke ks = KeyPreferences.getKeyStroke("k46");
        if (ks != null) {
            newSessionItem.setAccelerator(ks);
        }
        newSessionItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                newSession();
            }
        });

        // The trailing "..." added to the label marks items that go on to open a dialog.
        openSessionItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OPEN SESSION")
                + "...");
        openSessionItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                openSession();
            }
        });

        saveSessionItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SAVE SESSION")
                + "...");
        saveSessionItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                saveSession();
            }
        });

        JMenuItem activationTestItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString(
                "ACTIVATION TEST"));
        activationTestItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The three test items differ only in the number passed to newTest: 1 from the
                // activation item, 2 from evaluation and 3 from recognition.
                getProjectView().getProject().newTest(1);
            }
        });
        JMenuItem evalTestItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
                .getString("EVALUATION TEST"));
        evalTestItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                getProjectView().getProject().newTest(2);
            }
        });
        JMenuItem recognitionTestItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
                .getString("RECOGNITION TEST"));
        recognitionTestItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                getProjectView().getProject().newTest(3);
            }
        });
        JMenuItem removeCorrectAnswersItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString(
                "REMOVE CORRECT ANSWERS"));
        removeCorrectAnswersItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Acts on the current project from getProjectView, the same object the test items
                // use.
                getProjectView().getProject().removeCorrectAnswers();
            }
        });
        menuTest = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TEST"));
        menuTest.add(activationTestItem);
        menuTest.add(evalTestItem);
        menuTest.add(recognitionTestItem);
        menuTest.addSeparator();
        menuTest.add(removeCorrectAnswersItem);

        clipboardTargetSegment = new JCheckBoxMenuItem();
        clipboardTargetSegment.setSelected(AppPreferences.clipboardTargetSegment);
        clipboardTargetSegment.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString(
                "COPY TARGET SEGMENTS TO CLIPBOARD"));
        clipboardTargetSegment.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                // The local flag simply mirrors whether the item is now selected, so the
                // preference always matches the check box.
                boolean sensitive;
                if (state == ItemEvent.SELECTED) {
                    sensitive = true;
                } else {
                    sensitive = false;
                }

                AppPreferences.clipboardTargetSegment = sensitive;
            }
        });

        menuSession.add(newSessionItem);
        menuSession.add(openSessionItem);
        menuSession.add(saveSessionItem);
        // Settings and Exit are added only when operatingSystem is not 1; otherwise the Session
        // menu holds just the new, open and save items and menuExitItem stays null.
        if (AppPreferences.operatingSystem != 1) {
            JMenuItem menuOptions = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
                    .getString("SETTINGS") + "...") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Opens the options with a null first argument and 0 as the second.
                    MainView.this.showOptions(null, 0);
                }
            });
            menuOptions.setName("MenuEditOptions");
            menuSession.add(menuOptions);

            menuSession.addSeparator();

            menuExitItem = new JMenuItem();
            menuExitItem.setName("MenuProjectExit");
            menuExitItem.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EXIT"));

            menuExitItem.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Posting WINDOW_CLOSING, instead of disposing directly, sends Exit through
                    // the same close handling and window listeners as the window's own close
                    // button.
                    MainView.this.dispatchEvent(new WindowEvent(MainView.this, WindowEvent.WINDOW_CLOSING));
                }
            });
            menuSession.add(menuExitItem);
        }
        menuHelp = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("HELP"));
        JMenuItem menuItemContent = new JMenuItem();
        menuItemContent.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("GETTING STARTED"));
        menuItemContent.setName("MenuHelpContents");
        menuItemContent.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A malformed URI is only logged at SEVERE; the user sees no dialog.
                try {
                    String s = "https://www.product.example/getting-started";
                    URI uri = new URI(s);
                    MainView.this.getResourceView();
                    // browse is called statically on ResourceView; the value returned by
                    // getResourceView just above is not used.
                    ResourceView.browse(uri);
                } catch (URISyntaxException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        JMenuItem menuItemPurchase = new JMenuItem();
        String purchaseLabel = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PURCHASE LICENSE");
        // The purchase item is shown in bold whenever the last license check result is anything
        // other than "full".
        if (!AppPreferences.lastLicenseCheckResult.equals("full")) {
            menuItemPurchase.setFont(menuHelp.getFont().deriveFont(Font.BOLD));
        }
        menuItemPurchase.setText(purchaseLabel);
        menuItemPurchase.setName("MenuHelpPurchaseLicense");
        menuItemPurchase.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    URI uri = new URI(AppPreferences.purchase_url);
                    MainView.this.getResourceView();
                    ResourceView.browse(uri);
                } catch (URISyntaxException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        // This label is fixed text rather than a bundle lookup, so it is not localised like its
        // neighbours.
        JMenuItem menuItemActivate = new JMenuItem("Activate License");

        menuItemActivate.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                LicenseActivationUI dlg = new LicenseActivationUI(MainView.this, "Activate License");
                Dimension dlgSize = dlg.getPreferredSize();
                Dimension frmSize = MainView.this.getSize();
                Point loc = MainView.this.getLocationOnScreen();
                // Centres the dialog over the frame; for example an 800x600 frame at (100, 50) and
                // a 400x300 dialog give (200 + 100, 150 + 50) = (300, 200).
                dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                dlg.setVisible(true);
            }
        });

        menuHelp.add(menuItemContent);
        menuHelp.addSeparator();
        menuHelp.add(menuItemPurchase);
        menuHelp.add(menuItemActivate);

        // About is added under the same operatingSystem check as Settings and Exit.
        if (AppPreferences.operatingSystem != 1) {
            JMenuItem menuItemAbout = new JMenuItem();
            menuItemAbout.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ABOUT"));
            menuItemAbout.setName("MenuHelpAbout");
            menuItemAbout.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    MainView.this.showAbout();
                }
            });
            menuHelp.addSeparator();
            menuHelp.add(menuItemAbout);

        }

        menuBar = new JMenuBar();

        // With the Windows look and feel the bar lays out its menus left-aligned with a 5-pixel
        // horizontal gap and no vertical gap.
        if (AppPreferences.laf.equals("Windows")) {
            menuBar.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        }

        menuBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }

    /**
     * Offers a colour chooser seeded with the colour stored for the focused pane's type, then
     * saves the pick to the matching preference fields and applies it to the live panes. Types map
     * as follows: "project" reads pforeground, "langview" reads tforeground, "langview2" reads
     * tforeground2, and anything else, no type or no focused component reads foreground.
     */
    private void menuItemForeground_actionPerformed(ActionEvent e) {
        JTextComponent t = getFocusedTextComponent();
        Color foreground;
        if (t != null) {
            String type = (String) t.getClientProperty("type");
            if (type != null) {
                if (type.equals("project")) {
                    foreground = new Color(AppPreferences.pforeground);
                } else if (type.equals("langview")) {
                    foreground = new Color(AppPreferences.tforeground);
                } else if (type.equals("langview2")) {
                    foreground = new Color(AppPreferences.tforeground2);
                } else if (type.equals("memory")) {
                    foreground = new Color(AppPreferences.foreground);
                } else {
                    foreground = new Color(AppPreferences.foreground);
                }
            } else {
                foreground = new Color(AppPreferences.foreground);
            }
        } else {
            foreground = new Color(AppPreferences.foreground);
        }
        // showDialog returns null when the user cancels, and then no preference or pane changes;
        // only the repaint at the end runs.
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString(
                "FONT COLOR"), foreground);
        if (color != null) {
            // The focused component is looked up again after the modal dialog closes rather than
            // reusing t.
            JTextComponent tc = getFocusedTextComponent();
            String type = (String) tc.getClientProperty("type");
            if (type != null) {
                // Project and memory panes share one colour: both pforeground and foreground take
                // the same RGB, the HTML styles are rebuilt, and the colour is pushed through the
                // whole component tree.
                if (type.equals("project") || type.equals("memory")) {
                    AppPreferences.pforeground = color.getRGB();
                    AppPreferences.foreground = color.getRGB();
                    HTMLFormat.setStyles();
                    Component[] comps = MainView.this.getComponents();
                    setForegroundForTextPanes(comps, color);
                } else if (type.equals("langview") || type.equals("langview2")) {
                    // Either language view type recolours both the source and the target pane,
                    // whichever one had focus, and both tforeground fields take the same value.
                    AppPreferences.tforeground = color.getRGB();
                    AppPreferences.tforeground2 = color.getRGB();
                    JTextPane tpane = getSourcePane();
                    tpane.setCaretColor(color);
                    tpane.setForeground(color);
                    MutableAttributeSet attr = tpane.getInputAttributes();
                    StyleConstants.setForeground(attr, color);
                    StyledDocument doc = tpane.getStyledDocument();
                    // Merging (replace false) over the range 0 to the document length recolours
                    // all existing text while keeping its other character attributes; the input
                    // attributes also make newly typed text use the colour.
                    doc.setCharacterAttributes(0, doc.getLength(), attr, false);

                    JTextPane tpane2 = getTargetPane();
                    tpane2.setCaretColor(color);
                    tpane2.setForeground(color);
                    MutableAttributeSet attr2 = tpane2.getInputAttributes();
                    StyleConstants.setForeground(attr2, color);
                    StyledDocument doc2 = tpane2.getStyledDocument();
                    doc2.setCharacterAttributes(0, doc2.getLength(), attr2, false);
                }
            } else {
                // A component with no type is recoloured by itself, and its colour is stored in
                // the general foreground preference; a type other than the four named ones changes
                // nothing.
                tc.setCaretColor(color);
                tc.setForeground(color);
                if (tc instanceof JTextPane) {
                    JTextPane tpane = (JTextPane) tc;
                    MutableAttributeSet attr = tpane.getInputAttributes();
                    StyleConstants.setForeground(attr, color);
                    StyledDocument doc = tpane.getStyledDocument();
                    doc.setCharacterAttributes(0, doc.getLength(), attr, false);
                }
                AppPreferences.foreground = color.getRGB();
            }
        }
        // Runs even when the chooser was cancelled.
        MainView.this.repaint();
    }

    /**
     * Lets the user pick an image file and makes it the background for all pane types; nothing
     * happens unless some text component has focus, though its type is not used further.
     */
    void menuItemBackgroundIm_actionPerformed(ActionEvent e) {
        JTextComponent tcomp = getFocusedTextComponent();
        if (tcomp != null) {
            // When JavaFX is ready the native FileChooser is used, which must run on the JavaFX
            // thread, so the dialog is posted there with Platform.runLater.
            if (AppPreferences.isJavaFXReady()) {
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            FileChooser fileChooser = new FileChooser();
                            File f = new File(AppPreferences.backgroundPath);
                            // The stored background path becomes the initial folder only when it
                            // is a readable directory; otherwise the chooser opens in its default
                            // place.
                            if (f.isDirectory() && f.canRead()) {
                                fileChooser.setInitialDirectory(f);
                            }
                            fileChooser.setTitle(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE IMAGE FILE"));
                            // With no owner window the dialog is not tied to this frame; a
                            // cancelled dialog returns null and leaves everything unchanged.
                            File file = fileChooser.showOpenDialog(null);
                            if (file != null) {
                                // Applying the choice touches Swing components, so the work is
                                // handed back to the Swing event thread.
                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {
                                        String imPath = file.getPath();
                                        HTMLFormat.setStyles();
                                        // All three image preferences receive the same path, so
                                        // the project and both language views share one background
                                        // image.
                                        AppPreferences.tBackgroundIm = imPath;
                                        AppPreferences.tBackgroundIm2 = imPath;
                                        AppPreferences.pBackgroundIm = imPath;
                                        try {
                                            URL url = file.toURI().toURL();
                                            // When alpha is -1 each text pane gets the image
                                            // itself; any other value puts it on the main panel
                                            // instead and repaints that panel.
                                            if (AppPreferences.alpha == -1) {
                                                Component[] comps = MainView.this.getComponents();
                                                MainView.this.setTextPanesImageBackground(comps, url);
                                            } else {
                                                mainPanel.setImage(url);
                                                mainPanel.repaint();
                                            }
                                        } catch (Exception ex) {
                                            // A failure here is only printed to the error stream;
                                            // the paths already stored above stay changed.
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            // Any error from the JavaFX dialog is caught and its message shown in
                            // a dialog on the Swing thread, which is where JOptionPane has to run;
                            // the message may be null.
                            String s = ex.getMessage();
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(MainView.this, s);
                                }
                            });
                        }
                    }
                });

            } else {
                // Without JavaFX a Swing chooser runs modally on the calling thread; if
                // backgroundPath is null it opens in the user's default directory.
                JFileChooser jch = new JFileChooser(AppPreferences.backgroundPath);
                jch.setDialogTitle(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE IMAGE FILE"));
                // Zero is JFileChooser.APPROVE_OPTION, so cancelling or an error skips the whole
                // update.
                if (JFileChooser.APPROVE_OPTION == jch.showOpenDialog(this)) {
                    File file = jch.getSelectedFile();
                    String imPath = file.getPath();
                    HTMLFormat.setStyles();
                    AppPreferences.tBackgroundIm = imPath;
                    AppPreferences.tBackgroundIm2 = imPath;
                    AppPreferences.pBackgroundIm = imPath;
                    try {
                        // From here on the steps match the JavaFX branch, including alpha deciding
                        // whether the panes or the main panel get the image.
                        URL url = file.toURI().toURL();
                        if (AppPreferences.alpha == -1) {
                            Component[] comps = MainView.this.getComponents();
                            setTextPanesImageBackground(comps, url);
                        } else {
                            mainPanel.setImage(url);
                            mainPanel.repaint();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
    }


    /*
     * Handlers for the color menus of the main window, plus a helper that starts loading a background
     * image. Each handler opens a JColorChooser seeded with the color currently stored in a static
     * AppPreferences field, stores the chosen RGB value back into that field, and then refreshes what
     * depends on it: HTMLFormat styles, named text styles, or the backgrounds of the tab, source,
     * target and project views. JColorChooser.showDialog returns null when the user cancels, so every
     * handler stores nothing in that case but still repaints the frame. AppPreferences.backGrid and
     * AppPreferences.alpha together pick between an opaque path and a translucent path in which the
     * same RGB is given the stored alpha. Some settings are only stored, and a dialog tells the user
     * to restart before they take effect.
     */


    // >>> THE 'COLOR' MENUS<<<

    /**
     * The view is given a color with alpha 0, so it paints nothing of its own and whatever the
     * ScrollPaneWatermark viewport paints behind it stays visible. The viewport and URL are then
     * handed to a BackgroundLoader on a new thread, so the caller returns at once instead of
     * waiting for the image.
     */
    public void setBackgroudImage(URL url, ScrollPaneWatermark vp) {
        vp.getView().setBackground(new Color(0, 0, 0, 0));
        new Thread(new BackgroundLoader(vp, url)).start();
    }

    /**
     * Set background color for focused text component
     *
     * @param e
     */
    private void menuItemBackground_actionPerformed(ActionEvent e) {
        //Find focus
        JTextComponent t = this.getFocusedTextComponent();
        // The dialog starts from the stored window background, and its title comes from the
        // "linguist/Bundle" resource bundle in the user's locale.
        Color background = new Color(AppPreferences.background);
        //Choose background color
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("BACKGROUND COLOR"), background);
        // Null means the dialog was cancelled, so no preference is stored and no component is
        // changed; the repaint at the end still runs.
        if (color != null) {
            if (t != null) {
                // The focused component is assumed to sit directly in a JViewport. If that
                // viewport is a ScrollPaneWatermark, it is swapped for a plain JViewport in the
                // same scroll pane so the image no longer covers the new solid color.
                // setOpaque(true) makes the component paint its own background from now on.
                JViewport vp = (JViewport) t.getParent();
                if (vp instanceof ScrollPaneWatermark) {
                    JScrollPane scroll = (JScrollPane) vp.getParent();
                    JViewport nvp = new JViewport();
                    nvp.setView(t);
                    scroll.setViewport(nvp);
                    t.setOpaque(true);
                }
            }
            // With backGrid off, the new value is stored before HTMLFormat.setStyles runs, so the
            // styles are rebuilt with the new color already in place.
            if (!AppPreferences.backGrid) {
                //Set background color
                AppPreferences.background = color.getRGB();
                HTMLFormat.setStyles();
                //Set background of components
                Component[] comps = this.getComponents();
                // Receives the frame's top-level components together with the chosen color.
                this.setBackgroundForTextPanes(comps, color);
                AppPreferences.background = color.getRGB();
                HTMLFormat.setStyles();
                // An alpha other than -1 selects the translucent path: the stored RGB is kept and
                // the alpha channel is replaced. For example, a chosen color (200, 220, 240) with
                // alpha 128 becomes Color(200, 220, 240, 128).
                if (AppPreferences.alpha != -1) {
                    Color c = new Color(AppPreferences.background);
                    Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                    this.getTabView().setBackground(c2);
                } else {
                    this.getTabView().setBackground(new Color(AppPreferences.background));
                }
            } else {
                // With backGrid on, the tab view always gets the opaque color and alpha is not
                // consulted.
                AppPreferences.background = color.getRGB();
                HTMLFormat.setStyles();
                this.getTabView().setBackground(new Color(AppPreferences.background));
            }
        }
        this.repaint();
    }

    /**
     * Set background color for focused text component
     *
     * @param e
     */
    private void menuItemEditorBackground_actionPerformed(ActionEvent e) {
        //Find focus
        JTextComponent t = this.getFocusedTextComponent();
        // The starting color depends on the focused component's "type" client property. Only
        // "langview2" starts from tbackground2; "langview", any other type, a missing property or
        // no focused component all start from tbackground.
        Color background;
        if (t != null) {
            String type = (String) t.getClientProperty("type");
            if (type != null) {
                if (type.equals("langview")) {
                    background = new Color(AppPreferences.tbackground);
                } else if (type.equals("langview2")) {
                    background = new Color(AppPreferences.tbackground2);
                } else {
                    background = new Color(AppPreferences.tbackground);
                }
            } else {
                background = new Color(AppPreferences.tbackground);
            }
        } else {
            background = new Color(AppPreferences.tbackground);
        }
        //Choose background color
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("BACKGROUND COLOR"), background);
        if (color != null) {
            // Same viewport swap as in the window-background handler: a watermark viewport around
            // the focused editor is replaced by a plain one, and the editor is made opaque.
            if (t != null) {
                JViewport vp = (JViewport) t.getParent();
                if (vp instanceof ScrollPaneWatermark) {
                    JScrollPane scroll = (JScrollPane) vp.getParent();
                    JViewport nvp = new JViewport();
                    nvp.setView(t);
                    scroll.setViewport(nvp);
                    t.setOpaque(true);
                }
            }
            if (!AppPreferences.backGrid) {
                // The type is read again here, and t may be null when nothing had focus; in that
                // case the type is null and the branch that recolors both panes is taken.
                String type = t != null ? (String) t.getClientProperty("type") : null;
                if (type != null) {
                    // A "langview2" editor changes only the source side: tbackground2 is stored,
                    // and the source pane, plus the source view when an alpha is active, are
                    // recolored. HTMLFormat.setStyles is not called on this path.
                    if (type.equals("langview2")) {
                        AppPreferences.tbackground2 = color.getRGB();
                        if (AppPreferences.alpha != -1) {
                            Color c = new Color(AppPreferences.tbackground2);
                            Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                            this.getSourceView().setBackground(c2);
                            this.getSourcePane().setBackground(c);
                        } else {
                            this.getSourcePane().setBackground(new Color(AppPreferences.tbackground2));
                        }
                    } else {
                        // Any other type recolors the target side first and then stores the same
                        // color as tbackground2 and recolors the source side, so both editors end
                        // up with the one chosen color.
                        AppPreferences.tbackground = color.getRGB();
                        HTMLFormat.setStyles();
                        if (AppPreferences.alpha != -1) {
                            Color c = new Color(AppPreferences.tbackground);
                            Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                            this.getTargetView().setBackground(c2);
                            // The pane gets the opaque color c, while the view around it and the
                            // toolbars panel get the translucent c2.
                            this.getTargetPane().setBackground(c);
                            toolbars.setBackground(c2);
                        } else {
                            this.getTargetPane().setBackground(new Color(AppPreferences.tbackground));
                        }
                        AppPreferences.tbackground2 = color.getRGB();
                        if (AppPreferences.alpha != -1) {
                            Color c = new Color(AppPreferences.tbackground2);
                            Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                            this.getSourceView().setBackground(c2);
                            this.getSourcePane().setBackground(c);
                        } else {
                            this.getSourcePane().setBackground(new Color(AppPreferences.tbackground2));
                        }
                    }
                } else {
                    // With no type the steps match the branch above: target side first, then the
                    // source side with the same color.
                    AppPreferences.tbackground = color.getRGB();
                    HTMLFormat.setStyles();
                    if (AppPreferences.alpha != -1) {
                        Color c = new Color(AppPreferences.tbackground);
                        Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                        this.getTargetView().setBackground(c2);
                        this.getTargetPane().setBackground(c);
                        toolbars.setBackground(c2);
                    } else {
                        this.getTargetPane().setBackground(new Color(AppPreferences.tbackground));
                    }
                    AppPreferences.tbackground2 = color.getRGB();
                    if (AppPreferences.alpha != -1) {
                        Color c = new Color(AppPreferences.tbackground2);
                        Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                        this.getSourceView().setBackground(c2);
                        this.getSourcePane().setBackground(c);
                    } else {
                        this.getSourcePane().setBackground(new Color(AppPreferences.tbackground2));
                    }
                }
            } else {
                // With backGrid on, both editor preferences receive the same RGB and both views
                // are set opaque, whatever the alpha value.
                AppPreferences.tbackground = color.getRGB();
                AppPreferences.tbackground2 = color.getRGB();
                HTMLFormat.setStyles();
                this.getSourceView().setBackground(new Color(AppPreferences.tbackground2));
                this.getTargetView().setBackground(new Color(AppPreferences.tbackground));
            }
        }
        this.repaint();

    }

    /**
     * Set background color for the project grid
     *
     * @param e
     */
    private void menuItemGridBackground_actionPerformed(ActionEvent e) {
        // The grid color is stored in pbackground and styles are rebuilt before any component is
        // touched.
        Color background = new Color(AppPreferences.pbackground);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("GRID BACKGROUND"), background);
        if (color != null) {
            if (!AppPreferences.backGrid) {
                AppPreferences.pbackground = color.getRGB();
                HTMLFormat.setStyles();
                // When an alpha is active, only the project view gets the translucent color.
                // Without alpha, both the view and its inner project pane get the opaque color.
                if (AppPreferences.alpha != -1) {
                    Color c = new Color(AppPreferences.pbackground);
                    Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                    this.getProjectView().setBackground(c2);
                } else {
                    this.getProjectView().setBackground(new Color(AppPreferences.pbackground));
                    this.getProjectView().getProjectPane().setBackground(new Color(AppPreferences.pbackground));
                }
            } else {
                // With backGrid on, only the project view is recolored, opaque, whatever the alpha
                // value.
                AppPreferences.pbackground = color.getRGB();
                HTMLFormat.setStyles();
                this.getProjectView().setBackground(new Color(AppPreferences.pbackground));
            }

        }
        this.repaint();
    }

    /**
     * Set selection color
     *
     * @param e
     */
    private void menuItemSelection_actionPerformed(ActionEvent e) {
        // The new selection color is stored, and the focused text component, if there is one, is
        // the only component updated directly here.
        Color selection = new Color(AppPreferences.selection);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SELECTION COLOR"), selection);
        if (color != null) {
            AppPreferences.selection = color.getRGB();
            //Set selection color for focused text component
            JTextComponent tc = this.getFocusedTextComponent();
            if (tc != null) {
                tc.setSelectionColor(color);
            }
        }
        this.repaint();

    }

    /**
     * Set segment color
     *
     * @param e
     */
    private void menuItemSegment_actionPerformed(ActionEvent e) {
        // Only the stored segment color changes; no component or style is updated here apart from
        // the repaint.
        Color segment = new Color(AppPreferences.segment);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT COLOR"), segment);
        if (color != null) {
            AppPreferences.segment = color.getRGB();
        }
        this.repaint();
    }

    /**
     * Set start mark color
     *
     * @param e
     */
    private void menuItemHighlight_actionPerformed(ActionEvent e) {
        // After the highlight color is stored, HTMLFormat.setStartMarkSpan is called so the
        // start-mark markup is built with the new value.
        Color highlight = new Color(AppPreferences.highlightColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT COLOR"), highlight);
        if (color != null) {
            AppPreferences.highlightColor = color.getRGB();
            HTMLFormat.setStartMarkSpan();
        }
        this.repaint();
    }

    /**
     * Set color for placeables
     *
     * @param e
     */
    private void menuItemPlaceables_actionPerformed(ActionEvent e) {
        Color place = new Color(AppPreferences.placeablesColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NON-TRANSLATABLE FRAGMENTS COLOR"), place);
        if (color != null) {
            AppPreferences.placeablesColor = color.getRGB();
        }
        this.repaint();
    }

    public void changeColorForResource(int resource) {
        int oldColor = 0;
        Color c = new Color(oldColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TAG COLOR"), c);
        if (color != null) {
            color.getRGB();
        }
        this.repaint();
    }

    /**
     * Set color for tags
     *
     * @param e
     */
    private void menuItemTag_actionPerformed(ActionEvent e) {
        // Only the stored tag color changes; nothing else is refreshed here apart from the
        // repaint.
        Color tag = new Color(AppPreferences.tagColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TAG COLOR"), tag);
        if (color != null) {
            AppPreferences.tagColor = color.getRGB();
        }
        this.repaint();
    }

    /**
     * Besides storing the value and rebuilding the HTML styles, this sets the background of the
     * source pane's "Terms" style, so text already using that style changes without being
     * reinserted.
     */
    private void menuItemTermMatchColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColor2);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TERM MATCH COLOR"), match);
        if (color != null) {
            AppPreferences.matchColor2 = color.getRGB();
            HTMLFormat.setStyles();
            StyleConstants.setBackground(this.getSourcePane().getStyle("Terms"), color);
        }
        this.repaint();
    }

    /**
     * Same pattern as the term match handler, but for the background of the source pane's
     * "Phrases" style.
     */
    private void menuItemMatchColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SUBSEGMENT MATCH COLOR"), match);
        if (color != null) {
            AppPreferences.matchColor = color.getRGB();
            HTMLFormat.setStyles();
            StyleConstants.setBackground(this.getSourcePane().getStyle("Phrases"), color);
        }
        this.repaint();

    }

    /**
     * Sets the foreground of the "Phrases" style, so the text of subsegment matches changes while
     * their background stays as it was.
     */
    private void menuItemMatchFontColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColorFont);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SUBSEGMENT MATCH FONT COLOR"), match);
        if (color != null) {
            AppPreferences.matchColorFont = color.getRGB();
            HTMLFormat.setStyles();
            StyleConstants.setForeground(this.getSourcePane().getStyle("Phrases"), color);
        }
        this.repaint();
    }

    /**
     * Sets the foreground of the "Terms" style, the counterpart of the "Phrases" foreground
     * handler.
     */
    private void menuItemMatchFontColor2_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColorFont2);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TERM MATCH FONT COLOR"), match);
        if (color != null) {
            AppPreferences.matchColorFont2 = color.getRGB();
            HTMLFormat.setStyles();
            StyleConstants.setForeground(this.getSourcePane().getStyle("Terms"), color);
        }
        this.repaint();
    }

    /**
     * Only the stored value and the HTML styles are updated; no named style on the source pane is
     * touched.
     */
    private void menuItemNoMatchFontColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.noMatchColorFont);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NO SUBSEGMENT MATCH FONT COLOR"), match);
        if (color != null) {
            AppPreferences.noMatchColorFont = color.getRGB();
            HTMLFormat.setStyles();
        }
        this.repaint();
    }

    /**
     * The toolbar color is only stored; the message tells the user that a restart is needed before
     * it is used.
     */
    private void menuItemToolbarsColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.toolBarsBackground);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TOOLBARS COLOR"), match);
        if (color != null) {
            AppPreferences.toolBarsBackground = color.getRGB();
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        this.repaint();
    }

    /**
     * Like the toolbar handler: the value is stored and applied only after a restart.
     */
    private void menuItemSearchbarColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.searchBarBackground);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SEARCHBAR COLOR"), match);
        if (color != null) {
            AppPreferences.searchBarBackground = color.getRGB();
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        this.repaint();
    }

    /**
     * Stores the dashboard panel color; it takes effect only after a restart.
     */
    private void menuItemDashboardColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.dashboardBackgroundPanels);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DASHBOARD COLOR"), match);
        if (color != null) {
            AppPreferences.dashboardBackgroundPanels = color.getRGB();
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        this.repaint();
    }

    /**
     * Stores the icon color; it takes effect only after a restart.
     */
    private void menuItemIconsColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.iconsColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ICONS COLOR"), match);
        if (color != null) {
            AppPreferences.iconsColor = color.getRGB();
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        this.repaint();
    }

    /**
     * Stores the color for added text; it takes effect only after a restart.
     */
    private void menuItemAddedTextColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.trackingAddColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ADDED TEXT COLOR"), match);
        if (color != null) {
            AppPreferences.trackingAddColor = color.getRGB();
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        this.repaint();
    }

    /**
     * Stores the color for deleted text; it takes effect only after a restart.
     */
    private void menuItemDeletedTextColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.trackingDeleteColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DELETED TEXT COLOR"), match);
        if (color != null) {
            AppPreferences.trackingDeleteColor = color.getRGB();
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        this.repaint();
    }

    /**
     * Replaces the whole color scheme with fixed values and clears all three background image
     * paths. Setting alpha to -1 turns off every translucent branch in the handlers above, and
     * backGrid true sends the background handlers down their opaque paths. No component is
     * recolored here; the scheme is applied only after the restart the dialog asks for. The
     * toolbar color is copied from toolBarsBackgroundDefault instead of being a literal.
     */
    private void menuItemCafeTranThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = "";
        AppPreferences.tBackgroundIm = "";
        AppPreferences.tBackgroundIm2 = "";
        AppPreferences.background = -1;
        AppPreferences.pbackground = -1;
        AppPreferences.tbackground2 = -1;
        AppPreferences.tbackground = -1;
        AppPreferences.foreground = -16777216;
        AppPreferences.pforeground = -16777216;
        AppPreferences.tforeground = -16777216;
        AppPreferences.tforeground2 = -16777216;
        AppPreferences.reviewColor = -4144960;
        AppPreferences.linkColor = -16777063;
        AppPreferences.selection = -10040065;
        AppPreferences.segment = -3913276;
        AppPreferences.tagColor = -62456;
        AppPreferences.matchColor = -5177397;
        AppPreferences.matchColor2 = -8551;
        AppPreferences.matchColorFont = -16777216;
        AppPreferences.matchColorFont2 = -16777216;
        AppPreferences.noMatchColorFont = -3407872;
        AppPreferences.placeablesColor = -32769;
        AppPreferences.toolBarsBackground = AppPreferences.toolBarsBackgroundDefault;
        AppPreferences.searchBarBackground = -16747316;
        AppPreferences.backGrid = true;
        AppPreferences.alpha = -1;
        AppPreferences.theme = "Bright";
        AppPreferences.dashboardBackgroundPanels = -3159872;
        AppPreferences.iconsColor = -16748193;
        JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        this.repaint();
    }

    /**
     * Points all three background image paths at defBackground and gives the window, grid and both
     * editor backgrounds the same themeColor value, so a later handler that reads any of the four
     * starts from the same color. backGrid is set to true, so the background handlers take their
     * opaque paths and do not read the alpha stored here. As with the other theme, nothing is
     * applied before a restart.
     */
    private void menuItemTextureTheme_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = AppPreferences.defBackground;
        AppPreferences.tBackgroundIm = AppPreferences.defBackground;
        AppPreferences.tBackgroundIm2 = AppPreferences.defBackground;
        int themeColor = -15198184;
        AppPreferences.background = themeColor;
        AppPreferences.pbackground = themeColor;
        AppPreferences.tbackground = themeColor;
        AppPreferences.tbackground2 = themeColor;
        AppPreferences.foreground = -3355444;
        AppPreferences.pforeground = -3355444;
        AppPreferences.tforeground = -3355444;
        AppPreferences.tforeground2 = -3355444;
        AppPreferences.selection = -16744366;
        AppPreferences.linkColor = -256;
        AppPreferences.reviewColor = -12566464;
        AppPreferences.matchColor = -16744916;
        AppPreferences.matchColor2 = -8892160;
        AppPreferences.matchColorFont = -3355444;
        AppPreferences.matchColorFont2 = -3355444;
        AppPreferences.noMatchColorFont = -26729;
        AppPreferences.placeablesColor = -3913276;
        AppPreferences.toolBarsBackground = -14143183;
        AppPreferences.searchBarBackground = -13421773;
        AppPreferences.backGrid = true;
        AppPreferences.alpha = -1;
        AppPreferences.theme = "Dark_Image";
        AppPreferences.dashboardBackgroundPanels = -13422030;
        AppPreferences.iconsColor = -6698587;
        JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        this.repaint();
    }

    /*
     * Holds look-and-feel presets and the main window's layout helpers. Each theme handler writes a
     * full set of colour, image, grid and alpha values into static AppPreferences fields, so every
     * reader of those fields sees them. Each handler then shows a restart notice and repaints. The
     * current-tab lookups and printing start from the tab view's current window and unwrap a
     * JScrollPane to reach its text component. Progress bars for project actions and pre-translation
     * live in two lazily built strips that are attached when the first bar is requested and detached
     * when the last is removed, so every get call must be paired with its remove call.
     */

	/************** begin THEMES **************/
			
	private void menuItemTexture2Theme_actionPerformed(ActionEvent e) {
		// All three image paths point to the same texture under backgroundPath. Apart from alpha,
		// the toolbar, search bar and icon colours, and the theme name, every value matches the
		// White_Transparent preset below.
		AppPreferences.pBackgroundIm = AppPreferences.backgroundPath + "texture2.jpg";
		AppPreferences.tBackgroundIm = AppPreferences.backgroundPath + "texture2.jpg";
		AppPreferences.tBackgroundIm2 = AppPreferences.backgroundPath + "texture2.jpg";
		// A chained assignment runs right to left, so all four background fields receive the same
		// int.
		AppPreferences.pbackground = AppPreferences.tbackground = AppPreferences.tbackground2 = AppPreferences.background = Color.white.getRGB();
		AppPreferences.pforeground = AppPreferences.tforeground = AppPreferences.tforeground2 = AppPreferences.foreground = Color.black.getRGB();
		AppPreferences.selection = new Color(102,204,255).getRGB();
		AppPreferences.linkColor = new Color(0,0,153).getRGB();
		AppPreferences.reviewColor = new Color(192,192,192).getRGB();
		AppPreferences.matchColor = new Color(176, 255, 203).getRGB();
		AppPreferences.matchColor2 = new Color(255, 222, 153).getRGB();
		AppPreferences.matchColorFont = Color.black.getRGB();
		AppPreferences.matchColorFont2 = Color.black.getRGB();
		AppPreferences.noMatchColorFont = new Color(204,0,0).getRGB();
		AppPreferences.placeablesColor = new Color(196, 73, 196).getRGB();
		AppPreferences.toolBarsBackground = new Color(40, 49, 49).getRGB();
		AppPreferences.searchBarBackground = new Color(102, 102, 102).getRGB();
		AppPreferences.backGrid = true;
		// -1 is the value createJSplitPaneVisibleDivider tests to pick its first branch.
		AppPreferences.alpha = -1;
		AppPreferences.theme = "White_Image";
		AppPreferences.dashboardBackgroundPanels = new Color(207, 200, 192).getRGB();
		AppPreferences.iconsColor = Color.white.getRGB();
		// Only static preferences have changed at this point; no component is updated beyond the
		// repaint call. The message comes from the linguist/Bundle resource for the user's locale,
		// and getString throws MissingResourceException if the key is absent.
		JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
		repaint();
	}

	private void menuItemDarkThemeColor_actionPerformed(ActionEvent e) {
		// Clears all three image paths to the empty string. backGrid is not assigned in this
		// preset and keeps the previous theme's value.
		AppPreferences.pBackgroundIm = AppPreferences.tBackgroundIm = AppPreferences.tBackgroundIm2 = "";
		AppPreferences.pbackground = new Color(24,24,24).getRGB();
		AppPreferences.background = new Color(51,51,51).getRGB();
		AppPreferences.tbackground = new Color(40,49,49).getRGB();
		// Copies pbackground, so it must stay after the pbackground assignment above; moved
		// earlier, it would copy the previous theme's colour.
		AppPreferences.tbackground2 = AppPreferences.pbackground;
		AppPreferences.pforeground = AppPreferences.tforeground = AppPreferences.tforeground2 = AppPreferences.foreground = new Color(208,208,208).getRGB();
		AppPreferences.selection = new Color(9,40,144).getRGB();
		AppPreferences.linkColor = Color.yellow.getRGB();
		AppPreferences.reviewColor = new Color(24,24,24).getRGB();
		AppPreferences.matchColor = new Color(0, 67, 124).getRGB();
		AppPreferences.matchColor2 = new Color(120, 81, 0).getRGB();
		AppPreferences.matchColorFont = new Color(204,204,204).getRGB();
		AppPreferences.matchColorFont2 = new Color(204,204,204).getRGB();
		AppPreferences.noMatchColorFont = new Color(255,151,151).getRGB();
		AppPreferences.placeablesColor = new Color(196, 73, 196).getRGB();
		AppPreferences.toolBarsBackground = new Color(32, 32, 32).getRGB();
		AppPreferences.searchBarBackground = new Color(63, 63, 63).getRGB();
		AppPreferences.alpha = -1;
		AppPreferences.theme = "Dark";
		AppPreferences.dashboardBackgroundPanels = new Color(51, 50, 50).getRGB();
		AppPreferences.iconsColor = Color.white.getRGB();

		JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
		repaint();
	}

	private void menuItemDarkTransparentThemeColor_actionPerformed(ActionEvent e) {
		AppPreferences.pBackgroundIm = AppPreferences.tBackgroundIm = AppPreferences.tBackgroundIm2 = "";
		// One value for all four backgrounds. searchBarBackground is not assigned in this preset
		// and keeps whatever the previous theme stored.
		AppPreferences.pbackground = AppPreferences.tbackground = AppPreferences.tbackground2 = AppPreferences.background = new Color(20, 20, 20).getRGB();
		AppPreferences.pforeground = AppPreferences.tforeground = AppPreferences.tforeground2 = AppPreferences.foreground = new Color(204,204,204).getRGB();
		AppPreferences.selection = new Color(0,128,82).getRGB();
		AppPreferences.linkColor = Color.yellow.getRGB();
		AppPreferences.reviewColor = new Color(64,64,64).getRGB();
		AppPreferences.matchColor = new Color(0, 67, 124).getRGB();
		AppPreferences.matchColor2 = new Color(120, 81, 0).getRGB();
		AppPreferences.matchColorFont = new Color(204,204,204).getRGB();
		AppPreferences.matchColorFont2 = new Color(204,204,204).getRGB();
		AppPreferences.noMatchColorFont = new Color(255,151,151).getRGB();
		AppPreferences.placeablesColor = new Color(196, 73, 196).getRGB();
		// Reuses the value held in toolBarsBackgroundDefault instead of a fixed RGB colour.
		AppPreferences.toolBarsBackground = AppPreferences.toolBarsBackgroundDefault;
		AppPreferences.backGrid = false;
		// Any value other than -1 sends createJSplitPaneVisibleDivider to its second branch.
		AppPreferences.alpha = 200;
		AppPreferences.theme = "Dark_Transparent_Desktop";
		AppPreferences.dashboardBackgroundPanels = new Color(51, 50, 50).getRGB();
		AppPreferences.iconsColor = Color.white.getRGB();

		JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
		repaint();
	}

	private void menuItemImageDarkTransparentThemeColor_actionPerformed(ActionEvent e) {
		// Same texture for all three image paths, with black backgrounds and light grey text.
		AppPreferences.pBackgroundIm = AppPreferences.backgroundPath + "texture.jpg";
		AppPreferences.tBackgroundIm = AppPreferences.backgroundPath + "texture.jpg";
		AppPreferences.tBackgroundIm2 = AppPreferences.backgroundPath + "texture.jpg";
		AppPreferences.pbackground = AppPreferences.tbackground = AppPreferences.tbackground2 = AppPreferences.background = Color.black.getRGB();
		AppPreferences.pforeground = AppPreferences.tforeground = AppPreferences.tforeground2 = AppPreferences.foreground = new Color(204,204,204).getRGB();
		AppPreferences.selection = new Color(0,128,82).getRGB();
		AppPreferences.linkColor = Color.yellow.getRGB();
		AppPreferences.reviewColor = new Color(64,64,64).getRGB();
		AppPreferences.matchColor = new Color(0, 67, 124).getRGB();
		AppPreferences.matchColor2 = new Color(120, 81, 0).getRGB();
		AppPreferences.matchColorFont = new Color(204,204,204).getRGB();
		AppPreferences.matchColorFont2 = new Color(204,204,204).getRGB();
		AppPreferences.noMatchColorFont = new Color(255,151,151).getRGB();
		AppPreferences.placeablesColor = new Color(196, 73, 196).getRGB();
		AppPreferences.toolBarsBackground = (new Color(63,63,63)).getRGB();
		AppPreferences.searchBarBackground = new Color(61, 63, 64).getRGB();
		AppPreferences.backGrid = true;
		AppPreferences.alpha = 128;
		AppPreferences.theme = "Dark_Transparent";
		AppPreferences.dashboardBackgroundPanels = new Color(51, 50, 50).getRGB();
		// The icon colour differs from the other dark presets, which use white.
		AppPreferences.iconsColor = new Color(153,201,165).getRGB();

		JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
		repaint();
	}

	private void menuItemBrightThemeColor_actionPerformed(ActionEvent e) {
				
		// Only when operatingSystem equals 1 does a preset change laf; no other preset in this
		// class assigns it.
		if(AppPreferences.operatingSystem==1){
			AppPreferences.laf = "Mac OS";
		}
				
		AppPreferences.pBackgroundIm = AppPreferences.tBackgroundIm = AppPreferences.tBackgroundIm2 = "";
		AppPreferences.background = new Color(225, 232, 222).getRGB();
		AppPreferences.pbackground = AppPreferences.tbackground2 = AppPreferences.tbackground = Color.white.getRGB();
		AppPreferences.pforeground = AppPreferences.tforeground = AppPreferences.tforeground2 = AppPreferences.foreground = Color.black.getRGB();
		AppPreferences.selection = new Color(102,204,255).getRGB();
		AppPreferences.linkColor = new Color(0,0,153).getRGB();
		// Copies pbackground, so it must run after pbackground is set to white above; in the
		// reverse order, reviewColor would take the previous theme's value.
		AppPreferences.reviewColor = AppPreferences.pbackground;
		AppPreferences.matchColor = new Color(176, 255, 203).getRGB();
		AppPreferences.matchColor2 = new Color(255, 222, 153).getRGB();
		AppPreferences.matchColorFont = Color.black.getRGB();
		AppPreferences.matchColorFont2 = Color.black.getRGB();
		AppPreferences.noMatchColorFont = new Color(204,0,0).getRGB();
		AppPreferences.placeablesColor = new Color(255,127,255).getRGB();
		AppPreferences.toolBarsBackground = AppPreferences.toolBarsBackgroundDefault;
		AppPreferences.searchBarBackground = new Color(0, 116, 204).getRGB();
		AppPreferences.alpha = -1;
		AppPreferences.theme = "Bright";
		AppPreferences.dashboardBackgroundPanels = new Color(207, 200, 192).getRGB();
		AppPreferences.iconsColor = new Color(0,102,204).getRGB();

		JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
		repaint();
	}

	private void menuItemImageWhiteTransparentThemeColor_actionPerformed(ActionEvent e) {
		// Same images and base colours as the Texture2 preset, but with alpha 128 and the default
		// toolbar colour.
		AppPreferences.pBackgroundIm = AppPreferences.backgroundPath + "texture2.jpg";
		AppPreferences.tBackgroundIm = AppPreferences.backgroundPath + "texture2.jpg";
		AppPreferences.tBackgroundIm2 = AppPreferences.backgroundPath + "texture2.jpg";
		AppPreferences.pbackground = AppPreferences.tbackground = AppPreferences.tbackground2 = AppPreferences.background = Color.white.getRGB();
		AppPreferences.pforeground = AppPreferences.tforeground = AppPreferences.tforeground2 = AppPreferences.foreground = Color.black.getRGB();
		AppPreferences.selection = new Color(102,204,255).getRGB();
		AppPreferences.linkColor = new Color(0,0,153).getRGB();
		AppPreferences.reviewColor = new Color(192,192,192).getRGB();
		AppPreferences.matchColor = new Color(176, 255, 203).getRGB();
		AppPreferences.matchColor2 = new Color(255, 222, 153).getRGB();
		AppPreferences.matchColorFont = Color.black.getRGB();
		AppPreferences.matchColorFont2 = Color.black.getRGB();
		AppPreferences.noMatchColorFont = new Color(204,0,0).getRGB();
		AppPreferences.placeablesColor = new Color(196, 73, 196).getRGB();
		AppPreferences.toolBarsBackground = AppPreferences.toolBarsBackgroundDefault;
		AppPreferences.searchBarBackground = new Color(96, 96, 96).getRGB();
		AppPreferences.backGrid = true;
		AppPreferences.alpha = 128;
		AppPreferences.theme = "White_Transparent";
		AppPreferences.dashboardBackgroundPanels = new Color(207, 200, 192).getRGB();
		AppPreferences.iconsColor = new Color(0,113,95).getRGB();

		JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
		repaint();
	}

	private void menuItemSystemThemeColor_actionPerformed(ActionEvent e) {
		AppPreferences.pBackgroundIm = AppPreferences.tBackgroundIm = AppPreferences.tBackgroundIm2 = "";
		// All four backgrounds get the int 0 rather than an RGB value taken from a Color.
		AppPreferences.pbackground = AppPreferences.tbackground = AppPreferences.tbackground2 = AppPreferences.background = 0;
		AppPreferences.pforeground = AppPreferences.tforeground = AppPreferences.tforeground2 = AppPreferences.foreground = Color.black.getRGB();
		// Reads the installed look and feel's toolbar background. That colour also becomes
		// toolBarsBackground below, so the toolbars follow the platform colour.
		Color systemColor = (Color)UIManager.get("ToolBar.background");
		// calculate the perceived brightness of the color:
		int grey = (int)((systemColor.getRed() * 0.299) + (systemColor.getGreen() * 0.587) + (systemColor.getBlue() * 0.114));
		// The weights sum to 1, so grey lies between 0 and 255, truncated by the cast. For
		// (238,238,238), grey is 238 and the second, light-background palette is chosen. For
		// (60,63,65), grey is 17.94+36.98+7.41, which truncates to 62; that is under 186, so the
		// first palette with light text colours is used.
		if (grey < 186) {
			AppPreferences.selection = new Color(0,128,82).getRGB();
			AppPreferences.linkColor = Color.yellow.getRGB();
			AppPreferences.reviewColor = new Color(64,64,64).getRGB();
			AppPreferences.matchColor = new Color(0, 67, 124).getRGB();
			AppPreferences.matchColor2 = new Color(120, 81, 0).getRGB();
			AppPreferences.matchColorFont = new Color(204,204,204).getRGB();
			AppPreferences.matchColorFont2 = new Color(204,204,204).getRGB();
			AppPreferences.noMatchColorFont = new Color(255,151,151).getRGB();
			AppPreferences.placeablesColor = new Color(196, 73, 196).getRGB();
		}
		else {
			AppPreferences.selection = new Color(102,204,255).getRGB();
			AppPreferences.linkColor = new Color(0,0,153).getRGB();
			AppPreferences.reviewColor = new Color(192,192,192).getRGB();
			AppPreferences.matchColor = new Color(176, 255, 203).getRGB();
			AppPreferences.matchColor2 = new Color(255, 222, 153).getRGB();
			AppPreferences.matchColorFont = Color.black.getRGB();
			AppPreferences.matchColorFont2 = Color.black.getRGB();
			AppPreferences.noMatchColorFont = new Color(204,0,0).getRGB();
			AppPreferences.placeablesColor = new Color(255,127,255).getRGB();
		}
		// From here on the values are the same whatever the brightness; only the selection, link,
		// review, match and placeable colours depend on it.
		AppPreferences.backGrid = false;
		AppPreferences.alpha = -1;
		AppPreferences.theme = "System";
		AppPreferences.dashboardBackgroundPanels = new Color(207, 200, 192).getRGB();
		AppPreferences.iconsColor = Color.white.getRGB();
		AppPreferences.toolBarsBackground = systemColor.getRGB();
		AppPreferences.searchBarBackground = new Color(0, 116, 204).getRGB();

		JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
		repaint();
	}

	/**
	 * Make the color transparent
	 */
	public Color toAlphaColor(Color color, int op) {
		// Keeps color's red, green and blue and replaces its alpha with op. op must be 0 to 255 or
		// the Color constructor throws IllegalArgumentException. For example, (20,20,20) with op
		// 128 gives a roughly half-transparent dark grey, and the argument itself is left
		// unchanged.
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		Color acolor = new Color(r, g, b, op);
		return acolor;
	}

	/************** begin FONT SETTINGS **************/

	private void menuItemFont_actionPerformed(ActionEvent e, int target) {
		// The dialog title is the localized FONT string; target is passed to FontSelector
		// unchanged.
		FontSelector dlg = new FontSelector(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FONT"), target);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = this.getSize();
		Point loc = this.getLocationOnScreen();
		// Centres the dialog on the frame in screen coordinates. A 1000x800 frame at (100,50) with
		// a 400x300 dialog gives x=(1000-400)/2+100=400 and y=(800-300)/2+50=300. A dialog larger
		// than the frame gets a negative offset and extends past its left or top edge.
		// getLocationOnScreen requires the frame to be showing.
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setVisible(true);
	}
	
	// used to split horizontally and vertically the whole window
	public JSplitPane createJSplitPane(Component left, Component right, int orientation) {
		// The no-argument constructor fills both sides with placeholder buttons, so a null left or
		// right argument leaves that placeholder in place rather than an empty side.
		JSplitPane jsplit = new JSplitPane();
		KodoSplitPaneUI kui = new KodoSplitPaneUI(true);
		// AppPreferences.background is read once, when the pane is built; later theme changes do
		// not reach this divider.
		kui.setDividerColor(new Color(AppPreferences.background));
		jsplit.setUI(kui);
		jsplit.setDividerSize(28);
		jsplit.setContinuousLayout(true);
		jsplit.setBorder(null);
		jsplit.setOrientation(orientation);
		// A weight of 1 gives all extra space from resizing to the left or top component, and the
		// right or bottom one keeps its size.
		jsplit.setResizeWeight(1);
		if (left != null)
			jsplit.setLeftComponent(left);
		if (right != null)
			jsplit.setRightComponent(right);

		// Every pane built here starts pulsing; setPulsingSplit can change that, but only for
		// secondSplitPane.
		kui.setPulsing(true);

		return jsplit;
	}

	public void setPulsingSplit(boolean pulse) {
		// Throws ClassCastException unless secondSplitPane was built with a KodoSplitPaneUI, as
		// createJSplitPane builds it, and NullPointerException while the field is unset.
		KodoSplitPaneUI kui = (KodoSplitPaneUI) secondSplitPane.getUI();
		kui.setPulsing(pulse);
	}

	public void setWavingSplit(boolean wave) {
		// Same precondition as setPulsingSplit; the flag goes to the same UI object.
		KodoSplitPaneUI kui = (KodoSplitPaneUI) secondSplitPane.getUI();
		kui.setWaving(wave);
	}

	/**
	 * To draw a divider line when we open the various panes
	 * @param orientation
	 *            a value from JSplitPane
	 */
	private JSplitPane createJSplitPaneVisibleDivider(Component left, Component right, int orientation) {
		JSplitPane jsplit = new JSplitPane();
		// Uses the plain BasicSplitPaneUI, so the pulsing and waving setters' cast would fail on
		// panes made here.
		BasicSplitPaneUI ui = new BasicSplitPaneUI();
		jsplit.setUI(ui);
		// Both branches build the same border. k uses integer division, so a dividerSize of 9
		// gives k=4, and the border takes 8 of the divider's 9 pixels across.
		if(AppPreferences.alpha == -1){
			// to draw a little gap between the window to see the background (solid color)
			int k = AppPreferences.dividerSize / 2;
			ui.getDivider().setBorder(BorderFactory.createMatteBorder( k, k , k , k, this.panelBackgroundColor));
		}
		else {
			// to draw a little gap between the window to see the background (transparent color)
			int k = AppPreferences.dividerSize / 2;
			ui.getDivider().setBorder(BorderFactory.createMatteBorder( k, k , k , k, this.panelBackgroundColor));
		}
		// Non-opaque, so whatever is painted behind the split pane shows wherever its children do
		// not cover it.
		jsplit.setOpaque(false);
		jsplit.setOrientation(orientation);
		jsplit.setBorder(BorderFactory.createEmptyBorder());
		jsplit.setDividerSize(AppPreferences.dividerSize);

		if (left != null)
			jsplit.setLeftComponent(left);
		if (right != null)
			jsplit.setRightComponent(right);

		return jsplit;
	}

	/**
	 * Prints the selected text, or the whole text, of the text pane in the current tab
	 */
	public void printTextComponent() {
		// A tab whose window is not a scroll pane wrapping a text component yields null, and then
		// nothing is printed.
		JTextComponent tc = getCurrentTextPane();
		
		if (tc == null) {
			return;
		}

		// retrieve printable text
		String text = null;
		String s;
		// getSelectedText returns null when nothing is selected, and in that case the whole
		// document is printed.
		if ((s = tc.getSelectedText()) != null)
			text = s;
		else
			text = tc.getText();

		// define font
		Font fnt = tc.getFont();
		float size = fnt.getSize2D();
		// Prints two points smaller than the editor font; for example, 14 becomes 12.
		fnt = fnt.deriveFont(size - 2F);

		// With a PageFormat you can manage the paper orientation and the
		// printable area.
		double A4_WIDTH = 595.275;
		double A4_HEIGTH = 841.889;
		Paper p = new Paper();
		p.setSize(A4_WIDTH, A4_HEIGTH);
		// Sizes are in 1/72-inch units. The imageable area starts 72 points (one inch) in from the
		// top and left, and its width and height are the page size minus 144
		// (595.275-144=451.275). That leaves a one-inch margin on all four sides.
		p.setImageableArea(72, 72, 451.275, 697.889);
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		PageFormat pf = printerJob.defaultPage();
		pf.setPaper(p);
		pf.setOrientation(PageFormat.PORTRAIT);
		// pageDialog returns a new format if the user accepts and the original pf if the user
		// cancels, so printing still goes ahead with the A4 setup after a cancel.
		PageFormat pformat = printerJob.pageDialog(pf);
		
		printerJob.setPrintable(new PrinterWork(text, fnt), pformat);
		
		// Prints only if the user confirms the print dialog. A PrinterException is written to
		// standard error and never shown to the user.
		boolean doPrint = printerJob.printDialog();
		if (doPrint) {
			try {
				printerJob.print();
			} catch (PrinterException exception) {
				System.err.println("Printing error: " + exception);
			}
		}
		
	}

	/************** begin WINDOW SETTINGS **************/

	/**
	 * Returns the current scrollpane. 
	 * @return The scrollpane in the active editor tab.
	 */
	public JScrollPane getCurrentScrollPane() {
		// Unlike getCurrentTextPane, this goes through getTabView() rather than the tview field.
		// It returns the active tab's window when that window is a scroll pane, and null
		// otherwise.
		TabView tview = getTabView();
		Component comp = tview.getCurrentWindow();
		JScrollPane sPane = null;
		if (comp instanceof JScrollPane) {
			sPane = (JScrollPane) comp;
			comp = (JComponent) sPane.getViewport().getView();
			return sPane;
		}

		return null;
	}

	private JTextComponent getCurrentTextPane() {
		// Needs the tview field to be set.
		Component comp = tview.getCurrentWindow();
		JScrollPane sPane = null;
		JTextComponent textPane = null;
		if (comp instanceof JScrollPane) {
			sPane = (JScrollPane) comp;
			comp = (JComponent) sPane.getViewport().getView();
			if (comp instanceof JTextComponent) {
				textPane = (JTextComponent) comp;
			}
		}

		return textPane;
	}

	public JTextComponent getFocusedTextComponent() {

		// A recorded component wins over the fallback; calling setFocusedTextComponent(null)
		// restores the fallback to the target pane.
		if (focusedTextComp != null) {
			return focusedTextComp;
		}
		
		return targetview.getTargetPane();
	}

	public void setFocusedTextComponent(JTextComponent textComp) {
		focusedTextComp = textComp;
	}

	public JMenuBar getMainMenubar() {
		return this.menuBar;
	}

	public JProgressBar getProjectActionProgressBar() {
		// Each call makes a new bar, and the caller must later pass that same bar to
		// removeProjectActionProgressBar.
		JProgressBar progressBar = new JProgressBar();
		JPanel label = getSaveBar();

		int count = label.getComponentCount();
		// An empty strip is not yet in the project view, so it is added at the south edge before
		// the first bar goes in.
		if (count == 0) {
			ProjectView pv = MainView.this.getProjectView();
			pv.add(label, BorderLayout.SOUTH);
			pv.validate();
		}

		// Index count appends at the end. The no-argument GridLayout puts all bars in one row, so
		// when a third bar joins two running ones, each takes a third of the width.
		label.add(progressBar, count);
		label.validate();
		label.repaint();

		return progressBar;
	}

	public void removeProjectActionProgressBar(JProgressBar progressBar) {
		JPanel label = getSaveBar();
		label.remove(progressBar);
		label.validate();
		label.repaint();

		int count = label.getComponentCount();
		// The strip is detached when its last bar leaves, so the next getProjectActionProgressBar
		// call finds it empty and attaches it again.
		if (count == 0) {
			MainView.this.getProjectView().remove(label);
			MainView.this.getProjectView().validate();
			MainView.this.getProjectView().repaint();
		}
	}

	private JPanel getSaveBar() {
		// Built once and reused, so all concurrent project actions share one strip.
		if (savePanel == null) {
			savePanel = new JPanel();
			savePanel.setLayout(new GridLayout());

		}

		return savePanel;
	}

	public JProgressBar getPretranslateProgressBar() {
		JProgressBar progressBar = new JProgressBar();
		JPanel label = getPretranslateBar();

		int count = label.getComponentCount();
		if (count == 0) {
			TabView pv = MainView.this.getTabView();
			// The strip goes into the tab view with the BorderLayout.SOUTH constraint, and its
			// bars share one row just like the project-action bars.
			pv.add(label, BorderLayout.SOUTH);
			pv.validate();
		}

		label.add(progressBar, count);
		label.validate();
		label.repaint();

		return progressBar;
	}

	public void removePretranslateProgressBar(JProgressBar progressBar) {
		JPanel label = getPretranslateBar();
		label.remove(progressBar);
		label.validate();
		label.repaint();

		int count = label.getComponentCount();
		if (count == 0) {
			// Removes the strip from whatever parent currently holds it rather than from the tab
			// view by name, and does nothing if the strip was never attached.
			Container cont = label.getParent();
			if (cont != null) {
				cont.remove(label);
				cont.validate();
				cont.repaint();
			}
		}
	}

	private JPanel getPretranslateBar() {
		// Built once, on first request, and reused afterwards.
		if (pretranslatePanel == null) {
			pretranslatePanel = new JPanel();
			pretranslatePanel.setLayout(new GridLayout());
		}

		return pretranslatePanel;
	}

	/**
	 * @return The main panel in the main frame.
	 */
	public JPanel getMainPanel() {
		// mainPanel is declared as a GridPanel and handed out here as a JPanel.
		return this.mainPanel;
	}

	public JSplitPane getSecondSplitPane() {
		return this.secondSplitPane;
	}

	public JSplitPane getEditorsSplitPane() {
		return this.editorsSplitPane;
	}

	public JPanel getToolBarsPanel() {
		return this.toolbars;
	}

	public JToolBar getContextToolBar() {
		return this.contextToolBar;
	}

	public JMenu getHelpMenu() {
	// Returns the stored menu; it is null until that field is assigned.
	return this.menuHelp;
}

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
                        Container parent = splitPane.getParent();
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
        floatFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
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
        
        floatFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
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
            // loc.x + (1200 - 800) / 2 = loc.x + 200.
            if(x != -1 && y != -1)
                floatFrame.setLocation(x, y);
            else {
                Dimension frmSize = this.getSize();
                Point loc = this.getLocationOnScreen();
                floatFrame.setLocation(loc.x + (frmSize.width - floatFrame.getSize().width) / 2, loc.y);
            }

        } else {
            // Without dim, the frame gets two thirds of the main frame's size: 1200x900 gives
            // 800x600 at x = loc.x + 200 and the main frame's y.
            Dimension frmSize = this.getSize();
            Point loc = this.getLocationOnScreen();
            floatFrame.setSize(new Dimension(frmSize.width * 2 / 3, frmSize.height * 2 / 3));
            floatFrame.setLocation(loc.x + (frmSize.width - floatFrame.getSize().width) / 2, loc.y);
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
    

    /*
     * Runs the main application window: it themes nested text panes and grid panels, captures the
     * desktop as a panel backdrop, binds Tab to hop between the source and target panes, and runs
     * license activation on background workers before loading a project. exitApplication is the
     * shutdown path. It stops the timer, drops native listeners, saves the project and glossaries,
     * records the tab layout and window geometry, and finally calls savePrefs(true). The saveRun flag
     * then blocks any later savePrefs call, such as one from a platform quit hook, from writing
     * preferences a second time.
     */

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
                OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("savePrefs", boolean.class));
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
                waitForFocusPage();
                return null;
            }
            
            @Override
            protected void done() {
                // The start ends here: the tabs docked at the last exit are docked again.
                if (launch)
                    setUIState();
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
                waitForFocusPage();
                return null;
            }
            
            @Override
            protected void done() {
                // The start ends here: the tabs docked at the last exit are docked again.
                if (launch)
                    setUIState();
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

    /**
     * The Focus page, where the result of the licence check is shown, is built by a worker of its
     * own at the start; a check that ends first (no connection) waits until the page (which has a
     * title) is loaded, at most 20 seconds.
     */
    private void waitForFocusPage() {
        for (int i = 0; i < 200; i++) {
            AIResource gpt = getResourceView().getAIResource();
            final WebResourceFX pane = gpt == null ? null : gpt.getFocusPane();
            if (pane != null && Boolean.TRUE.equals(Helpers.doTask(
                    () -> pane.getWebPane().getBrowser().getEngine().getTitle() != null))) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    
}
