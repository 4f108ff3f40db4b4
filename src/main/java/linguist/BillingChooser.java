/*
 * Edits a billing rate stored as four tokens, "count unit amount currency", for example "1000
 * words 25.0 EUR". jbInit splits AppPreferences.billing into a count field, a unit box, an amount
 * field and a currency box. OK joins them back and writes the result to the text field passed in
 * or, when none was given, straight into AppPreferences.billing. Enter and Esc are bound to the OK
 * and Cancel buttons.
 */
package linguist;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Currency;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import linguist.ui.GridPanel;

/**
 * Choose billing rate.
 */
final class BillingChooser extends JDialog implements ActionListener {

    /**
     * The unit box order matters: indexes 0, 1 and 2 map to the stored tokens words, characters
     * and x-characters, both when reading and when saving.
     */
    private JComboBox unitbox, currbox;
    /**
     * field is the optional target for the result; when it is null, the preference itself is
     * updated.
     */
    private JTextField jTextField0 = null, jTextField1 = null, field = null;
    private JButton jb1, jb2;
    private MainView parent;

    BillingChooser(MainView parent, JTextField field, String title, boolean modal) {
        super(parent, title, modal);
        this.parent = parent;
        this.field = field;
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            jbInit();
            pack();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        // Splits on single whitespace characters. Anything other than exactly four tokens, such as
        // an empty preference, falls back to 0, the localized WORDS text, 0.0 and USD.
        String[] sfields = AppPreferences.billing.split("\\s");

        String[] fields = new String[] {"0", ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("WORDS"), "0.0", "USD"};
        if(sfields != null && sfields.length == 4)
            fields = sfields;

        String [] unit = {
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("WORDS"),
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHARACTERS"),
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ALL CHARACTERS")};
        unitbox = new JComboBox(unit);
        unitbox.setPreferredSize(new Dimension(120, 26));
        String s = fields[1];
        if(s != null) {
            // Any token other than the three stored unit names selects words at index 0.
            if(s.equals("words"))
                unitbox.setSelectedIndex(0);
            else if(s.equals("characters"))
                unitbox.setSelectedIndex(1);
            else if(s.equals("x-characters"))
                unitbox.setSelectedIndex(2);
            else
                unitbox.setSelectedIndex(0);
        }

        String[] currency = new String[3];
        currency[0] = "USD";
        currency[1] = "EUR";
        currency[2] = "GBP";
        // The default locale's currency replaces GBP when it is not already one of the three; for
        // example, JPY gives the list USD, EUR, JPY.
        Currency curr = null;
        try {
            curr = Currency.getInstance(Locale.getDefault());
        }
        catch(IllegalArgumentException ex) {
            // a locale without a country has no currency
        }
        if(curr != null) {
            String currString = curr.getCurrencyCode();
            if(currString != null && !currString.equals(currency[0]) && !currString.equals(currency[1]) && !currString.equals(currency[2]))
                currency[2] = currString;
        }
        currbox = new JComboBox(currency);
        // The box is editable, so a code outside the list can be typed, and setSelectedItem below
        // can show a stored code that is not in the list.
        currbox.setEditable(true);
        currbox.setPreferredSize(new Dimension(unitbox.getPreferredSize().width, unitbox.getPreferredSize().height));
        s = fields[3];
        if(s != null) {
            currbox.setSelectedItem(s);
        }

        jTextField0 = new JTextField();
        jTextField0.setPreferredSize(new Dimension(60, 26));
        jTextField0.setMargin(new Insets(0, 2, 0, 0));
        s = fields[0];
        if(s != null)
            jTextField0.setText(s);

        jTextField1 = new JTextField();
        jTextField1.setPreferredSize(new Dimension(60, 26));
        jTextField1.setMargin(new Insets(0, 2, 0, 0));
        s = fields[2];
        if(s != null)
            jTextField1.setText(s);

        jb1 = new JButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jb2 = new JButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jb1.addActionListener(this);
        jb2.addActionListener(this);
        JLabel label = new JLabel(" = ");

        JPanel panel1 = new JPanel();
        panel1.setOpaque(false);
        panel1.setLayout(new FlowLayout());

        JPanel panel2 = new JPanel();
        panel2.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panel2.setBorder(new EmptyBorder(10, 0, 0, 0));
        panel2.setOpaque(false);
        JPanel panel3 = new GridPanel();
        setContentPane(panel3);

        panel3.setBorder(new EmptyBorder(10, 10, 5, 10));
        panel3.setLayout(new BorderLayout());

        setResizable(false);
        panel1.add(jTextField0);
        panel1.add(unitbox);
        panel1.add(label);
        panel1.add(jTextField1);
        panel1.add(currbox);
        panel2.add(jb1);
        panel2.add(jb2);
        panel3.add(panel1, BorderLayout.CENTER);
        panel3.add(panel2, BorderLayout.SOUTH);

        // setup 'ENTER' key
        ActionMap actionMap = panel3.getActionMap();
        AbstractAction enterAction = new AbstractAction("ENTER") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Enter and Esc press the buttons, so keyboard and mouse share the single
                // actionPerformed path.
                jb1.doClick();
            }
        };
        actionMap.put("ENTER", enterAction);
        // setup 'ESC' key
        AbstractAction escapeAction = new AbstractAction("ESC") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jb2.doClick();
            }
        };
        actionMap.put("ESC", escapeAction);
        panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
    }

    //Overridden so the dialog is disposed when the window is closed
    @Override
    protected void processWindowEvent(WindowEvent e) {
        if(e.getID() == WindowEvent.WINDOW_CLOSING){
            cancel();
        }
        super.processWindowEvent(e);
    }

    private void cancel() {
        dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // OK maps the unit index back to its token and joins count, unit, amount and currency with
        // single spaces. A blank count or exactly "0" clears the rate to an empty string, while
        // "00" or "0.0" is kept.
        if(e.getSource() == jb2)
            cancel();
        else if(e.getSource() == jb1) {
            String number = jTextField0.getText().trim();
            int u = unitbox.getSelectedIndex();
            String unit;
            if(u == 0)
                unit = "words";
            else if(u == 1)
                unit = "characters";
            else if(u == 2)
                unit = "x-characters";
            else
                unit = "words";
            String amount = jTextField1.getText().trim();
            // The amount and currency are stored as typed, with only the amount trimmed. jbInit
            // needs exactly four whitespace-separated tokens to read them back.
            String currency = (String)currbox.getSelectedItem();
            String b;
            if(number.trim().length() == 0 || number.equals("0"))
                b = "";
            else    
                b = number + " " + unit + " " + amount + " " + currency;
            // update main text field value
            if(field != null)
                field.setText(b);
            // update setting
            else    
                AppPreferences.billing = b;
            cancel();
        }
    }
}
