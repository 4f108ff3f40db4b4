/*
 * Boots the desktop application. main sets platform system properties and schedules construction
 * on the Swing event thread. There the constructor resolves the install directory, loads
 * preferences, applies a look and feel and font scaling, then builds and starts the main view and
 * activates either an evaluation or a full license. The single MainView sits in a static field
 * shared by getMainView and restart; restart tears it down and rebuilds it with the same resource
 * loader. Helpers add a URL to a class loader by reflection, read a date from daytime servers,
 * report heap use, detect a 64-bit JVM and enlarge UI fonts.
 */
package linguist;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Painter;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import linguist.ui.MacOSKeyBindings;

/**
 * This is the mainclass which runs the application.
 */

public class MainClass {

    /**
     * Directory that preferences and resources are resolved from. It is computed only on the first
     * construction, so later constructions skip path resolution and preference loading.
     */
    private static String packagePath;
    /**
     * The single live main view, replaced by restart. It is null until the constructor's MainView
     * construction succeeds.
     */
    private static MainView mv;

    /**
     * Sets up paths, preferences and look and feel, then starts the main view.
     */
    public MainClass() {

	// Version and classpath go to standard output on every construction, as a diagnostic trail.
	String javaVersion = System.getProperty("java.version");
        System.out.println("Java version=" + javaVersion);
        System.out.println("Classpath=" + System.getProperty("java.class.path"));

        // Because packagePath is static, only the first instance derives the path and loads
        // application and key preferences.
        if (packagePath == null) {
            String res = "MainClass.class";
            // Path of this class file's URL: either a jar form such as
            // file:/dir/Cracker.jar!/linguist/MainClass.class, or a class file inside a build
            // output directory.
            packagePath = getClass().getResource(res).getPath();
            int ci = packagePath.indexOf("Cracker.jar");
            if (ci != -1) {
                // This skips "file:" but keeps its trailing slash. indexOf finds 'f' at 0, and
                // plus 5 lands on '/', so "file:/opt/app/Cracker.jar!..." gives "/opt/app/".
                int fi = packagePath.indexOf("file:/") + 5;
                packagePath = packagePath.substring(fi, ci);
                // Encoded spaces become real spaces so the result works as a file path; other
                // percent escapes are left unchanged.
                packagePath = packagePath.replaceAll("%20", " ");
            } else {
                // Outside a jar, resources are taken as a sibling of the last "build" segment, so
                // /proj/build/classes/linguist/MainClass.class becomes /proj/resources/. If
                // neither marker appears, the raw class path is kept as it is.
                int i = packagePath.lastIndexOf("build");
                if (i != -1) {
                    packagePath = packagePath.substring(0, i) + "resources/";
                    packagePath = packagePath.replaceAll("%20", " ");
                }
            }

            // The derived directory is handed to AppPreferences before the application and key
            // preferences are loaded.
            AppPreferences.setPaths(packagePath);
            AppPreferences.setAppPreferences();
            KeyPreferences.setKeyPreferences();
        }

        System.out.println("Language Cracker dir=" + AppPreferences.packagePath);
        // The look and feel is installed before any component exists, so MainView and its children
        // are created with the UIManager defaults set there.
        setLookAndFeel();

	AppPreferences.isTrialVersion = true;
	
        // Startup order: create the view, link a ResourceLoader both ways with it, start the
        // session, then activate a license. An orderNo of -1 selects the evaluation path, and any
        // other value the full license.
        try {
            mv = new MainView();
            ResourceLoader rl = new ResourceLoader();
            rl.setTopUI(mv);
            mv.setResourceLoader(rl);
            mv.startSession();

            if (AppPreferences.orderNo == -1) {
                mv.activateEvaluationLicense();
            } else {
                mv.activateLicense();
            }

        } catch (Exception e) {
            if (mv != null) {
                ProjectView pv = mv.getProjectView();
                if (pv != null && pv.getProject() != null) {
                    e.printStackTrace();
                } else {
                    e.printStackTrace();
                }
            } else {
                e.printStackTrace();
            }
            // Display the exception
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String[] options = {"Check your system and start again", "Reset Language Cracker"};
            // showOptionDialog returns the chosen option's index, or -1 when the dialog is closed.
            // Only index 1, the reset option, clears stored preferences.
            int i = JOptionPane.showOptionDialog(null,
                    result.toString(),
                    "We've had a problem with the launch!",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null, options, options[0]);
            if (i == 1) {
                AppPreferences.clearPrefs();
            }
            // The JVM exits only when no view was constructed. If MainView exists, the process
            // carries on with it despite the failure.
            if (mv == null) {
                System.exit(0);
            }
        }
    }

