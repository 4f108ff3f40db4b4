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

@SuppressWarnings("serial")
public class MainView extends JFrame {

	private JMenuBar menuBar;
	private GridPanel mainPanel;
	private GridPanel toolbars;
	private JToolBar contextToolBar;
	private JPanel savePanel;
	private JPanel pretranslatePanel;
	private JTextComponent focusedTextComp;
	private JSplitPane secondSplitPane;
	private JSplitPane editorsSplitPane;
	private TargetView targetview;
	private SourceView sourceview;
	private TabView tview;
	private ResourceView rview;
	private ProjectView prview;
	private WorkflowView workflowView;
	private Segmentation segmentation;
	private JButton dockingButton5;
	/**
	 * Starts true and is cleared by setUIState once the views are docked, so other code can tell
	 * the initial launch from later use.
	 */
	public boolean launch = true;
	public boolean exit = false;
	private Color panelBackgroundColor;
	private Color panelForegroundColor;
	private ArrayList panels;
	private ArrayList floatingResources;
	private ArrayList floatingFrames;
	private JCheckBoxMenuItem clipboardTargetSegment;
	private JMenu menuSession;
	private JMenu menuView;
	private JMenu menuHelp;
	private JMenu menuTest;
	JMenuItem newSessionItem;
	JMenuItem openSessionItem;
	JMenuItem saveSessionItem;
	JMenuItem menuExitItem;
	private GridPanel southPanel;
	private GridPanel southPanel2;
	private JComboBox comboLang1;
	private JComboBox comboLang2;
	private JComboBox comboLang3;
	private JComboBox comboLang4;
	private JComboBox comboLang5;
	private JComboBox comboLang6;
	private JComboBox comboSpeak;
	private JComboBox comboInput;
	private JComboBox comboBreak;
	private JComboBox comboAction;
	private JButton memoryLimitButton;
	private JCheckBox editPromptsBox;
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
	 */
	private Timer timer;
	private boolean mouseLeft = false;
	/**
	 * Created lazily on the first showOptions call and reused afterwards, so the two south panels
	 * are moved into it only once.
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
			// characters simply returns.
			if (s.length() < 25){
				System.exit(0);
			}
			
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
			width = (int)screenSize.width /3 + 50;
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

}
