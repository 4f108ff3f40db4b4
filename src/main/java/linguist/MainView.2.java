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
package linguist;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import linguist.ai.AIResource;
import linguist.ui.GridPanel;
import linguist.ui.HTMLFormat;
import linguist.ui.KodoSplitPaneUI;
import linguist.ui.UITools;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

/**
 * The main view for the user interface of the application.
 * 
 */
public class MainView extends JFrame
{
    /**
     * The menus are added to menuBar at 244 in this order: session, view, workflow actions, learn,
     * test, help.
     */
    private JMenuBar menuBar;
    private JMenu menuSession;
    private JMenu menuView;
    private JMenu menuHelp;
    private JMenu menuTest;
    /**
     * Created only while still null, so the button is built once; its label is kept in step with
     * AppPreferences.memoryLimit by its own listener.
     */
    private JButton memoryLimitButton;
    private JCheckBox editPromptsBox;
    /**
     * comboLang1 to comboLang6 show language names from LanguageCodes.getNames(). A selection is
     * turned back into a code and stored in AppPreferences.langCode1 to langCode6; only the first
     * two also refresh the open project's languages.
     */
    private JComboBox comboLang1;
    private JComboBox comboLang2;
    private JComboBox comboLang3;
    private JComboBox comboLang4;
    private JComboBox comboLang5;
    private JComboBox comboLang6;
    /**
     * Index 0, 1 and 2 stand for sentence, paragraph and no segmentation; the label order at 687
     * must match the mappings at 693 and 706.
     */
    private JComboBox comboBreak;
    private JComboBox comboAction;
    private JComboBox comboInput;
    private JComboBox comboSpeak;
    /**
     * southPanel is a 6 by 2 grid of swap buttons and language combos; southPanel2 is a 10 by 2
     * grid of the other options.
     */
    private GridPanel southPanel;
    private GridPanel southPanel2;
    public boolean launch = true;
    /**
     * Written by the global AWT listener registered in initComponents. It holds true after a
     * MOUSE_EXITED event and false after a MOUSE_ENTERED event on any component inside a window.
     */
    private boolean mouseLeft = false;
    /**
     * Used as the parent of the memory-limit input dialog; when it is null, JOptionPane falls back
     * to its default frame.
     */
    private JDialog optionsDialog;
	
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
			// gives 128, which is below 186, so black is used; a luminance of 186 or more gives
			// grey 180.
			if (AppPreferences.alpha == -1 && AppPreferences.tbackground2 != 0) {
				double lum = 0.299 * panelBackgroundColor.getRed() +
		                0.587 * panelBackgroundColor.getGreen() +
		                0.114 * panelBackgroundColor.getBlue();
				panelForegroundColor = (int)lum < 186 ? new Color(0, 0, 0) : new Color(180, 180, 180);
			} else {
				panelForegroundColor = new Color(AppPreferences.tforeground2);
			}
		}
		// The computed foreground is stored back so that later code, such as the swap-button icons
		// at 390, draws in the same colour; an iconsColor of -1 means it follows this foreground.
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
		// added at 261.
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
    	
		// The views get this frame as their owner. They must exist before 244 and 246 to 254,
		// which read workflowView and prview to build the menu bar and the panels list.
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
		// BorderLayout is needed so that the toolbar stack can be placed at SOUTH at 286.
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);
		
		// southPanel2 and southPanel are set up the same way: off GTK they are translucent grids
		// when alpha is set and opaque otherwise, and under GTK they are left as they are.
		// SpringLayout is what the makeCompactGrid calls at 840 and 841 arrange into rows.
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
		// This border matches the one at 227 except that the bottom inset here is 0 instead of 5.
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
		
   		// The bar is attached only after 244 to 249 have added all the menus.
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
	    // worked out at 148.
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
   		JButton langPairButton6 = new JButton("{6}");
	    ficon = FontIcon.of(MaterialDesign.MDI_SWAP_VERTICAL, langPairButton3.getFont().getSize() + 4, new Color(AppPreferences.toolBarsForeground));
   		langPairButton6.setIcon(ficon);
   		langPairButton6.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
   		langPairButton6.setOpaque(false);
   		langPairButton6.addActionListener(new ActionListener() {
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

        // The slider counts in 500 ms steps from 0 to 20. The initial value is autoFlashDuration /
        // 500, truncated, so 2750 ms shows as 5. JSlider rejects a start value outside its range,
        // so the stored duration must lie in 0..10499 ms.
        final JSlider sliderFlashSpeed = new JSlider(JSlider.HORIZONTAL, 0, 20, AppPreferences.autoFlashDuration / 500);
        sliderFlashSpeed.setMinorTickSpacing((int)1);
        sliderFlashSpeed.setMajorTickSpacing((int)5);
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
        sliderScrollSpeed.setMinorTickSpacing((int)8);
        sliderScrollSpeed.setMajorTickSpacing((int)24);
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
        slider.setMinorTickSpacing((int)2);
        slider.setMajorTickSpacing((int)6);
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
        slider2.setMinorTickSpacing((int)2);
        slider2.setMajorTickSpacing((int)6);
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
						int i = Integer.parseInt(s);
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
    
    /**
     * Built at 276 from the segmentation preference that is current at startup.
     */
    private Segmentation segmentation;
    /**
     * Toolbar colours worked out at 134 to 147; the foreground is also stored in
     * AppPreferences.toolBarsForeground.
     */
    private Color panelBackgroundColor;
    private Color panelForegroundColor;
    private JToolBar contextToolBar;
    private GridPanel toolbars;
    private GridPanel mainPanel;
    /**
     * Read by the colour sliders and by the divider restore at 848, which is the only place that
     * checks it for null.
     */
    private JSplitPane secondSplitPane;
    private TargetView targetview;
    private SourceView sourceview;
    private TabView tview;
    /**
     * Holds the four views and, off GTK, the toolbar stack and both south panels.
     */
    private ArrayList panels;
    private ResourceView rview;
    private ProjectView prview;
    private WorkflowView workflowView;
}
