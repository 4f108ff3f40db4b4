/*
 * Modal dialog for a new glossary term: the source term (key), its translation (entry) and the
 * glossary it goes to, chosen among the writable open glossaries. OK (or Enter) adds the term to
 * that glossary; Cancel (or Esc) closes the dialog without adding.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * The combo is filled once, in the constructor, and setKey and setEntry prefill the two fields
 * before the dialog is shown. OK turns the selected name back into a glossary through the resource
 * view and hands both texts to it, so trimming, the duplicate check and the pane update all happen
 * in GlossaryResource. Enter and Esc are bound on the content pane to click the two buttons, so
 * the keys and the buttons run the same code.
 */
public class GlossaryNewEntryEditor extends JDialog {

    private final JTextField keyField = new JTextField(30);
    private final JTextField entryField = new JTextField(30);
    private final JComboBox<String> glossaryCombo = new JComboBox<>();
    private final MainView topui;

    public GlossaryNewEntryEditor(MainView owner) {
        // super must be the first statement, so the bundle is looked up inline for the title and
        // again below for the labels.
        super(owner, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARY"), true);
        topui = owner;
        ResourceBundle bundle = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale());

        // Every element is cast to GlossaryResource, so this list must hold glossaries only.
        List glossaries = owner.getResourceView().getGlossaries();
        Iterator it = glossaries.iterator();
        while (it.hasNext()) {
            GlossaryResource g = (GlossaryResource) it.next();
            // A glossary still reading its file is blocked and left out; the combo is not
            // refreshed later, so it stays out for this dialog.
            if (!g.isReadOnly() && !g.isBlocked() && g.getName() != null) {
                glossaryCombo.addItem(g.getName());
            }
        }

        // Zero rows with two columns puts each label beside its field, however many pairs are
        // added.
        JPanel fields = new JPanel(new GridLayout(0, 2, 8, 4));
        fields.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        fields.add(new JLabel("Source:"));
        fields.add(keyField);
        fields.add(new JLabel("Target:"));
        fields.add(entryField);
        fields.add(new JLabel(bundle.getString("GLOSSARY") + ":"));
        fields.add(glossaryCombo);

        final JButton okButton = new JButton(new AbstractAction(bundle.getString("OK")) {
            public void actionPerformed(ActionEvent e) {
                // With no writable glossary the combo is empty, the selection is null and OK only
                // closes the dialog.
                String name = (String) glossaryCombo.getSelectedItem();
                if (name != null) {
                    GlossaryResource g = topui.getResourceView().getGlossary(name);
                    if (g != null) {
                        // addDirectEntry ignores a blank key and trims both texts, so "  cat " is
                        // stored as "cat".
                        g.addDirectEntry(keyField.getText(), entryField.getText());
                    }
                }
                closeDialog();
            }
        });
        final JButton cancelButton = new JButton(new AbstractAction(bundle.getString("CANCEL")) {
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel con = (JPanel) getContentPane();
        con.setLayout(new BorderLayout());
        con.add(fields, BorderLayout.CENTER);
        con.add(buttons, BorderLayout.SOUTH);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter and Esc work while either text field or
        // the combo has focus.
        con.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            public void actionPerformed(ActionEvent evt) {
                okButton.doClick();
            }
        });
        con.getActionMap().put("ESC", new AbstractAction("ESC") {
            public void actionPerformed(ActionEvent evt) {
                cancelButton.doClick();
            }
        });
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        pack();
    }

    public void setKey(String key) {
        keyField.setText(key);
    }

    public void setEntry(String entry) {
        entryField.setText(entry);
    }

    /**
     * Hiding the modal dialog makes the caller's setVisible(true) return; dispose then releases
     * its window resources.
     */
    private void closeDialog() {
        setVisible(false);
        dispose();
    }
}
