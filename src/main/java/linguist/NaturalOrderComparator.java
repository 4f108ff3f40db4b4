/*
 * Compares strings in natural order: runs of digits compare by their value, so "file2" comes
 * before "file10"; other characters compare as they are.
 */
package linguist;

import java.math.BigInteger;

/**
 * Compares the two objects' string forms piece by piece. It keeps one index per string, because
 * digit runs of different lengths move the two positions apart.
 */
public class NaturalOrderComparator implements java.util.Comparator {
    public NaturalOrderComparator() {}

    public int compare(Object o1, Object o2) {
        String a = o1.toString();
        String b = o2.toString();
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int ei = i;
                while (ei < a.length() && Character.isDigit(a.charAt(ei))) {
                    ei++;
                }
                int ej = j;
                while (ej < b.length() && Character.isDigit(b.charAt(ej))) {
                    ej++;
                }
                // BigInteger compares runs of any length without overflow. Runs with leading zeros
                // compare equal: "007" and "7" tie, and both indices move on.
                int c = new BigInteger(a.substring(i, ei)).compareTo(new BigInteger(b.substring(j, ej)));
                if (c != 0) {
                    return c;
                }
                i = ei;
                j = ej;
            } else {
                if (ca != cb) {
                    return ca - cb;
                }
                i++;
                j++;
            }
        }
        // When one string runs out, the one with more characters left sorts later. For "a1"
        // against "a01x", the digits tie, 0 and 1 characters remain, so the result is -1.
        return (a.length() - i) - (b.length() - j);
    }
}
