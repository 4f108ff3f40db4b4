/*
 * A modal dialog that lets the user pick the target language of an XLIFF document from an editable
 * list of language names. It preselects the document's current "trgLang", turns the chosen name
 * back into a code, and writes it into the document only when the document has a "srcLang".
 * Cancel, OK and closing the window all end in dispose.
 */
package linguist;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import linguist.ui.GridPanel;
import linguist.xliff.XLIFF;

public class TargetLanguageSelector extends JDialog implements ActionListener {
    private JComboBox langbox;
    private JButton jb1, jb2;
    private XLIFF xliff;


    public TargetLanguageSelector(MainView parent, String title, XLIFF xliff) {
        super(parent, title, true);
        // Needed so that processWindowEvent receives the close event.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        this.xliff = xliff;

        try {
            jbInit();
            pack();
        }

        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        String trg = xliff.getAttribute("trgLang");
        String[] langs = LanguageCodes.getNames();
        langbox = new JComboBox(langs);
        langbox.setEditable(true);

        // Shows the readable name when the code is known; otherwise the raw code is shown in the
        // editable box.
        if(trg != null && trg.length() > 0) {
            String val = LanguageCodes.getName(trg);
            if(val != null) langbox.setSelectedItem(val);
            else langbox.setSelectedItem(trg);
        }

        jb1 = new JButton(ResourceBundle.getBundle("linguist/Bundle",
                AppPreferences.getUserLocale()).getString("OK"));
        jb2 = new JButton(ResourceBundle.getBundle("linguist/Bundle",
                AppPreferences.getUserLocale()).getString("CANCEL"));

        jb1.addActionListener(this);
        jb2.addActionListener(this);

        JPanel panel1 = new JPanel();
        panel1.setOpaque(false);
        JPanel panel2 = new JPanel();
        panel2.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panel2.setOpaque(false);
        panel2.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));

        GridPanel panel3 = new GridPanel();
        panel3.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        setContentPane(panel3);
        panel3.setLayout(new BorderLayout());
        setResizable(false);

        panel1.add(langbox);
        panel2.add(jb1);
        panel2.add(jb2);
        panel3.add(panel1, BorderLayout.NORTH);
        panel3.add(panel2, BorderLayout.SOUTH);
    }


    protected void processWindowEvent(WindowEvent e) {
        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }
        super.processWindowEvent(e);
    }


    private void cancel() {
        dispose();
    }


    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == jb2) {
            cancel();
        }

        else if(e.getSource() == jb1) {
            // The target is applied only when a source language exists, since setLangEnvironment
            // takes both.
            String src = xliff.getAttribute("srcLang");

            String value = (String) langbox.getSelectedItem();
            String trg = LanguageCodes.getCode(value);

            if(src != null) {
                // When the chosen text maps to no code, the text itself is taken as the code; an
                // empty choice falls back to the JVM's default language (for example "en").
                if(trg == null) trg = (value != null && value.length() > 0) ? value : Locale.getDefault().getLanguage();
                xliff.setAttribute("trgLang", trg);
                // The attribute is set first, then the language environment and format are
                // refreshed from the new pair.
                xliff.setLangEnvironment(src, trg);
                xliff.setFormat();
            }

            cancel();
        }
    }
}
