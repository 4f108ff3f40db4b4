/*
 * Holds look-and-feel presets and the main window's layout helpers. Each theme handler writes a
 * full set of colour, image, grid and alpha values into static AppPreferences fields, so every
 * reader of those fields sees them. Each handler then shows a restart notice and repaints. The
 * current-tab lookups and printing start from the tab view's current window and unwrap a
 * JScrollPane to reach its text component. Progress bars for project actions and pre-translation
 * live in two lazily built strips that are attached when the first bar is requested and detached
 * when the last is removed, so every get call must be paired with its remove call.
 */
package linguist;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ResourceBundle;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.text.JTextComponent;
import linguist.ui.GridPanel;
import linguist.ui.KodoSplitPaneUI;

/**
 * The getters at the end return these fields directly, so callers work on the live components.
 */
public class MainView extends JFrame {

	private JMenuBar menuBar;
	private GridPanel mainPanel;
	private GridPanel toolbars;
	private JToolBar contextToolBar;
	private TabView tview;
	/**
	 * Set only through setFocusedTextComponent; while it is null, getFocusedTextComponent falls
	 * back to the target view's pane.
	 */
	private JTextComponent focusedTextComp;
	private TargetView targetview;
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
	 * The only split pane the pulsing and waving setters act on; its UI must be a KodoSplitPaneUI
	 * or their cast fails.
	 */
	private JSplitPane secondSplitPane;
	private JSplitPane editorsSplitPane;
	/**
	 * Colour of the matte border drawn around every divider made by
	 * createJSplitPaneVisibleDivider.
	 */
	private Color panelBackgroundColor;
	private JMenu menuHelp;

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
		JComponent comp = (JComponent) tview.getCurrentWindow();
		JScrollPane sPane = null;
		if (comp instanceof JScrollPane) {
			sPane = (JScrollPane) comp;
			comp = (JComponent) sPane.getViewport().getView();
			return sPane;
		}

		return null;
	}

	private JTextComponent getCurrentTextPane() {
		// Needs the tview field to be set; the cast requires the current window to be a
		// JComponent.
		JComponent comp = (JComponent) tview.getCurrentWindow();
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
}
