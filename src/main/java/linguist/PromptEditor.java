/*
 * Modal dialog that lets the user edit a prompt text and accept or cancel it. The caller builds it
 * with the initial text and shows it, and because it is modal, it reads getStatus and getPrompt
 * after it closes. OK, Cancel and their keyboard shortcuts all end in closeDialog, and the dialog
 * records which path was taken in status.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class PromptEditor extends JDialog implements ActionListener {

    // JPanels
    private JPanel jPanel1, jPanel3, jPanel4;
    // Buttons
    private JButton jButton0, jButton2, jButton3;
    // prompt text
    private JTextPane mainTArea;
    /**
     * 1 after OK, -1 after Cancel or Esc, and it stays at its initial -1 when the window is closed
     * from its frame.
     */
    private int status;
    
    /**
     * Null unless OK was pressed; Cancel keeps any earlier value.
     */
    private String prompt;

    
    /**
     * Builds the text pane holding p above a right-aligned OK/Cancel row and sizes it with pack.
     * The owner supplies the panel colour, and AppPreferences supplies the font and colours.
     */
    public PromptEditor(MainView owner, String p) {
        super(owner, "Prompt editor", true);
        status = -1;
        setResizable(true);
        // components
        jPanel3 = new JPanel();
        jPanel3.setLayout(new FlowLayout(FlowLayout.RIGHT));
        jPanel3.setBackground(owner.getMainPanelBackgroundColor());

        jPanel3.setBorder(new EmptyBorder(new Insets(0,0,0,0)));
        
        // prompt text
        jPanel4 = new JPanel();
        jPanel4.setPreferredSize(new Dimension(600,150));
        jPanel4.setLayout(new BorderLayout());
        jPanel4.setBorder(new EmptyBorder(new Insets(0,0,0,0)));
        mainTArea = new JTextPane();
        mainTArea.setFont(new Font(AppPreferences.fontname, Font.PLAIN, AppPreferences.fontsize));
        // On GTK only the caret colour is adjusted. Elsewhere, custom colours apply only when a
        // background value other than zero is set.
        if (AppPreferences.linuxGTK)
            mainTArea.setCaretColor(mainTArea.getForeground());
        else if (AppPreferences.background != 0) {
            Color background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            mainTArea.setCaretColor(foreground);
            mainTArea.setBackground(background);
            mainTArea.setForeground(foreground);
            }
        mainTArea.setMargin(new Insets(10,10,10,10));
        JScrollPane jScrollPane = new JScrollPane(mainTArea);
        jScrollPane.setBorder(null);
        jScrollPane.setOpaque(false);
        jScrollPane.getViewport().setOpaque(false);
        mainTArea.setText(p);
        // Puts the caret at the start so long prompts open scrolled to the top.
        mainTArea.setCaretPosition(0);        
        jPanel4.add(jScrollPane);
        // buttons
        jButton2 = new JButton();
        // Button labels come from the linguist/Bundle resource bundle in the user's locale.
        jButton2.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jButton2.addActionListener(this);
        jButton3 = new JButton();
        jButton3.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jButton3.addActionListener(this);
        jPanel3.add(jButton2);
        jPanel3.add(jButton3);    
        // Layout
        JPanel con = (JPanel) getContentPane();
        setContentPane(con);
        Border border = new EmptyBorder(0,0,0,0);
        con.setBorder(border);
        con.setLayout(new BorderLayout());
        if (jPanel1 != null)
            con.add(jPanel1, BorderLayout.NORTH);
        if (jPanel4 != null)
            con.add(jPanel4, BorderLayout.CENTER);
        con.add(jPanel3, BorderLayout.SOUTH);
        // add keyboard listener for CTRL+ENTER and ESC keys
        con.getActionMap().put("ENTER",
                   new AbstractAction("ENTER") {
                       @Override
                       public void actionPerformed(ActionEvent evt) { jButton2.doClick(); }
                   });
        con.getActionMap().put("ESC",
                   new AbstractAction("ESC") {
                       @Override
                       public void actionPerformed(ActionEvent evt) { jButton3.doClick(); }
                   });
        // Bound on the content pane for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the shortcuts work
        // while the text pane has focus. Accepting takes Ctrl+Enter because a plain Enter inserts
        // a line break in the text pane.
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
          .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK), "ENTER");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
          .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        // Closing from the window frame goes through closeDialog without changing status.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) { closeDialog(); }
        });
        // Focus is requested after pack so the user can type at once.
        pack();
        if (mainTArea != null)
            mainTArea.requestFocusInWindow();
    }


    /**
     * Hides the dialog, which lets the caller's modal show call return, and then releases its
     * native resources.
     */
    void closeDialog() {
        setVisible(false);
        dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jButton0) {
            status = 0;
            closeDialog();
        }
        else if (e.getSource() == jButton2) {
            prompt = mainTArea.getText();
            status = 1;
            closeDialog();
        }
        else if (e.getSource() == jButton3) {
            status = -1;
            closeDialog();
        }
    }

    /**
     * Meaningful once the modal dialog has returned.
     */
    public int getStatus() {
        return status;
    }
    
    public String getPrompt() {
        return prompt;
    }

}
