/*
 * Provides a modal editor for one billing record, split into order, document, job and register
 * parts, each held as an XML element taken from the Billing object. The constructor builds one tab
 * per part and fills its fields from that element's attributes and its first content item. Save
 * copies the fields back into the elements and into preference defaults through save(), then
 * register() picks a layout template and appends the record to a register file. The register can
 * be plain text filled by placeholder substitution, an xlsx workbook whose sheet and
 * shared-strings entries are edited as text, or an ods spreadsheet whose content entry gets a new
 * row. The Invoice button builds or reuses an invoice element and opens it in a separate editor,
 * attaching it to the record only when that editor was not cancelled.
 */
package linguist.xliff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import linguist.AppPreferences;
import linguist.DefaultXMLElement;
import linguist.MainView;
import linguist.ResourceView;
import linguist.XMLHelper;
import linguist.translatables.TextDocument;
import linguist.translatables.ZipDocument;
import linguist.ui.KodoTabbedPaneUI;
import linguist.ui.GridPanel;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

/**
 * Works through the four element references below: save() writes to them, and the register methods
 * read them back, so the fields themselves are never read while registering.
 */
public class BillingEditor extends JDialog implements ActionListener {

    /**
     * Parent frame, used to center the invoice editor, to own message boxes and chooser dialogs,
     * and to reach the resource view that opens register files.
     */
    private MainView owner;
	private JTabbedPane jTab;
	/**
	 * The record being edited; its invoice is replaced only on the Invoice button path.
	 */
	private Billing elem;
    /**
     * Element for the order tab; any of these four may be null, and then that tab's fields stay
     * empty and save(), replaceTemplate() and getAllAttributes() skip it.
     */
    private DefaultXMLElement order;
    private DefaultXMLElement doc;
    private DefaultXMLElement job;
    /**
     * Register element; besides the layout and file attributes, its "state" attribute decides
     * whether registering appends a new entry ("new") or offers to open the existing file
     * ("registered").
     */
    private DefaultXMLElement reg;
	/**
	 * Set true only by the Cancel button or by closing the window; Save leaves it false and keeps
	 * the dialog open.
	 */
	public boolean cancelled;
	/**
	 * jButton2 is Cancel, jButton3 Save and register, jButton4 opens the register file, jButtonIn
	 * opens the invoice editor; actionPerformed tells them apart by comparing the event source
	 * with these references.
	 */
	private JButton jButton2;
	private JButton jButton3;
	private JButton jButton4;
	private JButton jButtonIn;
	private JTextField nofield;
	private JTextField datefield;
	private JTextField returnfield;
	private JTextField payfield;
	private JTextPane jtextArea1;
	private JTextField dnamefield;
	private JTextField desfield;
	private JTextField dlangfield;
	private JTextField creafield;
	private JTextPane jtextArea2;
	private JTextField typefield;
	private JTextField jlangfield;
	private JTextField pagefield;
	private JTextField copyfield;
	private JTextField filefield;
	private JTextField layfield;

