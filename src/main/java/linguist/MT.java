/*
 * Contract for a pluggable translation provider: callers set an API key and a language pair,
 * submit a segment, then apply the result shown in a text component.
 */
package linguist;

import java.util.ResourceBundle;

import javax.swing.text.JTextComponent;

public interface MT {
    /**
     * Localized labels are loaded once, when the interface is first initialized.
     */
    String transferToTarget =
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
            .getString("TRANSFER");
    String translateSelection =
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
            .getString("TRANSLATE");

    void setAPIKey(String key);

    void setLanguagePair(String source, String target);

    void setLanguageCodesPair(String sourceLangCode, String targetLangCode);

    String[] getLanguages();

    void translate(String segment);

    void apply(boolean current);

    JTextComponent getMTPane();

    void clearCache();
}
