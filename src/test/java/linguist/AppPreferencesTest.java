/*
 * Checks that preferences and key bindings survive a save, export, clear and import cycle, and
 * that an empty store yields usable start values. Each test begins from a cleared store under the
 * JUnit temporary directory, with AppPreferences' static fields and KeyPreferences' bindings
 * reloaded from it. Tests read and write those static fields directly, so the reload order in the
 * setup matters.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.regex.Pattern;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import linguist.ui.Colors;

class AppPreferencesTest {

    @TempDir
    Path dir;

    @BeforeEach
    void emptyStore() {
        // The trailing separator is added because setPaths is given a directory prefix, not a bare
        // directory name.
        AppPreferences.setPaths(dir.toString() + File.separator);
        // Clearing comes before the two loads so that both see an empty store and start from their
        // defaults.
        AppPreferences.clearPrefs();
        AppPreferences.setAppPreferences();
        KeyPreferences.setKeyPreferences();
    }

    @Test
    void savedPreferencesAndKeyBindingsComeBack() {
        // The default is captured before any change, so the later clear can be checked against it.
        int defaultBackground = AppPreferences.background;
        int colour = new Color(12, 34, 56).getRGB();
        AppPreferences.background = colour;
        AppPreferences.theme = "Dark";
        // a binding as the shortcut dialog stores it: "keycode modifiers"
        AppPreferences.getPreferences().put("k5", KeyEvent.VK_K + " 130");
        // Reloading here makes KeyPreferences read the raw k5 entry, so it holds that stroke when
        // its own save runs.
        KeyPreferences.setKeyPreferences();
        AppPreferences.savePreferences();
        KeyPreferences.saveKeyPreferences();
        File file = dir.resolve("prefs.xml").toFile();
        AppPreferences.exportPreferences(file);

        AppPreferences.clearPrefs();
        AppPreferences.setAppPreferences();
        KeyPreferences.setKeyPreferences();
        assertEquals(defaultBackground, AppPreferences.background);
        // After the clear, k5 must no longer be the stored stroke; otherwise the import at the end
        // would prove nothing.
        assertNotEquals(KeyStroke.getKeyStroke(KeyEvent.VK_K, 130), KeyPreferences.getKeyStroke("k5"));

        // Importing only refills the store, so both loads must run again before the fields show
        // the imported values.
        AppPreferences.importPreferences(file);
        AppPreferences.setAppPreferences();
        KeyPreferences.setKeyPreferences();
        assertEquals(colour, AppPreferences.background);
        assertEquals("Dark", AppPreferences.theme);
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_K, 130), KeyPreferences.getKeyStroke("k5"));
    }

    @Test
    void emptyStoreGivesValuesTheStartCanUse() {
        // Colors cuts the alpha byte off its colours while the class initialises
        assertEquals(7, Colors.reviewColorHTML.length());
        assertEquals(7, Colors.highlightColorHTML.length());
        // Each compile throws PatternSyntaxException if a default expression is malformed, which
        // fails the test.
        Pattern.compile(AppPreferences.startTagRegEx);
        Pattern.compile(AppPreferences.endTagRegEx);
        Pattern.compile(AppPreferences.noLettersRegEx);
        assertEquals(-1, AppPreferences.orderNo);
        assertEquals(0, AppPreferences.licenseActivation);
    }
}
