/*
 * A plain text editor tab: a new empty document, a text file read in a given encoding, the
 * non-translatable fragments file or the note of the session document. With paragraph view off,
 * lines are not wrapped to the width of the tab. Save writes the text back to its file (or asks
 * for one), in the same encoding.
 */
package linguist;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class TextResource extends DefaultResource {

    private MainView topui;
    private boolean paragraphView = true;
    private String name;
    private File file;
    private String encoding = "UTF-8";
    private boolean readFailed;

    private final JTextPane textPane = new JTextPane() {
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return paragraphView ? super.getScrollableTracksViewportWidth()
                    : getUI().getPreferredSize(this).width <= getParent().getSize().width;
        }
    };
    private final JScrollPane scrollPane = new JScrollPane(textPane);

    public TextResource() {
        scrollPane.putClientProperty("resource", this);
    }

    @Override
    public void setMainView(MainView mainui) {
        topui = mainui;
    }

    public void setParagraphView(boolean b) {
        paragraphView = b;
    }

    /**
     * Titles the tab that openFile opens with the non-translatable fragments name.
     */
    public void editNonTranslatables() {
        name = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NON-TRANSLATABLE FRAGMENTS");
    }

    /**
     * Opens an empty document tab with the given name.
     */
    public void newDocument(String name) {
        this.name = name;
        openTab();
    }

    public void openFile(File f, String encoding) {
        this.encoding = encoding;
        readFailed = false;
        textPane.setText(loadTextFile(f, encoding));
        file = readFailed ? null : f;
        textPane.setCaretPosition(0);
        if (name == null) {
            name = f.getName();
        }
        openTab();
    }

    /**
     * Shows the note of the session document in a tab of its own.
     */
    public void editDocumentNote(String note) {
        name = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NOTE");
        textPane.setText(note == null ? "" : note);
        openTab();
    }

    private void openTab() {
        topui.getTabView().addTab(this, name, scrollPane);
        topui.getTabView().selectTab(name);
    }

    public Document getDocument() {
        return textPane.getDocument();
    }

    public JTextComponent getTextPane() {
        return textPane;
    }

    /**
     * The text of the file, or "" when it cannot be read.
     */
    public String loadTextFile(File f, String encoding) {
        try {
            return new String(Files.readAllBytes(f.toPath()), Charset.forName(encoding));
        } catch (IOException ex) {
            ex.printStackTrace();
            readFailed = true;
            return "";
        }
    }

    public void storeFile(File f, String text, String encoding) {
        try {
            Files.write(f.toPath(), text.getBytes(Charset.forName(encoding)));
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void saveResource() {
        if (file == null) {
            saveAsResource();
        } else {
            storeFile(file, textPane.getText(), encoding);
        }
    }

    @Override
    public void saveAsResource() {
        JFileChooser ch = new JFileChooser(file);
        if (ch.showSaveDialog(topui) == JFileChooser.APPROVE_OPTION) {
            file = ch.getSelectedFile();
            storeFile(file, textPane.getText(), encoding);
        }
    }

    /**
     * Selects the next occurrence of the text after the caret, from the top again at the end.
     * With a replace text every occurrence is replaced instead.
     */
    @Override
    public void search(String text, String replace) {
        if (text == null || text.length() == 0) {
            return;
        }
        String content;
        try {
            content = getDocument().getText(0, getDocument().getLength());
        } catch (BadLocationException ex) {
            return;
        }
        if (replace != null) {
            if (textPane.isEditable()) {
                textPane.setText(content.replace(text, replace));
            }
            return;
        }
        int i = content.indexOf(text, textPane.getSelectionEnd());
        if (i == -1) {
            i = content.indexOf(text);
        }
        if (i != -1) {
            textPane.select(i, i + text.length());
        }
    }

    @Override
    public String getLocation() {
        return file == null ? null : file.getPath();
    }

    @Override
    public void closeResource() {
        if (topui != null) {
            topui.getTabView().removeTab(name);
        }
    }
}
