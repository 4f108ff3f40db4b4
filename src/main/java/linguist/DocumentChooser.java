/*
 * Opens a document file as a resource tab: its text is read with the given encoding (or from the
 * zip entry zName) into a TextDocument named after the file.
 */
package linguist;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import linguist.translatables.TextDocument;
import linguist.translatables.ZipDocument;

public class DocumentChooser {

    private MainView topui;

    public DocumentChooser(MainView topui) {
        this.topui = topui;
    }

    /**
     * Opens the file for editing.
     */
    public Resource fileOpen(File file, String format, String encoding, String zName, Map filters) {
        return open(file, encoding, zName);
    }

    /**
     * Loads the file; the same as fileOpen for text documents.
     */
    public Resource fileLoad(File file, String format, String encoding, Object zName, Map filters) {
        return open(file, encoding, zName == null ? null : zName.toString());
    }

    private Resource open(File file, String encoding, String zName) {
        if (file == null || !file.exists()) {
            return null;
        }
        String text;
        if (zName != null) {
            try (ZipFile zip = new ZipFile(file)) {
                text = new ZipDocument().loadZipFile(zip, zName, encoding);
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        } else {
            text = new ZipDocument().loadTextFile(file, encoding);
        }
        if (text == null) {
            return null;
        }
        TextDocument doc = new TextDocument();
        doc.setParagraphView(false);
        doc.setMainView(topui);
        doc.newDocument(file.getName());
        Document d = doc.getDocument();
        if (d != null) {
            try {
                d.insertString(0, text, null);
            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
        }
        return doc;
    }
}