	/**
	 * Builds the toolbar and the four tabs in a fixed order, then wires keys and window closing;
	 * the Billing getters are read once here, so the dialog keeps working on the element objects
	 * it received at construction.
	 */
	public BillingEditor(MainView frame, Billing elem, String title) {
		// The true argument makes this JDialog modal over the frame.
		super(frame, title, true);
        owner = frame;
		cancelled = false;
		setResizable(false);
		this.elem = elem;
		JPanel con = (JPanel) getContentPane();
		con.setBorder(new EmptyBorder(new Insets(10, 10, 0, 10)));
		jTab = new JTabbedPane();
        // The custom tab UI is installed only when the look-and-feel preference is "Windows";
        // other looks keep their own tab rendering.
        if (AppPreferences.laf.equals("Windows")) {
            jTab.setUI(new KodoTabbedPaneUI());
        }
		jTab.setBorder(new EmptyBorder(new Insets(5, 0, 0, 0)));
		jButton2 = new JButton();
		jButton2.setOpaque(false);
        jButton2.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
		jButton2.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
		jButton2.addActionListener(this);
		jButton3 = new JButton();
		jButton3.setOpaque(false);
        jButton3.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
		jButton3.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SAVE"));
		jButton3.setMnemonic(KeyEvent.VK_R);
		jButton3.addActionListener(this);
		jButton4 = new JButton();
		jButton4.setOpaque(false);
        jButton4.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
		jButton4.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EDIT"));
		jButton4.addActionListener(this);
		jButtonIn = new JButton();
		jButtonIn.setOpaque(false);
        jButtonIn.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
		jButtonIn.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("INVOICE"));
		jButtonIn.setMnemonic(KeyEvent.VK_V);
		jButtonIn.addActionListener(this);
		// Each icon is sized four points above its button's font size and drawn in the button's
		// foreground colour, so it matches the text.
		FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, jButton2.getFont().getSize() + 4, jButton2.getForeground());
		jButton2.setIcon(ficon);
		ficon = FontIcon.of(MaterialDesign.MDI_FLOPPY, jButton3.getFont().getSize() + 4, jButton3.getForeground());
		jButton3.setIcon(ficon);
		ficon = FontIcon.of(MaterialDesign.MDI_FILE_EXCEL, jButton4.getFont().getSize() + 4, jButton4.getForeground());
		jButton4.setIcon(ficon);
		ficon = FontIcon.of(MaterialDesign.MDI_CASH, jButtonIn.getFont().getSize() + 4, jButtonIn.getForeground());
		jButtonIn.setIcon(ficon);
		JToolBar jPanel0 = new JToolBar();
		jPanel0.setFloatable(false);
		jPanel0.add(jButton2);
        jPanel0.add(jButton3);
        jPanel0.add(jButton4);
		jPanel0.add(jButtonIn);
		con.add(jPanel0, BorderLayout.NORTH);

		order = elem.getOrder();
		JPanel jPanel2 = new GridPanel();
		jPanel2.setPreferredSize(new Dimension(800, 400));
		jPanel2.setLayout(new BorderLayout());
		jPanel2.setBorder(new EmptyBorder(new Insets(10, 5, 5, 5)));
		JPanel inPanel = new JPanel();
		inPanel.setOpaque(false);
		// Zero rows and two columns let the grid grow one row per label and field pair, so each
		// label must be added directly before its field.
		inPanel.setLayout(new GridLayout(0, 2, 10, 5));
		JLabel label = new JLabel(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ORDER NUMBER:"));
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        // The tooltip shows the last order number kept in preferences, which save() overwrites
        // with this dialog's number each time.
        label.setToolTipText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("LAST ORDER NUMBER:") + " " + AppPreferences.orderNumber);
		nofield = new JTextField();
		// Each field is filled only when the order element exists; setCaretPosition(0) afterwards
		// keeps the start of a long value in view.
		if (order != null)
			nofield.setText(order.getAttribute("number"));
		nofield.setCaretPosition(0);
		nofield.setMargin(new Insets(0, 2, 0, 0));
		nofield.setFont(nofield.getFont().deriveFont(Font.BOLD));
		inPanel.add(label);
		inPanel.add(nofield);
		label = new JLabel(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DATE:"));
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
		datefield = new JTextField();
		if (order != null)
			datefield.setText(order.getAttribute("date"));
		datefield.setCaretPosition(0);
		datefield.setMargin(new Insets(0, 2, 0, 0));
		datefield.setFont(datefield.getFont().deriveFont(Font.BOLD));
		inPanel.add(label);
		inPanel.add(datefield);
		label = new JLabel(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RETURN DATE:"));
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
		returnfield = new JTextField();
		if (order != null)
			returnfield.setText(order.getAttribute("return-date"));
		returnfield.setCaretPosition(0);
		returnfield.setMargin(new Insets(0, 2, 0, 0));
		returnfield.setFont(returnfield.getFont().deriveFont(Font.BOLD));
		inPanel.add(label);
		inPanel.add(returnfield);
		label = new JLabel(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PAY:"));
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
		payfield = new JTextField();
		if (order != null)
			payfield.setText(order.getAttribute("pay"));
		payfield.setCaretPosition(0);
		payfield.setMargin(new Insets(0, 2, 0, 0));
		payfield.setFont(payfield.getFont().deriveFont(Font.BOLD));
		inPanel.add(label);
		inPanel.add(payfield);
		JPanel isPanel = new JPanel();
		isPanel.setOpaque(false);
		isPanel.setLayout(new BorderLayout());
		isPanel.setBorder(new CompoundBorder(new EmptyBorder(new Insets(5, 0, 0, 0)), 
						new TitledBorder(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CLIENT"))));
		jtextArea1 = new JTextPane();
		if (order != null) {
            // The client text is the order element's first content item turned into a string;
            // save() writes slot 0 back, and getAllAttributes() and replaceTemplate() read it from
            // there.
            String client = order.getContent(0).toString();
            if (client != null)
                jtextArea1.setText(client);
		}
		jtextArea1.setCaretPosition(0);
        jtextArea1.setFont(new Font(AppPreferences.fontname, Font.BOLD, AppPreferences.fontsize));
		// Custom colours from preferences are applied only when a background value is set; zero
		// leaves the look-and-feel defaults.
		if (AppPreferences.background != 0) {
            Color background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            jtextArea1.setCaretColor(foreground);
            jtextArea1.setBackground(background);
            jtextArea1.setForeground(foreground);
		}
		jtextArea1.setMargin(new Insets(3, 3, 3, 3));
		JScrollPane jScrollPane = new JScrollPane(jtextArea1);
		isPanel.add(jScrollPane);
		jPanel2.add(inPanel, BorderLayout.NORTH);
		jPanel2.add(isPanel, BorderLayout.CENTER);
		jTab.addTab(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ORDER"), jPanel2);

		// Document tab, built the same way as the order tab with its own element.
		doc = elem.getDocument();
		JPanel jPanel3 = new GridPanel();
		jPanel3.setPreferredSize(new Dimension(800, 400));
		jPanel3.setLayout(new BorderLayout());
		jPanel3.setBorder(new EmptyBorder(new Insets(10, 5, 5, 5)));
		inPanel = new JPanel();
		inPanel.setOpaque(false);
		inPanel.setLayout(new GridLayout(0, 2, 10, 5));
		label = new JLabel(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NAME:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
		dnamefield = new JTextField();
		if (doc != null)
			dnamefield.setText(doc.getAttribute("name"));
		dnamefield.setCaretPosition(0);
		dnamefield.setMargin(new Insets(0, 2, 0, 0));
		dnamefield.setFont(dnamefield.getFont().deriveFont(Font.BOLD));
		inPanel.add(label);
		inPanel.add(dnamefield);
		label = new JLabel(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DESIGNATION:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
		desfield = new JTextField();
		if (doc != null)
			desfield.setText(doc.getAttribute("designation"));
		desfield.setCaretPosition(0);
		desfield.setMargin(new Insets(0, 2, 0, 0));
		desfield.setFont(desfield.getFont().deriveFont(Font.BOLD));
		inPanel.add(label);
		inPanel.add(desfield);
		label = new JLabel(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CREATOR:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
		creafield = new JTextField();
		if (doc != null)
			creafield.setText(doc.getAttribute("creator"));
		creafield.setCaretPosition(0);
		creafield.setMargin(new Insets(0, 2, 0, 0));
       	creafield.setFont(creafield.getFont().deriveFont(Font.BOLD));
		inPanel.add(label);
		inPanel.add(creafield);
		label = new JLabel(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT LANGUAGE:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
		label.setToolTipText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CLICK HERE TO SWITCH THE LANGUAGES"));
		// Clicking the label swaps the document and job language texts; jlangfield is created
		// further down, but it is read only when a click happens, after the constructor has
		// finished.
		label.addMouseListener(new MouseAdapter() {
			@Override
            public void mouseClicked(MouseEvent me) {
				String slang = dlangfield.getText();
				String tlang = jlangfield.getText();
				dlangfield.setText(tlang);
				jlangfield.setText(slang);
			}
		});
		dlangfield = new JTextField();
		if (doc != null)
			dlangfield.setText(doc.getAttribute("language"));
		dlangfield.setCaretPosition(0);
		dlangfield.setMargin(new Insets(0, 2, 0, 0));
       	dlangfield.setFont(dlangfield.getFont().deriveFont(Font.BOLD));
		inPanel.add(label);
		inPanel.add(dlangfield);
		isPanel = new JPanel();
		isPanel.setOpaque(false);
		isPanel.setLayout(new BorderLayout());
		isPanel.setBorder(new CompoundBorder(new EmptyBorder(new Insets(5, 0, 0, 0)),
						new TitledBorder(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NOTES"))));
		jtextArea2 = new JTextPane();
		if (doc != null) {
            // The notes are content slot 0 of the document element, written back by save() and
            // used as the #notes placeholder and column J.
            String notes = doc.getContent(0).toString();
            if (notes != null)
                jtextArea2.setText(notes);
		}
		jtextArea2.setCaretPosition(0);
		jtextArea2.setFont(new Font(AppPreferences.fontname, Font.BOLD, AppPreferences.fontsize));
		if (AppPreferences.background != 0) {
            Color background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            jtextArea2.setCaretColor(foreground);
            jtextArea2.setBackground(background);
            jtextArea2.setForeground(foreground);
		}
		jtextArea2.setMargin(new Insets(3, 3, 3, 3));
		jScrollPane = new JScrollPane(jtextArea2);
		isPanel.add(jScrollPane);
		jPanel3.add(inPanel, BorderLayout.NORTH);
		jPanel3.add(isPanel, BorderLayout.CENTER);
		jTab.addTab(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT"), jPanel3);

		// Job tab; it has no text area, only four label and field pairs.
		job = elem.getJob();
		jPanel2 = new GridPanel();
		jPanel2.setLayout(new BorderLayout());
		jPanel2.setBorder(new EmptyBorder(new Insets(10, 5, 5, 5)));
		inPanel = new JPanel();
		inPanel.setOpaque(false);
		// Four rows by two columns match the four pairs added below.
		inPanel.setLayout(new GridLayout(4, 2, 10, 5));
		label = new JLabel(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TYPE OF JOB:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
		typefield = new JTextField();
		if (job != null)
			typefield.setText(job.getAttribute("type"));
		typefield.setCaretPosition(0);
		typefield.setMargin(new Insets(0, 2, 0, 0));
		typefield.setFont(typefield.getFont().deriveFont(Font.BOLD));
		inPanel.add(label);
		inPanel.add(typefield);
		label = new JLabel(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("JOB LANGUAGE:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setToolTipText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CLICK HERE TO SWITCH THE LANGUAGES"));
		// Same swap as on the document language label, so either label exchanges the two values.
		label.addMouseListener(new MouseAdapter() {
			@Override
            public void mouseClicked(MouseEvent me) {
				String slang = dlangfield.getText();
				String tlang = jlangfield.getText();
				dlangfield.setText(tlang);
				jlangfield.setText(slang);
			}
		});
 		label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
		jlangfield = new JTextField();
		if (job != null)
			jlangfield.setText(job.getAttribute("language"));
		jlangfield.setCaretPosition(0);
		jlangfield.setMargin(new Insets(0, 2, 0, 0));
       	jlangfield.setFont(jlangfield.getFont().deriveFont(Font.BOLD));
		inPanel.add(label);
		inPanel.add(jlangfield);
		label = new JLabel(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PAGES:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
		pagefield = new JTextField();
		if (job != null)
			pagefield.setText(job.getAttribute("pages"));
		pagefield.setCaretPosition(0);
		pagefield.setMargin(new Insets(0, 2, 0, 0));
		pagefield.setFont(pagefield.getFont().deriveFont(Font.BOLD));
		inPanel.add(label);
		inPanel.add(pagefield);
		label = new JLabel(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("COPIES:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
		copyfield = new JTextField();
		if (job != null)
			copyfield.setText(job.getAttribute("copies"));
		copyfield.setCaretPosition(0);
		copyfield.setMargin(new Insets(0, 2, 0, 0));
		copyfield.setFont(copyfield.getFont().deriveFont(Font.BOLD));
		inPanel.add(label);
		inPanel.add(copyfield);
		jPanel2.add(inPanel, BorderLayout.NORTH);
		jTab.addTab(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("JOB"), jPanel2);

		// Register tab: choosers for the layout template and for the register file itself.
		reg = elem.getRegister();
		jPanel2 = new GridPanel();
		jPanel2.setLayout(new BorderLayout());
		jPanel2.setBorder(new EmptyBorder(new Insets(10, 5, 5, 5)));
		inPanel = new JPanel();
		inPanel.setOpaque(false);
		// Two rows: the template button with its name field, and the register file button with its
		// path field.
		inPanel.setLayout(new GridLayout(2, 2, 10, 5));
		JButton layoutButton = new JButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("REGISTER TEMPLATE") + "...");
		layoutButton.setToolTipText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER TEMPLATE"));
        layoutButton.setHorizontalAlignment(SwingConstants.LEFT);
        layoutButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // With JavaFX running, the FX chooser is shown on the FX thread through
                // Platform.runLater, and the result is handed back with SwingUtilities.invokeLater
                // because Swing fields must be changed on the event dispatch thread.
                if (AppPreferences.isJavaFXReady()) {
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                FileChooser fileChooser = new FileChooser();
                                fileChooser.setTitle(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER TEMPLATE"));
                                // The chooser starts in the package's layouts/register folder only
                                // when that folder exists and is readable; otherwise its default
                                // start directory is used.
                                File f = new File(AppPreferences.packagePath + "layouts/register");
                                if (f.isDirectory() && f.canRead())
                                    fileChooser.setInitialDirectory(f);
                                File file = fileChooser.showOpenDialog(null);
                                if (file != null) {
                                    SwingUtilities.invokeLater(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Only the file name is kept, since
                                            // getRegisterLayout() later joins it to the
                                            // layouts/register path; a template picked elsewhere
                                            // is therefore looked up by name in that folder.
                                            layfield.setText(file.getName());
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                // Any failure in the FX chooser is reported as a message box over
                                // the owner, again posted to the Swing thread.
                                final String s = ex.getMessage();
                                    SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        JOptionPane.showMessageDialog(owner, s);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Without JavaFX the Swing chooser runs directly on the event thread.
                    JFileChooser jch = new JFileChooser(AppPreferences.packagePath + "layouts/register");
                    jch.setDialogTitle(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER TEMPLATE"));
                    if (JFileChooser.APPROVE_OPTION == jch.showOpenDialog(owner)) {
                        File file = jch.getSelectedFile();
                        layfield.setText(file.getName());
                    }
                }
            }
        });
        layfield = new JTextField();
		if (reg != null)
			layfield.setText(reg.getAttribute("layout"));
		layfield.setCaretPosition(0);
		layfield.setMargin(new Insets(0, 2, 0, 0));
        layfield.setFont(layfield.getFont().deriveFont(Font.BOLD));
		inPanel.add(layoutButton);
		inPanel.add(layfield);
		JButton fileButton = new JButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("REGISTER FILE") + "...");
		fileButton.setToolTipText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER FILE"));
        fileButton.setHorizontalAlignment(SwingConstants.LEFT);
        fileButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                String rpath;
                // Start location: the saved register file preference when set, else the Documents
                // folder under the user home, else the home itself; with no preference and no
                // Documents folder, rpath is just the home directory.
                if (AppPreferences.registerFile.length() == 0) {
                		String loc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
                		File f = new File(loc);
                		if (!f.exists()) {
                			rpath = System.getProperty("user.home");
                		}
                		else {
                			rpath = loc;
                		}
                } else
                    rpath = AppPreferences.registerFile;
                if (AppPreferences.isJavaFXReady()) {
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                FileChooser fileChooser = new FileChooser();
                                fileChooser.setTitle(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER FILE"));
                                File f = new File(rpath);
                                // rpath is set as initial directory only when it is a readable
                                // directory, so a saved preference naming a file leaves the FX
                                // chooser at its default start.
                                if (f.isDirectory() && f.canRead() )
                                    fileChooser.setInitialDirectory(f);
                                File file = fileChooser.showOpenDialog(null);
                                if (file != null) {
                                    SwingUtilities.invokeLater(new Runnable() {

                                        @Override
                                        public void run() {
                                            String path = file.getPath();
                                            // Unlike the template, the full path is kept, because
                                            // the register methods open it directly with new
                                            // File(path).
                                            filefield.setText(path);
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                final String s = ex.getMessage();
                                    SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        JOptionPane.showMessageDialog(owner, s);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    JFileChooser jch = new JFileChooser(rpath);
                    jch.setDialogTitle(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER FILE"));
                    if (JFileChooser.APPROVE_OPTION == jch.showOpenDialog(owner)) {
                        File file = jch.getSelectedFile();
                        String path = file.getPath();
                        filefield.setText(path);
                    }
                }
            }
        });
        filefield = new JTextField();
		if (reg != null)
			filefield.setText(reg.getAttribute("file"));
		filefield.setCaretPosition(0);
		filefield.setMargin(new Insets(0, 2, 0, 0));
        filefield.setFont(filefield.getFont().deriveFont(Font.BOLD));
		inPanel.add(fileButton);
		inPanel.add(filefield);
		jPanel2.add(inPanel, BorderLayout.NORTH);
		jTab.addTab(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("REGISTER"), jPanel2);
		con.add(jTab, BorderLayout.CENTER);

		// Enter and Escape are mapped to actions with empty bodies for the whole content pane
		// while focus is inside it, so those keys run no code of this dialog.
		con.getActionMap().put("ENTER", new AbstractAction("ENTER") {

            @Override
            public void actionPerformed(ActionEvent evt) {
            }
        });
		con.getActionMap().put("ESC", new AbstractAction("ESC") {

            @Override
            public void actionPerformed(ActionEvent evt) {
            }
        });
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
		// Closing from the title bar counts as a cancel, the same as the Cancel button.
		addWindowListener(new WindowAdapter() {
			@Override
            public void windowClosing(WindowEvent evt) {
				cancelled = true;
				closeDialog();
			}
		});
		// Sizes the dialog from preferred sizes; the order and document panels each ask for 800 by
		// 400, and setResizable(false) keeps that size.
		pack();
		// Focus starts in the order number field.
		nofield.requestFocusInWindow();
	}

	/**
	 * Hides and releases the dialog; a caller blocked in setVisible(true) on this modal dialog
	 * then resumes and can read cancelled.
	 */
	void closeDialog() {
		setVisible(false);
		dispose();
	}

    /**
     * Copies every field into its element, skipping absent elements, and also stores several
     * values as preference defaults: last order number, billing source, service, target, register
     * layout and file. register() and replaceTemplate() read the elements, not the fields, so this
     * must run first.
     */
    void save() {
        if (order != null) {
            order.setAttribute("number", nofield.getText());
            AppPreferences.orderNumber = nofield.getText();
            order.setAttribute("date", datefield.getText());
            order.setAttribute("return-date", returnfield.getText());
            order.setAttribute("pay", payfield.getText());
            // The client text goes back into content slot 0, where the constructor read it.
            order.setContent(0, jtextArea1.getText());
        }
        if (doc != null) {
            doc.setAttribute("name", dnamefield.getText());
            doc.setAttribute("designation", desfield.getText());
            doc.setAttribute("language", dlangfield.getText());
            // The document language becomes the default billing source language, and below the job
            // type and language become the default service and target.
            AppPreferences.billingSource = dlangfield.getText();
            doc.setAttribute("creator", creafield.getText());
            doc.setContent(0, jtextArea2.getText());
        }
        if (job != null) {
            job.setAttribute("type", typefield.getText());
            AppPreferences.billingService = typefield.getText();
            job.setAttribute("language", jlangfield.getText());
            AppPreferences.billingTarget = jlangfield.getText();
            job.setAttribute("pages", pagefield.getText());
            job.setAttribute("copies", copyfield.getText());
        }
        if (reg != null) {
            reg.setAttribute("layout", layfield.getText());
            // Both register values become preferences, so the next register file chooser starts
            // from this file's path.
            AppPreferences.registerLayout = layfield.getText();
            reg.setAttribute("file", filefield.getText());
            AppPreferences.registerFile = filefield.getText();
        }
    }

    /**
     * Fills a text template: only the first occurrence of each placeholder is replaced, and
     * quoteReplacement makes characters such as $ and backslash in values literal rather than
     * group references. Placeholders of absent elements stay in the text. Example: "#order-no /
     * #order-no" with number 17 gives "17 / #order-no".
     */
    String replaceTemplate(String lay) {
        Date d = new Date();
        // The register date is the moment of the call in the default locale's date-and-time
        // format, not a stored attribute.
        String date = DateFormat.getDateTimeInstance().format(d);
        lay = lay.replaceFirst("#register-date", Matcher.quoteReplacement(date));
        if (order != null) {
            String onumber = order.getAttribute("number");
            String odate = order.getAttribute("date");
            String oreturn = order.getAttribute("return-date");
            String opay = order.getAttribute("pay");
            String oclient = order.getContent(0).toString();
            lay = lay.replaceFirst("#order-no", Matcher.quoteReplacement(onumber));
            lay = lay.replaceFirst("#order-date", Matcher.quoteReplacement(odate));
            lay = lay.replaceFirst("#return-date", Matcher.quoteReplacement(oreturn));
            lay = lay.replaceFirst("#pay", Matcher.quoteReplacement(opay));
            lay = lay.replaceFirst("#client-name", Matcher.quoteReplacement(oclient));
        }
        if (doc != null) {
            String dname = doc.getAttribute("name");
            String ddes = doc.getAttribute("designation");
            String dlang = doc.getAttribute("language");
            String dcrea = doc.getAttribute("creator");
            String dnotes = doc.getContent(0).toString();
            lay = lay.replaceFirst("#document-name", Matcher.quoteReplacement(dname));
            lay = lay.replaceFirst("#designation", Matcher.quoteReplacement(ddes));
            lay = lay.replaceFirst("#source-language", Matcher.quoteReplacement(dlang));
            lay = lay.replaceFirst("#creator", Matcher.quoteReplacement(dcrea));
            lay = lay.replaceFirst("#notes", Matcher.quoteReplacement(dnotes));
        }
        if (job != null) {
            String type = job.getAttribute("type");
            String jlang = job.getAttribute("language");
            String pages = job.getAttribute("pages");
            String copies = job.getAttribute("copies");
            lay = lay.replaceFirst("#type", Matcher.quoteReplacement(type));
            lay = lay.replaceFirst("#target-language", Matcher.quoteReplacement(jlang));
            lay = lay.replaceFirst("#pages", Matcher.quoteReplacement(pages));
            lay = lay.replaceFirst("#copies", Matcher.quoteReplacement(copies));
        }
        return lay;
    }

    /**
     * Packs the record into 14 fixed slots matching spreadsheet columns A to N: 0 to 4 order
     * (number, date, return date, client, pay), 5 to 9 document (name, designation, creator,
     * language, notes), 10 to 13 job (type, language, pages, copies). Slots of an absent element
     * stay null, which the row builders write as empty cells.
     */
    String[] getAllAttributes() {
        String [] attrs = new String[14];
        if (order != null) {
            String onumber = order.getAttribute("number");
            attrs[0] = onumber;
            String odate = order.getAttribute("date");
            attrs[1] = odate;
            String oreturn = order.getAttribute("return-date");
            attrs[2] = oreturn;
            String oclient = order.getContent(0).toString();
            attrs[3] =  oclient;
            String opay = order.getAttribute("pay");
            attrs[4] = opay;
        }
        if (doc != null) {
            String dname = doc.getAttribute("name");
            attrs[5] = dname;
            String ddes = doc.getAttribute("designation");
            attrs[6] = ddes;
            String dcrea = doc.getAttribute("creator");
            attrs[7] = dcrea;
            String dlang = doc.getAttribute("language");
            attrs[8] = dlang;
            String dnotes = doc.getContent(0).toString();
            attrs[9] = dnotes;
        }
        if (job != null) {
            String type = job.getAttribute("type");
            attrs[10] = type;
            String jlang = job.getAttribute("language");
            attrs[11] = jlang;
            String pages = job.getAttribute("pages");
            attrs[12] = pages;
            String copies = job.getAttribute("copies");
            attrs[13] = copies;
        }
        return attrs;
    }

    /**
     * Builds one OpenDocument table row with one cell per slot, so the row always has 14 cells;
     * non-empty values pass through XMLHelper.resolveXMLEntities and sit in a text paragraph,
     * while null or empty ones give an empty styled cell that keeps later values in their columns.
     */
    String makeCalcRow(String[] attrs) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<table:table-row>");
        // Only the array's length is used here; it fixes the row at 14 cells, so attrs must hold
        // at least 14 entries.
        String[] letters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N"};
        for (int k = 0; k < letters.length; k++) {
            String attr = attrs[k];
            if (attr != null && attr.length() > 0) {
                attr = XMLHelper.resolveXMLEntities(attr);
                String cell = "<table:table-cell table:style-name=\"Default\" office:value-type=\"string\"><text:p>";
                buffer.append(cell);
                buffer.append(attr);
                cell = "</text:p></table:table-cell>";
                buffer.append(cell);
            }
            else {
                String cell = "<table:table-cell table:style-name=\"Default\"></table:table-cell>";
                buffer.append(cell);
            }
        }
        buffer.append("</table:table-row>");
        return buffer.toString();
    }

    /**
     * Builds one worksheet row whose cells point at shared-string indices. i is the last existing
     * row number and becomes the new row's number after the increment; j is the current unique
     * string count and becomes the first new index. Example: i=5, j=20, slots A and B filled, C
     * empty, D filled: row r="6" with A6=20, B6=21, C6 empty, D6=22.
     */
    String makeExcelRow(String[] attrs, int i, int j) {
        StringBuffer buffer = new StringBuffer();
        i++;
        String rowNo = Integer.toString(i);
        buffer.append("<row r=\"" + rowNo + "\">");
        // Each letter joined with the row number gives the cell reference, such as D6.
        String[] letters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N"};
        int sh = j;
        for (int k = 0; k < letters.length; k++) {
            String letter = letters[k];
            String attr = attrs[k];
            String shS = Integer.toString(sh);
            if (attr != null && attr.length() > 0) {
                String cell = "<c r=\"" + letter + rowNo + "\" t=\"s\"><v>" + shS + "</v></c>";
                buffer.append(cell);
                // The index advances only for non-empty slots, so the written indices match only
                // if the shared strings are appended in the same slot order with the same empty
                // test, as saveExcelRegister does.
                sh++;
            }
            else {
                String cell = "<c r=\"" + letter + rowNo + "\" t=\"s\"><v></v></c>";
                buffer.append(cell);
            }
        }
        buffer.append("</row>");
        return buffer.toString();
    }

    /**
     * Returns the shared-string items for the non-empty slots in slot order, escaped the same way
     * as in saveExcelRegister; the i and j parameters are not read.
     */
    String makeshareString(String[] attrs, int i, int j) {
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < attrs.length; k++) {
            String attr = attrs[k];
            if (attr != null && attr.length() > 0) {
                attr = XMLHelper.resolveXMLEntities(attr);
                String cell = "<si><t>" + attr + "</t></si>";
                buffer.append(cell);
            }
        }
        return buffer.toString();
    }

    /**
     * Opens the register file named in the register element in the resource view, or shows a
     * message when it does not exist; a path typed into the field is seen only after save() has
     * run.
     */
    private void editRegister() {
        String path = reg.getAttribute("file");
        File regFile = new File(path);
        if (regFile.exists()) {
            ResourceView rv = owner.getResourceView();
            rv.viewFile(regFile);
        }
        else
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FILE DOES NOT EXIST!"));
    }

    /**
     * Appends the record to an xlsx register when the register state is "new"; any other state
     * does nothing here. On entry file is the chosen layout template, which serves as the source
     * workbook when no register exists yet.
     */
    void saveExcelRegister(File file) {
        String path = reg.getAttribute("file");
        String state = reg.getAttribute("state");
        if (state.equals("new")) {
            try {
                boolean rename = false;
                File tempFile = new File(path);
                // No register file yet: ask for a name, create an empty file in Documents (or the
                // home when Documents is missing), and let the template act as source; the output
                // is later written to that new file.
                if (!tempFile.exists()) {
                    String fname = JOptionPane.showInputDialog(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER NAME"), "");
                    if (fname != null && fname.length() > 0) {
                        try {
                            String loc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
                    		File f = new File(loc);
                    		if (!f.exists()) {
                    		   loc = System.getProperty("user.home");
                    		}
                    		String npath = loc + AppPreferences.fs + fname + ".xlsx";
                            tempFile = new File(npath);
                            // createNewFile returns false when the file already exists; then the
                            // element and preference keep their old path, while tempFile still
                            // names the chosen file and is written below.
                            boolean t = tempFile.createNewFile();
                            if (t) {
                                npath = tempFile.getPath();
                                reg.setAttribute("file", npath);
                                AppPreferences.registerFile = npath;
                            }
                        } catch (IOException ex) {
                            // A failure while creating the file ends the method after a message,
                            // so nothing is written.
                            Logger.getLogger(BillingEditor.class.getName()).log(Level.SEVERE, null, ex);
                            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CANNOT CREATE REGISTER!"));
                            return;
                        }
                    }
                    else {
                        JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NO REGISTER NAME!"));
                        return;
                    }
                }
                else {
                    // move the existing register aside and use it as the source of the new one
                    String fpath = tempFile.getPath();
                    // Existing register: it is renamed to its path plus a random number from 0 to
                    // 65535 (the mask keeps the low 16 bits), read as the source, and a new
                    // workbook is written at the original path. A failed rename throws
                    // IOException, which the catch below only logs.
                    int counter = new Random().nextInt() & 0xffff;
                    file = new File(fpath + Integer.toString(counter));
                    if(!tempFile.renameTo(file))
                        throw new IOException();
                    tempFile = new File(fpath);
                    rename = true;
                }
                // Only these two entries get new texts; both are handed to storeZipFile together
                // with the source zip.
                String stringsDoc = "xl/sharedStrings.xml";
                String sheetDoc = "xl/worksheets/sheet1.xml";
                ZipFile zfile = new ZipFile(file);
                ZipDocument tr = new ZipDocument();
                String strings = tr.loadZipFile(zfile, stringsDoc, "UTF-8");
                zfile = new ZipFile(file);
                String sheet = tr.loadZipFile(zfile, sheetDoc, "UTF-8");
                // Reads the last row number: 8 is the length of the text row r=" so i lands on the
                // first digit and j on the closing quote; a last row written as r="12" gives "12".
                int i = sheet.lastIndexOf("<row r=\"") + 8;
                int j = sheet.indexOf("\"", i);
                String rowNo = sheet.substring(i, j);
                // 13 is the length of uniqueCount=" so stringNo is the current number of unique
                // shared strings, which is also the next free index.
                i  = strings.indexOf("uniqueCount=\"") + 13;
                j  = strings.indexOf("\"", i);
                String stringNo = strings.substring(i, j);
                i = Integer.parseInt(rowNo);
                j = Integer.parseInt(stringNo);
                String[] attrs = getAllAttributes();
                String row = makeExcelRow(attrs, i, j);
                // The new row goes right after the last closing row tag (6 characters), so it
                // becomes the last row of the sheet data.
                int lrow = sheet.lastIndexOf("</row>") + 6;
                String start = sheet.substring(0, lrow);
                String end = sheet.substring(lrow);
                sheet = start + row + end;
                // Builds the new shared-string items in slot order with the same non-empty test as
                // makeExcelRow, counting them in ic, so the indices written in the row match their
                // positions.
                StringBuffer buffer = new StringBuffer();
                int ic = 0;
                for (int k = 0; k < attrs.length; k++) {
                    String attr = attrs[k];
                    if (attr != null && attr.length() > 0) {
                        attr = XMLHelper.resolveXMLEntities(attr);
                        String cell = "<si><t>" + attr + "</t></si>";
                        buffer.append(cell);
                        ic++;
                    }
                }
                // The items go after the last closing si tag (5 characters), at the end of the
                // existing list.
                lrow = strings.lastIndexOf("</si>") + 5;
                start = strings.substring(0, lrow);
                end = strings.substring(lrow);
                strings = start + buffer.toString() + end;
                // The new total is the old unique count plus the added items; with 20 existing
                // strings and 3 new ones both count and uniqueCount become 23.
                ic += j;
                String sic = Integer.toString(ic);
                String count = "count=\"" + sic + "\" uniqueCount=\"" + sic + "\"";
                // The text from the first "count" up to the next ">" is taken as the old attribute
                // pair and swapped with replaceFirst, which treats that text as a regular
                // expression.
                int srow = strings.indexOf("count");
                int erow = strings.indexOf(">", srow);
                String ocount = strings.substring(srow, erow);
                strings = strings.replaceFirst(ocount, count);
                zfile = new ZipFile(file);
                String[] names = {sheetDoc, stringsDoc};
                String[] texts = {sheet, strings};
                // Writes the workbook to tempFile from the source zip with the sheet and
                // shared-strings entries replaced by the edited texts.
                tr.storeZipFile(tempFile, zfile, names, texts);
                // The renamed old copy is removed only when the JVM exits, so it stays on disk for
                // the rest of the session.
                if (rename)
                    file.deleteOnExit();
                // Shows the register path in the field, which may have been set just now for a new
                // file.
                filefield.setText(reg.getAttribute("file"));
                JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("THE ORDER REGISTERED SUCCESSFULLY!"));
            } catch (ZipException ex) {
                Logger.getLogger(BillingEditor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(BillingEditor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Same flow as saveExcelRegister for an ods register, but only content.xml is rewritten and
     * there are no shared strings; for state "registered" the user is offered to open the existing
     * file instead.
     */
    void saveCalcRegister(File file) {
        String path = reg.getAttribute("file");
        String state = reg.getAttribute("state");
        if (state.equals("new")) {
            try {
                boolean rename = false;
                File tempFile = new File(path);
                if (!tempFile.exists()) {
                    String fname = JOptionPane.showInputDialog(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER NAME"), "");
                    if (fname != null && fname.length() > 0) {
                        try {
                            String loc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
                    		File f = new File(loc);
                    		if (!f.exists()) {
                    		    loc = System.getProperty("user.home");
                    		}
                    		String npath = loc + AppPreferences.fs + fname + ".ods";
                            tempFile = new File(npath);
                            boolean t = tempFile.createNewFile();
                            if (t) {
                                npath = tempFile.getPath();
                                reg.setAttribute("file", npath);
                                AppPreferences.registerFile = npath;
                            }
                        } catch (IOException ex) {
                            Logger.getLogger(BillingEditor.class.getName()).log(Level.SEVERE, null, ex);
                            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CANNOT CREATE REGISTER!"));
                            return;
                        }
                    }
                    else {
                        JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NO REGISTER NAME!"));
                        return;
                    }
                }
                else {
                    // move the existing register aside and use it as the source of the new one
                    String fpath = tempFile.getPath();
                    int counter = new Random().nextInt() & 0xffff;
                    file = new File(fpath + Integer.toString(counter));
                    if(!tempFile.renameTo(file))
                        throw new IOException();
                    tempFile = new File(fpath);
                    rename = true;
                }
                String sheetDoc = "content.xml";
                ZipFile zfile = new ZipFile(file);
                ZipDocument tr = new ZipDocument();
                zfile = new ZipFile(file);
                String sheet = tr.loadZipFile(zfile, sheetDoc, "UTF-8");
                String[] attrs = getAllAttributes();
                String row = makeCalcRow(attrs);
                // The insertion point is the end of the first row that closes after the last text
                // paragraph, 18 being the length of the closing table-row tag; empty rows after it
                // stay after the new row.
                int ind = sheet.lastIndexOf("</text:p>");
                int lrow = sheet.indexOf("</table:table-row>", ind) + 18;
                String start = sheet.substring(0, lrow);
                String end = sheet.substring(lrow);
                sheet = start + row + end;
                zfile = new ZipFile(file);
                String[] names = {sheetDoc};
                String[] texts = {sheet};
                tr.storeZipFile(tempFile, zfile, names, texts);
                if (rename)
                    file.deleteOnExit();
                filefield.setText(reg.getAttribute("file"));
                JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("THE ORDER REGISTERED SUCCESSFULLY!"));
            } catch (ZipException ex) {
                Logger.getLogger(BillingEditor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(BillingEditor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else if (state.equals("registered")) {
            // Already registered: a yes answer opens the register in the resource view, and any
            // other answer does nothing.
            int i = JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EDIT THE REGISTER FILE?"), ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FORMAT: LIBREOFFICE CALC"), JOptionPane.YES_NO_OPTION);
            if (i == JOptionPane.YES_OPTION) {
                File regFile = new File(path);
                if (regFile.exists()) {
                    ResourceView rv = owner.getResourceView();
                    rv.viewFile(regFile);
                }
                else
                    JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FILE DOES NOT EXIST!"));
            }
        }
    }

    /**
     * Text register: loads the template, substitutes placeholders from the elements, and writes
     * the result to the register file; the text is prepared before any name is asked for, so a
     * cancelled prompt discards it.
     */
    void saveTextRegister(File file) {
        String path = reg.getAttribute("file");
        String state = reg.getAttribute("state");
        if (state.equals("new")) {
            TextDocument tr = new TextDocument();
            String layout = tr.loadTextFile(file, "UTF-8");
            layout = replaceTemplate(layout);
            File tempFile = new File(path);
            if (!tempFile.exists()) {
                String fname = JOptionPane.showInputDialog(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER NAME"), "");
                if (fname != null && fname.length() > 0) {
                    try {
                        String loc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
                		File f = new File(loc);
                		if (!f.exists()) {
                		     loc = System.getProperty("user.home");
                		}
                		String npath = loc + AppPreferences.fs + fname + ".txt";
                        tempFile = new File(npath);
                        boolean t = tempFile.createNewFile();
                        if (t) {
                            npath = tempFile.getPath();
                            reg.setAttribute("file", npath);
                            AppPreferences.registerFile = npath;
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(BillingEditor.class.getName()).log(Level.SEVERE, null, ex);
                        JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CANNOT CREATE REGISTER!"));
                        return;
                    }
                }
                else {
                    JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NO REGISTER NAME!"));
                    return;
                }
            }
            // Writes the filled template to tempFile as UTF-8, whether that file existed before or
            // was created just now.
            tr.storeFile(tempFile, layout, "UTF-8");
            filefield.setText(reg.getAttribute("file"));
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("THE ORDER REGISTERED SUCCESSFULLY!"));
        }
        else if (state.equals("registered")) {
                // For a registered text file, a yes answer opens it as a UTF-8 document in the
                // resource view.
                int i = JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EDIT THE REGISTER FILE?"), ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FORMAT: TEXT UTF-8"), JOptionPane.YES_NO_OPTION);
                if (i == JOptionPane.YES_OPTION)
                    editTextRegister(path);
        }
    }

    /**
     * Chooses the writer by the template's extension; any extension other than .txt, .xlsx or .ods
     * makes Save do nothing beyond save(). A null template (no register element) returns at once.
     */
    void register() {
        File file = getRegisterLayout();
        if (file == null)
            return;
        String name = file.getName();
        if (name.endsWith(".txt"))
            saveTextRegister(file);
        else if (name.endsWith(".xlsx"))
            saveExcelRegister(file);
        else if (name.endsWith(".ods"))
            saveCalcRegister(file);
    }

    /**
     * Opens the text register in the resource view with an empty format string; it sets the shared
     * encoding preference to UTF-8 first, and that value stays set afterwards.
     */
    private void editTextRegister(String path) {
        if (owner instanceof MainView) {
            MainView mview = owner;
            ResourceView rview = mview.getResourceView();
            File file = new File(path);
            if (file.exists()) {
                String format = "";
                AppPreferences.en = "UTF-8";
                rview.openDocument(file, format, AppPreferences.en, null);
            }
            else
                JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FILE DOES NOT EXIST!"));
         }
    }

    /**
     * Resolves the template: the stored layout name under the package's layouts/register folder,
     * falling back to english.ods when the name is empty or that file is missing, so "mine.txt"
     * absent gives english.ods. It returns null only without a register element; the fallback file
     * is not checked for existence.
     */
    File getRegisterLayout() {
        if (reg == null)
            return null;
        String lpath = AppPreferences.packagePath + "layouts/register/";
        String name = reg.getAttribute("layout");
        File file;
        if (name != null && name.length() > 0) {
            file = new File(lpath + name);
            if (!file.exists())
                file = new File(lpath + "english.ods");
        }
        else
            file = new File(lpath + "english.ods");
        return file;
    }

	/**
	 * Opens InvoiceEditor centred over the owner frame: with a frame 1200 wide at x=100 and a
	 * dialog 800 wide, x = (1200 - 800) / 2 + 100 = 300. Returns the editor's cancelled flag once
	 * setVisible returns.
	 */
	public boolean showInvoice(Billing bill, DefaultXMLElement binv) {
                InvoiceEditor dlg = new InvoiceEditor(this, owner, bill, binv, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("INVOICE EDITOR"));
                Dimension dlgSize = dlg.getPreferredSize();
                Dimension frmSize = owner.getSize();
                Point loc = owner.getLocation();
                dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                dlg.setVisible(true);
                return dlg.cancelled;
	}

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jButton3) {
            // Fields are written into the elements first, then the register is built from those
            // elements; the dialog stays open afterwards.
            save();
            register();
        }
        else if (e.getSource() == jButton4) {
            // Opens the register file, then closes without setting cancelled.
            editRegister();
            closeDialog();
        }
        else if (e.getSource() == jButton2) {
            cancelled = true;
            closeDialog();
        }
        else if (e.getSource() == jButtonIn) {
            // An existing invoice is edited in place; otherwise a new one is built from the
            // current field texts and billing preferences, without needing a prior save.
            DefaultXMLElement inv = elem.getInvoice();
            if (inv == null) {
                inv = new DefaultXMLElement();
                inv.setName("bill:invoice");
                Date d = new Date();
                // Date and time are stored as separate attributes, each in the default locale's
                // format.
                String date = DateFormat.getDateInstance().format(d);
                String time = DateFormat.getTimeInstance().format(d);
                try {
                    // The new number is the last billing number preference plus one, so "41" gives
                    // "42"; an empty or non-numeric preference leaves the number empty. The
                    // preference itself is not changed here.
                    int number = Integer.parseInt(AppPreferences.billingNumber);
                    number++;
                    inv.setAttribute("number", Integer.toString(number));
                } catch (NumberFormatException nfe) {
                    inv.setAttribute("number", "");
                }
                inv.setAttribute("price-per-unit", AppPreferences.billingPrice);
                inv.setAttribute("date", date);
                inv.setAttribute("currency", AppPreferences.billingCurrency);
                inv.setAttribute("time", time);
                // Sub-total, job and total start empty for the invoice editor to fill.
                inv.setAttribute("sub-total", "");
                inv.setAttribute("service", typefield.getText());
                inv.setAttribute("tax", AppPreferences.billingTax);
                inv.setAttribute("job", "");
                inv.setAttribute("total", "");
                inv.setAttribute("source-language", dlangfield.getText());
                inv.setAttribute("payment", AppPreferences.billingPayment);
                inv.setAttribute("target-language", jlangfield.getText());
                inv.setAttribute("layout", AppPreferences.billingLayout);
                // The client child takes the text from the order tab's client pane, and the
                // company child starts with empty content.
                DefaultXMLElement client = new DefaultXMLElement();
                client.setName("bill:client");
                client.setContent(0, jtextArea1.getText());
                inv.addChild(client);
                DefaultXMLElement comp = new DefaultXMLElement();
                comp.setName("bill:company");
                comp.setContent(0, "");
                inv.addChild(comp);
            }
            // The invoice is attached to the record only when the editor was not cancelled; a new
            // invoice from a cancelled edit is dropped.
            boolean cancel = showInvoice(elem, inv);
            if (cancel)
                return;
            elem.setInvoice(inv);
        }
    }
}
