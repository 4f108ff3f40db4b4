/*
 * Shows a fixed-size About box that lists product version, operating system, Java runtime, license
 * state, website and author in a two-column SpringLayout grid, with buttons to open the purchase
 * page or to close. The same class also installs updates. installUpdate asks for a file with a
 * JavaFX or Swing chooser and hands it to installZip or installJar according to its name, and
 * installJavaRuntime unpacks a runtime archive into the package folder. All of these write into
 * AppPreferences.packagePath and report results through JOptionPane over the MainView parent.
 * Closing by button, by Esc or by the window frame always ends in dispose.
 */
package linguist;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import linguist.ui.UITools;

public final class AboutDialog extends JDialog {

    /**
     * Owner window, used as the dialog parent, as the anchor for every message box, and as the
     * window that gets focus before an update file is chosen.
     */
    private MainView parent;
    /**
     * Value labels that jbInit fills; the caption labels beside them stay local variables.
     */
    private JLabel label2, label4, label6, label10;

    /**
     * Enabling window events routes closing through processWindowEvent, then jbInit lays out the
     * content and pack sizes it. A failure while building is only printed, so the dialog can still
     * appear partly filled.
     */
    AboutDialog(MainView parent, String title, boolean modal) {
        super(parent, title, modal);
        this.parent = parent;
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            jbInit();
            pack();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the owner only: no content is built and no title or modality is set, so the install
     * methods can be used but the dialog itself stays empty.
     */
    public AboutDialog(MainView parent) {
        this.parent = parent;
    }

    /**
     * Draw the dialog.
     */
    private void jbInit() throws Exception {
        // create logo icon
        JLabel label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setVerticalAlignment(SwingConstants.CENTER);
        float fsize = 18.0f;
        float ffsize = 16.0f;
        // The logo is loaded from the package folder at 64 pixels through MainView.getIcon and
        // centred in the top row.
        ImageIcon icon = MainView.getIcon(AppPreferences.packagePath + AppPreferences.fs + "Cracker.png", 64);
        label.setIcon(icon);

        // create rows of labels
        JPanel panel1 = new JPanel();
        panel1.setBorder(BorderFactory.createEmptyBorder(10, 50, 5, 5));
        panel1.setLayout(new SpringLayout());
        JLabel label1 = new JLabel();
        // ffont forces a plain 16-point face for the values. font keeps the default label style
        // and changes only the size, so captions and values can differ in weight.
        Font ffont = label1.getFont().deriveFont(Font.PLAIN,ffsize);
        Font font = label1.getFont().deriveFont(ffsize);
        label1.setFont(font);
        // Each caption is looked up in the linguist/Bundle resource bundle for the user's locale.
        // A missing key throws MissingResourceException, which ends jbInit in the constructor's
        // catch.
        label1.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PRODUCT VERSION:"));
        label2 = new JLabel();
        label2.setText(AppPreferences.productName+" "+AppPreferences.productVersion);
        label2.setFont(ffont);
        panel1.add(label1);
        panel1.add(label2);

        JLabel label3 = new JLabel();
        label3.setFont(font);
        label3.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OPERATING SYSTEM:"));
        label4 = new JLabel();
        // Built from the os.name and os.version system properties, for example "Windows 11 version
        // 10.0".
        String sys = System.getProperty("os.name") + " version "+System.getProperty("os.version");
        label4.setText(sys);
        label4.setFont(ffont);
        panel1.add(label3);
        panel1.add(label4);

        JLabel label5 = new JLabel();
        label5.setFont(font);
        // The stored Java version is joined with the VM name, and " on " plus the architecture is
        // appended only when os.arch is set.
        String jv = AppPreferences.jversion+" "+System.getProperty("java.vm.name");
        String arch = System.getProperty("os.arch");
        if(arch != null)
            jv += " on "+arch;
        label5.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("JAVA VERSION:"));
        label6 = new JLabel();
        label6.setText(jv);
        label6.setFont(ffont);
        panel1.add(label5);
        panel1.add(label6);

        JLabel label9 = new JLabel();
        label9.setFont(font);
        label9.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("LICENSE:"));
        label10 = new JLabel();
        // Activation levels map to text: below 1 gives not activated, 1 a demo, 2 monthly and 3
        // annual. Any value above 3 sets no text and leaves the label blank.
        if(AppPreferences.licenseActivation < 1)
            label10.setText("Not activated");
        else if(AppPreferences.licenseActivation == 1)
            label10.setText("Time-limited demo version");
        else if(AppPreferences.licenseActivation == 2)
            label10.setText("Monthly license");
        else if(AppPreferences.licenseActivation == 3)
            label10.setText("Annual license");
        label10.setFont(ffont);
        panel1.add(label9);
        panel1.add(label10);

