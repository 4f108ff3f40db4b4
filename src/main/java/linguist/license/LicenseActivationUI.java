/*
 * A modal dialog over MainView collects the email address and order number used for license
 * activation. It pre-fills both fields from AppPreferences. On OK it writes them back and asks
 * MainView to activate the license before closing; Cancel, Escape and the window's close box only
 * dispose it.
 */
package linguist.license;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

import linguist.AppPreferences;
import linguist.MainView;
import linguist.ui.UITools;

public class LicenseActivationUI extends JDialog implements ActionListener {

    private JTextField emailField = null;
    private JTextField orderField = null;
    private JButton jb1, jb2;

    private MainView topui;

    /**
     * Window events are enabled so processWindowEvent sees the close request even when no
     * listeners are registered. If init throws, the stack trace is printed, pack is skipped and
     * the dialog is still constructed.
     */
    public LicenseActivationUI(MainView topui, String title) {
        super(topui,title, true);
        this.topui = topui;
        setResizable(false);
        setLayout(new BorderLayout());
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            init();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void init() throws Exception {

        //Create the label.
        JLabel infoLabel = new JLabel(" Set your order details to activate the license.");
        
        JLabel emailLabel = new JLabel("Email address:");
        emailField = new JTextField();
        emailField.setPreferredSize(new Dimension(400, emailField.getPreferredSize().height));
        emailField.setText(AppPreferences.emailAddress);
        emailField.setCaretPosition(0);

        JLabel orderLabel = new JLabel("Order number:");
        orderField = new JTextField();
        orderField.setPreferredSize(new Dimension(400, orderField.getPreferredSize().height));
        // An order number of -1 means none is stored, so the field stays empty.
        if (AppPreferences.orderNo != -1) {
            orderField.setText(Integer.toString(AppPreferences.orderNo));
        }
        orderField.setCaretPosition(0);
        
        // Create a JPanel to hold both email and order number components
        JPanel panel2 = new JPanel();
        panel2.setBorder(new EmptyBorder(10, 20, 0, 5));
        panel2.setLayout(new SpringLayout());
        panel2.setOpaque(false);
        // Add components to the panel
        panel2.add(new JLabel()); // Empty space
        panel2.add(infoLabel);
        panel2.add(emailLabel);
        panel2.add(emailField);
        panel2.add(orderLabel);
        panel2.add(orderField);

        // Call makeCompactGrid to arrange the components in a compact grid layout
        UITools.makeCompactGrid(panel2,
                3, 2,        // rows, cols
                0, 0,       // initX, initY
                10, 10);// xPad, yPad
        
        JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel3.setBorder(new EmptyBorder(5, 5, 5, 10));

        // Button captions come from the linguist/Bundle resource bundle in the user's locale.
        jb1 = new JButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jb2 = new JButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));

        jb1.addActionListener(this);
        jb2.addActionListener(this);
        panel3.add(jb1);
        panel3.add(jb2);

        add(panel2, BorderLayout.CENTER);
        add(panel3, BorderLayout.SOUTH);

        //register ENTER and ESC
        panel3.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jb1.doClick();
            }
        });
        panel3.getActionMap().put("ESC", new AbstractAction("ESC") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jb2.doClick();
            }
        });

        // The bindings sit on the button panel with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Enter
        // and Escape click OK and Cancel while focus is inside that panel.
        panel3.getInputMap(JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        panel3.getInputMap(JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
    }
    
    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Closing the window goes through cancel before the default handling runs.
        if(e.getID() == WindowEvent.WINDOW_CLOSING){
            cancel();
        }
        super.processWindowEvent(e);
    }
    
    private void cancel(){
        dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // OK stores the email as typed. It parses the trimmed order number after dropping one
        // leading #, so " #1234 " gives 1234, and an empty field stores -1. Text that is not an
        // integer makes parseInt throw, so activateLicense and dispose are not reached.
        if (e.getSource() == jb1) {
            AppPreferences.emailAddress = emailField.getText();
            String s = orderField.getText().trim();
            if(s.startsWith("#"))
                s = s.substring(1);
            if(s.length() > 0)
                AppPreferences.orderNo = Integer.parseInt(s);
            else
                AppPreferences.orderNo = -1;
            // activateLicense runs before the dialog is disposed, with the preferences already
            // updated.
            topui.activateLicense();
            cancel();
        } else if (e.getSource() == jb2) {
            cancel();
        }
    }
    
    private void activateLicense() {

    }
}
