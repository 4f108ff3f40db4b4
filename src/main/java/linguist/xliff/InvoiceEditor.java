/*
 * Shows a modal dialog for editing the invoice data held in one DefaultXMLElement. Its
 * bill:company and bill:client children fill two text panes, and each of its attributes becomes a
 * header and text field in a four-column grid. Print calls save, which writes the grid and panes
 * back into the element and some of them into AppPreferences defaults. Print then queues view,
 * which fills a template from packagePath "layouts/invoice/" through replaceTemplate and opens the
 * result as a temporary file. The Total and Sub-total buttons compute one amount from the other
 * and the tax percentage.
 */
package linguist.xliff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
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
import javax.swing.JTextField;
import javax.swing.JTextPane;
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
import linguist.XMLElement;
import linguist.XMLHelper;
import linguist.translatables.ZipDocument;

/**
 * Invoice editor.
 * 
 */
public class InvoiceEditor extends JDialog 
                            implements ActionListener { 

    /**
     * Owner window for messages and the file chooser; view also asks it for the ResourceView that
     * opens the filled invoice.
     */
    private MainView parent;
	private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    /**
     * Two-column holder: the company pane goes in the left cell and the client pane in the right.
     */
    private JPanel jPanel0;
	private JTextPane jtextArea1;
	private JTextPane jtextArea2;
	private JTextField totalfield;
	private JTextField subtotalfield;
	private JTextField taxfield;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButton5;
    /**
     * Invoice element being edited; save writes attributes and child content back into it.
     */
    private DefaultXMLElement elem;
    /**
     * Attribute map read from elem at construction; it is iterated in insertion order to build the
     * grid, and replaceTemplate and view read it again later.
     */
    private LinkedHashMap attr;
    /**
     * Set to true by Cancel, Escape or closing the window; stays false when the dialog ends
     * through Print.
     */
    public boolean cancelled = false;
    /**
     * Child elements found by the constructor's scan; they stay null if elem has no such child,
     * and save and replaceTemplate read and write their first content item.
     */
    XMLElement client;
    XMLElement company;
    
    /** Creates new InvoiceEditor dialog. */
    public InvoiceEditor(JDialog owner, final MainView parent, Billing bill, 
                         final DefaultXMLElement elem, String title) {
        // A modal dialog, so making it visible blocks the caller until closeDialog hides it.
        super(owner, title, true);                     
        this.parent = parent;
        setResizable(false);
        this.elem = elem;
        jPanel0 = new JPanel();
        jPanel0.setLayout(new GridLayout(0, 2, 0, 0));
        jPanel1 = new JPanel();
        // Four columns, so each row holds two header/field pairs; save depends on every header
        // being followed directly by its field.
        jPanel1.setLayout(new GridLayout(0, 4, 10, 5));
        java.awt.Color background = new java.awt.Color(AppPreferences.background);
        java.awt.Color foreground = new java.awt.Color(AppPreferences.foreground);

        JPanel con = (JPanel)this.getContentPane();
        con.setBorder(new EmptyBorder(new Insets(10,10,5,10)));
        con.add(jPanel1, BorderLayout.NORTH);
        String cli = null;
        String comp = null;
        // When several children share a name, the last one found wins; only content index 0 is
        // used as the pane text.
        List list = elem.getChildren();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof XMLElement) {
                final XMLElement xml = (XMLElement)o;
                String name = xml.getName();
                if (name.equals("bill:client")) {
                    client = xml;
                    cli = xml.getContent(0).toString();
                } else if (name.equals("bill:company")) {
                    company = xml;
                    comp = xml.getContent(0).toString();
                }
            }
        }
        jtextArea1 = new javax.swing.JTextPane();  
        // An empty or missing company text falls back to the stored AppPreferences.company
        // default.
        if (comp != null && comp.length() > 0)
            jtextArea1.setText(comp);
        else
            jtextArea1.setText(AppPreferences.company);
        jtextArea1.setCaretPosition(0);
        jtextArea1.setFont(new Font(AppPreferences.fontname, Font.BOLD, AppPreferences.fontsize));
        // A background value of 0 is treated as "not set", and the pane keeps the look-and-feel
        // colours.
        if (AppPreferences.background != 0) {
            jtextArea1.setCaretColor(foreground);
            jtextArea1.setBackground(background);
            jtextArea1.setForeground(foreground);
        }
        jtextArea1.setMargin(new Insets(3,3,3,3));
        JScrollPane jScrollPane = new JScrollPane(jtextArea1);

        jPanel2 = new JPanel();
        jPanel2.setOpaque(false);
        jPanel2.setPreferredSize(new Dimension(400, 175)); 
        jPanel2.setLayout(new java.awt.GridLayout(0, 1, 7, 3));
	    jPanel2.setBorder(new javax.swing.border.CompoundBorder(
                new EmptyBorder(new Insets(10,0,0,0)), new javax.swing.border.TitledBorder(
                                           java.util.ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("COMPANY"))));
        jPanel2.add(jScrollPane);
        jPanel0.add(jPanel2);
        
        jtextArea2 = new javax.swing.JTextPane();  
        // A missing or empty client falls back to the first content item of the billing order; if
        // there is no order, the pane stays empty.
        if (cli != null && cli.length() > 0)
            jtextArea2.setText(cli);
        else {
          DefaultXMLElement order = bill.getOrder();
          if (order != null) {
            String clie = order.getContent(0).toString();
            if (clie != null && clie.length()>0)
                jtextArea2.setText(clie);
          }
        }    
        jtextArea2.setCaretPosition(0);
        jtextArea2.setFont(new Font(AppPreferences.fontname, Font.BOLD, AppPreferences.fontsize));
        if (AppPreferences.background != 0) {
            jtextArea2.setCaretColor(foreground);
            jtextArea2.setBackground(background);
            jtextArea2.setForeground(foreground);
        }
        jtextArea2.setMargin(new Insets(3,3,3,3));
        jScrollPane = new JScrollPane(jtextArea2);
        jPanel2 = new JPanel();
        jPanel2.setOpaque(false);
        jPanel2.setPreferredSize(new Dimension(400, 175)); 
        jPanel2.setLayout(new java.awt.GridLayout(0, 1, 7, 3));
	    jPanel2.setBorder(new javax.swing.border.CompoundBorder(
                new EmptyBorder(new Insets(10,0,0,0)), new javax.swing.border.TitledBorder(
                         java.util.ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CLIENT"))));
        jPanel2.add(jScrollPane);
        jPanel0.add(jPanel2);

        // Each attribute gives one header and one field, in attribute order, so the grid layout
        // follows the element's attribute order.
        attr = elem.getAttributes();
  		if (attr != null) {
            Set keys = attr.keySet();
            Iterator keyIterator = keys.iterator();
            while (keyIterator.hasNext()) {
                String name = (String)keyIterator.next();
                String value = (String)attr.get(name);            
                // The layout attribute gets a chooser button in place of a label; only the chosen
                // file's name is stored, and view resolves it against the layouts/invoice folder.
                if (name.equals("layout")) {
                    final JTextField field = new JTextField(value);
            	    field.setCaretPosition(0);
                    field.setMargin(new Insets(0,2,0,0));
                    field.setFont(field.getFont().deriveFont(Font.BOLD));
                    JButton jb = new JButton(
                           java.util.ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("INVOICE TEMPLATE")+"...");
                    jb.setName(name);
                    jb.setHorizontalAlignment(SwingConstants.LEFT);
                    jb.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent e) {
                            // A JavaFX FileChooser must run on the FX thread, so it is started
                            // with Platform.runLater. The chosen name is passed back to the Swing
                            // event thread, because Swing components may only be changed there.
                            if (AppPreferences.isJavaFXReady()) {
                                Platform.runLater(new Runnable() {
                                    public void run() {
                                        try {
                                            FileChooser fileChooser = new FileChooser();
                                            fileChooser.setTitle(
                                            java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                              AppPreferences.getUserLocale()).getString("CHOOSE INVOICE TEMPLATE"));
                                            // The initial directory is set only when it is a
                                            // readable directory; otherwise the chooser uses its
                                            // own default.
                                            File f = new File(AppPreferences.packagePath+"layouts/invoice");
                                            if (f.isDirectory() && f.canRead())
                                              fileChooser.setInitialDirectory(f);
                                            // Passing null gives the chooser no owner window; a
                                            // null result means the user cancelled, and the field
                                            // is left unchanged.
                                            final File file = fileChooser.showOpenDialog(null);
                                            if (file != null) {
                                                SwingUtilities.invokeLater(new Runnable() {
                                                   public void run() {
                                                       // Update UI here.
                                                       field.setText(file.getName());
                                                   }
                                                });
                                            }
                                        } catch (Exception ex) {
                                           // The message is captured before the hop to the Swing
                                           // thread, so the error dialog is shown on the event
                                           // thread.
                                           String s = ex.getMessage();
                                            SwingUtilities.invokeLater(new Runnable() {
                                               public void run() {
                                                   javax.swing.JOptionPane.showMessageDialog(parent, s);
                                               }
                                           });
                                        }
                                    } 
                                });
                            } else {
                                // Swing fallback used when JavaFX is not available; it blocks on
                                // the event thread until the user picks or cancels.
                                javax.swing.JFileChooser jch = new javax.swing.JFileChooser(AppPreferences.packagePath+"layouts/invoice");
                                jch.setDialogTitle(
                                       java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                              AppPreferences.getUserLocale()).getString("CHOOSE INVOICE TEMPLATE"));
                                if (javax.swing.JFileChooser.APPROVE_OPTION ==
                               	    jch.showOpenDialog(parent)) {
                                    File file = jch.getSelectedFile();
                                    field.setText(file.getName());
                                }
                            }
                        }
                    });
                    jPanel1.add(jb);
                    jPanel1.add(field);
                } else {
                    JTextField field = new JTextField(value);
       	            field.setCaretPosition(0);
                    field.setMargin(new Insets(0,2,0,0));
                    field.setFont(field.getFont().deriveFont(Font.BOLD));
                    field.setPreferredSize(new Dimension(200,23));
                    // The tax field is kept for the Total/Sub-total arithmetic and also gets a
                    // normal label below, because tax is neither total nor sub-total.
                    if (name.equals("tax")) {
                        taxfield = field;
                    }
                    // Total and sub-total get clickable headers whose listener is this dialog; the
                    // header name is also what save reads as the attribute name.
                    if (name.equals("total")) {
                        jButton4 = new JButton(
                             java.util.ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TOTAL:"));
                        jButton4.setName(name);
                        jButton4.setHorizontalAlignment(SwingConstants.LEFT);
                        jButton4.addActionListener(this);
                        jPanel1.add(jButton4);
                        totalfield = field;
                    } else if (name.equals("sub-total")) {
                        jButton5 = new JButton(
                             java.util.ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SUB-TOTAL:"));
                        jButton5.setName(name);
                        jButton5.setHorizontalAlignment(SwingConstants.LEFT);
                        jButton5.addActionListener(this);
                        jPanel1.add(jButton5);
                        subtotalfield = field;
                    } else {
                        JLabel label = null;
                        String display;
                        if (name.equals("number")) {
                            display = java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                          AppPreferences.getUserLocale()).getString("INVOICE NUMBER:");
                        } else if (name.equals("price-per-unit")) {
                            display = java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                          AppPreferences.getUserLocale()).getString("PRICE PER UNIT:");
                        } else if (name.equals("date")) {
                            display = java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                          AppPreferences.getUserLocale()).getString("INVOICE DATE:");
                        } else if (name.equals("currency")) {
                            display = java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                          AppPreferences.getUserLocale()).getString("CURRENCY:");
                        } else if (name.equals("time")) {
                            display = java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                          AppPreferences.getUserLocale()).getString("INVOICE TIME:");
                        } else if (name.equals("service")) {
                            display = java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                          AppPreferences.getUserLocale()).getString("TYPE OF SERVICE:");
                        } else if (name.equals("tax")) {
                            display = java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                          AppPreferences.getUserLocale()).getString("TAX:");
                        } else if (name.equals("job")) {
                            display = java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                          AppPreferences.getUserLocale()).getString("JOB DESCRIPTION:");
                        } else if (name.equals("source-language")) {
                            display = java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                          AppPreferences.getUserLocale()).getString("SOURCE LANGUAGE:");
                        } else if (name.equals("payment")) {
                            display = java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                          AppPreferences.getUserLocale()).getString("PAYMENT METHOD:");
                        } else if (name.equals("target-language")) {
                            display = java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                          AppPreferences.getUserLocale()).getString("TARGET LANGUAGE:");
                        } else {
                            // Attributes without a bundle key get a generated label: "discount"
                            // becomes "Discount:".
                            display = name.substring(0,1).toUpperCase()+name.substring(1)+":";
                        }
                        label = new JLabel(display);
    	                label.setHorizontalAlignment(SwingConstants.RIGHT);
	                    label.setBorder(BorderFactory.createMatteBorder(0,0,1,0,Color.BLUE));
                        label.setName(name);
                        // When the invoice number is empty, a tooltip shows the last stored number
                        // as a reference.
                        if (name.equals("number") && value.length() == 0) {
                            label.setToolTipText(java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                              AppPreferences.getUserLocale()).getString("LAST INVOICE NUMBER:") + " " +
                                                              AppPreferences.billingNumber);
                        }
                    	jPanel1.add(label);
                    }
   	                // Added for every non-layout attribute right after its header, which keeps the
   	                // header/field pairing that save walks.
   	                jPanel1.add(field);
                }
	        }
        }

        jPanel3 = new JPanel();
        jPanel3.setBorder(new EmptyBorder(new Insets(5,0,0,0)));
        jPanel3.setLayout(new GridLayout(0, 2, 10, 0));
        jButton2 = new JButton();
        jButton2.setText(java.util.ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jButton2.addActionListener(this);
        jButton3 = new JButton();
        jButton3.setText(java.util.ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PRINT INVOICE"));
        jButton3.setMnemonic(KeyEvent.VK_P);
        jButton3.addActionListener(this);
        jPanel3.add(jButton2);
        jPanel3.add(jButton3);
        con.add(jPanel0, java.awt.BorderLayout.CENTER);
        con.add(jPanel3, java.awt.BorderLayout.SOUTH);

	    // Enter triggers Print and Escape triggers Cancel anywhere inside the content pane; a
	    // focused component's own key bindings are consulted first.
	    con.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            public void actionPerformed(ActionEvent evt) {
                 InvoiceEditor.this.jButton3.doClick();
            }
	    });
	    con.getActionMap().put("ESC", new AbstractAction("ESC") {
			public void actionPerformed(ActionEvent evt) {
				InvoiceEditor.this.jButton2.doClick();
			}
		});
	    con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                            "ENTER");
	    con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                            "ESC");
            
        // Closing from the title bar counts as a cancel, so callers can check cancelled the same
        // way as for the Cancel button.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
               cancelled = true;
               closeDialog();
            }
        });
        // The size comes from the preferred sizes, chiefly the two 400x175 text-pane panels, since
        // the dialog is not resizable.
        pack();
    }

    /**
     * Hides and releases the window; a modal setVisible call in the caller returns at this point.
     */
    void closeDialog() {
        setVisible(false);
        dispose();
    }

    /**
     * Walks the grid in header/field pairs. The attribute name comes from the header component's
     * name (set with setName) and the value from the text field that follows it.
     */
    void save() {
        // The component order is the order of the adds in the constructor, one header followed by
        // one field.
        Component[] comps = jPanel1.getComponents();
        for (int i=0; i < comps.length; i++) {
            String type = null;
            String value = null;
            if (comps[i] instanceof JLabel) {
                JLabel lab = (JLabel)comps[i];
                type = lab.getName();
                // Moves to the field; the loop's own increment then moves to the next header.
                i++;
            } else if (comps[i] instanceof JButton) {
                JButton lab = (JButton)comps[i];
                type = lab.getName();
                i++;
            }
            if (comps[i] instanceof JTextField) {
                JTextField field = (JTextField)comps[i];
                value = field.getText();
            }
            if (type != null && value != null) {
                // Every pair updates the element. Only the listed keys also become AppPreferences
                // defaults, so date, time, job, languages and totals stay per invoice.
                elem.setAttribute(type, value);
                if (type.equals("layout")) 
                    AppPreferences.billingLayout = value;
                else if (type.equals("tax")) 
                    AppPreferences.billingTax = value;
                else if (type.equals("number")) 
                    AppPreferences.billingNumber = value;
                else if (type.equals("service")) 
                    AppPreferences.billingService = value;
                else if (type.equals("price-per-unit")) 
                    AppPreferences.billingPrice = value;
                else if (type.equals("payment")) 
                    AppPreferences.billingPayment = value;
                else if (type.equals("currency")) 
                    AppPreferences.billingCurrency = value;
            }
            // The client pane text replaces content 0 of the bill:client child.
            String content = jtextArea2.getText();
            if (content != null)
                client.setContent(0, content);
            // The company text also becomes the stored default, which the constructor uses when a
            // later invoice has no company.
            content = jtextArea1.getText();
            if (content != null) {
                company.setContent(0, content);
                AppPreferences.company = content;
            }
        }    
    }

    /**
     * Replaces placeholder tokens in the template text with invoice values and returns the result.
     * Single-use tokens use replaceFirst, while currency, sub-total, tax and total use replaceAll
     * because a template may repeat them. Tokens are handled in order, so a later token is also
     * found inside values inserted earlier. An attribute that is null leaves its token in the
     * output.
     */
    String replaceTemplate(String bill, String ext) {
        String number = (String)attr.get("number");
        String date = (String)attr.get("date");
        String time = (String)attr.get("time");
        // Company and client text come from content 0 of the child elements, not from the panes,
        // so they reflect the last save.
        String cli = XMLHelper.resolveXMLEntities(client.getContent(0).toString());
        String comp = XMLHelper.resolveXMLEntities(company.getContent(0).toString());
        String service = (String)attr.get("service");
        String job = (String)attr.get("job");
        String price = (String)attr.get("price-per-unit");
        String slang = (String)attr.get("source-language");
        String tlang = (String)attr.get("target-language");
        String payment = (String)attr.get("payment");
        String currency = (String)attr.get("currency");
        String subtotal = (String)attr.get("sub-total");
        String tax = (String)attr.get("tax");
        String total = (String)attr.get("total");
        // Values are inserted literally, so '$' and '\' in them are quoted
        if (number != null)
            bill = bill.replaceFirst("setNumber", Matcher.quoteReplacement(number));
        if (date != null)
            bill = bill.replaceFirst("setDate", Matcher.quoteReplacement(date));
        if (time != null)
            bill = bill.replaceFirst("setTime", Matcher.quoteReplacement(time));
        if (AppPreferences.company != null) {
            if (ext.equals(".odt")) {
                // In ODT content XML, each newline closes the current text:p and opens a new one
                // styled P2, so "Line1\nLine2" becomes two paragraphs.
                comp = comp.replaceAll("\n", "</text:p><text:p  text:style-name='P2'>");
            } else if (ext.equals(".docx") || ext.equals(".xml")) {
                // For Word XML, each newline closes the run and the paragraph and opens a new
                // P2-styled paragraph with a fresh run.
                comp = comp.replaceAll("\n", "</w:t></w:r></w:p><w:p><w:pPr><w:pStyle w:val='P2'/></w:pPr><w:r><w:t>");
            }
            bill = bill.replaceFirst("setCompany", Matcher.quoteReplacement(comp));
        }
        if (client != null) {
            if (ext.equals(".odt")) {
                cli = cli.replaceAll("\n", "</text:p><text:p  text:style-name='P2'>");
            } else if (ext.equals(".docx") || ext.equals(".xml")) {
                cli = cli.replaceAll("\n", "</w:t></w:r></w:p><w:p><w:pPr><w:pStyle w:val='P2'/></w:pPr><w:r><w:t>");
            }
            // The tokens contain only letters, so using them as regex patterns matches the literal
            // text.
            bill = bill.replaceFirst("setClient", Matcher.quoteReplacement(cli));
        }
        if (service != null)
            bill = bill.replaceFirst("setService", Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(service)));
        if (job != null)
            bill = bill.replaceFirst("setJob", Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(job)));
        if (price != null)
            bill = bill.replaceFirst("setPrice", Matcher.quoteReplacement(price));
        if (slang != null)
            bill = bill.replaceFirst("setSourceLanguage", Matcher.quoteReplacement(slang));
        if (tlang != null)
            bill = bill.replaceFirst("setTargetLanguage", Matcher.quoteReplacement(tlang));
        if (payment != null)
            bill = bill.replaceFirst("setPayment", Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(payment)));
        if (currency != null)
            bill = bill.replaceAll("setCurrency", Matcher.quoteReplacement(currency));
        if (subtotal != null)
            bill = bill.replaceAll("setSubtotal", Matcher.quoteReplacement(subtotal));
        if (tax != null)
            bill = bill.replaceAll("setTax", Matcher.quoteReplacement(tax));
        if (total != null)
            bill = bill.replaceAll("setTotal", Matcher.quoteReplacement(total));
        return bill;
    }

    /**
     * Chooses the template file, fills it with replaceTemplate and writes the result to a
     * temporary file with the same extension, which the resource view then opens. Failures are
     * only logged, and templates that are not .docx, .odt or .xml produce nothing.
     */
    void view() {
        String layout = null;
        String lpath = AppPreferences.packagePath+"layouts/invoice/";
        String name = (String)attr.get("layout");
        File file;
        // An empty layout name, or a name whose file is missing, falls back to english.odt in the
        // same folder.
        if (name != null && name.length() > 0) {
            file = new File(lpath+name);
            if (!file.exists()) {
                name = "english.odt";
                file = new File(lpath+name);
            }
        } else {
            name = "english.odt";
            file = new File(lpath+name);
        }
        ZipDocument tr = new ZipDocument();
        if (name.endsWith(".docx") || name.endsWith(".odt")) {
            try {
                String doc = null;
                // The extension starts at the first dot, so "my.inv.odt" gives ".inv.odt", which
                // matches no case below and returns without output.
                String ext = name.substring(name.indexOf('.'));
                if (ext.equals(".docx"))
                    doc = "word/document.xml";
                else if (ext.equals(".odt"))
                    doc = "content.xml";
                else
                    return; // Unknown extension
                ZipFile zfile = new ZipFile(file);
                // Reads that entry as UTF-8 text.
                layout = tr.loadZipFile(zfile, doc, "UTF-8");
                String bill = replaceTemplate(layout, ext);
                // The file name prefix comes from the localized "INVOICE" text, and the suffix
                // keeps the extension so the viewer can recognise the format; the file is removed
                // when the JVM exits.
                File temp = File.createTempFile(java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                          AppPreferences.getUserLocale()).getString("INVOICE"), ext);
                temp.deleteOnExit();
                // The template zip is opened again as the source for storeZipFile, which takes the
                // entry name and its replacement text as parallel arrays.
                zfile = new ZipFile(file);
                String[] names = new String[]{ doc };
                String[] texts = new String[]{ bill };
                tr.storeZipFile(temp, zfile, names, texts);

                ResourceView rv = parent.getResourceView();
                rv.viewFile(temp);
            } catch (ZipException ex) {
                Logger.getLogger(InvoiceEditor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(InvoiceEditor.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (name.endsWith(".xml")) {
            try {
                String ext = name.substring(name.indexOf('.'));
                // A flat XML template is read whole as UTF-8 and written back whole, without zip
                // handling.
                layout = tr.loadTextFile(file, "UTF-8");
                String bill = replaceTemplate(layout, ext);
                File temp = File.createTempFile(java.util.ResourceBundle.getBundle("linguist/Bundle", 
                                                          AppPreferences.getUserLocale()).getString("INVOICE"), ext);
                temp.deleteOnExit();
                tr.storeFile(temp, bill, "UTF-8");
                ResourceView rv = parent.getResourceView();
                rv.viewFile(temp);
            } catch (IOException ex) {
                Logger.getLogger(InvoiceEditor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Scales by 10^places, rounds to the nearest whole number and scales back; for example,
     * 123.456 with two places gives 12345.6, then 12346, then 123.46. Math.round on a float
     * returns an int, so the scaled value is limited to the int range, about 21474836.47 for two
     * places.
     */
    private float round(float val, int places) {
        long factor = (long)Math.pow(10,places);
        val = val * factor;
        long tmp = Math.round(val);
        return (float)tmp / factor;
    }
                                                           
   public void actionPerformed(ActionEvent e) {
        // Print saves before view is queued, because replaceTemplate reads the child content that
        // save just wrote. view runs on a later event-thread turn, after the dialog has closed.
        if (e.getSource() == jButton3) {
            save();
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                   view();
               }
            });
            closeDialog();
        } else if (e.getSource() == jButton2) {
            cancelled = true;
            closeDialog();
        } else if (e.getSource() == jButton4) {
            String tax = taxfield.getText().trim();
            String subtotal = subtotalfield.getText().trim();
            try {
               float ftax = Float.parseFloat(tax);
               float fsubtotal = Float.parseFloat(subtotal);
               ftax = (ftax / 100) + 1;
               float ftotal = ftax * fsubtotal;
               ftotal = round(ftotal, 2);
               totalfield.setText(Float.toString(ftotal));
            } catch (NumberFormatException ex) {
               javax.swing.JOptionPane.showMessageDialog(this, 
                        java.util.ResourceBundle.getBundle("linguist/Bundle", 
                              AppPreferences.getUserLocale()).getString("SET SUB-TOTAL AND TAX VALUES."));
            }
        } else if (e.getSource() == jButton5) {
            String tax = taxfield.getText().trim();
            String total = totalfield.getText().trim();
            try {
               float ftax = Float.parseFloat(tax);
               float ftotal = Float.parseFloat(total);
               ftax = (ftax / 100) + 1;
               float fsubtotal = ftotal / ftax;
               fsubtotal = round(fsubtotal, 2);
               subtotalfield.setText(Float.toString(fsubtotal));
            } catch (NumberFormatException ex) {
               javax.swing.JOptionPane.showMessageDialog(this, 
                        java.util.ResourceBundle.getBundle("linguist/Bundle", 
                              AppPreferences.getUserLocale()).getString("SET TOTAL AND TAX VALUES."));
            }
        } 
    }                                                
}
