/*
 * Rewrites a number written the source language's way (AppPreferences.langCode1) the target
 * language's way (langCode2): "1,234.5" from English becomes "1.234,5" in German.
 */
package linguist;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

public class NumbersHelper {

    /**
     * The number in the target language's format, or null when s is not a number.
     */
    public static String formatLocaleNumber(String s) {
        if (s == null || !s.matches("[+-]?[\\d.,\\u00a0' ]*\\d[\\d.,\\u00a0' ]*")) {
            return null;
        }
        NumberFormat in = NumberFormat.getNumberInstance(locale(AppPreferences.langCode1));
        ParsePosition pos = new ParsePosition(0);
        Number n = in.parse(s.trim(), pos);
        if (n == null || pos.getIndex() != s.trim().length()) {
            return null;
        }
        String t = s.trim();
        char dec = in instanceof DecimalFormat ? ((DecimalFormat) in).getDecimalFormatSymbols().getDecimalSeparator() : '.';
        int sep = t.lastIndexOf(dec);
        int digits = sep == -1 ? 0 : t.length() - sep - 1;
        NumberFormat out = NumberFormat.getNumberInstance(locale(AppPreferences.langCode2));
        out.setMinimumFractionDigits(digits);
        out.setMaximumFractionDigits(digits);
        return out.format(n);
    }

    private static Locale locale(String code) {
        if (code == null || code.length() == 0) {
            return Locale.getDefault();
        }
        return Locale.forLanguageTag(code.replace('_', '-'));
    }
}