    /**
     * Starts up the program
     *
     * @param args parameter values
     */
    public static void main(String args[]) {

        if (args != null && args.length > 0) {
        }
        // Lets HTTP connections set headers the JDK normally restricts.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        // The look-and-feel check loads GTK before JavaFX starts; it must be the GTK 3 that the
        // JavaFX web views need, or JavaFX cannot start.
        System.setProperty("jdk.gtk.version", "3");

        String os = System.getProperty("os.name");
        // The Mac-specific properties are set before any Swing work is scheduled, since AWT reads
        // them when it starts up. Screen menu bar mode moves the frame's menu bar into the system
        // menu.
        if (os.startsWith("Mac OS")) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("apple.awt.application.appearance", "system");
            System.setProperty("apple.awt.application.name", "Language Cracker");
            System.setProperty("apple.awt.brushMetalLook", "true");
            System.setProperty("apple.awt.antialiasing", "true");
        }

        // Construction runs on the event dispatch thread because it installs the look and feel and
        // builds Swing components.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new MainClass();
            }
        });

    }
    /**
     * Parameter list of URLClassLoader.addURL(URL), used for the reflective lookup in addURL.
     */
    private static final Class[] parameters = new Class[]{URL.class};

    /**
     * Adds a URL to a class loader at run time. With parent null it uses the system loader,
     * otherwise the loader of parent's class. Either must be a URLClassLoader, or the cast throws
     * ClassCastException. A URL whose file part is already registered is skipped, and any failure
     * in the reflective call surfaces as an IOException.
     */
    public static void addURL(URL u, Object parent) throws IOException {

	// Also make sure the Jar file is not already in that classpath
	boolean canLoad = true;
	URLClassLoader sysloader;
	if(parent==null) {
	    sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
	}
	else {
	    // getClassLoader may return null for classes loaded by the bootstrap loader; that null
	    // skips everything below.
	    sysloader = (URLClassLoader) parent.getClass().getClassLoader();
	}

	// Just make sure that we do not double loaded
	if(sysloader!=null) {
	    URL urls[] = sysloader.getURLs();
	    // Duplicates are detected only by comparing getFile strings, so URLs that differ in
	    // protocol or host but share a path count as the same.
	    String fileName = u.getFile();
	    for(int i=0;i<urls.length;i++) {
		String s = urls[i].getFile();
		if(fileName.equals(s)) {
		    canLoad = false;
		    break;
		}
	    }

	    if(canLoad) {
		Class sysclass = URLClassLoader.class;
		try {
		    // addURL is protected in URLClassLoader, so it is looked up by reflection and its
		    // access check is lifted before invoking.
		    Method method = sysclass.getDeclaredMethod("addURL",parameters);
		    method.setAccessible(true);
		    method.invoke(sysloader,new Object[]{u});
		} catch (Throwable t) {
		    t.printStackTrace();
		    throw new IOException("Error, could not add URL to system classloader");
		}
	    }
	}
    }

    /**
     * Returns the main View
     *
     * @return the main view
     */
    public static MainView getMainView() {
        // Null before the first successful view construction; after restart it returns the new
        // view.
        return mv;
    }


    /**
     * Sets the look and feel of the application.
     */
    private void setLookAndFeel() {

        // laf is set to "System" here, so the FlatLaf theme is chosen from the platform's system
        // look and feel class name.
        AppPreferences.laf = "System";
        try {
            if (AppPreferences.laf.equals("System")) {
                // The system class name picks the FlatLaf variant: GTK gives FlatDarkLaf or
                // FlatLightLaf, Windows gives FlatDarculaLaf or FlatLightLaf, and Aqua gives the
                // Mac dark or light theme. Only the theme value "Dark" selects a dark variant. Any
                // other class name installs nothing here.
                String name = UIManager.getSystemLookAndFeelClassName();

		if(name.endsWith("GTKLookAndFeel")) {
                    // On GTK, frames and dialogs created afterwards get borders drawn by the look
                    // and feel instead of native window decorations.
                    JFrame.setDefaultLookAndFeelDecorated(true);
                    JDialog.setDefaultLookAndFeelDecorated(true);	

		    if(AppPreferences.theme.equals("Dark")) {
			UIManager.setLookAndFeel(new FlatDarkLaf());
		    }
		    else {
			UIManager.setLookAndFeel(new FlatLightLaf());
		    }
		}
		else if(name.endsWith("WindowsLookAndFeel")) {
		    if(AppPreferences.theme.equals("Dark")) {
			UIManager.setLookAndFeel(new FlatDarculaLaf());
		    }
		    else {
			UIManager.setLookAndFeel(new FlatLightLaf());
		    }
		}
		else if(name.endsWith("AquaLookAndFeel")) {
		    if(AppPreferences.theme.equals("Dark")) {
			UIManager.setLookAndFeel(new FlatMacDarkLaf());
		    }
		    else {
			UIManager.setLookAndFeel(new FlatMacLightLaf());
		    }
		}

            } else if (AppPreferences.laf.equals("Metal")) {
                UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
            } else if (AppPreferences.laf.equals("GTK")) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		AppPreferences.linuxGTK = true;
            } else if (AppPreferences.laf.equals("Windows")) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else if (AppPreferences.laf.equals("Mac OS")) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else if (AppPreferences.laf.equals("Nimbus")) {
                UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            }

            Toolkit kit = Toolkit.getDefaultToolkit();
            Dimension screenSize = kit.getScreenSize();

            // Screen width in pixels sets the scaled sizes. A 3840-wide screen takes the first
            // branch (divider 16, toolbar font 28, HTML font 20), while 2560 gets 10, 20 and 16.
            // Below 2401 only the toolbar font changes, and dividerSize and UIFontSizeHTML keep
            // their prior values.
            if (screenSize.width > 3800) {
                AppPreferences.dividerSize = 16;
                AppPreferences.toolBarButtonsFontSize = 28;
                AppPreferences.UIFontSizeHTML = 20;
            } else if (screenSize.width > 3000) {
                AppPreferences.dividerSize = 12;
                AppPreferences.toolBarButtonsFontSize = 24;
                AppPreferences.UIFontSizeHTML = 18;
            } else if (screenSize.width > 2400) {
                AppPreferences.dividerSize = 10;
                AppPreferences.toolBarButtonsFontSize = 20;
                AppPreferences.UIFontSizeHTML = 16;
            } else if (screenSize.width > 1900) {
                AppPreferences.toolBarButtonsFontSize = 18;
            } else if (screenSize.width > 1400) {
                AppPreferences.toolBarButtonsFontSize = 16;
            } else {
                AppPreferences.toolBarButtonsFontSize = 14;
            }

            // A user UI font size above 9 overrides the screen-derived size; UIFontSize 12 yields
            // 12 even on a 3840-wide screen.
            if (AppPreferences.UIFontSize > 9) {
                AppPreferences.toolBarButtonsFontSize = AppPreferences.UIFontSize;
            }

            // Turns off the value label that look and feels honouring this key draw on sliders.
            UIManager.put("Slider.paintValue", Boolean.FALSE);

            Color bcolor = new Color(AppPreferences.toolBarsBackground);
            // Weighted luminance of the toolbar background, from 0 to 255. Pure red (255,0,0)
            // gives 76, which is below 186, so the dark-background choices apply.
            int fgrey = (int) (bcolor.getRed() * 0.299 + bcolor.getGreen() * 0.587 + bcolor.getBlue() * 0.114);
            Color fcolor = (fgrey < 186 ? Color.WHITE : Color.BLACK);
            // Dark backgrounds get a fixed progress colour; light ones use the configured icon
            // colour.
            Color progressColor = (fgrey < 186 ? new Color(0xff00715f) : new Color(AppPreferences.iconsColor));

            // When operatingSystem is 1 and laf is Nimbus or Metal, the keystrokes from
            // MacOSKeyBindings are added to the focus input maps of text fields, text areas and
            // text panes.
            if (AppPreferences.operatingSystem == 1 && (AppPreferences.laf.equals("Nimbus") || AppPreferences.laf.equals("Metal"))) {
                MacOSKeyBindings bindings = new MacOSKeyBindings();

                InputMap im = (InputMap) UIManager.get("TextField.focusInputMap");
                bindings.addOSXKeyStrokes(im);

                im = (InputMap) UIManager.get("TextArea.focusInputMap");
                bindings.addOSXKeyStrokes(im);

                im = (InputMap) UIManager.get("TextPane.focusInputMap");
                bindings.addOSXKeyStrokes(im);
            }

            // The Mac OS branch swaps in Metal's progress bar UI with explicit colours.
            if (AppPreferences.laf.equals("Mac OS")) {
                UIManager.put("ProgressBarUI", "javax.swing.plaf.metal.MetalProgressBarUI");
                UIManager.put("ProgressBar.selectionForeground", Color.WHITE);
                UIManager.put("ProgressBar.selectionBackground", Color.BLACK);
                UIManager.put("ProgressBar.foreground", progressColor);

                // Caps the toolbar font at 16 unless the user set a size of 10 or more. A
                // screen-derived 20 with UIFontSize 0 drops to 16, while a user size of 20 stays
                // because UIFontSize is not below 10.
                if (AppPreferences.toolBarButtonsFontSize > 16 && AppPreferences.UIFontSize < 10) {
                    AppPreferences.toolBarButtonsFontSize = 16;
                }

            }

            // Nimbus colours and painters are customised only when theme is not "System". A
            // tforeground2 of -100 selects the dark palette; any other value selects the light
            // one.
            if (AppPreferences.laf.equals("Nimbus")) {
		if(!AppPreferences.theme.equals("System")) {
		    
                    // UIManager.put writes developer defaults that sit above the look and feel's
                    // own table. defaults.put writes straight into Nimbus's table, where its
                    // state-specific keys live.
                    UIDefaults defaults = UIManager.getLookAndFeelDefaults();

                    if (AppPreferences.tforeground2 != -100) { // Light theme
                        UIManager.put("nimbusBase", new Color(70, 128, 128));
                        UIManager.put("control", new Color(220, 220, 220));
                    } else { // Dark theme
                        UIManager.put("nimbusBase", new Color(1, 1, 1));
                        UIManager.put("control", new Color(48, 48, 48));
                        UIManager.put("text", new Color(225, 225, 225));

                        UIManager.put("Menu[Enabled].textForeground", new Color(225, 225, 225));
                        defaults.put("MenuItem[Enabled].textForeground", new Color(225, 225, 225));
                        defaults.put("CheckBoxMenuItem[Enabled].textForeground", new Color(225, 225, 225));
                        defaults.put("CheckBox.foreground", new Color(225, 225, 225));
                        UIManager.put("RadioButtonMenuItem[Enabled].textForeground", new Color(225, 225, 225));
                        UIManager.put("ComboBox:\"ComboBox.listRenderer\".background", Color.BLACK);
                        UIManager.put("TextField.background", Color.BLACK);
                        defaults.put("ComboBox:\"ComboBox.textField\"[Enabled].backgroundPainter", Color.BLACK);
                        defaults.put("ComboBox[Editable+Focused].backgroundPainter", Color.BLACK);
                        defaults.put("ToolTip[Enabled].backgroundPainter", Color.BLACK);

                        UIManager.put("Table:\"Table.cellRenderer\".background", new Color(24, 24, 24));
                        UIManager.put("Table.alternateRowColor", new Color(32, 32, 32));
                        UIManager.put("Table[Enabled+Selected].textBackground", new Color(48, 48, 48));
                    }

                    // Replaces Nimbus's text pane painter with a flat fill of the component's own
                    // background, so a background set on a text pane shows.
                    defaults.put("TextPane[Enabled].backgroundPainter", new Painter<JComponent>() {

                        @Override
                        public void paint(Graphics2D g, JComponent comp, int width, int height) {
                            g.setColor(comp.getBackground());
                            g.fillRect(0, 0, width, height);
                        }
                    });

                    // A toolbar button under the mouse is drawn as a raised 3D rectangle one shade
                    // darker than its background.
                    defaults.put("ToolBar:Button[MouseOver].backgroundPainter", new Painter<JComponent>() {

                        @Override
                        public void paint(Graphics2D g, JComponent comp, int width, int height) {
                            g.setColor(comp.getBackground().darker());
                            g.fill3DRect(0, 0, width, height, true);
                        }
                    });
		}

                // Fonts below size 18 are made bold: 16 gives bold SansSerif 16, while 20 gives
                // plain.
                int fstyle = Font.PLAIN;
                if (AppPreferences.toolBarButtonsFontSize < 18) {
                    fstyle = Font.BOLD;
                }

                UIManager.getLookAndFeelDefaults().put("defaultFont", new Font("SansSerif", fstyle, AppPreferences.toolBarButtonsFontSize));
            }

            // Tooltip colours and font are applied for every look and feel, after the
            // theme-specific keys.
            UIManager.put("ToolTip.background", new Color(42, 42, 42));
            UIManager.put("ToolTip.foreground", new Color(225, 225, 225));
            UIManager.put("ToolTip.font", new Font("SansSerif", Font.BOLD, 12));

            // Each block below raises a font default to toolBarButtonsFontSize only when it is
            // smaller, and larger fonts are kept. Only FontUIResource values are touched, so fonts
            // stored as plain Font are left alone. TitledBorder becomes bold and TabbedPane plain;
            // the other keys keep their style.
            String key = "TitledBorder.font";
            Object value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont(Font.BOLD, AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "TabbedPane.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont(Font.PLAIN, AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "Button.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    // The float cast matters: deriveFont(int) would change the style, not the
                    // size.
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "Label.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "CheckBox.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "ComboBox.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "TextField.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "RadioButton.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "ToggleButton.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "PopupMenu.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "OptionPane.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

	    // fontname holds a CSS-style font-family list and is overwritten whenever this point is
	    // reached, whatever the stored preference was.
	    AppPreferences.fontname = "system-ui, -apple-system, BlinkMacSystemFont,              \"Segoe UI\", Ubuntu, Cantarell, \"Noto Sans\", \"DejaVu Sans\", sans-serif";
            // When tfontname is empty, the three text font names are all seeded from the TextPane
            // default font's family. If that font is null they stay empty.
            if (AppPreferences.tfontname.length() == 0) {
                Font font = UIManager.getFont("TextPane.font");
		if(font!=null) {
		    String fname = font.getFamily();
		    AppPreferences.tfontname = fname;
		    AppPreferences.sfontname = fname;
		    AppPreferences.pfontname = fname;
		}
            }

        } catch (Exception ex) {
            // Any failure falls back to the platform's system look and feel and sets laf to
            // "System". UIManager entries put before the failure remain in place.
            ex.printStackTrace();
            AppPreferences.laf = "System";
            String name = UIManager.getSystemLookAndFeelClassName();
            try {
                UIManager.setLookAndFeel(name);

            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }
    }

    /**
     * Gets the current date from over the wire
     *
     * @return the date without dashes, or null if no server answered
     */
    static String getCurrentInternetDate() {

        // Servers are tried in order, and the first one that yields a dashed date token wins.
        // There is a one-second pause after each server that fails or gives no usable token.
        String machines[] = {"time-c.nist.gov",
            "time-d.nist.gov",
            "time.nist.gov",
            "nist1-nj2.ustiming.org",
            "nist1-ny2.ustiming.org",
            "nist1-pa.ustiming.org"};
        String currentDate = null;

        for (int k = 0; k < machines.length; k++) {
            String machine = machines[k];
            try {
                // retrieve the InputStream and BufferedReader from the
                // Socket
                int daytimeport = 13;
                // Port 13 is the daytime protocol: the server sends a short text reply and closes,
                // which ends the readLine loop.
                Socket so = new Socket(machine, daytimeport);
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(so.getInputStream()));

                // read the result from the server
                String eline;
                StringBuilder sb = new StringBuilder();
                while ((eline = br.readLine()) != null) {
                    sb.append(eline);
                }

                // split the result to retrieve only the date
                String result = sb.toString().trim();
                if (result.length() > 0) {
                    // Only the second space-separated token is examined. If it contains a dash,
                    // its dashes are stripped, so "aa-bb-cc" becomes "aabbcc".
                    String arr[] = result.split(" ");
                    for (int i = 0; i < arr.length; i++) {
                        if (i == 1) {
                            String string = arr[i];
                            if (string.indexOf('-') != -1) { // to assure right format
                                int len = string.length();
                                StringBuilder sb2 = new StringBuilder();
                                for (int j = 0; j < len; j++) {
                                    char c = string.charAt(j);
                                    if (c != '-') {
                                        sb2.append(c);
                                    }
                                }
                                currentDate = sb2.toString();
                            }
                        }
                    }
                }
                // on first success
                if (currentDate != null) {
                    return currentDate;
                }
            } catch (IOException ex) {
            }
            // sleep for a second before trying next servers
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // An interrupt during the pause is logged and the loop moves on to the next
                // server.
                Logger.getLogger(MainClass.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        // Null when every server failed or none sent a dashed second token.
        return currentDate;
    }

    /**
     * Returns the current maximum and used Java heap in megabytes
     */
    static long[] getJavaHeapSize() {
        // Returns {max, used} in whole megabytes, truncated. Used is allocated heap minus its free
        // part: 256 MB total with 100 MB free gives 156.
        int mb = 1024 * 1024;
        Runtime runtime = Runtime.getRuntime();
        // maxMemory returns Long.MAX_VALUE when the JVM has no limit, which makes the first value
        // very large.
        long max = runtime.maxMemory();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        long used = total - free;
        long[] arr = new long[2];
        arr[0] = max / mb;
        arr[1] = used / mb;
        return arr;
    }

    /**
     * Method called to check for 64 bit Java runtime
     */
    private static boolean is64bitJava() {

        // The first property present decides: com.ibm.vm.bitmode, then sun.arch.data.model, then a
        // "_64" marker in java.vm.version. The result is false if none is present.
        String systemProp = System.getProperty("com.ibm.vm.bitmode");
        if (systemProp != null) {
            return "64".equals(systemProp);
        }
        systemProp = System.getProperty("sun.arch.data.model");
        if (systemProp != null) {
            return "64".equals(systemProp);
        }
        systemProp = System.getProperty("java.vm.version");
        return systemProp != null && systemProp.contains("_64");
    }

    /**
     * Applies the same grow-only rule as setLookAndFeel to every FontUIResource in the defaults,
     * raising each one to toolBarButtonsFontSize.
     */
    static void setUIFontSize(int size) {
        for (Map.Entry<Object, Object> entry : UIManager.getDefaults().entrySet()) {
            Object key = entry.getKey();

            // The value is read through UIManager.get rather than from the entry, so the effective
            // value, including developer overrides, is what gets compared.
            Object value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }
        }
    }

    /**
     * Rebuilds the main window in place. The old view's resource loader is kept, the old view
     * exits and is disposed, and divider is reset to -1. A fresh view is then linked and activated
     * exactly as at startup. This needs a prior successful startup, because mv is dereferenced
     * first.
     */
    public static void restart() {
        ResourceLoader rl = mv.getResourceLoader();

        mv.exitApplication();
        mv.dispose();
        AppPreferences.divider = -1;

        mv = new MainView();
        rl.setTopUI(mv);
        mv.setResourceLoader(rl);
        mv.startSession();

        if (AppPreferences.orderNo == -1) {
            mv.activateEvaluationLicense();
        } else {
            mv.activateLicense();
        }
    }
}