        // Must equal the number of caption/value pairs added to panel1. There are six (version,
        // system, Java, license, home, author), because makeCompactGrid lays out numRows rows of 2
        // cells.
        int numRows = 6;

        JLabel label15 = new JLabel();
        label15.setFont(font);
        label15.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("HOME:"));
        JLabel label16 = new JLabel();
        label16.setText(AppPreferences.website_url);
        label16.setFont(ffont);
        panel1.add(label15);
        panel1.add(label16);

        JLabel label11 = new JLabel();
        label11.setFont(font);
        label11.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("AUTHOR:"));
        JLabel label12 = new JLabel();
        label12.setText("\u00A9 2026 by Alex Sample");
        label12.setFont(ffont);
        panel1.add(label11);
        panel1.add(label12);

        UITools.makeCompactGrid(
                panel1, numRows, 2,  // rows, cols
                0, 0,  // initX, initY
                10, 5);        // xPad, yPad

        // create row of buttons
        JButton jb2 = new JButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CLOSE"));
        // The Close button and the Esc key both go through cancel, which only disposes the dialog.
        jb2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });

        String buttonLabel = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PURCHASE LICENSE");

        JButton jb5 = new JButton(buttonLabel);
        // Any license check result other than exactly "full" draws the purchase button in bold.
        // equals is called on the stored value, so that value must not be null.
        if(!AppPreferences.lastLicenseCheckResult.equals("full"))
            jb5.setFont(jb5.getFont().deriveFont(Font.BOLD));
        jb5.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // A malformed purchase address is only logged at SEVERE level; no browser
                    // opens and the dialog stays up.
                    URI uri = new URI(AppPreferences.purchase_url);
                    parent.getResourceView();
                    ResourceView.browse(uri);
                }
                catch(URISyntaxException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        JPanel panel2 = new JPanel();
        panel2.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        panel2.setLayout(new FlowLayout(FlowLayout.CENTER));
        panel2.setOpaque(false);
        panel2.add(jb5);
        panel2.add(jb2);

        // general
        JPanel panel3 = (JPanel)getContentPane();
        // In the content pane's BorderLayout the logo sits at the top, the grid in the centre and
        // the buttons at the bottom.
        panel3.setBorder(BorderFactory.createEmptyBorder(20, 0, 10,10));
        panel3.setLayout(new BorderLayout());
        panel3.add(label, BorderLayout.NORTH);
        panel3.add(panel1, BorderLayout.CENTER);
        panel3.add(panel2, BorderLayout.SOUTH);

        setResizable(false);

        // setup 'ESC' key
        ActionMap actionMap = panel3.getActionMap();
        AbstractAction escapeAction = new AbstractAction("ESC") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancel();
            }
        };
        actionMap.put("ESC", escapeAction);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Esc close the dialog whichever child, such as a
        // button, holds the focus.
        panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
    }

    /**
     * Lets the user pick an update file and dispatches on its name. Names ending in update.zip or
     * update.jar go to installZip, other .jar files to installJar, and anything else is ignored.
     * For example, "core-update.jar" is unpacked as an archive, "driver.jar" is copied as is, and
     * "notes.zip" does nothing.
     */
    private void installUpdate() {
        parent.requestFocus();
        // When JavaFX is available, its chooser runs on the JavaFX thread through
        // Platform.runLater. The picked file is handed back to the Swing event thread with
        // invokeLater, because the install methods show Swing message boxes.
        if(AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("INSTALL UPDATE"));
                    File file = fileChooser.showOpenDialog(null);
                    if(file != null) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                if(file.getName().endsWith("update.zip") || file.getName().endsWith("update.jar")) {
                                    installZip(file);
                                }
                                else if(file.getName().endsWith(".jar")) {
                                    installJar(file);
                                }
                            }
                        });
                    }
                }
            });
        }
        else {
            //show the file open dialog
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            jFileChooser.setDialogTitle(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("INSTALL UPDATE"));

            // Cancelling or an error leaves nothing installed.
            if(JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(parent)) {
                File file = jFileChooser.getSelectedFile();
                if(file.getName().endsWith("update.zip") || file.getName().endsWith("update.jar")) {
                    installZip(file);
                }
                else if(file.getName().endsWith(".jar")) {
                    installJar(file);
                }
            }
        }
    }

    /**
     * Copies a single jar into the package folder; in a trial version a notice is shown and
     * nothing is copied. Jars whose names start with mysql-connector-java or mariadb-java-client
     * are always written as lib/mysql.jar, replacing any earlier file there. Every other jar keeps
     * its own name.
     */
    public void installJar(File file) {
        if(AppPreferences.isTrialVersion) {
            JOptionPane.showMessageDialog(parent, "Free updates are for the unlimited version only!");
            return;
        }
        // Creates the 16 and 16-monochromatic icon folders if missing, each with its 32-pixel
        // sibling. mkdir makes only the last folder, so graphics/icons must already exist, and a
        // 32 folder is made only when its 16 folder was absent.
        File iconsDir = new File(AppPreferences.packagePath + "/graphics/icons/16");
        if(!iconsDir.exists()) {
            iconsDir.mkdir();
            new File(AppPreferences.packagePath + "/graphics/icons/32").mkdir();
        }
        iconsDir = new File(AppPreferences.packagePath + "/graphics/icons/16-monochromatic");
        if(!iconsDir.exists()) {
            iconsDir.mkdir();
            new File(AppPreferences.packagePath + "/graphics/icons/32-monochromatic").mkdir();
        }
        try {
                String srcFileName = file.getName();
                String dst;
                if(srcFileName.startsWith("mysql-connector-java") || srcFileName.startsWith("mariadb-java-client")) {
                    dst = AppPreferences.packagePath + "/lib/mysql.jar";
                }
                else {
                    // packagePath ends with a separator, so the copy lands inside the package
                    // folder.
                    dst = AppPreferences.packagePath + srcFileName;
                }
                // perform copy
                try(FileChannel srcChannel = new FileInputStream(file.getPath()).getChannel();
                    FileChannel dstChannel = new FileOutputStream(dst).getChannel()) {
                // FileOutputStream truncates an existing destination, and transferFrom then writes
                // the whole source starting at position 0.
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
                }
            JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("INSTALLATION COMPLETED. PLEASE RESTART CAFETRAN."));
        }
        catch(IOException e) {
            // An IOException that carries no message shows no dialog at all, and the completion
            // notice is skipped too.
            String m = e.getMessage();
            // print error message if specified
            if(m != null) {
                JOptionPane.showMessageDialog(parent, m, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FILE CREATION FAILED!"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Unpacks an update archive over the package folder; in a trial version a notice is shown and
     * nothing is extracted. Each file entry loses its first path segment before it is written,
     * directory entries are skipped, and existing files are overwritten.
     */
    public void installZip(File file) {
        if(AppPreferences.isTrialVersion) {
            JOptionPane.showMessageDialog(parent, "Free updates are for the unlimited version only!");
            return;
        }
   
        // These icon folders are made here because the FileOutputStream below creates no parent
        // folders. Any other folder an entry needs must already exist. Otherwise the IOException
        // ends the whole extraction, and the files written up to that point stay in place.
        File iconsDir = new File(AppPreferences.packagePath + "/graphics/icons/16");
        if(!iconsDir.exists()) {
            iconsDir.mkdir();
            new File(AppPreferences.packagePath + "/graphics/icons/32").mkdir();
        }
        iconsDir = new File(AppPreferences.packagePath + "/graphics/icons/16-monochromatic");
        if(!iconsDir.exists()) {
            iconsDir.mkdir();
            new File(AppPreferences.packagePath + "/graphics/icons/32-monochromatic").mkdir();
        }
        String dirPath = AppPreferences.packagePath;
        boolean extract = true;
        // Extract all files listed in the ZIP
        try(ZipFile zipFile = new ZipFile(file)) {
            // scan only files
            Enumeration enu = zipFile.entries();
            while(enu.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)enu.nextElement();
                String name = entry.getName();
                // On a system whose separator is "/", an entry name with no "/" gets its
                // backslashes turned into "/", so pkg\lib\x.jar becomes pkg/lib/x.jar.
                int fs = name.indexOf(AppPreferences.fs);
                if(fs == -1 && AppPreferences.fs.equals("/"))
                    name = name.replace('\\', '/');
                // strip the leading directory
                fs = name.indexOf('/');
                // For example, "pkg/lib/x.jar" becomes "lib/x.jar" and is written to packagePath
                // followed by "lib/x.jar". A top-level "readme.txt" has no "/" and keeps its name.
                if(fs != -1)
                    name = name.substring(fs+1);
                // filter unwanted entries
                if(entry.isDirectory())
                    continue;
                if(extract) {
                    // Entries whose canonical target falls outside the canonical package folder
                    // are skipped without any report, and extraction continues with the next
                    // entry.
                    File outFile = new File(dirPath + name);
                    // skip entries that would be written outside the installation folder
                    if(!outFile.getCanonicalFile().toPath().startsWith(new File(dirPath).getCanonicalFile().toPath()))
                        continue;
                    try(InputStream in = zipFile.getInputStream(entry);
                        OutputStream out = new FileOutputStream(outFile)) {
                    // Copies the entry in 1 KB chunks until read returns -1 at the end of the
                    // entry.
                    byte[] buffer = new byte[1024];
                    int len;
                    while((len = in.read(buffer)) >= 0)
                        out.write(buffer, 0, len);
                    }
                }
            }
            // The completion notice appears only after every entry is written. An IOException
            // skips it and shows the exception message instead, when there is one.
            zipFile.close();
            JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("INSTALLATION COMPLETED. PLEASE RESTART CAFETRAN."));
        }
        catch(IOException ioe) {
            String m = ioe.getMessage();
            // print error message if specified
            if(m != null) {
                JOptionPane.showMessageDialog(parent, m, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FILE CREATION FAILED!"), JOptionPane.ERROR_MESSAGE);
            }
            ioe.printStackTrace();
        }
    }

    // Extract ZIP archive with Java runtime
    public static void installJavaRuntime(File file) throws IOException {
        // Unlike installZip, this method keeps full entry paths, creates missing folders, and has
        // no trial check. It also throws on the first entry that resolves outside the package
        // folder instead of skipping it.
        Path targetDir = Paths.get(AppPreferences.packagePath);
        try( FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis);
             ZipInputStream zipIn = new ZipInputStream(bis)) {

            ZipEntry ze;
            while((ze = zipIn.getNextEntry()) != null) {
                // normalize folds ".." segments, so an entry such as "jre/../../x" resolves above
                // targetDir and is refused.
                Path resolvedPath = targetDir.resolve(ze.getName()).normalize();
                // refuse entries that would be written outside the target folder
                if(!resolvedPath.startsWith(targetDir.normalize()))
                    throw new IOException("Invalid ZIP entry: " + ze.getName());
                if(ze.isDirectory()) {
                    Files.createDirectories(resolvedPath);
                } else {
                    // Files.copy with REPLACE_EXISTING overwrites files left by an earlier
                    // runtime. The copy reads only up to the end of the current entry in the stream.
                    Files.createDirectories(resolvedPath.getParent());

                    // The `Files.copy(InputStream, Path)` method is efficient at copying the
                    // content of the current entry to the destination file.
                    // It reads bytes directly from the ZipInputStream.
                    Files.copy(zipIn, resolvedPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    //Overridden so the dialog is disposed when the window is closed
    @Override
    protected void processWindowEvent(WindowEvent e) {
        // enableEvents in the constructor makes Swing call this method. The dialog is disposed
        // before the default handling runs.
        if(e.getID() == WindowEvent.WINDOW_CLOSING){
            cancel();
        }
        super.processWindowEvent(e);
    }

    /**
     * Close the dialog on a button event.
     */
    private void cancel() {
        dispose();
    }

}
