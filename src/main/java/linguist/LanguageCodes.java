/*
 * Language names and codes for the language combos and the session languages: every ISO
 * language ("English" = "en") and every country variant Java knows ("English (United States)" =
 * "en-US"), named in English.
 */
package linguist;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class LanguageCodes {

    private static Map names;
    private static Map codes;

    private static synchronized void init() {
        if (names != null) {
            return;
        }
        names = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        codes = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        String[] langs = Locale.getISOLanguages();
        for (int i = 0; i < langs.length; i++) {
            add(new Locale(langs[i]));
        }
        Locale[] locales = Locale.getAvailableLocales();
        for (int i = 0; i < locales.length; i++) {
            Locale l = locales[i];
            if (l.getCountry().length() == 2 && l.getVariant().length() == 0 && l.getScript().length() == 0) {
                add(l);
            }
        }
    }

    private static void add(Locale l) {
        String name = l.getDisplayName(Locale.ENGLISH);
        String code = l.toLanguageTag();
        if (name.length() > 0 && !name.equals(code) && !codes.containsKey(name)) {
            codes.put(name, code);
            names.put(code, name);
        }
    }

    /**
     * The code for a name, or null.
     */
    public static String getCode(String name) {
        init();
        return name == null ? null : (String) codes.get(name);
    }

    /**
     * The name for a code ("en", "en-US" or "en_US"), or null.
     */
    public static String getName(String code) {
        init();
        return code == null ? null : (String) names.get(code.replace('_', '-'));
    }

    /**
     * All names, sorted.
     */
    public static String[] getNames() {
        init();
        return (String[]) codes.keySet().toArray(new String[0]);
    }
}
